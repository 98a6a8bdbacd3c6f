/*
 * Shows one Bluetooth lock key as a card and drives its unlock, share and manage actions. When the
 * pager selects the page, onStateChanged registers a receiver for "action_ble_return_data" and
 * then does one of two things. If the application is verifying, it enables the open button;
 * otherwise it sends an idle command after 100 ms and greys the button. Deselecting the page
 * unregisters the receiver and passes a null command to the BLE manager. Replies arrive as integer
 * command codes and are routed to handlers that toggle the button, rewrite the device's stored key
 * list in DeviceDatabase, or warn about low battery. Tapping open queues a header command and
 * locks the button, and a 5-second timer re-enables it.
 */
package com.velvara.bluetoothunlock.Main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseFragment;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.UI.LockManagerActivity;
import com.velvara.bluetoothunlock.Main.callback.Callback;
import com.velvara.bluetoothunlock.Main.callback.ShakeTriggerable;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Main.command.HeaderCommand;
import com.velvara.bluetoothunlock.Main.command.IdleCommand;
import com.velvara.bluetoothunlock.Main.command.NullCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.Manager.ble.BleConnection;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.Logger;
import com.velvara.bluetoothunlock.Utils.PrefsUtils;
import com.velvara.bluetoothunlock.Widget.ConfirmDialog;
import com.velvara.bluetoothunlock.Widget.KeyCountDialog;
import com.velvara.bluetoothunlock.Widget.LocationPermissionDialog;
import com.velvara.bluetoothunlock.Widget.MessageDialog;

import java.util.ArrayList;

/**
 * 蓝牙锁界面
 */
public class KeyFragment extends BaseFragment implements View.OnClickListener, Callback, ShakeTriggerable {
  private static final String TAG = "KeyFragment";
  /**
   * Used only when SDK_INT is 33 or higher, passed as the flags argument of registerReceiver so
   * the reply receiver is not exported to other apps.
   */
  private static final int FLAG_RECEIVER_NOT_EXPORTED = 0x4; // Context.RECEIVER_NOT_EXPORTED (API 33)
  private CardView lockCard; // 锁卡片布局
  private TextView lockName; // 锁名字
  private TextView validTime; // 有效期
  private ImageView openLockButton; // 开锁按钮
  private ImageView lockLogo; // 锁图标
  private TextView batteryPercent;
  private LinearLayout shareLayout;
  private LinearLayout manageLayout;
  private LocationPermissionDialog permissionDialog;
  private MessageDialog keyCountDialog;
  private KeyCountDialog shareConfirmDialog;  // 分享钥匙确认提示框
  /**
   * Read back from the "key" argument in onCreate; its address is what every BLE reply and every
   * DeviceDatabase lookup in this fragment is matched against.
   */
  private KeyBean keyBean; // 需要展示的Key
  /**
   * Non-null exactly while registered: onStateChanged and onDestroy set it back to null after
   * unregistering, so a second unregister is not attempted.
   */
  private CommandReceiver receiver; // 广播接收者
  /**
   * The application-wide BLE manager; this fragment only hands it packets through queuePacket,
   * sendPacket and receivePacket and asks isConnected.
   */
  private BleConnection keyManager; // 蓝牙管理
  private com.yzq.zxinglibrary.a.a scanManager;



  /**
   * Implemented by a host activity that wants to know about reply code 64; it receives this page's
   * lock address.
   */
  public interface KeyActionListener {
    void onKeyAction(String address);
  }

  /**
   * 获取一个新的KeyFragment对象
   *
   * @return 返回Fragment对象
   */
  public static KeyFragment newInstance(KeyBean bean) {
    // The bean goes into the fragment arguments, not a field, so it survives recreation of the
    // fragment; onCreate reads it back under the same "key" name.
    KeyFragment fragment = new KeyFragment();
    Bundle args = new Bundle();
    args.putParcelable("key", bean);
    fragment.setArguments(args);

    return fragment;
  }

  /**
   * getActivity is null once the fragment is detached, and then the toast is skipped instead of
   * failing.
   */
  private void showToast(@StringRes int resId) {
    if (getActivity() != null) {
      Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }
  }

  // 绑定蓝牙锁卡片
  private void bindLockCard(View v) {
    lockCard = (CardView) v.findViewById(R.id.lock);
    lockCard.setVisibility(View.VISIBLE);
    initLockViews(v);
  }

