/*
 * Robolectric tests of the admin login and key management pages. A login with an empty or wrong
 * password toasts an error and opens nothing, while the lock's password opens KeyManageActivity
 * and puts the lock in admin mode. KeyManageActivity shows only the key kinds the lock's ability
 * reports, starts each kind's list, and quits admin mode when it is left or destroyed but not when
 * it is recreated. Resetting the admin password needs the two fields to match, and afterwards only
 * the new password logs in.
 */
package com.velvara.bluetoothunlock.KeyManage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.velvara.bluetoothunlock.KeyManage.Finger.FingerListActivity;
import com.velvara.bluetoothunlock.KeyManage.Password.PasswordListActivity;
import com.velvara.bluetoothunlock.Main.UI.Flow;
import com.velvara.bluetoothunlock.Main.UI.LockManagerActivity;
import com.velvara.bluetoothunlock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KeyManageActivityTest {
    private final Flow flow = new Flow();

    @Test
    public void adminLoginOpensKeyManagementOnlyWithTheLocksPassword() {
        flow.main();
        LockManagerActivity manager = flow.manager();
        // The empty password is refused on the spot with its own toast, and the login screen stays
        // open.
        UserLoginActivity login = flow.login(R.id.key_manage, "");
        assertEquals(login.getString(R.string.error_password_null), Flow.toast());
        assertFalse(login.isFinishing());
        Flow.type(login, R.id.password, "654321");
        flow.tap(R.id.sure);
        Flow.idle(1000);
        // A wrong password goes to the lock, which refuses it after the idle.
        assertEquals(login.getString(R.string.error_password), Flow.toast());
        flow.close();
        // The manager page started nothing, and the lock never entered admin mode.
        assertNull(shadowOf(manager).getNextStartedActivity());
        assertFalse(flow.lock.isAdmin());
        // "123456" is the lock's password here, since it is the one that logs in.
        flow.login(R.id.key_manage, "123456");
        flow.close();
        // flow.next() returns the page the manager started after this login.
        assertTrue(flow.next() instanceof KeyManageActivity);
        assertTrue(flow.lock.isAdmin());
    }

    @Test
    public void keyManagementShowsTheKindsTheLockHasOpensTheirListsAndQuitsAdminOnLeaving() {
        flow.lock.setAbility(0x05); // password and finger
        flow.main();
        flow.manager();
        flow.login(R.id.key_manage, "123456");
        flow.close();
        KeyManageActivity keys = flow.next();
        Flow.idle(1000);
        assertEquals(View.VISIBLE, keys.findViewById(R.id.func_password).getVisibility());
        // Kinds the lock lacks are INVISIBLE rather than GONE, so they still take up space in the
        // layout.
        assertEquals(View.INVISIBLE, keys.findViewById(R.id.func_card).getVisibility());
        assertEquals(View.VISIBLE, keys.findViewById(R.id.func_finger).getVisibility());
        assertEquals(View.INVISIBLE, keys.findViewById(R.id.func_bluetooth).getVisibility());
        flow.tap(R.id.func_password);
        // Each tap starts its kind's list. The started intent is taken from the shadow without
        // opening the list.
        assertEquals(PasswordListActivity.class.getName(), shadowOf(keys).getNextStartedActivity().getComponent().getClassName());
        flow.tap(R.id.func_finger);
        assertEquals(FingerListActivity.class.getName(), shadowOf(keys).getNextStartedActivity().getComponent().getClassName());
        // Admin mode holds while the lists are opened from this page.
        assertTrue(flow.lock.isAdmin());
        flow.tap(R.id.back);
        Flow.idle(1000);
        assertTrue(keys.isFinishing());
        // Back finishes the page and, after the idle, takes the lock out of admin mode.
        assertFalse(flow.lock.isAdmin());
    }

    @Test
    public void resetAdminPasswordNeedsBothFieldsAlikeThenOnlyTheNewOneLogsIn() {
        flow.main();
        flow.manager();
        flow.login(R.id.manager_pw_reset, "123456");
        flow.close();
        ResetAdminPwdActivity reset = flow.next();
        Flow.type(reset, R.id.edit_new_pwd, "abcdef");
        Flow.type(reset, R.id.edit_new_pwd_again, "abcdeg");
        flow.tap(R.id.sure);
        // A mismatch is shown in the screen's error view, not as a toast, and nothing is sent to
        // the lock.
        assertEquals(reset.getString(R.string.error_password_equal), Flow.text(reset, R.id.error));
        assertEquals(View.VISIBLE, reset.findViewById(R.id.error).getVisibility());
        Flow.type(reset, R.id.edit_new_pwd_again, "abcdef");
        flow.tap(R.id.sure);
        Flow.idle(1000);
        assertEquals(reset.getString(R.string.reset_success), Flow.toast());
        // Once the fields match, the lock keeps the new password.
        assertEquals("abcdef", flow.lock.getAdminPassword());
        flow.close();
        flow.login(R.id.key_manage, "123456");
        // The old password is now refused.
        assertEquals(reset.getString(R.string.error_password), Flow.toast());
        flow.close();
        flow.login(R.id.key_manage, "abcdef");
        flow.close();
        assertTrue(flow.next() instanceof KeyManageActivity);
    }

    @Test
    public void turningTheScreenKeepsTheLockInAdminMode() {
        flow.main();
        LockManagerActivity manager = flow.manager();
        flow.login(R.id.key_manage, "123456");
        flow.close();
        // The page is built from the intent the manager started, so a controller can drive its
        // lifecycle directly.
        ActivityController<KeyManageActivity> keys = Robolectric.buildActivity(KeyManageActivity.class,
                shadowOf(manager).getNextStartedActivity()).setup();
        Flow.idle(1000);
        // Recreating the page, as when the screen turns, must not end admin mode.
        keys.recreate();
        Flow.idle(1000);
        assertTrue(flow.lock.isAdmin());
        // Only a real destroy, after pause and stop, ends admin mode.
        keys.pause().stop().destroy();
        Flow.idle(1000);
        assertFalse(flow.lock.isAdmin());
    }
}
