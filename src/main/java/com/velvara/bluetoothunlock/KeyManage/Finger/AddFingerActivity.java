/*
 * Starts fingerprint enrollment on the lock over BLE as soon as the screen opens, then reacts to
 * the lock's progress replies. Each sender records in state which command it queued, and
 * handleUserManagerIntent branches on that value to read the reply. Flag 255 hands off to
 * AddFingerCommitActivity with the returned finger number, while other flags show an error or a
 * step prompt. When the commit screen returns, this screen reports RESULT_OK and finishes, and
 * leaving with back first queues the cancel command.
 */
package com.velvara.bluetoothunlock.KeyManage.Finger;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Main.command.EncryptCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.Manager.ble.BleConnection;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.Logger;
import com.velvara.bluetoothunlock.Utils.PasswordCallback;

public class AddFingerActivity extends BaseActivity implements View.OnClickListener, PasswordCallback {

    private static final String TAG = "AddFingerActivity";
    private Button sureButton;

    private ProgressBar loadingView;

    private KeyBean keyBean;

    private BleConnection bleManager;

    /**
     * Command last sent: 44 for enrollment and 38 for deletion; the reply handler interprets
     * replies according to this value.
     */
    private int state;

    /**
     * Passed through unchanged to the commit screen as FINGERPRINT_TOTAL_NUM.
     */
    private int totalNum = 0;

    private String fingerNo;

    /**
     * A single toast is kept so that rapid progress replies replace the previous message instead
     * of queuing behind it.
     */
    private Toast toast;

    private void initData() {
        if (getIntent() != null) {
            keyBean = getIntent().getExtras().getParcelable("key");
            bleManager = Ble4thApplication.getInstance().getBleManager();
            totalNum = getIntent().getIntExtra("FINGERPRINT_TOTAL_NUM", 0);
        }
    }


