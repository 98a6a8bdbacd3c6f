/*
 * Robolectric tests that drive a lock's management page the way a user would, through Flow: open
 * the main screen, enter the lock's page, tap its controls and type into its editor, then check
 * both the views and the rows read back from DeviceDatabase. Each test has its own Flow, whose
 * lock is the one bound to the app, and db is where the tests seed extra locks and read results
 * back.
 */
package com.velvara.bluetoothunlock.Main.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockManagerActivityTest {
    private final Flow flow = new Flow();
    private final DeviceDatabase db = DeviceDatabase.getInstance();

    @Test
    public void renameKeepsSixteenBytesAndThePageShowsIt() {
        flow.main();
        LockManagerActivity manager = flow.manager();
        EditNameActivity edit = flow.tap(R.id.edit_lock_name).next();
        // An empty name is refused with a toast, and the editor stays open.
        Flow.type(edit, R.id.edit_name, "");
        flow.tap(R.id.edit_complete);
        assertEquals(edit.getString(R.string.name_cannot_be_null), Flow.toast());
        assertFalse(edit.isFinishing());
        // one byte short of the limit, an emoji (four bytes) is dropped whole
        Flow.type(edit, R.id.edit_name, "Front door 1234\uD83D\uDE00");
        // "Front door 1234" is 15 bytes, and the emoji's surrogate pair would make 19, past the 16
        // allowed, so neither half of the pair is kept.
        assertEquals("Front door 1234", Flow.text(edit, R.id.edit_name));
        // These 21 characters are cut to their first 16 bytes, "Front door downs", which both the
        // page and the stored row must show after saving.
        Flow.type(edit, R.id.edit_name, "Front door downstairs");
        flow.tap(R.id.edit_complete);
        assertTrue(edit.isFinishing());
        flow.close();
        assertEquals("Front door downs", Flow.text(manager, R.id.default_name_text));
        assertEquals("Front door downs", db.findByMacAddress(flow.lock.mac).getLockName());
    }

    @Test
    public void shakeAndDefaultKeyAreStoredAndTheDefaultKeyComesFirst() {
        // A second lock is made the default key at position 0, so flow.lock, at position 1, starts
        // as the pager's second page.
        DeviceBean back = new DeviceBean();
        back.setMacAddress("C0:DE:00:00:00:09");
        back.setLockName("Back door");
        back.setDeviceType(3);
        db.addDevice(back, false);
        back = db.findByMacAddress(back.getMacAddress());
        back.setKeySort(0);
        back.setDefaultKey(true);
        db.updateDevice(back);
        DeviceBean bound = db.findByMacAddress(flow.lock.mac);
        bound.setKeySort(1);
        db.updateDevice(bound);
        MainActivity main = flow.main();
        ((ViewPager) main.findViewById(R.id.key_list)).setCurrentItem(1);
        Flow.idle(3000);
        flow.manager();
        flow.tap(R.id.shake_toggle).tap(R.id.default_key_toggle);
        bound = db.findByMacAddress(flow.lock.mac);
        assertFalse(bound.isShakeToOpen());
        assertTrue(bound.isDefaultKey());
        // Making it the default swaps the positions: flow.lock takes 0 and the back door moves to
        // 1.
        assertEquals(0, bound.getKeySort());
        assertEquals(1, db.findByMacAddress(back.getMacAddress()).getKeySort());
        flow.tap(R.id.back).close();
        Flow.idle(1000);
        assertEquals(0, ((ViewPager) main.findViewById(R.id.key_list)).getCurrentItem());
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
        // reads the lock name on the first page.
        assertEquals(bound.getLockName(), ((TextView) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.key_list + ":0").getView().findViewById(R.id.lock_name)).getText());
    }

    @Test
    public void removeSendsTheCommandAndTheLockLeavesTheApp() {
        flow.main();
        LockManagerActivity manager = flow.manager();
        flow.tap(R.id.unlock_btn);
        // The dialog's delete view confirms the removal.
        Flow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
        Flow.idle(2000);
        assertTrue(flow.lock.users(3).isEmpty());
        assertTrue(manager.isFinishing());
        // The page ends with result code 112, and both its database row and the per-lock
        // preferences named by the mac plus "origin_key_new" are gone.
        assertEquals(112, shadowOf(manager).getResultCode());
        assertNull(db.findByMacAddress(flow.lock.mac));
        assertTrue(flow.app.getSharedPreferences(flow.lock.mac + "origin_key_new", 0).getAll().isEmpty());
        MainActivity main = flow.close();
        // With no lock left, the main screen shows its no-device view.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_no_device).getVisibility());
    }

    @Test
    public void removeWithTheLockGoneTimesOutWithTheCodesMessage() {
        flow.main();
        LockManagerActivity manager = flow.manager();
        // The lock stops answering. After 6.5 s the removal gives up, yet it still shows
        // unbind_succcess in the app's own toast layout and deletes the row.
        flow.lock.setInRange(false);
        flow.tap(R.id.unlock_btn);
        Flow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
        Flow.idle(6500);
        assertEquals(manager.getString(R.string.unbind_succcess),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText());
        assertTrue(manager.isFinishing());
        assertNull(db.findByMacAddress(flow.lock.mac));
    }
}
