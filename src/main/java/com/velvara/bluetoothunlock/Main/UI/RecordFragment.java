/*
 * Fragment that inflates the record layout, looks up its card and list views, and on every resume
 * asks the application to show a Bluetooth dialog while the shared BLE connection is not
 * connected. Its callback methods do nothing on state changes and accept every message.
 */
package com.velvara.bluetoothunlock.Main.UI;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velvara.bluetoothunlock.Base.BaseFragment;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Main.callback.Callback;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;

public class RecordFragment extends BaseFragment implements View.OnClickListener,Callback {
    private static final String TAG = RecordFragment.class.getSimpleName();
    private com.velvara.bluetoothunlock.Manager.ble.BleConnection bleManager;
    private String type;
    private static String ARG_TYPE_KEY = "ARG_TYPE";

    private Handler handler;
    private CardView recordCard;
    private ListView listView;

   /**
    * The handler is bound to the main looper, so anything posted to it runs on the UI thread
    * whichever thread creates the fragment.
    */
   public RecordFragment(){
       handler = new Handler(Looper.getMainLooper());
   }


    @Override
    public void onClick(View v) {
        // Clicks that come too fast after the previous one are dropped.
        if(BleUtils.isRapidClick()){
            return;
        }
        v.getId();
    }

    private void initView(View rootView){
        findViews(rootView);
    }

    private void findViews(View rootView){
        recordCard = (CardView) rootView.findViewById(R.id.recordCardView);
        listView = (ListView)rootView.findViewById(R.id.record_lv);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get model type from bundle
       if(getArguments()!=null) {
           type = getArguments().getString(ARG_TYPE_KEY);
       }

        // get ble manager
        bleManager = Ble4thApplication.getInstance().getBleManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_record, container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 检查蓝牙是否已连接
        if(!bleManager.isConnected()) {
            Ble4thApplication.getInstance().
                    showBluetoothDialog(getActivity());
        }
    }

    @Override
    public void onStateChanged(boolean enabled) {

    }

    @Override
    public boolean verify(String message) {
        return true;
    }
}
