/*
 * Checks a typed password against the lock for the key passed in under "key" and returns the
 * outcome to the page that started it. On confirm, a password of valid length is queued as a login
 * command through the shared BLE connection. The reply in handleUserManagerIntent sets RESULT_OK
 * with the key or RESULT_CANCELED and always closes the page. While the page is in the foreground
 * a broadcast receiver also listens for BLE return data and shows a toast for three admin-entry
 * refusal codes without closing the page.
 */
package com.velvara.bluetoothunlock.KeyManage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Main.command.NamedCommand;
import com.velvara.bluetoothunlock.Manager.ble.BleConnection;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.Logger;

/**
 * 用户登录页面
 */
public class UserLoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "UserLoginActivity";
    private BleConnection bleManager;

    private KeyBean key;
    /**
     * Shown as the page title; read from the same extras as the key.
     */
    private String title;

    private InputMethodManager imm;

    private ImageView backButton;

    private TextView titleText;

    private EditText passwordEdit;
    private Button sureButton;

    /**
     * Non-null only between onResume and onPause.
     */
    private UserLoginActivity.BleReturnReceiver bleReceiver;

    /**
     * Must run before initViews, which puts title into the title view.
     */
    private void initData() {
        if(getIntent()!=null) {
            key = getIntent().getExtras().getParcelable("key");
            title = getIntent().getExtras().getString("title");
        }
        bleManager = Ble4thApplication.getInstance().getBleManager();
    }

    /**
     * Logs in with the typed password, which is also passed to setPassword. When the key is enabled,
     * the command code is repeated as the encrypted command.
     */
    private void sendLoginCommand(String password){
            NamedCommand command = new NamedCommand(this, 49, key.getAddress());
            command.setPassword(password);
            if (key.isEnabled()) {
                command.setConnected(true);
                command.setType((byte) 14);
                command.setStatus((byte) 49);
            }
            command.setName(key.getAddress());
            command.setPayload(CommandFactory.buildLogin(password));
            // Queued only; the answer comes back through handleUserManagerIntent, which finishes
            // the page.
            bleManager.queuePacket(command);
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.title);
        titleText.setText(title);
        sureButton = (Button) findViewById(R.id.sure);
        passwordEdit = (EditText) findViewById(R.id.password);

        imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(passwordEdit, 0);
        passwordEdit.requestFocus();
        sureButton.setOnClickListener(this);
    }

    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);
        // A missing extra counts as failure.
        boolean result = intent.getBooleanExtra("result_boolean", false);
        Logger.log(TAG, "userManagerResponse");
        if (result) {
            Intent data = new Intent();
            Bundle bundle = new Bundle();
            // On success the caller receives the key back under "key", so it can carry on with the
            // same key.
            bundle.putParcelable("key", key);
            data.putExtras(bundle);
            setResult(RESULT_OK, data);
        }
        else {
            // The failure toast tells a time-out apart from a wrong password; both cases cancel.
            boolean timeout = intent.getBooleanExtra("time_out", false);
            Toast.makeText(UserLoginActivity.this, (timeout ? R.string.ble_time_out : R.string.error_password), Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
        }
        // Every reply, success or not, closes the page, so after a wrong password the caller must
        // open it again.
        finish();
    }

    @Override
    public void onClick(View view) {
        if (BleUtils.isRapidClick()) return;
        switch (view.getId()) {
            case R.id.back:
                // Back reports cancel so the caller does not treat it as a login.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.sure: {
                imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                String password = passwordEdit.getText().toString();
                // Length is checked on the untrimmed text and must be 6 to 12 characters; "12345"
                // shows the length toast and nothing is sent.
                if (password.length()==0) {
                    Toast.makeText(UserLoginActivity.this, R.string.error_password_null, Toast.LENGTH_SHORT).show();
                } else if(password.length() < 6
                        || password.length() > 12){
                    Toast.makeText(UserLoginActivity.this, R.string.error_password_length, Toast.LENGTH_SHORT).show();
                } else {
                    sendLoginCommand(password);
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        BleUtils.setStatusBarColor(this, R.color.color_white);
        initData();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(imm != null && passwordEdit != null)
            imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);

        // Unregistering and clearing the field pairs with the registration in onResume, so the
        // receiver is never registered twice or left registered while the page is hidden.
        if(bleReceiver != null){
            this.unregisterReceiver(bleReceiver);
            bleReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is registered on each resume, so return data is only handled while the
        // page is visible.
        bleReceiver = new UserLoginActivity.BleReturnReceiver();
        IntentFilter filter = new IntentFilter("action_ble_return_data");
        this.registerReceiver(bleReceiver, filter);
    }

    private class BleReturnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only command 37 is acted on; other commands, and enter_admin values other than 4, 5
            // and 6, are ignored.
            if (intent.hasExtra("command")) {
                int cmd = intent.getIntExtra("command", -1);
                switch (cmd) {
                    case 37: {
                        //进入管理员返回命令
                        int enterAdmin = intent.getIntExtra("enter_admin", 0);
                        switch (enterAdmin) {
                            // These toasts only inform; the page stays open and its result is
                            // still set by handleUserManagerIntent.
                            case 4: { //霸锁状态
                                Toast.makeText(UserLoginActivity.this, (R.string.force_lock), Toast.LENGTH_SHORT).show();
                                break;
                            }
                            case 5: {//门已进入登记模式
                                Toast.makeText(UserLoginActivity.this, (R.string.error_door_in_registration), Toast.LENGTH_SHORT).show();
                                break;
                            }
                            case 6: {//不在有效期内
                                Toast.makeText(UserLoginActivity.this, (R.string.error_not_in_validity), Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
    }
}
