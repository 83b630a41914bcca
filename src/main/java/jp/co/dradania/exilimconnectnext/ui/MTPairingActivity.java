/*
 * Pairing screen that lists nearby BLE devices whose names start with "CMT", fed by scan
 * broadcasts from App. onCreate builds the list and drops any MT GATT connection still in
 * CONNECTED state. onResume registers the receiver and, when the OS and hardware support BLE,
 * starts scanning after RESUME_DELAY; onPause cancels that delay, stops the scan and unregisters.
 * Tapping a device opens ConnectToMTViaBleActivity with the device and the first paired address,
 * unless its name ends in a space (error dialog) or is null (enable-Bluetooth prompt). Cancelling
 * that prompt finishes the screen.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.ble.BleDevice;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BleUtil;
import jp.co.dradania.exilimconnectnext.util.DelayedTask;

public class MTPairingActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	/** ログ用TAG */
	private final static String TAG = MTPairingActivity.class.getSimpleName();
	
	/** BLE有効化リクエスト用IDコード */
	private final static int REQUESTCODE_ENABLE_BLE = 1234;
	
	private final static int REQUESTCODE_ACCESS_COARSE_LOCATION = 123;
	
	private final static int REQUESTCODE_LOCATION_SOURCE_SETTINGS = 234;
	
	/** 画面復帰時にスキャンを始めるまでのディレイ */
	private static final int RESUME_DELAY = 1500;
	
	/** アプリケーションコンテキスト */
	private App mApplicationContext;
	
	/** 同Activityで使う、BLE Scan Service (シングルトンであるApp)からのブロードキャストを受け取るReceiver */
	private BroadcastReceiver mBroadcastReceiver;
	
	/**
	 * Its label flips between scan and stop scan in startOrStopScan, and onClick uses the current
	 * scan state to decide which way to toggle.
	 */
	private Button mScanButton;
	
	private ProgressBar mActivityIndicator; 
		
	/** ListView用 Adapter */
	private BleDevicesAdapter mBleDevicesAdapter;
	
	/** onResume()からのスキャン開始を遅らせるための Handler + Runnable */
	private DelayedTask mDelayedResume = new DelayedTask();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i(TAG, "onCreate");
		
		setContentView(R.layout.activity_mt_pairing);
		
		// ApplicationContext を取得
		mApplicationContext = App.getApp(this);
		// Created once here, then registered in onResume and unregistered in onPause, so it only
		// receives broadcasts while the screen is in the foreground.
		mBroadcastReceiver = new BleScanReceiver();
		
		// ActionBarの戻るボタンを有効化
		ActionBar theActionBar = getActionBar();
		if (null != theActionBar) {
			theActionBar.setDisplayHomeAsUpEnabled(true);
		}
				
		// 検出したBLEデバイス一覧表示用
		ArrayList<BleDevice> arrayBleDevices = new ArrayList<BleDevice>();
		// The adapter is backed by this list, which didDetectDevices clears and refills on every
		// detection broadcast.
		mBleDevicesAdapter = new BleDevicesAdapter(this, R.layout.ble_device_item, arrayBleDevices);
		ListView listView = (ListView)findViewById(R.id.camerasListView);
		listView.setAdapter(mBleDevicesAdapter);
		listView.setOnItemClickListener(this);
		
		mActivityIndicator = (ProgressBar)findViewById(R.id.paringActivityIndicator);
		
		mScanButton = (Button)findViewById(R.id.scanButton);
		mScanButton.setOnClickListener(this);
		// BLE非対応のOSバージョンでは非活性化
		mScanButton.setEnabled(BleUtil.isAvalableWithOSVersion());
		
		// The Bluetooth settings button is disabled under the same OS check as the scan button.
		View btnBleSetting = findViewById(R.id.bluetoothSettingButton);
		btnBleSetting.setOnClickListener(this);
		btnBleSetting.setEnabled(BleUtil.isAvalableWithOSVersion());
		
		// 接続中のMTとのGATT接続を切断
		List<String> aList = mApplicationContext.getMTBleAddressList();
		// Every stored MT address is checked, but only those reporting CONNECTED are disconnected;
		// other states are left alone.
		for (String currentAddress : aList) {
			if (mApplicationContext.getConnectionStateForMT(currentAddress) == BluetoothLeClient.ConnectionState.CONNECTED) {
				mApplicationContext.stopConnectToPeripheralForMT(currentAddress, false);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		
		// BLEデバイス検出ブロードキャストを受け取るReceiverの登録
		IntentFilter theIntentFilter = new IntentFilter("jp.co.dradania.exilimconnect.blescanservice.action.DEVICE_DETECTED");
		theIntentFilter.addAction("jp.co.dradania.exilimconnect.blescanservice.action.BLE_STATUS");
		registerReceiver(mBroadcastReceiver, theIntentFilter);
		
		if (!BleUtil.isAvalableWithOSVersion()) {
			// BLE非対応のOSバージョンではActivityIndicatorも非表示
			mActivityIndicator.setVisibility(View.INVISIBLE);

        } else if (!BleUtil.isAvalableWithHardware(this)) {
        	// ハードウェアがBLE非対応の場合は、ActivityIndicatorも非表示
			mActivityIndicator.setVisibility(View.INVISIBLE);
        } else {			
			// The scan starts RESUME_DELAY (1500 ms) after resuming. runOnUiThread keeps the
			// button and indicator changes in startOrStopScan on the UI thread, whatever thread
			// DelayedTask calls back on.
			mDelayedResume.start(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startOrStopScan(true);
						}
					});
				}
			}, RESUME_DELAY);
		}
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_c01_1_android);
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		
		// スキャン開始を遅らせていた場合、それをキャンセル
		mDelayedResume.cancelStart();
		
		// スキャン中の場合は停止
		// BLE非対応の環境ではスキャンを開始しないため、停止処理も行わない
		if (BleUtil.isAvalableWithOSVersion() && BleUtil.isAvalableWithHardware(this)) {
			startOrStopScan(false);
			
		}
		
		// Receiverを解除
		unregisterReceiver(mBroadcastReceiver);
		
		super.onPause();
	}
	
	// AdapterView.OnItemClickListener インターフェースの実装
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ペアリングできたカメラ数を取得
		List<String> nameList = mApplicationContext.getMTBleDisplayNameList();
		int nameListSize = nameList.size();
		Log.w(TAG, "onItemClick: theNameList.size()=" + nameListSize);
		
		String address = null;
		// Only the first stored address is passed on, even when several MTs are paired; with none,
		// the address stays null and no ADDRESS extra is added.
		if (nameListSize >= 1) {
			// 既にペアリング済みカメラがある場合
			address = mApplicationContext.getMTBleAddressList().get(0);
		}
		// didSelectBleDevice returns false only when the device name ends with a space, so that is
		// the only case that shows this dialog.
		if (!didSelectBleDevice(parent, position, address)) {
			// エラーダイアログを表示
			AlertUtil.errorAlert(this, R.string.cancel_ble_connection_mt_title, R.string.cancel_ble_connection_mt_message);
		}
	}
	
	// View.OnClickListener インターフェースの実装
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.scanButton:
			// Pressing the button starts the scan when it is idle and stops it when it is running.
			startOrStopScan(!mApplicationContext.isBleScanStarted());
			break;
		case R.id.bluetoothSettingButton:
			// Scanning is stopped before handing over to the system Bluetooth settings screen.
			startOrStopScan(false);
			Intent intentBleSettings = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
			startActivity(intentBleSettings);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// ActionBarの戻るボタン
			// 前画面に戻る
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
		
		// Only the enable-Bluetooth request is handled; other request codes and result codes fall
		// through without action.
		switch (requestCode) {
		case REQUESTCODE_ENABLE_BLE:
			switch (resultCode) {
			case Activity.RESULT_OK:
				// "OK" が選択された場合・Bluetoothを有効化する場合
				Log.i(TAG, "BLE will turn on..");
				break;
			case Activity.RESULT_CANCELED:
				// "Cancel" が選択された場合・何らかのエラー発生の場合
				Log.w(TAG, "User has rejected to turn on Bluetooth or an error has occurred");
				// ペアリング画面を終了
				finish();
				break;
			}
			break;
		}
	}
	
	/**
	 * スキャン開始/停止
	 * @param toStart	開始時は true / 停止時は false
	 */
	private void startOrStopScan(boolean toStart) {
		if (toStart) {
			// These guards make repeated calls harmless: starting while already scanning, or
			// stopping while idle, returns before the label or indicator change.
			if (mApplicationContext.isBleScanStarted()) return;
			
			mApplicationContext.startBleScan();	// BLE Scan Service 開始
			mScanButton.setText(R.string.stop_scan);
			mActivityIndicator.setVisibility(View.VISIBLE);
			
		} else {
			if (!mApplicationContext.isBleScanStarted()) return;
			
			mApplicationContext.stopBleScan();	// BLE Scan Service 停止
			mScanButton.setText(R.string.scan);
			mActivityIndicator.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * BLE Scan Serviceブロードキャストを受け取るReceiver
	 */
	private class BleScanReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			switch (action) {
			case "jp.co.dradania.exilimconnect.blescanservice.action.DEVICE_DETECTED":
				// BLEデバイス検出を受け取った
				Parcelable[] devices = intent.getParcelableArrayExtra("arrayBleDevices");
				didDetectDevices(devices);
				break;
			case "jp.co.dradania.exilimconnect.blescanservice.action.BLE_STATUS":
				// BLE状態の通知を受け取った
				int bleStatus = intent.getIntExtra("jp.co.dradania.exilimconnect.blescanservice.extra.BLE_STATUS", 0);
				didReceiveStatus(bleStatus);
				break;
			default:
				Log.w(TAG, "Unknown action=" + action);
				break;
			}
		}
	}
	
	/**
	 * BLE Scan Serviceによる、BLEデバイス検出を受け取る
	 * 
	 * @param devices	BleDeviceオブジェクトの配列
	 */
	private void didDetectDevices(Parcelable[] devices) {
		if (null == mBleDevicesAdapter) {
			return;
		}
		
		// 一旦すべてremoveして Adapter をクリア
		mBleDevicesAdapter.clear();
		
		for (Parcelable p : devices) {
			// Each element is cast to BleDevice; the name, RSSI and address are logged for every
			// device, including ones filtered out below.
			BleDevice bleDevice = (BleDevice)p;
			Log.i(TAG, "MT : \"" + bleDevice.getDevice().getName() + "\", rssi: " + bleDevice.getRssi() + ", deviceAddress: " + bleDevice.getDeviceAddress());

			if (isMT(bleDevice)) {
				// Adapterへ追加
				mBleDevicesAdapter.add(bleDevice);
			}
		}
		
		// Adapterの"変更通知"をして、再描画
		mBleDevicesAdapter.notifyDataSetChanged();
	}
	
	/**
	 * BLE Scan Service からの"BLEステータス通知"
	 * 
	 * @param bleStatus		ステータス通知
	 */
	private void didReceiveStatus(int bleStatus) {
		// Only status 1 is acted on; every other value is ignored.
		switch (bleStatus) {
		case 1:
			// BLEが無効
			// BLE有効化のためにシステムから有効化ダイアログを表示させる
			BleUtil.showEnableBleActivity(this, REQUESTCODE_ENABLE_BLE);
			break;
		
		}
	}
	
	/**
	 * 
	 * @param bleDevice		BLEデバイスオブジェクト
	 * @return CASIOのMTか否か true: MTである / false: MTでない
	 */
	private boolean isMT(BleDevice bleDevice) {
		String deviceName = bleDevice.getDevice().getName();
		// The prefix match is case-sensitive: "CMT-01" matches, while "cmt-01" and a null name do
		// not.
		if (deviceName != null && deviceName.startsWith("CMT")) {
			// "CMT"で始まるデバイスはMT
			return true;
		}
		return false;
	}
	
	/**
	 * リスト中のデバイスをタップした
	 * 
	 * @param parent		親ビュー
	 * @param position		タップされた位置
	 * @param cameraAddress	既にペアリング済みカメラのアドレス
	 * @return false: デバイス名の末尾が " " のため画面遷移せず / true: それ以外
	 */
	private boolean didSelectBleDevice(AdapterView<?> parent, int position, String cameraAddress) {
		// When the tapped row has no item, true is returned, so the caller shows no error.
		boolean result = true;
		BleDevice bleDevice = ((BleDevicesAdapter)parent.getAdapter()).getItem(position);
		
		if (null == bleDevice) {
			return result;
		}
		
		if (bleDevice.getDevice().getName() != null) {
			// デバイス名の末尾が " " で終わるもの以外は画面遷移する
			if (bleDevice.getDevice().getName().endsWith(" ")) {
				result = false;
				return result;
			} else {
				// ConnectToMTViaBleActivityへ遷移
				Intent intent = new Intent(this, ConnectToMTViaBleActivity.class);
				intent.putExtra("SELECTED_BLE_DEVICE", bleDevice);
				if (cameraAddress != null) {
					// 既にカメラとペアリングされている場合
					intent.putExtra("ADDRESS", cameraAddress);
				}
				startActivity(intent);
				// The pairing screen finishes after starting the next screen, so going back from
				// that screen does not return here.
				finish();
			}
		} else {
			// BLEのデバイス名が取得できなかった場合は、BLE有効化ダイアログを表示
			BleUtil.showEnableBleActivity(this, REQUESTCODE_ENABLE_BLE);
		}

		return result;
	}

	/**
	 * BLEデバイス一覧用 Adapter
	 */
	public class BleDevicesAdapter extends ArrayAdapter<BleDevice> {
		
		/** ViewInflater */
		private LayoutInflater mLayoutInflater;
		
		/** レイアウトID */
		private int mLayoutId;
		
		/**
		 * コンストラクタ
		 * 
		 * @param context			コンテキスト
		 * @param layoutId			リストアイテム用レイアウトID
		 * @param bleDeviceArray	BLEデバイスリスト
		 */
		public BleDevicesAdapter(Context context, int layoutId, List<BleDevice> bleDeviceArray) {
			// Resource 0 is passed because getView inflates mLayoutId itself and never uses
			// ArrayAdapter's default row creation.
			super(context, 0, bleDeviceArray);
			
			mLayoutInflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
			mLayoutId = layoutId;
		}
		
		// ArrayAdapter#getView の実装
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder = null;
			
			// A recycled convertView already carries its ViewHolder in its tag, so inflation and
			// findViewById only happen for new rows.
			if (convertView == null) {
				rowView = mLayoutInflater.inflate(mLayoutId, parent, false);
				
				holder = new ViewHolder();
				holder.bleDeviceNameTextview = (TextView)rowView.findViewById(R.id.bleDeviceNameTextview);
				holder.rssiTextview = (TextView)rowView.findViewById(R.id.rssiTextview);
				holder.scanRecordTextview = (TextView)rowView.findViewById(R.id.scanRecordTextview);
				
				rowView.setTag(holder);
			}
			
			holder = (ViewHolder)rowView.getTag();
			BleDevice bleDevice = getItem(position);
			String name = bleDevice.getDevice().getName();
			
			// A null device name is shown as the no_name string, and the RSSI text is always
			// blanked.
			holder.bleDeviceNameTextview.setText(name == null ? getString(R.string.no_name) : name);
			holder.rssiTextview.setText("");
			
			return rowView;
		}
	}
	
	/**
	 * Caches a row's child views so that recycled rows skip repeated findViewById lookups.
	 */
	static class ViewHolder {
		TextView bleDeviceNameTextview;
		TextView rssiTextview;
		TextView scanRecordTextview;
	}
}
