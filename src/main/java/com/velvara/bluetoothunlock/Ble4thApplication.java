/*
 * Sets up the app process: loads the network SDK, prepares the key store, lock manager and device
 * database, listens for screen and Bluetooth broadcasts, and starts two 500 ms timers that watch
 * this process's importance. Legacy devices are imported from older preference files, their stored
 * keys are re-encrypted, and an idle command is queued for the first device. State changes reach
 * the most recently resumed activity, held weakly in currentActivity, through
 * IntentHandler.onStatusChanged codes or ForegroundHandler.onForeground. Static flags such as
 * lockState and lockEnabled are shared between stateHandler and other classes.
 */
package com.velvara.bluetoothunlock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.company.NetSDK.INetSDK;
import com.velvara.bluetoothunlock.Main.command.IdleCommand;
import com.velvara.bluetoothunlock.Manager.activity.ActivityStack;
import com.velvara.bluetoothunlock.Manager.ble.BleConnection;
import com.velvara.bluetoothunlock.Manager.ble.IntentHandler;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.Manager.bluetooth.BluetoothLockManager;
import com.velvara.bluetoothunlock.Manager.bluetooth.OldDeviceManager;
import com.velvara.bluetoothunlock.Manager.bluetooth.ThirdLockManager;
import com.velvara.bluetoothunlock.Setting.Security.Gesture.AddGestureLockActivity;
import com.velvara.bluetoothunlock.Setting.Security.Gesture.GestureManageActivity;
import com.velvara.bluetoothunlock.Setting.Security.Gesture.VerifyGestureActivity;
import com.velvara.bluetoothunlock.Utils.Aes256Utiles;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.ForegroundHandler;
import com.velvara.bluetoothunlock.Utils.Logger;
import com.velvara.bluetoothunlock.Utils.PrefsUtils;
import com.velvara.bluetoothunlock.Widget.BleOpenDialog;
import com.velvara.bluetoothunlock.Widget.ConfirmDialog;
import com.velvara.bluetoothunlock.Widget.DecryptAppDialog;
import com.velvara.bluetoothunlock.Widget.DecryptAppHintDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reached through getInstance, which returns null until onCreate assigns instance, so calls made
 * earlier in onCreate cannot use it.
 */
@SuppressWarnings("WeakerAccess")
public class Ble4thApplication extends Application {

    /**
     * Last background state seen by the first polling task and written only by it, so each tick
     * compares against the previous tick's result.
     */
    private boolean inBackground = false;

    /**
     * While true, notifyForeground does nothing and stateHandler skips both its foreground
     * hand-off and its background release.
     */
    public boolean isVerifying = false;
    /**
     * Cleared to false on each background message handled by stateHandler.
     */
    public boolean isPendingUnlock = false;

    public static Ble4thApplication getInstance() {
        return instance;
    }

    private ScreenStateReceiver screenStateReceiver;
    private BluetoothStateReceiver bluetoothStateReceiver;
    /**
     * Kept so showBluetoothDialog can avoid stacking a second copy and notifyBluetoothOn can
     * dismiss it.
     */
    private BleOpenDialog bluetoothDialog;
    /**
     * A new Timer is made on each confirm of the Bluetooth dialog, and each runs one delayed task.
     */
    private Timer bluetoothSettingsTimer;
    private Timer processCheckTimer;

    public static boolean isScreenLocked = false;
    public static boolean isPasswordVerifying = false;
    public static boolean isBluetoothEnabled = false;
    public static boolean isConnected = false;
    /**
     * Reset to false together with isPendingUnlock on each background message.
     */
    public static boolean isLockPending = false;

    public static int maxRetryCount = 21;
    /**
     * Set to 1 on each background message and back to 0 by the first foreground message after it,
     * so the foreground hand-off runs once per return from background, not on every 500 ms tick.
     */
    public static int lockState = 0;

    /**
     * The background branch of stateHandler releases the BLE manager only while this is non-zero;
     * the first foreground message after a background one sets it back to 1.
     */
    public static int lockEnabled = 1;

    public static boolean isDebugBuild = "release".equals("debug");

    /**
     * Replaced in onActivityResumed; being weak, it can yield null after the activity is
     * collected, which is why readers call get() and check the result.
     */
    public WeakReference<Activity> currentActivity;

    private static Ble4thApplication instance;


