/*
 * Connects to a camera chosen from a BLE scan, then waits for the phone to join the camera's Wi-Fi
 * network. onCreate takes the BleDevice from the intent and shows a pairing spinner, and the first
 * onResume asks the application to connect. Progress arrives through a listener registered only
 * between onResume and onPause. Receiving the SSID and password swaps the spinner for a message
 * and starts a 30-second wait timer, and a scanned camera access point restarts it. A found
 * service stops the timer and shows a success alert. If the timer fires, an alert offers Wi-Fi
 * settings, and returning from them starts the wait again.
 */
package jp.co.dradania.exilimconnect.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.app.AppPreferences;
import jp.co.dradania.exilimconnect.app.RemoteApp;
import jp.co.dradania.exilimconnect.bleservice.BleDevice;
import jp.co.dradania.exilimconnect.util.ProgressDialogFragment;
import jp.co.dradania.exilimconnect.util.Util;

/**
 * Bluetooth経由でカメラ（周辺機器）と接続する.
 * カメラ（周辺機器）から通知(Notify)された SSID,Password を使って
 * カメラアクセスポイントと WiFi接続されるのを待つ.
 */
@SuppressLint("NewApi")
public class ConnectToCameraViaBleActivity extends Activity implements View.OnClickListener {
	private static final String		TAG	= ConnectToCameraViaBleActivity.class.getSimpleName();

	// WiFi設定画面を開く時のリクエストコード
	private final static int		ACTIVITY_WIFI_SETTING	= 1;
	/**
	 * Prefix stripped from the device name before display, so a name such as "EX-ABC" is shown as
	 * "ABC".
	 */
	private static String	CASIO_BLE_DEV_PREFIX	= "EX-";

	// Intentにextraとして渡して来るデータのキー
	public static final String		EXTRA_SELETED_BLE_DEVICE	= "ExtraSelectedBleDevice";

	// BLE接続要求が2度行われるのを防ぐフラグ.
	// (接続要求を行った後にtrueに設定される)
	private boolean					mRequestDone;

	// アプリケーションのcontext
	private RemoteApp				mApplicationContext;

	// Action bar
	private ActionBar				mActionBar;

	/**
	 * The current Wi-Fi wait task. It is null until the first start, replaced on each start, and
	 * cancelled by stopWifiWaitTimer.
	 */
	private Util.DelayedTask mDelayedTask;

	private static int		BLE_CONNECTION_TIMEOUT		= 30000;
	/**
	 * Milliseconds (30 seconds) before the failure alert offering Wi-Fi settings appears.
	 */
	private static int		WIFI_WAIT_TIMEOUT_MSEC		= 30000;

	/**
	 * Created in onCreate so it exists before onResume registers it.
	 */
	private RemoteApp.NotificationListener mNotificationListener;

	// Peripheral
	private BleDevice		mBleDevice;