  // 初始化蓝牙锁卡片视图
  private void initLockViews(View view) {
    lockName = (TextView) view.findViewById(R.id.lock_name);
    validTime = (TextView) view.findViewById(R.id.valid_time);
    openLockButton = (ImageView) view.findViewById(R.id.open_lock);
    lockLogo = (ImageView) view.findViewById(R.id.lock_logo);
    shareLayout = (LinearLayout) view.findViewById(R.id.lock_share);
    manageLayout = (LinearLayout) view.findViewById(R.id.lock_manage);
    batteryPercent = (TextView) view.findViewById(R.id.battery_percent);
    // The battery label stays hidden, and the open button stays disabled until a connect reply, an
    // open reply or page selection enables it.
    batteryPercent.setVisibility(View.INVISIBLE);
    lockName.setText(keyBean.getName());
    openLockButton.setEnabled(false);
    openLockButton.setOnClickListener(this);
    manageLayout.setOnClickListener(this);
    shareLayout.setOnClickListener(this);
  }

  /**
   * Main-looper handler shared by the 5-second re-enable timer and the delayed idle command;
   * openLock clears every pending callback on it, both kinds included.
   */
  private Handler handler = new Handler(Looper.getMainLooper());
  /**
   * True only between onResume and onPause; tryAutoOpen needs it so a shake cannot open the lock
   * while the screen is not in front.
   */
  private boolean resumed = false;

  @Override
  public void onClick(View v) {
    // Taps that BleUtils judges too close together are dropped before any action runs.
    if (BleUtils.isRapidTap()) {
      return;
    }

    switch (v.getId()) {
      case R.id.open_lock:
        openLock();
        break;
      case R.id.lock_share:
        // Sharing needs at least one stored key. An empty list shows a hint instead of the dialog,
        // which also ensures shareKey's keys.get(0) has an element.
        DeviceBean bean = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
        ArrayList<String> keys = bean.getKeys();
        if(keys.size() == 0){
          showToast(R.string.unclock_to_add_key);
          return;
        }
        shareConfirmDialog = new KeyCountDialog(getContext(), new ConfirmDialog.ConfirmListener() {
          @Override
          public void onConfirm() {
            shareConfirmDialog.dismiss();
            shareKey();
          }

          @Override
          public void onCancel() {
            shareConfirmDialog.dismiss();
          }
        });
        shareConfirmDialog.show();
        break;
      case R.id.lock_manage:
        Intent intent = new Intent(getContext(), LockManagerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key", keyBean);
        intent.putExtras(bundle);
        // Started through the activity with request code 202, so the result goes to the activity's
        // onActivityResult, not to this fragment's.
        getActivity().startActivityForResult(intent, 202);
        break;
      default:
        break;
    }
  }

  private void openLock() {
    // The timer restarts on every call, even when the button is already disabled. A tap at 0 s
    // sends the command; a second accepted tap at 3 s sends nothing but moves the re-enable to 8
    // s.
    handler.removeCallbacksAndMessages(null);
    handler.postDelayed(mTimeToReOpen, 5000);
    if (openLockButton.isEnabled()) {
      sendUnlockCommand();
      openLockButton.setEnabled(false);
      openLockButton.setImageResource(R.drawable.common_body_lock_h);
    }
  }

  /**
   * Re-enables the button no matter whether an open reply came back, so a lost reply cannot leave
   * the lock unusable.
   */
  private Runnable mTimeToReOpen = () -> {
    Logger.log(TAG, "mTimeToReOpen time mill: " + System.currentTimeMillis() + " mac address: " + keyBean.getAddress());
    Logger.log(TAG, "mTimeToReOpen lock enable");
    openLockButton.setEnabled(true);
    openLockButton.setImageResource(R.drawable.common_body_lock_n);
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      keyBean = getArguments().getParcelable("key");
    }
    // Fetched once; later lifecycle methods call it without a null check.
    keyManager = Ble4thApplication.getInstance().getBleManager();
    scanManager = new com.yzq.zxinglibrary.a.a(getActivity());
    scanManager.a(true);
    scanManager.b(false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.fragment_key, container, false);

    bindLockCard(v);
    return v;
  }

  // 发送开锁命令
  private void sendUnlockCommand() {
    // The type and status bytes depend on whether the key is enabled. Enabled gives connected,
    // type 0x0e and status 0x20; otherwise it is not connected, type 0x11, and no status is set.
    // The payload is built with the same flag.
    HeaderCommand command = new HeaderCommand(getContext(), 1, keyBean.getAddress());
    if (keyBean.isEnabled()) {
      command.setConnected(true);
      command.setType((byte) 0x0e);
      command.setStatus((byte) 0x20);
    } else {
      command.setConnected(false);
      command.setType((byte) 0x11);
    }

    command.setName(keyBean.getAddress());
    byte[] unlockData = CommandFactory.buildUnlockData(getContext(), keyBean.isEnabled());
    command.setPayload(unlockData);
    keyManager.queuePacket(command);
  }

