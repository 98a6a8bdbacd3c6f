/*
 * An ImageView subclass that, at construction, prepares a red anti-aliased paint, a SRC_IN
 * transfer mode and a rectangle, and holds a flag that callers set through setOld; all drawing is
 * still done by ImageView's own onDraw.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BatteryImageView extends ImageView{
    private int width;
    private int height;
    private RectF bounds;
    private Paint paint;
    private boolean old;
    private PorterDuffXfermode xfermode;
    private static final String TAG="BatteryImageView";

    public BatteryImageView(Context context) {
        super(context);
        init();
    }

    public BatteryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BatteryImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Each of the three constructors calls this right after super, so every field below is set
     * whichever constructor inflation uses.
     */
    private void init(){
        paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        xfermode=new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        // Width and height have not been assigned before this point, so the rectangle is built
        // from their default of 0.
        bounds=new RectF(0,0,width,height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Only stores the flag; it does not call invalidate.
     */
    public void setOld(boolean old){
        this.old=old;
    }
}
