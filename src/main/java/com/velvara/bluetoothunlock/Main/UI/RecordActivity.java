/*
 * Lets the user pick one of three record search types, sends an encrypted record query over BLE
 * for the key passed in the intent, and shows the outcome. A tap on the search button calls
 * sendLockCommand and posts timeoutTask for 15 seconds. The reply arrives in onRecordsReceived,
 * which posts a message to handler; handler either shows an alert or opens RecordDetailActivity
 * with the records. The flags searchTimedOut and navigatingToDetail, and the static
 * RecordDetailActivity.closedByUser, are shared by the click, timeout and result paths so that a
 * late reply or timeout does not act a second time.
 */
package com.velvara.bluetoothunlock.Main.UI;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.Beans.RecordInfo;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Main.command.EncryptCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.Manager.ble.BleConnection;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.Logger;
import com.velvara.bluetoothunlock.Utils.PasswordCallback;
import com.velvara.bluetoothunlock.Widget.ProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class RecordActivity extends BaseActivity implements View.OnClickListener , PasswordCallback {
	private ArrayList<String> searchItems;
	private String[] searchOptions;
	private ListView searchListView;
	private ImageView backButton ;
	private Button searchButton ;
	/**
	 * Maps list position to whether it is selected, and exactly one entry is true. getView unboxes
	 * the value, so every list position needs an entry.
	 */
	private Map<Integer, Boolean> selectionMap;
	/**
	 * Starts true and is updated by onStateResult. It decides whether a search shows progress with
	 * a timeout, or sends type 0x10 and shows a not-connected alert.
	 */
	private boolean connected = true;
	private ArrayList<RecordInfo> records;
	private ProgressDialog loadingDialog;
	/**
	 * Holds 0x01, 0x02 or 0x03 for list positions 0, 1 and 2, and is passed into the record
	 * payload.
	 */
	private byte searchType = 0x01;
	private KeyBean key;
	private BleConnection bleManager;
	/**
	 * Set when the detail screen is opened so onPause cancels the pending timeout; onResume clears
	 * it.
	 */
	private boolean navigatingToDetail = false;
	/**
	 * Set by timeoutTask so onRecordsReceived drops a reply that arrives after the timeout; each
	 * new search resets it.
	 */
	private boolean searchTimedOut = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message dismisses the loading dialog and cancels the search's timeout first,
			// including suppressed results that return before any dialog is shown.
			loadingDialog.dismiss();
			handler.removeCallbacks(timeoutTask);
			switch (msg.what) {
			case 104: // record search failed
				// The dialog and timeout were already cleared above, so a suppressed result just
				// ends here without an alert.
				if (CommandFactory.isResultSuppressed()) {
					return;
				}
				new AlertDialog.Builder(RecordActivity.this).setTitle(R.string.common_msg_title)
						.setMessage(R.string.seach_failed).setCancelable(true)
						.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).show();
				break;
			case 105: // record search succeeded
				if (CommandFactory.isResultSuppressed()) {
					return;
				}
				// records was replaced by the response list in onRecordsReceived, so an empty
				// reply shows the no-record alert instead of an empty detail screen.
				if (records.size() == 0) {
					new AlertDialog.Builder(RecordActivity.this).setTitle(R.string.common_msg_title)
							.setMessage(R.string.no_record).setCancelable(true)
							.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}).show();
				} else {
					navigatingToDetail = true;
					Intent intent = new Intent();
					intent.setClass(RecordActivity.this, RecordDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("recordInfo", records);
					bundle.putParcelable("key", key);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				break;
			default:
				break;
			}
		}
	};

	class ViewHolder {
		TextView label;
		ImageView icon;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (navigatingToDetail) {
			handler.removeCallbacks(timeoutTask);
		}
	}

	@Override
	protected void onDestroy() {
		Logger.debug("RecordActivity", "onDestroy");
		sendQuitAdminCommand(key.getAddress());
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.record);
		BleUtils.setStatusBarColor(this, R.color.color_white);
		loadKeyFromIntent();
		initViews();
	}

	/**
	 * bleManager is fetched only when the intent carries a key. The later methods use both without
	 * null checks.
	 */
	private void loadKeyFromIntent() {
		if (getIntent() != null) {
			key = getIntent().getParcelableExtra("key");
			if (key != null) {
				bleManager = Ble4thApplication.getInstance().getBleManager();
			}
		}
	}

	/**
	 * Builds command 34 with a payload made from lockType and the card id of the database entry
	 * for the key's MAC, so that entry must exist. An enabled key queues the packet with type 14
	 * and status 34; otherwise the raw bytes are sent directly.
	 */
	private void sendLockCommand(byte lockType) {
		EncryptCommand recordCmd = new EncryptCommand(this, 34, key.getAddress());
		recordCmd.setName(key.getAddress());
		recordCmd.setPayload(CommandFactory.createRecordPayload(this, lockType, DeviceDatabase.getInstance().findByMacAddress(key.getAddress()).getCardId()));
		if (key.isEnabled()) {
			recordCmd.setConnected(true);
			recordCmd.setType((byte) 14);
			recordCmd.setStatus((byte) 34);
			bleManager.queuePacket(recordCmd);
		} else {
			recordCmd.setConnected(false);
			bleManager.sendBytes(recordCmd.toBytes());
		}
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		searchListView = (ListView) findViewById(R.id.record_searching_listview);
		searchButton = (Button) findViewById(R.id.record_searching_button);
		searchButton.setOnClickListener(this);
		searchOptions = getResources().getStringArray(R.array.record_search);
		searchItems = new ArrayList<>();
		// Only the first three entries of the string array are shown, so the array needs at least
		// three items; their order matches the searchType mapping in the click listener.
		for (int i = 0; i < 3; i++) {
			searchItems.add(searchOptions[i]);
		}

		// handler and timeoutTask dereference loadingDialog, so it must exist before any search
		// starts.
		loadingDialog = new ProgressDialog(this);
		records = new ArrayList<>();
		setupSearchList();
	}

	@SuppressLint("UseSparseArrays")
	private void setupSearchList() {
		if (searchItems != null) {
			if (searchItems.size() == 0)
				return;
			if (selectionMap != null) {
				selectionMap = null;
			}
			selectionMap = new HashMap<>();
			for (int i = 0; i < searchItems.size(); i++) {
				selectionMap.put(i, false);
			}
			// Position 0 starts selected, which matches the initial searchType of 0x01.
			selectionMap.put(0, true);
			final RecordListAdapter adapter = new RecordListAdapter(this, searchItems);
			searchListView.setAdapter(adapter);
			searchListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			adapter.notifyDataSetChanged();
			searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Logger.info("map", searchItems.get(position).toString());
					// Clears every entry and then marks the tapped one. For example, tapping
					// position 2 gives {0:false, 1:false, 2:true} and searchType 0x03.
					for (Integer v : selectionMap.keySet()) {
						selectionMap.put(v, false);
					}
					selectionMap.put(position, true);
					adapter.notifyDataSetChanged();
					switch (position) {
					case 1:
						searchType = 0x02;
						break;
					case 2:
						searchType = 0x03;
						break;
					default:
						searchType = 0x01;
						break;
					}
				}

			});
		}
	}

	@Override
	public void onRecordsReceived(int responseState, ArrayList<RecordInfo> records) {
		super.onRecordsReceived(responseState, records);

		if (searchTimedOut) {
			return;
		}

		Message resultMsg = new Message();
		if (responseState == 202) {
			resultMsg.what = 105;
			this.records = records;
		} else if (responseState == 404) {
			Logger.debug("RecordActivity", "record failed");
			resultMsg.what = 104;
		}
		handler.sendMessage(resultMsg);
	}

	@Override
	public void sendQuitAdminCommand(String address) {
		EncryptCommand cmd = new EncryptCommand(this, 76, address);

		if (this.key.isEnabled()) {
			cmd.setConnected(true);
			cmd.setType((byte) 14);
			cmd.setStatus((byte) 76);
		}
		cmd.setName(address);
		cmd.setPayload(CommandFactory.buildQuitAdmin());
		bleManager.queuePacket(cmd);
	}

	@Override
	protected void handleUserManagerIntent(Intent intent) {
		super.handleUserManagerIntent(intent);
		loadingDialog.dismiss();
		handler.removeCallbacks(timeoutTask);
		if (intent.hasExtra("quit_manager") && intent.getBooleanExtra("quit_manager", false)) {
			this.finish();
		} else {
			if (!RecordDetailActivity.closedByUser) {
				@SuppressWarnings("unchecked")
                ArrayList<RecordInfo> recordInfoArrayList = (ArrayList<RecordInfo>) intent
						.getSerializableExtra("response_data");
				Intent intent2 = new Intent();
				intent2.setClass(this, RecordDetailActivity.class);
				intent2.putExtra("key", key);
				Bundle bundle = new Bundle();
				bundle.putSerializable("recordInfo", recordInfoArrayList);
				intent2.putExtras(bundle);
				startActivityForResult(intent2, 200);
			}
		}
	}

	@Override
	public void onStateResult(int resultCode) {
		super.onStateResult(resultCode);
		switch (resultCode) {
		case 2: // connected
			connected = true;
			break;
		case 4: // disconnected
			connected = false;
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 200 && resultCode == RESULT_OK) {
			this.finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Prompts for Bluetooth whenever the screen returns while the link is down. It then clears
		// navigatingToDetail so a later pause does not cancel a new search's timeout.
		if (!bleManager.isConnected()) {
			Ble4thApplication.getInstance().showBluetoothDialog(this);
		}
		navigatingToDetail = false;
	}

	@Override
	public void onClick(View v) {
		// Ignores taps that come too quickly after the previous one, so two queries and two
		// timeouts cannot be started at once.
		if (BleUtils.isRapidTap()) {
			return;
		}
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.record_searching_button:
			// Both flags and the records are reset per search, so one search's timeout, close or
			// records do not block the next.
			searchTimedOut = false;
			RecordDetailActivity.closedByUser = false;
			records = new ArrayList<>();
			if (connected) {
				if (!loadingDialog.isShowing()) {
					loadingDialog.show();
				}
				loadingDialog.showProgress();
				loadingDialog.setCancelable(false);

				sendLockCommand(searchType);
				// Gives the reply 15000 ms before timeoutTask runs. Any handler message removes
				// this callback.
				handler.postDelayed(timeoutTask, 15000);
			} else {
				sendLockCommand((byte) 0x10);
				new AlertDialog.Builder(this).setTitle(R.string.common_msg_title).setMessage(R.string.no_connect)
						.setCancelable(true).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).show();
			}
			break;
		default:
			break;
		}

	}

	// Runs when no response arrived in time; opens an empty detail view if nothing was found
	Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			// Acts only while the dialog is still showing, that is when no handler message has
			// arrived yet. searchTimedOut is set before navigating so a later reply is ignored.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
				searchTimedOut = true;
				if (records != null && records.size() == 0) {
					if (!RecordDetailActivity.closedByUser) {
						navigatingToDetail = true;
						records = new ArrayList<>();
						Intent intent = new Intent();
						intent.setClass(RecordActivity.this, RecordDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("recordInfo", records);
						bundle.putParcelable("key", key);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			}
		}
	};

	/**
	 * Shows the search option labels and draws the check icon from the outer selectionMap, so
	 * notifyDataSetChanged after a selection change redraws it.
	 */
	class RecordListAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private ArrayList<String> items;

		public RecordListAdapter(Context context, ArrayList<String> items) {
			this.context = context;
			this.items = items;
			this.init();
		}

		void init() {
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
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.record_list_item, null);
				holder = new ViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.record_searching_list_text);
				holder.icon = (ImageView) convertView.findViewById(R.id.record_searching_list_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.label.setText(items.get(position).toString());
			// Recycled rows may still carry an earlier check mark, so the icon is cleared before
			// the selected row's icon is set.
			holder.icon.setImageBitmap(null);
			if (selectionMap.get(position)) {
				holder.icon.setImageResource(R.drawable.common_body_list_ok_n);
			}

			return convertView;
		}
	}

}
