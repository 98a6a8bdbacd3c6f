/*
 * Robolectric tests of the gesture lock, end to end. They cover the first-launch prompt on
 * MainActivity, setting a pattern through GestureManageActivity and AddGestureLockActivity, and
 * the VerifyGestureActivity gate that MainActivity opens. They also cover the lockout after five
 * wrong patterns, the forgotten-gesture reset and switching the lock off. turnOn and gate are
 * shared steps, linked through the DECRYPT_APP preferences (FIRST_OPEN, GP_PWD) and
 * CURRENT_SECOND. Each test that calls gate first stores FIRST_OPEN false. Patterns are grid point
 * indices given to Screens.draw, and 0-1-2-5 is the right one throughout.
 */
package com.velvara.bluetoothunlock.Setting.Security.Gesture;

import static com.velvara.bluetoothunlock.Setting.Screens.draw;
import static com.velvara.bluetoothunlock.Setting.Screens.idle;
import static com.velvara.bluetoothunlock.Setting.Screens.open;
import static com.velvara.bluetoothunlock.Setting.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ToggleButton;

import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Setting.SecurityCenterActivity;
import com.velvara.bluetoothunlock.Widget.DecryptAppDialog;
import com.velvara.bluetoothunlock.Widget.DecryptAppHintDialog;
import com.velvara.bluetoothunlock.Widget.GestureOffDialog;
import com.velvara.bluetoothunlock.Widget.InitAppDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this handle is taken afresh from that test's
     * application.
     */
    private final SharedPreferences decryptApp = app.getSharedPreferences("DECRYPT_APP", 0);

    private static void tapDialog(Class<? extends Dialog> type, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Compares exact classes, so a subclass of the expected dialog fails the check.
        assertEquals(type, dialog.getClass());
        assertTrue(dialog.isShowing());
        tap(dialog.findViewById(button));
    }

    private static ToggleButton toggle(Activity screen) {
        return (ToggleButton) screen.findViewById(R.id.default_key_toggle);
    }

    /** Security center's gesture row, then its toggle: the pattern 0-1-2-5 drawn twice. */
    private GestureManageActivity turnOn() throws Exception {
        // Security center, then its gesture row, then the activity that tap started, opened as the
        // manage screen.
        GestureManageActivity manage = open(tap(open(new Intent(app, SecurityCenterActivity.class)), R.id.setting_gesture));
        assertFalse(toggle(manage).isChecked());
        tap(manage, R.id.default_key_toggle);
        // The toggle must start the add screen for a result, with request code 123.
        ShadowActivity.IntentForResult add = shadowOf(manage).getNextStartedActivityForResult();
        assertEquals(123, add.requestCode);
        AddGestureLockActivity addScreen = open(add.intent);
        // Three points are refused: four is the least a pattern may have.
        draw(addScreen, 0, 1, 2);
        assertEquals("Only 3 points. Connect at least 4 points and draw again.", ShadowToast.getTextOfLatestToast());
        draw(addScreen, 0, 1, 2, 5);
        assertEquals("Draw the gesture again to confirm.", ShadowToast.getTextOfLatestToast());
        // A confirmation that differs from the first drawing is refused.
        draw(addScreen, 0, 1, 2, 4);
        assertEquals("The gestures do not match. Please draw again.", ShadowToast.getTextOfLatestToast());
        // After a mismatch both drawings are repeated, so the first drawing has to be made again
        // as well as the confirmation.
        draw(addScreen, 0, 1, 2, 5);
        draw(addScreen, 0, 1, 2, 5);
        assertEquals("The gesture was set.", ShadowToast.getTextOfLatestToast());
        // Once the pattern is set, the add screen starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(addScreen).getNextStartedActivity().getComponent().getClassName());
        return manage;
    }

    /** The next start of Main, past the first-launch prompt: the gate it opens. */
    private VerifyGestureActivity gate() throws Exception {
        MainActivity main = open(new Intent(app, MainActivity.class));
        // With FIRST_OPEN false and a pattern set, MainActivity must start the gate for a result,
        // with request code 203.
        ShadowActivity.IntentForResult verify = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(203, verify.requestCode);
        return open(verify.intent);
    }

    @Test
    public void firstLaunchOffersTheGestureLock() throws Exception {
        MainActivity main = open(new Intent(app, MainActivity.class));
        // On a fresh install MainActivity shows the DecryptAppDialog. Its delete button starts
        // GestureManageActivity for a result, with request code 12.
        tapDialog(DecryptAppDialog.class, R.id.delete);
        ShadowActivity.IntentForResult manage = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(12, manage.requestCode);
        assertEquals(GestureManageActivity.class.getName(), manage.intent.getComponent().getClassName());

        // Storing FIRST_OPEN true again brings the prompt back. Its cancel button then leads to
        // the DecryptAppHintDialog.
        decryptApp.edit().putBoolean("FIRST_OPEN", true).commit();
        open(new Intent(app, MainActivity.class));
        tapDialog(DecryptAppDialog.class, R.id.cancel);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DecryptAppHintDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void turningItOnKeepsThePatternSecret() throws Exception {
        GestureManageActivity manage = turnOn();
        assertTrue(toggle(manage).isChecked());
        // A newly opened manage screen also shows the toggle on, so the state outlives the screen
        // that set it.
        assertTrue(toggle(open(new Intent(app, GestureManageActivity.class))).isChecked());
        String stored = decryptApp.getString("GP_PWD", "");
        assertNotEquals("", stored);
        // GP_PWD must be non-empty and must not contain the point indices 0125 as plain digits.
        assertFalse(stored.contains("0125"));
    }

    @Test
    public void theRightPatternUnlocksTheApp() throws Exception {
        turnOn();
        decryptApp.edit().putBoolean("FIRST_OPEN", false).commit();
        VerifyGestureActivity verify = gate();
        draw(verify, 0, 1, 2, 5);
        assertEquals("Gesture accepted.", ShadowToast.getTextOfLatestToast());
        assertTrue(verify.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
    }

    @Test
    public void fiveWrongPatternsLockItForAMinuteAcrossARestart() throws Exception {
        turnOn();
        decryptApp.edit().putBoolean("FIRST_OPEN", false).commit();
        VerifyGestureActivity verify = gate();
        draw(verify, 0, 1);
        // Two points are refused without using up a try. Four wrong patterns then leave 1 of 5
        // tries.
        assertEquals("Connect at least 4 points.", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 4; i++) {
            draw(verify, 0, 1, 2, 4);
        }
        assertEquals("Wrong gesture. Tries left: 1", ShadowToast.getTextOfLatestToast());
        // The fifth wrong pattern swaps the drawing area (gesture_rl) for the error panel
        // (error_rl).
        draw(verify, 0, 1, 2, 4);
        assertEquals(View.VISIBLE, verify.findViewById(R.id.error_rl).getVisibility());
        assertEquals(View.GONE, verify.findViewById(R.id.gesture_rl).getVisibility());
        idle(20000);
        long left = app.getSharedPreferences("CURRENT_SECOND", 0).getLong("CURRENT_SECOND", 0);
        // The lockout lasts 60000 ms. After 20000 ms of idling about 40000 ms remain and are
        // stored in CURRENT_SECOND. The lower bound of 38000 allows for the countdown's tick step.
        assertTrue(left > 38000 && left <= 40000);

        verify.finish();
        // A new gate after finishing the old one must still show the error panel, so the lockout
        // is restored from the stored time.
        verify = gate();
        assertEquals(View.VISIBLE, verify.findViewById(R.id.error_rl).getVisibility());
        // 20000 + 37000 ms is still inside the minute. Three more seconds reach 60000 ms and bring
        // the pattern back.
        idle(37000);
        assertEquals(View.VISIBLE, verify.findViewById(R.id.error_rl).getVisibility());
        idle(3000);
        assertEquals(View.VISIBLE, verify.findViewById(R.id.gesture_rl).getVisibility());
        draw(verify, 0, 1, 2, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
    }

    @Test
    public void forgettingTheGestureClearsTheLocksAndTurnsItOff() throws Exception {
        turnOn();
        DeviceBean lock = new DeviceBean();
        lock.setMacAddress("AA:BB:CC:DD:EE:01");
        lock.setLockName("Front door");
        // Adds a lock so that the reset below has something to remove.
        assertTrue(DeviceDatabase.getInstance().addDevice(lock, true));
        decryptApp.edit().putBoolean("FIRST_OPEN", false).commit();
        VerifyGestureActivity verify = gate();
        // Five wrong patterns lock the gate before the forget link is tapped.
        for (int i = 0; i < 5; i++) {
            draw(verify, 0, 1, 2, 4);
        }
        tap(verify, R.id.tv_forget_gesture);
        tapDialog(InitAppDialog.class, R.id.delete);
        assertEquals("The lock was removed.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DeviceDatabase.getInstance().getAllDevices().size());
        assertFalse(CommandFactory.isDefaultKeyEnabled(app));
        // A default of -1 tells a stored 0 apart from a missing key.
        assertEquals(0, app.getSharedPreferences("CURRENT_SECOND", 0).getLong("CURRENT_SECOND", -1));
        // The test expects MainActivity to start only after 2000 ms.
        idle(2000);
        assertEquals(MainActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void turningItOffNeedsTheRightPattern() throws Exception {
        GestureManageActivity manage = turnOn();
        int[][] tries = {null, {0, 1, 2, 4}, {0, 1, 2, 5}}; // back, a wrong pattern, the right one
        for (int i = 0; i < tries.length; i++) {
            // Each round confirms the GestureOffDialog. The manage screen must then start the gate
            // for a result, with request code 54, this time showing a back button.
            tap(manage, R.id.default_key_toggle);
            tapDialog(GestureOffDialog.class, R.id.delete);
            ShadowActivity.IntentForResult verify = shadowOf(manage).getNextStartedActivityForResult();
            assertEquals(54, verify.requestCode);
            VerifyGestureActivity verifyScreen = open(verify.intent);
            assertEquals(View.VISIBLE, verifyScreen.findViewById(R.id.back).getVisibility());
            if (tries[i] == null) {
                tap(verifyScreen, R.id.back);
            } else {
                draw(verifyScreen, tries[i]);
            }
            assertTrue(verifyScreen.isFinishing());
            // Robolectric does not hand a finished activity's result back to its caller, so it is
            // passed to the manage screen here.
            shadowOf(manage).receiveResult(verify.intent, shadowOf(verifyScreen).getResultCode(), null);
            // Back (i = 0) and a wrong pattern (i = 1) both leave the lock on. Only the right
            // pattern (i = 2) clears both the toggle and CommandFactory's default-key flag.
            assertEquals(i < 2, toggle(manage).isChecked());
            assertEquals(i < 2, CommandFactory.isDefaultKeyEnabled(app));
        }
    }
}
