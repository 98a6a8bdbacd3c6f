/*
 * First screen of the app: on a Chinese locale, until the privacy terms have been accepted, it
 * shows a privacy dialog that the back key cannot close; otherwise it waits 2000 ms on a shared
 * handler and then opens MainActivity. Acceptance is saved in the Privacy preferences under
 * agreed, so later launches skip the dialog. onDestroy dismisses the dialog and clears the
 * handler's pending work.
 */
package com.velvara.bluetoothunlock;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Setting.PrivacyActivity;
import com.velvara.bluetoothunlock.Setting.SoftwareActivity;

public class SplashActivity extends BaseActivity {

    /**
     * Being static, the handler outlives each splash instance, and a posted Runnable keeps its
     * SplashActivity reachable until it runs or onDestroy removes it.
     */
    private static Handler handler = new Handler();
    private PrivacyDialog privacyDialog;

    /**
     * Checks only the suffix of the language code, so zh yields true and en false; region is not
     * looked at.
     */
    private boolean isChineseLocale() {
        String language = getResources().getConfiguration().locale.getLanguage();
        return language.endsWith("zh");
    }

    private boolean isPrivacyAgreed() {
        SharedPreferences sp = getSharedPreferences("Privacy", Context.MODE_PRIVATE);
        return sp.getBoolean("agreed", false);
    }

    private void setPrivacyAgreed() {
        SharedPreferences sp = getSharedPreferences("Privacy", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before the splash goes on.
        sp.edit().putBoolean("agreed", true).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // 判断是需要弹出隐私协议，还是直接进入应用
        if (!isPrivacyAgreed() && isChineseLocale()) {
            // Outside a Chinese locale the dialog never shows and the flag stays unset, so the
            // delayed path runs on every launch.
            privacyDialog = new PrivacyDialog(SplashActivity.this);
            privacyDialog.show();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // While the app is in the background, no MainActivity is started. The splash
                    // finishes either way, 2000 ms after onCreate.
                    if (!Ble4thApplication.isAppInBackground(Ble4thApplication.getInstance())) {
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    }
                    finish();
                }
            }, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        if (privacyDialog != null)
            privacyDialog.dismiss();
        // A splash left by back or recreated must not open the main screen later.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private class PrivacyDialog extends Dialog implements View.OnClickListener {

        private CheckBox agreeCheckBox;
        private TextView nextButton;
        private TextView privacyLink;
        private TextView softwareLink;

        public PrivacyDialog(@NonNull Context context) {
            super(context);
        }

        @Override
        public void onBackPressed() {  // 禁止使用返回键取消弹窗
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {  // back键也不让关闭
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_privacy);

            nextButton = (TextView) findViewById(R.id.next);
            agreeCheckBox = (CheckBox) findViewById(R.id.agree);
            privacyLink = (TextView) findViewById(R.id.privacy);
            softwareLink = (TextView) findViewById(R.id.software_allow);

            // The next button follows the checkbox, so the terms can be accepted only while it is
            // checked; its state before the first change comes from the layout.
            agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    nextButton.setEnabled(isChecked ? true : false);
                }
            });
            nextButton.setOnClickListener(this);
            privacyLink.setOnClickListener(this);
            softwareLink.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.next:
                    // Accepting opens MainActivity, saves the flag, then closes the dialog and
                    // finishes the splash, whose onDestroy clears the handler.
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    setPrivacyAgreed();
                    dismiss();
                    finish();
                    break;
                case R.id.privacy:
                    // Both links open their pages above the splash and leave the dialog showing,
                    // so the user comes back to it.
                    startActivity(new Intent(SplashActivity.this, PrivacyActivity.class));
                    break;
                case R.id.software_allow:
                    startActivity(new Intent(SplashActivity.this, SoftwareActivity.class));
                    break;
            }
        }
    }
}
