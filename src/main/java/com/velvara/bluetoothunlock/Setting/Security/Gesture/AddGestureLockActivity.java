/*
 * Lets the user create a gesture password by drawing it twice, driven by callbacks from
 * GestureLockLayout in create mode. The first drawing clears the stored GP_PWD and turns the
 * default key off. A matching second drawing turns the key back on, joins the chosen dot indices
 * into a digit string, AES-encrypts it with ThirdLockManager.encryptCode and stores it, then
 * returns to MainActivity. The back icon and system back both finish with RESULT_CANCELED.
 */
package com.velvara.bluetoothunlock.Setting.Security.Gesture;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Manager.bluetooth.ThirdLockManager;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Setting.Security.prefs.SecurePreferences;
import com.velvara.bluetoothunlock.Setting.Security.widget.GestureLockLayout;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.util.List;

/**
 * 手势界面
 * <p/>
 */
public class AddGestureLockActivity extends AppCompatActivity {
    private GestureLockLayout lockView;
    private ImageView backButton;

    /**
     * Encrypted store on the "DECRYPT_APP" file; VerifyGestureActivity opens the same store to
     * read GP_PWD as its answer.
     */
    private SecurePreferences securePrefs;

    /**
     * Writes GP_STATUS = false to the plain SharedPreferences file "DECRYPT_APP". It replaces the
     * encrypted GP_STATUS = true that securePrefs writes to the same file just before this is called.
     */
    private void markGestureDisabled() {
        SharedPreferences prefs = getSharedPreferences("DECRYPT_APP",MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("GP_STATUS", false);
        editor.commit();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_gesture_lock);
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        lockView = (GestureLockLayout) findViewById(R.id.gll_lock_view);
        //Preferences存储

        securePrefs = SecurePreferences.getInstance(this, "DECRYPT_APP");
        // Uses the same minimum and dot count as VerifyGestureActivity, so a pattern stored here
        // can be redrawn there.
        lockView.setMinCount(4);
        lockView.setDotCount(3);
        // create mode
        lockView.setMode(0);

        lockView.setOnLockResetListener(new GestureLockLayout.OnLockResetListener() {
            @Override
            public void onPointsTooFew(int minPoint, int choosenSize) {
                // Shows the number of dots actually drawn, not the minimum.
                showToast(getResources().getString(R.string.atleast_point_please_input_again, choosenSize));
            }

            @Override
            public void onFirstDrawDone(List<Integer> choosen) {
                showToast(R.string.enter_gesture_pw_again);
                // The old password is cleared and the key disabled already at this step, so
                // leaving after only the first drawing leaves no stored gesture and the key off.
                securePrefs.put("GP_PWD", "");
                CommandFactory.setDefaultKeyEnabled(AddGestureLockActivity.this, false);
            }

            @Override
            public void onConfirmResult(boolean match, List<Integer> choosen) {
                if (match) {
                    showToast(R.string.create_gesture_succeeded);

                    securePrefs.put("GP_STATUS", true);
                    CommandFactory.setDefaultKeyEnabled(AddGestureLockActivity.this, true);
                    String password = "";
                    // Each chosen dot index is appended as decimal text in drawing order, e.g. [0,
                    // 4, 8, 5] becomes "0485"; VerifyGestureActivity keeps only the digits after
                    // decrypting and passes them to setAnswer.
                    for (int i = 0;i < choosen.size();i++){
                        password += String.valueOf(choosen.get(i));
                    }
                    try {
                        byte [] encryptAes = BleUtils.aesEncrypt(password.getBytes(), ThirdLockManager.encryptCode);
                        // ISO-8859-1 maps every byte to exactly one char, so the ciphertext
                        // survives being stored as a String; VerifyGestureActivity turns it back
                        // into bytes with the same charset.
                        String encstr = new String(encryptAes,"iso-8859-1");
                        securePrefs.put("GP_PWD", encstr);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }

                    markGestureDisabled();

                    Intent intent = new Intent();
                    intent.setClass(AddGestureLockActivity.this, MainActivity.class);
                    // CLEAR_TOP brings an existing MainActivity forward and removes the activities
                    // above it in the task, this one included.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                } else {
                    showToast(R.string.please_redraw_gesture);
                }
            }
        });
    }

    private void showToast(int content) {
        Toast.makeText(AddGestureLockActivity.this, content, Toast.LENGTH_SHORT).show();
    }

    private void showToast(String content) {
        Toast.makeText(AddGestureLockActivity.this, content, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
