/*
 * Lets the user pick which kind of lock credential to manage for the key passed in under "key".
 * Each onResume queues an ability query to the lock through the shared BLE connection. The reply
 * reaches handleUserManagerIntent, whose low four bits decide which of the password, card, finger
 * and Bluetooth buttons show, and the page closes if none do. A tap on a visible button opens the
 * matching list page with the same key. Leaving the page queues a quit-admin command to the lock's
 * address, both from the back paths and from onDestroy.
 */
package com.velvara.bluetoothunlock.KeyManage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.KeyManage.Bluetooth.BluetoothListActivity;
import com.velvara.bluetoothunlock.KeyManage.Card.CardListActivity;
import com.velvara.bluetoothunlock.KeyManage.Finger.FingerListActivity;
import com.velvara.bluetoothunlock.KeyManage.Password.PasswordListActivity;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Main.command.EncryptCommand;
import com.velvara.bluetoothunlock.Manager.ble.BleConnection;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.Logger;
import com.velvara.bluetoothunlock.Utils.PasswordCallback;

/**
 * 钥匙管理页面
 */
public class KeyManageActivity extends BaseActivity implements View.OnClickListener, PasswordCallback {

    private static final String TAG = "KeyManageActivity";
    private BleConnection bleManager;
    private TextView emptyButton;
    private TextView passwordButton;
    private TextView cardButton;
    private TextView fingerButton;
    private TextView bluetoothButton;

    /**
     * Read from the launching intent and replaced by onNewIntent; every command and every opened
     * list page uses its address and enabled flag.
     */
    private KeyBean key;

    private int mode = 0;

    /**
     * Must run before onResume queries the lock, since queryKeyStatus reads both key and
     * bleManager.
     */
    private void initData() {
        if(getIntent()!=null) {
            key = getIntent().getExtras().getParcelable("key");
        }
        bleManager = Ble4thApplication.getInstance().getBleManager();
    }

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        passwordButton = (TextView) findViewById(R.id.func_password);
        cardButton = (TextView) findViewById(R.id.func_card);
        fingerButton = (TextView) findViewById(R.id.func_finger);
        bluetoothButton = (TextView) findViewById(R.id.func_bluetooth);
        // emptyButton gets no click listener; its visibility changes only in the bit-3 branch of
        // handleUserManagerIntent.
        emptyButton = (TextView) findViewById(R.id.func_empty);

