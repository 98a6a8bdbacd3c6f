/*
 * Lets the user rename or delete one lock user and change that user's validity period by queuing
 * encrypted commands on the shared BLE connection and reacting to the replies. An edit sends
 * command 55 when the name changed. After the 55 reply, command 60 follows if a period was picked
 * in ValidPeriodManageActivity (request 200); with an unchanged name, command 60 goes alone.
 * Deletion sends command 56. When the deleted BLE user is this phone, a 6-second timeout
 * broadcasts error code 12, which ErrorReceiver turns into unbinding the lock locally; a
 * successful 56 reply with CurrentBLE set unbinds too. handleUserManagerIntent puts the outcome in
 * the result (cmd 1 for delete, 2 for edit) and closes the screen.
 */
package com.velvara.bluetoothunlock.KeyManage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.velvara.bluetoothunlock.KeyManage.Bean.UserInfo;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Main.command.EncryptCommand;
import com.velvara.bluetoothunlock.Main.command.NullCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.Manager.ble.BleConnection;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.Logger;
import com.velvara.bluetoothunlock.Utils.PrefsUtils;
import com.velvara.bluetoothunlock.Widget.ByteLengthLimitWatcher;
import com.velvara.bluetoothunlock.Widget.ConfirmDialog;
import com.velvara.bluetoothunlock.Widget.ModifyConfirmDialog;
import com.velvara.bluetoothunlock.Widget.ToggleConfirmDialog;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditUserInfoActivity extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = "EditUserInfoActivity";

    private EditText editName;
    private Button sureButton;
    private Button deleteButton;
    private ProgressBar loadingBar;
    /**
     * The user being edited, from the "user" extra; success replies update it in place and return
     * it under "data".
     */
    private UserInfo userInfo;
    private TextView titleView;
    /**
     * Created anew in each onResume and unregistered in onPause, so error broadcasts are handled
     * only while the screen is in the foreground.
     */
    private ErrorReceiver receiver;
    private ToggleConfirmDialog confirmDialog;
    private ModifyConfirmDialog tipDialog;
    private InputMethodManager inputMethodManager;
    private BleConnection bleManager;
    /**
     * The lock; its address names every command, looks up the DeviceDatabase row and keys the
     * stored origin key. initData must set it before initView runs.
     */
    private KeyBean keyBean;
    private RelativeLayout validPeriodLayout;

    /**
     * Selects the title (0 to 3). Value 3 also turns on the check for whether the user being
     * deleted is this phone.
     */
    private int type = 0;
    private int commandId = 0;

    //有效期相关变量
    private int periodType = -1;
    private TextView validityView;
    /**
     * Stays "" until the period picker returns a short-term period; it is then split on "-" into
     * start and end dates parsed with time_period_format.
     */
    private String validityPeriod = "";
    /**
     * The daily time window from the picker, split on "~" into start and end times, for example
     * "08:00~18:00" gives "08:00" and "18:00".
     */
    private String validityTime = "";
    /**
     * Week string passed as-is to CommandFactory; the default of eight '0' characters is sent when
     * the picker never supplied one.
     */
    private String validityWeek = "00000000";
    /**
     * Set from the picker result; when false, the period row shows the out-of-validity text
     * instead of the week days.
     */
    private boolean inValidPeriod = false;

    /**
     * Bound to the main looper so the delete timeout runs on the UI thread alongside the dialogs
     * and toasts it leads to.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean currentBle = false;
    /**
     * Armed by sendBleDeleteCmd and cancelled by unbindDevice. If no reply unbinds first, it fires
     * after 6 seconds and makes ErrorReceiver unbind anyway.
     */
    private Runnable timeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Intent intent = new Intent("com.velvara.bluetoothunlock.action.BLEERROR");
            // Restricts delivery to this app, which lets the broadcast reach the receiver that
            // onResume registers as not exported.
            intent.setPackage(getPackageName());
            intent.putExtra("key_error", 12);
            sendBroadcast(intent);
        }
    };

    /**
     * Only code 12 is acted on; any other code, and a missing extra (read as -1), is ignored.
     */
    private class ErrorReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            int res = intent.getIntExtra("key_error", -1);
            switch (res)
            {
                case 12:
                    unbindDevice();
                    break;
            }

        }
    }

    /**
     * Reads the user, the type, the lock and the CurrentBLE flag from the launch intent. Later
     * code dereferences userInfo and keyBean without checks, so both extras are required.
     */
    private void initData()
    {
        if (getIntent() != null)
        {
            userInfo = getIntent().getParcelableExtra("user");
            type = getIntent().getIntExtra("type", 0);
            keyBean = getIntent().getExtras().getParcelable("key");
            currentBle = getIntent().getBooleanExtra("CurrentBLE", false);

        }

        bleManager = Ble4thApplication.getInstance().getBleManager();
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);


    }

    /**
     * Builds command 56 for the given user. When the lock is enabled, the command is marked
     * connected with type 14 and status 56. The device type from the lock's DeviceDatabase row
     * shapes the payload, so that row must exist.
     */
    private void sendDeleteUserCmd(int type, String userId)
    {
        EncryptCommand command = new EncryptCommand(this, 56, keyBean.getAddress());
        if (keyBean.isEnabled())
        {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) 56);
        }

        DeviceBean deviceBean =
                DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());

        command.setName(keyBean.getAddress());
        byte[] result = CommandFactory.buildDeleteUserData(
                type,
                userId, deviceBean.getDeviceType());
        command.setPayload(result);
        bleManager.queuePacket(command);
    }

    /**
     * 编辑功能
     */
    private void sendModifyUserInfoCmd(int type, String userId, String newName) throws UnsupportedEncodingException
    {
        commandId = 55;
        //先修改名字
        Logger.log(TAG, "sendModifyUserInfoCmd type: " + type + " userId: " + userId + " name: " + newName);
        // Same envelope as the delete command but with id and status 55. The reply comes back to
        // handleUserManagerIntent under command 55.
        EncryptCommand command = new EncryptCommand(this, 55, keyBean.getAddress());
        if (keyBean.isEnabled())
        {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) 55);
        }

        DeviceBean deviceBean =
                DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());

        command.setName(keyBean.getAddress());
        byte[] result = CommandFactory.buildModifyUserData(
                type,
                userId, newName, deviceBean.getDeviceType());
        command.setPayload(result);
        bleManager.queuePacket(command);

    }


    private void clearOriginKey(String macAddress)
    {
        // The origin key is kept in preferences under the lock address followed by
        // "origin_key_new"; unbindDevice clears it.
        PrefsUtils.clearPreferences(this, macAddress + "origin_key_new");
    }

    private void initView()
    {
        ImageView backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title);
        //name
        editName = (EditText) findViewById(R.id.name);
        // The watcher limits typing by byte length. Both confirm paths also reject names longer
        // than 16 bytes.
        editName.addTextChangedListener(new ByteLengthLimitWatcher(editName, null, 17));
        sureButton = (Button) findViewById(R.id.sure);
        deleteButton = (Button) findViewById(R.id.delete);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        validityView = (TextView) findViewById(R.id.validity_period);
        validPeriodLayout = findViewById(R.id.valid_period_rl);
        validPeriodLayout.setOnClickListener(this);
        //显示有效期
        if (userInfo.isValid())
        {
            // A valid user shows the week-repeat text built from validFrom and periodType;
            // hasChanged rebuilds the same text to detect an edit.
            String result = BleUtils.weekRepeatText(this, userInfo.getValidFrom(), userInfo.getPeriodType());
            validityView.setText(result);
        } else
        {
            validityView.setText(getResources().getString(R.string.out_of_validity));
        }
        if (type == 0)
        {
            titleView.setText(R.string.edit_pwd);
        } else if (type == 1)
        {
            titleView.setText(R.string.edit_card);
        } else if (type == 2)
        {
            titleView.setText(R.string.edit_finger);
        } else if (type == 3)
        {
            titleView.setText(R.string.edit_ble);
        }

        // The validity-period row is offered only for locks whose stored device type is 3; other
        // locks can only rename or delete.
        if (DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress()).getDeviceType() == 3)
        {
            validPeriodLayout.setVisibility(View.VISIBLE);
        } else
        {
            validPeriodLayout.setVisibility(View.GONE);
        }

        // A null or empty stored name leaves the field blank; otherwise the cursor is placed at
        // the end of the text.
        if (userInfo.getUserName() != null && !userInfo.getUserName().equals(""))
        {
            editName.setText(userInfo.getUserName());
            editName.setSelection(editName.getText().toString().length());
        }

        sureButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);


        loadingBar.setVisibility(View.INVISIBLE);

        initDialogs();


    }

    /**
     * validWeek holds space-separated day numbers where 1 is Sunday and 7 is Saturday. For
     * example, "2 4" shows Monday, the separator, then Wednesday. A number outside 1 to 7 adds no
     * name but still gets a separator, and a non-numeric part throws NumberFormatException.
     */
    private void showValidWeek(String validWeek)
    {
        if (!inValidPeriod)
        {
            validityView.setText(getResources().getString(R.string.out_of_validity));
        } else
        {
            String[] weeks = validWeek.split(" ");
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < weeks.length; i++)
            {
                switch (Integer.parseInt(weeks[i]))
                {
                    case 1:
                        result.append(getResources().getString(R.string.week_sunday));
                        break;
                    case 2:
                        result.append(getResources().getString(R.string.week_monday));
                        break;
                    case 3:
                        result.append(getResources().getString(R.string.week_tuesday));
                        break;
                    case 4:
                        result.append(getResources().getString(R.string.week_wednesday));
                        break;
                    case 5:
                        result.append(getResources().getString(R.string.week_thursday));
                        break;
                    case 6:
                        result.append(getResources().getString(R.string.week_friday));
                        break;
                    case 7:
                        result.append(getResources().getString(R.string.week_saturday));
                        break;
                }
                if (i < weeks.length - 1)
                {
                    result.append(getString(R.string.separator_character));
                }
            }
            validityView.setText(result.toString());
        }
    }

    /**
     * tipDialog appears when leaving with unsaved changes: confirm saves the same way the sure
     * button does, cancel discards and closes. confirmDialog confirms a delete, and cancelling it
     * also closes the screen.
     */
    private void initDialogs()
    {
        tipDialog = new ModifyConfirmDialog(this, new ConfirmDialog.ConfirmListener()
        {
            @Override
            public void onConfirm()
            {
                if (tipDialog != null)
                    tipDialog.dismiss();

                String name = editName.getText().toString();
                if (name == null || name.equals(""))
                {
                    Toast.makeText(EditUserInfoActivity.this, R.string.error_name_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                // getBytes uses the platform default charset, UTF-8 on Android, so six CJK
                // characters (18 bytes) are rejected while 16 ASCII characters pass.
                if (name.getBytes().length > 16)
                {
                    Toast.makeText(EditUserInfoActivity.this, R.string.error_name_length, Toast.LENGTH_SHORT).show();
                    return;
                }
                commandId = 0;
                // With an unchanged name, command 55 is skipped. If no period was picked either
                // (periodType -1), sendModifyValidPeriodCmd just finishes.
                if (!editName.getText().toString().equals(userInfo.getUserName()))
                {
                    modifyName();
                } else
                {
                    sendModifyValidPeriodCmd();
                }
            }

            @Override
            public void onCancel()
            {
                tipDialog.dismiss();
                finish();
            }
        });
        confirmDialog = new ToggleConfirmDialog(this, new ConfirmDialog.ConfirmListener()
        {
            @Override
            public void onConfirm()
            {
                if (confirmDialog != null)
                    confirmDialog.dismiss();
                commandId = 38;
                // The spinner stays visible until handleUserManagerIntent gets the delete reply.
                loadingBar.setVisibility(View.VISIBLE);
                String currentUid = getCurrentUid();
                // This user's MAC equals this phone's uid, so the key being removed is the one
                // this phone unlocks with. That path arms the unbind timeout; all other
                // users get a plain delete.
                if (userInfo.getMacAddress().equals(currentUid) && type == 3)
                {
                    sendBleDeleteCmd();
                } else
                {
                    sendDeleteUserCmd(type, userInfo.getUserId());

                }

            }

            @Override
            public void onCancel()
            {
                confirmDialog.dismiss();
                finish();
            }
        });
    }

    /**
     * This phone's uid as lowercase hex, the form of a BLE user's MAC address in the lock's list.
     * The "uid" prefs value itself is kept encrypted by BleUtils.
     */
    private String getCurrentUid()
    {
        // Builds the hex string two digits per byte; "& 0xff" stops negative bytes from
        // sign-extending. For example, bytes 0x0A and 0xFF give "0aff".
        StringBuilder uid = new StringBuilder();
        for (byte b : BleUtils.getOrCreateAppUid(this))
        {
            uid.append(String.format("%02x", b & 0xff));
        }
        return uid.toString();
    }

    /**
     * Same as sendDeleteUserCmd with the user type fixed at 3. After queuing, it also arms the
     * timeout that makes ErrorReceiver unbind this phone from the lock.
     */
    private void sendBleDeleteCmd()
    {
        EncryptCommand command = new EncryptCommand(this, 56, keyBean.getAddress());
        if (keyBean.isEnabled())
        {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) 56);
        }

        command.setName(keyBean.getAddress());

        DeviceBean deviceBean =
                DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
        byte[] result = CommandFactory.buildDeleteUserData(3, userInfo.getUserId(), deviceBean.getDeviceType());

        command.setPayload(result);
        bleManager.queuePacket(command);
        // Removing any pending timeout first keeps only one timeout armed if the delete is sent
        // again within 6 seconds.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 6000);
    }


    private void unbindDevice()
    {
        // Cancelled first so a timeout still pending cannot trigger a second unbind.
        handler.removeCallbacks(timeoutRunnable);
        // Hands a NullCommand carrying 3 for this lock's address to the connection's
        // receivePacket.
        NullCommand nullCommand = new NullCommand(this, 3, keyBean.getAddress());
        nullCommand.setName(keyBean.getAddress());
        bleManager.receivePacket(nullCommand);

        // Clears the stored origin key for this address before the device row is deleted.
        DeviceBean deviceBean = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());

        //清除原始密钥
        clearOriginKey(keyBean.getAddress());

        // Everything after this depends on the row delete. On failure only a toast is shown and
        // the screen stays open; the origin key is already cleared by then.
        if (DeviceDatabase.getInstance().deleteDevice(deviceBean))
        {
            Toast.makeText(this, R.string.unbind_succcess, Toast.LENGTH_SHORT).show();
            // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and removes the
            // activities above it, this screen included. The action string is handed to
            // MainActivity as-is.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction("no_need_to_decrypt_app");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else
        {
            Toast.makeText(this, R.string.unbind_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An encoding failure is only printed, so no command is sent and the screen stays open without
     * feedback.
     */
    private void modifyName()
    {
        String name = editName.getText().toString();
        try
        {
            sendModifyUserInfoCmd(type, userInfo.getUserId(), name);
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * 修改有效期
     */
    private void sendModifyValidPeriodCmd()
    {
        // Sends command 60 for the period chosen on this screen. A long-term period (0) goes with
        // validFrom 0, the current date for both ends and the full day 00:00 to 23:59. A
        // short-term period (1) uses the picked or stored values. With no pick (-1) the screen
        // just closes. Any exception is printed and nothing is queued.
        try
        {
            EncryptCommand command = new EncryptCommand(this, 60, keyBean.getAddress());
            if (keyBean.isEnabled())
            {
                command.setConnected(true);
                command.setType((byte) 14);
                command.setStatus((byte) 60);
            }

            command.setName(keyBean.getAddress());
            SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.time_period_format));
            Date startPeriod = new Date();
            Date endPeriod = new Date();
            String[] timePeriod = new String[]{"00:00", "23:59"};
            if (periodType == 0)
            {
                //长期有效
                command.setPayload(
                        CommandFactory.buildValidPeriodData(
                                type,
                                userInfo.getUserId(),
                                0,
                                startPeriod,
                                endPeriod,
                                timePeriod[0],
                                timePeriod[1],
                                validityWeek));
            } else if (periodType == 1)
            {
                //短期有效
                if (validityPeriod.equals(""))
                {
                    // The stored period: its dates, and its daily times, which the user's
                    // password and remark fields hold.
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Stored dates use the fixed pattern "yyyy-MM-dd HH:mm:ss", which the 60 reply
                    // handler also writes with.
                    startPeriod = sdf1.parse(userInfo.getStartDate());
                    endPeriod = sdf1.parse(userInfo.getEndDate());
                    command.setPayload(
                            CommandFactory.buildValidPeriodData(type, userInfo.getUserId(), userInfo.getValidFrom(),
                                    startPeriod, endPeriod, userInfo.getPassword(), userInfo.getRemark(), validityWeek));
                } else
                {
                    // Picked dates are parsed with the resource pattern, unlike the stored ones
                    // above.
                    String[] validDate = validityPeriod.split("-");
                    startPeriod = sdf.parse(validDate[0]);
                    endPeriod = sdf.parse(validDate[1]);
                    String[] time = validityTime.split("~");
                    command.setPayload(
                            CommandFactory.buildValidPeriodData(
                                    type,
                                    userInfo.getUserId(),
                                    1,
                                    startPeriod,
                                    endPeriod,
                                    time[0],
                                    time[1],
                                    validityWeek));
                }
            } else
            {
                finish();
                return;
            }
            bleManager.queuePacket(command);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Reports a change when the name differs from the stored one, or when the period is enabled
     * and the row's text no longer matches what the stored period renders. onBackPressed and the
     * back button use it to decide whether to show tipDialog.
     */
    private boolean hasChanged()
    {
        if (!editName.getText().toString().equals(userInfo.getUserName()))
        {
            return true;
        }
        if (userInfo.isPeriodEnabled())
        {
            String validityPeriod = BleUtils.weekRepeatText(this, userInfo.getValidFrom(), userInfo.getPeriodType());
            if (!this.validityView.getText().toString().equals(validityPeriod))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles replies read from the "command" and "result_boolean" extras. Commands other than 56,
     * 55 and 60 return without finishing, so the screen keeps waiting.
     */
    @Override
    protected void handleUserManagerIntent(Intent intent)
    {
        super.handleUserManagerIntent(intent);
        Logger.log(TAG, "userManagerResponse");
        loadingBar.setVisibility(View.INVISIBLE);
        Intent data = new Intent();
        int cmd = intent.getIntExtra("command", 0);
        if (cmd == 56)
        {
            //删除用户
            boolean success = intent.getBooleanExtra("result_boolean", false);
            data.putExtra("cmd", 1);
            data.putExtra("data", userInfo);
            if (success)
            {
                // For this phone's own BLE key, a successful delete goes straight to the local
                // unbind and sets no result; MainActivity is brought forward instead.
                if (currentBle)
                {
                    //删除后不在发送命令
                    unbindDevice();
                    return;
                } else
                {
                    Toast.makeText(this, R.string.func_delete_success, Toast.LENGTH_SHORT).show();
                }
                data.putExtra("success", true);

            } else
            {
                data.putExtra("success", false);
                Toast.makeText(this, R.string.func_delete_fail, Toast.LENGTH_SHORT).show();

            }
            setResult(RESULT_OK, data);
        } else if (cmd == 55)
        {
            boolean success = intent.getBooleanExtra("result_boolean", false);
            data.putExtra("cmd", 2);
            data.putExtra("success", success);
            if (success)
            {
                data.putExtra("data", userInfo);
                userInfo.setUserName(editName.getText().toString());
            } else
            {
                Toast.makeText(this, R.string.modify_name_failed, Toast.LENGTH_SHORT).show();
            }
            // After the name reply, the validity period command follows when a period was picked
            // on this screen. The early return keeps the screen open for the command 60 reply.
            // Otherwise the name result is final.
            if (periodType != -1)
            {
                sendModifyValidPeriodCmd();
                return;
            } else
                setResult(RESULT_OK, data);
        } else if (cmd == 60)
        {
            boolean success = intent.getBooleanExtra("result_boolean", false);
            data.putExtra("cmd", 2);
            data.putExtra("success", success);
            if (!success)
            {
                Toast.makeText(this, R.string.func_edit_fail, Toast.LENGTH_SHORT).show();
            } else
            {
                // validFrom takes the picked period type, so a long-term pick stores 0 with the
                // period disabled, and a short-term pick stores 1 with it enabled.
                userInfo.setUserName(editName.getText().toString());
                userInfo.setValidFrom(periodType);
                userInfo.setPeriodEnabled(periodType != 0);
                SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.time_period_format));
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date startPeriod = new Date();
                Date endPeriod = new Date();
                String[] timePeriod = new String[]{"00:00", "23:59"};
                // After a long-term pick, validityPeriod is still "", so parsing throws
                // ParseException. The stored dates and times then stay as they were, while the
                // week, the validity flag and the result are still set.
                String[] validDate = validityPeriod.split("-");
                try
                {
                    startPeriod = sdf.parse(validDate[0]);
                    endPeriod = sdf.parse(validDate[1]);
                    String[] time = validityTime.split("~");
                    byte[] start = new byte[2];
                    byte[] end = new byte[2];
                    // An empty half keeps two zero bytes, which are then turned into a time
                    // string.
                    if (!time[0].equals(""))
                        start = BleUtils.parseTimeToBytes(time[0]);
                    if (!time[1].equals(""))
                        end = BleUtils.parseTimeToBytes(time[1]);
                    userInfo.setStartDate(sdf1.format(startPeriod));
                    userInfo.setEndDate(sdf1.format(endPeriod));
                    // The daily start time is kept in the password field and the end time in the
                    // remark field; sendModifyValidPeriodCmd reads them back from there.
                    userInfo.setPassword(BleUtils.bitsToTimeString(start[1], start[0]));
                    userInfo.setRemark(BleUtils.bitsToTimeString(end[1], end[0]));
                } catch (ParseException e)
                {
                    e.printStackTrace();
                }
                userInfo.setPeriodType(CommandFactory.convertWeek(validityWeek));
                userInfo.setValid(inValidPeriod);
                data.putExtra("data", userInfo);
                Toast.makeText(this, R.string.func_edit_success, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK, data);
            }

        } else
        {
            return;
        }
        // Reached by the delete reply (apart from the own-key case), by the 55 reply when no
        // period follows, and by the 60 reply whether it succeeded or failed.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 200 comes from the period row. A missing period type counts as 0, long-term,
        // which also marks the user as within the validity period.
        if (requestCode == 200 && resultCode == RESULT_OK)
        {
            periodType = data.getIntExtra("key_period_type", 0);
            if (periodType == 0)
            {
                inValidPeriod = true;
                validityView.setText(R.string.long_period);
            } else
            {
                validityPeriod = data.getStringExtra("key_validity_period");                //有效时间范围
                validityTime = data.getStringExtra("key_validity_time");
                validityWeek = data.getStringExtra("key_validity_week");
                inValidPeriod = data.getBooleanExtra("key_is_in_valid_period", false);
                showValidWeek(validityWeek);
            }
        }

    }

    /**
     * Behaves the same as the back arrow: unsaved changes bring up tipDialog first.
     */
    @Override
    public void onBackPressed()
    {
        if (hasChanged())
        {
            tipDialog.show();
        } else
            finish();
    }


    @Override
    public void onClick(View v)
    {
        // Taps that BleUtils flags as too rapid are ignored, which guards against queuing
        // duplicate commands.
        if (BleUtils.isRapidTap())
            return;
        int i = v.getId();
        // Hides the keyboard before any dialog or new screen appears.
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        if (i == R.id.back)
        {
            if (hasChanged())
            {
                tipDialog.show();
            } else
                finish();
        } else if (i == R.id.sure)
        {
            String name = editName.getText().toString();
            if (name == null || name.equals(""))
            {
                Toast.makeText(EditUserInfoActivity.this, R.string.error_name_null, Toast.LENGTH_SHORT).show();
                return;
            }
            if (name.getBytes().length > 16)
            {
                Toast.makeText(EditUserInfoActivity.this, R.string.error_name_length, Toast.LENGTH_SHORT).show();
                return;
            }
            commandId = 0;
            if (!editName.getText().toString().equals(userInfo.getUserName()))
            {
                modifyName();
            } else
            {
                sendModifyValidPeriodCmd();
            }


        } else if (i == R.id.delete)
        {
// 如果是蓝牙
            if (type == 3)
            {
                // Pre-checks the dialog's toggle when the BLE user is this phone. For other types,
                // the toggle keeps whatever state it last had.
                String currentUid = getCurrentUid();
                if (userInfo.getMacAddress().equals(currentUid))
                {
                    confirmDialog.setChecked(true);
                } else
                {
                    confirmDialog.setChecked(false);
                }
            }
            confirmDialog.show();

        } else if (i == R.id.valid_period_rl)
        {
            // Opens the period picker with key_operation 2 and the current user. Its choice comes
            // back through onActivityResult with request 200.
            Intent intent = new Intent(this, ValidPeriodManageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("key_operation", 2);
            intent.putExtra("key_user_info", userInfo);
            startActivityForResult(intent, 200);

        }
    }

    /**
     * initData must run before initView, because initView reads userInfo, keyBean and type.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_layout);
        BleUtils.setStatusBarColor(this, R.color.color_white);
        initData();
        initView();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Paired with the registration in onResume; each pause drops the receiver created on the
        // last resume.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        receiver = new ErrorReceiver();
        IntentFilter filter = new IntentFilter("com.velvara.bluetoothunlock.action.BLEERROR");
        // The RECEIVER_NOT_EXPORTED flag exists from API 33 and keeps other apps from reaching the
        // receiver; older releases register without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else
        {
            registerReceiver(receiver, filter);
        }
    }


}
