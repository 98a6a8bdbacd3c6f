/*
 * Checks what Ble4thApplication.onCreate does with data a user already has: importing legacy
 * entries from the "key", "old_version" and "version" preferences into DeviceDatabase, moving a
 * lock's origin key to the local key, and connecting the first stored lock. Each test writes the
 * preferences or rows first, then runs onCreate again on the same Application object. Singletons
 * are reset before each test so nothing carries over between them.
 */
package com.velvara.bluetoothunlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import com.velvara.bluetoothunlock.Main.UI.Flow;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.Manager.bluetooth.ThirdLockManager;
import com.velvara.bluetoothunlock.Utils.Aes256Utiles;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.lock.StandInLock;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric creates the Application before a test runs, so each test writes what an earlier
 * version left in the prefs and then starts the app again through its own onCreate, as the next
 * launch of the process would.
 */
@RunWith(RobolectricTestRunner.class)
public class Ble4thApplicationTest {

    private static final String MAC = "AA:BB:CC:DD:EE:FF";
    /**
     * The Application Robolectric made; tests call its onCreate again after preparing the data.
     */
    private final Ble4thApplication app = (Ble4thApplication) RuntimeEnvironment.getApplication();

    @Before
    public void startOnFreshSingletons() {
        // Resets the app's singletons before each test, so rows and connections from one test
        // never reach the next.
        Flow.freshSingletons();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void importsLegacyKeyEntriesIntoTheDatabaseInTheirOrderAtStart() throws Exception {
        // Two legacy entries under positions "2" and "5", each a MAC address and a name joined by
        // a comma.
        prefs("key").edit().putString("2", MAC + ",Door").putString("5", "AA:BB:CC:DD:EE:05,Gate").commit();
        prefs("old_version").edit().putBoolean("2", false).commit();
        prefs("version").edit().putString("2", "20190101").putString("5", "20200101").commit();

        // Starts the import and connects a lock on this thread; the devices themselves are stored
        // on another thread.
        app.onCreate();
        // The lock that start connects, whether the first legacy one is stored yet or not.
        String connected = DeviceDatabase.getInstance().getFirstDevice().getMacAddress();
        // loadDevices stores the devices on a thread of its own, then marks each entry "-1" and
        // last blanks the position's time entry.
        for (int i = 0; i < 200 && !"".equals(prefs("version").getString("2", null) + prefs("version").getString("5", null)); i++) {
            Thread.sleep(50);
        }

        DeviceBean door = DeviceDatabase.getInstance().findByMacAddress(MAC);
        DeviceBean gate = DeviceDatabase.getInstance().findByMacAddress("AA:BB:CC:DD:EE:05");
        assertEquals("Door", door.getLockName());
        assertEquals(2, door.getDeviceType());
        // The thread decides which row is inserted first, so the test takes the lower id as first
        // and expects its key sort to be 0.
        DeviceBean first = door.getId() < gate.getId() ? door : gate;
        assertEquals(0, first.getKeySort());
        // With one sort at 0, a sum of 1 means the other is 1.
        assertEquals(1, door.getKeySort() + gate.getKeySort());
        // The lock connected at start is the first device, the one with key sort 0.
        assertEquals(first.getMacAddress(), connected);
        // "-1" marks a key entry as imported.
        assertEquals("-1", prefs("key").getString("2", null));
        // The version moves from the position key to the MAC key, and the position entry is left
        // as an empty string.
        assertEquals("20190101", prefs("version").getString(MAC, null));
        assertEquals("", prefs("version").getString("2", null));
    }

    @Test
    public void movesAStoredLockKeyToTheLocalKeyAtStart() throws Exception {
        DeviceBean device = new DeviceBean();
        device.setMacAddress(MAC);
        device.setLockName("Door");
        DeviceDatabase.getInstance().addDevice(device, true);
        byte[] originKey = "0123456789abcdef".getBytes();
        // The old file holds the origin key encrypted with ThirdLockManager.encryptCode.
        byte[] old = BleUtils.aesEncrypt(originKey, ThirdLockManager.encryptCode);
        prefs(MAC + "origin_key").edit().putString("origin_key", Base64.encodeToString(old, Base64.DEFAULT)).commit();

        app.onCreate();

        // After the move the old entry is gone and the key is kept in the "origin_key_new" file,
        // encrypted with the local key.
        assertNull(prefs(MAC + "origin_key").getString("origin_key", null));
        byte[] moved = Base64.decode(prefs(MAC + "origin_key_new").getString("origin_key", null), Base64.DEFAULT);
        byte[] key = BleUtils.aesDecrypt(moved, Aes256Utiles.getLocalKey(app).getBytes());
        // Only the first 16 bytes are compared, the length of the origin key.
        assertArrayEquals(originKey, Arrays.copyOf(key, 16));
    }

    @Test
    public void connectsTheFirstStoredLockAtStart() throws Exception {
        // The lock must exist before onCreate, so start has a device to connect to.
        StandInLock lock = StandInLock.install(3);
        DeviceBean device = new DeviceBean();
        device.setMacAddress(lock.mac);
        device.setLockName("Door");
        DeviceDatabase.getInstance().addDevice(device, true);

        app.onCreate();
        // Runs the main looper through one second of simulated time so the posted connection steps
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(lock.isConnected());
    }
}
