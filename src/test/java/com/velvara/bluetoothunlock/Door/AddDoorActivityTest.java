/*
 * Drives adding a lock from the main page through to the result returned to it: opening
 * AddDoorActivity for request 201, the tip and location checks, the scan and bind, then the main
 * page's new page. Each test installs a StandInLock in range or out of range, and the helper
 * methods chain openAdd, start, add and back. Robolectric's shadows supply the permissions, the
 * GPS provider state, toasts and dialogs, and results are handed between the activities by hand.
 */
package com.velvara.bluetoothunlock.Door;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Main.UI.Flow;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Widget.DeviceSizeExceptionDialog;
import com.velvara.bluetoothunlock.Widget.LoadingDialog;
import com.velvara.bluetoothunlock.Widget.LocationPermissionDialog;
import com.velvara.bluetoothunlock.lock.StandInLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Adding a lock from the main page's add button, with a stand-in lock in range or none.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDoorActivityTest {
    /**
     * Both location permissions, used to grant them and to answer the permission request by hand.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ActivityController<AddDoorActivity> screen;
    private ShadowActivity.IntentForResult request;

    /** Each test starts and leaves the app's singletons afresh (see Flow.freshSingletons). */
    @Before
    @After
    public void freshSingletons() {
        Flow.freshSingletons();
        // Written after each reset, so every activity in a test starts with FIRST_OPEN false.
        app.getSharedPreferences("DECRYPT_APP", 0).edit().putBoolean("FIRST_OPEN", false).commit();
    }

    /** The main page, its add button tapped: the add screen it opens, the main page paused under it. */
    private AddDoorActivity openAdd() {
        // setup runs create, start and resume, leaving the main page in its resumed state.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Flow.tap(main.get().findViewById(R.id.add_door_lock));
        request = shadowOf(main.get()).getNextStartedActivityForResult();
        // 201 is the request code the main page uses for the add screen.
        assertEquals(201, request.requestCode);
        // Paused as it would be under the screen it started.
        main.pause();
        // Built from the exact intent the main page started, so the add screen reads the same
        // extras.
        screen = Robolectric.buildActivity(AddDoorActivity.class, request.intent).setup();
        return screen.get();
    }

    /** The add screen has finished: the main page gets its result and resumes. */
    private MainActivity back(Activity add) {
        assertTrue(add.isFinishing());
        // The add screen is torn down before its result reaches the main page.
        screen.pause().stop().destroy();
        // Hands the add screen's result code and data to the main page, as the system would.
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        main.resume();
        // Lets the work the main page posts on resume run before the test reads its views.
        Flow.idle(3000);
        return main.get();
    }

    private void gps(boolean on) {
        // Turns the GPS provider on or off in the shadow location service.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Start, the tip's button, location allowed and on: the step with next shows. */
    private AddDoorActivity start() {
        // Permission granted and GPS on, so the location check passes at once.
        shadowOf((Application) app).grantPermissions(LOCATION);
        gps(true);
        AddDoorActivity add = openAdd();
        Flow.tap(add.findViewById(R.id.start));
        // message_sure is the tip dialog's confirm button.
        Flow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.message_sure));
        assertEquals(View.VISIBLE, add.findViewById(R.id.step_next).getVisibility());
        return add;
    }

    /** Next: the scan, the bind, the lock stored and shown as the main page's new page. */
    private DeviceBean add(StandInLock lock) {
        AddDoorActivity add = start();
        Flow.tap(add.findViewById(R.id.next));
        // A loading dialog covers the scan and bind.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        // Runs the posted scan and bind steps until the screen has finished.
        Flow.idle(12000);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        MainActivity page = back(add);
        assertEquals(View.VISIBLE, page.findViewById(R.id.main_has_device).getVisibility());
        // The key list has exactly one page, the new lock.
        assertEquals(1, ((ViewPager) page.findViewById(R.id.key_list)).getAdapter().getCount());
        // The bind left exactly one user in the lock's list for 3.
        assertEquals(1, lock.users(3).size());
        DeviceBean bound = DeviceDatabase.getInstance().findByMacAddress(lock.mac);
        // The stored device type comes from the lock.
        assertEquals(lock.type, bound.getDeviceType());
        return bound;
    }

    @Test
    public void addsTheLockInRangeAsANewPage() {
        StandInLock lock = StandInLock.install(3);
        DeviceBean bound = add(lock);
        // A newly added lock has shake to open on, and its origin key was saved in its
        // "origin_key_new" file.
        assertTrue(bound.isShakeToOpen());
        assertTrue(app.getSharedPreferences(lock.mac + "origin_key_new", 0).contains("origin_key"));
    }

    @Test
    public void addsAnOldLockWithItsVersion() {
        StandInLock lock = StandInLock.install(2);
        add(lock);
        // The lock's version text is stored in the "version" preferences under its MAC address.
        assertEquals("V1.0.2024.01.01", app.getSharedPreferences("version", 0).getString(lock.mac, ""));
    }

    @Test
    public void withFiveLocksTheAddButtonShowsTheSizeDialog() {
        // Five stored locks are enough to block adding another.
        for (int i = 0; i < 5; i++) {
            DeviceBean device = new DeviceBean();
            device.setMacAddress("C0:DE:00:00:01:0" + i);
            device.setLockName("Door " + i);
            DeviceDatabase.getInstance().addDevice(device, false);
        }
        MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();
        // add_menu_has is the add button shown when locks exist; it opens the size dialog and
        // starts no activity.
        Flow.tap(page.findViewById(R.id.add_menu_has));
        assertTrue(ShadowDialog.getLatestDialog() instanceof DeviceSizeExceptionDialog);
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void withNoLockInRangeTheSearchEndsWithItsMessage() {
        // Installed but out of range, so the scan finds nothing.
        StandInLock.install(3).setInRange(false);
        AddDoorActivity add = start();
        Flow.tap(add.findViewById(R.id.next));
        // Idles past the whole search so it times out.
        Flow.idle(21000);
        assertEquals(app.getString(R.string.add_door_fail_reason_search), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed search leaves the screen open and stores no device.
        assertFalse(add.isFinishing());
        assertEquals(0, DeviceDatabase.getInstance().getAllDevices().size());
    }

    /** Location denied, then allowed from the permission dialog with GPS off, then GPS on from Settings. */
    @Test
    public void theLocationCheckAsksForPermissionAndGps() {
        StandInLock.install(3);
        gps(false);
        AddDoorActivity add = openAdd();
        Flow.tap(add.findViewById(R.id.start));
        Flow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.message_sure));
        // The start tap asked for location with request code 200; the denial is delivered by the
        // test itself.
        assertEquals(200, shadowOf(add).getLastRequestedPermission().requestCode);
        add.onRequestPermissionsResult(200, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowDialog.getLatestDialog() instanceof LocationPermissionDialog);
        // Granted before the dialog's delete button is tapped, so the next check finds the
        // permission but GPS still off.
        shadowOf((Application) app).grantPermissions(LOCATION);
        Flow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
        assertEquals(app.getString(R.string.gps_permission_request), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult settings = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The step with next stays hidden while GPS is off.
        assertEquals(View.GONE, add.findViewById(R.id.step_next).getVisibility());
        gps(true);
        // The settings screen is closed with RESULT_CANCELED, yet the step shows because the
        // screen checks the GPS state itself.
        shadowOf(add).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, add.findViewById(R.id.step_next).getVisibility());
    }

    @Test
    public void closeAndBackCancelIt() {
        StandInLock.install(3);
        AddDoorActivity add = openAdd();
        // Back on the first screen finishes it; back asserts that.
        add.onBackPressed();
        back(add);
        add = start();
        Flow.tap(add.findViewById(R.id.next));
        // Closing during the scan cancels the add.
        Flow.tap(add.findViewById(R.id.close_btn));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
        MainActivity page = back(add);
        // Idles the full scan time so a bind still running would show up as a stored device.
        Flow.idle(12000);
        assertEquals(0, DeviceDatabase.getInstance().getAllDevices().size());
        assertEquals(View.VISIBLE, page.findViewById(R.id.main_no_device).getVisibility());
    }
}