	/**
	 * Activityの生成時に呼び出される.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect_to_camera_via_ble);

		mApplicationContext	= (RemoteApp) this.getApplicationContext();

		mNotificationListener = new NotificationListener();

		// cancelボタン
		Button theCancelButton	= (Button)findViewById(R.id.cancelButton);
		theCancelButton.setOnClickListener(this);

		// Action bar
		mActionBar = getActionBar();
		mActionBar.setTitle(getString(R.string.paring_with_camera));

		// (BluetoothDevice)
		mBleDevice	= (BleDevice) getIntent().getParcelableExtra(EXTRA_SELETED_BLE_DEVICE);
		// A null device name skips the UI update, so neither the search message nor the pairing
		// spinner is shown.
		String theName = mBleDevice.getDevice().getName();
		if (theName != null) {
			if (theName.startsWith(CASIO_BLE_DEV_PREFIX)) {
				theName = theName.substring(CASIO_BLE_DEV_PREFIX.length());
			}
			updateUiMessageWithBleName(theName);
		} else {
			Log.w(TAG, "BluetoothDevice.getName() returns null.");
		}
	}

	/**
	 * リスナーを登録し,初回のみBLEデバイスへの接続を要求する.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		mApplicationContext.addNotificationListener(mNotificationListener);

		// mRequestDone limits the connect request to the first onResume, so returning from Wi-Fi
		// settings or any later pause does not connect again.
		if (!mRequestDone) {
			mApplicationContext.connectToBleDevice(mBleDevice, true);
			mRequestDone = true;
		}

	}

	// 各ボタンが押された時の処理
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.cancelButton:
			Log.i(TAG, "push cancel");
			// Cancel and Back both call stopConnectToPeripheral(true) before finishing.
			mApplicationContext.stopConnectToPeripheral(true);
			finish();
			break;
		}
	}

	@Override
	protected void onPause() {
		// Stopping the timer here keeps its alert from appearing while paused. onResume does not
		// restart it; only the events that start it do.
		stopWifiWaitTimer();
		mApplicationContext.removeNotificationListener(mNotificationListener);
		super.onPause();
	}

	// 戻るボタンが押された時
	@Override
	public void onBackPressed(){
		mApplicationContext.stopConnectToPeripheral(true);
		finish();
	}

	// onActivityResult
	@Override
	protected void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
		Log.i(TAG, "onActivityResult(" + inRequestCode + ", " + inResultCode + ", " + inData + ")" );

		switch (inRequestCode) {
			// WiFi設定画面から戻ってきた時の処理
			case ACTIVITY_WIFI_SETTING:
				// Returning from settings always restarts the 30-second wait, whatever the result
				// code.
				startWifiWaitTimer();
				break;
		}
	}

	// ------------------------------------------------------------------------
	/**
	 * UI表示を更新する.<br>
	 * @param inName		mBleDevice の名前
	 */
	private void updateUiMessageWithBleName(String inName) {
		updateTitleAndMessage(R.string.search_camera_view_title, R.string.search_camera_view_message);
		showPairingProgressDialog(inName);
	}

	// BLE接続が完了したときの表示を更新する.
	private void updateUiMessageWhenPairing() {
		// Called when the SSID and password arrive: the pairing spinner is replaced by a success
		// message naming the SSID, and the Wi-Fi wait begins.
		hidePairingProgressDialog();
		updateTitleAndMessage(R.string.bluetooth_connection_successful
			, String.format(getString(R.string.fmt_message_bluetooth_connection_successful_short), mApplicationContext.getSSIDString()) + "\n" + getString(R.string.connecting_to_wi_fi_message));
		startWifiWaitTimer();
	}

	// カメラのAPがスキャンされたときの表示を更新する.
	private void updateUiMessageWhenCameraAPScanned() {
		updateTitleAndMessage(R.string.connecting_title, String.format(getString(R.string.fmt_message_bluetooth_connection_successful_short), mApplicationContext.getSSIDString()) + "\n" + getString(R.string.connecting_to_wi_fi_message));
	}

	private void updateTitleAndMessage(int inTitleResID, int inMessageResID) {
		updateTitleAndMessage(inTitleResID, getString(inMessageResID));
	}

	/**
	 * The title is a resource id, while the message accepts any text so that formatted strings can
	 * be passed.
	 */
	private void updateTitleAndMessage(int inTitleResID, CharSequence inMessage) {
		TextView	theTitleTextView	= (TextView)findViewById(R.id.paringTitleTextView);
		// The null checks let the update skip any view that is absent from the layout.
		if (theTitleTextView != null) {
			theTitleTextView.setText(inTitleResID);
		}
		TextView	theMessageTextView	= (TextView)findViewById(R.id.paringMessageTextView);
		if (theMessageTextView != null) {
			theMessageTextView.setText(inMessage);
		}
	}

	// Event Notification Liseners
	protected class NotificationListener extends RemoteApp.NotificationListener {

		@Override
		public void onBleConnection(String inAction) {
			didBleConnection(inAction);
		}

