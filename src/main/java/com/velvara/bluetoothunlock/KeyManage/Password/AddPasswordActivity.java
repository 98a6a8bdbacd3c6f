/*
 * Collects a name, a password and its confirmation for the lock in the "key" extra, then queues an
 * encrypted BLE command that adds that password user. initData must run before initViews, because
 * initViews reads keyBean to look up the device type. Type 3 locks show a validity-period row
 * whose choice comes back from ValidPeriodManageActivity under request 200. On submit, type 3
 * locks get command 60 with a period payload and other locks get command 51. Replies reach
 * handleUserManagerIntent: a 51 reply closes the screen, and a reply with any code other than 51
 * or 84 sends command 51.
 */
package com.velvara.bluetoothunlock.KeyManage.Password;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.KeyManage.ValidPeriodManageActivity;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Main.command.EncryptCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.Manager.ble.BleConnection;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.Logger;
import com.velvara.bluetoothunlock.Utils.PasswordCallback;
import com.velvara.bluetoothunlock.Widget.ByteLengthLimitWatcher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AddPasswordActivity extends BaseActivity implements View.OnClickListener, PasswordCallback {

    private static final String TAG = "AddPasswordActivity";
    private EditText nameEdit, passwordEdit, confirmEdit;
    private Button submitButton;
    private InputMethodManager inputMethodManager;
    private Timer timer;
    private ProgressBar progressBar;
    private BleConnection bleManager;
    /**
     * Holds the last command code: sendAddUser sets it to 51, and each reply overwrites it with
     * its "command" extra.
     */
    private int command = 0;
    private KeyBean keyBean;
    /**
     * Acts as a latch against double submits. onClick clears it when a submit starts. It is set
     * again only by failed validation or by a command 84 reply.
     */
    private boolean submitEnabled = true;
    private RelativeLayout validPeriodLayout;
    private TextView validPeriodText;
    /**
     * A value of 0 means no period was chosen and the row shows long_period. Any other value comes
     * from ValidPeriodManageActivity and makes sendAddUserWithPeriod parse the two strings below.
     */
    private int periodType = 0;
    /**
     * validityPeriod is split on "-" into two dates and validityTime on "~" into start and end
     * times. validityWeek is sent unchanged, so the default "00000000" goes out while periodType
     * is 0.
     */
    private String validityPeriod = "", validityTime = "", validityWeek = "00000000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_password);
        BleUtils.setStatusBarColor(AddPasswordActivity.this, R.color.color_white);
        // Keep this order: initViews dereferences keyBean, which initData fills.
        initData();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initData() {
        if (getIntent() != null) {
            // Every command in this screen is addressed to this key's address.
            keyBean = getIntent().getExtras().getParcelable("key");
        }
        bleManager = Ble4thApplication.getInstance().getBleManager();
    }

    /**
     * Builds command 51 for keyBean's address. When the key is enabled, the packet is marked
     * connected with type 14 and a status equal to the command code. The packet is queued on the
     * shared BleConnection, and its reply comes back through handleUserManagerIntent. Both callers
     * pass userType 0 and the password text as userId.
     */
    private void sendAddUser(int userType, String userName, String userId) {
        command = 51;
        EncryptCommand encryptCommand = new EncryptCommand(this, 51, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            encryptCommand.setConnected(true);
            encryptCommand.setType((byte) 14);
            encryptCommand.setStatus((byte) 51);
        }
        encryptCommand.setName(keyBean.getAddress());
        encryptCommand.setPayload(CommandFactory.buildAddUserCommand(userType, userName, userId));
        bleManager.queuePacket(encryptCommand);
    }

    private void initViews() {
        ((ImageView) findViewById(R.id.back)).setOnClickListener(this);
        validPeriodLayout = (RelativeLayout) findViewById(R.id.valid_period_rl);
        // Only device type 3 gets the validity-period row, and onClick uses the same type to
        // choose the period command.
        if (DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress()).getDeviceType() == 3) {
            validPeriodLayout.setVisibility(View.VISIBLE);
        } else {
            validPeriodLayout.setVisibility(View.GONE);
        }
        nameEdit = (EditText) findViewById(R.id.lock_name);
        TextWatcher byteFilter = new ByteLengthLimitWatcher(nameEdit, null, 17);
        nameEdit.addTextChangedListener(byteFilter);
        // The name field starts filled with a default name, with the cursor placed after it.
        nameEdit.setText(getResources().getString(R.string.defaultname_password));
        nameEdit.setSelection(nameEdit.getText().length());
        passwordEdit = (EditText) findViewById(R.id.init_password);
        confirmEdit = (EditText) findViewById(R.id.confirm_password);
        submitButton = (Button) findViewById(R.id.sure);
        progressBar = (ProgressBar) findViewById(R.id.loading);
        validPeriodText = (TextView) findViewById(R.id.validity_period);
        validPeriodText.setText(R.string.long_period);
        submitButton.setOnClickListener(this);
        progressBar.setVisibility(View.INVISIBLE);
        validPeriodLayout.setOnClickListener(this);
        // Opens the keyboard on the name field one second after the views are built.
        // inputMethodManager is assigned only when this task runs, which is why onPause checks it
        // for null. onDestroy cancels the timer.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(nameEdit, InputMethodManager.SHOW_FORCED);
            }
        }, 1000);
    }

    /**
     * Tests the rules in order and reports only the first one that fails: empty name, name over 16
     * bytes, empty password, password length outside 6 to 12 characters, and confirmation
     * mismatch. For example, "12345" fails on length, and "1234567" confirmed as "1234568" fails
     * on the mismatch. A failure shows a toast and returns false.
     */
    private boolean checkInput() {
        String errorMsg = "";
        String name = nameEdit.getText().toString();
        String psw = passwordEdit.getText().toString();
        String confirmPsw = confirmEdit.getText().toString();
        // The name is measured in bytes of the default charset, so multi-byte characters count
        // more than once. A name of six three-byte characters is 18 bytes and is rejected.
        int nameLength = name.getBytes().length;
        if (name == null || name.equals("")) {
            errorMsg = getString(R.string.error_name_null);
        } else if (nameLength > 16) {
            errorMsg = getString(R.string.error_name_length);
        } else if (psw.length() == 0) {
            errorMsg = getString(R.string.error_password_null);
        } else if (psw.length() < 6 || psw.length() > 12) {
            errorMsg = getString(R.string.error_password_length);
        } else if (!psw.equals(confirmPsw)) {
            errorMsg = getString(R.string.error_password_equal);
        }
        if (errorMsg.length() > 0) {
            Toast.makeText(AddPasswordActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends command 60 with a validity payload. When periodType is 0, typePeriod stays 0 and the
     * payload carries the current date for both ends and 00:00 to 23:59. If a parse or split
     * fails, the exception is printed and no packet is queued.
     */
    private void sendAddUserWithPeriod() {
        try {
            EncryptCommand command = new EncryptCommand(AddPasswordActivity.this,
                    60, keyBean.getAddress());
            if (keyBean.isEnabled()) {
                command.setConnected(true);
                command.setType((byte) 14);
                command.setStatus((byte) 60);
            }
            command.setName(keyBean.getAddress());
            int typePeriod = 0x0;
            SimpleDateFormat format = new SimpleDateFormat(getResources().getString(R.string.time_period_format));
            String validStart = "00:00", validEnd = "23:59";
            Date dateStart = new Date(), dateEnd = new Date();
            if (periodType != 0) {
                typePeriod = 0x1;
                String[] validArray = validityPeriod.split("-");
                dateStart = format.parse(validArray[0]);
                dateEnd = format.parse(validArray[1]);
                // For example, a validityTime of "08:00~18:00" gives validStart "08:00" and
                // validEnd "18:00".
                String[] timeStrings = validityTime.split("~");
                validStart = timeStrings[0];
                validEnd = timeStrings[1];
            }
            command.setPayload(CommandFactory.buildValidPeriodData(0x0, "ffff", typePeriod,
                    dateStart, dateEnd, validStart, validEnd, validityWeek));
            bleManager.queuePacket(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendQuitAdminCommand(String mac) {
        // Command 76 is built with mac as its address argument and as its MAC address, not with
        // keyBean's address.
        EncryptCommand encryptCommand = new EncryptCommand(AddPasswordActivity.this, 76, mac);
        // The connected flag still follows keyBean.isEnabled(), even though the packet goes to
        // mac.
        if (keyBean.isEnabled()) {
            encryptCommand.setConnected(true);
            encryptCommand.setType((byte) 14);
            encryptCommand.setStatus((byte) 76);
        }
        encryptCommand.setName(mac);
        encryptCommand.setPayload(CommandFactory.buildQuitAdmin());
        bleManager.queuePacket(encryptCommand);
    }

    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);
        // The code comes from the reply's "command" extra and is 0 when that extra is absent.
        command = intent.getIntExtra("command", 0);

        // The screen closes after a 51 reply whether it succeeded or failed. On success, the reply
        // intent itself is handed back as the result data with RESULT_OK.
        if (command == 51) {
            boolean result = intent.getBooleanExtra("result_boolean", false);
            progressBar.setVisibility(View.INVISIBLE);
            if (result) {
                Logger.info(TAG, "userManagerResponse success");
                Toast.makeText(this, R.string.add_success, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK, intent);
                Logger.info(TAG, "setresult ok");
            } else {
                Logger.info(TAG, "userManagerResponse fail");
                Toast.makeText(this, R.string.error_add, Toast.LENGTH_SHORT).show();
            }
            finish();
            Logger.info(TAG, "finish ok");
        } else if (command == 84) {
            submitEnabled = true;
            if (intent.getIntExtra("response_flag", -1) == 0) {
                Toast.makeText(AddPasswordActivity.this, R.string.add_card_error_0, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            // Any other code, including the reply to command 60, leads on to command 51 with the
            // current field values. This makes a type 3 lock receive command 60 first and then
            // command 51.
            sendAddUser(0, nameEdit.getText().toString(), passwordEdit.getText().toString());
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from request 200, the code used to open ValidPeriodManageActivity, is
        // handled.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            periodType = data.getIntExtra("key_period_type", 0);
            // Choosing type 0 resets only the label. The older period strings stay, but
            // sendAddUserWithPeriod does not read them while periodType is 0.
            if (periodType == 0) {
                validPeriodText.setText(R.string.long_period);
            } else {
                validityPeriod = data.getStringExtra("key_validity_period");
                validityTime = data.getStringExtra("key_validity_time");
                validityWeek = data.getStringExtra("key_validity_week");
                // The label shows the weekdays derived from validityWeek, not the dates or times.
                String weekString = BleUtils.weekNamesFromString(this, validityWeek);
                validPeriodText.setText(weekString);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that BleUtils counts as rapid are dropped before any action.
        if (BleUtils.isRapidTap()) {
            return;
        }
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.valid_period_rl:
                Intent intent = new Intent(this, ValidPeriodManageActivity.class);
                intent.putExtra("key_operation", 1);
                startActivityForResult(intent, 200);
                break;
            case R.id.sure:
                // The latch is closed before validation and reopened below if validation fails.
                if (submitEnabled) {
                    submitEnabled = false;
                } else {
                    return;
                }
                // Name and password are read before checkInput, and only the plain add uses them
                // directly.
                String name = nameEdit.getText().toString();
                String psw = passwordEdit.getText().toString();
                if (checkInput()) {
                    progressBar.setVisibility(View.VISIBLE);
                    // A lock missing from the database takes the plain add.
                    DeviceBean bean = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
                    int type = bean != null ? bean.getDeviceType() : 0;
                    if (type == 3) {
                        sendAddUserWithPeriod();
                    } else {
                        sendAddUser(0, name, psw);
                    }
                } else {
                    submitEnabled = true;
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // inputMethodManager is null until the one-second timer task has run.
        if (inputMethodManager != null && nameEdit != null) {
            inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the keyboard task if the screen closes within the first second.
        timer.cancel();
    }


}
