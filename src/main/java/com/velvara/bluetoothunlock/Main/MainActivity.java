/*
 * Main screen of the lock app. It loads stored devices from DeviceDatabase, orders them by keySort
 * and shows one key page per device in a ViewPager, with a title strip and a dot indicator above
 * it. When no devices are stored it shows an add-door layout instead. The pager, title strip, dot
 * indicator and shake tip all read the keyBeans list; rebuildKeyList and rebuildKeyListAt refill
 * it in place, and selectPage then lays out the dots and recreates them if needed. Page fragments
 * are looked up by pager tag and receive BLE open, timeout and error broadcasts, plus shakes from
 * an accelerometer listener registered in onResume and removed in onStop. Results from the add,
 * key, settings and gesture screens rebuild the list, setting skipDecryptCheck so the gesture gate
 * does not fire again.
 */
package com.velvara.bluetoothunlock.Main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Door.AddDoorActivity;
import com.velvara.bluetoothunlock.Main.Adpaters.KeyListAdapter;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.callback.Callback;
import com.velvara.bluetoothunlock.Main.callback.ShakeTriggerable;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.Manager.ble.BleConnection;
import com.velvara.bluetoothunlock.Manager.ble.IntentHandler;
import com.velvara.bluetoothunlock.Manager.bluetooth.BluetoothLockManager;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Setting.Security.Gesture.VerifyGestureActivity;
import com.velvara.bluetoothunlock.Setting.SettingActivity;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.ForegroundHandler;
import com.velvara.bluetoothunlock.Utils.Logger;
import com.velvara.bluetoothunlock.Widget.DataIntegrityDialog;
import com.velvara.bluetoothunlock.Widget.DepthPageTransformer;
import com.velvara.bluetoothunlock.Widget.DeviceSizeExceptionDialog;
import com.velvara.bluetoothunlock.Widget.MessageDialog;
import com.velvara.bluetoothunlock.Widget.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

