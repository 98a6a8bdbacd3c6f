package com.velvara.bluetoothunlock.Widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.velvara.bluetoothunlock.R;

public class LoadingBar extends View {
    private Path segmentPath=new Path();//每次绘制的片段路径
    private Path circlePath;//圆的路径
    private PathMeasure circleMeasure;
    private Paint circlePaint;
    private float progress;//loading的进度

    public  boolean useCheckPath;//为true时绘制对号动画
    private Path checkPath;//对号路径
    private PathMeasure checkMeasure;//对号的pathmeasure
    private Paint checkPaint;//对号画笔
    private ValueAnimator valueAnimator;

    public LoadingBar(Context context) {
        super(context);
        init();
    }

    public LoadingBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LoadingBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        circlePath=new Path();
        circlePath.addCircle(0,0,100,Path.Direction.CW);//以0,0为圆心，半径100的圆形
        circleMeasure=new PathMeasure(circlePath,false);
        circlePaint=new Paint();
        circlePaint.setStrokeWidth(20);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(getResources().getColor(R.color.colorAccent));


        // The animator starts in init and runs from construction on, again each time the view is
        // attached, and stops when it is detached; each frame stores progress and requests a redraw.
        valueAnimator=ValueAnimator.ofFloat(0,1.0f);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                progress= (float)(valueAnimator.getAnimatedValue());
                invalidate();
            }
        });
        valueAnimator.setDuration(1000);
        valueAnimator.setRepeatCount(1);
        // This later call replaces the repeat count set just above, so the one-second sweep loops
        // until the view is detached.
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.start();


        checkPath=new Path();
        checkPath.moveTo(-50,-50);
        checkPath.lineTo(0,0);
        checkPath.lineTo(50,-100);
        checkMeasure=new PathMeasure(checkPath,false);
        checkPaint=new Paint();
        checkPaint.setStrokeWidth(20);
        checkPaint.setColor(getResources().getColor(R.color.colorAccent));
        checkPaint.setStyle(Paint.Style.STROKE);
        checkPaint.setAntiAlias(true);
        checkPaint.setStrokeCap(Paint.Cap.ROUND);
        checkPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        valueAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        valueAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        segmentPath.rLineTo(0,0);
        segmentPath.reset();  //重置path
        int w=canvas.getWidth();
        int h=canvas.getHeight();
        // Both paths are built around (0,0), so the canvas origin is moved to the view centre
        // before drawing.
        canvas.translate(w/2,h/2);
        if(!useCheckPath){
            float stop=circleMeasure.getLength()*progress;
            // The trailing gap grows to half the circumference at progress 0.5 and shrinks back,
            // e.g. with length about 628: at 0.25 the segment spans 0 to 157; at 0.5, 0 to 314; at
            // 1.0, 628 to 628, which is empty.
            float start= (float) (stop-((0.5-Math.abs(progress-0.5))*circleMeasure.getLength()));
            //getSegment()截取圆周上从start到stop的片段
            segmentPath.moveTo(100,0);
            // With startWithMoveTo true the segment opens its own contour, so it is drawn as a
            // separate arc.
            circleMeasure.getSegment(start,stop,segmentPath,true);
            canvas.drawPath(segmentPath,circlePaint);
        }else{
            //对号的动画，起点是固定的，因此stop的值跟着progress变
            float stop=checkMeasure.getLength()*progress;
            checkMeasure.getSegment(0,stop,segmentPath,true);
            circlePath.addCircle(0,0,100,Path.Direction.CW);
            canvas.drawPath(segmentPath,checkPaint);
        }
    }
}
