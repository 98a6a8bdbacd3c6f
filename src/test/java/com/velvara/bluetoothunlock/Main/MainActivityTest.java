/*
 * Checks MainActivity itself: the empty state with its add and settings entries and its one-time
 * prompt, one pager page per stored device with titles and dots, going to the background and back,
 * and the shake listener across pause and stop. Taps go through click(), which waits out the
 * wall-clock tap guard. Background changes go through setImportance(), which sets the process
 * importance the ActivityManager reports and waits until the app's Timer has seen it.
 */
package com.velvara.bluetoothunlock.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Door.AddDoorActivity;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Setting.SettingActivity;
import com.velvara.bluetoothunlock.Widget.DecryptAppDialog;
import com.velvara.bluetoothunlock.lock.StandInLock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The 500 ms sleep keeps every click in this file at least that far apart on the wall clock.
     */
    private static void click(MainActivity main, int id) throws InterruptedException {
        // onClick ignores a tap within 500 ms of the last one by the wall clock.
        Thread.sleep(500);
        main.findViewById(id).performClick();
    }

    /**
     * Consumes the next for-result start, so checks must follow the order in which the screens
     * were started.
     */
    private static void assertStarted(MainActivity main, Class<?> screen, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
    }

    private static void store(String mac, String name) {
        DeviceBean device = new DeviceBean();
        device.setMacAddress(mac);
        device.setLockName(name);
        DeviceDatabase.getInstance().addDevice(device, true);
    }

    /**
     * Walks the tree depth-first in child order, so texts come out in the order they are laid out.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void setImportance(MainActivity main, int importance) throws InterruptedException {
        // The process list holds only this app, so the importance set here is what the app reads.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(main.getPackageName(), 1, null);
        process.importance = importance;
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        // The app checks its importance every 500 ms on a Timer thread; lockState is 1 after a
        // background tick and 0 again after the first foreground tick.
        int lockState = importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ? 0 : 1;
        // Polls for up to 100 × 50 ms, five seconds, running the main looper each time, since the
        // Timer posts its work there.
        for (int i = 0; i < 100 && Ble4thApplication.lockState != lockState; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(lockState, Ble4thApplication.lockState);
        // Every Timer of the app, earlier tests' ones too, sees the new state before this test
        // goes on, so none acts on it in a later test.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withNoLockItOffersToAddOneAndPromptsForAGestureOnce() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_no_device).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_has_device).getVisibility());
        // The first launch shows the DecryptAppDialog and at once records FIRST_OPEN as false, so
        // it is asked only once.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DecryptAppDialog);
        assertFalse(main.getSharedPreferences("DECRYPT_APP", Context.MODE_PRIVATE).getBoolean("FIRST_OPEN", true));

        click(main, R.id.add_door_lock);
        // The add screen is started for result with code 201, and settings with 204.
        assertStarted(main, AddDoorActivity.class, 201);
        click(main, R.id.setting_menu_no);
        assertStarted(main, SettingActivity.class, 204);
    }

    @Test
    public void withLocksStoredItShowsOnePageEachWithTitlesAndDots() {
        String[] names = {"Front", "Back"};
        store("11:22:33:44:55:00", names[0]);
        store("11:22:33:44:55:01", names[1]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the pager, dots and title indicator finish building after setup.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, main.findViewById(R.id.main_has_device).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_no_device).getVisibility());
        assertEquals(2, ((ViewPager) main.findViewById(R.id.key_list)).getAdapter().getCount());
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.dot_view_group)).getChildCount());
        List<String> titles = new ArrayList<>();
        texts(main.findViewById(R.id.magic_indicator1), titles);
        // The indicator holds exactly one TextView per stored device, in stored order.
        assertEquals(Arrays.asList(names), titles);
    }

    @Test
    public void backInTheForegroundBeforeAnyLockConnectedItStays() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        setImportance(main, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        setImportance(main, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // A return to the foreground with no lock ever connected must not finish the activity.
        assertFalse(main.isFinishing());
    }

    @Test
    public void backInTheForegroundItConnectsTheCurrentLock() throws Exception {
        StandInLock lock = StandInLock.install(3);
        lock.setInRange(false);
        store(lock.mac, "Front");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app's 10 s attempt to reach the lock runs out while it is away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        lock.setInRange(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Back in range, the lock is not reached until the app comes back to the foreground.
        assertFalse(lock.isConnected());

        setImportance(main, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        setImportance(main, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // The reconnect is posted from the app's Timer threads, which run on the wall clock.
        for (int i = 0; i < 50 && !lock.isConnected(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(lock.isConnected());
    }

    @Test
    public void pausedAndResumedItStillLetsTheShakeSensorGoWhenStopped() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class);
        SensorManager sensors = (SensorManager) screen.get().getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before setup so that resuming registers a listener on it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // a prompt over it pauses it without stopping it
        screen.setup().pause().resume();
        // Pausing and resuming leaves exactly one listener, not a second one.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        screen.pause().stop();
        // Stopping removes the listener even after the extra pause and resume.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
