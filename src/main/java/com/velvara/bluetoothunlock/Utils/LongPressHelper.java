/*
 * Gives a view a long press of any length by posting one Runnable when the finger goes down and
 * removing it when the finger lifts, the gesture is cancelled or a move leaves the view's bounds.
 * The listener runs only if the Runnable survives the whole delay.
 */
package com.velvara.bluetoothunlock.Utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Long press of a chosen length. The listener runs once the view has been held for the given
 * milliseconds; lifting the finger or leaving the view earlier cancels it.
 */
public class LongPressHelper {

    /**
     * Replaces the view's touch listener. The handler runs the listener, so it should be on the
     * main thread.
     */
    public static void attach(final Handler handler, final View view, int millis,
                              final View.OnLongClickListener listener) {
        // postDelayed takes a long.
        final long delay = millis;
        final Runnable press = new Runnable() {
            @Override
            public void run() {
                listener.onLongClick(view);
            }
        };
        // Returning true from the touch listener also stops the view's own touch handling, so its
        // ordinary clicks no longer fire.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // The listener fires once the delay passes with no cancel, for example
                        // 2000 ms after the down.
                        handler.postDelayed(press, delay);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Coordinates are relative to the view, so its bounds run from 0 to its
                        // width and height; moving back inside does not post the press again, only
                        // a new down does.
                        if (event.getX() < 0 || event.getY() < 0
                                || event.getX() > v.getWidth() || event.getY() > v.getHeight()) {
                            handler.removeCallbacks(press);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(press);
                        break;
                }
                // Taking the down event is what brings the rest of the gesture here.
                return true;
            }
        });
    }
}