  // 广播接收
  private class CommandReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts without a "command" extra are ignored, and a missing int reads as -1, which
      // matches no case.
      if (intent.hasExtra("command")) {
        int cmd = intent.getIntExtra("command", -1);
        Logger.log(TAG, "mKeyFragment CmdReceiver cmd: " + cmd);

        switch (cmd) {
          // Code 1 is accepted but causes no action.
          case 1:
            break;

          case 148:
            handleConnectResult(intent);
            break;

          case 3:
            // Code 3 carries the address of the lock to grey out; without one the broadcast is
            // dropped.
            String disableAddress = intent.getStringExtra("return_data");
            if (disableAddress == null) {
              return;
            }
            disableLock(disableAddress);
            break;

          case 2:
            handleOpenResult(intent);
            break;

          case 17:
            handleShareListResult(intent);
            scanManager.b();
            break;
            case 33:
              handleBatteryResult(intent);
            scanManager.b();
            break;

          case 37:
            // Code 37 reports a refusal reason under "enter_admin": 4, 5 and 6 each show their own
            // message, and any other value is silent.
            int reason = intent.getIntExtra("enter_admin", 0);
            if (reason == 4) {
              Toast.makeText(getContext(), R.string.force_lock, Toast.LENGTH_SHORT).show();
            } else if (reason == 5) {
              Toast.makeText(getContext(), R.string.error_door_in_registration, Toast.LENGTH_SHORT).show();
            } else if (reason == 6) {
              Toast.makeText(getContext(), R.string.error_not_in_validity, Toast.LENGTH_SHORT).show();
            }
            break;

          case 64:
            if (getActivity() != null && getActivity() instanceof KeyActionListener) {
              ((KeyActionListener) getActivity()).onKeyAction(keyBean.getAddress());
            }
            break;
        }
      }
    }
  }

  /**
   * 使能锁资源
   *
   * @param address 需要启用的锁地址
   */
  public void enableLock(String address) {
    // Every key page may receive the same reply, so only the fragment whose lock address matches
    // changes its button.
    if (address.equals(keyBean.getAddress())) {
      openLockButton.setEnabled(true);
      Logger.log(TAG, "enableOpen lock enable");
      openLockButton.setImageResource(R.drawable.common_body_lock_n);

    }
  }

  /**
   * 判断锁蓝牙使能状态
   */
  @Override
  public boolean canOpen() {
    // True only when the device is stored, has shake-to-open set, and the button exists and is
    // enabled; a button waiting on a reply or the timer blocks shake opening.
    DeviceBean device = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
    if (device == null) {
      return false;
    }

    if (!device.isShakeToOpen()) {
      return false;
    } else return openLockButton != null && openLockButton.isEnabled();
  }

  @Override
  public boolean verify(String address) {
    // True when the given address equals this page's lock address, false otherwise.
    if (address.equals(keyBean.getAddress())) {
      return true;
    }
    return false;
  }

  // 关闭蓝牙锁资源
  public void disableLock(String address) {
    // Uses the "d" image for disabled, unlike the "h" image openLock shows while waiting and the
    // "n" image for ready.
    if (address.equals(keyBean.getAddress())) {
      openLockButton.setEnabled(false);
      openLockButton.setImageResource(R.drawable.common_body_lock_d);
    }
  }

  @Override
  public void onStateChanged(boolean selected) { // page change
    if(keyBean != null) {
      Logger.log(TAG, "onPageSelected: " + selected + " key mac address: " + keyBean.getAddress() + " isBind: " + Ble4thApplication.getInstance().isVerifying);
    }
    if (selected) {
      // Registering only when receiver is null keeps repeated selected=true calls from adding a
      // second receiver.
      if (getContext() != null && receiver == null) {
        receiver = new CommandReceiver();
        IntentFilter filter = new IntentFilter("action_ble_return_data");
        if (Build.VERSION.SDK_INT >= 33) {
          getContext().registerReceiver(receiver, filter, FLAG_RECEIVER_NOT_EXPORTED);
        } else {
          getContext().registerReceiver(receiver, filter);
        }
      }

      if (keyManager != null) {
        // While the application is verifying, the button is enabled at once, and no idle command
        // is sent and auto reconnect is left untouched.
        if (Ble4thApplication.getInstance().isVerifying) {
          if (openLockButton == null) {
            return;
          }
          openLockButton.setEnabled(true);
          openLockButton.setImageResource(R.drawable.common_body_lock_n);
        } else {
          // 关闭自动重连
          keyManager.setAutoReconnect(false);
          Logger.log(TAG, "mKey mac = " + keyBean.getAddress());
          // Posted 100 ms later on the shared handler, so an openLock within that window removes
          // it. The context check inside runs when it fires, because the fragment may have been
          // detached by then.
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (getContext() != null) {
                IdleCommand command = new IdleCommand(getContext(), 2, keyBean.getAddress());
                command.setName(keyBean.getAddress());
                keyManager.sendPacket(command);
              }
            }
          }, 100);
          // Returns when the view has not been created yet; this only skips the button update,
          // since the idle command is already posted.
          if (openLockButton == null) {
            return;
          }
          openLockButton.setEnabled(false);
          openLockButton.setImageResource(R.drawable.common_body_lock_d);
        }
      }
    } else {
      if (getContext() != null && receiver != null) {
        getContext().unregisterReceiver(receiver);
        receiver = null;
      }
      if (keyManager != null) {
        if (!Ble4thApplication.getInstance().isVerifying) {
          // Sent only when not verifying, mirroring the selection branch; the button is greyed so
          // it cannot be used after leaving the page.
          NullCommand command = new NullCommand(getContext(), 3, keyBean.getAddress());
          command.setName(keyBean.getAddress());
          keyManager.receivePacket(command);
          if (openLockButton == null) {
            return;
          }
          openLockButton.setEnabled(false);
          openLockButton.setImageResource(R.drawable.common_body_lock_d);
        }
      }
    }
  }

  @Override
  public void tryAutoOpen() {
    // A shake takes the same path as a tap, including the 5-second lockout, but only when canOpen
    // holds and the fragment is resumed.
    if (canOpen() && resumed) {
      openLock();
    }
  }


  private void handleConnectResult(Intent intent) {
    boolean result = intent.getBooleanExtra("result_boolean", false);
    String address = intent.getStringExtra("return_data");

    // A reply without an address is treated as belonging to this lock, as is one with a matching
    // address.
    if (address == null || address.equals(keyBean.getAddress())) {
      if (result) { // 应答有效时
        Logger.log(TAG, "handleSLConnectResult lock enable");
        openLockButton.setEnabled(true);
        openLockButton.setImageResource(R.drawable.common_body_lock_n);
      } else { // 绑定失败的处理
        // On failure a null command goes to the BLE manager, the stored origin key for this lock
        // is cleared and the device row is deleted. The key list is reloaded only if deletion
        // reports success.
        NullCommand command = new NullCommand(getContext(), 3, keyBean.getAddress());
        command.setName(keyBean.getAddress());
        keyManager.receivePacket(command);
        DeviceBean device = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
        clearOriginKey(keyBean.getAddress());
        if (DeviceDatabase.getInstance().deleteDevice(device)) {
          showToast(R.string.failed_connection_delete_device);
          ((MainActivity) getActivity()).reloadKeyList();
        }
      }
    }
  }

  private void handleOpenResult(Intent intent) {
    boolean result = intent.getBooleanExtra("result_boolean", false);
    String address = intent.getStringExtra("return_data");
    if (result) { // 开锁成功
      DeviceBean device = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
      // A successful open re-enables the button unless the device is missing or has type 3. In
      // those cases it stays in the waiting image until the 5-second timer fires.
      if (device != null && device.getDeviceType() != 3) {
        enableLock(address);
      }
    } else {
      if (getContext() != null) {
        // Only fail_reason 11 shows a message; the button is greyed for every failure.
        if (intent.getIntExtra("fail_reason", -1) == 11) {
          showToast(R.string.error_connect_fail);
        }
      }
      disableLock(address);
    }
  }

  private void handleBatteryResult(Intent intent) {
    DeviceBean device = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
    // The payload is extracted before the device check and parsed as a key list with the flag
    // true, replacing the stored keys.
    byte[] cmd = intent.getByteArrayExtra("return_data");
    byte[] power = CommandFactory.extractData(cmd);
    if (device == null) {
      return;
    }
    device.setKeys(CommandFactory.parseKeys(power, true));
    DeviceDatabase.getInstance().updateDevice(device);

    if (batteryPercent != null) {
      batteryPercent.setVisibility(View.INVISIBLE);
      // Type 3 devices report low battery through byte 6 of the raw reply being 1. Others go
      // through parseVoltage: 4.7 shows the warning, 4.8 does not.
      if (DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress()).getDeviceType() == 3) {
        if (getActivity() != null && (cmd[6] == 1)) {
          showToast(R.string.battery_low_tip);
        }
      } else {
        double voltage = CommandFactory.parseVoltage(cmd, true);
        if (voltage < 4.8) {
          showToast(R.string.battery_low_tip);
        }
      }
    }
  }

  private void handleShareListResult(Intent intent) {
    byte[] keys = intent.getByteArrayExtra("return_data");
    // Parsed with the flag false, unlike the battery reply. A null result leaves the stored list
    // untouched, and a parsed list replaces it whole.
    ArrayList<String> shareKeyList = CommandFactory.parseKeys(keys, false);
    if (shareKeyList == null) {
      return;
    }
    DeviceBean device = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
    if (device == null) {
      return;
    }
    device.setKeys(shareKeyList);
    DeviceDatabase.getInstance().updateDevice(device);
    if (batteryPercent != null) {
      // GONE here, while the battery reply uses INVISIBLE, so the label stops taking layout space
      // after a share list arrives.
      batteryPercent.setVisibility(View.GONE);
    }
  }

  private void clearOriginKey(String lockMacAddress) {
    // The preference name is the lock's MAC address with "origin_key_new" appended directly.
    PrefsUtils.clearPreferences(getContext(), lockMacAddress + "origin_key_new");
  }

  private void showKeyCountDialog() {
    DeviceBean device = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
    if (device == null) return;
    ArrayList<String> keys = device.getKeys();
    if (getActivity() != null) {
      // Shows the count left after shareKey removed one: three stored keys become 2 in the dialog.
      keyCountDialog = new MessageDialog(getContext(), Integer.toString(keys.size()));
      keyCountDialog.show();
    }
  }

  private void shareKey() {
    DeviceBean bean = DeviceDatabase.getInstance().findByMacAddress(keyBean.getAddress());
    ArrayList<String> keys = bean.getKeys();
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
    // The first stored key is placed in the share text, and the chooser's result returns under
    // code_for_share.
    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, keys.get(0)));
    startActivityForResult(Intent.createChooser(shareIntent, ""), code_for_share);

    // 分享后将密钥从list中删除
    keys.remove(0);
    bean.setKeys(keys);
    DeviceDatabase.getInstance().updateDevice(bean);
  }

  @Override
  public void onPause() {
    super.onPause();
    scanManager.close();
    // Clearing the flag stops tryAutoOpen until the next onResume.
    resumed = false;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Each resume prompts for Bluetooth again when the BLE manager reports no connection.
    if (!keyManager.isConnected()) {
      Ble4thApplication.getInstance().showBluetoothDialog(getActivity());
    }

    scanManager.a();
    resumed = true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Covers the case where the page is destroyed while still selected, so onStateChanged(false)
    // never unregistered it.
    if (receiver != null) {
      getContext().unregisterReceiver(receiver);
      receiver = null;
    }
  }

  private static final int code_for_share = 1002;  // 分享密钥结果

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case code_for_share:
        // The count dialog appears after any result from the share chooser, including a cancel.
        showKeyCountDialog();
        break;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 200:
        // Only the first entry is checked. A denial reopens the explanation dialog, which may ask
        // again, until the user grants or cancels. A dismissed prompt gives empty arrays and counts
        // as a cancel.
        if (grantResults.length == 0 || permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // 不需要处理权限时的回调
        } else { // 用户拒绝了权限
          showLocationPermissionDialog(this);
        }
        break;
        default:
          break;
    }
  }

  private void showLocationPermissionDialog(KeyFragment fragment) {
    // Confirm requests the location permission again with code 200 only if it is still missing,
    // then dismisses. The answer returns to onRequestPermissionsResult, which can open this dialog
    // again.
    permissionDialog = new LocationPermissionDialog(fragment.getActivity(), new ConfirmDialog.ConfirmListener() { // 位置信息权限管理
      @Override
      public void onConfirm() {
        if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 200);
        }
        permissionDialog.dismiss();
      }

      @Override
      public void onCancel() { // 拒绝授权操作
        permissionDialog.dismiss();
      }
    });
    permissionDialog.show();
  }
}
