/*
 * Draws a filled blob that a caller animates with setProgress from 0 to 1. The outline is four
 * cubic Bézier curves joined at four edge anchors whose control points start at the well-known
 * 0.5519 circle ratio. onLayout derives radius, step and offsets from the view size. onDraw picks
 * one of five phases, and each phase first replays the previous phase at its end value and then
 * adds its own displacement. The edge objects are changed in place every frame, and
 * resetControlPoints, reached through phase one, restores the circle so that offsets do not build
 * up across frames.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class MagicCircle extends View implements Cloneable{
    private Paint paint;
    private Path path;
    private float travel;//移动的距离
    private float bezierRatio = 0.55191505f;//贝塞尔曲线系数，控制控制点到下一个顶点的距离

    private int width;//格子view的宽
    private int height;//格子view的高
    private int halfWidth;
    private int halfHeight;

    private float progress;//loading的进度，0～1

    private float radius;//格子view的最大半径，这里设置最大半径为view的高度的一半
    private float stepSize;//各阶段的移动步长，这里设置为最大半径
    private float handleOffset;//控制点上下偏离锚点的偏移量，为halfSpan的0.45倍
    private float handleLength;//贝塞尔曲线控制点的长度，为最大半径的0.6倍
    private float halfSpan;//贝塞尔曲线系数*halfHeight

    private HorizontalEdge lowerRight, lowerLeft;//水平的侧边

    private VerticalEdge upperLeft, upperRight;//垂直的侧边




    public MagicCircle(Context context) {
        this(context,null,0);
    }

    public MagicCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MagicCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        paint=new Paint();
        paint.setColor(0xFFFE626D);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        path=new Path();
        lowerRight=new HorizontalEdge();
        lowerLeft=new HorizontalEdge();
        upperLeft=new VerticalEdge();
        upperRight=new VerticalEdge();//此四个变量都是内部类


    }

    /**
     * Stretches the right anchor to radius plus five steps times progress. For example, with
     * radius 50 it reaches 75 at 0.1 and 100 at 0.2.
     */
    private void drawPhaseOne(float progress){
        resetControlPoints();
        lowerRight.setAnchorX(radius+stepSize*progress*5);//把斜方格拉长
    }

    /**
     * In canvas coordinates y points down, so upperLeft sits at the bottom (0, radius) and
     * upperRight at the top (0, -radius). Their controls lie ±halfSpan to either side, giving a
     * circle.
     */
    private void resetControlPoints(){
        //水平位置侧边的锚点坐标
        upperLeft.setAnchorY(radius);//radius=halfHeight
        upperRight.setAnchorY(-radius);
        upperRight.anchorX=upperLeft.anchorX=0;
        upperRight.startControl.x=upperLeft.startControl.x=-halfSpan;
        upperRight.endControl.x=upperLeft.endControl.x=halfSpan;
        //垂直位置侧边的锚点坐标
        lowerRight.setAnchorX(radius);
        lowerLeft.setAnchorX(-radius);
        lowerRight.anchorY=lowerLeft.anchorY=0;
        lowerRight.startControl.y=lowerLeft.startControl.y=-halfSpan;
        lowerRight.endControl.y=lowerLeft.endControl.y=halfSpan;

    }

    /**
     * Replays phase one at its end, then rescales 0.2–0.5 to 0–1. The top and bottom anchors move
     * right by up to half a step, and the side controls spread apart vertically by up to
     * handleOffset.
     */
    private void drawPhaseTwo(float progress){
        drawPhaseOne(0.2f);
        //将0.2～0.5的进度映射到0～1之间
        progress=(progress-0.2f)*3.3333333f;
        upperLeft.offsetX(stepSize/2*progress);
        upperRight.offsetX(stepSize/2*progress);
        lowerRight.offsetY(handleOffset*progress);
        lowerLeft.offsetY(handleOffset*progress);
    }

    private void drawPhaseThree(float progress){
        // Replaying phase two at 0.5 gives a mapped value of 0.99999, so this phase starts where
        // phase two ended.
        drawPhaseTwo(0.5f);
        progress=(progress-0.5f)*3.3333333f;
        upperLeft.offsetX(stepSize/2*progress);
        upperRight.offsetX(stepSize/2*progress);
        // Negative offsets pull the side controls back toward their anchors, which undoes phase
        // two's spread by 0.8. Meanwhile the top and bottom anchors reach a full step right and
        // the left anchor moves half a step.
        lowerRight.offsetY(-handleOffset*progress);
        lowerLeft.offsetY(-handleOffset*progress);
        lowerLeft.offsetX(stepSize/2*progress);
    }

    private void drawPhaseFour(float progress){
        drawPhaseThree(0.8f);
        // Multiplying by 10 maps 0.8–0.9 to 0–1, so by 0.9 the left anchor has moved a full step,
        // like the other edges.
        progress=(progress-0.8f)*10f;
        lowerLeft.offsetX(stepSize/2*progress);
    }

    private void drawPhaseFive(float progress){
        drawPhaseFour(0.9f);
        // The sine is 0 at 0.9 and at 1.0 and peaks at 0.95, so the left side bulges out by 0.2
        // times the radius and settles back.
        lowerLeft.offsetX((float)(Math.sin(Math.PI*(progress-0.9f)*10.0)*(0.2f*radius)));
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The View's own Object.clone runs, allowed because this class is marked Cloneable. It
        // makes a shallow copy, so the copy shares the paint, path and edge objects.
        return super.clone();
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        //平移画布
        canvas.translate(width/2,height/2);
        // Progress outside 0 to 1 matches no branch, so resetControlPoints is not called and the
        // edges keep the values left by the previous frame.
        if(progress>=0&&progress<=0.2){
            drawPhaseOne(progress);
        }else if(progress>0.2&&progress<=0.5){
            drawPhaseTwo(progress);
        }else if(progress>0.5&&progress<=0.8){
            drawPhaseThree(progress);
        }else if(progress>0.8&&progress<=0.9){
            drawPhaseFour(progress);
        }else if(progress>0.9&&progress<=1){
            drawPhaseFive(progress);
        }

        // Before 0.2 the shape stays in place; after that it slides right in proportion to the
        // view width. For example, with a width of 400 the shift is 200 at 0.7 and 320 at 1.0. The
        // negated test also turns NaN into 0.
        float distanceX = travel * (progress - 0.2f);
        if (!(distanceX > 0)) {
            distanceX = 0;
        }

        upperLeft.offsetX(distanceX);
        lowerRight.offsetX(distanceX);
        upperRight.offsetX(distanceX);
        lowerLeft.offsetX(distanceX);

        // The outline runs bottom, right, top, left and back to bottom. Each curve uses the
        // outgoing control of one edge and the incoming control of the next.
        path.moveTo(upperLeft.anchorX,upperLeft.anchorY);
        path.cubicTo(upperLeft.endControl.x,upperLeft.endControl.y,
                lowerRight.endControl.x,lowerRight.endControl.y,
                lowerRight.anchorX,lowerRight.anchorY);
        path.cubicTo(lowerRight.startControl.x,lowerRight.startControl.y,
                upperRight.endControl.x,upperRight.endControl.y,
                upperRight.anchorX,upperRight.anchorY);
        path.cubicTo(upperRight.startControl.x,upperRight.startControl.y,
                lowerLeft.startControl.x,lowerLeft.startControl.y,
                lowerLeft.anchorX,lowerLeft.anchorY);
        path.cubicTo(lowerLeft.endControl.x,lowerLeft.endControl.y,
                upperLeft.startControl.x,upperLeft.startControl.y,
                upperLeft.anchorX,upperLeft.anchorY);
        canvas.drawPath(path,paint);



    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width=getWidth();
        height=getHeight();
        halfWidth=width/2;
        halfHeight=height/2;
        // Integer division runs before the float conversion, so a height of 101 gives a radius of
        // 50.
        radius=height/2;
        // For a radius of 50, this is about 27.6, and handleOffset becomes about 12.4.
        halfSpan=radius*bezierRatio;
        //移动步长设置为最大半径
        stepSize=radius;
        //贝塞尔曲线控制点的长度，这里是0.6*最大半径
        handleLength=radius*0.6f;
        handleOffset=halfSpan*0.45f;
        travel=width;

    }

    /**
     * Takes a color resource id, not a color value, and resolves it before redrawing.
     */
    public void setColor(int resID){
        paint.setColor(getResources().getColor(resID));
        invalidate();

    }

    //设置loading的进度
    public void setProgress(float progress){
        // Only stores the value and schedules a redraw; the phase geometry is rebuilt in onDraw.
        this.progress=progress;
        invalidate();
    }

    //垂直的侧边 内部类实现
    class VerticalEdge{

        public float anchorX;//锚点的X坐标，会影响控制点
        public float anchorY;//锚点的Y坐标

        public PointF startControl;//初始控制点
        public PointF endControl;//终点控制点

        public VerticalEdge(){
            startControl=new PointF();
            endControl=new PointF();

        }
        /**
         * Moves the anchor and both controls to the same y, so the controls differ only in x.
         */
        public void setAnchorY(float y){
            anchorY=y;
            startControl.y=y;
            endControl.y=y;
        }

        /**
         * Shifts the anchor and both controls together, which keeps the shape of the curve around
         * this edge.
         */
        public void offsetX(float xOff){
            anchorX+=xOff;
            startControl.x+=xOff;
            endControl.x+=xOff;
        }
    }

    //水平的侧边 内部类
    class HorizontalEdge {
        public float anchorX;//锚点的X坐标，会影响控制点
        public float anchorY;//锚点的Y坐标

        public PointF startControl;//初始控制点 ，这里就是从上到下分别命名为start和end
        public PointF endControl;//终点控制点

        public HorizontalEdge() {
            startControl = new PointF();
            endControl = new PointF();
        }

        public void setAnchorX(float x) {
            anchorX = x;
            startControl.x = x;
            endControl.x = x;
        }

        /**
         * Moves the two controls in opposite directions away from the anchor; a negative value
         * brings them back together.
         */
        public void offsetY(float yOff) {
            startControl.y -= yOff;
            endControl.y += yOff;
        }

        public void offsetX(float xOff) {
            anchorX += xOff;
            startControl.x += xOff;
            endControl.x += xOff;
        }
    }
}
