/*
 * Lists the users stored on one Bluetooth device and lets the user delete one, unbind the device
 * from this phone, or open an editor for an entry. Requests are built as EncryptCommand objects
 * and queued on the shared BleConnection. Answers come back through handleUserManagerIntent, where
 * waitingResponse decides whether an intent is the reply to a delete or unbind command or a page
 * of the user list. Pages are merged into userList by MAC address, and the entry whose MAC matches
 * this phone's app id is moved into a separate header as currentUser. An unbind starts a
 * six-second timer; its error broadcast is received only between onResume and onPause and unbinds
 * locally if no reply came.
 */
package com.velvara.bluetoothunlock.KeyManage.Bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.KeyManage.Bean.UserInfo;
import com.velvara.bluetoothunlock.KeyManage.EditUserInfoActivity;
import com.velvara.bluetoothunlock.KeyManage.adapter.UserInfoAdapter;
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
import com.velvara.bluetoothunlock.Utils.PasswordCallback;
import com.velvara.bluetoothunlock.Widget.ConfirmDialog;
import com.velvara.bluetoothunlock.Widget.LoadMoreListView;
import com.velvara.bluetoothunlock.Widget.ToggleConfirmDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Implements PasswordCallback through sendQuitAdminCommand and handles its own clicks for the back
 * button and the current-user header.
 */
public class BluetoothListActivity extends BaseActivity implements View.OnClickListener, PasswordCallback {
    private static final String logTag = BluetoothListActivity.class.getSimpleName();
    private KeyBean keyBean;
    private BleErrorReceiver errorReceiver;
    private LoadMoreListView listView;
    private ProgressBar loadingBar;
    private TextView emptyView;
    private UserInfoAdapter userAdapter;
    private SwipeRefreshLayout refreshLayout;
    private ToggleConfirmDialog optionDialog;
    private String selectedUserId;

    private TextView nameText;
    private TextView passwordText;
    private TextView periodText;
    private RelativeLayout currentBleLayout;
    private UserInfo currentUser;
    /**
     * Passed to the adapter at construction and handed back through setData after each change. It
     * holds the other users, because the entry matching this phone is moved into currentUser when
     * a page arrives.
     */
    private ArrayList<UserInfo> userList = new ArrayList<>();
    private BleConnection bleManager;

    /**
     * True while a delete or unbind reply is expected, so handleUserManagerIntent reads the next
     * response as that reply instead of as a page of users. It is set when the option dialog
     * opens, and cleared on cancel, on timeout and after the reply is handled.
     */
    private boolean waitingResponse = false;

    /**
     * Last kind of command sent: 36 for a list query, 38 for a user delete, 8 for an unbind. It
     * stays 0 until the first request, and responses arriving in that state are ignored.
     * requestMoreUsers leaves it unchanged.
     */
    private int pendingCommand;
    /**
     * 记录是否全部获取完毕
     */
    private boolean recordEnd = false;

