/*
 * Robolectric tests of SplashActivity, the launcher activity. In the default locale it waits 2000
 * ms, starts MainActivity and finishes, and Back during that wait cancels the start. Under the zh
 * qualifier it first shows a privacy dialog, until the Privacy preference holds agreed=true. In
 * that dialog, Next stays disabled until Agree is tapped and then stores the flag and moves on,
 * and the policy links open their pages without closing it. Time advances by idling the paused
 * main looper for set durations.
 */
package com.velvara.bluetoothunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Setting.PrivacyActivity;
import com.velvara.bluetoothunlock.Setting.SoftwareActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * getNextStartedActivity gives null when nothing started, which would throw here, so this is
     * used only where a start is expected.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launcherActivityOpensTheMainScreenAfterTwoSeconds() {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest's MAIN/LAUNCHER entry must resolve to SplashActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        // 1900 ms shows nothing started. Another 100 ms, reaching 2000 ms, shows MainActivity,
        // which pins the delay to that boundary.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), started(splash));
        assertTrue(splash.isFinishing());
    }

    /** Back within the two seconds leaves the app: the main screen does not open after all. */
    @Test
    public void backOnTheSplashOpensNoMainScreen() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Back at 1000 ms. The activity is then destroyed and 2 s more pass, taking time past the
        // 2000 ms mark, and still nothing may have started.
        splash.onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "zh")
    public void privacyDialogOpensTheMainScreenOnlyOnceAgreed() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View next = dialog.findViewById(R.id.next);
        // Next starts disabled, so it cannot be used before Agree.
        assertFalse(next.isEnabled());

        dialog.findViewById(R.id.agree).performClick();
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals(MainActivity.class.getName(), started(splash));
        // Agreeing is stored under "agreed" in the Privacy preferences, which
        // onceAgreedTheSplashGoesStraightOn relies on.
        assertTrue(splash.getSharedPreferences("Privacy", Context.MODE_PRIVATE).getBoolean("agreed", false));
        assertFalse(dialog.isShowing());
        assertTrue(splash.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh")
    public void privacyDialogLinksOpenThePolicyAndTheLicence() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.privacy).performClick();
        assertEquals(PrivacyActivity.class.getName(), started(splash));
        dialog.findViewById(R.id.software_allow).performClick();
        assertEquals(SoftwareActivity.class.getName(), started(splash));
        // Opening either page leaves the dialog up, so the user can still agree afterwards.
        assertTrue(dialog.isShowing());
    }

    @Test
    @Config(qualifiers = "zh")
    public void onceAgreedTheSplashGoesStraightOn() {
        // A stored agreement skips the dialog even under zh, and the plain 2 s wait follows.
        RuntimeEnvironment.getApplication().getSharedPreferences("Privacy", Context.MODE_PRIVATE)
                .edit().putBoolean("agreed", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), started(splash));
    }
}
