/*
 * Shows the fingerprint users (user type 2) stored on the lock at keyBean's address and keeps the
 * list in step with the lock over the shared BleConnection. onResume and pull-to-refresh request
 * the list from the start, and load-more requests the next batch; the command codes differ for a
 * lock whose database record has device type 3. All replies arrive in handleUserManagerIntent.
 * Depending on the reply's command and the deleting flag, it merges a batch into userList,
 * replaces the list, or applies a pending delete. A long press confirms and sends a delete, a tap
 * opens EditUserInfoActivity whose result edits userList locally, and the add button opens
 * AddFingerActivity whose result triggers a delayed reload.
 */
package com.velvara.bluetoothunlock.KeyManage.Finger;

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

public class FingerListActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, PasswordCallback {
    private ImageView addFingerButton;
    private LoadMoreListView fingerListView;
    private TextView emptyView;
    /**
     * The list that the adapter, the click handlers and the reply handler all index into;
     * positions in it are the positions shown.
     */
    private ArrayList<UserInfo> userList = new ArrayList<UserInfo>();
    private UserInfoAdapter adapter;
    /**
     * Position of the user chosen for deletion, read by the dialog's confirm and by the delete
     * reply.
     */
    private int selectedPosition = 0;
    /**
     * True from the long press until the delete reply or a cancel of the dialog. While true,
     * replies outside the list batch codes are treated as the delete result.
     */
    private boolean deleting = false;
    private ProgressBar loadingProgress;
    private SwipeRefreshLayout refreshLayout;
    private KeyBean keyBean;
    private boolean pendingFlag = false;
    private ToggleConfirmDialog deleteDialog;
    private BleConnection bleClient;
    private int lastCount = 0;
    /**
     * Taken from the last reply; false means the lock has more records, so an emptied list fetches
     * another batch instead of showing empty.
     */
    private boolean recordEnd = false;
    private static final String TAG = "FingerListActivity";

    private boolean needRefresh = false;
    /**
     * Created on the first result from the add screen and used only for the delayed reload.
     */
    private Timer timer;

    /**
     * bleClient is set only inside the intent check, and getExtras() must be non-null for keyBean
     * to be read.
     */
    private void loadArguments() {
        if (getIntent() != null) {
            keyBean = getIntent().getExtras().getParcelable("key");
            bleClient = Ble4thApplication.getInstance().getBleManager();
        }
    }

