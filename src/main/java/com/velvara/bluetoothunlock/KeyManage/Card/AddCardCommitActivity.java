/*
 * Lets the user name a card whose number came from the previous screen, then registers it on the
 * lock as a user over the shared BLE connection. For locks whose database record has device type
 * 3, a validity-period row is shown. The period chosen in ValidPeriodManageActivity is stored in
 * the period fields and sent first, and the add-user request goes out only when that packet's
 * reply arrives. For other device types, the add-user request is sent directly. Its reply shows a
 * toast, sets RESULT_OK on success and closes the screen. A Timer brings up the soft keyboard
 * shortly after creation.
 */
package com.velvara.bluetoothunlock.KeyManage.Card;

import android.content.Intent;
import android.os.Bundle;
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
import com.velvara.bluetoothunlock.KeyManage.Bean.CardNumInfo;
import com.velvara.bluetoothunlock.KeyManage.ValidPeriodManageActivity;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Main.command.EncryptCommand;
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

public class AddCardCommitActivity extends BaseActivity implements View.OnClickListener, PasswordCallback {
    private ImageView backButton;
    private ProgressBar loadingBar;
    private TextView cardNumView;
    private EditText cardNameEdit;
    private KeyBean keyBean;
    private CardNumInfo cardNumInfo;
    private BleConnection bleManager;
    private Timer timer;
    private InputMethodManager inputMethodManager;
    private int pendingCommand = 0;
    private RelativeLayout validPeriodLayout;
    private Button sureButton;
    private TextView validityPeriodView;
    /**
     * A value of 0 means a long period with no dates. Any other value means periodDate, periodTime
     * and periodWeek hold the user's choice.
     */
    private int periodType = 0;
    /**
     * Expected to be two dates joined by "-", each parsed with the time_period_format pattern.
     */
    private String periodDate = "";
    /**
     * Expected to be "start~end", for example "08:00~18:00".
     */
    private String periodTime = "";
    private String periodWeek = "00000000";

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (BleUtils.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.back:
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                finish();
                break;
            case R.id.valid_period_rl:
                Intent periodIntent = new Intent(this, ValidPeriodManageActivity.class);
                periodIntent.putExtra("key_operation", 1);
                startActivityForResult(periodIntent, 200);
                break;
            case R.id.sure:
                // The loading bar doubles as a busy flag. While a request is outstanding, taps on
                // sure skip this block and fall through to default.
                if (loadingBar.getVisibility() != View.VISIBLE) {
                    String userName = cardNameEdit.getText().toString().trim();
                    // A name that is blank after trimming only shows a toast, and nothing is sent.
                    if (userName != null && !userName.equals("")) {
                        loadingBar.setVisibility(View.VISIBLE);
                        // For device type 3 only the period is sent here. The add-user request
                        // follows from handleUserManagerIntent once the period's reply (60)
                        // arrives.
                        if (DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress()).getDeviceType() == 3) {
                            sendValidPeriod();
                        } else {
                            sendAddUser(0x01, userName);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_name_null, Toast.LENGTH_SHORT).show();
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
        setContentView(R.layout.activity_add_card_commit);
        BleUtils.setStatusBarColor(this, R.color.color_white);
        loadIntentData();
        initViews();
    }

    /**
     * Both extras are required: initViews reads the card number and the key's address straight
     * away.
     */
    private void loadIntentData() {
        if (getIntent() != null) {
            cardNumInfo = getIntent().getParcelableExtra("key_card_no");
            keyBean = getIntent().getParcelableExtra("key");
        }
        bleManager = Ble4thApplication.getInstance().getBleManager();
    }

    /**
     * Sets pendingCommand to 0x33, which is the same value as the reply command matched in
     * handleUserManagerIntent. The payload combines the type, the trimmed name and the card number
     * read earlier.
     */
    private void sendAddUser(int type, String username) {
        pendingCommand = 0x33;
        EncryptCommand addUserCommand = new EncryptCommand(this, 51, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            addUserCommand.setConnected(true);
            addUserCommand.setType((byte) 14);
            addUserCommand.setStatus((byte) 51);
        }
        addUserCommand.setName(keyBean.getAddress());
        addUserCommand.setPayload(CommandFactory.buildAddUserCommand(type, username, cardNumInfo.getCardNumber()));
        bleManager.queuePacket(addUserCommand);
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        cardNumView = (TextView) findViewById(R.id.card_num);
        cardNameEdit = (EditText) findViewById(R.id.card_name);
        // The default name is set before the watcher is attached, so the watcher does not act on
        // it. The cursor is then moved to the end of the text.
        cardNameEdit.setText(getResources().getString(R.string.defaultname_card));
        cardNameEdit.addTextChangedListener(new ByteLengthLimitWatcher(cardNameEdit, null, 17));
        cardNameEdit.setSelection(cardNameEdit.getText().length());
        validPeriodLayout = (RelativeLayout) findViewById(R.id.valid_period_rl);
        // The device record is looked up by the key's address here and again when sure is pressed.
        // The row is visible only for device type 3.
        validPeriodLayout.setVisibility(DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress()).getDeviceType() == 3 ? View.VISIBLE : View.GONE);
        validityPeriodView = (TextView) findViewById(R.id.validity_period);
        sureButton = (Button) findViewById(R.id.sure);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        cardNumView.setText(cardNumInfo.getCardNumber());
        // This default label matches periodType 0, which is what is sent if the user never opens
        // the picker.
        validityPeriodView.setText(R.string.long_period);
        validPeriodLayout.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        // inputMethodManager is assigned only when this task runs, about 1000 ms later on the
        // UI thread by way of the Timer's thread. Every other use null-checks it.
        timer = new Timer();
        // show the keyboard once the layout is up
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(cardNameEdit, InputMethodManager.SHOW_FORCED);
                    }
                });
            }
        }, 1000);
    }

    /**
     * With periodType 0, start and end are both the current time, the times are 00:00 and 23:59,
     * and the validity code is 0. Otherwise, "08:00~18:00" splits into "08:00" and "18:00", and
     * the code becomes 1. If parsing or indexing throws, the exception is printed and nothing is
     * queued.
     */
    private void sendValidPeriod() {
        try {
            EncryptCommand encryptCommand = new EncryptCommand(this, 60, keyBean.getAddress());
            if (keyBean.isEnabled()) {
                encryptCommand.setConnected(true);
                encryptCommand.setType((byte) 14);
                encryptCommand.setStatus((byte) 60);
            }
            encryptCommand.setName(keyBean.getAddress());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getResources().getString(R.string.time_period_format));
            Date startDate = new Date();
            Date endDate = new Date();
            String[] periodTimeArray = new String[]{"00:00", "23:59"};
            int validityCode = 0x0;
            // periodWeek is sent as-is in both cases, defaulting to "00000000".
            if (periodType != 0) {
                String[] dates = periodDate.split("-");
                startDate = simpleDateFormat.parse(dates[0]);
                endDate = simpleDateFormat.parse(dates[1]);
                periodTimeArray = periodTime.split("~");
                validityCode = 1;
            }
            byte[] validPeriod = CommandFactory.buildValidPeriodData(1, "ffff", validityCode, startDate, endDate, periodTimeArray[0], periodTimeArray[1], periodWeek);
            encryptCommand.setPayload(validPeriod);
            bleManager.queuePacket(encryptCommand);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendQuitAdminCommand(String mac) {
        EncryptCommand encryptCommand = new EncryptCommand(this, 76, mac);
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
        int responseCommand = intent.getIntExtra("command", 0);
        // Card-number replies can still be broadcast here and are deliberately matched so they
        // fall into no other branch.
        if (responseCommand == 80) {
            // card number responses need no action here
        } else if (responseCommand == 0x33) {
            // The keyboard is closed before finish(). inputMethodManager is null if the reply
            // comes before the delayed task has run.
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(cardNameEdit.getWindowToken(), 0);
            }
            boolean success = intent.getBooleanExtra("result_boolean", false);
            loadingBar.setVisibility(View.INVISIBLE);
            if (success) {
                Logger.log("BaseActivity", "userManagerResponse success");
                Toast.makeText(this, R.string.add_success, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
            } else {
                Logger.log("BaseActivity", "userManagerResponse fail");
                Toast.makeText(this, R.string.error_add, Toast.LENGTH_SHORT).show();
            }
            finish();
        } else if (responseCommand == 60) {
            // the period's reply: send the add-user request
            sendAddUser(0x01, cardNameEdit.getText().toString().trim());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed choice changes the period. A cancelled picker keeps the previous
        // values.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            periodType = data.getIntExtra("key_period_type", 0);
            // Switching back to 0 leaves the old date, time and week strings in place, but
            // sendValidPeriod ignores them while periodType is 0.
            if (periodType == 0) {
                validityPeriodView.setText(R.string.long_period);
            } else {
                periodDate = data.getStringExtra("key_validity_period");
                periodTime = data.getStringExtra("key_validity_time");
                periodWeek = data.getStringExtra("key_validity_week");
                // The label shows only the week names built from periodWeek, not the dates or
                // times.
                String periodString = BleUtils.weekNamesFromString(this, periodWeek);
                validityPeriodView.setText(periodString);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer drops the keyboard task if the screen closes within the first 1000
        // ms.
        timer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both fields are checked because the keyboard service is fetched only by the delayed
        // task, and pause can come before it runs.
        if (inputMethodManager != null && cardNameEdit != null) {
            inputMethodManager.hideSoftInputFromWindow(cardNameEdit.getWindowToken(), 0);
        }
    }
}
