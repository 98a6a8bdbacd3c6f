/*
 * Checks a lock's page in MainActivity's pager against StandInLock instances. It covers which
 * page's lock connects, unlocking by tap and by shake, sharing a key, the lock forgetting the
 * phone, Bluetooth turning off and a dismissed location prompt. Every test binds its locks first
 * through lock() and only then opens the main page through main(). page() and open() read the main
 * field, so they work only after main().
 */
package com.velvara.bluetoothunlock.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Main.UI.Flow;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Widget.BleOpenDialog;
import com.velvara.bluetoothunlock.Widget.KeyCountDialog;
import com.velvara.bluetoothunlock.Widget.MessageDialog;
import com.velvara.bluetoothunlock.lock.StandInLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * A lock's page on the main screen, with stand-in locks bound as the add screen binds them.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by main(); page() and open() read it, so they need main() to have run first.
     */
    private MainActivity main;

    /** Each test starts and leaves the app's singletons afresh (see Flow.freshSingletons). */
    @Before
    @After
    public void freshSingletons() {
        Flow.freshSingletons();
    }

    /** A lock in range, bound (scan, origin key or bind, verify) and stored as the add screen does it. */
    private StandInLock lock(int type, String mac) {
        StandInLock lock = StandInLock.install(type, mac);
        // A one-slot array lets the anonymous receiver hand the bind reply back to this method.
        final DeviceBean[] bound = new DeviceBean[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any broadcast that carries bind_data is kept, whatever its command, and a later
                // one overwrites an earlier one.
                if (intent.hasExtra("bind_data")) bound[0] = intent.getParcelableExtra("bind_data");
            }
        };
        app.registerReceiver(receiver, new IntentFilter("action_ble_return_data"));
        Ble4thApplication.getInstance().getBleManager().connect("");
        // Marks a verify as under way before the looper runs the bind.
        Ble4thApplication.getInstance().isVerifying = true;
        // The receiver stays registered for the whole wait, so no reply in those 11 seconds is
        // missed.
        Flow.idle(11000);
        app.unregisterReceiver(receiver);
        DeviceDatabase.getInstance().addDevice(bound[0], false);
        Ble4thApplication.getInstance().isVerifying = false;
        // Clears isPendingUnlock as well, so no unlock is left waiting for the main page to act
        // on.
        Ble4thApplication.getInstance().isPendingUnlock = false;
        // Resets the manager so that the lock is reached again only when the main page connects
        // it.
        Ble4thApplication.getInstance().getBleManager().reset();
        return lock;
    }

    /** The main page, past its first-launch prompt, once its current page's lock has had time to connect. */
    private MainActivity main() {
        // With FIRST_OPEN false the main page skips its first-launch prompt, which would otherwise
        // show over it.
        app.getSharedPreferences("DECRYPT_APP", 0).edit().putBoolean("FIRST_OPEN", false).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three seconds let the current page's lock connect and verify.
        Flow.idle(3000);
        return main;
    }

    private static DeviceBean stored(StandInLock lock) {
        return DeviceDatabase.getInstance().findByMacAddress(lock.mac);
    }

    private View page(int index, int id) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>". Only
        // pages the pager has created are found, so the index must be one the pager has built.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.key_list + ":" + index).getView().findViewById(id);
    }

    /** Taps the page's open button and lets the lock answer. */
    private void open(int index) {
        Flow.tap(page(index, R.id.open_lock));
        Flow.idle(1000);
    }

    @Test
    public void theSelectedPagesLockConnectsAndTheOthersAreLetGo() {
        // The front lock is out of range while the back one binds, so that binding reaches the
        // back lock. Once it is back in range, both are stored.
        StandInLock front = lock(3, "C0:DE:00:00:00:03");
        front.setInRange(false);
        StandInLock back = lock(3, "C0:DE:00:00:00:13");
        front.setInRange(true);
        main();
        assertTrue(front.isConnected());
        assertFalse(back.isConnected());
        // Only the connected page's open button is enabled.
        assertTrue(page(0, R.id.open_lock).isEnabled());
        assertFalse(page(1, R.id.open_lock).isEnabled());

        ((ViewPager) main.findViewById(R.id.key_list)).setCurrentItem(1);
        Flow.idle(3000);
        assertFalse(front.isConnected());
        assertTrue(back.isConnected());
        assertFalse(page(0, R.id.open_lock).isEnabled());
        assertTrue(page(1, R.id.open_lock).isEnabled());

        // the add screen opening lets every page's lock go
        Flow.tap(main.findViewById(R.id.add_menu_has));
        Flow.idle(1000);
        assertFalse(back.isConnected());
    }

    @Test
    public void aLockThatNoLongerKnowsThePhoneFailsTheVerifyAndIsRemoved() {
        StandInLock lock = lock(3, "C0:DE:00:00:00:03");
        // With its users cleared, the lock no longer knows the phone, so the verify on connect
        // fails.
        lock.getUsers().clear();
        main();
        assertEquals(app.getString(R.string.failed_connection_delete_device), ShadowToast.getTextOfLatestToast());
        assertNull(stored(lock));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_no_device).getVisibility());
    }

    @Test
    public void aTapUnlocksAndThePageTakesBatteryAndKeys() {
        StandInLock lock = lock(3, "C0:DE:00:00:00:03");
        // A battery level of 10 brings the low-battery toast after the unlock.
        lock.setBattery(10);
        main();
        open(0);
        assertEquals(1, lock.getRecords().size());
        assertEquals(3, lock.getRecords().get(0).type);
        // The unlock reply also hands over the lock's share keys, which the stored device then
        // holds.
        assertEquals(lock.getShareKeys(), stored(lock).getKeys());
        assertEquals(app.getString(R.string.battery_low_tip), ShadowToast.getTextOfLatestToast());
        // The open button stays off for a while after an unlock and is on again within five
        // seconds.
        assertFalse(page(0, R.id.open_lock).isEnabled());
        Flow.idle(5000);
        assertTrue(page(0, R.id.open_lock).isEnabled());
    }

    /** An old lock takes the unlock in plain: [header, 0x11, uid]. */
    @Test
    public void aTapUnlocksAnOldLock() {
        StandInLock lock = lock(2, "C0:DE:00:00:00:02");
        lock.setBattery(10);
        main();
        assertTrue(page(0, R.id.open_lock).isEnabled());
        open(0);
        assertEquals(1, lock.getRecords().size());
        assertEquals(lock.getShareKeys(), stored(lock).getKeys());
        assertEquals(app.getString(R.string.battery_low_tip), ShadowToast.getTextOfLatestToast());
    }

    private void shake(float x) {
        // Each reading has gravity on z and the shake on x.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, 0, 9.8f}).build());
        Flow.idle(1000);
    }

    @Test
    public void aShakeUnlocksOnceAndTheTipShows() {
        // The accelerometer must exist before the main page starts, or no shake listener is
        // registered.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        StandInLock lock = lock(3, "C0:DE:00:00:00:03");
        main();
        assertEquals(app.getString(R.string.shake_to_open_tip), ((TextView) main.findViewById(R.id.shake_tip)).getText().toString());
        // A reading of 15 is not a shake. 20 then -20 make one unlock, not two. After the
        // five-second wait a single 20 unlocks again.
        shake(15);
        assertEquals(0, lock.getRecords().size());
        shake(20);
        shake(-20);
        assertEquals(1, lock.getRecords().size());
        Flow.idle(5000);
        shake(20);
        assertEquals(2, lock.getRecords().size());
    }

    @Test
    public void shareHandsOneKeyToTheChooserAndShowsTheCountLeft() {
        StandInLock lock = lock(3, "C0:DE:00:00:00:03");
        main();
        Flow.tap(page(0, R.id.lock_share));
        // Before any unlock the page holds no keys, so share only shows a toast.
        assertEquals(app.getString(R.string.unclock_to_add_key), ShadowToast.getTextOfLatestToast());
        open(0);
        Flow.tap(page(0, R.id.lock_share));
        assertTrue(ShadowDialog.getLatestDialog() instanceof KeyCountDialog);
        // The count dialog's R.id.delete button goes on to the chooser.
        Flow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        Intent shared = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The first share key goes into the shared text and is dropped from the stored keys,
        // leaving keys 1 to 4.
        assertEquals(app.getString(R.string.share_text, lock.getShareKeys().get(0)), shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(lock.getShareKeys().subList(1, 5), stored(lock).getKeys());
        // An OK result from the chooser brings a MessageDialog that shows the four keys left.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertEquals("4", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void theLockDeletingThePhoneRemovesIt() {
        StandInLock lock = lock(3, "C0:DE:00:00:00:03");
        main();
        // The lock drops the phone while connected. The page reacts within a second by removing
        // the device and showing the no-device view.
        lock.deletePhone();
        Flow.idle(1000);
        assertNull(stored(lock));
        assertEquals(app.getString(R.string.error_open_door_is_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_no_device).getVisibility());
    }

    @Test
    public void bluetoothOffShowsTheDialogAndTheLockCannotOpen() {
        lock(3, "C0:DE:00:00:00:03");
        main();
        // Both the adapter's state and the broadcast are set, since the app may read either.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Flow.idle(1000);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BleOpenDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(page(0, R.id.open_lock).isEnabled());
    }

    /** A denied location request explains and asks again; that prompt dismissed hands back empty results. */
    @Test
    public void aDismissedLocationPromptLeavesThePageAsItWas() {
        lock(3, "C0:DE:00:00:00:03");
        main();
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        // Request code 200, with both grants denied, makes the fragment show an explanation
        // dialog.
        main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.key_list + ":0").onRequestPermissionsResult(200,
                new String[]{fine, fine}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // That dialog's R.id.delete button requests the permission again.
        Flow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
        // Empty arrays are what a dismissed permission prompt returns; the page must neither crash
        // nor disable its open button.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        Flow.idle(1000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(page(0, R.id.open_lock).isEnabled());
    }
}
