/*
 * Lists the users stored on the lock in the "key" extra and lets the user add, edit and delete
 * them over BLE. onCreate queues command 83, then after 1.5 s a first page request: command 61 for
 * device type 3, otherwise 52. Load-more sends command 62 or 53. handleUserManagerIntent checks
 * replies in this order: timeout, the isDeleting flag, command 84, and list commands 62, 53, 63
 * and 54, merging list entries by user id. Adding sends command 83, and an 84 reply may open
 * AddPasswordActivity. EditUserInfoActivity results arrive under request 201.
 */
package com.velvara.bluetoothunlock.KeyManage.Password;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.KeyManage.Bean.UserInfo;
import com.velvara.bluetoothunlock.KeyManage.EditUserInfoActivity;
import com.velvara.bluetoothunlock.KeyManage.adapter.UserInfoAdapter;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Main.command.EncryptCommand;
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
import java.util.Timer;
import java.util.TimerTask;

public class PasswordListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PasswordCallback {

    private static final String TAG = "PasswordListActivity";
    private SwipeRefreshLayout refreshLayout;
    private LoadMoreListView userListView;
    private TextView emptyText;
    private ImageView addButton;
    private UserInfoAdapter userAdapter;
    private ToggleConfirmDialog deleteDialog;
    private ProgressBar progressBar;
    private BleConnection bleManager;
    private KeyBean keyBean;
    private Timer timer;
    private ArrayList<UserInfo> userList = new ArrayList<>();
    /**
     * Holds the row picked for deletion. Both the dialog confirm and the delete branch of the
     * reply handler use it as the index into userList.
     */
    private int selectedIndex = 0;
    /**
     * Set by showDeleteConfirm and cleared by cancel or by the next non-timeout reply. While it is
     * true, that reply is treated as the delete result whatever its command.
     */
    private boolean isDeleting = false;
    /**
     * Taken from each list reply's record_end extra. When it is false and the list empties,
     * requestUserList runs instead of showing an empty list.
     */
    private boolean isRecordEnd = false;
    /**
     * hasPasswordLimit follows byte 5 of an 84 reply and must be true before AddPasswordActivity
     * opens. isAddingPassword is set by the add button and cleared in onResume.
     */
    private boolean hasPasswordLimit = false, isAddingPassword = false;
    /**
     * isListLoaded is false from a page request until a list reply and gates the add button.
     * canLoadMore stops overlapping load-more or refresh requests until a reply or timeout.
     */
    private boolean isClearing = false, isListLoaded = false, canLoadMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_list);
        BleUtils.setStatusBarColor(this, R.color.color_white);
        initData();
        initViews();
        // The progress bar stays up until a timeout or a handled reply hides it.
        progressBar.setVisibility(View.VISIBLE);
        sendClearAll();
        timer = new Timer();
        // The first page request runs 1.5 s after command 83 is queued, on the Timer thread.
        // onDestroy cancels the timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestUserListPage(0);
            }
        }, 1500);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen, from AddPasswordActivity or elsewhere, ends any add attempt,
        // so a late 84 reply is ignored.
        isAddingPassword = false;
    }

    private void initData() {
        if (getIntent() != null) {
            keyBean = getIntent().getExtras().getParcelable("key");
        }
        bleManager = Ble4thApplication.getInstance().getBleManager();
    }

    /**
     * 发送删除指定用户的请求
     */
    private void sendDeleteUser(int userType, String userId) {
        // Command 56 uses the same enabled handling as the other commands: connected, type 14,
        // status 56.
        EncryptCommand encryptCommand = new EncryptCommand(this, 56, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            encryptCommand.setConnected(true);
            encryptCommand.setType((byte) 14);
            encryptCommand.setStatus((byte) 56);
        }
        encryptCommand.setName(keyBean.getAddress());
        // A lock missing from the database takes the payload of the types other than 3, as in
        // requestUserList.
        DeviceBean bean = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
        encryptCommand.setPayload(CommandFactory.buildDeleteUserData(userType, userId, bean != null ? bean.getDeviceType() : 0));
        bleManager.queuePacket(encryptCommand);
    }

    private void initViews() {
        ((ImageView) findViewById(R.id.back)).setOnClickListener(this);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                canLoadMore = false;
                // The list is replaced, not cleared, so the adapter keeps its old rows until a
                // list reply calls setData. With canLoadMore false, load-more waits for that
                // reply.
                userList = new ArrayList<>();
                requestUserListPage(0);
            }
        });
        addButton = (ImageView) findViewById(R.id.add_password);
        userListView = (LoadMoreListView) findViewById(R.id.password_list);
        emptyText = (TextView) findViewById(R.id.empty);
        progressBar = (ProgressBar) findViewById(R.id.loading);
        userAdapter = new UserInfoAdapter(this, userList);
        userListView.setAdapter(userAdapter);
        BleUtils.fitListViewHeight(userListView);
        addButton.setOnClickListener(this);
        userListView.setOnItemClickListener(this);
        userListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions at or past the list size are ignored, as in onItemClick: the footer,
                // and the rows still shown while a refresh waits for its reply.
                if (i >= userList.size()) {
                    return false;
                }
                showDeleteConfirm(i);
                return true;
            }
        });
        userListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The flag is cleared before the request and set true again by a list reply or a
                // timeout.
                if (canLoadMore) {
                    canLoadMore = false;
                    requestUserList();
                }
            }
        });
        deleteDialog = new ToggleConfirmDialog(this, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (deleteDialog != null) {
                    deleteDialog.dismiss();
                }
                // isDeleting stays true after confirm, so the next reply is handled as the delete
                // result. The user type sent is 0.
                String userId = userList.get(selectedIndex).getUserId();
                sendDeleteUser(0, userId);
            }

            @Override
            public void onCancel() {
                deleteDialog.dismiss();
                // Cancelling through the dialog's own button clears the delete state, as the
                // OnCancelListener below does for back or outside taps.
                isDeleting = false;
            }
        });
        // A back press or a touch outside cancels the dialog without calling onCancel above.
        deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isDeleting = false;
            }
        });
    }

    private void sendClearAll() {

        // Queued at creation and again on each add click. isClearing is reset here.
        isClearing = false;
        // Command 83 carries the payload createClearAllCommand(83, 0).
        EncryptCommand command = new EncryptCommand(this, 83, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) 83);
        }
        command.setName(keyBean.getAddress());
        command.setPayload(CommandFactory.createClearAllCommand(83, 0));
        bleManager.queuePacket(command);
    }

    /**
     * 获取当前用户列表
     */
    private void requestUserList() {
        // A type 3 lock gets command 62 and any other lock, including one missing from the
        // database, gets 53. The payload is only the command byte.
        int bleCommand;
        DeviceBean bean = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
        if (bean != null && bean.getDeviceType() == 3) {
            bleCommand = 62;
        } else {
            bleCommand = 53;
        }
        EncryptCommand command = new EncryptCommand(this, bleCommand, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) bleCommand);
        }
        command.setName(keyBean.getAddress());
        command.setPayload(CommandFactory.buildSimplePayload((byte) bleCommand));
        bleManager.queuePacket(command);
    }

    /**
     * 获取用户列表
     */
    private void requestUserListPage(int page) {
        // Clearing this keeps the add button inert until a list reply arrives. The query is built
        // with 0 as its second argument.
        isListLoaded = false;
        int bleCommand;
        DeviceBean bean = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
        // A lock missing from the database takes command 52, like the types other than 3.
        if (bean != null && bean.getDeviceType() == 3) {
            bleCommand = 61;
        } else {
            bleCommand = 52;
        }
        EncryptCommand command = new EncryptCommand(this, bleCommand, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) bleCommand);
        }
        command.setName(keyBean.getAddress());
        command.setPayload(CommandFactory.buildUserListQuery(bleCommand, 0));
        bleManager.queuePacket(command);
    }

    /**
     * 展示长按删除的confirm弹框
     */
    private void showDeleteConfirm(int position) {
        // The flag is set before the dialog shows so the delete reply is routed to the delete
        // branch.
        isDeleting = true;
        selectedIndex = position;
        deleteDialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Positions past the list, such as the footer, open nothing.
        if (i >= userList.size()) {
            return;
        }
        UserInfo user = userList.get(i);
        Intent intent = new Intent(this, EditUserInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key", keyBean);
        intent.putExtras(bundle);
        intent.putExtra("type", 0);
        intent.putExtra("user", user);
        // Request 201 is handled in onActivityResult, which reads the cmd, success and data
        // extras.
        startActivityForResult(intent, 201);
    }

    @Override
    public void sendQuitAdminCommand(String mac) {
        // The packet goes to mac, while the connected flag follows keyBean.isEnabled().
        EncryptCommand encryptCommand = new EncryptCommand(this, 76, mac);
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
        // Any reply, timeout included, stops the pull-to-refresh spinner.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        // A timeout is detected by the mere presence of the "time_out" extra. It returns before
        // the other branches, so the delete and list state set by the request stays as it was.
        boolean isTimeOut = intent.hasExtra("time_out");
        int command = intent.getIntExtra("command", 0);
        Logger.info(TAG, "userManagerResponse isTimeOut: " + isTimeOut);
        if (isTimeOut) {
            progressBar.setVisibility(View.INVISIBLE);
            userListView.removeFooter();
            Toast.makeText(PasswordListActivity.this, R.string.ble_time_out, Toast.LENGTH_SHORT).show();
            canLoadMore = true;
            return;
        }
        // On success, the selected row is removed. If that empties the list while isRecordEnd is
        // false, requestUserList fetches more instead of redrawing. For example, deleting the only
        // shown row before the end of the records sends command 62 or 53.
        if (isDeleting) {
            progressBar.setVisibility(View.INVISIBLE);
            if (intent.getBooleanExtra("result_boolean", false)) {
                userList.remove(selectedIndex);
                if (isRecordEnd || userList.size() != 0) {
                    userAdapter.setData(userList);
                } else {
                    requestUserList();
                }
                BleUtils.fitListViewHeight(userListView);
            }
            if (userList != null && userList.size() > 0) {
                emptyText.setVisibility(View.GONE);
            } else {
                emptyText.setVisibility(View.VISIBLE);
            }
            isDeleting = false;
        } else if (command == 84) {

            progressBar.setVisibility(View.INVISIBLE);
            byte[] data = intent.getByteArrayExtra("return_data");

            // Reads byte index 5 of return_data. Status 0 clears hasPasswordLimit, 255 sets it,
            // and any other value keeps the previous value.
            int status = data[5] & 0xff;
            if (status == 0) {
                hasPasswordLimit = false;
            } else if (status == 255) {
                hasPasswordLimit = true;
            }

            // The add goes ahead only when the flag is true, an add is pending, and the list has
            // loaded. An 84 reply with no add pending returns silently. A pending add that fails a
            // check shows add_times_too_much, for example status 0 while adding.
            if (!hasPasswordLimit || !isAddingPassword || !isListLoaded) {
                if (!isAddingPassword) {
                    return;
                }
                Toast.makeText(PasswordListActivity.this, R.string.add_times_too_much, Toast.LENGTH_SHORT).show();
                return;
            }

            if (progressBar.getVisibility() == View.VISIBLE) {
                return;
            }

            if (hasPasswordLimit) {
                Intent intent1 = new Intent(this, AddPasswordActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("key", keyBean);
                intent1.putExtras(bundle);
                // Request 200 reloads the first page in onActivityResult for any result code.
                startActivityForResult(intent1, 200);
            } else {
                Toast.makeText(PasswordListActivity.this, R.string.add_times_too_much, Toast.LENGTH_SHORT).show();
            }

        } else if (command == 62 || command == 53
                || command == 63 || command == 54) {
            // Marks the list loaded and reads whether the lock reported the end of its records.
            isListLoaded = true;
            progressBar.setVisibility(View.INVISIBLE);
            userListView.removeFooter();
            isRecordEnd = intent.getBooleanExtra("record_end", false);
            if (userList == null) {
                userList = new ArrayList<>();
            } else {
                // Each incoming user replaces every existing entry with the same user id and is
                // appended if none matches.
                ArrayList<UserInfo> userArrayList = intent.getParcelableArrayListExtra("response");
                if (userArrayList != null && userArrayList.size() > 0) {
                    for (UserInfo info : userArrayList) {
                        boolean isExist = false;
                        for (int i = 0; i < userList.size(); i++) {
                            if (info.getUserId().equals(userList.get(i).getUserId())) {
                                userList.set(i, info);
                                isExist = true;
                            }
                        }
                        if (!isExist) {
                            userList.add(info);
                        }
                    }
                    // Sorts by user id as strings in descending order. Existing ["02","01"] plus
                    // incoming ["03","01"] gives ["03","02","01"], and "9" sorts before "10".
                    Collections.sort(userList, new Comparator() {
                        @Override
                        public int compare(Object object1, Object object2) {
                            UserInfo user1 = (UserInfo) object1;
                            UserInfo user2 = (UserInfo) object2;
                            return user2.getUserId().compareTo(user1.getUserId());
                        }
                    });
                    // A non-empty reply leaves the footer ready for more. An empty reply removes
                    // the footer when the list is empty and shows load finished when rows exist.
                    userListView.showNotStarted();
                } else if (userList.size() == 0) {
                    userListView.removeFooter();
                } else {
                    userListView.showLoadFinished();
                }
            }
            // The adapter receives the same list object that later merges and deletes change.
            userAdapter.setData(userList);
            BleUtils.fitListViewHeight(userListView);
            if (userList != null && userList.size() > 0) {
                emptyText.setVisibility(View.GONE);
            } else {
                emptyText.setVisibility(View.VISIBLE);
            }
            canLoadMore = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info(TAG, "onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
        if (requestCode == 200) {
            // A return from AddPasswordActivity reloads the first page whether or not a user was
            // added.
            progressBar.setVisibility(View.VISIBLE);
            requestUserListPage(0);
        } else if (requestCode == 201) {
            progressBar.setVisibility(View.INVISIBLE);
            if (resultCode == RESULT_OK) {
                // cmd 1 means a successful edit removes the first row with the matching user id,
                // and cmd 2 replaces that row with the returned info.
                int code = data.getIntExtra("cmd", 0);
                boolean success = data.getBooleanExtra("success", false);
                UserInfo info = data.getParcelableExtra("data");
                if (code == 1) {
                    if (success) {
                        for (int i = 0; i < userList.size(); i++) {
                            if (userList.get(i).getUserId().equals(info.getUserId())) {
                                userList.remove(i);
                                break;
                            }
                        }
                    }
                } else if (code == 2) {
                    if (success) {
                        for (int i = 0; i < userList.size(); i++) {
                            if (userList.get(i).getUserId().equals(info.getUserId())) {
                                userList.set(i, info);
                                break;
                            }
                        }
                    }
                }
                // Same rule as the delete reply: an emptied list with records still left triggers
                // requestUserList instead of a redraw.
                if (isRecordEnd || userList.size() != 0) {
                    userAdapter.setData(userList);
                } else {
                    requestUserList();
                }

                if (userList != null && userList.size() > 0) {
                    emptyText.setVisibility(View.GONE);
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (BleUtils.isRapidTap()) {
            return;
        }

        switch (v.getId()) {
            case R.id.back:
                finish();
                break;

            case R.id.add_password:
                // Clicks before the first list reply do nothing. Otherwise the add starts with
                // command 83, and the 84 reply branch decides whether AddPasswordActivity opens.
                if (isListLoaded) {
                    isAddingPassword = true;
                    progressBar.setVisibility(View.VISIBLE);
                    sendClearAll();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the delayed first page request if the screen closes within 1.5 s.
        timer.cancel();
    }
}
