/*
 * Shows a lock's firmware and BLE version strings and runs an over-the-air firmware upgrade for
 * devices of type 3. A tap on the upgrade button asks the cloud upgrade SDK whether a newer
 * package exists and downloads it once storage permission is granted. loadFirmwareFile then reads
 * the version strings embedded in the image and sets upgrade_enable, which decides whether the
 * whole image, its first part or its second part is sent. When the lock reports an unlock or
 * timeout through onReturnData, sendUpgradeFile queues a start packet. The lock's replies 113, 115
 * and 117 arrive in handleUserManagerIntent, which sends each next block, advances the progress
 * dialog and reports the result; fields such as fileSize, lockStatus, connectionResult and
 * waitingForDownload are shared across these callbacks, so their order matters.
 */
package com.velvara.bluetoothunlock.Setting;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.company.NetSDK.CB_fCloudDownload_Process_callback;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_IN_CLOUD_UPGRADER_CHECK;
import com.company.NetSDK.NET_IN_CLOUD_UPGRADER_DOWN;
import com.company.NetSDK.NET_OUT_CLOUD_UPGRADER_CHECK;
import com.company.NetSDK.NET_OUT_CLOUD_UPGRADER_DOWN;
import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Main.command.DecryptCommand;
import com.velvara.bluetoothunlock.Main.command.EncryptCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.Manager.bluetooth.BluetoothLockManager;
import com.velvara.bluetoothunlock.Manager.ble.BleConnection;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.LongPressHelper;
import com.velvara.bluetoothunlock.Utils.Logger;
import com.velvara.bluetoothunlock.Widget.AddDoorDialog;
import com.velvara.bluetoothunlock.Widget.ConfirmDialog;
import com.velvara.bluetoothunlock.Widget.DownloadProgressDialog;
import com.velvara.bluetoothunlock.Widget.LoadingDialog;
import com.velvara.bluetoothunlock.Widget.MessageDialog;
import com.velvara.bluetoothunlock.Widget.OfflineHintDialog;
import com.velvara.bluetoothunlock.Widget.UpgradeConfirmDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The reply handlers read fields that earlier steps set. A block can only be built after
 * sendUpgradeFile has filled fileBytes and the part arrays, and only while upgrade_enable is 1, 2
 * or 3.
 */
