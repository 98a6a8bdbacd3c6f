// Stand-in for MagicIndicator's IPagerTitleView: one page title in a CommonNavigator.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/**
 * Implemented by a View.
 */
public interface IPagerTitleView {

    /** Its page became the selected one. */
    void onSelected();

    /** Another page became the selected one. */
    void onDeselected();

    /** Width in pixels of what the title shows, for a line that spans just that. */
    int getContentWidth();
}
