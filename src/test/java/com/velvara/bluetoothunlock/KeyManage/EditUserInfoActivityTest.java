package com.velvara.bluetoothunlock.KeyManage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velvara.bluetoothunlock.KeyManage.Password.PasswordListActivity;
import com.velvara.bluetoothunlock.Main.UI.Flow;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.lock.StandInLock;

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
        Keys.awaitTimer(list, 1500);
        ListView rows = list.findViewById(R.id.password_list);
        Keys.tapRow(rows, "Anna");
        EditUserInfoActivity edit = flow.next();
        Flow.type(edit, R.id.name, "Anne");
        flow.tap(R.id.valid_period_rl).next();
        flow.tap(R.id.time_period_layout).tap(R.id.time_period_setting_layout);
        Dialog dates = ShadowDialog.getLatestDialog();
        Flow.tap(dates.findViewById(R.id.end));
        Keys.spin(((ViewGroup) dates.findViewById(R.id.end_date_picker)).getChildAt(0), 1); // a year on
        Flow.tap(dates.findViewById(R.id.sure));
        flow.tap(R.id.time_setting_layout);
        Dialog times = ShadowDialog.getLatestDialog();
        android.view.View w = times.findViewById(R.id.start_hour);
        System.out.println("DBG before h=" + w.getHeight() + " attached=" + w.isAttachedToWindow() + " pos=" + org.robolectric.util.ReflectionHelpers.getField(w, "scrollPos") + " ih=" + org.robolectric.util.ReflectionHelpers.getField(w, "itemHeight"));
        Keys.spin(times.findViewById(R.id.start_hour), 8);
        System.out.println("DBG after pos=" + org.robolectric.util.ReflectionHelpers.getField(w, "scrollPos") + " scrolling=" + org.robolectric.util.ReflectionHelpers.getField(w, "scrolling") + " sel=" + org.robolectric.util.ReflectionHelpers.getField(w, "selected"));
        Flow.tap(times.findViewById(R.id.end));
        Keys.spin(times.findViewById(R.id.end_hour), -5);
        Flow.tap(times.findViewById(R.id.sure));
        System.out.println("DBG time=" + Flow.text(flow.top(), R.id.time_tv) + " period=" + Flow.text(flow.top(), R.id.period_tv) + " dlg=" + times + " sh=" + ((com.velvara.bluetoothunlock.Widget.WheelHourPicker) times.findViewById(R.id.start_hour)).getSelectHour() + " h=" + times.findViewById(R.id.start_hour).getHeight());
        flow.tap(R.id.sunday_tv).tap(R.id.saturday_tv).tap(R.id.back).close();
        assertEquals("Mon, Tue, Wed, Thu, Fri", Flow.text(edit, R.id.validity_period));
        flow.tap(R.id.sure);
        Flow.idle(2000);
        flow.close();
        assertEquals("Anne", anna.name);
        assertEquals(1, anna.mode);
        assertEquals(0x3E, anna.week);
        assertArrayEquals(new byte[]{0x08, 0x00}, anna.startTime);
        assertArrayEquals(new byte[]{0x18, 0x59}, anna.endTime);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(anna.end * 1000);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + 1, end.get(Calendar.YEAR));
        assertEquals("Mon, Tue, Wed, Thu, Fri", ((TextView) Keys.row(rows, "Anne").findViewById(R.id.period)).getText());
    }
}
