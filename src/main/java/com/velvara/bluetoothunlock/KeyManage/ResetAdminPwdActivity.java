/*
 * Sets a new admin password on the lock for the key passed in under "key". The confirm button
 * checks the two typed entries locally and, only if they pass, queues an encrypted reset command
 * through the shared BLE connection. The lock's reply arrives in handleUserManagerIntent: success
 * closes the page, failure leaves it open for another try. Whenever the page is destroyed it
 * broadcasts a command notice so other screens can react.
 */
package com.velvara.bluetoothunlock.KeyManage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Main.command.EncryptCommand;
import com.velvara.bluetoothunlock.Manager.ble.BleConnection;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;

/**
 * 重置管理员密码页面
 */
public class ResetAdminPwdActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ResetAdminPwdActivity";
    private BleConnection bleManager;

    private KeyBean key;

    private InputMethodManager imm;

    private int counter = 0;

    private void initData() {
        if(getIntent()!=null) {
            key = getIntent().getExtras().getParcelable("key");
        }
        bleManager = Ble4thApplication.getInstance().getBleManager();
    }

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        newPwdEdit = (EditText) findViewById(R.id.edit_new_pwd);
        newPwdAgainEdit = (EditText) findViewById(R.id.edit_new_pwd_again);
        errorText = (TextView) findViewById(R.id.error);

        imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        // Asks for the keyboard on the first password field as soon as the views exist.
        imm.showSoftInput(newPwdEdit, 0);
        sureButton = (TextView) findViewById(R.id.sure);

        sureButton.setOnClickListener(this);
    }

    private EditText newPwdEdit;
    private EditText newPwdAgainEdit;

    private TextView errorText;
    private TextView sureButton;

    private void sendResetPassword(){
        EncryptCommand command = new EncryptCommand(this, 50, key.getAddress());
        // As with the other lock commands, an enabled key also marks the command connected with
        // type 14 and a status equal to the command code 50.
        if (key.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) 50);
        }
        command.setName(key.getAddress());
        // The payload uses the trimmed first entry, while onClick checks the length of the
        // untrimmed one.
        command.setPayload(CommandFactory.buildResetPassword(newPwdEdit.getText().toString().trim()));
        bleManager.queuePacket(command);
    }

    private void notifyResetFinished(){
        Intent intent = new Intent();
        // Sent from onDestroy, so it fires after success, back and any other close alike;
        // receivers get only this cmd value and no result.
        intent.putExtra("cmd", 0x2d);
        intent.setAction("android.intent.action.cmd");
        this.sendBroadcast(intent);
    }

    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);
        // A missing result_boolean counts as failure; only success finishes the page.
        if(intent.getBooleanExtra("result_boolean", false)) {
            Toast.makeText(this, R.string.reset_success, Toast.LENGTH_SHORT).show();
            finish();
        }else Toast.makeText(this, R.string.reset_fail, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onClick(View view) {
        if (BleUtils.isRapidClick()) return;
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.sure: {
                imm.hideSoftInputFromWindow(newPwdEdit.getWindowToken(), 0);
                String newPassword = newPwdEdit.getText().toString();
                String newPasswordAgain = newPwdAgainEdit.getText().toString().trim();
                // Checks run in order: empty, then length 6 to 12, then match; the first failing
                // one sets the error text. For example "12345" fails the length check and nothing
                // is sent.
                if (newPassword.length() == 0 ) {
                    errorText.setText(R.string.error_password_null);
                    errorText.setVisibility(View.VISIBLE);
                } else if(newPassword.length() < 6
                        || newPassword.length() > 12){
                    errorText.setText(R.string.error_password_length);
                    errorText.setVisibility(View.VISIBLE);
                }else if (!newPasswordAgain.equals(newPassword)) {
                    errorText.setText(R.string.error_password_equal);
                    errorText.setVisibility(View.VISIBLE);
                } else {
                    // The error is cleared before sending, so an old message is not shown while
                    // the lock answers.
                    errorText.setVisibility(View.GONE);
                    sendResetPassword();
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_admin_pwd_manage);
        BleUtils.setStatusBarColor(this, R.color.color_white);
        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        notifyResetFinished();
    }
}
