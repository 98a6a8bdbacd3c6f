/*
 * Runs the management screen for one paired lock, passed in as a KeyBean, and routes its buttons
 * into login-gated sub-screens, unlock, unbind and the lock-info flow. Lock info is gathered
 * through a chain of BLE requests, and onReturnData advances the chain reply by reply while the
 * received flags stop duplicate replies from repeating a step. Once the device type is known, the
 * lock version is checked against a cloud upgrade service. The package may then be downloaded to
 * shared storage, and its embedded version strings are compared with the lock's. Every branch ends
 * in startLockInfoActivity, which passes the collected versions and an upgrade_enable code.
 */
package com.velvara.bluetoothunlock.Main.UI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.company.NetSDK.CB_fCloudDownload_Process_callback;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_IN_CLOUD_UPGRADER_CHECK;
import com.company.NetSDK.NET_IN_CLOUD_UPGRADER_DOWN;
import com.company.NetSDK.NET_OUT_CLOUD_UPGRADER_CHECK;
import com.company.NetSDK.NET_OUT_CLOUD_UPGRADER_DOWN;
import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.KeyManage.KeyManageActivity;
import com.velvara.bluetoothunlock.KeyManage.ResetAdminPwdActivity;
import com.velvara.bluetoothunlock.KeyManage.UserLoginActivity;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Main.command.EncryptCommand;
import com.velvara.bluetoothunlock.Main.command.NullCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.Manager.bluetooth.BluetoothLockManager;
import com.velvara.bluetoothunlock.Manager.ble.BleConnection;
import com.velvara.bluetoothunlock.Manager.ble.IntentHandler;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Setting.LockInfoActivity;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.Logger;
import com.velvara.bluetoothunlock.Utils.PrefsUtils;
import com.velvara.bluetoothunlock.Widget.AddDoorDialog;
import com.velvara.bluetoothunlock.Widget.ConfirmDialog;
import com.velvara.bluetoothunlock.Widget.LoadingDialog;
import com.velvara.bluetoothunlock.Widget.MessageDialog;
import com.velvara.bluetoothunlock.Widget.ToggleConfirmDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The Bluetooth state and reply callbacks onReturnData, onStateResult, onStatusChanged,
 * onBroadcast and handleUserManagerIntent come from BaseActivity or IntentHandler and drive most
 * of the flow below.
 */
public class LockManagerActivity extends BaseActivity implements View.OnClickListener, IntentHandler {
    private LoadingDialog loadingDialog;
    private TextView lockNameText;
    private RelativeLayout editLockNameLayout;
    private RelativeLayout openLockRecordLayout;
    private RelativeLayout patternSettingLayout;
    private RelativeLayout keyManageLayout;
    private RelativeLayout pwResetLayout;
    private RelativeLayout lockInfoLayout;
    private ToggleButton defaultKeyToggle;
    private ToggleButton shakeToggle;
    private TextView unlockButton;
    private ToggleConfirmDialog unlockDialog;
    private Toast toast;
    private TextView toastMessageText;
    private TextView recordText, patternText, keyManageText, pwResetText, lockInfoText;
    private BleErrorReceiver bleErrorReceiver;
    private int position = 0;
    private BleConnection bleClient;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private KeyBean key;
    private boolean doorConnected = false;
    private DeviceBean device = null;
    /**
     * Message code that downloadHandler maps to checkUpgradeFile; only the download callback sends
     * it.
     */
    public final int MSG_DOWNLOAD_PROGRESS = 121212;
    private int pendingCount = 0;
    private long fileSize = 0;
    /**
     * sdkDirPath plus fileName is both where the package is saved and the path given to
     * LockInfoActivity, so the two must stay in step.
     */
    private final String sdkDirPath = "/sdcard/NetSDK/";
    /**
     * Replaced by the last path segment of the package URL when a cloud check returns one, so the
     * saved file is named after the package.
     */
    private String fileName = "UpgradeASL72.bin";
    /**
     * Its value equals the literal key that startLockInfoActivity uses for upgrade_enable;
     * deviceTypeKey likewise matches the "DEVICE_TYPE" literal.
     */
    private final String upgradeEnableKey = "UPGRAGE_ENABLE";
    private final String upgradeFilePathKey = "UPGRADE_FILE_PATH";
    private final String packageVersionKey = "PACKAGE_VERSION";
    private final String deviceTypeKey = "DEVICE_TYPE";

    /**
     * Requested together under request code 1, which onRequestPermissionsResult checks for.
     */
    private static String[] PERMISSIONS_STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * Filled from BLE replies during the lock-info chain; lockVersion can also come from the
     * "version" preferences under the lock address.
     */
    private String lockVersion, bleVersion, deviceType;
    /**
     * Version strings read out of the downloaded package at fixed offsets, passed on as the target
     * versions.
     */
    private String fileLockVersion, fileBleVersion;
    /**
     * Holds the whole downloaded package after checkUpgradeFile reads it; it stays null if no file
     * was read.
     */
    private byte[] fileBytes;
    /**
     * 0 means no upgrade, or nothing to compare. -1 means the check or download failed. 1 means
     * both versions differ, 2 means only the lock version differs, and 3 means only the BLE
     * version differs, as set in checkUpgradeFile.
     */
    private int upgrade_enable = 0;

    /**
     * Each flag lets its reply be handled once per visit; onResume clears all four so a later
     * visit can run the chain again.
     */
    private boolean bleVersionReceived = false;
    private boolean lockVersionReceived = false;
    private boolean deviceTypeReceived = false;
    private boolean thirdLockVersionReceived = false;
    /**
     * Set only by a successful cloud check; downloadUpgradeFile treats null or empty as no
     * package.
     */
    private String packageUrl;

    /**
     * Set in loadLockData only when key is non-null; readers check it for null before falling back
     * to a stored lock version.
     */
    private SharedPreferences preferences;
    private AddDoorDialog storagePermissionDialog;

    /**
     * Created during field initialisation without a looper argument, so it binds to the looper of
     * the thread that constructs the activity. Messages posted from the SDK download callback
     * therefore reach checkUpgradeFile on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_DOWNLOAD_PROGRESS:
                    checkUpgradeFile();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Broadcasts error 12, which BleErrorReceiver turns into unbindDevice. It is posted six
     * seconds after an unlock command, and only unbindDevice or a new unlock removes it.
     */
    private Runnable bleErrorRunnable = new Runnable() {
        public void run() {
            Intent intent = new Intent("com.velvara.bluetoothunlock.action.BLEERROR");
            intent.putExtra("key_error", 12);
            LockManagerActivity.this.sendBroadcast(intent);
        }
    };


