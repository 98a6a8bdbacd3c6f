/*
 * Shows three working modes for one key, reads the lock's current mode over BLE and writes a new
 * one. onCreate takes the KeyBean from the intent, builds the list and queues a query (command
 * 65). The reply arrives through handleUserManagerIntent as command 66 and ticks the matching row.
 * Saving queues a set command (64) with selectedMode, and the screen closes when the 64 reply
 * comes back. On destroy it broadcasts an exit notice and queues a quit-admin command.
 */
package com.velvara.bluetoothunlock.Main.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Main.command.EncryptCommand;
import com.velvara.bluetoothunlock.Manager.ble.BleConnection;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.Logger;
import com.velvara.bluetoothunlock.Utils.PasswordCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PatternManageActivity extends BaseActivity implements View.OnClickListener,
                                                                   PasswordCallback {

  private static final String TAG = "PatternManageActivity";

  private ImageView backView;
  private ListView patternList;
  private Button saveButton;
  private String[] modeTitles;

  private ArrayList<String> modeNames;
  /**
   * Maps row position to whether that row shows the tick. The row adapter unboxes it per position,
   * so every row index needs an entry.
   */
  private Map<Integer, Boolean> selectedMap;
  private TextView hintView;
  private KeyBean keyBean;

  private BleConnection bleCommandSender;

  private PatternAdapter adapter;

  /**
   * Set by tapping a row and by the query reply (command 66), so saving without a tap sends the
   * lock's current mode.
   */
  private byte selectedMode = (byte) 0x00;

  /**
   * For an enabled key the command is flagged connected and given type 14, with a status equal to
   * its command code. Otherwise only the name and payload are set before queueing.
   */
  private void sendPatternQuery() {
    EncryptCommand encryptCommand = new EncryptCommand(this, 65, keyBean.getAddress());
    if (keyBean.isEnabled()) {
      encryptCommand.setConnected(true);
      encryptCommand.setType((byte) 14);
      encryptCommand.setStatus((byte) 65);
    }
    encryptCommand.setName(keyBean.getAddress());
    encryptCommand.setPayload(CommandFactory.createPatternQuery());
    bleCommandSender.queuePacket(encryptCommand);
  }

  /**
   * Built the same way as the query, but with command code 64 and the chosen mode in the payload;
   * the result comes back as command 64.
   */
  private void sendPatternSet(byte mode) {
    EncryptCommand encryptCommand = new EncryptCommand(this, 64, keyBean.getAddress());
    if (keyBean.isEnabled()) {
      encryptCommand.setConnected(true);
      encryptCommand.setType((byte) 14);
      encryptCommand.setStatus((byte) 64);
    }
    encryptCommand.setName(keyBean.getAddress());
    encryptCommand.setPayload(CommandFactory.createPatternSet(mode));
    bleCommandSender.queuePacket(encryptCommand);
  }


  private void initViews() {
    backView = (ImageView) findViewById(R.id.back);
    patternList = (ListView) findViewById(R.id.pattern_lv);
    hintView = (TextView) findViewById(R.id.mode_setting_hint);
    saveButton = (Button) findViewById(R.id.save_btn);

    backView.setOnClickListener(this);
    saveButton.setOnClickListener(this);
  }

  /**
   * Rebuilds the selection map from scratch, so calling it again resets every row to unticked.
   */
  private void initList() {
    if (selectedMap != null) {
      selectedMap = null;
    }
    selectedMap = new HashMap<Integer, Boolean>();
    modeTitles = getResources().getStringArray(R.array.pattern_mode);
    modeNames = new ArrayList<String>();
    // Takes only the first three titles, so the pattern_mode array needs at least three entries.
    for (int i = 0; i < 3; i++) {
      modeNames.add(modeTitles[i]);
    }
    for (int i = 0; i < modeNames.size(); i++) {
      selectedMap.put(i, false);
    }
    adapter = new PatternAdapter(this, modeNames);
    patternList.setAdapter(adapter);
    patternList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    adapter.notifyDataSetChanged();
    patternList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
                              long id) {
        Logger.info("map", modeNames.get(position).toString());
        // Clears every tick before setting the tapped one, keeping at most one row ticked.
        for (Integer item : selectedMap.keySet()) {
          selectedMap.put(item, false);
        }
        selectedMap.put(position, true);
        updateHint(position);
        adapter.notifyDataSetChanged();
        // The mode byte equals the row index; for example, row 2 sends 0x02.
        switch (position) {
          case 0:
            selectedMode = (byte) 0x00;
            break;
          case 1:
            selectedMode = (byte) 0x01;
            break;
          case 2:
            selectedMode = (byte) 0x02;
            break;
          default:
            selectedMode = (byte) 0x00;
            break;
        }
      }
    });

  }

  private void sendExitBroadcast() {
    Intent intent = new Intent();
    // Receivers listening for this action get 0x2d (45) under "cmd".
    intent.putExtra("cmd", 0x2d);
    intent.setAction("android.intent.action.cmd");
    sendBroadcast(intent);
  }

  /**
   * Positions outside 0 to 2 leave the hint text as it was.
   */
  private void updateHint(int position) {
    if (position == 0) {
      hintView.setText(R.string.pattern_general_hint);
    } else if (position == 1) {
      hintView.setText(R.string.pattern_channel_hint);
    } else if (position == 2) {
      hintView.setText(R.string.pattern_dnd_hint);
    }
  }

  /**
   * Also called from onDestroy with the key's address. It queues the quit-admin command (0x4C),
   * sub-code 76 when encrypted.
   */
  @Override
  public void sendQuitAdminCommand(String address) {
    EncryptCommand encryptCommand = new EncryptCommand(this, 76, address);
    if (keyBean.isEnabled()) {
      encryptCommand.setConnected(true);
      encryptCommand.setType((byte) 14);
      encryptCommand.setStatus((byte) 76);
    }
    encryptCommand.setName(address);
    encryptCommand.setPayload(CommandFactory.buildQuitAdmin());
    bleCommandSender.queuePacket(encryptCommand);
  }

  @Override
  protected void handleUserManagerIntent(Intent intent) {
    super.handleUserManagerIntent(intent);
    // A true quit_manager flag closes the screen before any command is looked at.
    if (intent.hasExtra("quit_manager")) {
      if (intent.getBooleanExtra("quit_manager", false)) {
        finish();
        return;
      }
    }

    int command = intent.getIntExtra("command", 0);
    // The screen closes after a set reply whether or not it succeeded, and only success sets
    // RESULT_OK.
    if (command == 64) {
      boolean hasResult = intent.getBooleanExtra("result_boolean", false);
      if (hasResult) {
        Logger.debug(TAG, "userManagerResponse success");
        Toast.makeText(this, R.string.func_edit_success, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
      } else {
        Logger.debug(TAG, "userManagerResponse fail");
        Toast.makeText(this, R.string.func_edit_fail, Toast.LENGTH_SHORT).show();
      }
      finish();
    } else if (command == 66) {
      // The current mode is read from byte 5 of the reply, so the reply needs at least six bytes.
      // For example, reply[5] = 1 ticks row 1, sets selectedMode to 1 and shows the channel hint.
      byte[] reply = intent.getByteArrayExtra("return_data");
      byte patternMode = reply[5];
      for (Integer item : selectedMap.keySet()) {
        selectedMap.put(item, false);
      }
      // A value outside 0 to 2 adds a map key that no row reads, which leaves all three rows
      // unticked while selectedMode still takes that value.
      selectedMap.put((int) patternMode, true);
      selectedMode = patternMode;
      updateHint(patternMode);
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onClick(View v) {
    if (BleUtils.isRapidTap()) {
      return;
    }
    switch (v.getId()) {
      case R.id.save_btn:
        // Sends whatever selectedMode holds, and the screen stays open until the reply arrives.
        sendPatternSet(selectedMode);
        break;
      case R.id.back:
        PatternManageActivity.this.finish();
        break;
      default:
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pattern_manage);
    BleUtils.setStatusBarColor(this, R.color.color_white);
    if (getIntent() != null) {
      keyBean = getIntent().getParcelableExtra("key");

      if (keyBean != null) {
        // The query and the commands sent from this screen all go through this shared BLE manager.
        bleCommandSender = Ble4thApplication.getInstance().getBleManager();
      }
    }
    initViews();
    initList();
    // Queued after initList so the reply finds the map and adapter in place.
    sendPatternQuery();
  }

  /**
   * Needs keyBean set. The exit broadcast goes out first, then the quit-admin command is queued.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    sendExitBroadcast();
    sendQuitAdminCommand(keyBean.getAddress());
  }

  /**
   * Caches the row's label and icon on the row view through setTag, so recycled rows skip
   * findViewById.
   */
  class ViewHolder {

    TextView label;
    ImageView icon;
  }

  class PatternAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<String> items;
    private Context context;

    public PatternAdapter(Context context, ArrayList<String> menuItems) {
      this.context = context;
      items = menuItems;
      initInflater();
    }

    void initInflater() {
      inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Every row reports id 0, since selection is tracked by position through selectedMap rather
      // than by id.
      return 0;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup viewGroup) {
      ViewHolder holder;
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.record_list_item, null);
        holder = new ViewHolder();
        holder.label = (TextView) convertView
            .findViewById(R.id.record_searching_list_text);
        holder.icon = (ImageView) convertView
            .findViewById(R.id.record_searching_list_image);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      holder.label.setText(items.get(position).toString());
      // Clears the icon first because a recycled view may still show a tick from another row.
      holder.icon.setImageBitmap(null);
      if (selectedMap.get(position)) {
        holder.icon.setImageResource(R.drawable.common_body_list_ok_n);
      }
      return convertView;
    }

  }


}
