/*
 * Fingerprint management screen in the security center, with a back button and a toggle that, when
 * switched off, leads either to adding a fingerprint or to verifying one. Which screen opens
 * depends on the FP_STATUS flag in the FP_STATUS preferences file, which reads as true when it has
 * never been written. The add-fingerprint path needs a lock from DeviceDatabase and passes it on
 * as a KeyBean extra named key.
 */
package com.velvara.bluetoothunlock.Setting.Security.Fingerprint;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.KeyManage.Finger.AddFingerActivity;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;

/**
 * 安全中心-指纹管理
 */
public class FingerprintManageActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = FingerprintManageActivity.class.getSimpleName();

    private ToggleButton defaultKeyToggle;

    private void initViews() {

        ImageView backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        defaultKeyToggle = (ToggleButton) findViewById(R.id.default_key_toggle);
        defaultKeyToggle.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (BleUtils.isRapidTap()) {
            return;
        }
        switch (v.getId()) {
            case R.id.back:
                FingerprintManageActivity.this.finish();
                break;

            case R.id.default_key_toggle: {
                // A ToggleButton flips its checked state before the click listener runs, so this
                // branch is taken when the user has just switched the toggle off; switching it on
                // does nothing here.
                if (!defaultKeyToggle.isChecked()) {

                    //加载SharedPreferences
                    SharedPreferences preferences = getSharedPreferences("FP_STATUS", Context.MODE_PRIVATE);
                    boolean status = preferences.getBoolean("FP_STATUS", true);//第二个参数为缺省值，如果preference中不存在该key，将返回缺省值
                    Intent nextIntent;
                    if (status) {

                        nextIntent = new Intent(FingerprintManageActivity.this, AddFingerActivity.class);
                        // AddFingerActivity works on the lock of its "key": the first lock of the list.
                        DeviceBean lock = DeviceDatabase.getInstance().getFirstDevice();
                        // With no saved lock there is nothing to pass on, so a toast is shown and
                        // break leaves the switch before startActivity is reached.
                        if (lock == null) {
                            Toast.makeText(FingerprintManageActivity.this, R.string.no_lock_added, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // The KeyBean carries the lock's MAC address, and its enabled flag is
                        // copied from the lock's encryption flag.
                        KeyBean key = new KeyBean();
                        key.setAddress(lock.getMacAddress());
                        key.setEnabled(lock.isEncryption());
                        nextIntent.putExtra("key", key);
                    } else {
                        // When FP_STATUS is false the user goes to verification instead, and no
                        // lock is looked up.
                        nextIntent = new Intent(FingerprintManageActivity.this, VerifyFingerprintActivity.class);
                    }
                    FingerprintManageActivity.this.startActivity(nextIntent);

                }


                break;
            }

            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sc_fingerprint);
        initViews();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }




}
