// Stand-in for MagicIndicator's LinePagerIndicator: a line under the selected page title that
// slides to the next title as the pager scrolls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * Mode 0: the line spans the whole title view. Mode 1: it spans only what the title shows,
 * centred under it. The line is 2dp high, yOffset pixels above the bottom edge.
 */
public class LinePagerIndicator extends View implements IPagerIndicator {

    private int mode;
    private float yOffset;
    private float lineHeight;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<View> titles = new ArrayList<>();
    private int position;
    private float positionOffset;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public LinePagerIndicator(Context context) {
        super(context);
        // The library's LinePagerIndicator starts at 3dp high and has setLineHeight; this line is
        // always 2dp.
        lineHeight = UIUtil.dip2px(context, 2);
        paint.setColor(Color.BLACK);
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
        invalidate();
    }

    public void setColors(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    public void setTitles(List<View> titles) {
        this.titles = titles;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    /** Moves the line at once only when the pager is not scrolling; else the scroll moves it. */
    @Override
    public void onPageSelected(int position) {
        // The library's onPageSelected and onPageScrollStateChanged do nothing, so there only
        // onPageScrolled moves the line.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            onPageScrolled(position, 0, 0);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (titles.isEmpty()) {
            return;
        }
        View current = titles.get(Math.min(position, titles.size() - 1));
        View next = titles.get(Math.min(position + 1, titles.size() - 1));
        float left = left(current) + (left(next) - left(current)) * positionOffset;
        float right = right(current) + (right(next) - right(current)) * positionOffset;
        float bottom = getHeight() - yOffset;
        canvas.drawRect(left, bottom - lineHeight, right, bottom, paint);
    }

    private float left(View title) {
        // The library's mode 2 draws a line of a set width; here every mode but 1 spans the whole
        // title view.
        if (mode == 1) {
            return (title.getLeft() + title.getRight() - ((IPagerTitleView) title).getContentWidth()) / 2f;
        }
        return title.getLeft();
    }

    private float right(View title) {
        if (mode == 1) {
            return (title.getLeft() + title.getRight() + ((IPagerTitleView) title).getContentWidth()) / 2f;
        }
        return title.getRight();
    }
}
