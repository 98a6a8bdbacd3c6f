/*
 * Robolectric tests of the settings screen, reached from MainActivity's settings button. In the
 * default locale the privacy and software rows are hidden, while the security, help and about rows
 * open their screens. Under the zh qualifier the privacy and software rows open pages that load
 * their bundled HTML files. openSettings is the shared entry point for both tests.
 */
package com.velvara.bluetoothunlock.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.velvara.bluetoothunlock.Setting.Screens.open;
import static com.velvara.bluetoothunlock.Setting.Screens.tap;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** Main with no lock and the first-launch prompt already shown, as the settings button finds it. */
    private SettingActivity openSettings() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With FIRST_OPEN false, MainActivity shows no first-launch dialog over the button.
        app.getSharedPreferences("DECRYPT_APP", 0).edit().putBoolean("FIRST_OPEN", false).commit();
        MainActivity main = open(new Intent(app, MainActivity.class));
        tap(main, R.id.setting_menu_no);
        // The settings button must start SettingActivity for a result, with request code 204.
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(204, settings.requestCode);
        return open(settings.intent);
    }

    @Test
    public void rowsOpenSecurityHelpAndAbout() throws Exception {
        SettingActivity settings = openSettings();
        assertEquals(View.GONE, settings.findViewById(R.id.privacy).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.software_allow).getVisibility());
        assertEquals(SecurityCenterActivity.class.getName(), tap(settings, R.id.go_to_security).getComponent().getClassName());

        HelpActivity help = open(tap(settings, R.id.go_to_help));
        WebView page = (WebView) help.findViewById(R.id.help);
        assertEquals("file:///android_asset/help/help.html", shadowOf(page).getLastLoadedUrl());
        // The URL check alone does not prove the page is packaged, so the asset is also opened and
        // must hold bytes.
        assertTrue(help.getAssets().open("help/help.html").available() > 0);
        Object bridge = shadowOf(page).getJavascriptInterface("language");
        // The bridge registered as "language" is reached by reflection, as it is held only as
        // Object. In the default locale languageIsEn must return "en".
        assertEquals("en", bridge.getClass().getMethod("languageIsEn").invoke(bridge));

        AboutActivity about = open(tap(settings, R.id.go_to_about));
        assertEquals("Version V1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseAddsPrivacyAndSoftware() throws Exception {
        // The same entry point is used under the zh qualifier, where these two rows are expected
        // to be visible and tappable.
        SettingActivity settings = openSettings();
        PrivacyActivity privacy = open(tap(settings, R.id.privacy));
        assertEquals("file:///android_asset/privacy.html", shadowOf((WebView) privacy.findViewById(R.id.page_web)).getLastLoadedUrl());
        SoftwareActivity software = open(tap(settings, R.id.software_allow));
        assertEquals("file:///android_asset/software.html", shadowOf((WebView) software.findViewById(R.id.page_web)).getLastLoadedUrl());
    }
}
