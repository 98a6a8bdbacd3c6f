/*
 * A square grid of dots that turns a finger's path into an ordered list of dot numbers, then
 * reports that list to a listener for creating or checking a pattern. onTouchEvent stores the
 * touch point and calls pickDot, which adds dots to chosen. When the finger lifts, finishDrawing
 * judges the list against firstDraw or answer, turns touch off and posts resetRunnable. onDraw
 * paints from the same shared state: chosen, wrong, drawing and the last touch point. Call setMode
 * before a new create flow, since it drops any first drawing, and call setAnswer before verifying.
 */
package com.velvara.bluetoothunlock.Setting.Security.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A square grid of dots that the finger joins into a pattern. Dots are numbered from 0, row by
 * row, so on a 3x3 grid the top row is 0 1 2. It has no children and draws itself.
 * <p/>
 * Mode 0 creates a pattern: a first drawing, then a second that must repeat it (a mismatch starts
 * over from the first). Mode 1 verifies a drawing against the answer.
 * After each drawing the result stays on screen for a moment with touch off, then the grid clears
 * and touch comes back.
 */
public class GestureLockLayout extends ViewGroup {

    private static final int MODE_CREATE = 0;
    private static final int MODE_VERIFY = 1;
    /**
     * How long a judged drawing stays on screen before resetRunnable clears it and turns touch
     * back on.
     */
    private static final long RESULT_SHOW_MS = 600;

    private static final int COLOR_DOT = Color.parseColor("#CCCCCC");
    private static final int COLOR_CHOSEN = Color.parseColor("#1E6FD9");
    private static final int COLOR_WRONG = Color.parseColor("#E53935");

    /**
     * Side of the grid; the dots are numbered 0 to dotCount * dotCount - 1.
     */
    private int dotCount = 3;
    /**
     * Read only in create mode; a drawing with fewer dots than this is rejected before any
     * comparison.
     */
    private int minCount = 4;
    private int mode = MODE_CREATE;
    private int tryTimes = 0;
    /**
     * False from the end of a drawing until resetRunnable runs; meanwhile onTouchEvent returns
     * false, so no new gesture starts here.
     */
    private boolean touchable = true;

    /**
     * Compared with List.equals, so a drawing matches only with the same dots in the same order.
     */
    private List<Integer> answer = new ArrayList<>();
    // the first drawing in create mode, null until it is made
    private List<Integer> firstDraw;
    /**
     * Dots joined by the current or last drawing, in order; pickDot skips dots already in it, so
     * no dot appears twice.
     */
    private List<Integer> chosen = new ArrayList<>();
    /**
     * Paints lines and chosen dots in the wrong colour; set by finishDrawing and cleared by
     * ACTION_DOWN and resetRunnable.
     */
    private boolean wrong = false;
    /**
     * True from ACTION_DOWN until the finger lifts or the gesture is cancelled; it gates joining
     * dots on moves and the line that follows the finger.
     */
    private boolean drawing = false;
    /**
     * Last touch point in view coordinates, used both for the hit test in pickDot and for the line
     * to the finger in onDraw.
     */
    private float touchX;
    private float touchY;

    private Paint dotPaint;
    private Paint linePaint;

    private OnLockResetListener resetListener;
    private OnLockVerifyListener verifyListener;

    /**
     * Create mode. onPointsTooFew for a drawing under the minimum, onFirstDrawDone after the first
     * drawing, onConfirmResult once the second has been compared with it.
     */
    public interface OnLockResetListener {
        void onPointsTooFew(int minPoint, int choosenSize);

        void onFirstDrawDone(List<Integer> choosen);

        void onConfirmResult(boolean match, List<Integer> choosen);
    }

    /**
     * Verify mode. onProgress with the number of dots joined so far, onVerifyResult when the
     * finger lifts (getChoosenSize still tells the drawing's length then), onReset when the grid
     * has cleared.
     */
    public interface OnLockVerifyListener {
        void onReset();

        void onProgress(int process);

        void onVerifyResult(boolean match);
    }

