/*
 * Runs a two-step screen for adding a lock. The first step gets location permission and GPS turned
 * on; the second connects through the application's shared BleConnection and waits for a broadcast
 * with the bind result. Location readiness is re-checked from three places: the tip dialog, the
 * permission result (request code 200) and the return from location settings (request code 1315).
 * Each one reveals the second step once permission is granted and GPS is on. Pressing next arms a
 * 20-second timeout on a main-thread handler; the receiver registered in onResume cancels it,
 * stores a bound device and finishes with RESULT_OK.
 */
package com.velvara.bluetoothunlock.Door;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.Manager.ble.BleConnection;
import com.velvara.bluetoothunlock.Manager.ble.IntentHandler;
import com.velvara.bluetoothunlock.Manager.bluetooth.BluetoothLockManager;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.Logger;
import com.velvara.bluetoothunlock.Widget.AddDoorDialog;
import com.velvara.bluetoothunlock.Widget.ConfirmDialog;
import com.velvara.bluetoothunlock.Widget.LoadingDialog;
import com.velvara.bluetoothunlock.Widget.LocationPermissionDialog;
import com.velvara.bluetoothunlock.Widget.MessageDialog;

public class AddDoorActivity extends BaseActivity implements View.OnClickListener, IntentHandler {

    private ScrollView stepStartLayout, stepNextLayout;
    private TextView startView, nextView;
    private Button closeButton;