    /**
     * Queues command 56 for one user id; the payload builder also gets the lock's stored device
     * type.
     */
    private void sendDeleteCmd(int userType, String userId) {
        EncryptCommand command = new EncryptCommand(this, 56, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) 56);
        }
        command.setName(keyBean.getAddress());
        DeviceDatabase database = DeviceDatabase.getInstance();
        DeviceBean deviceBean = database.findByMacAddress(keyBean.getAddress());
        // A lock missing from the database takes the payload of the types other than 3, as in
        // requestMoreUsers.
        command.setPayload(CommandFactory.buildDeleteUserData(userType, userId, deviceBean != null ? deviceBean.getDeviceType() : 0));
        bleClient.queuePacket(command);
    }

    private void initViews() {
        ImageView backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestUserInfo(2);
            }
        });

        addFingerButton = (ImageView) findViewById(R.id.add_finger);
        fingerListView = (LoadMoreListView) findViewById(R.id.finger_list);
        emptyView = (TextView) findViewById(R.id.empty);
        loadingProgress = (ProgressBar) findViewById(R.id.loading);

        // Built over userList; later changes reach it through setData.
        adapter = new UserInfoAdapter(this, userList, 2);
        fingerListView.setAdapter(adapter);
        fingerListView.setEmptyView(emptyView);
        // Hidden at start; handleUserManagerIntent sets it from the list size after each reply.
        emptyView.setVisibility(View.GONE);
        addFingerButton.setOnClickListener(this);
        fingerListView.setOnItemClickListener(this);
        fingerListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores long presses past the loaded users, such as on the footer.
                if (position >= userList.size()) {
                    return false;
                }
                showDeleteDialog(position);
                return true;
            }
        });
        // Load-more calls requestMoreUsers. Its reply (62 or 53) is merged into the list as another
        // batch in handleUserManagerIntent.
        fingerListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                requestMoreUsers();
            }
        });
        deleteDialog = new ToggleConfirmDialog(this, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (deleteDialog != null) {
                    deleteDialog.dismiss();
                }
                // The user id is read from selectedPosition at confirm time. deleting stays true
                // so that the reply is handled as a delete.
                String userId = userList.get(selectedPosition).getUserId();
                sendDeleteCmd(2, userId);
            }

            @Override
            public void onCancel() {
                deleteDialog.dismiss();
                deleting = false;
            }
        });
        // A back press or a touch outside cancels the dialog without calling onCancel above.
        deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                deleting = false;
            }
        });

    }

    /**
     * Asks for the next batch with command 62 for device type 3, otherwise 53. The same code is
     * the status byte and the one-byte payload. A lock with no database record takes 53.
     */
    private void requestMoreUsers() {
        DeviceBean bean = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
        int command;
        if (bean != null && bean.getDeviceType() == 3) {
            command = 62;
        } else {
            command = 53;
        }
        EncryptCommand commandPacket = new EncryptCommand(FingerListActivity.this,
                command, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            commandPacket.setConnected(true);
            commandPacket.setType((byte) 14);
            commandPacket.setStatus((byte) command);
        }
        commandPacket.setName(keyBean.getAddress());
        commandPacket.setPayload(CommandFactory.buildSimplePayload((byte) command));
        bleClient.queuePacket(commandPacket);
    }

    /**
     * Requests the list from the start with the given query type. The packet is constructed with
     * 52 in every case, while its status byte and payload use 61 for device type 3 and 52
     * otherwise.
     */
    private void requestUserInfo(int type) {
        Logger.debug(TAG, "sendRequestUserInfoCmd");
        EncryptCommand command = new EncryptCommand(this, 52,
                keyBean.getAddress());
        DeviceBean bean = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
        if (keyBean.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            if (bean != null && bean.getDeviceType() == 3) {
                command.setStatus((byte) 61);
            } else {
                command.setStatus((byte) 52);
            }
        }
        command.setName(keyBean.getAddress());
        byte[] cmd = null;
        if (bean != null && bean.getDeviceType() == 3) {
            cmd = CommandFactory.buildUserListQuery(61, type);
        } else {
            cmd = CommandFactory.buildUserListQuery(52, type);
        }
        command.setPayload(cmd);
        bleClient.queuePacket(command);
    }

    /**
     * Records the target before showing the dialog, so the confirm handler reads the right row.
     */
    private void showDeleteDialog(int position) {
        deleting = true;
        selectedPosition = position;
        deleteDialog.show();
    }


    @Override
    public void sendQuitAdminCommand(String mac) {
        EncryptCommand command = new EncryptCommand(this, 76,
                mac);
        if (keyBean.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) 76);
        }
        command.setName(mac);
        command.setPayload(CommandFactory.buildQuitAdmin());
        bleClient.queuePacket(command);
    }

    /**
     * Orders user ids as strings in reverse, so "9" comes before "10" and "b" before "a".
     */
    private static int compareByUserId(UserInfo a, UserInfo b) {
        return b.getUserId().compareTo(a.getUserId());
    }

    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);
        // Any reply ends a pull-to-refresh spinner, whatever its command.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        int command = intent.getIntExtra("command", 0x00);
        // A timeout reply hides the progress and footer and returns before the empty view is
        // updated.
        boolean timeOut = intent.hasExtra("time_out");
        Logger.debug(TAG, "time out：" + timeOut);
        if (timeOut) {
            loadingProgress.setVisibility(View.INVISIBLE);
            fingerListView.removeFooter();
            Toast.makeText(this, R.string.ble_time_out, Toast.LENGTH_SHORT).show();
            return;
        } else if (command == 62 ||
                command == 53 ||
                command == 63 ||
                command == 54) {
            // 62, 53, 63 and 54 are treated as list batches to merge into what is already shown.
            fingerListView.removeFooter();
            loadingProgress.setVisibility(View.INVISIBLE);
            recordEnd = intent.getBooleanExtra("record_end", false);
            if (userList == null) {
                userList = new ArrayList<UserInfo>();
            }
            ArrayList<UserInfo> list = intent.getParcelableArrayListExtra("response");


            // A non-empty batch readies the footer for another load. An empty one removes the
            // footer when nothing is listed and otherwise marks loading finished.
            if (list != null && list.size() > 0) {
                // Merge the received records, replacing entries with the same user id
                for (UserInfo userInfo : list) {
                    // Every listed entry holding the id is overwritten; for example, a received id
                    // "3" replaces the listed "3", while a new id "7" is appended.
                    boolean sameId = false;
                    for (int i = 0; i < userList.size(); i++) {
                        if (userInfo.getUserId().equals(userList.get(i).getUserId())) {
                            userList.set(i, userInfo);
                            sameId = true;
                        }
                    }
                    if(false == sameId)
                        userList.add(userInfo);
                }
                fingerListView.showNotStarted();
            }else if(userList.size() == 0){
                fingerListView.removeFooter();
            }  else {
                fingerListView.showLoadFinished();
            }

            // Sorted after every batch, so merged and appended users end up in reverse id order.
            Collections.sort(userList, new Comparator<UserInfo>() {
                @Override
                public int compare(UserInfo lhs, UserInfo rhs) {
                    return compareByUserId(lhs, rhs);
                }
            });
            adapter.setData(userList);
            BleUtils.fitListViewHeight(fingerListView);
        } else {
            // A pending delete takes this reply as its result. Otherwise any non-zero command
            // replaces the whole list with the reply's records, unsorted.
            if (deleting) {
                loadingProgress.setVisibility(View.INVISIBLE);
                if (intent.getBooleanExtra("result_boolean", false)) {
                    // On success the row at selectedPosition is removed. If that empties the list
                    // while the lock has more records, the next batch is fetched and the redraw
                    // waits for its reply.
                    userList.remove(selectedPosition);
                    if (!recordEnd && userList.size() == 0) {
                        requestMoreUsers();
                    } else {
                        adapter.setData(userList);
                        BleUtils.fitListViewHeight(fingerListView);
                        fingerListView.setAdapter(adapter);
                    }
                }
                // Cleared whether or not the delete succeeded; a failed delete leaves the list as
                // it was.
                deleting = false;
            } else if (command != 0) {
                loadingProgress.setVisibility(View.INVISIBLE);
                recordEnd = intent.getBooleanExtra("record_end", false);
                userList = intent.getParcelableArrayListExtra("response");
                if (userList == null) {
                    userList = new ArrayList<UserInfo>();
                }
                adapter.setData(userList);
                BleUtils.fitListViewHeight(fingerListView);
                fingerListView.setAdapter(adapter);
            }
        }
        // Shown only when the list is empty after any non-timeout reply.
        emptyView.setVisibility((userList != null && userList.size() > 0) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 200 is the add screen. needRefresh is set for any result, while the reload runs 1000 ms
        // later on the Timer thread only for RESULT_OK.
        if (requestCode == 200) {
            needRefresh = true;
            if (timer == null) {
                timer = new Timer();
            }
            if (resultCode == RESULT_OK) {
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        requestUserInfo(2);
                    }
                }, 1000);
            }
        } else if (requestCode == 201 && resultCode == RESULT_OK) {
            // 201 is the edit screen. cmd 1 with success removes the first user with the returned
            // id, and cmd 2 with success replaces it, matched by user id rather than position.
            int cmd = data.getIntExtra("cmd", 0);
            boolean success = data.getBooleanExtra("success", false);
            UserInfo userInfo = data.getParcelableExtra("data");
            if (cmd == 1 && success) {
                for (int i = 0; i < userList.size(); i++) {
                    if (userList.get(i).getUserId().equals(userInfo.getUserId())) {
                        userList.remove(i);
                        break;
                    }
                }
            }

            if (cmd == 2 && success) {
                for (int i = 0; i < userList.size(); i++) {
                    if (userList.get(i).getUserId().equals(userInfo.getUserId())) {
                        userList.set(i, userInfo);
                        break;
                    }
                }
            }
            // If the edit emptied the list while the lock holds more records, the next batch is
            // fetched; otherwise the list is re-sorted and rebound.
            if (!recordEnd) {
                if (userList.size() == 0) {
                    requestMoreUsers();
                } else {
                    Collections.sort(userList, new Comparator<UserInfo>() {
                        @Override
                        public int compare(UserInfo lhs, UserInfo rhs) {
                            return compareByUserId(lhs, rhs);
                        }
                    });
                    adapter.setData(userList);
                    fingerListView.setAdapter(adapter);
                    BleUtils.fitListViewHeight(fingerListView);
                }
            } else {
                Collections.sort(userList, new Comparator<UserInfo>() {
                    @Override
                    public int compare(UserInfo lhs, UserInfo rhs) {
                        return compareByUserId(lhs, rhs);
                    }
                });
                adapter.setData(userList);
                fingerListView.setAdapter(adapter);
                BleUtils.fitListViewHeight(fingerListView);
            }
            emptyView.setVisibility((userList != null && userList.size() > 0) ?View.GONE:View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps close together are dropped before any action.
        if (BleUtils.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.add_finger:
                Intent intent = new Intent(FingerListActivity.this, AddFingerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("key", keyBean);
                intent.putExtras(bundle);
                // Passes the number of users currently loaded, which can be fewer than the lock
                // holds while more batches remain.
                intent.putExtra("FINGERPRINT_TOTAL_NUM", userList.size());
                startActivityForResult(intent, 200);
                break;
            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_list);
        BleUtils.setStatusBarColor(this, R.color.color_white);
        loadArguments();
        initViews();
        // The progress stays until the first reply to onResume's request.
        loadingProgress.setVisibility(View.VISIBLE);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions past the list, such as the footer row, are ignored.
        if (position >= userList.size()) {
            return;
        }
        final UserInfo userInfo = userList.get(position);

        Intent intent = new Intent(FingerListActivity.this, EditUserInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key", keyBean);
        intent.putExtras(bundle);
        // The same user type 2 used by the adapter and the delete command.
        intent.putExtra("type", 2);
        intent.putExtra("user", userInfo);
        startActivityForResult(intent, 201);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Requests the list on every resume, including the return from the add and edit screens.
        // After a successful add, the delayed request from onActivityResult follows as well.
        requestUserInfo(2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer exists only once the add screen has returned; cancelling drops a reload that
        // has not yet run.
        if (timer != null) {
            timer.cancel();
        }
    }
}