public class LockInfoActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "LockInfoActivity";
    private KeyBean keyBean;
    private DeviceBean deviceBean;
    private ImageView backButton;
    private TextView newPointView, upgradeButton;
    private RelativeLayout upgradeRow;
    public UpgradeConfirmDialog upgradeConfirmDialog;
    /**
     * Holds the whole downloaded image. loadFirmwareFile fills it to read the embedded versions,
     * and sendUpgradeFile reads the file again before splitting it.
     */
    private byte[] fileBytes;//升级文件中的字节数组
    /**
     * firstPartBytes gets bytes 0 to firstPartSize - 1 and secondPartBytes gets the rest. With
     * upgrade_enable 3 only the first part is sent, and with 2 only the second.
     */
    private byte[] firstPartBytes;
    private byte[] secondPartBytes;
    private BleConnection bleConnection;
    private DownloadProgressDialog downloadDialog;
    private AddDoorDialog addDoorDialog;
    private long lastUpdateTime = 0;
    /**
     * Byte 7 of the 113 reply, read unsigned (0 to 255). The 115 handler compares the bytes still
     * to send against it to choose between the with-status and plain block builders, and the
     * with-status builders pass it on in the payload.
     */
    private int lockStatus = 0;
    private Context context;
    private LoadingDialog loadingDialog;
    /**
     * Request code 1 is used when asking before a download and code 2 before sending the file.
     * onRequestPermissionsResult only checks the first result, which is write access.
     */
    private static String[] PERMISSIONS = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * Holds the whole image length after loadFirmwareFile, then sendUpgradeFile replaces it with
     * the length of the part actually sent. The 115 handler measures progress and remaining bytes
     * against that value, and zero suppresses the progress dialog.
     */
    private long fileSize = 0;//升级文件大小
    private OfflineHintDialog offlineDialog;
    /**
     * Comes from the starting intent. The download is saved to this path, and both
     * loadFirmwareFile and sendUpgradeFile read from it.
     */
    private String upgradeFilePath = "";
    /**
     * -1 means unknown (no cloud check yet, or it failed) and 0 means up to date. 1 means both
     * lock and BLE versions differ and the whole image is sent; 2 means only the lock version
     * differs and the second part is sent; 3 means only the BLE version differs and the first part
     * is sent. The block builders return without queuing anything for -1 and 0.
     */
    private int upgrade_enable = -1;
    private TextView lockVerTextView, bleVerTextView;
    private final String upgradeEnableKey = "UPGRAGE_ENABLE";
    private final String upgradeFilePathKey = "UPGRADE_FILE_PATH";
    private final String packageVersionKey = "PACKAGE_VERSION";
    private final String deviceTypeKey = "DEVICE_TYPE";
    private String deviceType;
    private String lockver, bleversion;
    private String packageUrl;
    /**
     * onReturnData sets 1 on an unlock result, and 2 on a timeout result when it is not already 1.
     * The reply handlers use DecryptCommand unless this is 2 or the platform is below Lollipop, in
     * which case EncryptCommand is used.
     */
    private int connectionResult = 0;//0初始化，1.立即连接，2蓝牙连接
    /**
     * Set when the user cancels the progress dialog. While it is true, 113 and 115 replies send no
     * further blocks, and a 117 reply only ends the wait with an error toast. It is reset when a
     * new upgrade is confirmed.
     */
    private boolean waitingForDownload = false;//是否等待蓝牙和门锁下载
    private String lockverFromFile, bleVerFromFile;
    /**
     * The image is split at 131072 bytes. The BLE version is read at offset 396 and the lock
     * version at 131468, which is 131072 + 396, so each version lies at the same offset inside its
     * own part.
     */
    private final int firstPartSize = 131072;
    /**
     * Carries the 8-second block watchdog and the 10-second cancel timer. onDestroy and a 117
     * reply after a cancel clear everything queued on it.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by a 117 success reply and cleared on confirm. It is read only when a failure reply
     * arrives, to pick which error toast to show.
     */
    private boolean upgradeSucceeded = false;
    /**
     * Message code that the download-complete listener posts to downloadHandler.
     */
    public final int DOWNLOAD_DONE = 121212;
    ImageView logo;
    /**
     * Replaced by the last path segment of the package URL after a successful cloud check.
     * loadFirmwareFile returns early when it is empty.
     */
    String UpgradeFileName = "UpgradeASL72.bin";

    /**
     * Reads the key and version extras and fills the version labels. It must run after initViews
     * because it writes to those text views. It expects getExtras() to return a bundle and a
     * DeviceBean to exist for the key's address, because updateUpgradeRow dereferences that bean.
     */
    private void loadIntentData() {
        if (getIntent() != null) {
            keyBean = getIntent().getExtras().getParcelable("key");
            deviceBean = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
            upgradeFilePath = getIntent().getExtras().getString(upgradeFilePathKey);
            upgrade_enable = getIntent().getExtras().getInt(upgradeEnableKey, -1);
            lockver = getIntent().getExtras().getString("lock_version");
            bleversion = getIntent().getExtras().getString("ble_version");
            deviceType = getIntent().getExtras().getString(deviceTypeKey);
            lockverFromFile = getIntent().getExtras().getString("target_lock_version");
            bleVerFromFile = getIntent().getExtras().getString("target_ble_version");
            Resources bleRes = getResources();
            String bleStr = bleRes.getString(R.string.ble_lock_version);
            // A missing, empty or literal "null" BLE version hides its label, so the prefix is
            // never shown alone.
            if (bleversion == null || bleversion.equals("null") || bleversion.equals("")) {
                bleVerTextView.setVisibility(View.GONE);
            } else {
                bleVerTextView.setVisibility(View.VISIBLE);
                bleVerTextView.setText(bleStr + bleversion);
            }
            Resources res = getResources();
            String str = res.getString(R.string.lock_version);
            if (lockver == null || lockver.equals("null") || lockver.equals("")) {
                lockVerTextView.setVisibility(View.GONE);
            } else {
                lockVerTextView.setVisibility(View.VISIBLE);
                // In the formal environment the lock version is shown whole; otherwise its first
                // character is dropped. For example, "A20190101" is shown as "20190101".
                if (BleUtils.isFormalEnvironment(LockInfoActivity.this)) {
                    lockVerTextView.setText(str + lockver);
                } else {
                    String lockVerText = lockver.substring(1, lockver.length());
                    lockVerTextView.setText(str + lockVerText);
                }
            }
            updateUpgradeRow();
        }
        // Every command sender in this activity queues its packets on this shared connection.
        bleConnection = Ble4thApplication.getInstance().getBleManager();
    }

    /**
     * Only device type 3 gets the upgrade row. All other types hide it and cannot reach the
     * upgrade flow from this screen.
     */
    private void updateUpgradeRow() {
        if (deviceBean.getDeviceType() == 3) {
            upgradeRow.setVisibility(View.VISIBLE);
            updateUpgradeButton();
        } else {
            upgradeRow.setVisibility(View.GONE);
        }
    }

    /**
     * Draws the row from upgrade_enable. -1 shows a refresh icon so a tap starts the cloud check,
     * 0 shows the latest-version text, and 1 to 3 show the new-version dot and arrow. Only the
     * last case keeps the row clickable; the button listener set in initViews stays in every
     * state, and onClick decides what a tap does.
     */
    private void updateUpgradeButton() {
        if (upgrade_enable == -1) {
            newPointView.setVisibility(View.GONE);
            upgradeButton.setText(getResources().getString(R.string.not_get_new_version));
            Drawable drawable = getResources().getDrawable(R.drawable.refresh_right);
            upgradeButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            //无法检查是否有新版本，不可升级
        } else if (upgrade_enable == 0) {
            newPointView.setVisibility(View.GONE);
            upgradeButton.setText(getResources().getString(R.string.current_version_latest));
            upgradeButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            //查找到新版本，用户可主动点击升级
            newPointView.setVisibility(View.VISIBLE);
            upgradeButton.setText(R.string.enable_upgrade);
            Drawable drawable = getResources().getDrawable(R.drawable.arraw_right);
            upgradeButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            upgradeRow.setOnClickListener(this);
            upgradeButton.setOnClickListener(this);
            return;
        }
        upgradeRow.setOnClickListener(null);
    }

    /**
     * Binds the views and builds the dialogs. loadIntentData and the reply handlers use these
     * fields, so this must run first.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        logo = (ImageView) findViewById(R.id.logo);
        // Holding the logo for 3000 ms flips the formal/test environment flag. That flag selects
        // the upgrade server in checkCloudUpgrade and controls how the lock version is displayed.
        LongPressHelper.attach(new Handler(), logo, 3000, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean isFormal = BleUtils.isFormalEnvironment(LockInfoActivity.this);
                BleUtils.setFormalEnvironment(LockInfoActivity.this, !isFormal);
                Resources res = getResources();
                String str = res.getString(R.string.lock_version);
                if (lockver == null || lockver.equals("null") || lockver.equals("")) {
                    return true;
                }
                // isFormal holds the value from before the flip, so !isFormal means the app is now
                // formal and the full version is shown. Otherwise the first character is dropped,
                // the same as in loadIntentData.
                if (!isFormal) {
                    lockVerTextView.setText(str + lockver);
                } else {
                    String lockVerText = lockver.substring(1, lockver.length());
                    lockVerTextView.setText(str + lockVerText);
                }
                return true;
            }
        });
        newPointView = (TextView) findViewById(R.id.new_point);
        upgradeButton = (TextView) findViewById(R.id.update_btn);
        upgradeButton.setOnClickListener(this);
        upgradeRow = (RelativeLayout) findViewById(R.id.long_period_rl);
        upgradeRow.setOnClickListener(this);
        lockVerTextView = (TextView) findViewById(R.id.lock_version);
        bleVerTextView = (TextView) findViewById(R.id.ble_version);
        downloadDialog = new DownloadProgressDialog(LockInfoActivity.this);
        // Cancelling the progress dialog sends 116, stops further blocks through
        // waitingForDownload, and waits for the lock's 117 reply. If no reply arrives within 10000
        // ms, the loading dialog closes with an error toast; a 117 reply clears that timer first.
        downloadDialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendStatusCommand(116);
                waitingForDownload = true;
                loadingDialog.show();
                if (downloadDialog != null) {
                    downloadDialog.dismiss();
                }
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        Toast.makeText(LockInfoActivity.this, R.string.error_download, Toast.LENGTH_SHORT).show();
                    }
                }, 10000);
            }
        });

        loadingDialog = new LoadingDialog(LockInfoActivity.this);
        // Cancelable, so the user can leave the wait before the 10-second timer fires.
        loadingDialog.setCancelable(true);
    }

    /**
     * 弹出存储权限说明对话框，确认后申请权限
     */
    private void requestStoragePermission() {
        // The app name inside the tip comes from the package's label resource. If the package
        // lookup fails, only the stack trace is printed and no dialog is shown.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            int labelRes = info.applicationInfo.labelRes;
            String appName = getResources().getString(labelRes);

            addDoorDialog = new AddDoorDialog(this,
                    getString(R.string.permission_storage_tips, appName));
            addDoorDialog.setSureListener(new MessageDialog.OnSureListener() {
                @Override
                public void onSure() {
                    // Request code 1 routes a grant to downloadCloudFile in
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(LockInfoActivity.this,
                            PERMISSIONS, 1);
                }
            });
            addDoorDialog.show();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on downloadHandler after a download finishes. It reads the image, pulls out both
     * 30-byte version strings, compares them with the versions the lock reported, sets
     * upgrade_enable and redraws the row. Every early exit sets upgrade_enable to 0, and a
     * version-failure toast appears when the lock's versions are unknown.
     */
    private void loadFirmwareFile() {
        byte[] lockVerBuffer = new byte[30];
        byte[] bleVerBuffer = new byte[30];
        if (UpgradeFileName == null || UpgradeFileName.length() == 0) {
            return;
        }
        File fileToUpload = new File(upgradeFilePath);
        try (InputStream stream = new FileInputStream(fileToUpload)) {
            fileBytes = new byte[stream.available()];
            stream.read(fileBytes);
            List<Byte> mList = new ArrayList<>();
            // Counting through the list yields fileBytes.length, so fileSize is set to the whole
            // image length here.
            for (int i = 0; i < fileBytes.length; i++) {
                mList.add(fileBytes[i]);
            }
            fileSize = mList.size();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The image must be longer than 131498 bytes so that the 30-byte read at 131468 fits. A
        // missing or shorter file counts as nothing to upgrade.
        if (fileBytes == null || !(fileBytes.length > 131468 + 30)) {
            upgrade_enable = 0;
            if (hasVersionInfo()) {
                updateUpgradeRow();
            } else {
                Toast.makeText(LockInfoActivity.this, R.string.get_version_failed, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        System.arraycopy(fileBytes, 396, bleVerBuffer, 0, 30);
        System.arraycopy(fileBytes, 131468, lockVerBuffer, 0, 30);
        // The buffers are decoded with the platform charset, then convertDateToCompact turns them
        // into strings that are compared directly with lockver and bleversion.
        String lockverStr = new String(lockVerBuffer);
        String bleverStr = new String(bleVerBuffer);
        lockverFromFile = BleUtils.convertDateToCompact(lockverStr);
        bleVerFromFile = BleUtils.convertDateToCompact(bleverStr);
        Logger.log(TAG, "lockverFromFileStr = " + lockverFromFile + "   lockver = " + lockver);
        Logger.log(TAG, "bleverFromFileStr = " + bleVerFromFile + "   bleversion = " + bleversion);
        // An empty parsed lock version, or unknown lock or BLE versions, leaves nothing to
        // compare, so the upgrade is treated as unavailable.
        if (lockverFromFile.equals("") || lockver == null || lockver.equals("") || bleversion == null || bleversion.equals("")) {
            upgrade_enable = 0;
            if (hasVersionInfo()) {
                updateUpgradeRow();
            } else {
                Toast.makeText(LockInfoActivity.this, R.string.get_version_failed, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        boolean lockUpToDate = lockverFromFile.equals(lockver);
        boolean bleUpToDate = bleVerFromFile.equals(bleversion);
        if (lockUpToDate && bleUpToDate) {
            upgrade_enable = 0;//蓝牙和锁版本一致，不需要升级
        } else {
            // If the lock versions match but the BLE versions differ, the result is 3 (first
            // part). If the BLE versions match but the lock versions differ, the result is 2
            // (second part). If both differ, the result is 1 (whole image).
            upgrade_enable = lockUpToDate ? 3 : bleUpToDate ? 2 : 1;
        }
        Logger.log(TAG, "upgrage_enable = " + upgrade_enable);
        if (hasVersionInfo()) {
            updateUpgradeRow();
        } else {
            Toast.makeText(LockInfoActivity.this, R.string.get_version_failed, Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * 弹出离线对话框
     */
    public void showOfflineDialog() {
        // setCancelable(false) keeps back presses and outside taps from closing the hint.
        offlineDialog = new OfflineHintDialog(this);
        offlineDialog.setCancelable(false);
        offlineDialog.show();
    }

    /**
     * 发送带设备状态的升级包
     */
    public void sendEncryptedBlockWithStatus(int command, long offset) {
        // Builds one block of the selected part at offset, with lockStatus attached, and queues it
        // encrypted. The reply handlers use it below Lollipop or when connectionResult is 2.
        EncryptCommand mCommand = new EncryptCommand(this, command, keyBean.getAddress());
        mCommand.setConnected(true);
        mCommand.setType((byte) 14);
        mCommand.setStatus((byte) command);
        mCommand.setName(keyBean.getAddress());
        byte[] packetData;
        // The part chosen here must match the part whose length sendUpgradeFile stored in
        // fileSize, because the 115 handler computes the remaining bytes from that length.
        if (upgrade_enable == 1) {
            packetData = fileBytes;
        } else if (upgrade_enable == 3) {
            packetData = firstPartBytes;
        } else if (upgrade_enable == 2) {
            packetData = secondPartBytes;
        } else {
            return;
        }
        mCommand.setPayload(CommandFactory.buildDataPacketWithStatus(command, packetData, offset, lockStatus));
        bleConnection.queuePacket(mCommand);
    }

    /**
     * 检查存储权限，已授权则下载升级包，否则弹出权限说明
     */
    public void ensureStoragePermission(Activity activity) {
        // Only write access is checked. If it is granted, the download starts at once; otherwise
        // the explanation dialog leads to a request with code 1. Any exception is printed and
        // swallowed, and the download is not started.
        try {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
            } else {
                downloadCloudFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送升级包
     */
    public void sendUpgradeFile(String strFile) {
        // Splits the image at firstPartSize, stores the length of the part that upgrade_enable
        // selects in fileSize, computes that part's CRC and queues the 112 start packet. Blocks
        // follow only when the lock answers with 113. The split needs the file to hold at least
        // firstPartSize bytes.
        if (strFile == null || strFile.length() == 0) {
            return;
        }
        File fileToUpload = new File(strFile);
        try (InputStream stream = new FileInputStream(fileToUpload)) {
            fileBytes = new byte[stream.available()];
            stream.read(fileBytes);
            firstPartBytes = new byte[firstPartSize];
            System.arraycopy(fileBytes, 0, firstPartBytes, 0, firstPartSize);
            secondPartBytes = new byte[fileBytes.length - firstPartSize];
            System.arraycopy(fileBytes, firstPartSize, secondPartBytes, 0, fileBytes.length - firstPartSize);
            byte[] sizeArray = new byte[2];
            byte[] crcArray = new byte[2];
            // Each branch copies exactly the bytes that the matching block builder will send, so
            // the announced size and CRC match the data. For example, a 200000-byte image with
            // upgrade_enable 2 gives fileSize 200000 - 131072 = 68928.
            if (upgrade_enable == 1) {
                ArrayList<Byte> mList = new ArrayList<>();
                for (int i = 0; i < fileBytes.length; i++) {
                    mList.add(fileBytes[i]);
                }
                fileSize = mList.size();
                // The size is encoded as 4 little-endian bytes, which replaces the 2-byte
                // placeholder array.
                sizeArray = BleUtils.longToBytesLE(4, fileSize);
                crcArray = CommandFactory.calculateCrc(mList);
            } else if (upgrade_enable == 3) {
                ArrayList<Byte> mList = new ArrayList<>();
                for (int i = 0; i < firstPartSize; i++) {
                    mList.add(fileBytes[i]);
                }
                fileSize = mList.size();
                sizeArray = BleUtils.longToBytesLE(4, fileSize);
                crcArray = CommandFactory.calculateCrc(mList);
            } else if (upgrade_enable == 2) {
                ArrayList<Byte> mList = new ArrayList<>();
                for (int i = firstPartSize; i < fileBytes.length; i++) {
                    mList.add(fileBytes[i]);
                }
                fileSize = mList.size();
                sizeArray = BleUtils.longToBytesLE(4, fileSize);
                crcArray = CommandFactory.calculateCrc(mList);
            }

            sendUpgradeStart(sizeArray, crcArray, (byte) upgrade_enable);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送开始升级
     */
    public void sendUpgradeStart(byte[] size, byte[] crc, byte enable) {
        // Queues command 112 with the size, CRC and part selector as its payload. It is always
        // encrypted, whatever connectionResult is, and the lock's 113 reply triggers the first
        // block.
        EncryptCommand mCommand = new EncryptCommand(this, 112, keyBean.getAddress());
        mCommand.setConnected(true);
        mCommand.setType((byte) 14);
        mCommand.setStatus((byte) 112);
        mCommand.setName(keyBean.getAddress());
        mCommand.setPayload(CommandFactory.buildUpgradeStartPacket(size, crc, enable));
        bleConnection.queuePacket(mCommand);
    }

    /**
     * 下载远程的升级包
     */
    public void downloadCloudFile() {
        // Needs packageUrl from a successful checkCloudUpgrade. The URL and save path are copied
        // into fixed SDK byte arrays, so both strings must fit in those arrays.
        NET_IN_CLOUD_UPGRADER_DOWN in = new NET_IN_CLOUD_UPGRADER_DOWN();//输入参数为升级包下载地址,存储路径以及回调函数
        if (packageUrl == null || packageUrl.length() == 0) {
            Toast.makeText(this, R.string.download_updrage_file_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        System.arraycopy(packageUrl.getBytes(), 0, in.szPackageUrl, 0, packageUrl.getBytes().length);
        //存储路径
        File path = new File(upgradeFilePath).getParentFile();
        // Creates the save directory if needed. If mkdirs returns false, the download is abandoned
        // with only a log line.
        if (!path.exists()) {
            try {
                if (!path.mkdirs()) {
                    Logger.log(TAG, "App can't create path /mnt/sdcard/NetSDK/");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String strSaveFile = upgradeFilePath;
        File fileToUpload = new File(strSaveFile);
        // Any file already at the path is deleted first, so the path holds only the newly
        // downloaded image.
        if (fileToUpload.exists()) {
            fileToUpload.delete();
        }
        System.arraycopy(strSaveFile.getBytes(), 0, in.szSaveFile, 0, strSaveFile.getBytes().length);
        // The listener only posts DOWNLOAD_DONE. invoke may run off the main thread, and the
        // message moves loadFirmwareFile onto downloadHandler's looper.
        in.pfProcessCallback = CloudDownloadCallback.create(new DownloadListener() {
            @Override
            public void onDownloadComplete() {
                Message message = downloadHandler.obtainMessage();
                message.what = DOWNLOAD_DONE;
                downloadHandler.sendMessage(message);
            }
        });


        //输出参数为下载状态回调的任务句柄
        NET_OUT_CLOUD_UPGRADER_DOWN out = new NET_OUT_CLOUD_UPGRADER_DOWN();
        long lDownloadHandle = INetSDK.CloudUpgraderDownLoad(in, out);
        // A zero handle means the SDK did not start the download. A nonzero handle only means it
        // started; completion arrives later through the callback.
        if (lDownloadHandle != 0) {
            Logger.log(TAG, "云下载升级软件, 成功");
        } else {
            Logger.log(TAG, "云下载升级软件， 失败");
            Toast.makeText(this, R.string.download_updrage_file_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adapts the SDK's progress callback. The listener and instance are static, so each create
     * call replaces the listener used by every earlier callback object, and only the latest
     * listener is notified.
     */
    public static class CloudDownloadCallback implements CB_fCloudDownload_Process_callback {
        private static DownloadListener downloadListener;
        private static CloudDownloadCallback instance;

        private CloudDownloadCallback() {
        }

        public static CloudDownloadCallback create(DownloadListener listener) {
            instance = new CloudDownloadCallback();
            downloadListener = listener;
            return instance;
        }

        /**
         * State 1 with error code 100 is handled as completion: the SDK task is stopped on a
         * separate thread, and the listener is called right away on the invoking thread. All other
         * combinations are only logged.
         */
        @Override
        public void invoke(long lAttachHandle, int state, double speed, int errorcode) {
            Logger.log(TAG, state + " / " + speed + " /  " + errorcode);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (state == 1 && errorcode == 100) {
                        INetSDK.CloudUpgraderStop(lAttachHandle);
                    }
                }
            }).start();
            if (state == 1 && errorcode == 100) {
                downloadListener.onDownloadComplete();
            }
        }
    }

    /**
     * 发送不带设备状态的升级包
     */
    public void sendEncryptedBlock(int command, long offset) {
        // Uses the same part selection and queuing as sendEncryptedBlockWithStatus, but builds the
        // block without lockStatus. The 115 handler uses it when fewer bytes than lockStatus
        // remain.
        EncryptCommand mCommand = new EncryptCommand(this, command, keyBean.getAddress());
        mCommand.setConnected(true);
        mCommand.setType((byte) 14);
        mCommand.setStatus((byte) command);
        mCommand.setName(keyBean.getAddress());
        byte[] packetData;
        if (upgrade_enable == 1) {
            packetData = fileBytes;
        } else if (upgrade_enable == 3) {
            packetData = firstPartBytes;
        } else if (upgrade_enable == 2) {
            packetData = secondPartBytes;
        } else {
            return;
        }
        mCommand.setPayload(CommandFactory.buildDataPacket(command, packetData, offset));
        bleConnection.queuePacket(mCommand);
    }

    /**
     * Created while the activity is constructed, so the no-argument Handler binds to the main
     * looper and loadFirmwareFile can update views.
     */
    @SuppressLint("HandlerLeak")
    private Handler downloadHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_DONE:
                    loadFirmwareFile();
                    break;
            }
        }
    };

    /**
     * Dispatches the lock's upgrade replies: 113 acknowledges the start and triggers block offset
     * 0, 115 asks for the next block, and 117 reports the final result. return_data must be
     * present and long enough for the byte positions read.
     */
    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);
        Logger.log(TAG, "lockinfo userManagerResponse");
        int command = intent.getIntExtra("command", 0);
        if (command == 113) {
            byte[] recByte = intent.getByteArrayExtra("return_data");
            // Masking with 0xff reads the byte unsigned, so lockStatus ranges from 0 to 255.
            lockStatus = recByte[7] & 0xff;
            if (!waitingForDownload) {

                // On Lollipop and above, decrypted packets are used unless the connection came
                // from a timeout result (connectionResult 2). The same split is repeated for every
                // block.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && connectionResult != 2) {
                    sendDecryptedBlockWithStatus(114, 0);
                } else {
                    sendEncryptedBlockWithStatus(114, 0);
                }
            }

        } else if (command == 115) {
            byte[] recByte = intent.getByteArrayExtra("return_data");
            byte[] array = new byte[2];
            System.arraycopy(recByte, 5, array, 0, 2);
            // The lock's 16-bit little-endian counter in bytes 5 and 6, plus 4, gives the offset,
            // and the byte math counts each offset step as 32 bytes. For example, bytes 0x0A 0x00
            // give offset 14, so remaining = fileSize - 448. A negative remainder means the part
            // is exhausted, and 116 is sent instead of a block.
            long offset = BleUtils.readUInt16LE(array) + 4;
            Logger.log(TAG, "offset = " + offset);
            long remainingFileSize = fileSize - 32 * offset;
            // Each reply re-arms the 8000 ms watchdog. If the lock stays silent for that long,
            // timeoutRunnable closes the dialog and sends 116.
            mainHandler.removeCallbacks(timeoutRunnable);
            mainHandler.postDelayed(timeoutRunnable, 8000);
            if (!waitingForDownload) {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && connectionResult != 2) {
                    if (remainingFileSize >= 0) {
                        // While at least lockStatus bytes remain, the block carries lockStatus;
                        // the final shorter stretch uses the plain builder. For example, with
                        // fileSize 68928 and lockStatus 200, offset 2150 leaves 68928 - 68800 =
                        // 128 bytes, so a plain block is sent.
                        if (remainingFileSize >= lockStatus) {
                            sendDecryptedBlockWithStatus(114, offset);
                        } else {
                            sendDecryptedBlock(114, offset);
                        }
                    } else {
                        sendStatusCommand(116);
                    }
                } else {
                    if (remainingFileSize >= 0) {
                        if (remainingFileSize >= lockStatus) {
                            sendEncryptedBlockWithStatus(114, offset);
                        } else {
                            sendEncryptedBlock(114, offset);
                        }
                    } else {
                        sendStatusCommand(116);
                    }
                }
            }
            if (downloadDialog == null) {
                downloadDialog = new DownloadProgressDialog(LockInfoActivity.this);
            }
            // Progress is a percentage of the current part. With fileSize 131072 and offset 1024
            // it shows 32768 * 100 / 131072 = 25. The fileSize check also avoids dividing by zero.
            if (fileSize != 0 && !waitingForDownload) {
                downloadDialog.show();
                downloadDialog.updateProgress(32 * offset * 100 / fileSize);
            }
        } else if (command == 117) {
            // After a cancel, the 117 reply clears everything queued on mainHandler, including the
            // 10-second cancel timer. It then shows the error toast without reading the result
            // byte.
            if (waitingForDownload) {
                mainHandler.removeCallbacksAndMessages(null);
                loadingDialog.dismiss();
                Toast.makeText(this, R.string.error_download, Toast.LENGTH_SHORT).show();
                return;
            }
            if (downloadDialog != null) {
                downloadDialog.dismiss();
            }
            Logger.log(TAG, "REV_LOCK_VERSION_UPDATE_FINISH");
            byte[] recByte = intent.getByteArrayExtra("return_data");
            // Byte 5 holds the result: 0 is success, 1 shows one of two failure toasts, and 2
            // shows the size toast. Any other value shows nothing.
            if (recByte[5] == 0) {//升级成功
                Logger.log(TAG, "recByte[5] == 0)");
                upgradeSucceeded = true;
                Toast.makeText(this, R.string.upgrade_success, Toast.LENGTH_SHORT).show();
                upgradeButton.setText(getResources().getString(R.string.current_version_latest));
                upgradeButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                upgradeRow.setOnClickListener(null);
                Resources res = getResources();
                String str = res.getString(R.string.lock_version);
                String bleverStr = res.getString(R.string.ble_lock_version);
                // Only the labels for the parts that were sent take the versions read from the
                // image: 1 updates both, 3 the BLE label and 2 the lock label. upgrade_enable
                // itself is left unchanged.
                if (upgrade_enable == 1) {
                    lockVerTextView.setText(str + lockverFromFile);
                    bleVerTextView.setText(bleverStr + bleVerFromFile);
                } else if (upgrade_enable == 3) {
                    bleVerTextView.setText(bleverStr + bleVerFromFile);
                } else if (upgrade_enable == 2) {
                    lockVerTextView.setText(str + lockverFromFile);
                }
            } else if (recByte[5] == 1) {//升级失败
                Logger.log(TAG, "recByte[5] == 1)");
                if (!waitingForDownload || upgradeSucceeded) {
                    Toast.makeText(this, R.string.error_crc, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.error_download, Toast.LENGTH_SHORT).show();
                }

            } else if (recByte[5] == 2) {//升级失败
                Toast.makeText(this, R.string.error_size, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * 发送不带设备状态的升级包
     */
    public void sendDecryptedBlock(int command, long offset) {
        // Counterpart of sendEncryptedBlock that uses DecryptCommand. The reply handlers choose it
        // on Lollipop and above unless connectionResult is 2.
        DecryptCommand mCommand = new DecryptCommand(this, command, keyBean.getAddress());
        mCommand.setConnected(true);
        mCommand.setType((byte) 14);
        mCommand.setStatus((byte) command);
        mCommand.setName(keyBean.getAddress());
        byte[] packetData;
        if (upgrade_enable == 1) {
            packetData = fileBytes;
        } else if (upgrade_enable == 3) {
            packetData = firstPartBytes;
        } else if (upgrade_enable == 2) {
            packetData = secondPartBytes;
        } else {
            return;
        }
        mCommand.setPayload(CommandFactory.buildDataPacket(command, packetData, offset));
        bleConnection.queuePacket(mCommand);
    }

    /**
     * 发送带设备状态的升级包
     */
    public void sendDecryptedBlockWithStatus(int command, long offset) {
        // Counterpart of sendEncryptedBlockWithStatus that uses DecryptCommand. It also sends
        // block 0 right after the 113 reply on that path.
        DecryptCommand mCommand = new DecryptCommand(this, command, keyBean.getAddress());
        mCommand.setConnected(true);
        mCommand.setType((byte) 14);
        mCommand.setStatus((byte) command);
        mCommand.setName(keyBean.getAddress());
        byte[] packetData;
        if (upgrade_enable == 1) {
            packetData = fileBytes;
        } else if (upgrade_enable == 3) {
            packetData = firstPartBytes;
        } else if (upgrade_enable == 2) {
            packetData = secondPartBytes;
        } else {
            return;
        }
        mCommand.setPayload(CommandFactory.buildDataPacketWithStatus(command, packetData, offset, lockStatus));
        bleConnection.queuePacket(mCommand);
    }


    /**
     * True only when both the lock and BLE versions are non-null and non-empty. A literal "null"
     * string counts as present here, unlike in loadIntentData.
     */
    public boolean hasVersionInfo() {
        if (lockver != null && bleversion != null) {
            if (lockver.equals("") || bleversion.equals("")) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only 115 replies arm it. It fires when 8000 ms pass without a further 115 reply, then closes
     * the progress dialog and sends 116.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (downloadDialog != null) {
                downloadDialog.dismiss();
            }
            sendStatusCommand(116);
        }
    };

    /**
     * Asks the cloud upgrade service whether a newer package exists for the given device type and
     * lockver. On a hit it starts the permission-and-download path; otherwise it sets
     * upgrade_enable to 0, or to -1 on failure, and redraws the row. It runs synchronously from
     * onClick, and lockver needs at least 8 characters for the date substring.
     */
    public void checkCloudUpgrade(String deviceType) {
        NET_IN_CLOUD_UPGRADER_CHECK in = new NET_IN_CLOUD_UPGRADER_CHECK();
        in.emVendor = 2;
        in.emStandard = 1;//固定参数
        String lockVersion = lockver;
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMMdd");
        // The last eight characters of lockver are parsed as yyyyMMdd. A ParseException is printed
        // and leaves the stuBuild fields unset, while the rest of the request is still filled.
        lockVersion = lockVersion.substring(lockVersion.length() - 8, lockVersion.length());
        try {
            Date date = dateFmt.parse(lockVersion);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
            String afterDate = dateFmt.format(calendar.getTime());
            in.stuBuild.dwYear = 2018;
            in.stuBuild.dwMonth = 10;
            in.stuBuild.dwDay = 16;
            Long.parseLong(afterDate.substring(6, 8));
            in.stuBuild.dwHour = 11;
            in.stuBuild.dwMinute = 0;
            in.stuBuild.dwSecond = 0;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String url;
        // The formal/test flag, toggled by the logo long press, picks which upgrade server is
        // queried.
        if (BleUtils.isFormalEnvironment(LockInfoActivity.this)) {
            url = "https://update.upgrade-service.example:443";//服务地址 正式环境
        } else {
            url = "https://test-upgrade.upgrade-service.example:443";//服务地址 测试环境
        }
        System.arraycopy(url.getBytes(), 0, in.szUrl, 0, url.getBytes().length);
        Logger.log(TAG, "url = " + url);
        BleUtils.logFrameHex(in.szUrl);
        Logger.log(TAG, "devicetype = " + deviceType);
        // Each string is copied into a fixed SDK byte array with System.arraycopy, so it must fit
        // within that array's length.
        System.arraycopy(deviceType.getBytes(), 0, in.szSerial, 0, deviceType.getBytes().length);//设备型号
        BleUtils.logFrameHex(in.szSerial);
        Logger.log(TAG, "lockverstr = " + lockver);
        String versionStr = lockver;
        System.arraycopy(versionStr.getBytes(), 0, in.szSWVersion, 0, versionStr.getBytes().length);
        BleUtils.logFrameHex(in.szSWVersion);
        System.arraycopy("JJDHHUW122".getBytes(), 0, in.szSN, 0, "JJDHHUW122".getBytes().length);
        System.arraycopy("Chn".getBytes(), 0, in.szLanguage, 0, "Chn".getBytes().length);//语言
        System.arraycopy("custom:00010".getBytes(), 0, in.szTag1, 0, "custom:00010".getBytes().length);//扩展信息
        NET_OUT_CLOUD_UPGRADER_CHECK out = new NET_OUT_CLOUD_UPGRADER_CHECK();
        boolean result = INetSDK.CloudUpgraderCheck(in, out, 3000);
        if (result) {
            // The output arrays are decoded and trimmed, which removes trailing zero padding and
            // any other characters at or below a space.
            packageUrl = new String(out.szPackageUrl).trim();
            String version = new String(out.szVersion).trim();
            String UrlName = packageUrl;
            if (UrlName != null && !UrlName.equals("") && UrlName.length() > 0) {
                // The last path segment of the URL becomes UpgradeFileName; for example, a URL
                // ending in "/fw.bin" gives "fw.bin". The save location still comes from
                // upgradeFilePath.
                UpgradeFileName = UrlName.substring(UrlName.lastIndexOf("/") + 1, UrlName.length());
            }
            Logger.log(TAG, "是否有可升级软件：" + out.bHasNewVersion);
            Logger.log(TAG, "版本信息：" + version);
            Logger.log(TAG, "提醒设备升级的提示信息：" + new String(out.szAttention).trim());
            Logger.log(TAG, "升级包ID：" + new String(out.szPackageId).trim());
            Logger.log(TAG, "设备升级包的URL：" + packageUrl);
            // A new version leads to ensureStoragePermission, which downloads at once or after a
            // code-1 grant. upgrade_enable is set later, by loadFirmwareFile.
            if (out.bHasNewVersion) {
                ensureStoragePermission(LockInfoActivity.this);
            } else {
                upgrade_enable = 0;
                updateUpgradeRow();
            }
        } else {
            Logger.log(TAG, "检查云端是否有可升级软件， 失败");
            Logger.log(TAG, "errorcode = " + INetSDK.GetLastError());
            upgrade_enable = -1;
            updateUpgradeRow();
        }
    }

    /**
     * Queues a bare encrypted command with no file data. It is used with 116 to end or abort a
     * transfer from the cancel button, the watchdog and the end-of-part check.
     */
    public void sendStatusCommand(int command) {
        EncryptCommand mCommand = new EncryptCommand(this, command, keyBean.getAddress());
        mCommand.setConnected(true);
        mCommand.setType((byte) 14);
        mCommand.setStatus((byte) command);
        mCommand.setName(keyBean.getAddress());
        mCommand.setPayload(CommandFactory.buildSimplePayload((byte) command));
        bleConnection.queuePacket(mCommand);
    }

    /**
     * Every result dismisses the confirm dialog. An unlock result, or a timeout when no unlock has
     * been seen, sets connectionResult and starts sendUpgradeFile, after a code-2 permission
     * request if write access is missing. Other results only close the dialog.
     */
    @Override
    protected void onReturnData(Intent intent) {
        super.onReturnData(intent);
        int commandSucceeded = intent.getIntExtra("succeeded_info", 0);
        if (upgradeConfirmDialog != null) {
            upgradeConfirmDialog.dismiss();
        }
        if (commandSucceeded == BluetoothLockManager.commandCodeUnlock) {
            connectionResult = 1;
            if (ActivityCompat.checkSelfPermission(LockInfoActivity.this, PERMISSIONS[0])
                    == PackageManager.PERMISSION_GRANTED) {
                sendUpgradeFile(upgradeFilePath);
            } else {
                ActivityCompat.requestPermissions(LockInfoActivity.this,
                        PERMISSIONS,
                        2);
            }
        } else if (commandSucceeded == BluetoothLockManager.commandCodeTimeout && connectionResult != 1) {
            connectionResult = 2;
            if (ActivityCompat.checkSelfPermission(LockInfoActivity.this, PERMISSIONS[0])
                    == PackageManager.PERMISSION_GRANTED) {
                sendUpgradeFile(upgradeFilePath);
            } else {
                ActivityCompat.requestPermissions(LockInfoActivity.this,
                        PERMISSIONS,
                        2);
            }

        }
    }

    /**
     * isRapidTap drops repeated taps. The update_btn case falls through to long_period_rl when
     * upgrade_enable is 1, 2 or 3, so both open the same confirm dialog. -1 starts the cloud check
     * once the device type and lock version are known, and 0 does nothing.
     */
    @Override
    public void onClick(View v) {
        if (BleUtils.isRapidTap()) {
            return;
        }
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.update_btn:
                if (upgrade_enable == -1) {
                    if (deviceType == null || deviceType.equals("") || lockver == null || lockver.equals("")) {
                        return;
                    }
                    // When offline, upgrade_enable stays -1, so a later tap retries the check.
                    if (!BleUtils.isNetworkAvailable(this)) {
                        upgrade_enable = -1;
                        showOfflineDialog();
                        updateUpgradeRow();
                        return;
                    }
                    checkCloudUpgrade(deviceType);
                    return;
                } else if (upgrade_enable == 0) {
                    return;
                }
                // 有可用升级时，与点击整行相同，弹出升级确认框
            case R.id.long_period_rl:
                newPointView.setVisibility(View.GONE);
                upgradeConfirmDialog = new UpgradeConfirmDialog(this, new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Below Lollipop MR1 the upgrade is refused with a hint. Otherwise the
                        // cancel and success flags are reset for the new run; the transfer itself
                        // starts from onReturnData when the lock reports a result, not from this
                        // listener.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                            Toast.makeText(LockInfoActivity.this, R.string.upgrade_limit_hint, Toast.LENGTH_SHORT).show();
                        } else {
                            waitingForDownload = false;
                            upgradeSucceeded = false;
                            bleConnection.startScan();
                            bleConnection.stopScan();
                        }
                    }

                    @Override
                    public void onCancel() {
                        upgradeConfirmDialog.dismiss();
                    }
                });
                upgradeConfirmDialog.show();
                break;
        }
    }

    /**
     * initViews must come before loadIntentData, which writes to the views it binds. The screen
     * stays on while this activity is shown, so the display does not sleep during a transfer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_info_layout);
        context = this;
        BleUtils.setStatusBarColor(this, R.color.color_white);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews();
        loadIntentData();
    }

    /**
     * Drops any pending watchdog or cancel timer, so neither can send 116 or show a toast after
     * the activity is gone.
     */
    @Override
    protected void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Code 1 comes from the download path and resumes downloadCloudFile; code 2 comes from
     * onReturnData and resumes sendUpgradeFile. A denial stops both flows without a message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadCloudFile();
            }
        }
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendUpgradeFile(upgradeFilePath);
            }
        }
    }

    /**
     * Implemented inline in downloadCloudFile. CloudDownloadCallback calls it each time the SDK
     * reports the completion state.
     */
    public interface DownloadListener {
        void onDownloadComplete();
    }
}
