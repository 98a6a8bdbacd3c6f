/*
 * Runs the first step of adding a card. It queues an encrypted read request to the lock over the
 * shared BLE connection and waits for the reply, which arrives through handleUserManagerIntent.
 * When a card number is read, that number and the key go to AddCardCommitActivity for naming. The
 * request is queued from onResume and again from the next button. The back button and the back key
 * queue a cancel packet before closing. Replies with flags 0, 1 or 2 show a matching error and
 * close the screen, and the commit screen's return closes it as well.
 */
package com.velvara.bluetoothunlock.KeyManage.Card;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.KeyManage.Bean.CardNumInfo;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Main.command.EncryptCommand;
import com.velvara.bluetoothunlock.Manager.ble.BleConnection;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.Logger;
import com.velvara.bluetoothunlock.Utils.PasswordCallback;

public class AddCardActivity extends BaseActivity implements View.OnClickListener, PasswordCallback {
    private static final String TAG =  AddCardActivity.class.getSimpleName();
    private Button nextButton;
    private ProgressBar loadingBar;
    private KeyBean keyBean;
    private BleConnection bleManager;
    private int pendingCommand;
    /**
     * Holds the data from the most recent command-80 reply; it is passed on to the commit screen
     * when the flag is 255.
     */
    private CardNumInfo cardNumInfo;

    @Override
    public void onBackPressed() {
        sendCardCancel();
        finish();
    }

    @Override
    public void onClick(View v) {
        // Taps that BleUtils.isRapidClick flags are dropped before any packet is queued.
        if (BleUtils.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.back:
                sendCardCancel();
                finish();
                break;
            case R.id.next:
                // The bar stays up until a command-80 reply hides it.
                loadingBar.setVisibility(View.VISIBLE);
                Toast.makeText(this, R.string.add_card_tip, Toast.LENGTH_SHORT).show();
                sendCardAdd();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        BleUtils.setStatusBarColor(this,R.color.color_white);
        loadIntentData();
        initViews();
    }

    /**
     * keyBean must arrive in the "key" extra, because every sender below reads its address and
     * enabled flag.
     */
    private void loadIntentData() {
        if (getIntent() != null) {
            keyBean = getIntent().getExtras().getParcelable("key");
            bleManager = Ble4thApplication.getInstance().getBleManager();
        }
    }

    private void initViews() {
        (findViewById(R.id.back)).setOnClickListener(this);
        nextButton = (Button) (findViewById(R.id.next));
        loadingBar = (ProgressBar) (findViewById(R.id.loading));
        nextButton.setOnClickListener(this);
        // Starts hidden, but onResume shows it right away when it queues the first request.
        loadingBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate and again on every return to this screen, so a read request
        // is queued on each resume, not only on first show, unless the commit screen's result
        // has closed this one.
        if (isFinishing()) return;
        loadingBar.setVisibility(View.VISIBLE);
        sendCardAdd();
    }

    /**
     * Uses the same command number and header as sendCardAdd. When the key is enabled, the status
     * is -1 instead of 79, and the payload is buildSimplePayload(79) rather than a card command.
     */
    private void sendCardCancel() {
        EncryptCommand encryptCommand = new EncryptCommand(this, 79, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            encryptCommand.setConnected(true);
            encryptCommand.setType((byte) 14);
            encryptCommand.setStatus((byte) -1);
        }
        encryptCommand.setName(keyBean.getAddress());
        encryptCommand.setPayload(CommandFactory.buildSimplePayload((byte) 79));
        bleManager.queuePacket(encryptCommand);
    }

    /**
     * The lock's reply comes back as command 80 in handleUserManagerIntent, where its flag decides
     * whether to show an error or move on to the commit screen.
     */
    private void sendCardAdd() {
    	pendingCommand = 42;
        EncryptCommand encryptCommand = new EncryptCommand(this, 79, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            encryptCommand.setConnected(true);
            encryptCommand.setType((byte) 14);
            encryptCommand.setStatus((byte) 79);
        }
        encryptCommand.setName(keyBean.getAddress());
        encryptCommand.setPayload(CommandFactory.buildCardCommand(79, 0));
        bleManager.queuePacket(encryptCommand);
    }

    @Override
    public void sendQuitAdminCommand(String mac) {
        // The MAC from the callback becomes the packet's address instead of keyBean's address.
        EncryptCommand encryptCommand = new EncryptCommand(this, 76, mac);
        // The enabled check still reads keyBean, even though the address comes from the callback.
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
        Logger.log(TAG, "userManagerResponse");
        // If the extra is missing, the command is 0, which matches neither branch, so the intent
        // is ignored.
        int responseCommand = intent.getIntExtra("command", 0);
        if (responseCommand == 37) {
            Logger.log(TAG, "userManagerResponse CMD_ADD_USER_INFO");
            int toastMessageId;
            if (intent.getBooleanExtra("result_boolean", false)) {
                setResult(RESULT_OK);
                toastMessageId = R.string.add_success;
            } else {
                toastMessageId = R.string.error_add;
            }
            Toast.makeText(this, toastMessageId, Toast.LENGTH_SHORT).show();
            finish();
        }
        if (responseCommand == 80) {
            // A missing flag defaults to 3, which falls to the default case. The bar is hidden and
            // the screen stays open.
            int responseFlag = intent.getIntExtra("response_flag", 3);
            cardNumInfo = intent.getParcelableExtra("response_data");
            loadingBar.setVisibility(View.INVISIBLE);
            // For example, flag 1 shows add_card_error_1, breaks, and reaches finish(). Flag 255
            // returns before finish(), so this screen stays until the commit screen comes back.
            switch (responseFlag) {
                case 0:
                    Toast.makeText(this, R.string.add_card_error_0, Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(this, R.string.add_card_error_1, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(this, R.string.add_card_error_2, Toast.LENGTH_SHORT).show();
                    break;
                case 255:
                    // card number was read; continue with naming the card
                    Intent i = new Intent(this, AddCardCommitActivity.class);
                    i.putExtra("key_card_no", cardNumInfo);
                    i.putExtra("key", keyBean);
                    startActivityForResult(i, 200);
                    return;
                default:
                    return;
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code closes this screen, whether the card was saved or the commit screen was
        // cancelled. No result is set on this path.
        if (requestCode == 200)
            finish();
    }
}