    /**
     * Posted for 20 seconds when lock info is tapped, and cancelled by startLockInfoActivity. If
     * no branch reaches that method in time, it shows a timeout toast and closes the loading
     * dialog.
     */
    private Runnable bleTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(LockManagerActivity.this, R.string.ble_time_out, Toast.LENGTH_SHORT).show();
            loadingDialog.dismiss();
        }
    };

    private void startKeyManage(KeyBean key) {
        Intent intent = new Intent(this, KeyManageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key", key);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Removes the preference entry named by the lock address followed by "origin_key_new".
     */
    private void clearOriginKey(String address) {
        PrefsUtils.clearPreferences(this, address + "origin_key_new");
    }

    /**
     * Returns RESULT_CANCELED but still carries position, which setDefaultDevice may have changed,
     * so the caller can reorder its list.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("position_change", position);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        // Taps that BleUtils.isRapidTap rejects are ignored for every button, so one tap cannot
        // start two flows.
        if (BleUtils.isRapidTap()) {
            return;
        }
        switch (view.getId()) {
            case R.id.shake_toggle:
                toggleShakeSetting();
                break;
            case R.id.unlock_btn:
                showUnlockDialog();
                break;
            case R.id.edit_lock_name:
                Intent intent = new Intent(this, EditNameActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("key", key);
                intent.putExtras(bundle);
                startActivityForResult(intent, 200);
                break;
            case R.id.open_lock_record:
                startUserLogin(133);
                break;
            case R.id.pattern_setting:
                startUserLogin(134);
                break;
            case R.id.key_manage:
                startUserLogin(1112);
                break;
            case R.id.manager_pw_reset:
                startUserLogin(132);
                break;
            case R.id.lock_info:
                // The timeout is re-armed on every tap. For type 1 it is posted and then
                // immediately removed by startLockInfoActivity.
                mainHandler.removeCallbacks(bleTimeoutRunnable);
                mainHandler.postDelayed(bleTimeoutRunnable, 20000L);
                // device must be non-null here, because it is dereferenced without a check; it
                // comes from loadLockData's database lookup.
                if (device.getDeviceType() == 1) {
                    loadingDialog.dismiss();
                    if (preferences != null) {
                        lockVersion = preferences.getString(key.getAddress(), "");
                    }
                    startLockInfoActivity();
                    return;
                } else if (device.getDeviceType() == 3) {
                    loadingDialog.show();
                }
                // Starts the chain: the reply arrives in onReturnData as command 5, which sets
                // bleVersion.
                requestLockInfoFromBle();

                break;
            case R.id.default_key_toggle:
                setDefaultDevice();
                break;
            default:
                break;
        }
    }

    /**
     * Every protected option first passes UserLoginActivity. The request code is echoed to
     * onActivityResult, which opens the matching screen only on RESULT_OK.
     */
    private void startUserLogin(int reqCode) {
        Intent intent = new Intent(this, UserLoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key", key);
        bundle.putString("title", getTitleFor(reqCode));
        intent.putExtras(bundle);
        startActivityForResult(intent, reqCode);
    }

    /**
     * Only codes 1112, 133, 134 and 132 map to a title. Any other code leaves resId at 0, and
     * getString throws Resources.NotFoundException.
     */
    private String getTitleFor(int reqCode) {
        int resId = 0;
        switch (reqCode) {
            case 1112:
                resId = R.string.key_management;
                break;
            case 133:
                resId = R.string.open_lock_record;
                break;
            case 134:
                resId = R.string.pattern_setting;
                break;
            case 132:
                resId = R.string.manager_pw_reset;
                break;
            default:
                break;
        }
        return getResources().getString(resId);
    }

    /**
     * Replies are dispatched by their "command" extra. The order of the lock-info chain is 5 (BLE
     * version), then 98 for type 3 locks, then 97 (lock version), then 100 (device type), each
     * reply triggering the next request.
     */
    @Override
    protected void onReturnData(Intent intent) {
        super.onReturnData(intent);
        // A missing extra yields -1, which matches no case and is ignored.
        int cmd = intent.getIntExtra("command", -1);
        switch (cmd) {
            case 100: {
                // Only reached after case 97 requests the device type for an enabled key. It leads
                // to the cloud check or, without a network, straight to lock info with
                // upgrade_enable -1.
                if (!deviceTypeReceived) {
                    Logger.debug("LockManagerActivity", "REV_GET_DEVICE_TYPE");
                    byte[] returnBytes = intent.getByteArrayExtra("return_data");
                    // Byte 5 holds the type length and the text starts at byte 6; for example, a
                    // length byte of 4 copies bytes 6 to 9. The length byte is signed, so a value
                    // above 127 would make the array size negative.
                    byte[] typeBytes = new byte[returnBytes[5]];
                    System.arraycopy(returnBytes, 6, typeBytes, 0, returnBytes[5]);
                    this.deviceType = new String(typeBytes);

                    // checkCloudUpgrade sets deviceTypeReceived only after it returns, so any
                    // start of downloads or new screens happens first.
                    if (BleUtils.isNetworkAvailable(this)) {
                        checkCloudUpgrade(deviceType);
                    } else {
                        Toast.makeText(this, R.string.download_updrage_file_failed, Toast.LENGTH_SHORT).show();
                        upgrade_enable = -1;
                        startLockInfoActivity();
                    }
                    deviceTypeReceived = true;
                }
                break;
            }

            case 97: {
                // The parsed lock version is kept for an enabled key. For a disabled key it is
                // overwritten by the stored one, if preferences exist, and info opens without the
                // cloud check.
                if (lockVersionReceived == false) {
                    loadingDialog.dismiss();
                    lockVersion = CommandFactory.parseLockVersion(intent.getByteArrayExtra("return_data"));
                    // Only enabled keys go on to the device-type request and thus to the upgrade
                    // check.
                    if (!key.isEnabled()) {
                        loadingDialog.dismiss();
                        if (preferences != null) {
                            lockVersion = preferences.getString(key.getAddress(), "");
                        }
                        startLockInfoActivity();
                    } else {
                        requestDeviceType();
                    }
                    lockVersionReceived = true;
                }
                break;
            }
            case 98: {
                // Reached only for type 3 locks after the BLE-version reply. Its version text sets
                // lockVersion, and then the standard lock-version request follows.
                if (thirdLockVersionReceived == false) {
                    Logger.debug("LockManagerActivity", "REV_GET_LOCK_VERSION_THIRD_LOCK");

                    byte[] tempBytes = intent.getByteArrayExtra("return_data");
                    // The length byte at index 4 must be at most 27, or the copy into this 27-byte
                    // buffer throws. The text starts at byte 5, and the unused tail is handled by
                    // removeInvalidBytes.
                    byte[] str = new byte[27];
                    // Copies tempBytes[4] bytes starting at offset 5; for example, a length of 20
                    // fills str[0..19] from tempBytes[5..24].
                    System.arraycopy(tempBytes, 5, str, 0, tempBytes[4]);
                    BleUtils.removeInvalidBytes(str);
                    String strtemp = new String(str);
                    lockVersion = strtemp;
                    Logger.debug("LockManagerActivity", "SL lockverstr = " + strtemp);
                    requestLockVersion();
                    thirdLockVersionReceived = true;
                }

                break;
            }
            case 5: {
                // Reached from requestLockInfoFromBle for every device type except 1.
                if (bleVersionReceived == false) {
                    Logger.debug("LockManagerActivity", "CMD_BLE_VERSION");
                    byte[] bytes = intent.getByteArrayExtra("return_data");
                    String str = new String(bytes);
                    // The reply must decode to at least 27 characters, or substring throws
                    // StringIndexOutOfBoundsException.
                    str = str.substring(0, 27);
                    bleVersion = str;
                    Logger.debug("LockManagerActivity", "str = " + str);
                    // Only type 3 continues the BLE chain. Other types open lock info using the
                    // lock version stored in preferences, with no upgrade check, so upgrade_enable
                    // keeps its last value.
                    if (device.getDeviceType() == 3) {
                        requestThirdLockVersion();
                    } else {
                        loadingDialog.dismiss();
                        if (preferences != null) {
                            lockVersion = preferences.getString(key.getAddress(), "");
                        }
                        startLockInfoActivity();
                    }
                    bleVersionReceived = true;
                }
                break;
            }
        }
    }


    /**
     * Queued on the shared BleConnection under id 96. For an enabled key it is marked connected,
     * with type 14 and status 96, matching the other encrypted requests.
     */
    public void requestThirdLockVersion() {
        EncryptCommand command = new EncryptCommand(this, 96, key.getAddress());
        if (key.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) 96);
        }
        command.setName(key.getAddress());
        byte[] bytes = CommandFactory.buildThirdLockVersionRequest();
        command.setPayload(bytes);
        bleClient.queuePacket(command);
    }

    /**
     * Unlike requestThirdLockVersion, it is always marked connected, regardless of
     * key.isEnabled(). Its reply is handled as command 97.
     */
    private void requestLockVersion() {
        EncryptCommand command = new EncryptCommand(this, 99, key.getAddress());
        command.setName(key.getAddress());
        byte[] bytes = CommandFactory.buildLockVersionRequest();
        command.setPayload(bytes);
        command.setConnected(true);
        command.setType((byte) 14);
        command.setStatus((byte) 99);
        bleClient.queuePacket(command);

    }

    /**
     * Sent only from case 97 for an enabled key; its reply comes back as command 100.
     */
    private void requestDeviceType() {
        EncryptCommand command = new EncryptCommand(this, 100, key.getAddress());
        command.setName(key.getAddress());
        command.setPayload(CommandFactory.buildDeviceTypeRequest());
        command.setConnected(true);
        command.setType((byte) 14);
        command.setStatus((byte) 100);
        bleClient.queuePacket(command);
    }


    /**
     * Binds the views and click listeners, and prepares a reusable centered toast whose text
     * unbindDevice sets before showing it.
     */
    private void initViews() {
        loadingDialog = new LoadingDialog(this);
        // Not cancellable, so the flows that show it must dismiss it on every exit; onPause also
        // dismisses it.
        loadingDialog.setCancelable(false);

        lockNameText = (TextView) findViewById(R.id.default_name_text);
        editLockNameLayout = (RelativeLayout) findViewById(R.id.edit_lock_name);
        openLockRecordLayout = (RelativeLayout) findViewById(R.id.open_lock_record);
        recordText = (TextView) findViewById(R.id.record_tv);
        patternText = (TextView) findViewById(R.id.pattern_tv);
        keyManageText = (TextView) findViewById(R.id.key_manage_tv);
        pwResetText = (TextView) findViewById(R.id.manager_pw_reset_tv);
        lockInfoText = (TextView) findViewById(R.id.lock_info_tv);
        shakeToggle = (ToggleButton) findViewById(R.id.shake_toggle);
        defaultKeyToggle = (ToggleButton) findViewById(R.id.default_key_toggle);
        patternSettingLayout = (RelativeLayout) findViewById(R.id.pattern_setting);
        keyManageLayout = (RelativeLayout) findViewById(R.id.key_manage);
        pwResetLayout = (RelativeLayout) findViewById(R.id.manager_pw_reset);
        lockInfoLayout = (RelativeLayout) findViewById(R.id.lock_info);
        unlockButton = (TextView) findViewById(R.id.unlock_btn);

        editLockNameLayout.setOnClickListener(this);
        openLockRecordLayout.setOnClickListener(this);
        patternSettingLayout.setOnClickListener(this);
        keyManageLayout.setOnClickListener(this);
        pwResetLayout.setOnClickListener(this);
        lockInfoLayout.setOnClickListener(this);

        // Behaves the same as onBackPressed, returning position in "position_change".
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("position_change", position);
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });
        // The initial message is replaced by the custom view; unbindDevice sets toastMessageText
        // before each show.
        toast = Toast.makeText(this, R.string.edit_delete_success, Toast.LENGTH_SHORT);
        View view = LayoutInflater.from(this).inflate(R.layout.toast_message, null, false);
        toastMessageText = (TextView) view.findViewById(R.id.toast_message);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        shakeToggle.setOnClickListener(this);
        unlockButton.setOnClickListener(this);
        editLockNameLayout.setOnClickListener(this);
        defaultKeyToggle.setOnClickListener(this);
    }

    /**
     * Does nothing when no key was passed in. In that case bleClient, device and preferences stay
     * null, and onResume would then dereference bleClient.
     */
    private void loadLockData() {
        if (key != null) {
            lockNameText.setText(key.getName());
            position = key.getLevel();
            // The connection is the application-wide BLE manager, so commands queued here share
            // one queue with other screens.
            bleClient = Ble4thApplication.getInstance().getBleManager();
            // Pattern and password-reset rows are shown only for type 3 devices, and key
            // management only for encrypted devices. A device missing from the database leaves the
            // layout defaults.
            device = DeviceDatabase.getInstance().findByMacAddress(key.getAddress());
            if (device != null) {
                defaultKeyToggle.setChecked(device.isDefaultKey());
                shakeToggle.setChecked(device.isShakeToOpen());
                if (device.getDeviceType() == 3) {
                    patternSettingLayout.setVisibility(View.VISIBLE);
                    pwResetLayout.setVisibility(View.VISIBLE);
                } else {
                    patternSettingLayout.setVisibility(View.GONE);
                    pwResetLayout.setVisibility(View.GONE);
                }
                if (device.isEncryption()) {
                    keyManageLayout.setVisibility(View.VISIBLE);
                } else {
                    keyManageLayout.setVisibility(View.GONE);
                }
            }
            // Lock versions are read from this "version" file, keyed by the lock's address, when a
            // BLE reply is not used.
            preferences = getSharedPreferences("version", Context.MODE_PRIVATE);
        }
    }


    /**
     * Reads the key from the launching intent before initViews and loadLockData, because
     * loadLockData needs the key and initViews needs the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_lock_manage);
        BleUtils.setStatusBarColor(this, R.color.color_white);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getIntent() != null) {
            key = getIntent().getParcelableExtra("key");
        }
        initViews();
        loadLockData();
    }


    /**
     * Registered here and unregistered in onPause, so error broadcasts, including the unlock
     * timeout, are handled only while the screen is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bleErrorReceiver = new BleErrorReceiver();
        IntentFilter iFilter = new IntentFilter("com.velvara.bluetoothunlock.action.BLEERROR");
        registerReceiver(bleErrorReceiver, iFilter);
        // Options are enabled only when the shared connection is up and BluetoothLockManager
        // reports the connection for this lock's address. Otherwise they are greyed out and made
        // unclickable.
        if (bleClient.isConnected() && BluetoothLockManager.getInstance()
                .checkAddress(key.getAddress())) {
            setOptionsEnabled();
        } else {
            setOptionsDisabled();
        }
        // Clearing the guards here lets the lock-info chain run again after returning from
        // LockInfoActivity or any other screen.
        bleVersionReceived = false;
        lockVersionReceived = false;
        deviceTypeReceived = false;
        thirdLockVersionReceived = false;
    }


    /**
     * Sent as raw bytes through sendBytes rather than as a queued command. The reply arrives as
     * command 5.
     */
    public void requestLockInfoFromBle() {
        byte[] bytes = CommandFactory.buildBleVersionRequest();
        bleClient.sendBytes(bytes);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the one used by requestStoragePermission. On grant, the download starts after
        // a one-second delay. On denial, lock info opens with upgrade_enable unchanged, which is 0
        // unless an earlier run changed it.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        downloadUpgradeFile();
                    }
                }, 1000);
            } else {
                startLockInfoActivity();
            }
        }
    }

    /**
     * Shows an explanation dialog naming the app, using its label resource, before asking. The
     * system request is made only when the user confirms.
     */
    private void requestStoragePermission() {
        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            String appName = getResources().getString(labelRes);

            storagePermissionDialog = new AddDoorDialog(this, getString(R.string.permission_storage_tips, appName));
            storagePermissionDialog.setSureListener(new MessageDialog.OnSureListener() {
                @Override
                public void onSure() {
                    ActivityCompat.requestPermissions(LockManagerActivity.this, PERMISSIONS_STORAGE, 1);
                }
            });
            storagePermissionDialog.show();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks only WRITE_EXTERNAL_STORAGE; when it is granted, the download starts at once without
     * the dialog.
     */
    public void checkStoragePermission(Activity activity) {
        try {

            int checkSelfPermission = ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
            } else {
                downloadUpgradeFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(bleErrorReceiver);
        loadingDialog.dismiss();
    }

    /**
     * Every branch of the lock-info flow ends here. It cancels the 20-second timeout and passes
     * whatever version fields are set at that moment, which may be null or left over from an
     * earlier run.
     */
    private void startLockInfoActivity() {
        mainHandler.removeCallbacks(bleTimeoutRunnable);
        Intent intent = new Intent(this, LockInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("lock_version", lockVersion);
        bundle.putString("ble_version", bleVersion);
        bundle.putString("target_lock_version", fileLockVersion);
        bundle.putString("target_ble_version", fileBleVersion);
        // These literal keys are the values of upgradeEnableKey and deviceTypeKey, and
        // upgradeFilePathKey is used directly for the package path.
        bundle.putInt("UPGRAGE_ENABLE", upgrade_enable);
        bundle.putString("DEVICE_TYPE", deviceType);
        bundle.putString(upgradeFilePathKey, sdkDirPath + fileName);
        bundle.putParcelable("key", key);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void startResetAdminPwdActivity() {
        Intent intent = new Intent(this, ResetAdminPwdActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key", key);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void startKeyManagePage() {
        Intent intent = new Intent(this, KeyManageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key", key);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void startPatternManage() {
        Intent intent = new Intent(this, PatternManageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key", key);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Toggles this lock's default flag and renumbers keySort for all devices, defaults first.
     * Example: A(0, default), B(1) and C(2, this key). C becomes default and goes to the front of
     * the defaults, giving C=0, A=1 and B=2, and position becomes 0.
     */
    private void setDefaultDevice() {
        ArrayList<DeviceBean> deviceList = DeviceDatabase.getInstance().getAllDevices();
        // Collections.sort is stable, so devices with equal keySort keep the database order.
        Collections.sort(deviceList, new Comparator<DeviceBean>() {
            @Override
            public int compare(DeviceBean o1, DeviceBean o2) {
                if (o1.getKeySort() < o2.getKeySort()) {
                    return -1;
                } else if (o1.getKeySort() == o2.getKeySort()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        // Splitting keeps each group in keySort order, so the renumbering below preserves the
        // relative order within each group.
        ArrayList<DeviceBean> defaultDevices = new ArrayList<DeviceBean>();
        ArrayList<DeviceBean> noDefaultDevices = new ArrayList<DeviceBean>();
        int devicesNum = deviceList.size();
        for (int i = 0; i < devicesNum; i++) {
            DeviceBean tempdevice = deviceList.get(i);
            if (tempdevice.isDefaultKey()) {
                defaultDevices.add(tempdevice);
            } else {
                noDefaultDevices.add(tempdevice);
            }
        }

        // If the address appears more than once, the last match wins, together with its index.
        DeviceBean tempDefaultDevice = null;
        int positionSetDefault = 0;
        int defaultDevicesNum = defaultDevices.size();
        for (int i = 0; i < defaultDevicesNum; i++) {
            if (key.getAddress().equals(defaultDevices.get(i).getMacAddress())) {
                tempDefaultDevice = defaultDevices.get(i);
                positionSetDefault = i;
            }
        }
        // The lock is not yet default, so it is flagged and moved to the head of the defaults.
        // remove(int) drops it by the index found above.
        if (tempDefaultDevice == null) {
            int noDefaultDevicesNum = noDefaultDevices.size();
            for (int i = 0; i < noDefaultDevicesNum; i++) {
                if (key.getAddress().equals(noDefaultDevices.get(i).getMacAddress())) {
                    tempDefaultDevice = noDefaultDevices.get(i);
                    positionSetDefault = i;
                }
            }
            if (tempDefaultDevice != null) {
                tempDefaultDevice.setDefaultKey(true);
                defaultDevices.add(0, tempDefaultDevice);
                noDefaultDevices.remove(positionSetDefault);
            }
        } else {
            // The lock is already default, so it is unflagged and placed at the head of the
            // non-default devices, becoming the first one after all remaining defaults.
            defaultDevices.remove(tempDefaultDevice);
            tempDefaultDevice.setDefaultKey(false);
            noDefaultDevices.add(0, tempDefaultDevice);
        }

        // Every device is written back with a new consecutive keySort. position records this
        // lock's new slot for the result intent.
        int startIndex = 0;
        defaultDevicesNum = defaultDevices.size();
        for (int i = 0; i < defaultDevicesNum; i++) {
            DeviceBean tempDefaultDevice2 = defaultDevices.get(i);
            tempDefaultDevice2.setKeySort(startIndex);
            DeviceDatabase.getInstance().updateDevice(tempDefaultDevice2);
            if (key.getAddress().equals(defaultDevices.get(i).getMacAddress())) {
                position = startIndex;
            }
            startIndex++;
        }

        int noDefaultDevicesNum = noDefaultDevices.size();
        for (int i = 0; i < noDefaultDevicesNum; i++) {
            DeviceBean tempNoDefaultDevice = noDefaultDevices.get(i);
            tempNoDefaultDevice.setKeySort(startIndex);
            DeviceDatabase.getInstance().updateDevice(tempNoDefaultDevice);
            if (key.getAddress().equals(noDefaultDevices.get(i).getMacAddress())) {
                position = startIndex;
            }
            startIndex++;
        }
    }


    /**
     * Flips shake-to-open for the device matching this lock's address and saves it. The sort has
     * no effect on which device is found.
     */
    private void toggleShakeSetting() {
        ArrayList<DeviceBean> deviceList = DeviceDatabase.getInstance().getAllDevices();
        Collections.sort(deviceList, new Comparator<DeviceBean>() {
            @Override
            public int compare(DeviceBean o1, DeviceBean o2) {
                if (o1.getKeySort() < o2.getKeySort()) {
                    return -1;
                } else if (o1.getKeySort() == o2.getKeySort()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        // If several devices share the address, the last one in sorted order is the one changed.
        int deviceNum = deviceList.size();
        DeviceBean tempdevice = null;
        for (int i = 0; i < deviceNum; i++) {
            DeviceBean device = deviceList.get(i);
            if (key.getAddress().equals(device.getMacAddress())) {
                tempdevice = device;
            }
        }

        // Nothing is saved when the lock is absent from the database.
        if (tempdevice != null) {
            boolean isShake = tempdevice.isShakeToOpen();
            if (!isShake) {
                tempdevice.setShakeToOpen(true);
            } else {
                tempdevice.setShakeToOpen(false);
            }
            DeviceDatabase.getInstance().updateDevice(tempdevice);
        }
    }

    private void startRecordActivity() {
        Intent intent = new Intent(this, RecordActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key", key);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The command id is 18 in both branches, and the payload comes from the same builder. Only an
     * enabled key is marked connected, with type 14 and status 18.
     */
    private void showUnlockDialog() {
        unlockDialog = new ToggleConfirmDialog(this, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                loadingDialog.show();
                // 门锁
                EncryptCommand command = new EncryptCommand(LockManagerActivity.this,
                        18, key.getAddress());

                byte[] bytes;
                if (key.isEnabled()) {
                    command.setConnected(true);
                    command.setType((byte) 14);
                    command.setStatus((byte) 18);
                    bytes = CommandFactory.buildUnlockData(LockManagerActivity.this);
                } else {
                    command.setConnected(false);
                    bytes = CommandFactory.buildUnlockData(LockManagerActivity.this);
                }
                command.setPayload(bytes);
                command.setName(key.getAddress());
                bleClient.queuePacket(command);

                // Arms a six-second error broadcast. If the screen is still resumed then,
                // BleErrorReceiver receives error 12 and unbinds the lock, unless unbindDevice has
                // already removed the runnable.
                dismissUnlockDialog();
                mainHandler.removeCallbacks(bleErrorRunnable);
                mainHandler.postDelayed(bleErrorRunnable, 6000);
            }

            @Override
            public void onCancel() {
                dismissUnlockDialog();
            }
        });

        unlockDialog.show();
    }

    /**
     * Safe to call when the dialog was never shown; onConfirm and onCancel both use it.
     */
    private void dismissUnlockDialog() {
        if (unlockDialog != null && unlockDialog.isShowing()) {
            unlockDialog.dismiss();
        }
    }

    /**
     * Greys out and disables the five protected rows; the edit-name, toggle and unlock controls
     * keep working.
     */
    private void setOptionsDisabled() {
        recordText.setTextColor(getResources().getColor(R.color.gray_text));
        patternText.setTextColor(getResources().getColor(R.color.gray_text));
        keyManageText.setTextColor(getResources().getColor(R.color.gray_text));
        pwResetText.setTextColor(getResources().getColor(R.color.gray_text));
        lockInfoText.setTextColor(getResources().getColor(R.color.gray_text));
        openLockRecordLayout.setClickable(false);
        patternSettingLayout.setClickable(false);
        keyManageLayout.setClickable(false);
        pwResetLayout.setClickable(false);
        lockInfoLayout.setClickable(false);
    }

    private void setOptionsEnabled() {
        recordText.setTextColor(getResources().getColor(R.color.colorEditText));
        patternText.setTextColor(getResources().getColor(R.color.colorEditText));
        keyManageText.setTextColor(getResources().getColor(R.color.colorEditText));
        pwResetText.setTextColor(getResources().getColor(R.color.colorEditText));
        lockInfoText.setTextColor(getResources().getColor(R.color.colorEditText));
        openLockRecordLayout.setClickable(true);
        patternSettingLayout.setClickable(true);
        keyManageLayout.setClickable(true);
        pwResetLayout.setClickable(true);
        lockInfoLayout.setClickable(true);
    }

    /**
     * A missing "key_error" extra gives 1, which onStatusChanged ignores.
     */
    @Override
    public void onBroadcast(Intent intent) {
        int error = intent.getIntExtra("key_error", 1);
        this.onStatusChanged(error);
    }

    /**
     * doorConnected mirrors states 2 (connected) and 4 (disconnected); other states leave it
     * unchanged.
     */
    @Override
    public void onStateResult(int state) {
        super.onStateResult(state);

        switch (state) {
            case 2:
                Logger.info("LockManagerActivity", "Open Door connected");
                doorConnected = true;
                Logger.debug("LockManagerActivity", "Open --------->open test BT_STATE_CONNECTED can click state");
                break;

            case 4:
                Logger.info("LockManagerActivity", "Open Door disconnected");
                doorConnected = false;
                break;
        }
    }

    /**
     * Statuses 4 and 6 push a NullCommand with id 3 into the connection through receivePacket, but
     * status 4 does so only while the app is in the foreground. Statuses 5 and 8 enable the
     * options, 9 disables them, and all others are ignored.
     */
    @Override
    public void onStatusChanged(int status) {
        NullCommand command;
        switch (status) {
            case 4:
                if (!Ble4thApplication.isAppInBackground(this)) {
                    command = new NullCommand(this, 3, getLockAddress());
                } else {
                    return;
                }
                break;
            case 5:
            case 8:
                setOptionsEnabled();
                return;
            case 6:
                command = new NullCommand(this,
                        3, getLockAddress());
                break;
            case 9:
                setOptionsDisabled();
                return;
            default:
                return;
        }
        // Reached only from cases 4 and 6, which are the ones that set command.
        command.setName(key.getAddress());
        bleClient.receivePacket(command);
    }

    /**
     * Only RESULT_OK continues. Each request code opens its screen after login, and code 200
     * copies the edited name into both the label and the key.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 200:
                    String name = data.getStringExtra("name");
                    lockNameText.setText(name);
                    key.setName(name);
                    break;
                case 133:
                    startRecordActivity();
                    break;
                case 134:
                    startPatternManage();
                    break;
                case 1112:
                    // A key returned by the login screen takes priority. Without one, key
                    // management opens with this screen's own key; both open the same
                    // KeyManageActivity.
                    KeyBean keyBean = data.getExtras().getParcelable("key");
                    if (keyBean != null) {
                        startKeyManage(keyBean);
                    } else {
                        startKeyManagePage();
                    }
                    break;
                case 132:
                    startResetAdminPwdActivity();
                    break;
            }
        }
    }

    private String getLockAddress() {
        return key.getAddress();
    }

    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);
        if (intent.hasExtra("command")) {
            int command = intent.getIntExtra("command", 0);
            // Commands 2 and 18 from the user-manager channel both unbind this lock.
            if (command == 2 || command == 18) {
                unbindDevice();
            }
        }
    }

    /**
     * Removes this lock from the app. It cancels the pending unlock error, sends a NullCommand
     * with id 3, clears the stored original key, and deletes the database row. Only a successful
     * delete calls bond and finishes with result 112.
     */
    private void unbindDevice() {
        loadingDialog.dismiss();
        // Stops a pending unlock timeout from broadcasting again and re-entering this method.
        mainHandler.removeCallbacks(bleErrorRunnable);
        NullCommand command =
                new NullCommand(this, 3, key.getAddress());
        command.setName(key.getAddress());
        bleClient.receivePacket(command);

        DeviceBean device = DeviceDatabase.getInstance().findByMacAddress(key.getAddress());
        // The preference is cleared before the delete and whatever its result.
        clearOriginKey(key.getAddress());
        // device may be null if the address is not in the database; the result of deleteDevice
        // decides which message is shown.
        if (DeviceDatabase.getInstance().deleteDevice(device)) {
            toastMessageText.setText(R.string.unbind_succcess);
            bleClient.bond(key.getAddress());
            // Finishing is posted to the main handler so that the toast below is shown first.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setResult(112);
                    finish();
                }
            });

        } else {
            toastMessageText.setText(R.string.unbind_failed);
        }
        toast.show();
    }


    /**
     * postfix is the device type from the command-100 reply. The SDK call is synchronous, and
     * every path either opens lock info or starts the permission and download chain.
     */
    public void checkCloudUpgrade(String postfix) {
        // A lock that gave no version has nothing to check: its info opens as after a failed check.
        if (lockVersion == null || lockVersion.equals("")) {
            loadingDialog.dismiss();
            upgrade_enable = -1;
            startLockInfoActivity();
            return;
        }
        // The vendor, standard, serial, language and tag fields are fixed values sent with every
        // check.
        NET_IN_CLOUD_UPGRADER_CHECK stIn = new NET_IN_CLOUD_UPGRADER_CHECK();
        stIn.emVendor = 2;
        stIn.emStandard = 1;

        Logger.debug("LockManagerActivity", "stIn.emVendor = " + stIn.emVendor);
        Logger.debug("LockManagerActivity", "stIn.emStandard = " + stIn.emStandard);

        SimpleDateFormat dft = new SimpleDateFormat("yyyyMMdd");
        // Takes the last eight characters as a yyyyMMdd date, so a version shorter than eight
        // characters throws StringIndexOutOfBoundsException. A parse failure is only logged, and
        // the build fields keep their defaults.
        String time = lockVersion.substring(lockVersion.length() - 8, lockVersion.length());
        try {
            Date date = dft.parse(time);
            Calendar mCal = Calendar.getInstance();
            mCal.setTime(date);
            mCal.set(Calendar.DATE, mCal.get(Calendar.DATE) - 1);
            String newTime = dft.format(mCal.getTime());
            Logger.debug("LockManagerActivity", "newtime = " + newTime);
            stIn.stuBuild.dwYear = 2018;
            stIn.stuBuild.dwMonth = 10;
            stIn.stuBuild.dwDay = 16;
            long hourLong = Long.parseLong(newTime.substring(6, 8));
            stIn.stuBuild.dwHour = 11;
            stIn.stuBuild.dwMinute = 0;
            stIn.stuBuild.dwSecond = 0;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // BleUtils.isFormalEnvironment chooses between two upgrade servers.
        String url = "";
        if (BleUtils.isFormalEnvironment(this)) {
            url = "https://primary.upgrade.example:443";
        } else {
            url = "https://secondary.upgrade.example:443";
        }

        // Each string is copied into a fixed SDK byte array without a length check, so a string
        // longer than its array throws.
        System.arraycopy(url.getBytes(), 0, stIn.szUrl, 0, url.getBytes().length);
        Logger.debug("LockManagerActivity", "url = " + url);

        Logger.debug("LockManagerActivity", "devicetype = " + postfix);
        System.arraycopy(postfix.getBytes(), 0, stIn.szSerial, 0, postfix.getBytes().length);

        System.arraycopy(lockVersion.getBytes(), 0, stIn.szSWVersion, 0, lockVersion.getBytes().length);
        Logger.debug("LockManagerActivity", "lockverstr = " + lockVersion);

        String sn = "JJDHHUW122";
        System.arraycopy(sn.getBytes(), 0, stIn.szSN, 0, sn.getBytes().length);

        System.arraycopy("Chn".getBytes(), 0, stIn.szLanguage, 0, "Chn".getBytes().length);
        System.arraycopy("custom:00010".getBytes(), 0, stIn.szTag1, 0, "custom:00010".getBytes().length);
        Logger.debug("LockManagerActivity", "upgrade prepare to start");
        NET_OUT_CLOUD_UPGRADER_CHECK stOut = new NET_OUT_CLOUD_UPGRADER_CHECK();
        // The call waits with a timeout of 3000. Only a true result fills stOut; false leads to
        // upgrade_enable -1.
        boolean bRet = INetSDK.CloudUpgraderCheck(stIn, stOut, 3000);
        if (bRet) {
            // The trim removes the zero padding left from the fixed-size SDK buffers.
            packageUrl = new String(stOut.szPackageUrl).trim();
            String version = new String(stOut.szVersion).trim();

            if (packageUrl != null && !packageUrl.equals("") && packageUrl.length() > 0) {
                // The file name becomes everything after the last slash; for example,
                // "a/b/pkg.bin" gives "pkg.bin". With no slash, the index is -1 and the whole
                // string is used.
                int index = packageUrl.lastIndexOf("/");
                fileName = packageUrl.substring(index + 1, packageUrl.length());
            }

            Logger.debug("LockManagerActivity", "是否有可升级软件：" + stOut.bHasNewVersion);
            Logger.debug("LockManagerActivity", "版本信息：" + version);
            Logger.debug("LockManagerActivity", "提醒设备升级的提示信息：" + (new String(stOut.szAttention).trim()));
            Logger.debug("LockManagerActivity", "升级包ID：" + (new String(stOut.szPackageId).trim()));
            Logger.debug("LockManagerActivity", "设备升级包的URL：" + packageUrl);

            // With a new version, the flow continues through checkStoragePermission and ends in
            // checkUpgradeFile or one of its failure branches. This method then returns without
            // opening lock info itself.
            if (stOut.bHasNewVersion) {
                checkStoragePermission(this);
                return;
            } else {
                loadingDialog.dismiss();
                upgrade_enable = 0;
            }
        } else {
            Logger.debug("LockManagerActivity", "检查云端是否有可升级软件， 失败");
            Logger.debug("LockManagerActivity", "errorcode = " + INetSDK.GetLastError());
            // A failed check is reported as -1, the same as having no network.
            loadingDialog.dismiss();
            upgrade_enable = -1;
        }

        // Reached when there is no new version (0) or when the check fails (-1).
        startLockInfoActivity();
    }

    /**
     * Both the lock and BLE versions must be non-null and non-empty before the info screen is
     * opened from checkUpgradeFile.
     */
    public boolean hasVersionInfo() {
        if (lockVersion == null || lockVersion.equals("") || bleVersion == null || bleVersion.equals("")) {
            return false;
        }

        return true;
    }

    /**
     * Starts an asynchronous SDK download of packageUrl into sdkDirPath plus fileName. Completion
     * arrives through CloudUpgradeCallback, and an immediate failure opens lock info with -1.
     */
    public void downloadUpgradeFile() {
        NET_IN_CLOUD_UPGRADER_DOWN stIn = new NET_IN_CLOUD_UPGRADER_DOWN();
        // Without a package URL there is nothing to fetch, so info opens with upgrade_enable 0.
        if (packageUrl != null && packageUrl.length() != 0) {

            System.arraycopy(packageUrl.getBytes(), 0, stIn.szPackageUrl, 0, packageUrl.getBytes().length);

            File path = new File(sdkDirPath);
            if (!path.exists()) {
                try {
                    // If the directory cannot be created, the method returns without dismissing
                    // the loading dialog or opening lock info.
                    if (!path.mkdirs()) {
                        Logger.debug("LockManagerActivity", "App can't create path /mnt/sdcard/NetSDK/");
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String str = sdkDirPath + fileName;
            File checkFile = new File(str);
            // Any earlier file with this name is removed first, so checkUpgradeFile reads only
            // what this download writes.
            if (checkFile.exists()) {
                checkFile.delete();
            }
            System.arraycopy(str.getBytes(), 0, stIn.szSaveFile, 0, str.getBytes().length);
            // create replaces the static listener, so only the most recent download's completion
            // reaches downloadHandler.
            stIn.pfProcessCallback = CloudUpgradeCallback.create(new DownloadListener() {
                @Override
                public void onDownloadFinished() {
                    Message msg = downloadHandler.obtainMessage();
                    msg.what = MSG_DOWNLOAD_PROGRESS;
                    downloadHandler.sendMessage(msg);
                }
            });
            NET_OUT_CLOUD_UPGRADER_DOWN stOut = new NET_OUT_CLOUD_UPGRADER_DOWN();
            // A session of 0 means the download did not start.
            Long session = INetSDK.CloudUpgraderDownLoad(stIn, stOut);
            // Not yet finished on success; the lock-info screen opens later from checkUpgradeFile.
            if (session != 0) {
                Logger.debug("LockManagerActivity", "云下载升级软件, 成功");
            } else {
                Logger.debug("LockManagerActivity", "云下载升级软件， 失败");
                loadingDialog.dismiss();
                upgrade_enable = -1;
                startLockInfoActivity();
            }
        } else {
            // Reached when the check reported a new version but gave no URL.
            loadingDialog.dismiss();
            upgrade_enable = 0;
            startLockInfoActivity();
        }
    }

    /**
     * Reads the downloaded package, extracts its two version strings, and compares them with the
     * lock's to set upgrade_enable. An empty fileName returns without opening anything.
     */
    private void checkUpgradeFile() {
        if (fileName != null) {
            // Unlike the failure paths elsewhere, this return leaves the loading dialog showing.
            if (fileName.length() == 0) {
                return;
            }
            File file = new File(sdkDirPath + fileName);
            try (InputStream ins = new FileInputStream(file)) {

                // The buffer is sized by available(), and readFully then fills exactly that many
                // bytes; a read failure is only logged and leaves fileBytes as before.
                fileBytes = new byte[ins.available()];
                new DataInputStream(ins).readFully(fileBytes);
                List<Byte> sourceBytes = new ArrayList<Byte>();
                for (int i = 0; i < fileBytes.length; i++) {
                    sourceBytes.add(fileBytes[i]);
                }
                // fileSize equals fileBytes.length; the Byte list only counts the bytes.
                fileSize = sourceBytes.size();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // the BLE and lock version strings sit at fixed offsets in the upgrade file
            if (fileBytes != null && fileBytes.length > 131498) {
                // The file must be longer than 131498 bytes because the lock version's 30 bytes
                // end exactly there (131468 + 30).
                byte[] temp = new byte[30];
                // The 30 bytes at offset 396 become the BLE version; those at 131468 become the
                // lock version.
                System.arraycopy(fileBytes, 396, temp, 0, 30);

                byte[] temp2 = new byte[30];
                System.arraycopy(fileBytes, 131468, temp2, 0, 30);

                String str = new String(temp2);
                String strver = new String(temp);
                // Both raw strings pass through BleUtils.convertDateToCompact so they can be
                // compared with the versions read from the lock.
                fileLockVersion = BleUtils.convertDateToCompact(str);
                fileBleVersion = BleUtils.convertDateToCompact(strver);
                Logger.debug("LockManagerActivity", "lockverFromFileStr = " + fileLockVersion + "   lockver = " + lockVersion);
                Logger.debug("LockManagerActivity", "bleverFromFileStr = " + fileBleVersion + "   bleversion = " + bleVersion);

                loadingDialog.dismiss();
                // Comparisons are exact string matches.
                boolean isLockVerLatest = false;
                boolean isBleVerLatest = false;
                // Without a file lock version or both device versions, the comparison is skipped
                // and the code below sets upgrade_enable to 0.
                if (!fileLockVersion.equals("") && lockVersion != null && !lockVersion.equals("") && bleVersion != null && !bleVersion.equals("")) {
                    if (fileLockVersion.equals(lockVersion)) {
                        isLockVerLatest = true;
                    } else {
                        isLockVerLatest = false;
                    }

                    if (fileBleVersion.equals(bleVersion)) {
                        isBleVerLatest = true;
                    } else {
                        isBleVerLatest = false;
                    }

                    // For example, a matching lock version and a differing BLE version give 3. A
                    // differing lock version with a matching BLE version gives 2, and both
                    // differing gives 1.
                    if (isLockVerLatest && isBleVerLatest) {
                        upgrade_enable = 0;
                    } else {
                        if (isLockVerLatest) {
                            upgrade_enable = 3;
                        } else if (isBleVerLatest) {
                            upgrade_enable = 2;
                        } else {
                            upgrade_enable = 1;
                        }
                    }
                    Logger.debug("LockManagerActivity", "upgrage_enable = " + upgrade_enable);
                    // Only a toast is shown when a version is missing, and lock info does not
                    // open.
                    if (hasVersionInfo()) {
                        startLockInfoActivity();
                    } else {
                        Toast.makeText(this, R.string.get_version_failed, Toast.LENGTH_SHORT).show();
                    }

                    return;
                }
            }
            // Reached when the file was too short, could not be read, or the versions were
            // incomplete, so no upgrade is offered.
            upgrade_enable = 0;
            if (hasVersionInfo()) {
                startLockInfoActivity();
            } else {
                Toast.makeText(this, R.string.get_version_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Implemented inline in downloadUpgradeFile to post MSG_DOWNLOAD_PROGRESS to downloadHandler.
     */
    public interface DownloadListener {
        void onDownloadFinished();
    }


    /**
     * Registered from onResume to onPause. Only error 12, which bleErrorRunnable sends, leads to
     * unbindDevice; all other codes are ignored.
     */
    private class BleErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int error = intent.getIntExtra("key_error", -1);
            switch (error) {
                case 12:
                    break;
                default:
                    return;
            }
            unbindDevice();
        }
    }

    /**
     * Adapts the SDK download progress callback to DownloadListener. The listener is static, so it
     * belongs to whichever create call came last.
     */
    public static class CloudUpgradeCallback implements CB_fCloudDownload_Process_callback {
        /**
         * Shared by every instance; overwritten by each create call.
         */
        private static DownloadListener listener;
        private static CloudUpgradeCallback instance = null;

        private CloudUpgradeCallback() {
        }

        /**
         * Each call builds a fresh instance and replaces both static fields.
         */
        public static CloudUpgradeCallback create(DownloadListener listener) {
            instance = new CloudUpgradeCallback();
            CloudUpgradeCallback.listener = listener;
            return instance;
        }

        /**
         * Completion is taken to be status 1 with downloadsize 100; every other report is only
         * logged.
         */
        @Override
        public void invoke(final long session, final int status, double totalsize, final int downloadsize) {
            Logger.debug("LockManagerActivity", status + " / " + totalsize + " /  " + downloadsize);
            // The stop call runs on its own thread rather than inside the SDK's callback.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (status == 1 && downloadsize == 100) {
                        INetSDK.CloudUpgraderStop(session);
                    }
                }
            }).start();

            // The listener is called directly on the callback thread; downloadHandler then moves
            // the work onto its own looper.
            if (status == 1 && downloadsize == 100) {
                listener.onDownloadFinished();
            }
        }
    }

}
