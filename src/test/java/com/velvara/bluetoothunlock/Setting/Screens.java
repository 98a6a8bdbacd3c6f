/*
 * Static helpers that act on Robolectric screens as a user would. idle moves the paused main
 * looper's clock forward, tap clears the tap guard's time before each click, open builds a screen
 * from an intent, and draw traces a gesture across the 3x3 grid.
 */
package com.velvara.bluetoothunlock.Setting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * What a user does to the screens of these tests: tap, draw a gesture, let time pass.
 */
public class Screens {

    public static void idle(long ms) {
        // Runs every task that falls due within ms of looper time, so idle(0) runs only what is
        // due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A tap that BleUtils.isRapidTap lets through (it reads the wall clock, not the looper's). */
    public static void tap(View view) {
        ReflectionHelpers.setStaticField(BleUtils.class, "lastTapTime", 0L);
        view.performClick();
        idle(0);
    }

    /** Taps the view and returns the screen it started, or null. */
    public static Intent tap(Activity screen, int id) {
        tap(screen.findViewById(id));
        return shadowOf(screen).getNextStartedActivity();
    }

    public static <T extends Activity> T open(Intent intent) throws Exception {
        // The cast is unchecked: T must match the intent's component class, or the caller gets a
        // ClassCastException.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume before it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Draws the dots (0 to 8, row by row) on the screen's 3x3 gesture grid with one finger. */
    public static void draw(Activity screen, int... dots) {
        View grid = screen.findViewById(R.id.gll_lock_view);
        // For dot centres on a 300-px grid, the cell is 100, so dot 5 sits at x = (5 % 3 + 0.5) ×
        // 100 = 250 and y = (5 / 3 + 0.5) × 100 = 150.
        float cell = grid.getWidth() / 3f;
        long down = SystemClock.uptimeMillis();
        // The loop makes one pass more than there are dots: the first pass is the down, and the
        // last repeats the final dot as the up, so at least one dot is needed.
        for (int i = 0; i <= dots.length; i++) {
            int dot = dots[Math.min(i, dots.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            grid.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50, action, (dot % 3 + 0.5f) * cell, (dot / 3 + 0.5f) * cell, 0));
        }
        idle(1000);
    }
}
