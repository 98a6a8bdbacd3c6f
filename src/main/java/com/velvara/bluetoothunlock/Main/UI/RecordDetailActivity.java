/*
 * Shows a lock's event records in a list with four filter tabs (all, alarm, ring, door-open) and
 * merges in records that arrive later. Records come from the starting intent, from
 * onRecordsReceived and from handleUserManagerIntent. Each path replaces or extends recordList,
 * filters it by the current filterId and hands the result to the nested RecordAdapter, which turns
 * each record's type code into a label, an icon and detail text. filterId is the shared state:
 * onClick sets it and updateFilter repaints the tabs, and later data goes through filterRecords so
 * the chosen tab still applies. Pulling up on the list waits 1.5 s and queues a record request on
 * the BLE connection.
 */
package com.velvara.bluetoothunlock.Main.UI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.Beans.RecordInfo;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Main.command.EncryptCommand;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.Logger;
import com.velvara.bluetoothunlock.Widget.RefreshLayout;

import java.util.ArrayList;

public class RecordDetailActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG=RecordDetailActivity.class.getSimpleName();
	private KeyBean key;
	private com.velvara.bluetoothunlock.Manager.ble.BleConnection bleManager;
	private boolean loadingMore = false;
	private RefreshLayout refreshLayout;
	private ListView listView;
	private RecordAdapter adapter;
	private View footerView;
	private TextView allTab, alarmTab, ringTab, openDoorTab, emptyView;
	private int commandCode = 0;
	private ArrayList<RecordInfo> recordList;
	private boolean recordEnd = false;
	/**
	 * Id of the selected tab, starting at "all". filterRecords reads it, so data that arrives
	 * later is shown under the tab the user last picked.
	 */
	private int filterId= R.id.record_all;
	/**
	 * Static, so other classes can read it. It is reset to false in initData and set to true when
	 * the user leaves by the back button or the back key.
	 */
	public static boolean closedByUser;
	/**
	 * The "all" case and unknown ids return the argument itself, not a copy, so the adapter then
	 * shares that list. The filtering cases loop over the field recordList rather than the
	 * argument; both call sites pass recordList, so the two are the same list.
	 */
	private ArrayList<RecordInfo> filterRecords(ArrayList<RecordInfo> recordInfo){
		ArrayList<RecordInfo> filteredRecords = new ArrayList<>();
		switch (filterId){
			case R.id.record_all:
				return recordInfo;
			case R.id.record_alarm:
				for (int i =0;i<recordList.size();i++){
					// The mask keeps only the low 8 bits. A type that came from a signed byte,
					// such as -128, then compares as 0x80.
					int type = 0xff & recordList.get(i).getType();
					// Alarm codes run from 0x80 to 0x8c but leave out 0x84, the ring code. So 0x85
					// passes, while 0x84 and 0x8d do not.
					if(type >= 0x80 && type<=0x8c
							&& type != 0x84) filteredRecords.add(recordList.get(i));
				}
				break;
			case R.id.record_ring:
				for (int i =0;i<recordList.size();i++){
					int type = 0xff & recordList.get(i).getType();
					if(type == 0x84) filteredRecords.add(recordList.get(i));
				}
				break;
			case R.id.record_open_door:
				for (int i =0;i<recordList.size();i++){
					// Door-open types 0 to 3 are non-negative, so this test works without the 0xff
					// mask.
					if( (recordList.get(i).getType() ==0 ||  recordList.get(i).getType() ==1 || recordList.get(i).getType() ==2|| recordList.get(i).getType() == 3)) {
						filteredRecords.add(recordList.get(i));
					}
				}
				break;
			default:
				return recordInfo;
		}
		return filteredRecords;
	}
	private void initData() {
		if (getIntent() != null) {
			// bleManager is fetched only when a key came with the intent. requestRecords needs
			// both key and bleManager.
			key = getIntent().getParcelableExtra("key");
			if (key != null) {
				bleManager = Ble4thApplication.getInstance().getBleManager();
			}
		}
		recordList = new ArrayList<>();
		if (getIntent() != null) {
			// The empty list above is replaced by the extra. If the intent carries no
			// "recordInfo", recordList becomes null, and the null checks in initViews and getCount
			// cover that case.
			recordList = (ArrayList<RecordInfo>) getIntent().getExtras().getSerializable("recordInfo");
		}
		closedByUser=false;
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initViews() {
		ImageView backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
       listView = (ListView) findViewById(R.id.record_lv);
		allTab = (TextView) findViewById(R.id.record_all);
		alarmTab = (TextView) findViewById(R.id.record_alarm);
		ringTab = (TextView) findViewById(R.id.record_ring);
		openDoorTab = (TextView) findViewById(R.id.record_open_door);
		emptyView = (TextView) findViewById(R.id.error_no_record);
		allTab.setOnClickListener(this);
		alarmTab.setOnClickListener(this);
		ringTab.setOnClickListener(this);
		openDoorTab.setOnClickListener(this);

		// The adapter holds the same list object as recordList, not a copy.
		adapter = new RecordAdapter(recordList);
		listView.setAdapter(adapter);
		// This must run after setAdapter, because measureListHeight reads the adapter back from
		// the list view.
		ViewGroup.LayoutParams params = measureListHeight(listView);
		listView.setLayoutParams(params);
		adapter.notifyDataSetChanged();
		if (recordList == null || recordList.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}else {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
		// Inflated once, so that onRecordsReceived and handleUserManagerIntent can remove this
		// same instance.
		footerView = LayoutInflater.from(this).inflate(R.layout.item_footer, null, false);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pulling down only stops the spinner. Nothing is reloaded.
				refreshLayout.setRefreshing(false);
			}
		});
		refreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {
			@Override
			public void onLoad() {
				// After 1500 ms the request is queued and the loading indicator is cleared right
				// away. It does not wait for the records to arrive.
				refreshLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadingMore = false;
						requestRecords();
						refreshLayout.setLoading(false);
					}
				}, 1500);
			}
		});
	}


	/**
	 * Builds an encrypted command with code 35 for the key's address. When the key is enabled, the
	 * command is marked connected with type 0x0e and status 35. The payload is built from the same
	 * code, and the command is queued on bleManager. The records come back later through
	 * onRecordsReceived or handleUserManagerIntent.
	 */
	private void requestRecords(){
		commandCode = 43;
		EncryptCommand command = new EncryptCommand(this, 35, key.getAddress());
				if(key.isEnabled()){
					command.setConnected(true);
					command.setType((byte) 0x0e);
					command.setStatus((byte) 35);
				}
				command.setName(key.getAddress());
				command.setPayload(CommandFactory.buildSimplePayload((byte) 35));
		bleManager.queuePacket(command);
	}

	/**
	 * Caches a row's text views in its tag, so a recycled row skips the findViewById lookups.
	 */
	class ViewHolder{
        TextView dateView, timeView,typeView, detailView, descView;
    }
    /**
     * Keeps a reference to the list it is given; setRecords and setRecordsAt swap that reference
     * and redraw.
     */
    class RecordAdapter extends BaseAdapter{
        private ArrayList<RecordInfo> records = new ArrayList<>();
        public RecordAdapter(ArrayList<RecordInfo> records){
            this.records = records;
        }
        public void setRecords(ArrayList<RecordInfo> records){
            this.records = records;
            notifyDataSetChanged();
        }

		public void setRecordsAt(ArrayList<RecordInfo> mRecords, int position){
			this.records = mRecords;
			// Sets the selection before the redraw. The position passed in is an index in the
			// whole record list, not in the filtered one.
			listView.setSelection(position);
			notifyDataSetChanged();
		}
        @Override
        public int getCount() {
        	// A null list gives zero rows, for example when the intent carried no records.
        	if(records == null){
        		return 0;
			}
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(RecordDetailActivity.this).inflate(R.layout.item_record_layout, null);
                viewHolder = new ViewHolder();
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.date_tv);
                viewHolder.timeView = (TextView) convertView.findViewById(R.id.time_tv);
				viewHolder.typeView=(TextView) convertView.findViewById(R.id.record_type);
                viewHolder.detailView = (TextView) convertView.findViewById(R.id.detail_tv);
                viewHolder.descView = (TextView) convertView.findViewById(R.id.temp_descript);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }
            String dateTime = records.get(position).getDate();
            // The date string must be at least 19 characters long. The first 10 characters are
            // taken as the date and characters 11 to 18 as the time; the character at index 10 is
            // skipped as a separator. A shorter string throws StringIndexOutOfBoundsException.
            String date = dateTime.substring(0, 10);
            String time = dateTime.substring(11, 19);
            viewHolder.timeView.setText(time);
            viewHolder.dateView.setText(date);
            String unLockID = records.get(position).getUnLockID();
			String recordName = records.get(position).getRecordName();
			// The literal text "null" is treated as no name, so the word itself is never shown.
			if (recordName==null||recordName.equals("null")){
				recordName="";
			}
            int type = records.get(position).getType();
			Drawable keyIcon=getResources().getDrawable(R.drawable.common_search_unlock_n);
			Drawable alarmIcon=getResources().getDrawable(R.drawable.common_search_alarm_n);
			Drawable ringIcon=getResources().getDrawable(R.drawable.common_search_bell_n);
			// Hidden on every bind, so a recycled row does not keep the descriptor from an earlier
			// password record.
			viewHolder.descView.setVisibility(View.GONE);
            switch (0xff & type) {
                case 0:
                    viewHolder.typeView.setText(R.string.unlock_method_unlock);
                    viewHolder.typeView.setCompoundDrawablesWithIntrinsicBounds(keyIcon, null, null, null);
                    viewHolder.detailView.setText(getResources().getString(R.string.unlock_method_card) + " : " + unLockID+" "+recordName);
                    break;
                case 1:
                    viewHolder.typeView.setText(R.string.unlock_method_unlock);
                    viewHolder.typeView.setCompoundDrawablesWithIntrinsicBounds(keyIcon, null, null, null);
                    viewHolder.detailView.setText(getResources().getString(R.string.unlock_method_password) + " : " + unLockID+" "+recordName);
					try {
						// A password id above 100 shows a descriptor whose index is the tens digit
						// plus one, padded to four digits. For example, 235 has tens digit 3,
						// which gives "0004". A non-numeric id throws; the exception is caught and
						// printed, and the row is shown without a descriptor.
						int pwId = Integer.parseInt(unLockID);
						if(pwId>100){
							viewHolder.descView.setVisibility(View.VISIBLE);
							int day=pwId%10;
							int tens=(pwId/10)%10;
							String index = String.format("%04d", tens+1);
							viewHolder.descView.setText(getString(R.string.temp_password_descriptor,index));
						}
					}catch (Exception e){
						e.printStackTrace();
					}
                    break;
                case 2:
                    viewHolder.typeView.setText(R.string.unlock_method_unlock);
                    viewHolder.typeView.setCompoundDrawablesWithIntrinsicBounds(keyIcon, null, null, null);
                    viewHolder.detailView.setText(getResources().getString(R.string.unlock_method_finger) + " : " + unLockID+" "+recordName);
                    break;
                case 3:
                    viewHolder.typeView.setText(R.string.unlock_method_unlock);
                    viewHolder.typeView.setCompoundDrawablesWithIntrinsicBounds(keyIcon, null, null, null);
                    viewHolder.detailView.setText(getResources().getString(R.string.unlock_method_bluetooth) + " : " + unLockID+" "+recordName);
                    break;
                case 0x84:
                    viewHolder.typeView.setText(R.string.unlock_method_ring);
					viewHolder.typeView.setCompoundDrawablesWithIntrinsicBounds(ringIcon, null, null, null);
					viewHolder.detailView.setText(getResources().getString(R.string.unlock_method_ring));
                    break;
                case 0x80:
                    viewHolder.detailView.setText(R.string.unlock_method_alarm_80);
					viewHolder.typeView.setText(R.string.unlock_method_alarm);
					viewHolder.typeView.setCompoundDrawablesWithIntrinsicBounds(alarmIcon, null, null, null);
                    break;
                case 0x81:
                    viewHolder.detailView.setText(R.string.unlock_method_alarm_81);
					viewHolder.typeView.setText(R.string.unlock_method_alarm);
					viewHolder.typeView.setCompoundDrawablesWithIntrinsicBounds(alarmIcon, null, null, null);
                    break;
                case 0x82:
                    viewHolder.detailView.setText(R.string.unlock_method_alarm_82);
					viewHolder.typeView.setText(R.string.unlock_method_alarm);
					viewHolder.typeView.setCompoundDrawablesWithIntrinsicBounds(alarmIcon, null, null, null);
                    break;
                case 0x83:
                    viewHolder.detailView.setText(R.string.unlock_method_alarm_83);
					viewHolder.typeView.setText(R.string.unlock_method_alarm);
					viewHolder.typeView.setCompoundDrawablesWithIntrinsicBounds(alarmIcon, null, null, null);
                    break;
                case 0x85:
                    viewHolder.detailView.setText(R.string.unlock_method_alarm_85);
					viewHolder.typeView.setText(R.string.unlock_method_alarm);
					viewHolder.typeView.setCompoundDrawablesWithIntrinsicBounds(alarmIcon, null, null, null);
                    break;
                case 0x86:
                    viewHolder.detailView.setText(R.string.unlock_method_alarm_86);
					viewHolder.typeView.setText(R.string.unlock_method_alarm);
					viewHolder.typeView.setCompoundDrawablesWithIntrinsicBounds(alarmIcon, null, null, null);
                    break;
                case 0x87:
                    viewHolder.detailView.setText(R.string.unlock_method_alarm_87);
					viewHolder.typeView.setText(R.string.unlock_method_alarm);
					viewHolder.typeView.setCompoundDrawablesWithIntrinsicBounds(alarmIcon, null, null, null);
                    break;
                // 0x8a and 0x8b share one text. Codes with no case, including 0x88 and 0x89 that
                // the alarm tab still lists, fall to default and get the unlock label and no detail.
                case 0x8a:
                case 0x8b:
                    viewHolder.detailView.setText(R.string.unlock_method_alarm_8a);
					viewHolder.typeView.setText(R.string.unlock_method_alarm);
					viewHolder.typeView.setCompoundDrawablesWithIntrinsicBounds(alarmIcon, null, null, null);
                    break;
                case 0x8c:
                    viewHolder.detailView.setText(R.string.unlock_method_alarm_8c);
					viewHolder.typeView.setText(R.string.unlock_method_alarm);
					viewHolder.typeView.setCompoundDrawablesWithIntrinsicBounds(alarmIcon, null, null, null);
                    break;
                default:
                    viewHolder.typeView.setText(R.string.unlock_method_unlock);
					viewHolder.typeView.setCompoundDrawablesWithIntrinsicBounds(keyIcon, null, null, null);
					viewHolder.detailView.setText("");
					break;
            }
            return convertView;
        }
    }

    /**
     * Underlines the chosen tab with the divider drawable, clears the other three tabs, sets the
     * matching rows and switches between the list and the empty view. Unknown ids change nothing.
     */
    private void updateFilter(int id){
		Drawable divideLine=getResources().getDrawable(R.drawable.divider_white_line);
		divideLine.setBounds(0, 0, divideLine.getMinimumWidth(), divideLine.getMinimumHeight());
		ArrayList<RecordInfo> filterInfos = new ArrayList<>();
		switch (id){
			case R.id.record_all:
				// The "all" tab passes recordList itself, then remeasures and returns early,
				// because it needs no filtering.
				adapter.setRecords(recordList);
				listView.setLayoutParams(measureListHeight(listView));
				allTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, divideLine);
				allTab.setCompoundDrawablePadding(10);
				alarmTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				ringTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				openDoorTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				if(recordList.size() == 0){
					emptyView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}else{
					emptyView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
				return;
			case R.id.record_alarm:
				allTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				alarmTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, divideLine);
				alarmTab.setCompoundDrawablePadding(10);
				ringTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				openDoorTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				// The same rule as in filterRecords. The two copies must be kept in step.
				for (int i =0;i<recordList.size();i++){
					int type = 0xff & recordList.get(i).getType();
					if(type >= 0x80 && type<=0x8c
							&& type != 0x84) filterInfos.add(recordList.get(i));
				}
				if(filterInfos.size() == 0){
					emptyView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}else{
					emptyView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.record_ring:
				allTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				alarmTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				ringTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, divideLine);
				ringTab.setCompoundDrawablePadding(10);
				openDoorTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				for (int i =0;i<recordList.size();i++){
					int type = 0xff & recordList.get(i).getType();
					if(type == 0x84) filterInfos.add(recordList.get(i));
				}
				if(filterInfos.size() == 0){
					emptyView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}else{
					emptyView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.record_open_door:
				allTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				alarmTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				ringTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				openDoorTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, divideLine);
				openDoorTab.setCompoundDrawablePadding(10);
				for (int i =0;i<recordList.size();i++){
					if( (recordList.get(i).getType() ==0 ||  recordList.get(i).getType() ==1 || recordList.get(i).getType() ==2|| recordList.get(i).getType() == 3)) {
						filterInfos.add(recordList.get(i));
					}
				}
				if(filterInfos.size() == 0){
					emptyView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}else{
					emptyView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
				break;
				default:
					return;
		}
		// Rows are set before measuring, because measureListHeight measures whatever rows the
		// adapter holds at that moment.
		adapter.setRecords(filterInfos);
		listView.setLayoutParams(measureListHeight(listView));
	}

	/**
	 * Builds every row fresh, with no view to recycle, and measures it with no size limit. The
	 * heights are added up, plus one divider between each pair of rows. For example, 3 rows of 100
	 * px with a 2 px divider give 300 + 2 × 2 = 304. The list's own params object is changed in
	 * place, so callers still call setLayoutParams to trigger a new layout.
	 */
	public ViewGroup.LayoutParams measureListHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int totalHeight=0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
		return params;
	}

	/**
	 * Removes the loading footer first. A null list is then ignored. Code 202 replaces the whole
	 * list, shows it under the current tab and scrolls to the old size. Code 404 is only logged.
	 */
	@Override
	public void onRecordsReceived(int resultCode, ArrayList<RecordInfo> recordInfo) {
		super.onRecordsReceived(resultCode, recordInfo);
		Logger.log(TAG,"getRecordResult recordInfo size: "+(recordInfo == null ? 0 : recordInfo.size()));
		if(listView.getFooterViewsCount()>0)
		listView.removeFooterView(footerView);
		if(recordInfo == null){
			return;
		}
		if(resultCode == 202){
			// The old total count becomes the scroll target. For example, with 20 records before,
			// the list jumps to position 20. This counts all records, whatever tab is selected.
			int count = recordList.size();
			recordList = recordInfo;
			adapter.setRecordsAt(filterRecords(recordList),count);
			return;
		}else if(resultCode == 404){
			Logger.log(TAG,"record failed");
		}
	}
	@Override
	protected void handleUserManagerIntent(Intent intent) {
		super.handleUserManagerIntent(intent);
		if(intent.hasExtra("quit_manager")){
			if(intent.getBooleanExtra("quit_manager",false)){
				setResult(Activity.RESULT_OK);
				finish();
				return;
			}
		}
		if(listView.getFooterViewsCount()>0)
		listView.removeFooterView(footerView);
		// Stored from the intent; the extra defaults to false when absent.
		recordEnd = intent.getBooleanExtra("record_end",false);
		int mCount = adapter.getCount();
		int lastVisiblePosition =  listView.getLastVisiblePosition();
		int firstVisiblePosition = listView.getFirstVisiblePosition();
		// The row at the top stays at the top once the merged rows are set.
		int mCurrentPosition = firstVisiblePosition;
		ArrayList<RecordInfo> data = (ArrayList<RecordInfo>) intent.getSerializableExtra("response_data");
		// A null list is only replaced by an empty one. The data in this intent is not merged on
		// that call.
		if(recordList==null){
			recordList=new ArrayList<>();
		}else if(data!=null&&data.size()>0){
			// An incoming record is added only if no stored record has the same date stamp. The
			// list grows as records are added, so a later duplicate within the same batch is also
			// skipped.
			for (RecordInfo info:data){
				boolean flag=false;
				for (int i=0;i<recordList.size();i++){
					if(info.getDateStamp()==recordList.get(i).getDateStamp()){
						flag=true;
					}
				}
				if(!flag){
					recordList.add(info);
				}
			}
		}
		if(recordList!=null&&recordList.size()>0){
			ArrayList<RecordInfo> filterInfos = filterRecords(recordList);
			// The adapter is set on the list again, the filtered rows are given to it, and then
			// the height is fitted. The empty view follows the filtered count, not the full count.
			listView.setAdapter(adapter);
			adapter.setRecords(filterInfos);
			BleUtils.fitListViewHeight(listView);
			emptyView.setVisibility(filterInfos.size() == 0 ? View.VISIBLE : View.GONE);
			listView.setVisibility(filterInfos.size() == 0 ? View.GONE : View.VISIBLE);
			listView.setSelection(mCurrentPosition );
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		closedByUser=true;
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_record_list);
		BleUtils.setStatusBarColor(this,R.color.green_text);
		initData();
		initViews();

	}
	@Override
	public void onClick(View view) {
		// Clicks that come too fast after the previous one are dropped.
		if(BleUtils.isRapidClick()){
			return;
		}
		switch (view.getId()){

			case R.id.back:
				closedByUser=true;
				// After finish(), the method goes on to the second switch, which ignores the back
				// id.
				finish();
				break;
		}

		int filterId = view.getId();
		switch (filterId){
			case R.id.record_all:
			case R.id.record_alarm:
			case R.id.record_ring:
			case R.id.record_open_door:
				this.filterId = filterId;
				updateFilter(filterId);
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
