/*
 * Base class for the app's activities that turns app-internal broadcasts into overridable
 * callbacks. onResume registers three receivers, for returned data, command responses and
 * user-manager events, and the respond receiver maps command and result codes onto empty hooks
 * such as onBindResult, onRecordsReceived, onUnbindResult and onStateResult for subclasses to
 * override. The nested static BLEExceptionReceiver forwards BLE error broadcasts to whichever
 * activity the application reports as current. Every activity other than MainActivity is pushed
 * onto ActivityStack in onCreate and removed again in onDestroy.
 */
package com.velvara.bluetoothunlock.Base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Main.Beans.RecordInfo;
import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Manager.activity.ActivityStack;
import com.velvara.bluetoothunlock.Manager.ble.BleConnection;
import com.velvara.bluetoothunlock.Manager.ble.IntentHandler;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.Logger;
import com.velvara.bluetoothunlock.Widget.BluetoothStateMonitor;

import java.util.ArrayList;

/**
 * Activity基类。
 * 处理广播事件和回调，为所有Activity提供默认处理
 */
public class BaseActivity extends AppCompatActivity implements IntentHandler {

    // 蓝牙通讯管理器
    private BleConnection bleConnection;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause; its listener
     * callbacks do nothing here.
     */
    private BluetoothStateMonitor stateMonitor;
    /**
     * These two receivers are registered once per instance and released only in onDestroy, because
     * onResume skips registration while the field is non-null.
     */
    private ReturnDataReceiver returnDataReceiver;
    private RespondReceiver respondReceiver;
    /**
     * Unlike the other two, this receiver is dropped in onPause and made anew in onResume, so
     * user-manager events reach only a resumed activity.
     */
    private UserManagerReceiver userManagerReceiver;

    /**
     * Goes back to MainActivity only when the broadcast sets quit_manager and
     * Ble4thApplication.lockState equals 1. CLEAR_TOP finishes the activities stacked above an
     * existing MainActivity in the task. A missing or false extra leaves the screen as it is.
     */
    protected void handleUserManagerIntent(Intent intent) {
        boolean isQuit = intent.getBooleanExtra("quit_manager", false);
        Logger.log("BaseActivity", "userManagerResponse isQuit: " + isQuit);
        if (isQuit && Ble4thApplication.lockState == 1) {
            Logger.log("BaseActivity", "quit");
            Intent intent1 = new Intent(this, MainActivity.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent1);
        }
    }

    /**
     * Being static, it holds no activity; the target is looked up each time a broadcast arrives.
     */
    public static class BLEExceptionReceiver extends BroadcastReceiver {


        /**
         * Hands the error intent to the activity the application currently tracks, but only if
         * there is one and it implements IntentHandler; otherwise the error is dropped.
         */
        private void dispatchError(Intent intent) {

            Activity foreground = Ble4thApplication.getInstance().currentActivity.get();
            if (foreground != null) {
                if (foreground instanceof IntentHandler) {
                    ((IntentHandler) foreground).onBroadcast(intent);
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("BaseActivity", intent.getAction());

            // Only the BLEERROR action is forwarded; any other action is just logged.
            switch (intent.getAction()) {
                case "com.velvara.bluetoothunlock.action.BLEERROR":
                    dispatchError(intent);
                    break;
            }
        }
    }

    /**
     * Default no-op hooks: a subclass overrides the ones it needs, and events for hooks it leaves
     * alone are ignored.
     */
    @Override
    public void onBroadcast(Intent intent) {

    }

    public void onBindResult(int result) {

    }

    @Override
    public void onStatusChanged(int newStatus) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 21 the layout extends under a transparent status bar, so content starts at the
        // top of the screen behind it unless a layout reserves that space.
        if (Build.VERSION.SDK_INT >= 21) {
            //Android 5.0之后支持修改status bar的颜色
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE; //全屏显示
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT); //设置沉浸状态栏

        }
        bleConnection = Ble4thApplication.getInstance().getBleManager();

        stateMonitor = new BluetoothStateMonitor(this);
        stateMonitor.setStateListener(new BluetoothStateMonitor.StateListener() {
            @Override
            public void onConnectionLost() {

            }

            @Override
            public void onBluetoothOff() {

            }

            @Override
            public void onBluetoothOn() {

            }
        });

        // MainActivity stays off ActivityStack, and the matching check in onDestroy keeps push and
        // remove paired.
        if (!(this instanceof MainActivity))
            ActivityStack.getInstance().push(this);
    }

