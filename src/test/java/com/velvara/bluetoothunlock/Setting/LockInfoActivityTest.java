/*
 * Each test goes from the lock's page to lock info, with the lock reporting LOCK and BLE, and
 * points the catalogue at a fresh temporary folder through the system property; the @After clears
 * the property and deletes the folder. An upgrade runs in order: tap update_btn to check, wait in
 * checkForUpdates until the button offers the upgrade, tap long_period_rl and confirm, then let
 * the looper run while the download dialog shows progress and the blocks reach the lock.
 * open(false) lets a test start with no catalogue and add one later.
 */
package com.velvara.bluetoothunlock.Setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Main.UI.Flow;
import com.velvara.bluetoothunlock.Main.UI.LockManagerActivity;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Widget.DownloadProgressDialog;
import com.velvara.bluetoothunlock.Widget.OfflineHintDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Lock info from the lock's page, and the firmware from the NetSDK stand-in's upgrade catalogue
 * (the folder in netsdk.upgrade.dir) sent to the stand-in lock.
 */
@RunWith(RobolectricTestRunner.class)
public class LockInfoActivityTest {
    /**
     * These are the versions the lock reports, and newerPackage writes the same dates as month
     * text, Jan 01 2024 for 20240101.
     */
    private static final String LOCK = "LCK-V1.0.0-ASL72-DL20240101", BLE = "BLE-V1.0.0-ASL72-BT20240101";
    private final Flow flow = new Flow();
    private File folder;

    @After
    public void noCatalogue() {
        System.clearProperty("netsdk.upgrade.dir");
        // The files go first, because File.delete removes only an empty folder, and every test
        // sets folder before it ends.
        for (File file : folder.listFiles()) file.delete();
        folder.delete();
    }