    /**
     * Shared connection taken from the application, not created here; reset() is called on the
     * timeout path and on status codes 4 and 6.
     */
    private BleConnection lockManager;
    /**
     * Created fresh in every onResume and unregistered in onPause, so bind results are only
     * handled while this screen is in the foreground.
     */
    private BindResultReceiver addReceiver;
    private AddDoorDialog permissionTipDialog;// 用于权限提示
    private LocationPermissionDialog permissionDialog;// 用于权限请求
    private LoadingDialog loadingDialog;
    /**
     * Bound to the main looper so timeoutRunnable runs on the UI thread, where it may dismiss the
     * loading dialog and show a toast; set to null in onDestroy.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_door);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 保持屏幕常亮
        initViews();
        initManagers();
    }

    private void initViews() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        closeButton = (Button) findViewById(R.id.close_btn);
        stepStartLayout = (ScrollView) findViewById(R.id.step_start);
        stepNextLayout = (ScrollView) findViewById(R.id.step_next);
        startView = (TextView) findViewById(R.id.start);
        nextView = (TextView) findViewById(R.id.next);

        closeButton.setOnClickListener(this);
        startView.setOnClickListener(this);
        nextView.setOnClickListener(this);
    }

    private void initManagers() {
        handler = new Handler(getMainLooper());
        lockManager = Ble4thApplication.getInstance().getBleManager();
        // BluetoothLockManager is disconnected before the add flow starts. isPendingUnlock is set
        // true here and cleared on close, back, permission cancel, the size dialog and a
        // successful bind. isVerifying is only ever set to true in this class.
        BluetoothLockManager.getInstance().disconnect();
        Ble4thApplication.getInstance().isPendingUnlock = true;
        Ble4thApplication.getInstance().isVerifying = true;
    }

    /**
     * Wires the over-limit dialog built by showSizeExceptionDialog. Its only button closes the
     * dialog and finishes the activity, so no lock can be added once five devices are stored.
     */
    private void bindSizeDialogButtons(View v, final AlertDialog alertDialog) {
        TextView textMessage = (TextView) v.findViewById(R.id.message);
        TextView sureButton = (TextView) v.findViewById(R.id.sure);
        textMessage.setText(R.string.exception_lock_size);
        sureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap rejected by BleUtils.isRapidClick is ignored, so a double tap does not run
                // dismiss and finish twice.
                if (BleUtils.isRapidClick()) {
                    return;
                }
                alertDialog.dismiss();
                Ble4thApplication.getInstance().isPendingUnlock = false;
                AddDoorActivity.this.finish();
            }
        });
    }

    /**
     * Posted by the next button with a 20000 ms delay. It only fires if no broadcast with command
     * 17, 97 or 1 removed it first; it then hides the loading dialog, shows the timeout toast and
     * resets the connection.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log("AddDoorActivity", "addDoorActivity timeoutRunnable");
            loadingDialog.dismiss();
            Toast.makeText(AddDoorActivity.this, R.string.error_time_out, Toast.LENGTH_SHORT).show();
            lockManager.reset();
        }
    };

    @Override
    public void onStatusChanged(int errorCode) {
        // Codes 6 and 4, logged as the background and screen-off exceptions, both hide the loading
        // dialog and reset the connection. Code 1 shows the application's bluetooth dialog
        // instead. Any other code is ignored.
        switch (errorCode) {
            case 6:
                Logger.log("BluetoothLockManager", "CommandUtils.EXCEPTION_IN_BACKGROUND");
                loadingDialog.dismiss();
                lockManager.reset();
                break;
            case 4:
                Logger.log("BluetoothLockManager", "CommandUtils.EXCEPTION_SCREEN_OFF");
                loadingDialog.dismiss();
                lockManager.reset();
                break;
            case 1:
                loadingDialog.dismiss();
                Ble4thApplication.getInstance().showBluetoothDialog(AddDoorActivity.this);
                break;
        }
    }

    @Override
    public void onBroadcast(Intent intent) {
        // A missing key_error extra defaults to 1, so such a broadcast is handled like code 1 and
        // shows the bluetooth dialog.
        int error = intent.getIntExtra("key_error", 1);
        onStatusChanged(error);
    }

    /**
     * 弹窗提醒权限的问题
     */
    private void showPermissionTips() {
        try {
            // labelRes is the resource id of the app label. It is turned into a String and parsed
            // back to an int, which gives the same id, and that id is then used to look up the app
            // name for the tip text.
            String labelRes = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.labelRes + "";
            String appName = getResources().getString(Integer.parseInt(labelRes));
            String permissionTips = getString(R.string.permission_gps_tips, appName);
            permissionTipDialog = new AddDoorDialog(this, permissionTips);
            // Confirming the tip goes on to checkLocationAndStart, which runs the connection and
            // location checks.
            permissionTipDialog.setSureListener(new MessageDialog.OnSureListener() {
                @Override
                public void onSure() {
                    checkLocationAndStart();
                }
            });
            permissionTipDialog.show();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示权限请求提示框
     */
    private void showPermissionRequestDialog() {
        // Shown when the permission result comes back denied. Confirm requests the permissions
        // again if either is still missing; otherwise it follows the same GPS check as
        // checkLocationReady. Cancel clears the pending flag and ends the activity.
        permissionDialog = new LocationPermissionDialog(this, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (ContextCompat.checkSelfPermission(AddDoorActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(AddDoorActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // 请求提示框中需要开启的权限
                    ActivityCompat.requestPermissions(AddDoorActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
                    // The answer to this request arrives in onRequestPermissionsResult with code
                    // 200; if it is denied again, this dialog is built and shown anew.
                    permissionDialog.dismiss();
                } else {
                    // 如果已经开启了权限
                    if (!isGpsEnabled()) {// 没有打开GPS的情况下，提醒打开定位功能
                        Toast.makeText(AddDoorActivity.this, R.string.gps_permission_request, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Returning from the settings screen lands in onActivityResult with 1315,
                        // which checks location again.
                        startActivityForResult(intent, 1315);
                    } else {
                        // 如果已经开启了位置，直接显示下一步
                        stepStartLayout.setVisibility(View.GONE);
                        stepNextLayout.setVisibility(View.VISIBLE);
                    }
                    permissionDialog.dismiss();
                }
            }

            @Override
            public void onCancel() {
                permissionDialog.dismiss();
                Ble4thApplication.getInstance().isPendingUnlock = false;
                AddDoorActivity.this.finish();
            }
        });
        permissionDialog.show();
    }

    @Override
    public void onClick(View v) {
        // start only opens the permission tip; next arms the timeout and then starts connecting.
        switch (v.getId()) {
            case R.id.close_btn:
                Ble4thApplication.getInstance().isPendingUnlock = false;
                finish();
                break;
            case R.id.start:
                showPermissionTips();
                break;
            case R.id.next:
                // Removing before posting keeps at most one pending timeout and restarts the
                // count. For example, taps at 0 s and 5 s give a single timeout at 25 s.
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 20000);
                startAddingDoor();
                break;
        }
    }

    /**
     * 开始连接锁，进行添加门锁的操作
     */
    private void startAddingDoor() {
        // The first call shows the loading dialog and connects using the default_name string. A
        // call while the dialog is already showing only detaches the next listener; any broadcast
        // handled by BindResultReceiver attaches it again.
        if (!(loadingDialog.isShowing())) {
            nextView.setOnClickListener(AddDoorActivity.this);
            loadingDialog.show();
            lockManager.connect(getResources().getString(R.string.default_name));
            Ble4thApplication.getInstance().isVerifying = true;
        } else {
            nextView.setOnClickListener(null);
        }
    }

    /**
     * 检查定位是否开启，是否有权限
     */
    private void checkLocationAndStart() {
        // The location checks only run after lockManager.isConnected() returns true; otherwise the
        // bluetooth dialog is shown and the first step stays visible.
        if (lockManager.isConnected()) {
            if (checkLocationReady()) {
                stepStartLayout.setVisibility(View.GONE);
                stepNextLayout.setVisibility(View.VISIBLE);
            }
        } else {
            Ble4thApplication.getInstance().showBluetoothDialog(AddDoorActivity.this);
        }
    }

    /**
     * 定位权限设置是否都开启了。
     *
     * @return 已授予定位权限且GPS已打开时返回true
     */
    public boolean checkLocationReady() {
        // Returns true only when both location permissions are granted and the GPS provider is
        // enabled. On either false path an asynchronous step is started (a permission request with
        // 200 or the settings screen with 1315), and its callback retries.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 申请定位权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
            return false;
        } else {
            if (!isGpsEnabled()) {
                Toast.makeText(this, R.string.gps_permission_request, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 1315);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * GPS是否打开
     */
    public boolean isGpsEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts; network-based location being enabled does not make this
        // return true.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1315:
                // The settings result code is ignored and location is checked directly, so if GPS
                // is still off the settings screen opens again.
                if (checkLocationReady()) {
                    stepStartLayout.setVisibility(View.GONE);
                    stepNextLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The flag is cleared before the default back handling finishes the activity.
        Ble4thApplication.getInstance().isPendingUnlock = false;
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 200:
                // Only the first entry, fine location, is examined; the coarse result is not
                // checked. An empty array, as with a cancelled request, falls to the else branch
                // and shows the explanation dialog.
                if (permissions.length > 0 && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!isGpsEnabled()) {// 打开GPS
                        Toast.makeText(this, R.string.gps_permission_request, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 1315);
                    } else {
                        stepStartLayout.setVisibility(View.GONE);
                        stepNextLayout.setVisibility(View.VISIBLE);
                    }
                } else {// 拒绝权限弹窗，列出需要开启的权限项
                    showPermissionRequestDialog();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        addReceiver = new BindResultReceiver();
        // One receiver listens for both the data-return action and the BLEERROR action; each
        // broadcast is sorted by its command and key_error extras.
        IntentFilter bindFilter = new IntentFilter("action_ble_return_data");
        bindFilter.addAction("com.velvara.bluetoothunlock.action.BLEERROR");
        registerReceiver(addReceiver, bindFilter);
        // The limit is checked on every resume: with five or more stored devices the size dialog
        // appears and its button ends the activity.
        if (DeviceDatabase.getInstance().getAllDevices().size() >= 5) {
            showSizeExceptionDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(addReceiver);
    }

    private class BindResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras default to -1, so a broadcast missing them matches no case in either
            // switch below.
            int commandType = intent.getIntExtra("command", -1);
            int error = intent.getIntExtra("key_error", -1);
            // Any broadcast re-enables the next button, undoing the detach done by a repeated
            // startAddingDoor call.
            nextView.setOnClickListener(AddDoorActivity.this);
            switch (commandType) {
                // Commands 17 and 97 read the outcome from bind_result; command 1 below does the
                // same work with result_boolean.
                case 17:
                case 97:
                    handler.removeCallbacks(timeoutRunnable);
                    boolean bindSucceeded = intent.getBooleanExtra("bind_result", false);
                    Intent resultIntent;
                    if (bindSucceeded) {
                        DeviceBean device = intent.getParcelableExtra("bind_data");
                        // On success the parcelled DeviceBean from bind_data is stored, the
                        // pending flag is cleared, and the activity returns RESULT_OK with result
                        // true.
                        DeviceDatabase.getInstance().addDevice(device, false);
                        Ble4thApplication.getInstance().isPendingUnlock = false;
                        resultIntent = new Intent();
                    } else {
                        // A missing fail_reason defaults to 1 here (2 in the command 1 branch).
                        // Codes 1, 2 and 10 choose a toast, other codes show none, and the early
                        // return skips the error switch below.
                        int reason = intent.getIntExtra("fail_reason", 1);
                        switch (reason) {
                            case 1:
                                Toast.makeText(AddDoorActivity.this, R.string.add_door_fail_reason_exists, Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                Toast.makeText(AddDoorActivity.this, R.string.add_door_fail_reason_search, Toast.LENGTH_SHORT).show();
                                break;
                            case 10:
                                Toast.makeText(AddDoorActivity.this, R.string.add_door_fail_reason_bind, Toast.LENGTH_SHORT).show();
                                break;
                        }
                        loadingDialog.dismiss();
                        return;
                    }
                    resultIntent.putExtra("result", bindSucceeded);
                    AddDoorActivity.this.setResult(RESULT_OK, resultIntent);
                    loadingDialog.dismiss();
                    AddDoorActivity.this.finish();
                    break;
                // Command 1 handles its result the same way as commands 17 and 97, but reads the
                // outcome from result_boolean.
                case 1:
                    handler.removeCallbacks(timeoutRunnable);
                    boolean result = intent.getBooleanExtra("result_boolean", false);
                    Intent dataIntent;
                    if (result) {
                        DeviceBean device = intent.getParcelableExtra("bind_data");
                        DeviceDatabase.getInstance().addDevice(device, false);
                        Ble4thApplication.getInstance().isPendingUnlock = false;
                        dataIntent = new Intent();
                    } else {
                        // Defaults to 2 here, so a failure without a reason shows the search
                        // message rather than the exists message.
                        int reason = intent.getIntExtra("fail_reason", 2);
                        switch (reason) {
                            case 1:
                                Toast.makeText(AddDoorActivity.this, R.string.add_door_fail_reason_exists, Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                Toast.makeText(AddDoorActivity.this, R.string.add_door_fail_reason_search, Toast.LENGTH_SHORT).show();
                                break;
                            case 10:
                                Toast.makeText(AddDoorActivity.this, R.string.add_door_fail_reason_bind, Toast.LENGTH_SHORT).show();
                                break;
                        }
                        loadingDialog.dismiss();
                        return;
                    }
                    dataIntent.putExtra("result", result);
                    AddDoorActivity.this.setResult(RESULT_OK, dataIntent);
                    loadingDialog.dismiss();
                    AddDoorActivity.this.finish();
                    break;
            }
            // Reached for unmatched commands and after a successful bind; a key_error of 3 hides
            // the loading dialog and shows the timeout toast.
            switch (error) {
                case 3:
                    loadingDialog.dismiss();
                    Toast.makeText(AddDoorActivity.this, R.string.error_time_out, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * 添加门锁数量超限异常
     */
    private void showSizeExceptionDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View v = inflater.inflate(R.layout.dialog_device_size_exception, null);
        alertBuilder.setView(v);
        AlertDialog alertDialog = alertBuilder.create();
        // The buttons are wired to the created dialog before show(), so the button's dismiss acts
        // on this same instance.
        bindSizeDialogButtons(v, alertDialog);
        alertDialog.show();
        Ble4thApplication.getInstance().resizeDialog(alertDialog);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Passing null removes every pending callback and message, including timeoutRunnable,
            // so it cannot touch the dialogs after the activity is destroyed.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
