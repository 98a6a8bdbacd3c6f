/*
 * Page listener for a ViewPager that keeps a row of dots in step with the selected page and tells
 * page fragments whether they are active. The constructor and rebuildDots fill the container with
 * one dot per page, with the first highlighted. On each selection it stores the page in the static
 * currentPage and highlights the dot at position modulo pageCount. It then calls
 * onStateChanged(false) on the other page fragments and onStateChanged(true) on the selected one,
 * and asks MainActivity to update its tip. The context must be a MainActivity, which is also cast
 * to FragmentActivity to look up fragments.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Main.callback.Callback;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerIndicator implements ViewPager.OnPageChangeListener {

    private static final String TAG = "ViewPagerIndicator";

    private ViewPager viewPager;
    private LinearLayout dotContainer;
    private int pageLimit = 50;


    private Context context;
    /**
     * Holds one ImageView per page, where the list index equals the page index.
     */
    private List<ImageView> dots = new ArrayList<>();
    private int pageCount;

    public ViewPagerIndicator(Context context, ViewPager viewPager, LinearLayout dotContainer, int pageCount) {
        this.context = context;
        this.viewPager = viewPager;
        this.dotContainer = dotContainer;
        // Clearing first means an indicator built on a container that already holds dots replaces
        // them instead of adding more.
        this.dotContainer.removeAllViews();
        this.pageCount = pageCount;
        dots.clear();
        for (int i = 0; i < pageCount; i++) {
            ImageView dot = new ImageView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Margins are in pixels: 10 on each side, so neighbouring dots sit 20 pixels apart.
            lp.leftMargin = 10;
            lp.rightMargin = 10;
            lp.gravity = Gravity.CENTER;
            dot.setImageResource(i == 0 ? R.drawable.common_softkey_slider_h
                    : R.drawable.common_softkey_slider_n);
            dotContainer.addView(dot, lp);
            dots.add(dot);
        }
    }

    /**
     * Matches the tag FragmentPagerAdapter gives each page fragment, android:switcher:<pager
     * id>:<index>, so fragments can be found through the fragment manager.
     */
    private String fragmentTag(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    /**
     * Positions past the last page wrap around: with 3 pages, position 7 lights dot 1 and dims
     * dots 0 and 2.
     */
    public void updateDots(int position) {
        for (int i = 0; i < pageCount; i++) {
            if (position % pageCount != i) {
                dots.get(i).setImageResource(R.drawable.common_softkey_slider_n);
            }
        }
        // The pageCount check stops the modulo from dividing by zero when there are no pages.
        if (pageCount > 0 && dots != null) {
            dots.get(position % pageCount).setImageResource(R.drawable.common_softkey_slider_h);
            ((MainActivity) context).updateTipForPosition(position);
        }

    }

    /**
     * Same build as the constructor, for a new page count; the dots start again with the first one
     * lit, whatever page the pager shows.
     */
    public void rebuildDots(int pageCount) {
        this.dotContainer.removeAllViews();
        this.pageCount = pageCount;
        dots.clear();
        for (int i = 0; i < pageCount; i++) {
            ImageView dot = new ImageView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            lp.leftMargin = 10;
            lp.rightMargin = 10;
            lp.gravity = Gravity.CENTER;
            dot.setImageResource(i == 0 ? R.drawable.common_softkey_slider_h
                    : R.drawable.common_softkey_slider_n);
            this.dotContainer.addView(dot, lp);
            dots.add(dot);
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Static, so it is shared by every indicator; it holds the last position passed in, including
     * -2.
     */
    public static int currentPage = 0;

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        Logger.log(TAG, "onPageSelected: " + position);
        // A position of -2 leaves the dots as they are and tells every page fragment it is
        // inactive.
        if (position == -2) {
            for (int i = 0; i < pageCount; i++) {
                String tag = fragmentTag(viewPager.getId(), i);
                Fragment fragment = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null && fragment instanceof Callback) {
                    ((Callback) fragment).onStateChanged(false);
                }
            }
        } else {
            updateDots(position);

            // The other pages are told they are inactive before the selected page is told it is
            // active.
            for (int i = 0; i < pageCount; i++) {
                if (position % pageCount != i) {
                    String tag = fragmentTag(viewPager.getId(), i);
                    Fragment fragment = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag(tag);
                    if (fragment != null && fragment instanceof Callback) {
                        ((Callback) fragment).onStateChanged(false);
                    }
                }
            }
            if (pageCount > 0 && dots != null) {
                dots.get(position % pageCount).setImageResource(R.drawable.common_softkey_slider_h);
                String tag = fragmentTag(viewPager.getId(), position % pageCount);
                Fragment fragment = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag(tag);
                // Fragments that do not exist yet, or that do not implement Callback, are skipped.
                if (fragment != null && fragment instanceof Callback) {
                    ((Callback) fragment).onStateChanged(true);
                }

                ((MainActivity) context).updateTipForPosition(position);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
