/*
 * Robolectric tests of the Bluetooth key list, each reached through Keys.list on a fresh Flow and
 * checked against flow.lock and DeviceDatabase. This phone's own key sits apart in the
 * current_ble_layout header, and the other phone keys fill bluetooth_list. A long press on the
 * header opens a delete dialog. When the lock accepts the delete, the phone's database row goes
 * and MainActivity starts. The tests also cover a refused unbind, a cancelled row dialog followed
 * by a refresh, and a refresh page that arrives after the phone's row was deleted.
 */
package com.velvara.bluetoothunlock.KeyManage.Bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.velvara.bluetoothunlock.KeyManage.Keys;
import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Main.UI.Flow;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothListActivityTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own Flow and
     * lock, and no users carry over between tests.
     */
    private final Flow flow = new Flow();

    @Test
    public void thisPhonesKeyIsShownApartAndRemovingItUnbindsThePhone() {
        // A second kind-3 user is added beside this phone's own key, so the header and the list
        // each have exactly one entry.
        flow.lock.addUser(3, "Guest phone", "guest1");
        BluetoothListActivity list = Keys.list(flow, R.id.func_bluetooth);
        assertEquals(View.VISIBLE, list.findViewById(R.id.current_ble_layout).getVisibility());
        assertEquals("Phone 1", Flow.text(list, R.id.user_name));
        // The list holds only the guest, because this phone's key is shown in the header and not
        // repeated in the rows.
        assertEquals(Arrays.asList("Guest phone"), Keys.names(list.findViewById(R.id.bluetooth_list)));
        list.findViewById(R.id.current_ble_layout).performLongClick();
        Flow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
        // Two idle seconds let the delete reach the lock and its answer come back to the activity.
        Flow.idle(2000);
        assertEquals(1, flow.lock.users(3).size());
        assertEquals("Guest phone", flow.lock.users(3).get(0).name);
        // A successful unbind drops the phone's row, which is looked up by the lock's MAC.
        assertNull(DeviceDatabase.getInstance().findByMacAddress(flow.lock.mac));
        assertEquals(list.getString(R.string.unbind_succcess), Flow.toast());
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLongPressOnThisPhonesRowOnlyAsksAndARefusedUnbindKeepsTheLock() {
        BluetoothListActivity list = Keys.list(flow, R.id.func_bluetooth);
        View header = list.findViewById(R.id.current_ble_layout);
        // t serves as the down time of both events, and the up is sent at t + 1000, so the finger
        // is held for one second.
        long t = SystemClock.uptimeMillis();
        // The field is static, so it outlives each test's activities. Setting it here gives every
        // run the same starting value.
        ReflectionHelpers.setStaticField(BleUtils.class, "lastTapTime", 0L);
        header.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Idling while the finger is still down lets the view's delayed long-press check run
        // before the up arrives.
        Flow.idle(1000);
        header.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        Flow.idle(0);
        // The held press only opened the dialog, and no screen was started.
        assertNull(shadowOf(list).getNextStartedActivity());
        flow.lock.getUsers().remove(flow.lock.users(3).get(0)); // removed at the lock meanwhile: it refuses
        Flow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
        // Seven idle seconds give the refused request time to play out before the binding is
        // checked.
        Flow.idle(7000);
        // After the refusal the phone's row is still in the database, and the list has started no
        // other page.
        assertNotNull(DeviceDatabase.getInstance().findByMacAddress(flow.lock.mac));
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void aCancelledRowDialogLeavesTheNextPageToTheList() {
        flow.lock.addUser(3, "Guest phone", "guest1");
        BluetoothListActivity list = Keys.list(flow, R.id.func_bluetooth);
        ListView rows = list.findViewById(R.id.bluetooth_list);
        // The cancelled dialog must not stop the list from loading again: a user added at the lock
        // after the cancel must show after the pull.
        Keys.longPressAndCancel(rows, 0);
        flow.lock.addUser(3, "New phone", "new111");
        Keys.pull((SwipeRefreshLayout) list.findViewById(R.id.refresh_layout));
        assertEquals(Arrays.asList("Guest phone", "New phone"), Keys.names(rows));
    }

    @Test
    public void aPageThatComesAfterTheLocksRowWentDoesNotCrashTheList() {
        BluetoothListActivity list = Keys.list(flow, R.id.func_bluetooth);
        SwipeRefreshLayout refresh = list.findViewById(R.id.refresh_layout);
        int writes = flow.lock.getWrites().size();
        // The refresh listener is called directly, as Keys.pull does, so the request starts
        // without any drag.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // Until the lock has the whole request; its page then waits on the main looper
        while (flow.lock.getWrites().size() == writes || flow.lock.getWrites().get(flow.lock.getWrites().size() - 1)[0] >= 0) {
            // Each pass runs one main-looper task. The loop ends once a write newer than the count
            // taken before the refresh exists and that newest write's first byte is negative as a
            // Java byte.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // meanwhile the row goes, as the app drops it when the lock drops this phone
        DeviceDatabase.getInstance().deleteDevice(DeviceDatabase.getInstance().findByMacAddress(flow.lock.mac));
        // The held-back page is delivered after the row is gone, and the header must still read
        // "Phone 1".
        Flow.idle(2000);
        assertEquals("Phone 1", Flow.text(list, R.id.user_name));
    }
}