    /** The lock's page, then lock info with what the page found in the catalogue (or without one). */
    private LockInfoActivity open(boolean catalogue) throws Exception {
        folder = Files.createTempDirectory("upgrade").toFile();
        // With false the property stays unset, so the page's first check finds no catalogue.
        if (catalogue) System.setProperty("netsdk.upgrade.dir", folder.getPath());
        flow.lock.setLockVersion(LOCK);
        flow.lock.setBleVersion(BLE);
        shadowOf(flow.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        flow.main();
        LockManagerActivity manager = flow.manager();
        flow.tap(R.id.lock_info);
        // Lets the page take in the lock's answers before the lock-info intent is taken instead of
        // opened.
        Flow.idle(3000);
        Intent info = shadowOf(manager).getNextStartedActivity();
        // the page's own folder, /sdcard/NetSDK/, is not on this machine
        info.putExtra("UPGRADE_FILE_PATH", new File(folder, "UpgradeASL72.bin").getPath());
        return flow.open(info);
    }

    /** A package whose BLE part has the lock's BLE version and whose lock part is newer. */
    private byte[] newerPackage() throws Exception {
        // A 131072-byte BLE part followed by a 512-byte lock part, filled from a fixed seed so
        // that every run writes the same bytes.
        byte[] file = new byte[131072 + 512];
        new java.util.Random(7).nextBytes(file);
        // Each version is 30 bytes long at offset 396 of its part: at 396 in the BLE part and at
        // 131072 + 396 = 131468 in the lock part.
        System.arraycopy("BLE-V1.0.0-ASL72-BTJan 01 2024".getBytes(), 0, file, 396, 30);
        System.arraycopy("LCK-V1.0.1-ASL72-DLJun 01 2024".getBytes(), 0, file, 131468, 30);
        // The catalogue name is the lock's device type, an underscore and the newer lock version.
        File catalogued = new File(folder, flow.lock.getDeviceType() + "_LCK-V1.0.1-ASL72-DL20240601.bin");
        try (FileOutputStream out = new FileOutputStream(catalogued)) {
            out.write(file);
        }
        return file;
    }

    /** Taps the upgrade button and waits for the check and the download thread. */
    private void checkForUpdates(LockInfoActivity info) throws Exception {
        flow.tap(R.id.update_btn);
        // The check and the download run on their own thread, so this polls in real time, for at
        // most 250 × 20 ms = 5 s, and runs the looper between sleeps. It stops as soon as the
        // button reads enable_upgrade and leaves any failure to the caller's assertions.
        for (int i = 0; i < 250 && !Flow.text(info, R.id.update_btn).equals(info.getString(R.string.enable_upgrade)); i++) {
            Thread.sleep(20);
            Flow.idle(0);
        }
    }

    @Test
    public void theLockAndBleVersionsAreShown() throws Exception {
        LockInfoActivity info = open(true);
        assertEquals(info.getString(R.string.lock_version) + LOCK, Flow.text(info, R.id.lock_version));
        assertEquals(info.getString(R.string.ble_lock_version) + BLE, Flow.text(info, R.id.ble_version));
        assertEquals(info.getString(R.string.current_version_latest), Flow.text(info, R.id.update_btn));
    }

    @Test
    public void aNewerPackageIsDownloadedAndSentToTheLockInBlocks() throws Exception {
        LockInfoActivity info = open(false);
        assertEquals(info.getString(R.string.not_get_new_version), Flow.text(info, R.id.update_btn));
        // The catalogue is added only after the page opened without one, so the upgrade comes from
        // this later check.
        System.setProperty("netsdk.upgrade.dir", folder.getPath());
        byte[] file = newerPackage();
        checkForUpdates(info);
        assertEquals(info.getString(R.string.enable_upgrade), Flow.text(info, R.id.update_btn));
        flow.tap(R.id.long_period_rl);
        // long_period_rl brings up a dialog whose delete view confirms the upgrade.
        Flow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
        Flow.idle(2000);
        TextView percent = ShadowDialog.getLatestDialog().findViewById(R.id.download_percent);
        assertTrue(percent.getText().toString().contains("%"));
        // The 10 s let every block reach the lock.
        Flow.idle(10000);
        assertEquals(info.getString(R.string.upgrade_success), Flow.toast());
        // The lock holds only the 512 bytes after offset 131072, so the BLE part, already at the
        // lock's BLE version, is not among them.
        assertArrayEquals(Arrays.copyOfRange(file, 131072, file.length), flow.lock.getFirmware());
        assertEquals(info.getString(R.string.lock_version) + "LCK-V1.0.1-ASL72-DL20240601", Flow.text(info, R.id.lock_version));
    }

    @Test
    public void cancellingTheUpgradeStopsItAndSaysSo() throws Exception {
        LockInfoActivity info = open(false);
        System.setProperty("netsdk.upgrade.dir", folder.getPath());
        newerPackage();
        checkForUpdates(info);
        flow.tap(R.id.long_period_rl);
        Flow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
        while (!(ShadowDialog.getLatestDialog() instanceof DownloadProgressDialog)) Flow.idle(100);
        Flow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.download_cancel));
        // the lock's answer to the end command tells the user, before the page's own 10 s fallback
        Flow.idle(9000);
        assertEquals(info.getString(R.string.error_download), Flow.toast());
        assertNull(flow.lock.getFirmware());
    }

    @Test
    public void theUpdateButtonOfflineAndWithNothingNewer() throws Exception {
        LockInfoActivity info = open(false);
        ConnectivityManager connectivity = info.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // With both networks down the page counts as offline, so the tap shows OfflineHintDialog
        // instead of checking.
        shadowOf(wifi).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        shadowOf(mobile).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        flow.tap(R.id.update_btn);
        assertTrue(ShadowDialog.getLatestDialog() instanceof OfflineHintDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Flow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.message_sure));

        shadowOf(wifi).setConnectionStatus(NetworkInfo.State.CONNECTED);
        System.setProperty("netsdk.upgrade.dir", folder.getPath());
        // Clears earlier toasts, so the final check sees only what this check shows, which must be
        // none.
        ShadowToast.reset();
        checkForUpdates(info);
        assertEquals(info.getString(R.string.current_version_latest), Flow.text(info, R.id.update_btn));
        assertNull(Flow.toast());
    }

    /** A lock that reports no lock version: its info opens, online, with nothing checked, and refresh checks nothing. */
    @Test
    public void withNoLockVersionTheRefreshChecksNothing() throws Exception {
        // This test skips open(), so it makes the folder itself for the @After.
        folder = Files.createTempDirectory("upgrade").toFile();
        System.setProperty("netsdk.upgrade.dir", folder.getPath());
        flow.lock.setLockVersion("");
        flow.main();
        flow.manager();
        flow.tap(R.id.lock_info);
        Flow.idle(3000);
        LockInfoActivity info = flow.next();
        flow.tap(R.id.update_btn);
        assertEquals(info.getString(R.string.not_get_new_version), Flow.text(info, R.id.update_btn));
    }

    @Test
    public void holdingTheLogoThreeSecondsSwitchesTheUpgradeServer() throws Exception {
        LockInfoActivity info = open(true);
        long down = SystemClock.uptimeMillis();
        info.findViewById(R.id.logo).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Flow.idle(2900);
        assertEquals(info.getString(R.string.lock_version) + LOCK, Flow.text(info, R.id.lock_version));
        Flow.idle(200);
        // Past 3 s the shown version loses its first character, and BleUtils no longer reports the
        // formal environment.
        assertEquals(info.getString(R.string.lock_version) + LOCK.substring(1), Flow.text(info, R.id.lock_version));
        assertFalse(BleUtils.isFormalEnvironment(info));
    }
}
