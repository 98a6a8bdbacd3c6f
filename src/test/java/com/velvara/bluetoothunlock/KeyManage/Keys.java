/*
 * Helpers shared by the key list tests. They open a list from the main page through the admin
 * login, open an add screen and enrol or leave it, save a new key and read it back from the lock,
 * and make long presses, drags, pulls and wheel turns by hand. Every step idles the main looper
 * through Flow.idle, so the posted work and the lock's answers have run before the next step. A
 * test needs a Flow with the lock's admin password in place, and list must be called before the
 * other helpers act on that list.
 */
package com.velvara.bluetoothunlock.KeyManage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Main.UI.Flow;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.lock.StandInLock;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The way to a lock's key lists for these tests, and what a user does on them besides tapping.
 */
public class Keys {

    /** From the main page: the lock's page, admin login, key management, then the row's list. */
    public static <T extends Activity> T list(Flow flow, int row) {
        flow.main();
        flow.manager();
        // The login uses whatever admin password the lock holds now, so a test that changed it
        // still gets in.
        flow.login(R.id.key_manage, flow.lock.getAdminPassword());
        // The close leaves the login screen. next then takes the key management page, and the idle
        // lets it show the key kinds.
        flow.close();
        flow.next();
        Flow.idle(1000);
        flow.tap(row);
        T list = flow.next();
        Flow.idle(1000);
        return list;
    }

    /** Opens the add screen of a kind and leaves it: the lock waits for the kind's command, then stops. */
    public static void addAndCancel(Flow flow, int add, int command) {
        flow.tap(add).next();
        Flow.idle(1000);
        // After the idle the lock reports the command the add screen sent, and after back it
        // reports -1, meaning nothing is being enrolled.
        assertEquals(command, flow.lock.getEnrolling());
        flow.tap(R.id.back);
        Flow.idle(1000);
        assertEquals(-1, flow.lock.getEnrolling());
        // The close finishes the add screen, leaving the list on top again.
        flow.close();
    }

    /** Opens the add screen of a kind; the lock reads the card or finger that report gives, and the commit screen opens. */
    public static <T extends Activity> T enrol(Flow flow, int add, Runnable report) {
        flow.tap(add).next();
        Flow.idle(1000);
        // The report runs only after the add screen has had a second to send its command.
        report.run();
        Flow.idle(1000);
        return flow.next();
    }

    /** A long press on the list's row at that place, the footer being the last. */
    public static void longPress(ListView rows, int at) {
        // A fresh row view is built by the adapter rather than taken from the laid-out children,
        // and its position is also passed as the row id.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(at, null, rows), at, at);
        Flow.idle(0);
    }

    /** A long press on the row at that place, and its dialog cancelled. */
    public static void longPressAndCancel(ListView rows, int at) {
        longPress(rows, at);
        // The cancel button belongs to the dialog the long press opened, the latest one shown.
        Flow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancel));
    }

    /** Saves the new key on its commit screen, leaves it and its add screen, and returns what the lock keeps. */
    public static StandInLock.User save(Flow flow, Activity commit, int kind) {
        flow.tap(R.id.sure);
        // The first close leaves the commit screen and the second leaves the add screen. The idle
        // then lets the list reload.
        Flow.idle(2000);
        assertEquals(commit.getString(R.string.add_success), Flow.toast());
        flow.close();
        flow.close();
        Flow.idle(2000);
        // Index 1 assumes the new key is the lock's second of that kind, as when exactly one key
        // of that kind existed before.
        return flow.lock.users(kind).get(1);
    }

    /** Waits until the screen's java.util.Timer, which runs on the wall clock, has run its tasks due within ms. */
    public static void awaitTimer(Object screen, long ms) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // A Timer runs its tasks one at a time in due order on its own thread, so when this latch
        // task runs, every task due before it has finished.
        ReflectionHelpers.<Timer>getField(screen, "timer").schedule(new TimerTask() {
            @Override
            public void run() {
                done.countDown();
            }
        }, ms);
        // If the latch has not counted down within ten seconds, the test fails instead of hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The idle runs the main-looper work those timer tasks posted.
        Flow.idle(1000);
    }

    /** A slow finger drag by dy pixels from the middle of the view, held still before it lifts. */
    public static void drag(View view, float dy) {
        long t = SystemClock.uptimeMillis();
        // The start point is chosen so the drag is centred on the middle. For example, with height
        // 1000 and dy 600, y = round(500 − 300) = 200, and the drag ends at 800.
        float x = view.getWidth() / 2f, y = Math.round(view.getHeight() / 2f - dy / 2);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 20 ms apart each add a tenth of dy, so the finger is at y + dy after 200
            // ms.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + Math.round(dy * i / 10), 0));
        }
        // The finger stays still until t + 1000 before it lifts, so the view sees almost no speed
        // at release.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y + dy, 0));
        Flow.idle(2000);
    }

    /**
     * A pull down on the SwipeRefreshLayout. Its spinner, a view animation that calls the
     * listener as it ends, never ends here, since nothing draws the window: the listener is called
     * as it would be.
     */
    public static void pull(SwipeRefreshLayout refresh) {
        drag(refresh, 600);
        // mListener is the layout's field holding the listener set on it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        Flow.idle(2000);
    }

    /** Turns the wheel by that many items, as a finger drags it. */
    public static void spin(View wheel, int items) {
        // The drag goes against the wheel's turn. For example, 8 items with an itemHeight of 40
        // gives a drag of −320 pixels.
        drag(wheel, -items * ReflectionHelpers.<Integer>getField(wheel, "itemHeight"));
    }

    /** Taps the list's row that shows the name. */
    public static void tapRow(ListView list, String name) {
        // The name must be shown, since indexOf gives -1 otherwise. The list's index and position
        // are passed as the id.
        int at = names(list).indexOf(name);
        list.performItemClick(row(list, name), at, at);
        Flow.idle(0);
    }

    /** The list's row that shows the name (its R.id.user_name and R.id.period). */
    public static View row(ListView list, String name) {
        // A new row view is built for the first row showing the name.
        return list.getAdapter().getView(names(list).indexOf(name), null, list);
    }

    /** The names the list's rows show, top to bottom, however many fit on the screen. */
    public static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows with no R.id.user_name, such as the footer, are skipped, so the result holds
            // names only.
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.user_name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }
}