    /**
     * 添加指纹
     */
    private void sendAddFingerCommand(byte subFlag) {
        // state is set before queuing so the reply is read as an enrollment reply.
        state = 44;
        EncryptCommand command = new EncryptCommand(this, 81, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) 81);
        }
        command.setName(keyBean.getAddress());
        // Every caller shown passes subFlag 0.
        command.setPayload(CommandFactory.buildFingerPayload(81, subFlag));
        bleManager.queuePacket(command);
    }


    /**
     * 删除用户信息
     */
    private void sendDeleteUser(int type, String fingerId) {
        // state 38 makes the reply handler finish the screen whatever the result.
        state = 38;
        EncryptCommand command = new EncryptCommand(this, 56, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) 56);
        }
        command.setName(keyBean.getAddress());
        // Type 2 is passed for fingerprints, along with the device type from the database record
        // for this MAC.
        command.setPayload(CommandFactory.buildDeleteUserData(type, fingerId, DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress()).getDeviceType()));
        bleManager.queuePacket(command);
    }


    /**
     * view的初始化
     */
    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        sureButton = (Button) findViewById(R.id.sure);
        loadingView = (ProgressBar) findViewById(R.id.loading);
        sureButton.setOnClickListener(this);
        loadingView.setVisibility(View.INVISIBLE);
    }


    /**
     * 取消添加指纹
     */
    private void sendCancelCommand() {
        EncryptCommand command = new EncryptCommand(this, 81, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            // Unlike the other senders, the cancel packet uses status -1 rather than its command
            // number.
            command.setStatus((byte) -1);
        }
        command.setName(keyBean.getAddress());
        command.setPayload(CommandFactory.buildSimplePayload((byte) 81));
        bleManager.queuePacket(command);
    }


    private void showToast(int stringId) {
        // The previous toast is cancelled first so only the latest message is shown.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(this, stringId, Toast.LENGTH_SHORT);
        toast.show();
    }



    public void sendQuitAdminCommand(String mac) {
        EncryptCommand command = new EncryptCommand(this, 76, mac);
        if (keyBean.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) 76);
        }
        command.setName(mac);
        command.setPayload(CommandFactory.buildQuitAdmin());
        bleManager.queuePacket(command);
    }


    @SuppressLint("StringFormatMatches")
    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);
        Logger.debug(TAG, "userManagerResponse");
        if (state == 37) {
            Logger.debug(TAG, "userManagerResponse CMD_ADD_USER_INFO");
            boolean isSuccess = intent.getBooleanExtra("response", false);
            if (isSuccess) {
                this.setResult(RESULT_OK);
                Toast.makeText(this, R.string.add_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.error_add, Toast.LENGTH_SHORT).show();
            }
            this.finish();
        }

        // 返回的添加指纹命令
        if (state == 44) {
            // When the extra is absent the flag defaults to 9, which matches no case and falls to
            // the default branch, leaving the screen unchanged.
            int resFlag = intent.getIntExtra("response_flag", 9);
            Logger.debug(TAG, "flag: " + resFlag);
            // 指纹名称编号
            String no = intent.getStringExtra("response_data");
            loadingView.setVisibility(View.INVISIBLE);

            // 请求成功
            if (resFlag == 255) {
                Intent intentFinger = new Intent(this, AddFingerCommitActivity.class);
                intentFinger.putExtra("FINGERPRINT_TOTAL_NUM", totalNum);
                intentFinger.putExtra("key_finger_no", no);
                intentFinger.putExtra("key", keyBean);
                startActivityForResult(intentFinger, 200);
                return;
            }
            // Error flags 0, 5, 6 and 7 show their message and break out of the switch, which
            // leads to finish() below, so an error ends the screen.
            switch (resFlag) {
                case 0:
                case 5:
                case 6:
                case 7:
                    int error = R.string.add_finger_error_0;
                    if (resFlag == 5) {
                        error = R.string.add_finger_error_5;
                    }
                    if (resFlag == 6) {
                        error = R.string.add_finger_error_6;
                    }
                    if (resFlag == 7) {
                        error = R.string.add_finger_error_7;
                    }
                    showToast(error);
                    break;

                // Step flags show a prompt and return, keeping the screen open. Flags 129 to 136
                // map in reverse to step 8 down to step 1 (for example, 131 shows step 6), and
                // flag 4 shows the error_4 text.
                case 1:
                case 2:
                case 3:
                case 4:

                case 129:
                case 130:
                case 131:
                case 132:
                case 133:
                case 134:
                case 135:
                case 136:
                    int strId = R.string.add_finger_step_1;
                    if (resFlag == 2) {
                        strId = R.string.add_finger_step_2;
                    }
                    if (resFlag == 3) {
                        strId = R.string.add_finger_step_3;
                    }
                    if (resFlag == 4) {
                        strId = R.string.add_finger_error_4;
                    }
                    if (resFlag == 129) {
                        strId = R.string.add_finger_step_8;
                    }
                    if (resFlag == 130) {
                        strId = R.string.add_finger_step_7;
                    }
                    if (resFlag == 131) {
                        strId = R.string.add_finger_step_6;
                    }
                    if (resFlag == 132) {
                        strId = R.string.add_finger_step_5;
                    }
                    if (resFlag == 133) {
                        strId = R.string.add_finger_step_4;
                    }
                    if (resFlag == 134) {
                        strId = R.string.add_finger_step_3;
                    }
                    if (resFlag == 135) {
                        strId = R.string.add_finger_step_2;
                    }
                    if (resFlag == 136) {
                        strId = R.string.add_finger_step_1;
                    }
                    showToast(strId);
                    return;

                // Any other flag is ignored and enrollment stays open.
                default:
                    return;

            }
        }
        // 添加用户信息
        else if (state != 38) {
            return;
        }
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from request 200, whatever its code, makes this screen report RESULT_OK and
        // finish.
        if (requestCode == 200) {
            setResult(RESULT_OK);
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        // The cancel command is queued before finishing, as the back button in onClick also does.
        sendCancelCommand();
        finish();
    }


    @Override
    public void onClick(View v) {
        if (BleUtils.isRapidTap()) return;
        switch (v.getId()) {
            case R.id.back:
                sendCancelCommand();
                finish();
                break;
            case R.id.sure:
                // Sure shows the tip and sends the enrollment command again; the first attempt is
                // sent from onCreate.
                Toast.makeText(this, R.string.add_finger_tip, Toast.LENGTH_SHORT).show();
                sendAddFingerCommand((byte) 0);
                break;
            case R.id.cancel:
                int fingerType = Integer.parseInt(fingerNo.substring(4, 6), 16);
                int id = Integer.parseInt(fingerNo.substring(6, 8), 16);
                StringBuffer sb = new StringBuffer();
                if (fingerType < 10) {
                    sb.append(0);
                }
                sb.append(fingerType);
                if (id < 10) {
                    sb.append(0);
                }
                sb.append(id);
                String fingerID = sb.toString();
                sendDeleteUser(2, fingerID);
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_finger);
        BleUtils.setStatusBarColor(AddFingerActivity.this, R.color.color_white);
        initData();
        initViews();
        // Enrollment starts immediately when the screen opens, without waiting for any tap.
        sendAddFingerCommand((byte) 0);
        // showToast cancels this instance before making its own.
        toast = new Toast(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
