/*
 * Shows the lock's card users and lets the user add, open or delete them, with every request
 * queued as an EncryptCommand on the application's shared BleConnection. Replies arrive later in
 * handleUserManagerIntent, which uses the deleting flag to tell a delete result from a list page.
 * cardList is the shared state. Each page merges into it without repeating a user id and is then
 * sorted. Delete and edit results from child screens update it in place. onResume requests page 1
 * every time the screen shows, pull-to-refresh empties the list before doing the same, and the
 * load-more footer sends the separate list command.
 */
package com.velvara.bluetoothunlock.KeyManage.Card;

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
import com.velvara.bluetoothunlock.Utils.PasswordCallback;
import com.velvara.bluetoothunlock.Widget.ConfirmDialog;
import com.velvara.bluetoothunlock.Widget.LoadMoreListView;
import com.velvara.bluetoothunlock.Widget.ToggleConfirmDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Description: 卡片列表
 */
public class CardListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PasswordCallback {
    private static final String TAG = "CardListActivity";

    private ImageView addCardButton;
    private LoadMoreListView cardListView;
    private UserInfoAdapter adapter;

    private TextView emptyView;

    private ProgressBar loadingView;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Lock this screen works on; its address is both the BLE target of every command and the key
     * for the device database lookups.
     */
    private KeyBean keyBean;

    private BleConnection bleManager;

    private ArrayList<UserInfo> cardList = new ArrayList<>();

    /**
     * Position long-pressed in the list; only read when the delete is confirmed.
     */
    private int selectedIndex = 0;
    /**
     * User id actually sent in the delete command, so the success reply removes that entry even if
     * positions have moved.
     */
    private String selectedId;

    private ToggleConfirmDialog deleteDialog;

    private boolean deleting = false;

    /**
     * Last value of the "record_end" extra; while false, a list emptied by deletion triggers
     * another request instead of showing the empty view.
     */
    private boolean recordEnd = false;

    private boolean addingCard = false;// 添加卡片完成标志


    /**
     * 获取传递过来的数据
     */
    private void loadIntentData() {
        if (getIntent() != null) {
            // Every command below reads keyBean, so the "key" extra must carry a parcelable
            // KeyBean.
            keyBean = getIntent().getExtras().getParcelable("key");
        }
        bleManager = Ble4thApplication.getInstance().getBleManager();
    }


