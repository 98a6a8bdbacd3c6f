/*
 * ViewPager calls transformPage for each page on every scroll step, with position 0 for the page
 * in view, -1 for one page to the left and 1 for one page to the right. Pages at 0 or to the left
 * keep the normal look, while the page coming in from the right is pinned in place and faded and
 * scaled by its position.
 */
package com.velvara.bluetoothunlock.Widget;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page change with depth: the page leaving to the left slides away as usual, while the page
 * coming from the right stays in place behind it, fading in and growing from three quarters
 * size.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();
        // Only positions from -1 to 1 are on screen.
        if (position < -1 || position > 1) {
            // Off screen.
            page.setAlpha(0f);
        } else if (position <= 0) {
            // The current page, or the one leaving to the left: the default slide.
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            // The page coming from the right: held in place against the slide, faded and scaled.
            page.setAlpha(1 - position);
            // The translation cancels the pager's own slide, so at 0.5 the page sits half a page
            // left of its slot, right behind the current one.
            page.setTranslationX(pageWidth * -position);
            // The scale runs from 1 at position 0 to 0.75 at 1; at 0.5 both sides scale to 0.875
            // and the alpha is 0.5.
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