        passwordButton.setOnClickListener(this);
        cardButton.setOnClickListener(this);
        fingerButton.setOnClickListener(this);
        bluetoothButton.setOnClickListener(this);
    }

    // 查询门锁支持的开锁方式
    private void queryKeyStatus(){
        // Only when the key is enabled is the command marked connected with type 14 and a status
        // that repeats the command code.
        EncryptCommand command = new EncryptCommand(this, 74, key.getAddress());
        if (key.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) 74);
        }
        command.setName(key.getAddress());
        command.setPayload(CommandFactory.buildAbilityRequest(0));
        // Only queued here; the answer arrives later in handleUserManagerIntent, not as a return
        // value.
        bleManager.queuePacket(command);
    }

    private void openFingerList(){
        // Passes the key under the same "key" extra that initData reads, so the list page
        // addresses the same lock; the four open methods differ only in the target class.
        Intent fingerActivity = new Intent(KeyManageActivity.this, FingerListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key",key);
        fingerActivity.putExtras(bundle);
        startActivity(fingerActivity);
    }

    private void openBluetoothList(){
        Intent bluetoothActivity = new Intent(KeyManageActivity.this, BluetoothListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key",key);
        bluetoothActivity.putExtras(bundle);
        startActivity(bluetoothActivity);
    }

    private void openCardList(){
        Intent cardActivity = new Intent(KeyManageActivity.this, CardListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key",key);
        cardActivity.putExtras(bundle);
        startActivity(cardActivity);
    }

    private void openPasswordList(){
            Intent passwordActivity = new Intent(KeyManageActivity.this, PasswordListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("key",key);
            passwordActivity.putExtras(bundle);
            startActivity(passwordActivity);
    }

    @Override
    public void sendQuitAdminCommand(String mac) {
        // The address comes in as a parameter, but the enabled check still reads the field key, so
        // key must be set before any call.
        EncryptCommand command = new EncryptCommand(this, 76, mac);
        if (key.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) 76);
        }
        command.setName(mac);
        command.setPayload(CommandFactory.buildQuitAdmin());
        bleManager.queuePacket(command);
    }

    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);
        Logger.log(TAG, "userManagerResponse");
        // A time-out reply closes the page at once without touching the buttons.
        if(intent.hasExtra("time_out")) {
            finish();
            return;
        }
        try {
            Logger.log(TAG, "CMD_REUQEST_ABLITY: " + intent.getExtras().toString());
            // The byte is widened to int with sign extension, which leaves bits 0 to 3 unchanged;
            // only those four bits are read.
            int flag = intent.getByteExtra("response", (byte) 0);
            Logger.log(TAG, "Functions data: "+Integer.toBinaryString(flag));
            // Bit 0 maps to password, 1 to card, 2 to finger and 3 to Bluetooth; for example flag
            // 5 (binary 0101) shows password and finger and hides card and Bluetooth.
            for(int i=0;i<4;i++) {
                boolean f = ((1 << i) & flag) > 0;
                switch (i) {
                    case 0:
                        if (f) passwordButton.setVisibility(View.VISIBLE);
                        else passwordButton.setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        if (f) cardButton.setVisibility(View.VISIBLE);
                        else cardButton.setVisibility(View.INVISIBLE);
                        break;
                    case 2:
                        if (f) fingerButton.setVisibility(View.VISIBLE);
                        else fingerButton.setVisibility(View.INVISIBLE);
                        break;
                    case 3:
                        // Runs after the finger case, so it sees the finger visibility just set;
                        // flag 9 (binary 1001) leaves finger invisible, so finger becomes GONE,
                        // the empty slot turns INVISIBLE and Bluetooth shows.
                        if(f){
                            if(fingerButton.getVisibility() == View.INVISIBLE){
                                fingerButton.setVisibility(View.GONE);
                                emptyButton.setVisibility(View.INVISIBLE);
                            }
                            bluetoothButton.setVisibility(View.VISIBLE);
                        }
                        else {
                            bluetoothButton.setVisibility(View.INVISIBLE);
                            emptyButton.setVisibility(View.GONE);
                        }
                        break;
                }
            }
            // Flag 0 leaves all four invisible, so the keyboard is hidden and the page closes; the
            // finger button is only GONE when Bluetooth is visible, so that case never reaches
            // here.
            if(passwordButton.getVisibility() == View.INVISIBLE
                    && cardButton.getVisibility() == View.INVISIBLE
                    && fingerButton.getVisibility() == View.INVISIBLE
                    && bluetoothButton.getVisibility() == View.INVISIBLE
                    ) {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                finish();
            }
        } catch (Exception e) {
            // Any failure while reading the reply, such as missing extras, also hides the keyboard
            // and closes the page.
            e.printStackTrace();
            Logger.log(TAG, "flag: " + intent.getExtras().toString());
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving sends the quit-admin command first. onDestroy sends it again, so every exit path
        // reaches the lock, including a system finish (but not a recreation).
        sendQuitAdminCommand(key.getAddress());
        finish();
    }

    @Override
    public void onClick(View view) {
        // Taps that BleUtils.isRapidClick reports as rapid are ignored, so a double tap does not
        // open a list page twice.
        if (BleUtils.isRapidClick()) return;

        switch (view.getId()) {
            case R.id.back:
                // Like onBackPressed, the toolbar back sends quit-admin before finishing, and
                // onDestroy sends it again.
                sendQuitAdminCommand(key.getAddress());
                finish();
                break;
            case R.id.func_bluetooth: {
                openBluetoothList();
                break;
            }
            case R.id.func_card: {
                openCardList();
                break;
            }
            case R.id.func_finger: {
                openFingerList();
                break;
            }
            case R.id.func_password: {
                openPasswordList();
                break;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_manage);
        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "KeyManageActivity quitAdmin");
        // Sent on every destroy but a configuration change's, so the lock is told to quit admin
        // mode however the page closed, and stays in it while the page is recreated.
        if (!isChangingConfigurations()) sendQuitAdminCommand(key.getAddress());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getExtras()!=null) {
            // Only the key changes; the buttons keep the state from the last reply until the next
            // onResume query.
            key = intent.getExtras().getParcelable("key");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard whenever the page leaves the foreground, including when a list page
        // opens over it.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Querying here rather than in onCreate refreshes the buttons each time the user comes
        // back from a list page.
        queryKeyStatus();
    }
}