    /**
     * Bound to the main looper, so timeoutTask runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Broadcasts error 12 on the local error action, which BleErrorReceiver turns into a local
     * unbind. sendUnbindRequest posts it, and it is cancelled as soon as a reply arrives or the
     * unbind runs.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent("com.velvara.bluetoothunlock.action.BLEERROR");
            intent.putExtra("key_error", 12);
            LocalBroadcastManager.getInstance(BluetoothListActivity.this).sendBroadcast(intent);
        }
    };

    private boolean deleting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_list);
        BleUtils.setStatusBarColor(this, R.color.color_white);
        loadIntentData();
        initViews();
        // The bar stays up until handleUserManagerIntent gets a response or a timeout.
        loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so error broadcasts, including the unbind
        // timeout, are handled only while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        errorReceiver = new BleErrorReceiver();
        IntentFilter filter = new IntentFilter("com.velvara.bluetoothunlock.action.BLEERROR");
        LocalBroadcastManager.getInstance(this).registerReceiver(errorReceiver, filter);
        // The list is queried on every resume, which also refreshes it after returning from the
        // editor.
        requestUserList(3);
    }

    private void loadIntentData() {
        if (getIntent() != null) {
            // The device's KeyBean comes from the "key" extra. Its address identifies the device
            // in every command and database lookup below.
            keyBean = getIntent().getExtras().getParcelable("key");
            bleManager = Ble4thApplication.getInstance().getBleManager();
        }
    }

    /**
     * Empties the preferences file named by the device address followed by "origin_key_new".
     * commit writes synchronously, so the data is gone before unbindDevice deletes the device
     * record.
     */
    private void clearOriginKey(String address) {
        SharedPreferences sp =
                getSharedPreferences(address + "origin_key_new", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.clear();
        edit.commit();
    }

    private void initViews() {
        ((ImageView) findViewById(R.id.back)).setOnClickListener(this);

        listView = (LoadMoreListView) findViewById(R.id.bluetooth_list);
        loadingBar = (ProgressBar) findViewById(R.id.loading);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        // Pull-to-refresh reissues the same list query as onResume. The spinner is stopped in
        // handleUserManagerIntent.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestUserList(3);
            }
        });

        // One dialog serves two actions: when checked, confirming unbinds this device; when
        // unchecked, it deletes the user picked by a long press.
        optionDialog = new ToggleConfirmDialog(this, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (optionDialog != null) {
                    optionDialog.dismiss();
                }
                UserInfo info = null;
                // Finds the entry for the long-pressed user. The loop has no break, so the last
                // matching entry wins.
                if (selectedUserId != null) {
                    for (int i = 0; i < userList.size(); i++) {
                        if (selectedUserId.equals(userList.get(i).getUserId())) {
                            info = userList.get(i);
                            Logger.log(logTag, "info mac address: " + info.getMacAddress());
                        }
                    }
                }
                // Nothing is awaited when nothing is sent.
                waitingResponse = optionDialog.isChecked() || info != null;
                // The unbind path sends a delete for currentUser's id, not for selectedUserId,
                // before the local unbind follows.
                if (optionDialog.isChecked()) {
                    sendUnbindRequest();
                } else {
                    if (info != null) {
                        String userId = info.getUserId();
                        sendManageCommand(3, userId);
                    }
                }
            }

            @Override
            public void onCancel() {
                // Cancelling clears waitingResponse so the next response is again read as a list
                // page.
                optionDialog.dismiss();
                waitingResponse = false;
            }
        });
        emptyView = (TextView) findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        // The adapter shares userList and receives the same value 3 that is passed to the editor
        // and to the list query.
        userAdapter = new UserInfoAdapter(BluetoothListActivity.this, userList, 3);
        listView.setAdapter(userAdapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                showUserOptions(i);
                return true;
            }
        });
        // Scrolling to the end asks the device for the next page instead of repeating the first
        // query.
        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                requestMoreUsers();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Ignores positions at or past the list size, so such a tap opens nothing.
                if (userList.size() > i) {
                    UserInfo u = userList.get(i);
                    Intent editIntent = new Intent(BluetoothListActivity.this, EditUserInfoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("key", keyBean);
                    editIntent.putExtras(bundle);
                    editIntent.putExtra("type", 3);
                    editIntent.putExtra("user", u);
                    // Request code 201 routes the editor's result into onActivityResult.
                    startActivityForResult(editIntent, 201);
                }
            }
        });
        passwordText = (TextView) findViewById(R.id.password);
        nameText = (TextView) findViewById(R.id.user_name);
        periodText = (TextView) findViewById(R.id.period);
        currentBleLayout = (RelativeLayout) findViewById(R.id.current_ble_layout);
        currentBleLayout.setOnClickListener(this);
        // Long-pressing the header presets the dialog to checked, so confirming takes the unbind
        // path.
        currentBleLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                optionDialog.setChecked(true);
                optionDialog.show();
                return true;
            }
        });
    }

    /**
     * Builds a delete command with flag 3 for this phone's own user and sets pendingCommand to 8,
     * so a successful reply leads to unbindDevice.
     */
    private void sendUnbindRequest() {
        pendingCommand = 8;
        EncryptCommand command = new EncryptCommand(this, 56, keyBean.getAddress());
        // A connected device also gets the connected flag, type 14 and the command code as its
        // status byte. The same block appears in each command builder here.
        if (keyBean.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) 56);
        }
        command.setName(keyBean.getAddress());
        DeviceBean deviceBean = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
        command.setPayload(CommandFactory.buildDeleteUserData(3, currentUser.getUserId(), deviceBean.getDeviceType()));
        bleManager.queuePacket(command);

        handler.removeCallbacks(timeoutTask);
        // Any earlier timer is dropped first so only one is pending. If no reply cancels it within
        // 6000 ms, BleErrorReceiver unbinds the device locally.
        handler.postDelayed(timeoutTask, 6000L);
    }

    /**
     * Requests the next page of users without touching pendingCommand, so its response is read as
     * a list page while no delete is pending.
     */
    private void requestMoreUsers() {
        int commandCode;
        DeviceBean deviceBean = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
        // Device type 3 gets code 62, and any other type or an unknown device gets 53; for
        // example, a record of type 1 sends 53.
        if (deviceBean != null) {
            commandCode =
                    deviceBean.getDeviceType() == 3 ? 62 : 53;
        } else {
            commandCode = 53;
        }
        EncryptCommand command = new EncryptCommand(this, commandCode, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) commandCode);
        }
        command.setName(keyBean.getAddress());
        command.setPayload(CommandFactory.buildSimplePayload((byte) commandCode));
        bleManager.queuePacket(command);
    }

    /**
     * Starts a fresh list query, with flag passed into the payload; each caller here passes 3.
     */
    private void requestUserList(int flag) {
        pendingCommand = 36;
        int commandCode = 52;
        EncryptCommand command = new EncryptCommand(this, 52, keyBean.getAddress());
        DeviceBean deviceBean = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
        // Only a known device of type 3 switches the status byte and payload to code 61; all
        // others use 52.
        if (deviceBean != null && deviceBean.getDeviceType() == 3) {
            commandCode = 61;
        }
        if (keyBean.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) commandCode);
        }
        command.setName(keyBean.getAddress());
        command.setPayload(CommandFactory.buildUserListQuery(commandCode, flag));
        bleManager.queuePacket(command);
    }

    /**
     * Removes the device from this phone after either a successful reply or the timeout. It
     * cancels the timer, hands a NullCommand to the connection, clears the stored origin key, then
     * deletes the database record.
     */
    private void unbindDevice() {
        handler.removeCallbacks(timeoutTask);
        NullCommand command = new NullCommand(BluetoothListActivity.this, 3, keyBean.getAddress());
        command.setName(keyBean.getAddress());
        // This command goes through receivePacket rather than queuePacket, unlike the requests
        // above.
        bleManager.receivePacket(command);
        DeviceBean bean = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
        clearOriginKey(keyBean.getAddress());
        // Only a successful delete hides the header and returns to MainActivity. A failure leaves
        // the screen as it is and shows a toast.
        if (DeviceDatabase.getInstance().deleteDevice(bean)) {
            currentBleLayout.setVisibility(View.GONE);
            Toast.makeText(BluetoothListActivity.this, R.string.unbind_succcess, Toast.LENGTH_SHORT).show();
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and finishes the screens
            // above it. The action string is passed on to it.
            Intent intent = new Intent(BluetoothListActivity.this, MainActivity.class);
            intent.setAction("no_need_to_decrypt_app");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Toast.makeText(BluetoothListActivity.this, R.string.unbind_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 发起用户删除/更新请求
     */
    private void sendManageCommand(int flag, String userId) {
        // 用户管理状态
        pendingCommand = 38;
        // 构造控制命令
        EncryptCommand command = new EncryptCommand(this, 56, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) 56);
        }
        command.setName(keyBean.getAddress());
        DeviceBean deviceBean = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
        // flag comes from the caller, and the option dialog passes 3. The device type is read from
        // the database record for this address.
        command.setPayload(CommandFactory.buildDeleteUserData(flag, userId, deviceBean.getDeviceType()));
        bleManager.queuePacket(command);
    }

    /**
     * 展示权限操作的菜单项
     */
    private void showUserOptions(int index) {
        // Ignores long presses on positions beyond the loaded users.
        if (index >= userList.size()) {
            return;
        }
        // Set before the dialog shows, so a response arriving while it is open is treated as the
        // reply.
        waitingResponse = true;
        UserInfo user = userList.get(index);
        selectedUserId = user.getUserId();
        optionDialog.setChecked(false);
        optionDialog.show();
    }

    /**
     * Receives each user-management response. A timeout extra ends the wait. Otherwise, once some
     * request has been sent, waitingResponse splits the flow: a delete or unbind reply updates the
     * list or unbinds, and anything else is merged in as a page of users. The empty view is
     * updated after both branches.
     */
    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);
        // Any response ends a pull-to-refresh, whatever its kind.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }

        // A timeout hides the loading indicators but leaves the list as it is.
        if (intent.hasExtra("time_out")) {
            loadingBar.setVisibility(View.INVISIBLE);
            listView.removeFooter();
            Toast.makeText(BluetoothListActivity.this, R.string.ble_time_out, Toast.LENGTH_SHORT).show();
            waitingResponse = false;
        } else {
            // Nothing has been sent yet, so there is no request to match the response to.
            if (pendingCommand == 0) {
                return;
            }
            // Not checked here: a list page that arrives while a reply is awaited takes this
            // branch.
            if (waitingResponse) {
                // The lock has answered, so no timeout unbinds locally.
                handler.removeCallbacks(timeoutTask);
                loadingBar.setVisibility(View.INVISIBLE);
                boolean success = intent.getBooleanExtra("result_boolean", false);
                Logger.log(logTag, "userManagerResponse isSuccess: " + success);
                // A failed reply only clears waitingResponse, so the list and the device stay
                // unchanged.
                if (success) {
                    if (pendingCommand == 8) {
                        unbindDevice();
                    } else {
                        // Removes the deleted user locally instead of querying the list again.
                        for (int i = 0; i < userList.size(); i++) {
                            if (selectedUserId.equals(userList.get(i).getUserId())) {
                                userList.remove(i);
                            }
                        }
                        // If more pages remain and the deletion emptied the list, the next page is
                        // fetched and the adapter is updated when that page arrives. Otherwise the
                        // list is re-sorted and shown.
                        if (!recordEnd) {
                            if (userList.size() == 0) {
                                requestMoreUsers();
                            } else {
                                // Sorts user ids in descending string order: "0010", "0002",
                                // "0005" become "0010", "0005", "0002". "9" sorts before "10"
                                // because strings compare character by character.
                                Collections.sort(userList, new Comparator<UserInfo>() {
                                    @Override
                                    public int compare(UserInfo lhs, UserInfo rhs) {
                                        return rhs.getUserId().compareTo(lhs.getUserId());
                                    }
                                });
                                userAdapter.setData(userList);
                            }
                        } else {
                            Collections.sort(userList, new Comparator<UserInfo>() {
                                @Override
                                public int compare(UserInfo lhs, UserInfo rhs) {
                                    return rhs.getUserId().compareTo(lhs.getUserId());
                                }
                            });
                            userAdapter.setData(userList);
                        }
                    }
                }
                waitingResponse = false;
            } else {
                listView.removeFooter();
                loadingBar.setVisibility(View.INVISIBLE);
                // Taken from each page, so it reflects only the latest response.
                recordEnd = intent.getBooleanExtra("record_end", false);
                ArrayList<UserInfo> data = intent.getParcelableArrayListExtra("response");
                if (userList == null) {
                    userList = new ArrayList<>();
                }
                // 本机标识的十六进制形式, 用于找出当前蓝牙用户
                byte[] id = BleUtils.getOrCreateAppUid(this);
                StringBuilder idStringBuilder = new StringBuilder();
                for (int i = 0; i < id.length; i++) {
                    // Each byte becomes two lowercase hex digits, masked to avoid sign extension;
                    // for example, bytes 0x0A and 0xF3 give "0af3".
                    idStringBuilder.append(String.format("%02x", id[i] & 0xff));
                }
                // A new entry is appended only if no existing entry has the same MAC address, so a
                // page repeated by a refresh adds no duplicate rows.
                if (data != null && data.size() > 0) {
                    for (int i = 0; i < data.size(); i++) {
                        boolean userExists = false;
                        for (int j = 0; j < userList.size(); j++) {
                            if (userList.get(j).getMacAddress().equals(data.get(i).getMacAddress())) {
                                userExists = true;
                            }
                        }
                        if (!userExists) {
                            userList.add(data.get(i));
                        }
                    }
                } else {
                    // An empty page ends loading: the footer is removed if nothing was ever
                    // loaded, and switched to its finished state otherwise.
                    if (userList.size() == 0) {
                        listView.removeFooter();
                    } else {
                        listView.showLoadFinished();
                    }
                }
                // The entry whose MAC equals this hex id belongs to this phone. It is moved out of
                // the list into currentUser and shown in the header.
                for (int i = 0; i < userList.size(); i++) {
                    if (userList.get(i).getMacAddress().equals(idStringBuilder.toString())) {
                        currentUser = userList.get(i);
                        userList.remove(i);
                    }
                }
                if (currentUser != null) {
                    // A null or empty name is shown as a placeholder built from the Bluetooth
                    // function label.
                    if (currentUser.getUserName() == null || currentUser.getUserName().equals("")) {
                        nameText.setText(getResources().getString(R.string.name_null_tip, getResources().getString(R.string.func_bluetooth)));
                    } else {
                        nameText.setText(currentUser.getUserName());
                    }
                    currentBleLayout.setVisibility(View.VISIBLE);
                    // The second header line shows the user id through a formatted string.
                    passwordText.setText(getResources().getString(R.string.func_bluetooth_tip, currentUser.getUserId()));
                    DeviceBean deviceBean = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
                    // The repeat period is shown only for devices of type 3.
                    if (deviceBean != null && deviceBean.getDeviceType() == 3) {
                        periodText.setVisibility(View.VISIBLE);
                        int type = currentUser.getPeriodType();
                        // 重复周期
                        String text = BleUtils.weekRepeatText(this, currentUser.getValidFrom(), type);
                        periodText.setText(text);
                        // An invalid user shows the out-of-validity text in place of the period.
                        if (!currentUser.isValid()) {
                            periodText.setText(getResources().getString(R.string.out_of_validity));
                        }
                    } else {
                        periodText.setVisibility(View.GONE);
                    }
                }
                userAdapter.setData(userList);
                // A non-empty list puts the footer back into its not-started state.
                if (userList != null && userList.size() != 0) {
                    listView.showNotStarted();
                }
            }
            // Runs after both branches, so the empty view follows the list after a reply as well
            // as after a page.
            if (userList != null && userList.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * PasswordCallback hook that sends the quit-admin command with code 76 to the given address.
     * The connected flag still comes from keyBean.
     */
    @Override
    public void sendQuitAdminCommand(String address) {
        EncryptCommand command = new EncryptCommand(BluetoothListActivity.this, 76, address);
        if (keyBean.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) 76);
        }
        command.setName(address);
        command.setPayload(CommandFactory.buildQuitAdmin());
        bleManager.queuePacket(command);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the editor's result. A successful cmd 1 removes the user, and a successful cmd 2
        // applies the edit. The list is then shown or the next page requested, the same way as
        // after a delete reply.
        if (requestCode == 201
                && resultCode == RESULT_OK) {
            int cmd = data.getIntExtra("cmd", 0);
            boolean ok = data.getBooleanExtra("success", false);
            UserInfo user = data.getParcelableExtra("data");
            // 删除用户
            if (cmd == 1
                    && ok) {
                // Removes only the first entry with the returned id.
                for (int i = 0; i < userList.size(); i++) {
                    if (userList.get(i).getUserId().equals(user.getUserId())) {
                        userList.remove(i);
                        break;
                    }
                }
            }
            // 更新
            if (cmd == 2
                    && ok) {
                // An edit to this phone's own user updates only the header views; currentUser
                // itself keeps its earlier values.
                if (currentUser != null && currentUser.getUserId().equals(user.getUserId())) {
                    nameText.setText(user.getUserName());
                    String text = BleUtils.weekRepeatText(this, user.getValidFrom(), user.getPeriodType());
                    periodText.setText(text);
                    // Here the period line's visibility follows the user's periodEnabled flag,
                    // while a list page decides it by device type.
                    if (user.isPeriodEnabled()) {
                        periodText.setVisibility(View.VISIBLE);
                        if (!user.isValid()) {
                            periodText.setText(getResources().getString(R.string.out_of_validity));
                        }
                    } else {
                        periodText.setVisibility(View.GONE);
                    }
                } else {
                    // Any other user is replaced in place by the returned copy.
                    for (int i = 0; i < userList.size(); i++) {
                        if (userList.get(i).getUserId().equals(user.getUserId())) {
                            userList.set(i, user);
                            break;
                        }
                    }
                }
            }
            // An empty list with pages still outstanding fetches more instead of showing nothing.
            if (!recordEnd) {
                if (userList.size() == 0) {
                    requestMoreUsers();
                } else {
                    userAdapter.setData(userList);
                }
            } else {
                userAdapter.setData(userList);
            }
            if (userList != null && userList.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Rapid repeated taps are dropped, so the editor is not opened twice.
        if (BleUtils.isRapidTap()) {
            return;
        }
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            // The header opens the editor for currentUser with the CurrentBLE extra set.
            case R.id.current_ble_layout:
                Intent editIntent = new Intent(BluetoothListActivity.this, EditUserInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("key", keyBean);
                editIntent.putExtras(bundle);
                editIntent.putExtra("type", 3);
                editIntent.putExtra("user", currentUser);
                editIntent.putExtra("CurrentBLE", true);
                startActivityForResult(editIntent, 201);
                break;
        }
    }

    /**
     * Listens for the local error action. Only code 12, which timeoutTask sends, is acted on, by
     * unbinding locally.
     */
    private class BleErrorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            int error = i.getIntExtra("key_error", -1);
            if (error != 12) {
                return;
            }
            BluetoothListActivity.this.unbindDevice();
        }

    }
}
