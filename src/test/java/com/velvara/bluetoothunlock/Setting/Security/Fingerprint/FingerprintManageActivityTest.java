/*
 * Robolectric tests of the fingerprint switch on the fingerprint screen reached from the security
 * center. With no lock in DeviceDatabase, switching it off starts nothing and shows the
 * no_lock_added toast. With an encrypted lock, switching it off starts AddFingerActivity, which
 * carries that lock as a KeyBean. Once the FP_STATUS preference reads false, the same switch
 * starts VerifyFingerprintActivity instead.
 */
package com.velvara.bluetoothunlock.Setting.Security.Fingerprint;

import static com.velvara.bluetoothunlock.Setting.Screens.open;
import static com.velvara.bluetoothunlock.Setting.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.velvara.bluetoothunlock.KeyManage.Finger.AddFingerActivity;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Setting.SecurityCenterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FingerprintManageActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Empties the device database after each test, so that a lock added by one test is not seen by
     * the next.
     */
    @After
    public void removeTheLock() {
        DeviceDatabase.getInstance().clearDevices();
    }

    /** Switches the security center's fingerprint toggle on, then off, and returns what that started. */
    private Intent switchOff() throws Exception {
        // Opens the security center, taps its fingerprint row, and opens the activity that the tap
        // started as the fingerprint screen.
        FingerprintManageActivity manage = open(tap(open(new Intent(app, SecurityCenterActivity.class)), R.id.setting_fingerprint));
        // The test expects the first tap to start no activity. Only the second tap, the
        // switch-off, is handed back.
        assertNull(tap(manage, R.id.default_key_toggle));
        return tap(manage, R.id.default_key_toggle);
    }

    @Test
    public void switchingOffWithNoLockStartsNothing() throws Exception {
        assertNull(switchOff());
        // The expected text comes from the same string resource, so the check holds in any locale.
        assertEquals(app.getString(R.string.no_lock_added), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchingOffAddsAFingerOrVerifiesOneAsStored() throws Exception {
        DeviceBean lock = new DeviceBean();
        lock.setMacAddress("AA:BB:CC:DD:EE:02");
        lock.setLockName("Back door");
        lock.setEncryption(true);
        // addDevice must report success, or the switch-off below would take the no-lock path
        // instead.
        assertTrue(DeviceDatabase.getInstance().addDevice(lock, true));

        Intent add = switchOff();
        assertEquals(AddFingerActivity.class.getName(), add.getComponent().getClassName());
        // The lock reaches the add screen as a KeyBean under the "key" extra, with the same MAC
        // and enabled.
        KeyBean key = add.getParcelableExtra("key");
        assertEquals("AA:BB:CC:DD:EE:02", key.getAddress());
        assertTrue(key.isEnabled());
        open(add);

        // commit() writes synchronously, so the false value is already stored when switchOff runs
        // again.
        app.getSharedPreferences("FP_STATUS", 0).edit().putBoolean("FP_STATUS", false).commit();
        assertEquals(VerifyFingerprintActivity.class.getName(), switchOff().getComponent().getClassName());
    }
}
