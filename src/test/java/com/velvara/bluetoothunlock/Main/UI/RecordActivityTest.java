/*
 * Tests the records path from the lock's page: an admin login, then a search that fetches the
 * lock's records into RecordDetailActivity. On that screen, tabs filter the records by type and a
 * pull up at the list's end loads the next batch. Whenever the rows change, the list's layout
 * height must equal what measureListHeight gives for them. pullUp and touch build their gestures
 * from raw touch events on the refresh layout.
 */
package com.velvara.bluetoothunlock.Main.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.lock.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    private final Flow flow = new Flow();

    @Test
    public void recordsAfterTheAdminLoginInTabsAndLoadMore() {
        // 12 records, a Bluetooth unlock, a ring, an alarm and a password unlock in turn
        int[] types = {3, 0x84, 0x80, 1};
        for (int i = 0; i < 12; i++) {
            StandInLock.Record record = new StandInLock.Record();
            // Records 2 to 11 hold three of 0x80, two of 0x84 and five of 3 or 1, the same counts
            // that the alarm, ring and open-door tabs expect below.
            record.type = types[i % 4];
            // The records are one minute apart, so their order by time is the order of i.
            record.time = 1700000000L + i * 60;
            record.name = "User " + i;
            flow.lock.getRecords().add(record);
        }
        flow.main();
        LockManagerActivity manager = flow.manager();
        // A wrong password shows the error toast and starts no screen.
        flow.login(R.id.open_lock_record, "654321");
        assertEquals(manager.getString(R.string.error_password), Flow.toast());
        flow.close();
        assertNull(shadowOf(manager).peekNextStartedActivity());
        flow.login(R.id.open_lock_record, flow.lock.getAdminPassword());
        flow.close();
        assertTrue(flow.lock.isAdmin());
        flow.next();
        flow.tap(R.id.record_searching_button);
        Flow.idle(2000);
        RecordDetailActivity detail = flow.next();
        ListView list = detail.findViewById(R.id.record_lv);
        // Only 10 of the 12 records come in the first batch.
        assertEquals(10, list.getAdapter().getCount());
        flow.tap(R.id.record_alarm);
        assertEquals(3, list.getAdapter().getCount());
        assertFitsItsRows(detail, list);
        flow.tap(R.id.record_ring);
        assertEquals(2, list.getAdapter().getCount());
        flow.tap(R.id.record_open_door);
        assertEquals(5, list.getAdapter().getCount());
        flow.tap(R.id.record_all);
        assertFitsItsRows(detail, list);

        // at the end of the list the user pulls up: the next batch comes in below the rows in view
        list.setSelection(9);
        Flow.idle(100);
        int top = list.getFirstVisiblePosition();
        pullUp(detail);
        assertEquals(12, list.getAdapter().getCount());
        // The first visible row is unchanged, so the two new rows were added below without the
        // list jumping.
        assertEquals(top, list.getFirstVisiblePosition());
        // a tap lower down at the end afterwards asks the lock for nothing
        list.setSelection(11);
        int writes = flow.lock.getWrites().size();
        // A down and up at the same height is a tap, not a pull, so the lock gets no new write.
        touch(detail, 400, 400);
        assertEquals(writes, flow.lock.getWrites().size());

        // leaving the records takes the lock out of admin mode
        flow.tap(R.id.back).close();
        flow.tap(R.id.back).close();
        Flow.idle(1000);
        assertFalse(flow.lock.isAdmin());
    }

    @Test
    public void aSearchTheLockNeverAnswersOpensAnEmptyListThatStillLoadsMore() {
        StandInLock.Record record = new StandInLock.Record();
        record.type = 3;
        record.time = 1700000000L;
        flow.lock.getRecords().add(record);
        flow.main();
        flow.manager();
        flow.login(R.id.open_lock_record, flow.lock.getAdminPassword());
        flow.close();
        flow.next();
        // Out of range, the search gets no answer, and after 15.5 s the list screen opens empty.
        flow.lock.setInRange(false);
        flow.tap(R.id.record_searching_button);
        Flow.idle(15500);
        RecordDetailActivity detail = flow.next();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.error_no_record).getVisibility());
        flow.lock.setInRange(true);
        // Back in range, 12 s pass before the pull so the lock can be reached again.
        Flow.idle(12000);
        // under the open-door tab the record that comes in is shown, in a list fitted to it
        flow.tap(R.id.record_open_door);
        pullUp(detail);
        ListView list = detail.findViewById(R.id.record_lv);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, detail.findViewById(R.id.error_no_record).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertFitsItsRows(detail, list);
    }

    /** The height the screen gave its list is that of the rows it now shows. */
    private static void assertFitsItsRows(RecordDetailActivity detail, ListView list) {
        int height = list.getLayoutParams().height;
        assertEquals(detail.measureListHeight(list).height, height);
    }

    private static void pullUp(RecordDetailActivity detail) {
        // The finger moves 200 px up the screen, from y 300 to y 100.
        touch(detail, 300, 100);
    }

    /** A finger down at one height and up at another, moving between them if they differ. */
    private static void touch(RecordDetailActivity detail, int fromY, int toY) {
        Flow.idle(100);
        View refresh = detail.findViewById(R.id.refresh_layout);
        long down = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        // There is no move when the heights match, so touch(detail, 400, 400) is a plain tap.
        if (toY != fromY) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 100, toY, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 100, toY, 0));
        // The 3 s let any load that the gesture started finish before the caller checks.
        Flow.idle(3000);
    }
}
