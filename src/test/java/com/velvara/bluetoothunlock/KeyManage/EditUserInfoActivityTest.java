/*
 * Robolectric tests of EditUserInfoActivity, opened by tapping a row in a password, card or
 * Bluetooth list. It renames a key, sets its validity period through the period screen and its
 * date and time dialogs, or deletes the key after a confirm dialog. Each change goes to flow.lock,
 * and the list row then shows the new name and period. Removing this phone's own key unbinds it
 * locally even when the lock does not answer. An old period that has already ended is labelled out
 * of validity.
 */
package com.velvara.bluetoothunlock.KeyManage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velvara.bluetoothunlock.KeyManage.Bluetooth.BluetoothListActivity;
import com.velvara.bluetoothunlock.KeyManage.Card.CardListActivity;
import com.velvara.bluetoothunlock.KeyManage.Password.PasswordListActivity;
import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Main.UI.Flow;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.lock.StandInLock;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditUserInfoActivityTest {
    private final Flow flow = new Flow();

    @Test
    public void renameAndAValidPeriodGoToTheLockAndTheListShowsThem() throws Exception {
        StandInLock.User anna = flow.lock.addUser(0, "Anna", "111111");
        PasswordListActivity list = Keys.list(flow, R.id.func_password);
        // The password list fills its rows from its timer, so the timer is awaited before the rows
        // are read.
        Keys.awaitTimer(list, 1500);
        ListView rows = list.findViewById(R.id.password_list);
        Keys.tapRow(rows, "Anna");
        EditUserInfoActivity edit = flow.next();
        Flow.type(edit, R.id.name, "Anne");
        flow.tap(R.id.valid_period_rl).next();
        flow.tap(R.id.time_period_layout).tap(R.id.time_period_setting_layout);
        Dialog dates = ShadowDialog.getLatestDialog();
        Flow.tap(dates.findViewById(R.id.end));
        // Turning the wheel by one item moves the end a year on from its initial date, a week from
        // today, which is the date checked below.
        Keys.spin(((ViewGroup) dates.findViewById(R.id.end_date_picker)).getChildAt(0), 1); // its year
        Flow.tap(dates.findViewById(R.id.sure));
        flow.tap(R.id.time_setting_layout);
        Dialog times = ShadowDialog.getLatestDialog();
        // Eight items on, the start hour gives 0x08 as the first byte of the start time the lock
        // keeps.
        Keys.spin(times.findViewById(R.id.start_hour), 8);
        Flow.tap(times.findViewById(R.id.end));
        // The end-hour wheel is turned back five items, which gives the end time checked below.
        Keys.spin(times.findViewById(R.id.end_hour), -5);
        Flow.tap(times.findViewById(R.id.sure));
        // The two taps clear Sunday and Saturday. Back and close then return to the edit screen
        // with the period.
        flow.tap(R.id.sunday_tv).tap(R.id.saturday_tv).tap(R.id.back).close();
        assertEquals("Mon, Tue, Wed, Thu, Fri", Flow.text(edit, R.id.validity_period));
        flow.tap(R.id.sure);
        Flow.idle(2000);
        // Closing the edit screen goes back to the list, whose row is read below.
        flow.close();
        assertEquals("Anne", anna.name);
        assertEquals(1, anna.mode);
        // 0x3E is 0x7F with its lowest and highest bits cleared, the two days tapped off.
        assertEquals(0x3E, anna.week);
        assertArrayEquals(new byte[]{0x08, 0x00}, anna.startTime);
        assertArrayEquals(new byte[]{0x18, 0x59}, anna.endTime);
        Calendar end = Calendar.getInstance(); // the range's end, a week from today, a year on
        end.add(Calendar.DAY_OF_MONTH, 7);
        end.add(Calendar.YEAR, 1);
        // anna.end is in seconds, and times 1000 gives milliseconds for %tF. Only the yyyy-mm-dd
        // date is compared, so the time of day is left out.
        assertEquals(String.format("%tF", end), String.format("%tF", anna.end * 1000));
        TextView period = Keys.row(rows, "Anne").findViewById(R.id.period);
        assertEquals(View.VISIBLE, period.getVisibility());
        assertEquals("Mon, Tue, Wed, Thu, Fri", period.getText());
    }

    @Test
    public void deleteAsksFirstThenTheLockAndTheListLoseTheUser() {
        flow.lock.addUser(1, "Lost card", "deadbeef");
        flow.lock.addUser(1, "Spare", "cafebabe");
        CardListActivity list = Keys.list(flow, R.id.func_card);
        Keys.tapRow(list.findViewById(R.id.card_list), "Lost card");
        EditUserInfoActivity edit = flow.next();
        // This tap only opens the confirm dialog. The dialog's own delete button sends the
        // command.
        flow.tap(R.id.delete);
        Flow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
        Flow.idle(2000);
        assertEquals(edit.getString(R.string.func_delete_success), Flow.toast());
        flow.close();
        // Only the other card of kind 1 is left at the lock.
        assertEquals("Spare", flow.lock.users(1).get(0).name);
        assertEquals(1, flow.lock.users(1).size());
        assertEquals(Arrays.asList("Spare"), Keys.names(list.findViewById(R.id.card_list)));
    }

    @Test
    public void removingThisPhonesOwnKeyUnbindsEvenWhenTheLockDoesNotAnswer() {
        BluetoothListActivity list = Keys.list(flow, R.id.func_bluetooth);
        flow.tap(R.id.current_ble_layout);
        EditUserInfoActivity edit = flow.next();
        flow.tap(R.id.delete);
        // The lock goes out of range after the dialog opens, so the delete gets no answer.
        flow.lock.setInRange(false);
        Flow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
        Flow.idle(7000);
        // With no answer, the phone's row is still dropped and MainActivity is started.
        assertNull(DeviceDatabase.getInstance().findByMacAddress(flow.lock.mac));
        assertEquals(MainActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPeriodThatEndedDaysAgoIsSavedAsOutOfValidity() {
        StandInLock.User card = flow.lock.addUser(1, "Summer card", "0badcafe");
        card.mode = 1;
        card.week = 0x7F;
        // The period started 20 days ago and ended 3 days ago. Both values are seconds, since
        // 86400 is a day.
        card.start = System.currentTimeMillis() / 1000 - 20 * 86400;
        card.end = System.currentTimeMillis() / 1000 - 3 * 86400;
        CardListActivity list = Keys.list(flow, R.id.func_card);
        ListView rows = list.findViewById(R.id.card_list);
        Keys.tapRow(rows, "Summer card");
        flow.next();
        flow.tap(R.id.valid_period_rl).next();
        // Going back from the period screen keeps the stored range, which the save then sends
        // again.
        flow.tap(R.id.back).close();
        flow.tap(R.id.sure);
        Flow.idle(2000);
        flow.close();
        TextView period = Keys.row(rows, "Summer card").findViewById(R.id.period);
        // A saved range that has already ended shows the out-of-validity label in the row instead
        // of the days.
        assertEquals(list.getString(R.string.out_of_validity), period.getText());
    }
}
