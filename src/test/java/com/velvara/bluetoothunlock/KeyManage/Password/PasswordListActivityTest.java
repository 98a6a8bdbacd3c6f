/*
 * Drives the password list screen through Flow and Keys against the users the lock holds under
 * users(0). It covers paging on pull and scroll, the period text of each row, the add screen's
 * checks, the delete prompt around refreshes, and a lock that has dropped the phone. Each test
 * changes the lock's users directly, then lets the list load before reading its rows.
 */
package com.velvara.bluetoothunlock.KeyManage.Password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvara.bluetoothunlock.KeyManage.Keys;
import com.velvara.bluetoothunlock.Main.UI.Flow;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.lock.StandInLock;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PasswordListActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own bound lock from Flow's
     * constructor.
     */
    private final Flow flow = new Flow();

    @Test
    public void listShowsTheEmptyViewThenPagesOnRefreshAndScroll() throws Exception {
        PasswordListActivity list = Keys.list(flow, R.id.func_password);
        // Lets the list's first load run before anything is read; with no users yet, only the
        // empty view shows.
        Keys.awaitTimer(list, 1500);
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty).getVisibility());
        // Seven users, "Pin 1" to "Pin 7", with keys "123451" to "123457".
        for (int i = 1; i <= 7; i++) flow.lock.addUser(0, "Pin " + i, "12345" + i);
        Keys.pull(list.findViewById(R.id.refresh_layout));
        ListView rows = list.findViewById(R.id.password_list);
        // A page holds five rows. The pull brings the first five users added and shows the
        // last-added first, so Pin 6 and Pin 7 are not on it yet.
        assertEquals(Arrays.asList("Pin 5", "Pin 4", "Pin 3", "Pin 2", "Pin 1"), Keys.names(rows));
        assertEquals(View.GONE, list.findViewById(R.id.empty).getVisibility());
        // Dragging the list up by 300 loads the next page, the remaining two users. They go above
        // the first five, so the whole list stays newest first.
        Keys.drag(rows, -300);
        assertEquals(Arrays.asList("Pin 7", "Pin 6", "Pin 5", "Pin 4", "Pin 3", "Pin 2", "Pin 1"), Keys.names(rows));
    }

    @Test
    public void aPeriodShowsExpiredOnlyOnceItsEndHasPassed() throws Exception {
        // Seconds, the unit of start and end.
        long now = System.currentTimeMillis() / 1000;
        StandInLock.User later = flow.lock.addUser(0, "Later", "111111");
        StandInLock.User past = flow.lock.addUser(0, "Past", "222222");
        later.mode = past.mode = 1;
        later.week = past.week = 0x3E;
        // Later starts two days from now and ends in a year: it has not begun, but it has not
        // expired either.
        later.start = now + 2 * 86400;
        later.end = now + 365 * 86400;
        past.start = now - 365 * 86400;
        // Past ended a day ago, so its row must read "Expired" while its weekday mask is the same
        // as Later's.
        past.end = now - 86400;
        PasswordListActivity list = Keys.list(flow, R.id.func_password);
        Keys.awaitTimer(list, 1500);
        ListView rows = list.findViewById(R.id.password_list);
        // A period that has not started yet still shows its week mask 0x3E as weekday names.
        assertEquals("Mon, Tue, Wed, Thu, Fri", ((TextView) Keys.row(rows, "Later").findViewById(R.id.period)).getText());
        assertEquals("Expired", ((TextView) Keys.row(rows, "Past").findViewById(R.id.period)).getText());
    }

    @Test
    public void addNeedsTheSamePasswordTwiceAndTheLockKeepsItWithItsValidPeriod() throws Exception {
        PasswordListActivity list = Keys.list(flow, R.id.func_password);
        Keys.awaitTimer(list, 1500);
        flow.tap(R.id.add_password);
        Flow.idle(1000);
        AddPasswordActivity add = flow.next();
        // With every field empty, sure stops at the missing-password toast.
        flow.tap(R.id.sure);
        assertEquals(add.getString(R.string.error_password_null), Flow.toast());
        // Opening the period screen and closing it without a choice leaves the default long_period
        // text.
        flow.tap(R.id.valid_period_rl).next();
        flow.close();
        assertEquals(add.getString(R.string.long_period), Flow.text(add, R.id.validity_period));
        Flow.type(add, R.id.lock_name, "Cleaner");
        Flow.type(add, R.id.init_password, "135790");
        // The confirm field differs in its last digit, so the add stops at the not-equal toast.
        Flow.type(add, R.id.confirm_password, "135791");
        flow.tap(R.id.sure);
        assertEquals(add.getString(R.string.error_password_equal), Flow.toast());
        Flow.type(add, R.id.confirm_password, "135790");
        flow.tap(R.id.valid_period_rl).next();
        // Unticking Sunday and Saturday on the time-period page leaves Monday to Friday, which the
        // lock later holds as mask 0x3E.
        flow.tap(R.id.time_period_layout).tap(R.id.sunday_tv).tap(R.id.saturday_tv).tap(R.id.back).close();
        assertEquals("Mon, Tue, Wed, Thu, Fri", Flow.text(add, R.id.validity_period));
        flow.tap(R.id.sure);
        Flow.idle(2000);
        assertEquals(add.getString(R.string.add_success), Flow.toast());
        // Closing the add screen resumes the list, which reloads in the two seconds that follow.
        flow.close();
        Flow.idle(2000);
        StandInLock.User user = flow.lock.users(0).get(0);
        assertEquals("135790", new String(user.key));
        assertEquals(1, user.mode);
        assertEquals(0x3E, user.week);
        // The period screen was only used to pick days, so the span of exactly seven days (604800
        // s) comes from the add screen's default.
        assertEquals(7 * 86400, user.end - user.start);
        assertEquals(Arrays.asList("Cleaner"), Keys.names(list.findViewById(R.id.password_list)));
    }

    @Test
    public void aDeleteIsAskedOnlyOnALoadedRowAndACancelledOneLetsTheRefreshesThrough() throws Exception {
        for (int i = 1; i <= 6; i++) flow.lock.addUser(0, "Pin " + i, "12345" + i);
        PasswordListActivity list = Keys.list(flow, R.id.func_password);
        Keys.awaitTimer(list, 1500);
        ListView rows = list.findViewById(R.id.password_list);
        // The adapter counts six items for six users, but item 5 is not a loaded row, since a long
        // press there asks nothing.
        assertEquals(6, rows.getAdapter().getCount());
        Keys.longPress(rows, 5);
        assertFalse(deleteAsked());
        // The renamed user is the fifth one added, "Pin 5", the top row. The pull shows the new
        // name only if the cancelled prompt did not hold the refresh back.
        Keys.longPressAndCancel(rows, 0);
        flow.lock.users(0).get(4).name = "Renamed";
        SwipeRefreshLayout refresh = list.findViewById(R.id.refresh_layout);
        Keys.pull(refresh);
        assertEquals(Arrays.asList("Renamed", "Pin 4", "Pin 3", "Pin 2", "Pin 1"), Keys.names(rows));
        Keys.longPress(rows, 0);
        // Dismissing with back is the second way to cancel; the next refresh must still go
        // through.
        ShadowDialog.getLatestDialog().onBackPressed();
        flow.lock.users(0).get(3).name = "Renamed too";
        // a long press while the next pull waits for its reply, as Keys.pull pulls
        Keys.drag(refresh, 600);
        // The listener is called directly so that a refresh is in flight while the long press
        // comes. That press asks nothing, and the reply still lands once the looper runs.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        Keys.longPress(rows, 0);
        assertFalse(deleteAsked());
        Flow.idle(2000);
        assertEquals(Arrays.asList("Renamed", "Renamed too", "Pin 3", "Pin 2", "Pin 1"), Keys.names(rows));
    }

    @Test
    public void noAddOrDeleteCrashesOnceTheLockHasDroppedThePhone() throws Exception {
        flow.lock.addUser(0, "Pin 1", "123451");
        PasswordListActivity list = Keys.list(flow, R.id.func_password);
        Keys.awaitTimer(list, 1500);
        flow.tap(R.id.add_password);
        Flow.idle(1000);
        AddPasswordActivity add = flow.next();
        // The lock forgets the phone after the add screen is already open. The add and the later
        // delete both get no usable reply, and the six-second waits let them run out.
        flow.lock.deletePhone();
        Flow.idle(1000);
        Flow.type(add, R.id.init_password, "135790");
        Flow.type(add, R.id.confirm_password, "135790");
        flow.tap(R.id.sure);
        Flow.idle(6000);
        flow.tap(R.id.back).close();
        ListView rows = list.findViewById(R.id.password_list);
        Keys.longPress(rows, 0);
        Flow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
        Flow.idle(6000);
        // Neither the failed add nor the failed delete changed the list.
        assertEquals(Arrays.asList("Pin 1"), Keys.names(rows));
    }

    /**
     * True only while the latest dialog is showing, so an earlier prompt that was dismissed counts
     * as not asked.
     */
    private static boolean deleteAsked() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }
}