		@Override
		public void onCameraAPScanned(String inSSID) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Updates the message and restarts the 30-second wait, because
					// startWifiWaitTimer first cancels any running task.
					updateUiMessageWhenCameraAPScanned();
					startWifiWaitTimer();
				}
			});
		}

		@Override
		public void onServiceFound(final String inName, final String inAddress, final int inPort, final HashMap<String, String> inInfo) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Finding the camera's service ends the wait so the failure alert cannot
					// follow the success alert.
					stopWifiWaitTimer();
					showSucceedToConnectWiFiAlert(inName);
				}
			});
		}
	}

	// アラート表示
	private void showBleTimeoutAlert() {
		Log.w(TAG, "showBleTimeoutAlert");
		mApplicationContext.warningAlert(this
			, R.string.error
			, R.string.fail_to_connect_via_wi_fi
			, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
	}

	// Wifi待ち設定タイマー
	private void startWifiWaitTimer() {
		// Cancelling first keeps at most one wait task from this class pending. For example, a
		// scan event 10 seconds in moves the deadline to 30 seconds from that point.
		stopWifiWaitTimer();
		mDelayedTask	= new Util.DelayedTask();
		mDelayedTask.start(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showFailToConnectWiFiAlert();
					}
				});
			}
		}, WIFI_WAIT_TIMEOUT_MSEC);
	}

	private void stopWifiWaitTimer() {
		if (mDelayedTask != null) {
			mDelayedTask.cancelStart();
		}
	}

	// wifi接続アラート表示
	private void showSucceedToConnectWiFiAlert(String inName) {
		Log.d(TAG, "showSucceedToConnectWiFiAlert");

		// SSIDネットワーク接続を完了
		String ssid = mApplicationContext.getSSIDString();
		// With a null or empty SSID nothing is shown and the screen stays open; otherwise the
		// success alert's button finishes it.
		if (ssid != null && ssid.compareTo("") != 0) {
			// ジオタグ用に位置情報の更新を開始する
			if (mApplicationContext.isSupportOneTimeShareApp()) {
				if (AppPreferences.getEmbedGeoTag(this)) {
					mApplicationContext.getLocationUpdater().start();
				}
			}
			mApplicationContext.warningAlert(this
				, getString(R.string.pairing_completed)
				, String.format(getString(R.string.fmt_succeed_to_connect_via_wi_fi), ssid)
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
			});

		}
	}

	// wifi接続失敗アラート表示
	private void showFailToConnectWiFiAlert() {
		Log.w(TAG, "showFailToConnectWiFiAlert");
		mApplicationContext.showAlert(this
			, 0
			, R.string.connection_failed
			, R.string.fail_to_connect_via_wi_fi
			, R.string.to_wi_fi_settings
			, 0
			, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opening settings with this request code leads back to onActivityResult,
						// which restarts the wait timer.
						mApplicationContext.showWifiSetting(ConnectToCameraViaBleActivity.this, ACTIVITY_WIFI_SETTING );
					}
			});
	}

	// プログレスダイアログ
	private void showPairingProgressDialog(String inName) {
		String theMessage	= String.format(getString(R.string.fmt_connectting_via_ble), inName);
		mApplicationContext.progressDialog()
			.setMessage(theMessage)
			.setProgressStyle(ProgressDialog.STYLE_SPINNER)
			.setCancelable(true)
			.setCanceButtonDisable(false)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mApplicationContext.disconnectFromBleDevice();
					mApplicationContext.stopConnectToPeripheral(true);
					finish();
				}
			}).show(this);
	}

	private void hidePairingProgressDialog() {
		ProgressDialogFragment.dismissIfExists(this);
	}

	// BLE通知に応じた処理
	private void didBleConnection(String inAction) {
		// Only the "SSID and Password" action does anything; service connect and disconnect are
		// ignored, and so is any other action.
		if (inAction.equals("ServiceConnected") == true) {
		} else if (inAction.equals("ServiceDisconnected") == true) {
		} else if (inAction.equals("SSID and Password") == true) {
			Log.d(TAG, "SSID: \"" + mApplicationContext.getSSIDString() + "\" received");
			updateUiMessageWhenPairing();
		}
	}
}