    /**
     * Called for each action_ble_return_data broadcast while this activity's receiver is
     * registered.
     */
    protected void onReturnData(Intent intent) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!(this instanceof MainActivity)) {
            Log.d("BaseActivity", "pop activity: " + getLocalClassName());
            ActivityStack.getInstance().remove(this);
        }

        // Return-data and respond receivers stay registered while paused or stopped, so an
        // activity in the background still gets their callbacks until it is destroyed.
        if (returnDataReceiver != null) {
            unregisterReceiver(returnDataReceiver);
            returnDataReceiver = null;
        }

        if (respondReceiver != null) {
            unregisterReceiver(respondReceiver);
            respondReceiver = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button closes this activity; the item still goes to the superclass, whose result
        // is returned.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume: user-manager events and Bluetooth state monitoring stop while the
        // activity is not in the foreground.
        if (userManagerReceiver != null) {
            unregisterReceiver(userManagerReceiver);
            userManagerReceiver = null;
        }
        if (stateMonitor != null) {
            stateMonitor.unregister();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null checks prevent registering the same receiver twice; only userManagerReceiver is
        // nulled in onPause, so only it is recreated on each resume.
        if (returnDataReceiver == null) {
            returnDataReceiver = new ReturnDataReceiver();
            IntentFilter filter = new IntentFilter("action_ble_return_data");
            registerAppReceiver(returnDataReceiver, filter);
        }
        if (respondReceiver == null) {
            respondReceiver = new RespondReceiver();
            IntentFilter filter = new IntentFilter("android.intent.action.respond");
            registerAppReceiver(respondReceiver, filter);
        }
        if (userManagerReceiver == null) {
            userManagerReceiver = new UserManagerReceiver();
            IntentFilter filter = new IntentFilter("android.intent.action.user_manager");
            registerAppReceiver(userManagerReceiver, filter);
        }
        if (stateMonitor != null) {
            stateMonitor.register();
        }
    }

    /**
     * On API 33 and later the receiver is registered as not exported, so broadcasts from other
     * apps are not delivered to it; older versions lack that flag and use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private class UserManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("BaseActivity", "UserManagerReceive");
            handleUserManagerIntent(intent);
        }
    }

    private class ReturnDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            onReturnData(intent);
        }
    }

    private class RespondReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("BaseActivity", "RespondReceive action: " + intent.getAction());
            if (intent.getAction().equals("android.intent.action.respond")) {
                Bundle bundle = intent.getExtras();
                // Missing extras default to -1, which matches none of the codes tested below, so
                // such a broadcast triggers no callback.
                int cmd = bundle.getInt("cmd", -1);
                int res = bundle.getInt("res", -1);
                int state = bundle.getInt("state", -1);
                Logger.log("BaseActivity", "RespondReceive cmd: " + cmd + " res: " + res + " state: " + state);
                // recordInfos is null when the broadcast carries no such extra, and is passed on
                // as is.
                ArrayList<RecordInfo> recordInfos = (ArrayList<RecordInfo>) bundle.getSerializable("recordInfos");
                // cmd 9 reports binding: res 17 gives onBindResult(202), any other res gives 404.
                if (cmd == 9) {
                    if (res == 17) {
                        onBindResult(202);
                    } else {
                        onBindResult(404);
                    }
                } else if (cmd == 10) {
                    // For cmd 10 only res 19 and 18 produce a callback; for example cmd 10 with
                    // res 18 calls onRecordsReceived(404, recordInfos), while any other res is
                    // dropped.
                    if (res == 19) {
                        onRecordsReceived(202, recordInfos);
                    } else if (res == 18) {
                        onRecordsReceived(404, recordInfos);
                    }
                } else if (cmd == 8) {
                    // cmd 8 reports unbinding: res 21 gives onUnbindResult(202), anything else
                    // 404.
                    if (res == 21) {
                        Logger.log("BaseActivity", "BaseActivity unbind success");
                        onUnbindResult(202);
                    } else {
                        onUnbindResult(404);
                    }
                } else {
                    // Any other cmd is judged by state: 20 becomes onStateResult(2) and 21 becomes
                    // onStateResult(4).
                    if (state == 20) {
                        onStateResult(2);
                    } else if (state == 21) {
                        onStateResult(4);
                    } else if (cmd == 8) { // 解绑失败
                        new AlertDialog.Builder(BaseActivity.this)
                                .setTitle(R.string.common_error_msg_title)
                                .setMessage(R.string.unbind_failed)
                                .setCancelable(true)
                                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                }).show();
                    } else if (state == 500) {
                        // state 500 is reported as an unbind with 202 and then leads to
                        // MainActivity with a plain start, skipped when this already is
                        // MainActivity.
                        onUnbindResult(202);
                        if (!(BaseActivity.this instanceof MainActivity)) {
                            Intent intent1 = new Intent(BaseActivity.this, MainActivity.class);
                            startActivity(intent1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Default no-op hooks; records and unbinding receive 202 or 404, state receives 2 or 4.
     */
    public void onRecordsReceived(int state, ArrayList<RecordInfo> recordInfos) {
    }

    public void onUnbindResult(int state) {
    }

    public void onStateResult(int state) {
    }

}
