// Stand-in for MagicIndicator's IPagerIndicator: what a CommonNavigator draws over its titles to
// mark the page.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.view.View;

import java.util.List;

/**
 * Implemented by a View laid over the titles, in the same coordinates as they are.
 */
public interface IPagerIndicator {

    /** The title views, after each layout. */
    void setTitles(List<View> titles);

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);
}
