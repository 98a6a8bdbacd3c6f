/*
 * Checks a drawn gesture against the stored one and, depending on the DISABLE_GESTURE extra,
 * either returns a result to its caller or acts as a lock screen with limited tries.
 * loadGestureState decrypts GP_PWD into the answer for GestureLockLayout in verify mode and
 * handles each verify callback; a match resets GP_STATUS and the try count and finishes with
 * RESULT_OK. Outside disable mode, failures count GP_TRY_CNT down, and the last one hides the
 * drawing area for a 60-second lockout. LockCountDownTimer saves the time left so the lockout
 * survives recreation. The forget link unbinds every stored device and returns to MainActivity.
 */
package com.velvara.bluetoothunlock.Setting.Security.Gesture;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.Manager.bluetooth.ThirdLockManager;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Setting.Security.prefs.SecurePreferences;
import com.velvara.bluetoothunlock.Setting.Security.widget.GestureLockLayout;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.PrefsUtils;
import com.velvara.bluetoothunlock.Widget.ConfirmDialog;
import com.velvara.bluetoothunlock.Widget.InitAppDialog;

import java.util.ArrayList;

public class VerifyGestureActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView forgetGestureText;
    private GestureLockLayout lockView;
    private ImageView backButton;
    private RelativeLayout gestureLayout;
    private RelativeLayout errorLayout;
    /**
     * Created in loadGestureState and started only for a lockout; each new lockout assigns a fresh
     * 60-second timer, and the forget flow sets it to null so onDestroy skips it.
     */
    private LockCountDownTimer lockTimer;

    private final String disableGestureKey = "DISABLE_GESTURE";
    /**
     * True when GestureManageActivity opens this screen to turn the key off: the back icon is
     * shown, system back works and one wrong drawing ends the screen.
     */
    private boolean isDisableGesture = false;
    private SecurePreferences securePrefs;
    private InitAppDialog forgetDialog;

    /**
     * Main-looper handler that delays the return to MainActivity after the forget flow.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        lockView = (GestureLockLayout) findViewById(R.id.gll_lock_view);

        lockView.setMinCount(4);
        lockView.setDotCount(3);
        // verify mode
        lockView.setMode(1);

        gestureLayout = (RelativeLayout) findViewById(R.id.gesture_rl);
        errorLayout = (RelativeLayout) findViewById(R.id.error_rl);
        forgetGestureText = (TextView) findViewById(R.id.tv_forget_gesture);
        forgetGestureText.setOnClickListener(this);
    }

    private void clearOriginKey(String macAddress) {
        // Passes the file name formed from the MAC address plus "origin_key_new" to
        // PrefsUtils.clearPreferences, once for each device the forget flow removes.
        PrefsUtils.clearPreferences(this,  macAddress + "origin_key_new");
    }


    private void loadGestureState() {
        // Without the extra the screen runs as a lock screen, and the back icon stays hidden.
        if(getIntent() != null) {
            isDisableGesture = getIntent().getBooleanExtra(disableGestureKey, false);
        }
        if (isDisableGesture) {
            backButton.setVisibility(View.VISIBLE);
        }

        // resume a lockout countdown that was still running
        remainingMillis = this.getSharedPreferences(currentSecondKey, Context.MODE_PRIVATE).getLong(currentSecondKey, 0);
        // A stored value above zero means a lockout was interrupted; for example, 42000 ms left
        // restarts the timer from 42000 with the drawing area already hidden.
        if (remainingMillis > 0) {
            gestureLayout.setVisibility(View.GONE);
            BleUtils.setStatusBarColor(VerifyGestureActivity.this, R.color.error_bg);
            errorLayout.setVisibility(View.VISIBLE);
            lockTimer =new LockCountDownTimer(remainingMillis, 1000);
            lockTimer.start();
        } else {
            // With no lockout pending, a 60-second timer is prepared but not started.
            lockTimer =new LockCountDownTimer(60000, 1000);
        }

                //创建Preferences
       securePrefs = SecurePreferences.getInstance(this, "DECRYPT_APP");
       // With no stored password there is nothing to verify against, so the screen shows an error
       // and finishes.
       if (securePrefs.getString("GP_PWD") != null){
            try {
                // Reverses how AddGestureLockActivity stores the password: ISO-8859-1 turns the
                // string back into the exact ciphertext bytes, which are decrypted with the same
                // key.
                byte [] encrypted = securePrefs.getString("GP_PWD").getBytes("iso-8859-1");
                byte []  decryptAes = BleUtils.aesDecrypt(encrypted, ThirdLockManager.encryptCode);
                String decdata = new String(decryptAes);
                // Keeps only digits, the form in which the dot indices were joined, before passing
                // the string to setAnswer.
                decdata = decdata.replaceAll("[^0-9]", "");
                lockView.setAnswer(decdata);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }else{
            //没有加密解锁密码
            Toast.makeText(this,R.string.decrypt_app_match_failed_gesture_error, Toast.LENGTH_SHORT).show();
            finish();
        }

        lockView.setOnLockVerifyListener(new GestureLockLayout.OnLockVerifyListener() {
            @Override
            public void onReset() {
                //锁定回调
                lockView.setTouchable(true);
            }

            @Override
            public void onProgress(int process) {
            }

            @Override
            public void onVerifyResult(boolean match) {
                if (match) {
                    Toast.makeText(VerifyGestureActivity.this, R.string.decrypt_app_match_success, Toast.LENGTH_SHORT).show();

                    // A match stores GP_STATUS false and refills GP_TRY_CNT to 5, so the next lock
                    // screen starts with all tries.
                    securePrefs.put("GP_STATUS", false);
                    securePrefs.put("GP_TRY_CNT", 5);

                    setResult(RESULT_OK);
                    finish();
                } else if (isDisableGesture) {
                        Toast.makeText(VerifyGestureActivity.this, R.string.gesture_pw_error_retry, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                } else {

                    // A value of -1 is taken as no stored count and treated as all five tries.
                    int tryCount = securePrefs.getInt("GP_TRY_CNT");
                    if (tryCount == -1) {
                        tryCount = 5;
                    }

                    if (tryCount != -1) {

                        lockView.setTryTimes(tryCount);

                    }

                    // Only drawings of at least 4 dots use up a try; 1 to 3 dots just show a hint,
                    // and an empty drawing does nothing.
                    if (lockView.getChoosenSize() >= 4) {
                        // If getTryTimes reports the count just set, a stored 5 shows 4 tries left
                        // and stores 4, and so on down to a stored 2, which stores 1.
                        if ((lockView.getTryTimes() <= 5) && (lockView.getTryTimes() >= 2)) {
                            int remaining = lockView.getTryTimes() - 1;
                            String content = String.format(getResources().getString(R.string.decrypt_app_match_failed, remaining), remaining);
                            Toast.makeText(VerifyGestureActivity.this, content, Toast.LENGTH_SHORT).show();
                            securePrefs.put("GP_TRY_CNT", remaining);

                        } else if (lockView.getTryTimes() == 1) {
                            gestureLayout.setVisibility(View.GONE);
                            BleUtils.setStatusBarColor(VerifyGestureActivity.this, R.color.error_bg);
                            errorLayout.setVisibility(View.VISIBLE);
                            securePrefs.put("GP_TRY_CNT", 5);
                            lockTimer =new LockCountDownTimer(60000, 1000);
                            lockTimer.start();
                        }

                    } else if (lockView.getChoosenSize() >= 1) {
                        Toast.makeText(VerifyGestureActivity.this, R.string.error_gesture_less_than_4_points, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Milliseconds left in a lockout, mirrored to the CURRENT_SECOND preferences file so
     * loadGestureState can resume the lockout.
     */
    private long remainingMillis = 0;
    private final String currentSecondKey = "CURRENT_SECOND";
    /**
     * Counts a lockout down in one-second ticks and saves the time left on each tick; when it
     * finishes it clears that value, shows the drawing area again and refills the try count.
     */
    class LockCountDownTimer extends CountDownTimer {
        public LockCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            saveRemainingMillis(0);
            gestureLayout.setVisibility(View.VISIBLE);
            BleUtils.setStatusBarColor(VerifyGestureActivity.this, R.color.color_white);
            errorLayout.setVisibility(View.GONE);
            securePrefs.put("GP_TRY_CNT", 5);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            saveRemainingMillis(millisUntilFinished);
        }
    }

    /**
     * Keeps the field and the CURRENT_SECOND file in step; commit writes synchronously, so each
     * tick's value is stored before the next tick.
     */
    public void saveRemainingMillis(long millis) {
        remainingMillis = millis;

        SharedPreferences sharedCurrentSecond = VerifyGestureActivity.this.getSharedPreferences(currentSecondKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedCurrentSecond.edit();
        editor.putLong(currentSecondKey, remainingMillis);
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        // Outside disable mode back does nothing, so the user cannot back out of the lock screen.
        if (isDisableGesture) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_gesture_lock);
        BleUtils.setStatusBarColor(this, R.color.color_white);

        initViews();

        loadGestureState();
    }

    @Override
    protected void onDestroy() {
        // Stops further ticks once the activity is gone; the last saved remaining time stays
        // stored for the next launch.
        if (lockTimer != null) {
            lockTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (BleUtils.isRapidTap()) {
            return;
        }

        switch (v.getId()) {
            case R.id.tv_forget_gesture:

                forgetDialog = new InitAppDialog(this,  new ConfirmDialog.ConfirmListener(){

                    @Override
                    public void onConfirm() {
                        // The timer is cancelled first so no later onTick writes the remaining
                        // time back after saveRemainingMillis(0).
                        if (lockTimer != null) {
                            lockTimer.cancel();
                        }
                        lockTimer = null;
                        saveRemainingMillis(0);

                        // Forgetting the gesture unbinds every stored device: each device's origin
                        // key preferences are cleared and it is deleted from DeviceDatabase, then
                        // the default key is turned off.
                        ArrayList<DeviceBean> deviceBeans = DeviceDatabase.getInstance().getAllDevices();
                        if (deviceBeans != null && deviceBeans.size() > 0) {

                            for (DeviceBean device : deviceBeans) {
                                clearOriginKey(device.getMacAddress());
                                DeviceDatabase.getInstance().deleteDevice(device);
                            }
                        }
                        CommandFactory.setDefaultKeyEnabled(VerifyGestureActivity.this, false);
                        Toast.makeText(VerifyGestureActivity.this, R.string.unbind_succcess, Toast.LENGTH_SHORT).show();
                        // MainActivity is started 2 seconds later; with CLEAR_TOP an existing
                        // instance is brought forward and the activities above it, this one
                        // included, are removed.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.setClass(VerifyGestureActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }, 2000);
                        forgetDialog.dismiss();
                    }
                    @Override
                    public void onCancel() {
                        forgetDialog.dismiss();
                    }
                });
                // A new dialog is built on every tap, so this check applies only to the instance
                // just created.
                if (forgetDialog != null && !forgetDialog.isShowing()) {
                    forgetDialog.show();
                }
                break;
            default:
                break;
        }
    }
}
