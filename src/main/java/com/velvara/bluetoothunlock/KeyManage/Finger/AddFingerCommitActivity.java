/*
 * Collects a name for a new fingerprint user and sends it to the lock at keyBean's address as an
 * add-user packet queued on the shared BleConnection. For a lock whose database record has device
 * type 3, the sure button first sends a validity-period packet built from what
 * ValidPeriodManageActivity returned. The add packet then goes out only when a reply other than
 * command 51 reaches handleUserManagerIntent. The reply to command 51 closes the screen, with
 * RESULT_OK only on success. Leaving by back sends command 81 before finishing, and a Timer shows
 * the keyboard a second after the views are built.
 */
package com.velvara.bluetoothunlock.KeyManage.Finger;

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
import com.velvara.bluetoothunlock.KeyManage.ValidPeriodManageActivity;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Main.command.EncryptCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.Manager.ble.BleConnection;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.PasswordCallback;
import com.velvara.bluetoothunlock.Widget.ByteLengthLimitWatcher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AddFingerCommitActivity extends BaseActivity implements View.OnClickListener, PasswordCallback {

    /**
     * Read from the launching intent and passed to the add-user payload as given.
     */
    private String fingerNo;
    private KeyBean keyBean;
    private EditText fingerNameEdit;
    private ImageView backButton;
    private Button sureButton;
    private ProgressBar loadingProgress;
    private InputMethodManager inputMethodManager;
    private Timer timer;
    private BleConnection bleClient;
    //使用标志位
    private int pendingCommand = 0;
    private RelativeLayout validPeriodLayout;
    private TextView validityPeriodText;
    /**
     * 0 means the long-term period. Any other value, set from the period screen's result, makes
     * sendAddFingerWithPeriodCmd parse the three strings below.
     */
    private int periodType = 0;
    /**
     * Expected as two dates in the time_period_format pattern joined by a dash, and validityTime
     * as two times joined by a tilde, since those are the separators split on.
     */
    private String validityPeriod = "";
    private String validityTime = "";
    /**
     * Default week string of eight characters, sent unchanged while periodType is 0.
     */
    private String validityWeek = "00000000";

    private int totalFingerNum = 0;

    /**
     * Extras are read only when an intent exists; keyBean must end up non-null, since initViews
     * and every send method dereference it.
     */
    private void loadArguments() {
        if (getIntent() != null) {
            fingerNo = getIntent().getStringExtra("key_finger_no");
            keyBean = getIntent().getParcelableExtra("key");
            totalFingerNum = getIntent().getIntExtra("FINGERPRINT_TOTAL_NUM", 0);
        }
        bleClient = Ble4thApplication.getInstance().getBleManager();
    }

    /**
     * Queues the add-user packet, with userType and fingerName put into the payload alongside
     * fingerNo. The connected flag, type 14 and status are set only when keyBean is enabled;
     * otherwise the packet carries just its name and payload.
     */
    private void sendAddFingerCmd(int userType,String fingerName) {
        pendingCommand = 51;
        EncryptCommand command = new EncryptCommand(this, pendingCommand, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) 51);
        }
        command.setName(keyBean.getAddress());
        command.setPayload(CommandFactory.buildAddUserCommand(userType, fingerName, fingerNo));
        bleClient.queuePacket(command);
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        fingerNameEdit = (EditText) findViewById(R.id.finger_name);
        // The watcher gets a limit of 17 and is attached before the default text is set, so the
        // default name also passes through it.
        fingerNameEdit.addTextChangedListener(new ByteLengthLimitWatcher(fingerNameEdit, null, 17));
        fingerNameEdit.setText(getResources().getString(R.string.defaultname_fingerprint));
        fingerNameEdit.setSelection(fingerNameEdit.getText().length());

        validPeriodLayout = (RelativeLayout) findViewById(R.id.valid_period_rl);
        validityPeriodText = (TextView) findViewById(R.id.validity_period);
        sureButton = (Button) findViewById(R.id.sure);
        loadingProgress = (ProgressBar) findViewById(R.id.loading);
        validityPeriodText.setText(R.string.long_period);
        // The period row is shown only when the stored device type is 3, matching the choice
        // onClick makes between the two send paths.
        if (DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress()).getDeviceType() == 3) {
            validPeriodLayout.setVisibility(View.VISIBLE);
        } else {
            validPeriodLayout.setVisibility(View.GONE);
        }
        validPeriodLayout.setOnClickListener(this);
        sureButton.setOnClickListener(this);

        // The keyboard is forced up after 1000 ms on the Timer thread. inputMethodManager is
        // assigned only in this task, so it stays null until the task runs.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(fingerNameEdit, InputMethodManager.SHOW_FORCED);
            }
        }, 1000);
    }

    /**
     * Builds command 60 from the current period choice. With periodType 0 it sends privilege type
     * 0 with the current date for both ends and 00:00 to 23:59. Otherwise, for example,
     * validityTime "08:00~18:00" gives "08:00" and "18:00", and the dates come from the two halves
     * of validityPeriod. Any exception, including a parse failure or a missing part, is printed
     * and no packet is queued.
     */
    private void sendAddFingerWithPeriodCmd() {
        try {
            EncryptCommand command = new EncryptCommand(this, 60, keyBean.getAddress());
            if (keyBean.isEnabled()) {
                command.setConnected(true);
                command.setType((byte) 14);
                command.setStatus((byte) 60);
            }
            command.setName(keyBean.getAddress());
            SimpleDateFormat format = new SimpleDateFormat(getResources().getString(R.string.time_period_format));
            Date startDate = new Date();
            Date endDate = new Date();
            String[] time = {"00:00", "23:59"};
            int privilegeType = 0;
            if (periodType == 0) {
                privilegeType = 0;
            } else {
                String[] periods = validityPeriod.split("-");
                startDate = format.parse(periods[0]);
                endDate = format.parse(periods[1]);
                time = validityTime.split("~");
                privilegeType = 1;
            }
            command.setPayload(CommandFactory.buildValidPeriodData(2, "ffff",
                    privilegeType, startDate, endDate,
                    time[0], time[1],
                    validityWeek));
            bleClient.queuePacket(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues command 81, whose payload is just that code byte; sent from both back paths before
     * finish.
     */
    private void sendExitCmd() {
        EncryptCommand command = new EncryptCommand(this, 81, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) 81);
        }
        command.setName(keyBean.getAddress());
        command.setPayload(CommandFactory.buildSimplePayload((byte) 81));
        bleClient.queuePacket(command);
    }

    @Override
    public void sendQuitAdminCommand(String mac) {
        // Unlike the other commands, the mac passed in takes the place of keyBean's address in
        // both the constructor and setName.
        EncryptCommand command = new EncryptCommand(this, 76, mac);
        if (keyBean.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) 76);
        }
        command.setName(mac);
        command.setPayload(CommandFactory.buildQuitAdmin());
        bleClient.queuePacket(command);
    }

    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);
        // A missing command extra reads as 0 and so takes the else branch below.
        int command = intent.getIntExtra("command", 0);
        if (command == 51) {
            // Null until the timer task has run, as onPause allows for.
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(fingerNameEdit.getWindowToken(), 0);
            }
            boolean isSuccess = intent.getBooleanExtra("result_boolean", false);
            loadingProgress.setVisibility(View.INVISIBLE);
            // Only success sets RESULT_OK; the screen finishes either way.
            if (isSuccess) {
                Toast.makeText(AddFingerCommitActivity.this, R.string.add_success, Toast.LENGTH_SHORT)
                        .show();
                setResult(RESULT_OK);
            } else {
                Toast.makeText(AddFingerCommitActivity.this, R.string.error_add, Toast.LENGTH_SHORT)
                        .show();
            }
            finish();
        } else {
            // Any reply other than 51, such as the one to the period packet sent from onClick,
            // triggers the add-user packet with the field's text as it stands, not trimmed as in
            // onClick.
            sendAddFingerCmd(2,fingerNameEdit.getText().toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 200 is the request code used when opening the period screen from the row click.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            periodType = data.getIntExtra("key_period_type", 0);
            // Type 0 resets the label to the long period but keeps the earlier period strings,
            // which sendAddFingerWithPeriodCmd then ignores.
            if (periodType == 0) {
                validityPeriodText.setText(R.string.long_period);
            } else {
                validityPeriod = data.getStringExtra("key_validity_period");
                validityTime = data.getStringExtra("key_validity_time");
                validityWeek = data.getStringExtra("key_validity_week");
                String weekName = BleUtils.weekNamesFromString(this, validityWeek);
                validityPeriodText.setText(weekName);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; finish() closes the screen after the exit packet is
        // queued.
        sendExitCmd();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // The keyboard is to be hidden a second later on the Timer thread, after finish()
                // below has already run, unless onDestroy has cancelled the timer by then.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }, 1000);
                sendExitCmd();
                finish();
                break;
            case R.id.valid_period_rl:
                Intent intent = new Intent(this, ValidPeriodManageActivity.class);
                intent.putExtra("key_operation", 1);
                startActivityForResult(intent, 200);
                break;
            case R.id.sure: {
                // A visible progress bar marks a send in flight, so repeated taps are dropped
                // until a reply hides it or the screen closes.
                if (loadingProgress.getVisibility() == View.VISIBLE) {
                    return;
                }
                // Trimmed for the empty check and the plain add, so a name of only spaces is
                // rejected.
                String userName = fingerNameEdit.getText().toString().trim();
                if (userName != null && !userName.equals("")) {
                    loadingProgress.setVisibility(View.VISIBLE);
                    // For type 3 the period command goes first; the add command is sent only when
                    // its reply arrives. A lock missing from the database takes the plain add.
                    DeviceBean bean = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
                    if (bean != null && bean.getDeviceType() == 3) {
                        sendAddFingerWithPeriodCmd();
                    } else {
                        sendAddFingerCmd(2,userName);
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
        setContentView(R.layout.activity_add_finger_commit);
        BleUtils.setStatusBarColor(this, R.color.color_white);
        loadArguments();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (inputMethodManager != null && fingerNameEdit != null) {
            inputMethodManager.hideSoftInputFromWindow(fingerNameEdit.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling drops any keyboard task still waiting to run.
        timer.cancel();
    }
}