    /**
     * Message codes for stateHandler; processCheckTimer sends one of them on each tick where it
     * finds this process.
     */
    private final int msgAppForeground = 123;
    private final int msgAppBackground = 1234;

    private Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Rebuilt by loadDevices and then read by the worker thread that loadDevices starts.
     */
    private ArrayList<DeviceBean> deviceList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();

        // LoadLibrarys runs before Init, and both run before anything else in onCreate.
        INetSDK.LoadLibrarys();
        INetSDK.Init(null);

        // Must run before migrateKeys, which re-encrypts with Aes256Utiles.getLocalKey.
        Aes256Utiles.getInstance().init(this);

        // The lock manager and the database get this context before loadDevices, migrateKeys and
        // the idle command use them at the end of onCreate.
        BluetoothLockManager.getInstance();
        BluetoothLockManager.init(this);
        DeviceDatabase.setContext(this);
        DeviceDatabase.getInstance();
        // The timers and receivers below call getInstance, so they depend on this assignment
        // having happened first.
        instance = this;

        // Only onActivityResumed does any work: it records the resumed activity as the target of
        // every status notification.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                Logger.log("application", "onActivityResumed");
                currentActivity = new WeakReference<Activity>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        // Screen broadcasts go to notifyScreenOn and notifyScreenOff, which return early while the
        // app is in background.
        screenStateReceiver = new ScreenStateReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenStateReceiver, intentFilter);

        bluetoothStateReceiver = new BluetoothStateReceiver();
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter2.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(bluetoothStateReceiver, intentFilter2);

        // Polls every 500 ms, starting after 1 s, on the Timer's own thread. It fires only on a
        // change of isAppInBackground's result, so each change gives one notification and not one
        // per tick. The handlers below reach the UI through runOnUiThread because of this thread.
        final Timer t = new Timer();

        t.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isAppInBackground(Ble4thApplication.getInstance())) {
                    if (!inBackground) {
                        inBackground = true;
                        notifyBackground();
                    }
                } else {
                    if (inBackground) {
                        inBackground = false;
                        notifyForeground();
                    }
                }
            }
        }, 1000, 500);

        // Unlike the task above, this one sends a message on each tick, not only on a change;
        // lockState makes the foreground branch act once per return, while the background branch
        // runs on each background tick.
        processCheckTimer = new Timer();
        processCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // stateHandler was built on the main thread, so handleMessage runs there rather
                // than on this Timer thread.
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
                if (list != null && list.size() > 0) {
                    for (ActivityManager.RunningAppProcessInfo app : list) {
                        // Only the entry whose process name equals the package name is acted on; a
                        // null or empty list sends nothing.
                        if (app.processName.equals(getPackageName())) {
                            // A visible but unfocused process still counts as foreground here.
                            if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                                stateHandler.sendEmptyMessage(msgAppForeground);
                            } else {
                                stateHandler.sendEmptyMessage(msgAppBackground);
                            }
                        }
                    }
                }
            }
        }, 1000, 500);

        // loadDevices hands the legacy devices to DeviceDatabase before migrateKeys walks
        // getAllDevices.
        loadDevices();
        migrateKeys();
        // With no device in the database nothing is queued; otherwise only the first device gets
        // the idle command, named by its MAC.
        DeviceBean bean = DeviceDatabase.getInstance().getFirstDevice();
        if (bean != null) {
            IdleCommand idleCommand = new IdleCommand(this, 2, bean.getMacAddress());
            idleCommand.setName(bean.getMacAddress());
            BluetoothLockManager.getInstance().queuePacket(idleCommand);
        }

    }

    /**
     * The position becomes the preference key by string concatenation, so position 3 reads the key
     * "3" and parses it as a JSON array of strings.
     */
    private ArrayList<String> loadKeyList(int position) {
        SharedPreferences sp = getSharedPreferences("privatekey", Context.MODE_PRIVATE);
        String str = sp.getString(position + "", "");
        return new Gson().fromJson(str, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    // Returns true when this app's process is found and is not in the foreground.
    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        if (runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.processName.equals(context.getApplicationContext().getPackageName())) {
                    if (processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                }
            }
        }
        // Also false when the list is null or has no entry for this package, so an unknown state
        // counts as foreground.
        return false;
    }

    /**
     * For each device with a key in its per-MAC origin_key file, decodes it from Base64, copies
     * the first 16 bytes, decrypts them with ThirdLockManager.encryptCode, re-encrypts with the
     * local key and stores the result under origin_key in the per-MAC origin_key_new file.
     */
    private void migrateKeys () {
        List<DeviceBean> list = DeviceDatabase.getInstance().getAllDevices();
        if (list != null) {
            for (DeviceBean d : list) {
                if (d != null) {
                    SharedPreferences sp = getSharedPreferences(d.getMacAddress() + "origin_key", Context.MODE_PRIVATE);
                    SharedPreferences sp2 = getSharedPreferences(d.getMacAddress() + "origin_key_new", Context.MODE_PRIVATE);
                    if (sp != null && sp.getString("origin_key", null) != null) {
                        byte[] originKeyEncrypted = Base64.decode(sp.getString("origin_key", null).getBytes(), Base64.DEFAULT);
                        byte[] originKey = new byte[17];
                        System.arraycopy(originKeyEncrypted, 0, originKey, 0, 16);
                        try {
                            originKey = BleUtils.aesDecrypt(originKey, ThirdLockManager.encryptCode);
                            originKey = BleUtils.aesEncrypt(originKey, Aes256Utiles.getLocalKey(this).getBytes());
                            sp2.edit().putString("origin_key", new String(Base64.encode(originKey, Base64.DEFAULT))).commit();
                            // Reached only when both crypto steps and the commit ran without
                            // throwing, so a device that fails keeps its old entry and is tried
                            // again on the next start.
                            PrefsUtils.clearPreferences(this, d.getMacAddress() + "origin_key");
                        } catch (Exception e) {
                            // A failure is printed and the loop moves on to the next device.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches the two screen actions registered in onCreate; any other action matches no case.
     */
    private class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_OFF:
                    notifyScreenOff();
                    break;
                case Intent.ACTION_SCREEN_ON:
                    notifyScreenOn();
                    break;
            }
        }
    }

    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra reads as 0, which matches no case; intermediate states such
                    // as turning on or off also fall through.
                    int status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (status) {
                        case BluetoothAdapter.STATE_ON:
                            notifyBluetoothOn();
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            notifyBluetoothOff();
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Imports devices from the older preference layout, where each key entry maps a position to
     * "mac,name" and "-1" marks one already imported. Devices go to the database at once; a worker
     * thread then re-adds each one with addDevice(..., true) and, on success, writes "-1" and
     * blanks the version entry for that position.
     */
    private void loadDevices() {
        SharedPreferences versionSp = getSharedPreferences("old_version", Context.MODE_PRIVATE);
        SharedPreferences keySp = getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences timeSp = getSharedPreferences("version", Context.MODE_PRIVATE);
        deviceList = new ArrayList<>();
        HashMap<String, String> allDevice = (HashMap<String, String>) keySp.getAll();
        if (allDevice.size() > 0) {
            for (String position : allDevice.keySet()) {
                String value = allDevice.get(position);
                // Entries marked "-1" were imported on an earlier start and are skipped.
                if (!value.equals("-1")) {
                    Logger.log("Ble4thApplication", "Open door value:" + value + " position:" + position);
                    // str[0] is taken as the MAC and str[1] as the name, so the value needs at
                    // least one comma.
                    String[] str = value.split(",");
                    // The preference key must be a decimal integer, because it is parsed as the
                    // device position.
                    int p = Integer.parseInt(position);
                    DeviceBean deviceBean = new DeviceBean();
                    deviceBean.setLockName(str[1]);
                    // A missing flag defaults to old, which gives device type 1.
                    boolean isOldVersion = versionSp.getBoolean(p + "", true);
                    deviceBean.setDeviceType(isOldVersion ? 1 : 2);
                    deviceBean.setKeys(loadKeyList(p));
                    deviceBean.setMacAddress(str[0]);
                    deviceBean.setNewVersion(!isOldVersion);
                    deviceBean.setPosition(p);
                    deviceBean.setImported(true);
                    // Copies the value stored under the position in the version file to a new key
                    // named by the MAC, so key "3" becomes key "mac" with the same value.
                    putPreference(timeSp, timeSp.getString(position, ""), str[0]);
                    deviceList.add(deviceBean);
                }
            }
        }
        DeviceDatabase.getInstance().addDevices(deviceList);
        // Marking runs off the main thread and only for devices whose addDevice returns true; a
        // device that fails keeps its entry and is parsed again on the next start.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (DeviceBean deviceBean : deviceList) {
                    if (DeviceDatabase.getInstance().addDevice(deviceBean, true)) {
                        SharedPreferences.Editor editor = keySp.edit();
                        editor.putString(deviceBean.getPosition() + "", "-1");
                        editor.commit();
                        SharedPreferences.Editor t = timeSp.edit();
                        t.putString(deviceBean.getPosition() + "", "");
                        t.commit();
                    }
                }
            }
        }).start();
    }

    /**
     * The value comes before the key in the arguments; commit writes synchronously.
     */
    private void putPreference(SharedPreferences sp, String value, String key) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Called from the Timer thread, so onStatusChanged is posted through runOnUiThread; it is
     * skipped while verifying or before any activity has resumed.
     */
    private void notifyForeground() {
        if (isVerifying) {
            return;
        }
        if (getInstance().currentActivity == null) {
            return;
        }
        final Activity activity = getInstance().currentActivity.get();
        if (activity != null) {
            if (activity instanceof IntentHandler) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((IntentHandler) activity).onStatusChanged(7);
                    }
                });
            }
        }
    }

    /**
     * Unlike notifyForeground, this does not check isVerifying, so code 6 is sent even during
     * verification.
     */
    private void notifyBackground() {
        new Handler(Looper.getMainLooper()).removeCallbacksAndMessages(null);
        if (getInstance().currentActivity == null) {
            return;
        }
        final Activity activity = getInstance().currentActivity.get();
        if (activity != null) {
            if (activity instanceof IntentHandler) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((IntentHandler) activity).onStatusChanged(6);
                    }
                });
            }
        }
    }

    /**
     * Called on the main thread from the receiver, so onStatusChanged is invoked directly, without
     * runOnUiThread.
     */
    private void notifyScreenOn() {
        if (isAppInBackground(Ble4thApplication.getInstance())) {
            return;
        }

        Activity activity = getInstance().currentActivity.get();
        if (activity != null) {
            if (activity instanceof IntentHandler) {
                ((IntentHandler) activity).onStatusChanged(5);
            }
        }
    }

    private void notifyScreenOff() {
        if (isAppInBackground(Ble4thApplication.getInstance())) {
            return;
        }

        Activity activity = getInstance().currentActivity.get();
        if (activity != null) {
            if (activity instanceof IntentHandler) {
                ((IntentHandler) activity).onStatusChanged(4);
            }
        }
    }

    /**
     * Uses the same background guard as the screen notifications and sends code 9.
     */
    private void notifyBluetoothOff() {
        if (isAppInBackground(Ble4thApplication.getInstance())) {
            return;
        }

        Activity activity = getInstance().currentActivity.get();
        if (activity != null) {
            if (activity instanceof IntentHandler) {
                ((IntentHandler) activity).onStatusChanged(9);
            }
        }
    }

    /**
     * The Bluetooth dialog is dismissed in both branches, so turning Bluetooth on closes it even
     * in background; only the foreground branch sends code 8.
     */
    private void notifyBluetoothOn() {
        if (isAppInBackground(Ble4thApplication.getInstance())) {
            if (bluetoothDialog != null) {
                bluetoothDialog.dismiss();
            }
            return;
        }

        if (bluetoothDialog != null) {
            bluetoothDialog.dismiss();
        }
        Activity activity = getInstance().currentActivity.get();
        if (activity != null) {
            if (activity instanceof IntentHandler) {
                ((IntentHandler) activity).onStatusChanged(8);
            }
        }
    }

    public BleConnection getBleManager() {
        return BluetoothLockManager.getInstance();
    }

    /**
     * Types 1 and 2 both map to the old-device manager; these are the device types set in
     * loadDevices. Any other type returns null.
     */
    public Object getManagerByType(int type) {
        switch (type) {
            case 1:
            case 2:
                return OldDeviceManager.getInstance(this);
            case 3:
                return ThirdLockManager.getInstance(this);
            default:
                return null;
        }
    }

    private DecryptAppDialog gestureDialog;

    private DecryptAppHintDialog passwordDialog;

    /**
     * Confirm opens gesture management with request code 12, which comes back to the calling
     * activity's onActivityResult; cancel shows the password dialog before dismissing this one.
     */
    public void showGestureDialog(final Activity activity) {
        gestureDialog = new DecryptAppDialog(activity, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                gestureDialog.dismiss();
                Intent intent = new Intent(activity, GestureManageActivity.class);
                activity.startActivityForResult(intent, 12);
            }

            @Override
            public void onCancel() {
                showPasswordDialog(activity);
                gestureDialog.dismiss();

            }
        });
        gestureDialog.show();
    }

    /**
     * Multiplying before dividing keeps integer precision: a width of 1080 px gives 1080 * 7 / 8 =
     * 945 px.
     */
    public void resizeDialog(AlertDialog alertDialog) {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
        params.width = displayMetrics.widthPixels * 7 / 8;
        alertDialog.getWindow().setAttributes(params);
    }

    /**
     * Returns early while an earlier dialog is still showing; setCancelable(false) means only the
     * dialog's own buttons close it.
     */
    public void showBluetoothDialog(Context context) {
        if (bluetoothDialog != null && bluetoothDialog.isShowing()) {
            return;
        }
        bluetoothDialog = new BleOpenDialog(context, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (bluetoothDialog != null) {
                    bluetoothDialog.dismiss();
                }
                // Settings opens 1 s after confirm, from the Timer thread; FLAG_ACTIVITY_NEW_TASK
                // is needed because startActivity runs on the Application context, not on an
                // activity.
                bluetoothSettingsTimer = new Timer();
                bluetoothSettingsTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }, 1000);
            }

            @Override
            public void onCancel() {
                bluetoothDialog.dismiss();
            }
        });
        bluetoothDialog.setCancelable(false);
        bluetoothDialog.show();
    }

    public void showPasswordDialog(Activity activity) {
        passwordDialog = new DecryptAppHintDialog(activity);
        passwordDialog.show();
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    @SuppressLint("HandlerLeak")
    private Handler stateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgAppForeground: {
                    // Acts only on the first foreground message after a background one: a
                    // background tick sets lockState to 1, the next foreground tick resets it to
                    // 0, and later foreground ticks fall through.
                    if (lockState == 1) {
                        lockState = 0;
                        lockEnabled = 1;
                        if (!isVerifying) {
                            Activity activity = getInstance().currentActivity.get();
                            if (activity != null) {
                                // Gesture screens and the splash screen get no onForeground call,
                                // and because lockState is already reset they get none later for
                                // this return either.
                                if (activity instanceof VerifyGestureActivity || activity instanceof AddGestureLockActivity || activity instanceof GestureManageActivity) {
                                    return;
                                }
                                if (activity instanceof SplashActivity) {
                                    return;
                                }
                            }
                            // With no lock connected yet there is no address to hand on, as in the
                            // background branch below.
                            if (activity != null && activity instanceof ForegroundHandler && getInstance().getBleManager().getDevice() != null) {
                                ((ForegroundHandler) activity).onForeground(getInstance().getBleManager().getDevice().getAddress());
                            }
                        }
                    }
                    break;
                }
                case msgAppBackground: {
                    // Runs on each background tick, so these flags are reset repeatedly while the
                    // app stays in background.
                    lockState = 1;
                    isPendingUnlock = false;
                    isLockPending = false;
                    if (!isVerifying && lockEnabled != 0) {
                        // With no activity resumed yet, nothing is released.
                        if (getInstance().currentActivity == null) {
                            return;
                        }
                        Activity activity = getInstance().currentActivity.get();
                        if ((activity != null && activity instanceof VerifyGestureActivity) || (activity != null && activity instanceof AddGestureLockActivity) || (activity != null && activity instanceof GestureManageActivity)) {
                            if (getInstance().getBleManager() == null) {
                                return;
                            }
                        } else if (activity != null && activity instanceof ForegroundHandler) {
                            // For an activity that handles the foreground hand-off, a known device
                            // leads to ActivityStack.finishAll; either way this branch returns
                            // without releasing the manager.
                            if (getInstance().getBleManager() != null && getInstance().getBleManager().getDevice() != null) {
                                ActivityStack.getInstance().finishAll();
                            }
                            return;
                        } else {
                            // Activities that are neither gesture screens nor ForegroundHandler
                            // implementations fall through to the release below when a manager
                            // exists.
                            if (getInstance().getBleManager() == null) {
                                return;
                            }
                        }
                        // Reached from the gesture-screen branch and the final else; the
                        // ForegroundHandler branch returns before it.
                        getInstance().getBleManager().release();
                    }
                    break;
                }
            }
        }
    };
}