    /**
     * 删除用户指定的卡片
     */
    private void sendDeleteCommand(int type, String cardNo) {
        // 设置显示loading
        loadingView.setVisibility(View.VISIBLE);
        // Command 56 is the delete; when the key is enabled the packet is marked connected with
        // type 14 and a status equal to the command number, the same pattern every sender here
        // uses.
        EncryptCommand command = new EncryptCommand(this, 56, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) 56);
        }
        command.setName(keyBean.getAddress());
        // The payload depends on the lock's device type, read from the database record for this
        // MAC; type 1 is passed for cards.
        command.setPayload(CommandFactory.buildDeleteUserData(type, cardNo, DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress()).getDeviceType()));
        bleManager.queuePacket(command);
    }

    /**
     * view初始化
     */
    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new list replaces the old one so the refreshed page does not merge with stale
                // entries; the adapter keeps the old list until the reply handler calls setData.
                cardList = new ArrayList<>();
                requestCardPage(1);
            }
        });
        addCardButton = (ImageView) findViewById(R.id.add_card);
        cardListView = (LoadMoreListView) findViewById(R.id.card_list);
        emptyView = (TextView) findViewById(R.id.empty);
        loadingView = (ProgressBar) findViewById(R.id.loading);
        adapter = new UserInfoAdapter(this, cardList, 1);
        cardListView.setAdapter(adapter);
        // Resizes the list view to its content; it is repeated after every setData so the height
        // follows the data.
        BleUtils.fitListViewHeight(cardListView);
        emptyView.setVisibility(View.GONE);
        addCardButton.setOnClickListener(this);
        cardListView.setOnItemClickListener(this);
        cardListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDeleteDialog(position);
                return true;
            }
        });
        cardListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The footer's load-more sends the list command, whose payload is only the command
                // byte and carries no start number.
                requestCardList();
            }
        });
        deleteDialog = new ToggleConfirmDialog(this, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (deleteDialog != null && deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }
                // The list may have shrunk since the long-press because a refresh replaces it, so
                // an out-of-range index sends nothing, and then no delete result is awaited.
                deleting = selectedIndex < cardList.size();
                if (selectedIndex < cardList.size()) {
                    String userId = cardList.get(selectedIndex).getUserId();
                    selectedId = userId;
                    sendDeleteCommand(1, userId);
                }
            }

            @Override
            public void onCancel() {
                deleteDialog.dismiss();
                deleting = false;
            }
        });

    }

    /**
     * 获取到卡片列表
     */
    private void requestCardList() {

        // Default list command; device type 3 uses 62 instead, and a missing database record keeps
        // 53.
        int command = 53;

        DeviceBean deviceBean = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
        // 设备类型为3时使用另一条命令
        if (deviceBean != null && deviceBean.getDeviceType() == 3) {
            command = 62;
        }
        EncryptCommand commandPacket = new EncryptCommand(this, command, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            commandPacket.setConnected(true);
            commandPacket.setType((byte) 14);
            commandPacket.setStatus((byte) command);
        }
        commandPacket.setName(keyBean.getAddress());
        commandPacket.setPayload(CommandFactory.buildSimplePayload((byte) command));
        bleManager.queuePacket(commandPacket);
    }

    /**
     * 获取到卡片列表
     */
    private void requestCardPage(int startNo) {
        // Default page command; device type 3 uses 61 instead, and a missing database record keeps
        // 52.
        int command = 52;
        DeviceBean deviceBean = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
        // 设备类型为3时使用另一条命令
        if (deviceBean != null && deviceBean.getDeviceType() == 3) {
            command = 61;
        }
        EncryptCommand commandPacket = new EncryptCommand(this, command, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            commandPacket.setConnected(true);
            commandPacket.setType((byte) 14);
            commandPacket.setStatus((byte) command);
        }
        commandPacket.setName(keyBean.getAddress());
        // The query carries the start number; onResume and pull-to-refresh both start at 1.
        commandPacket.setPayload(CommandFactory.buildUserListQuery(command, startNo));
        bleManager.queuePacket(commandPacket);
    }

    /**
     * 显示删除弹出框
     */
    private void showDeleteDialog(int position) {
        // While set, the next response with a non-zero command is read as the delete result
        // instead of a list page; the delete branch, a timeout, a cancel or an unsent delete
        // clears it.
        deleting = true;
        selectedIndex = position;
        deleteDialog.show();
    }

    /**
     * Sends command 76 with the quit-admin payload to the given MAC, using keyBean's enabled state
     * for the connected flags.
     */
    public void sendQuitAdminCommand(String mac) {
        EncryptCommand command = new EncryptCommand(this, 76, mac);
        if (keyBean.isEnabled()) {
            command.setConnected(true);
            command.setType((byte) 14);
            command.setStatus((byte) 76);
        }
        command.setName(mac);
        command.setPayload(CommandFactory.buildQuitAdmin());
        bleManager.queuePacket(command);
    }

    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);
        // The refresh spinner stops on any reply, time-outs included.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        int commandId = intent.getIntExtra("command", 0);
        // A time-out also clears deleting, so the next reply is read as a list page.
        if (intent.hasExtra("time_out")) {
            loadingView.setVisibility(View.INVISIBLE);
            cardListView.removeFooter();
            Toast.makeText(this, R.string.ble_time_out, Toast.LENGTH_SHORT).show();
            deleting = false;
        } else if (commandId != 0) {
            if (deleting) {
                loadingView.setVisibility(View.INVISIBLE);
                // 删除用户权限的命令
                boolean isSuccess = intent.getBooleanExtra("result_boolean", false);
                if (isSuccess) {
                    // Removed by the id sent, since a refresh may have replaced or reordered
                    // cardList since the long-press.
                    for (int i = 0; i < cardList.size(); i++) {
                        if (cardList.get(i).getUserId().equals(selectedId)) {
                            cardList.remove(i);
                            break;
                        }
                    }
                    // 刷新列表
                    if (!recordEnd && cardList.size() == 0) {
                        requestCardList();
                    } else {
                        adapter.setData(cardList);
                        BleUtils.fitListViewHeight(cardListView);
                    }
                }
                deleting = false;

            } else {  // 获取卡片列表命令
                cardListView.removeFooter();
                loadingView.setVisibility(View.INVISIBLE);
                recordEnd = intent.getBooleanExtra("record_end", false);
                if (cardList == null) {
                    cardList = new ArrayList<>();
                }
                ArrayList<UserInfo> userInfos = intent.getParcelableArrayListExtra("response");
                // Each incoming user is added only if no listed entry has the same id; for
                // example, a list holding "05" that receives "05" and "07" gains only "07".
                if (userInfos != null && userInfos.size() > 0) {
                    for (UserInfo userInfo : userInfos) {
                        boolean listed = false;
                        for (int j = 0; j < cardList.size(); j++) {
                            if (userInfo.getUserId().equals(cardList.get(j).getUserId())) {
                                listed = true;
                            }
                        }
                        if (!listed) {
                            cardList.add(userInfo);
                        }
                    }
                    // 排序
                    Collections.sort(cardList, new Comparator<UserInfo>() {
                        @Override
                        public int compare(UserInfo lhs, UserInfo rhs) {
                            return rhs.getUserId().compareTo(lhs.getUserId());
                        }
                    });
                    // A page with users resets the footer so the next scroll can load more; an
                    // empty page drops the footer when nothing is listed, or marks loading
                    // finished otherwise.
                    cardListView.showNotStarted();
                } else {
                    if (cardList.size() == 0) {
                        cardListView.removeFooter();
                    } else {
                        cardListView.showLoadFinished();
                    }
                }
                adapter.setData(cardList);
                BleUtils.fitListViewHeight(cardListView);
            }
            // Checked after both delete and list replies, so the empty view tracks the list's
            // current size.
            if (cardList == null || cardList.size() <= 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 200 is the add-card screen; on RESULT_OK page 1 is requested after 1000 ms on a
        // Timer thread, and the timer cancels itself after that single run.
        if (requestCode == 200) {
            // 添加卡片完成回调
            addingCard = true;
            if (resultCode == RESULT_OK) {
                // 获得卡片列表，跟新表格
                Timer timer = new Timer();
                if (resultCode == RESULT_OK) {
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            requestCardPage(1);
                            timer.cancel();
                        }
                    }, 1000);
                }

            }
        }

        // 卡片详情
        if (requestCode == 201 && resultCode == RESULT_OK) {
            // Request 201 is the user detail screen; "cmd" 1 means the user was deleted and 2
            // means it was modified, and both are matched by user id.
            int type = data.getIntExtra("cmd", 0);
            boolean isSuccess = data.getBooleanExtra("success", false);
            UserInfo userInfo = data.getParcelableExtra("data");
            // 删除
            if (type == 1 && isSuccess) {
                for (int i = 0; i < cardList.size(); i++) {
                    if (cardList.get(i).getUserId().equals(userInfo.getUserId())) {
                        cardList.remove(i);
                        break;
                    }
                }
            }
            // 修改
            if (type == 2 && isSuccess) {
                for (int k = 0; k < cardList.size(); k++) {
                    if (cardList.get(k).getUserId().equals(userInfo.getUserId())) {
                        cardList.set(k, userInfo);
                        break;
                    }
                }
            }

            // 刷新列表
            if (!recordEnd && cardList.size() == 0) {
                requestCardList();
            } else {
                adapter.setData(cardList);
            }
            if (cardList == null || cardList.size() <= 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Taps that come too quickly after the previous one are dropped, so one press does not
        // open the add screen twice.
        if (BleUtils.isRapidTap()) return;
        switch (v.getId()) {
            // 添加卡片
            case R.id.add_card:
                Intent intent = new Intent(this, AddCardActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("key", keyBean);
                intent.putExtras(bundle);
                // The current number of listed cards is passed to the add screen.
                intent.putExtra("CARD_TOTAL_NUM", cardList.size());
                startActivityForResult(intent, 200);
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_list);
        BleUtils.setStatusBarColor(this, R.color.color_white);
        loadIntentData();
        initViews();
        // The loading view stays visible until the first reply, which comes from the page request
        // sent in onResume.
        loadingView.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume, including a return from a child screen, requests page 1 again into the
        // existing list; the id check in the reply handler keeps entries from being listed twice.
        requestCardPage(1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks on positions past the data, such as the footer row, are ignored.
        if (position >= cardList.size()) return;
        UserInfo userInfo = cardList.get(position);
        Intent intent = new Intent(this, EditUserInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key", keyBean);
        intent.putExtras(bundle);
        intent.putExtra("type", 1);
        intent.putExtra("user", userInfo);
        startActivityForResult(intent, 201);
    }
}