    /**
     * Posted by finishDrawing; it empties chosen and makes the grid touchable again, and only
     * verify mode gets onReset.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            chosen.clear();
            wrong = false;
            touchable = true;
            invalidate();
            if (mode == MODE_VERIFY && verifyListener != null) {
                verifyListener.onReset();
            }
        }
    };

    public GestureLockLayout(Context context) {
        this(context, null);
    }

    public GestureLockLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureLockLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A ViewGroup skips onDraw by default; without this the grid would never be painted.
        setWillNotDraw(false);
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnLockResetListener(OnLockResetListener listener) {
        this.resetListener = listener;
    }

    public void setOnLockVerifyListener(OnLockVerifyListener listener) {
        this.verifyListener = listener;
    }

    public void setMinCount(int minCount) {
        this.minCount = minCount;
    }

    /**
     * Dots per row and per column.
     */
    public void setDotCount(int dotCount) {
        this.dotCount = dotCount;
        // Only a redraw is needed, since onMeasure does not depend on the dot count.
        invalidate();
    }

    /**
     * 0 create, 1 verify.
     */
    public void setMode(int mode) {
        this.mode = mode;
        // Any mode change drops an earlier first drawing, so create mode always starts again from
        // its first step.
        firstDraw = null;
    }

    /**
     * The pattern as its dot numbers in order, one digit each, for example "0125".
     */
    public void setAnswer(String answer) {
        // Cleared first so a shorter answer leaves none of the old dots behind.
        this.answer.clear();
        for (int i = 0; i < answer.length(); i++) {
            // Each character becomes char minus '0', so "0125" gives the list [0, 1, 2, 5].
            this.answer.add(answer.charAt(i) - '0');
        }
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    /**
     * Kept for the caller; the layout itself does not count tries.
     */
    public void setTryTimes(int tryTimes) {
        this.tryTimes = tryTimes;
    }

    public int getTryTimes() {
        return tryTimes;
    }

    /**
     * The number of dots in the current or last drawing.
     */
    public int getChoosenSize() {
        return chosen.size();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // An UNSPECIFIED side takes the other side's size, so the view stays square: a width of
        // exactly 1080 with an unspecified height measures 1080 by 1080.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = height;
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = width;
        }
        // The smaller side wins; with width at most 1080 and height exactly 600 both sides resolve
        // to 600.
        int size = Math.min(width, height);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    /**
     * There are no children to place; everything is drawn in onDraw.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    private float cellSize() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The grid fills the smaller side of the content area: content of 900 by 1200 with 3 dots
        // gives cells of 300.
        return Math.min(width, height) / (float) dotCount;
    }

    // The grid is a square centred in the content area.
    private float centerX(int dot) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float left = getPaddingLeft() + (width - cellSize() * dotCount) / 2;
        // dot % dotCount is the column and dot / dotCount (in centerY) the row; with no padding,
        // cells of 300 and a square grid, dot 5 on a 3x3 grid is at column 2, row 1, so its centre
        // is (750, 450).
        return left + cellSize() * (dot % dotCount + 0.5f);
    }

    private float centerY(int dot) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float top = getPaddingTop() + (height - cellSize() * dotCount) / 2;
        return top + cellSize() * (dot / dotCount + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = cellSize();
        // One colour serves both the lines and the chosen dots, so a wrong drawing turns red as a
        // whole.
        int color = wrong ? COLOR_WRONG : COLOR_CHOSEN;

        linePaint.setColor(color);
        // The stroke scales with the cell, 6% of it, so it keeps its look at any size.
        linePaint.setStrokeWidth(cell * 0.06f);
        // Lines are drawn before the dots so the dots cover the line ends.
        for (int i = 1; i < chosen.size(); i++) {
            canvas.drawLine(centerX(chosen.get(i - 1)), centerY(chosen.get(i - 1)),
                    centerX(chosen.get(i)), centerY(chosen.get(i)), linePaint);
        }
        // While the finger is down, one more line runs from the last joined dot to the finger.
        if (drawing && !chosen.isEmpty()) {
            int last = chosen.get(chosen.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, linePaint);
        }

        for (int dot = 0; dot < dotCount * dotCount; dot++) {
            if (chosen.contains(dot)) {
                dotPaint.setColor(color);
                // A chosen dot is a faint halo of radius 0.3 cell with a solid core of 0.12 cell
                // drawn on top; the alpha is reset to full for the core.
                dotPaint.setAlpha(60);
                canvas.drawCircle(centerX(dot), centerY(dot), cell * 0.3f, dotPaint);
                dotPaint.setAlpha(255);
                canvas.drawCircle(centerX(dot), centerY(dot), cell * 0.12f, dotPaint);
            } else {
                // setColor also sets the alpha, so an unchosen dot is always drawn fully opaque.
                dotPaint.setColor(COLOR_DOT);
                canvas.drawCircle(centerX(dot), centerY(dot), cell * 0.12f, dotPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable) {
            // Declining the down event means the rest of that gesture is not sent here.
            return false;
        }
        // Stored before the switch so pickDot and the next onDraw both use this event's point.
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A reset still pending would otherwise clear the new drawing part-way through;
                // this only matters if setTouchable(true) was called before it ran.
                removeCallbacks(resetRunnable);
                chosen.clear();
                wrong = false;
                drawing = true;
                // The dot under the first touch, if any, is joined at once.
                pickDot();
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    pickDot();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a gesture that began with a down here is judged, and only once.
                if (drawing) {
                    drawing = false;
                    finishDrawing();
                }
                break;
        }
        // Every event redraws, so the line to the finger follows each move.
        invalidate();
        // Taking the event keeps the moves and the lift coming to this view.
        return true;
    }

    /**
     * Joins the dot under the finger, if any and not joined yet.
     */
    private void pickDot() {
        // The hit radius, 0.35 cell, is slightly wider than the drawn halo; with cells of 300 a
        // touch within 105 of a centre joins it.
        float radius = cellSize() * 0.35f;
        // At most one dot is joined per event: the lowest-numbered unjoined dot in range wins and
        // the loop returns.
        for (int dot = 0; dot < dotCount * dotCount; dot++) {
            if (chosen.contains(dot)) {
                continue;
            }
            float dx = touchX - centerX(dot);
            float dy = touchY - centerY(dot);
            if (dx * dx + dy * dy <= radius * radius) {
                chosen.add(dot);
                if (mode == MODE_VERIFY && verifyListener != null) {
                    verifyListener.onProgress(chosen.size());
                }
                return;
            }
        }
    }

    private void finishDrawing() {
        // A copy, because resetRunnable later clears chosen while listeners and firstDraw keep
        // this list.
        List<Integer> drawn = new ArrayList<>(chosen);
        if (mode == MODE_VERIFY) {
            // A drawing that touched no dot is still judged here, as a mismatch unless the answer
            // is also empty.
            boolean match = drawn.equals(answer);
            wrong = !match;
            if (verifyListener != null) {
                verifyListener.onVerifyResult(match);
            }
        } else {
            if (drawn.isEmpty()) {
                // A create-mode tap that joined no dot is ignored: no callback, no reset posted,
                // and touch stays on.
                return;
            }
            if (drawn.size() < minCount) {
                // A short drawing keeps firstDraw as it was, so a short second drawing does not
                // restart from the first; with minCount 4, three dots give onPointsTooFew(4, 3).
                wrong = true;
                if (resetListener != null) {
                    resetListener.onPointsTooFew(minCount, drawn.size());
                }
            } else if (firstDraw == null) {
                firstDraw = drawn;
                if (resetListener != null) {
                    resetListener.onFirstDrawDone(drawn);
                }
            } else {
                boolean match = drawn.equals(firstDraw);
                wrong = !match;
                if (!match) {
                    // A mismatch sends the next drawing back to the first step; a match keeps
                    // firstDraw, so a further drawing would be compared with it again.
                    firstDraw = null;
                }
                if (resetListener != null) {
                    resetListener.onConfirmResult(match, drawn);
                }
            }
        }
        touchable = false;
        // Touch stays off for RESULT_SHOW_MS, then resetRunnable clears the grid and turns touch
        // back on.
        postDelayed(resetRunnable, RESULT_SHOW_MS);
    }
}
