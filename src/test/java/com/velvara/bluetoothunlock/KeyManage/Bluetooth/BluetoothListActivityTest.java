package com.velvara.bluetoothunlock.KeyManage.Bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.velvara.bluetoothunlock.KeyManage.Keys;
import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Main.UI.Flow;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothListActivityTest {
    private final Flow flow = new Flow();

    @Test
    public void thisPhonesKeyIsShownApartAndRemovingItUnbindsThePhone() {
        flow.lock.addUser(3, "Guest phone", "guest1");
        BluetoothListActivity list = Keys.list(flow, R.id.func_bluetooth);
        assertEquals(View.VISIBLE, list.findViewById(R.id.current_ble_layout).getVisibility());
        assertEquals("Phone 1", Flow.text(list, R.id.user_name));
        assertEquals(Arrays.asList("Guest phone"), Keys.names(list.findViewById(R.id.bluetooth_list)));
        list.findViewById(R.id.current_ble_layout).performLongClick();
        Flow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
        Flow.idle(2000);
        assertEquals(1, flow.lock.users(3).size());
        assertEquals("Guest phone", flow.lock.users(3).get(0).name);
        assertNull(DeviceDatabase.getInstance().findByMacAddress(flow.lock.mac));
        assertEquals(list.getString(R.string.unbind_succcess), Flow.toast());
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