/**
 * 应用程序主页面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, KeyFragment.KeyActionListener, IntentHandler, ForegroundHandler {

	private Toolbar headerToolbar = null;
	private MagicIndicator magicIndicator;
	private ViewPager keyViewPager = null;
	private LinearLayout dotViewGroup = null;

	private TextView addDoorLockView = null;
	private LinearLayout hasDeviceLayout = null; // 有设备
	private ImageView settingMenuHasView = null; // 设置
	private ImageView addMenuHasView = null; // 添加
	private ImageView settingMenuNoView = null; // 设置
	private ImageView addMenuNoView = null; // 添加
	private LinearLayout noDeviceLayout = null; // 没有设备

	/**
	 * Kept in a field so the dialog's own sure listener can dismiss it; a new dialog replaces it
	 * on each integrity failure.
	 */
	DataIntegrityDialog integrityDialog;

	// 设备列表
	private ArrayList<KeyBean> keyBeans = new ArrayList<KeyBean>();
	/**
	 * Recreated on each rebuild; the pager is given a fresh adapter rather than updating the old
	 * one in place.
	 */
	private KeyListAdapter keyListAdapter;
	private TextView shakeTipView;
	/**
	 * Dot indicator under the pager. It stays null until the first non-empty load, and selectPage
	 * replaces it whenever the dot group has no children. onStatusChanged and onClick pass -2 to
	 * its onPageSelected, and the current index is passed to restore it.
	 */
	private ViewPagerIndicator pagerIndicator;
	private SensorManager sensorManager;
	private Vibrator vibrator;
	private SensorEventListener shakeListener;
	/**
	 * Cleared for 4 seconds after a shake opens a lock, so one shake gesture, which fires many
	 * sensor events, opens at most once; resetShakeTask sets it back.
	 */
	private boolean shakeEnabled = true;

	private Runnable resetShakeTask = new Runnable() {
		public void run() {
			shakeEnabled = true;
		}
	};
	/**
	 * Created while the activity is constructed, so it posts to the main thread; it runs the shake
	 * cooldown, the tip update and the no-device switch.
	 */
	private Handler handler = new Handler();
	/**
	 * Set by onActivityResult before it reloads, so returning from gesture verification, settings
	 * or adding a door does not run the decrypt gate again; checkDecryptGate clears it after one
	 * call.
	 */
	private boolean skipDecryptCheck = false;
	/**
	 * Guards the runnable posted by selectPage: when several are queued before any runs, only the
	 * first queued one applies.
	 */
	private boolean indicatorPositioned = false;

	/**
	 * Builds the tag under which the page fragment at index is looked up, in the form
	 * FragmentPagerAdapter uses by default; viewId must be the pager's id.
	 */
	private String fragmentTag(int viewId, int index) {
		return "android:switcher:" + viewId + ":" + index;
	}
	/**
	 * True unless the database reports stored devices while the list read from it is null or
	 * empty. Example: a count of 2 with an empty list returns false, and a count of 0 returns true
	 * whatever the list holds.
	 */
	private boolean isDeviceListValid(List<DeviceBean> devices) {
		int dbCount = DeviceDatabase.getInstance().getDeviceCount();
		return dbCount <= 0 || (devices != null && devices.size() != 0);
	}

	private void bindViews() {
		headerToolbar = (Toolbar) findViewById(R.id.header_key);
		magicIndicator = (MagicIndicator) findViewById(R.id.magic_indicator1);
		keyViewPager = (ViewPager) findViewById(R.id.key_list);
		dotViewGroup = (LinearLayout) findViewById(R.id.dot_view_group);
		addDoorLockView = (TextView) findViewById(R.id.add_door_lock);
		hasDeviceLayout = (LinearLayout) findViewById(R.id.main_has_device);
		settingMenuHasView = (ImageView) findViewById(R.id.setting_menu_has);
		addMenuHasView = (ImageView) findViewById(R.id.add_menu_has);
		settingMenuNoView = (ImageView) findViewById(R.id.setting_menu_no);
		addMenuNoView = (ImageView) findViewById(R.id.add_menu_no);
		noDeviceLayout = (LinearLayout) findViewById(R.id.main_no_device);
		shakeTipView = (TextView) findViewById(R.id.shake_tip);

		addDoorLockView.setOnClickListener(this);
		settingMenuHasView.setOnClickListener(this);
		addMenuHasView.setOnClickListener(this);
		settingMenuNoView.setOnClickListener(this);
		addMenuNoView.setOnClickListener(this);
		addMenuHasView.setOnClickListener(this);
	}

	/**
	 * Shows a one-button notice after loadDevices has wiped inconsistent device data.
	 */
	private void showIntegrityTips() {
		integrityDialog = new DataIntegrityDialog(this, getString(R.string.data_integrity_tips));
		integrityDialog.setSureListener(new MessageDialog.OnSureListener() {
			@Override
			public void onSure() {
				integrityDialog.dismiss();
			}
		});
		integrityDialog.show();
	}

	/**
	 * Full reload, run from onCreate and from results 12, 203 and 204. It validates the stored
	 * devices, picks the empty or key-list layout, selects page 0 with a fresh dot indicator, and
	 * finally runs the decrypt gate unless the launching intent's action is
	 * no_need_to_decrypt_app.
	 */
	private void loadDevices() {
		ArrayList<DeviceBean> deviceList = DeviceDatabase.getInstance().getAllDevices();
		// A count/list mismatch wipes the stored devices and the app uid, then tells the user. The
		// size check below still uses the list read before the wipe.
		if (!isDeviceListValid(deviceList)) {
			DeviceDatabase.getInstance().clearDevices();
			BleUtils.clearAppUid(this);
			showIntegrityTips();
		}
		// An empty list shows the add-door layout and leaves the pager, indicator and BLE session
		// untouched.
		if (deviceList.size() == 0) {
			noDeviceLayout.setVisibility(View.VISIBLE);
			hasDeviceLayout.setVisibility(View.GONE);
		} else {
			// rebuildKeyList empties the dot group, so a new indicator is built here with one dot
			// per key before page 0 is selected.
			rebuildKeyList();
			if (keyBeans != null & keyBeans.size() > 0) {
				pagerIndicator = new ViewPagerIndicator(this, keyViewPager, dotViewGroup, keyBeans.size());
				pagerIndicator.onPageSelected(0);
				keyViewPager.addOnPageChangeListener(pagerIndicator);
				keyViewPager.setCurrentItem(0);
			}

			Logger.log("MainActivity", "mKeyViewPager.getCurrentItem() = " + keyViewPager.getCurrentItem());
			// The work selectPage posts runs after layout; since dots already exist here, it only
			// positions them and reselects the page.
			selectPage(keyViewPager.getCurrentItem());
			BluetoothLockManager.getInstance();
			bleSession = Ble4thApplication.getInstance().getBleManager();
		}
		if (!"no_need_to_decrypt_app".equals(getIntent().getAction())) {
			checkDecryptGate();
		}
	}

	/**
	 * Handles key_error 2 broadcasts. It acts only on command bytes 17 and 32: the current page
	 * fragment disables the lock whose address arrived in return_data, and a failure toast is
	 * shown. Any other command, including the default -1 when the extra is absent, is ignored.
	 */
	private void handleOpenDoorError(Intent request) {
		byte cmd = request.getByteExtra("command", (byte) -1);
		if (cmd == 17 || cmd == 32) {
			String keyBlueAddr = request.getStringExtra("return_data");
			Fragment keyFrag = getSupportFragmentManager().findFragmentByTag(fragmentTag(keyViewPager.getId(), keyViewPager.getCurrentItem()));
			if (keyFrag != null && keyFrag instanceof KeyFragment) {
				((KeyFragment) keyFrag).disableLock(keyBlueAddr);
			}
			Toast.makeText(this, R.string.error_open_door_fail, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Gesture gate run at the end of loadDevices. On the first launch (FIRST_OPEN absent or true)
	 * it shows the application's gesture dialog and stores FIRST_OPEN=false with commit, which
	 * writes synchronously, so later launches skip this branch.
	 */
	private void checkDecryptGate() {
		if (!skipDecryptCheck) {
			SharedPreferences gate = this.getSharedPreferences("DECRYPT_APP", MODE_PRIVATE);
			if (gate == null || gate.getBoolean("FIRST_OPEN", true)) {
				Ble4thApplication.getInstance().showGestureDialog(this);
				SharedPreferences.Editor editor = gate.edit();
				editor.putBoolean("FIRST_OPEN", false);
				editor.commit();
			} else if (CommandFactory.isDefaultKeyEnabled(this) && !gate.getString("GP_PWD", "").equals("")) {
				// Reached only when the default-key setting is on and a gesture password GP_PWD is
				// stored. The result returns as request 203, which sets skipDecryptCheck before
				// reloading so the verify screen is not launched again.
				Intent gesture = new Intent(this, VerifyGestureActivity.class);
				gesture.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(gesture, 203);
			}
		}
		// Reset even when the check was skipped, so a skip covers exactly one call. Flags set on
		// results 201 and 202, which do not reach here, stay set until the next call.
		skipDecryptCheck = false;
	}

	/**
	 * Refills keyBeans in place, which matters because the navigator adapter below and
	 * updateTipForPosition read that field at call time. It leaves the page choice to the pager
	 * and clears the dot group, which tells selectPage to build a new dot indicator.
	 */
	private void rebuildKeyList() {
		keyBeans.clear();
		noDeviceLayout.setVisibility(View.GONE);
		hasDeviceLayout.setVisibility(View.VISIBLE);

		ArrayList<DeviceBean> deviceList = DeviceDatabase.getInstance().getAllDevices();
		// Sorts by ascending keySort. Collections.sort is stable, so devices with equal keySort
		// keep their database order; for example, sorts 3, 1, 1 become 1, 1, 3.
		Collections.sort(deviceList, new Comparator() {
			@Override
			public int compare(Object left, Object right) {
				return compareDevices((DeviceBean) left, (DeviceBean) right);
			}
			private int compareDevices(DeviceBean left, DeviceBean right) {
				if (left.getKeySort() < right.getKeySort()) return -1;
				if (left.getKeySort() == right.getKeySort()) return 0;
				return 1;
			}
		});
		KeyBean keyBean = new KeyBean();
		for (DeviceBean device : deviceList) {
			keyBean = new KeyBean();
			keyBean.setKeyId(device.getType());
			keyBean.setName(device.getLockName());
			keyBean.setAddress(device.getMacAddress());
			// Every new key starts with signal 0 and key code "1"; enabled mirrors the device's
			// encryption flag, and level mirrors its keySort.
			keyBean.setSignal(0.0f);
			keyBean.setKeyCode("1");
			keyBean.setEnabled(device.isEncryption());
			keyBean.setLevel(device.getKeySort());
			keyBeans.add(keyBean);
		}
		// The adapter is given the pager id, the same id fragmentTag uses for lookups.
		keyListAdapter = new KeyListAdapter(getSupportFragmentManager(), keyBeans, keyViewPager.getId());
		keyViewPager.setAdapter(keyListAdapter);

		CommonNavigator commonNavigator = new CommonNavigator(this);
		// Title strip with one white title per key name; tapping a title moves the pager to that
		// index.
		commonNavigator.setAdapter(new CommonNavigatorAdapter() {
			@Override
			public int getCount() {
				if (keyBeans == null)
					return 0;
				return keyBeans.size();
			}

			@Override
			public IPagerIndicator getIndicator(Context context) {
				LinePagerIndicator indicator = new LinePagerIndicator(context);
				indicator.setMode(1);
				indicator.setYOffset(UIUtil.dip2px(context, 3.0));
				indicator.setColors(Color.WHITE);
				return indicator;
			}

			@Override
			public IPagerTitleView getTitleView(Context context, final int index) {
				SimplePagerTitleView titleView = new SimplePagerTitleView(context);
				titleView.setText(keyBeans.get(index).getName());
				titleView.setNormalColor(Color.WHITE);
				titleView.setSelectedColor(Color.WHITE);
				titleView.setTextSize(16.0f);
				titleView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						keyViewPager.setCurrentItem(index);
					}
				});
				return titleView;
			}
		});
		magicIndicator.setNavigator(commonNavigator);
		// Registers a listener that keeps the title strip and ViewPagerIndicator.currentPage in
		// step with the pager.
		IndicatorBinder.bindIndicator(magicIndicator, keyViewPager);
		keyViewPager.setPageTransformer(true, new DepthPageTransformer());
		keyListAdapter.notifyDataSetChanged();
		// Dots are removed last, so selectPage finds an empty group and recreates the indicator
		// with the new key count.
		dotViewGroup.removeAllViews();
	}

	/**
	 * Same rebuild as rebuildKeyList, but it resizes the existing dot indicator and moves the
	 * pager to position before notifying the adapter. ViewPager clamps an out-of-range item, so
	 * refreshAfterAdd can pass the old key count.
	 */
	private void rebuildKeyListAt(int position) {
		keyBeans.clear();
		noDeviceLayout.setVisibility(View.GONE);
		hasDeviceLayout.setVisibility(View.VISIBLE);

		ArrayList<DeviceBean> deviceList = DeviceDatabase.getInstance().getAllDevices();
		Collections.sort(deviceList, new Comparator() {
			@Override
			public int compare(Object left, Object right) {
				return compareDevices((DeviceBean) left, (DeviceBean) right);
			}
			private int compareDevices(DeviceBean left, DeviceBean right){
				if (left.getKeySort() < right.getKeySort()) return -1;
				if (left.getKeySort() == right.getKeySort()) return 0;
				return 1;
			}
		});
		KeyBean key = new KeyBean();
		for (DeviceBean device : deviceList) {
			key = new KeyBean();
			key.setKeyId(device.getType());
			key.setName(device.getLockName());
			key.setAddress(device.getMacAddress());
			key.setSignal(0.0f);
			key.setKeyCode("1");
			key.setEnabled(device.isEncryption());
			key.setLevel(device.getKeySort());
			keyBeans.add(key);
		}
		keyListAdapter = new KeyListAdapter(getSupportFragmentManager(), keyBeans, keyViewPager.getId());
		keyViewPager.setAdapter(keyListAdapter);
		if (pagerIndicator != null) {
			pagerIndicator.rebuildDots(keyBeans.size());
		}

		CommonNavigator commonNavigator = new CommonNavigator(this);
		commonNavigator.setAdapter(new CommonNavigatorAdapter() {
			@Override
			public int getCount() {
				if (keyBeans == null)
					return 0;
				return keyBeans.size();
			}

			@Override
			public IPagerIndicator getIndicator(Context context) {
				LinePagerIndicator indicator = new LinePagerIndicator(context);
				indicator.setMode(1);
				indicator.setYOffset(UIUtil.dip2px(context, 3.0));
				indicator.setColors(Color.WHITE);
				return indicator;
			}

			@Override
			public IPagerTitleView getTitleView(Context context, final int index) {
				SimplePagerTitleView titleView = new SimplePagerTitleView(context);
				titleView.setText(keyBeans.get(index).getName());
				titleView.setNormalColor(Color.WHITE);
				titleView.setSelectedColor(Color.WHITE);
				titleView.setTextSize(16.0f);
				titleView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						keyViewPager.setCurrentItem(index);
					}
				});
				return titleView;
			}
		});
		magicIndicator.setNavigator(commonNavigator);
		IndicatorBinder.bindIndicator(magicIndicator, keyViewPager);
		keyViewPager.setPageTransformer(true, new DepthPageTransformer());
		keyViewPager.setCurrentItem(position);
		keyListAdapter.notifyDataSetChanged();
		dotViewGroup.removeAllViews();
	}

	/**
	 * Renumbers keySort in the database so default keys come first and the rest follow, each group
	 * in its sorted order with no gaps. Example: a remote key at 0, a default key at 2 and a
	 * remote key at 5 become default 0, remote 1, remote 2.
	 */
	private void reorderDevices() {
		ArrayList<DeviceBean> deviceList = DeviceDatabase.getInstance().getAllDevices();
		Collections.sort(deviceList, new Comparator() {
			@Override
			public int compare(Object left, Object right) {
				return compareDevices((DeviceBean) left, (DeviceBean) right);
			}
			private int compareDevices(DeviceBean left, DeviceBean right){
				if (left.getKeySort() < right.getKeySort()) return -1;
				if (left.getKeySort() == right.getKeySort()) return 0;
				return 1;
			}
		});
		ArrayList<DeviceBean> defaultKeys = new ArrayList();
		ArrayList<DeviceBean> remoteKeys = new ArrayList();
		DeviceBean device;
		int count = deviceList.size();
		for (int i = 0; i < count; i++) {
			device = deviceList.get(i);
			if (device.isDefaultKey()) {
				// 默认钥匙的排序
				defaultKeys.add(device);
			} else {
				remoteKeys.add(device);
			}
		}
		// One counter runs across both loops, so remote keys continue after the last default key.
		int sort = 0;
		count = defaultKeys.size();
		for (int i = 0; i < count; i++) {
			device = defaultKeys.get(i);
			device.setKeySort(sort);
			DeviceDatabase.getInstance().updateDevice(device);
			sort++;
		}
		count = remoteKeys.size();
		for (int i = 0; i < count; i++) {
			device = remoteKeys.get(i);
			device.setKeySort(sort);
			DeviceDatabase.getInstance().updateDevice(device);
			sort++;
		}
	}

	/**
	 * Posts the work to the dot group so it runs after layout, when shakeTipView has a height. The
	 * dots are lifted 5dp above the tip, rebuilt if a list rebuild emptied them, and the pager and
	 * indicator are moved to position.
	 */
	private void selectPage(final int position) {
		indicatorPositioned = false;
		dotViewGroup.post(new Runnable() {
			@Override
			public void run() {
				if (!indicatorPositioned) {
					indicatorPositioned = true;

					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dotViewGroup.getLayoutParams();
					layoutParams.bottomMargin = shakeTipView.getHeight() + BleUtils.dpToPx(MainActivity.this, 5.0f);
					dotViewGroup.setLayoutParams(layoutParams);

					// Only after a rebuild left no dots. The old indicator's listener is removed
					// first so the replaced indicator stops reacting to page changes, and the tip
					// text is refreshed for the target page.
					if (dotViewGroup.getChildCount() == 0) {
						if (pagerIndicator != null) {
							keyViewPager.removeOnPageChangeListener(pagerIndicator);
						}
						// The tip follows the selected key.
						updateTipForPosition(position);
						pagerIndicator = new ViewPagerIndicator(MainActivity.this, keyViewPager, dotViewGroup, keyBeans.size());
						keyViewPager.addOnPageChangeListener(pagerIndicator);
					}
					// Posted to the pager's queue so the indicator updates after setCurrentItem
					// below has run.
					keyViewPager.post(new Runnable() {
						@Override
						public void run() {
							pagerIndicator.onPageSelected(position);
						}
					});
					keyViewPager.getAdapter().notifyDataSetChanged();
					keyViewPager.setCurrentItem(position);
				}
			}
		});
	}

	/**
	 * Runs after a successful add. rebuildKeyListAt gets the key count from before the rebuild,
	 * and selectPage gets the count after it minus one. With 2 keys growing to 3, both name index
	 * 2.
	 */
	private void refreshAfterAdd() {
		rebuildKeyListAt(keyBeans.size());
		selectPage(keyBeans.size() - 1);
		// 有添加操作时，将二次验证初始化为false
		Ble4thApplication.getInstance().isVerifying = false;
	}

	/**
	 * Called from onResume. Each call unregisters the last listener, as a resume after a pause
	 * without a stop finds it still registered, then creates a new one, which onStop unregisters.
	 */
	private void registerShakeSensor() {
		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		sensorManager.unregisterListener(shakeListener);
		Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shakeListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				// Absolute acceleration per axis in m/s², gravity included; any axis above 17
				// counts as a shake. Example: (3, 18, 9) passes, while a phone lying flat reads
				// about (0, 0, 9.8) and is ignored.
				float xDelta = Math.abs(event.values[0]);
				float yDelta = Math.abs(event.values[1]);
				float zDelta = Math.abs(event.values[2]);
				if ((xDelta <= 17.0f && yDelta <= 17.0f && zDelta <= 17.0f) || !shakeEnabled) {
					return;
				}

				// Opening also needs the current page to allow it and the app to be in the
				// foreground. The fragment is cast without a type check, so page fragments must
				// implement ShakeTriggerable.
				Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag(keyViewPager.getId(), keyViewPager.getCurrentItem()));
				boolean locked = Ble4thApplication.isAppInBackground(Ble4thApplication.getInstance());
				if (currentFragment != null && ((ShakeTriggerable)currentFragment).canOpen() && !locked) {
					vibrator.vibrate(1000L);
					// Cooldown: any pending reset is dropped and a new one is scheduled 4 seconds
					// out, then shaking is disabled before the open is attempted.
					handler.removeCallbacks(resetShakeTask);
					handler.postDelayed(resetShakeTask, 4000L);
					shakeEnabled = false;
					shakeCurrentKey();
				}
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		sensorManager.registerListener(shakeListener, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Asks the page on screen to open its lock; does nothing if no fragment is found under the
	 * current tag.
	 */
	private void shakeCurrentKey() {
		Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag(keyViewPager.getId(), keyViewPager.getCurrentItem()));
		if (currentFragment != null && currentFragment instanceof ShakeTriggerable) {
			((ShakeTriggerable)currentFragment).tryAutoOpen();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerShakeSensor();
	}

	/**
	 * Replaced with a new dialog each time the device limit is hit.
	 */
	private DeviceSizeExceptionDialog maxDoorDialog;

	/**
	 * 设备数量已达上限时的提示
	 */
	private void showMaxDoorDialog() {
		maxDoorDialog = new DeviceSizeExceptionDialog(this);
		maxDoorDialog.show();
	}

	/**
	 * The result returns as request 204, which reloads devices through loadDevices.
	 */
	private void openSettings() {
		Intent settings = new Intent(this, SettingActivity.class);
		startActivityForResult(settings, 204);
	}

	/**
	 * Called after a key is removed or reordered elsewhere. Counts are read before reorderDevices
	 * compacts the database. If the pager held one key and the database is now empty, only the
	 * empty layout is shown; otherwise the list is rebuilt and page 0 is selected.
	 */
	public void reloadKeyList() {
		int currentIndex = keyViewPager.getCurrentItem();
		int keyCount = keyBeans.size();
		reorderDevices();
		// 原本只有一把钥匙且数据库中已无设备时，显示无设备页面
		if (keyCount == 1) {
			int count = DeviceDatabase.getInstance().getAllDevices().size();
			if (count == 0) {
				// Posted with zero delay so the switch runs after the current message finishes;
				// the method returns without rebuilding the list.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						noDeviceLayout.setVisibility(View.VISIBLE);
						hasDeviceLayout.setVisibility(View.GONE);
					}
				}, 0);
				return;
			}
		} else {
			// With any key count other than one, the pager is moved to page 0 before the rebuild,
			// and the shared currentPage is set to match.
			if (currentIndex != 0) {
				currentIndex = 0;
				ViewPagerIndicator.currentPage = currentIndex;
				keyViewPager.setCurrentItem(currentIndex);
			}
		}
		rebuildKeyList();
		selectPage(0);
	}

	/**
	 * Filled by loadDevices when devices exist.
	 */
	private BleConnection bleSession;

	@Override
	public void onStatusChanged(int bluetoothStatus) {
		// Codes 4, 6 and 9 put the indicator into the -2 state, and 9 also shows the Bluetooth
		// dialog. Codes 5, 7 and 8 reselect the current page, 1 only shows the dialog, and other
		// codes are ignored. Indicator calls are skipped while no indicator exists; for 9 the
		// dialog is skipped then too.
		switch (bluetoothStatus) {
			case 4:
				if (pagerIndicator != null) {
					pagerIndicator.onPageSelected(-2);
				}
				break;
			case 6:
				if (pagerIndicator != null) {
					pagerIndicator.onPageSelected(-2);
				}
				break;
			case 5:
				if (pagerIndicator != null && keyViewPager != null) {
					int id = keyViewPager.getCurrentItem();
					pagerIndicator.onPageSelected(id);
				}
				break;
			case 7:
				if (pagerIndicator != null && keyViewPager != null) {
					int id = keyViewPager.getCurrentItem();
					pagerIndicator.onPageSelected(id);
				}
				break;
			case 8:
				if(pagerIndicator != null && keyViewPager != null) {
					int id = keyViewPager.getCurrentItem();
					pagerIndicator.onPageSelected(id);
				}
				break;
			case 9:
				if (pagerIndicator != null && keyViewPager != null) {
					Ble4thApplication.getInstance().showBluetoothDialog(this);
					pagerIndicator.onPageSelected(-2);
				}
				break;
			case 1: {
				Ble4thApplication.getInstance().showBluetoothDialog(this);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Back in the foreground, the current page is selected again as on screen-on (5), so its lock
	 * connects by its MAC.
	 */
	@Override
	public void onForeground(String mac) {
		onStatusChanged(5);
	}

	@Override
	public void onBroadcast(Intent intent) {
		// A missing key_error extra defaults to 1, which reaches onStatusChanged and shows the
		// Bluetooth dialog.
		final int type = intent.getIntExtra("key_error", 1);
		switch (type) {
			case 2:
				handleOpenDoorError(intent);
				break;
			// Code 3 is a timeout for the lock at return_data. The toast appears only if the
			// current page's verify accepts that address, while a KeyFragment page disables the
			// lock either way.
			case 3:
				Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag(keyViewPager.getId(), keyViewPager.getCurrentItem()));
				String keyBlueAddr = intent.getStringExtra("return_data");
				if (currentFragment != null && currentFragment instanceof Callback) {
					if (((Callback)currentFragment).verify(keyBlueAddr)) {
						Toast timeoutTips = Toast.makeText(this, R.string.error_time_out, Toast.LENGTH_SHORT);
						timeoutTips.setGravity(Gravity.CENTER, 0, 0);
						timeoutTips.show();
					}
					if (currentFragment instanceof KeyFragment) {
						((KeyFragment)currentFragment).disableLock(keyBlueAddr);
					}
				}
				break;
			default:
				onStatusChanged(type);
				break;
		}
	}

	/**
	 * Raised by a key page: the lock is reported as deleted, and the list is compacted and rebuilt
	 * from page 0.
	 */
	@Override
	public void onKeyAction(String lockAddress) {
		Toast.makeText(this, R.string.error_open_door_is_delete, Toast.LENGTH_SHORT).show();
		reloadKeyList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every handled request sets skipDecryptCheck first. Requests 12, 203 and 204 do a full
		// loadDevices, which consumes the flag.
		switch (requestCode) {
			case 12:
			case 203:
			case 204:
				this.skipDecryptCheck = true;
				loadDevices();
				break;
			// Add door: on success the list is rebuilt and the last page shown. Otherwise the
			// verification flag is reset and the current page reselected, undoing the -2 that
			// onClick set when it launched the add screen.
			case 201:
				this.skipDecryptCheck = true;
				if (resultCode == RESULT_OK) {
					refreshAfterAdd();
					break;
				}

				Ble4thApplication.getInstance().isVerifying = false;
				if (pagerIndicator != null) {
					this.pagerIndicator.onPageSelected(keyViewPager.getCurrentItem());
				}
				break;
			// Key page result: 112 compacts and reloads from page 0. Otherwise the list is rebuilt
			// at position_change when that extra is present, else at page 0.
			case 202:
				this.skipDecryptCheck = true;
				if (resultCode == 112) {
					reloadKeyList();
					break;
				} else {
					if (data != null && data.hasExtra("position_change")) {
						int changedPosition = data.getIntExtra("position_change", 0);
						rebuildKeyListAt(changedPosition);
						selectPage(changedPosition);
					} else {
						rebuildKeyList();
						selectPage(0);
					}
					break;
				}
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View v) {
		// Taps flagged by BleUtils.isRapidTap are ignored.
		if (BleUtils.isRapidTap()) {
			return;
		}
		int viewId = v.getId();
		Intent addIntent = new Intent();
		switch (viewId) {
			case R.id.add_door_lock:
			case R.id.add_menu_has:
			case R.id.add_menu_no:
				int deviceCount = DeviceDatabase.getInstance().getAllDevices().size();
				// At most 5 doors: with 5 or more stored, the limit dialog is shown instead of the
				// add screen. The count comes from the database, not from keyBeans.
				if (deviceCount >= 5) {
					showMaxDoorDialog();
				} else {
					addIntent.setClassName(this, AddDoorActivity.class.getName());
					startActivityForResult(addIntent, 201);
					// The indicator is set to -2 while the add screen is open; the result for
					// request 201 restores the current page.
					if (pagerIndicator != null) {
						pagerIndicator.onPageSelected(-2);
					}
				}
				break;
			case R.id.setting_menu_has:
			case R.id.setting_menu_no:
				openSettings();
				break;
			default:
		}
	}

	@Override
	protected void handleUserManagerIntent(Intent intent) {
		super.handleUserManagerIntent(intent);
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		// Translucent status bar, and the screen stays on while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);

		// Views must be bound before loadDevices, which toggles the layouts and sets up the pager.
		bindViews();
		this.loadDevices();
	}

	/**
	 * Sets the shake tip for the key at position, clamped into range: with 3 keys, -1 becomes 0
	 * and 7 becomes 2. Does nothing when there are no keys. The lookup runs 100 ms later and
	 * searches the database by the key's MAC, so a missing device or one with shake-to-open off
	 * shows the close text.
	 */
	public void updateTipForPosition(final int position) {
		if (keyBeans != null && keyBeans.size() > 0) {
			int validPosition = position;
			if (position < 0) {
				validPosition = 0;
			} else if (position >= keyBeans.size()) {
				validPosition = this.keyBeans.size() - 1;
			}

			final int index = validPosition;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					KeyBean key = keyBeans.get(index);
					DeviceBean device = DeviceDatabase.getInstance().findByMacAddress(key.getAddress());
					if (device != null && device.isShakeToOpen()) {
						shakeTipView.setText(R.string.shake_to_open_tip);
					} else {
						shakeTipView.setText(R.string.close_shake_lock);
					}
				}
			}, 100L);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registration made in onResume.
		sensorManager.unregisterListener(shakeListener);
	}

	/**
	 * Keeps a MagicIndicator title strip in step with a ViewPager by forwarding selections, scroll
	 * offsets and scroll-state changes. Each selection is also stored in the static
	 * ViewPagerIndicator.currentPage, which reloadKeyList writes too.
	 */
	public static class IndicatorBinder {

		public static void bindIndicator(final MagicIndicator indicator, final ViewPager viewPager) {
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					ViewPagerIndicator.currentPage = position;
					indicator.onPageSelected(position);
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}

				@Override
				public void onPageScrollStateChanged(int state) {
					indicator.onPageScrollStateChanged(state);
				}
			});
		}
	}
}
