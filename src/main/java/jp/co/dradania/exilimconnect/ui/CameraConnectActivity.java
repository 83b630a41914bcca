/*
 * Waits for the phone to reach the camera over Wi-Fi and then opens the screen that matches the
 * mode the camera reports. onCreate reads the select-mode and Wi-Fi-mode extras to choose the
 * title and instruction text. The button opens Wi-Fi settings; on return, if a network is joined,
 * a spinner is shown and the application's shared connection timer is armed for 15 seconds. Events
 * arrive through a notification listener that is added in onResume and removed in onPause. A found
 * service starts a connection attempt, and a successful attempt stops the timer, hides the spinner
 * and routes onward. onPause cancels the timer, so leaving the screen drops any pending timeout.
 */
package jp.co.dradania.exilimconnect.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.app.RemoteApp;
import jp.co.dradania.exilimconnect.camera.CameraService;
import jp.co.dradania.exilimconnect.util.ProgressDialogFragment;

public class CameraConnectActivity extends Activity implements View.OnClickListener {
	// Log
	private static final String TAG = "CameraConnectActivity";
	// intentKey
	public static final String		Intentkey_SelectMode	= "SelectMode";
	/**
	 * Extra key read in onCreate. A value of 0 selects the join-via-settings flow, which is the
	 * only case onActivityResult acts on; any other value shows the connecting message.
	 */
	public static final String		Intentkey_WifiMode		= "WifiMode";
	/**
	 * Milliseconds (15 seconds) the shared connection timer waits after returning from Wi-Fi
	 * settings before the failure alert appears.
	 */
	private final static int WIFI_CONNECTION_TIMEOUT		= 15000;
	/**
	 * Request code passed to showWifiSetting and matched again in onActivityResult.
	 */
	private final static int ACTIVITY_WIFI_SETTING = 1;

	private ActionBar	mActionBar;
	private TextView	mMessageTextView;
	private Button		mWifiBotton;

	/**
	 * Titles indexed by mSelectMode and filled in onCreate, so only select modes 0 and 1 have a
	 * title; any other value throws at setTitle.
	 */
	private String[] mModeToTitle		= new String[2];

	private int			mSelectMode					= 0;		// 0=photo, 1=live
	private int			mWifiMode					= 0;		// 0=wifi_setting, 1=wifi_connect
	/**
	 * Limits the BLE wake-up to one per activity instance: it is set false after the first
	 * notification-state update, so later updates send nothing.
	 */
	private boolean		mIsSendBleNotify			= true;

	private RemoteApp				mApplicationContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_connect);

		// Shared application object that owns the connection timer, the listener registry, BLE
		// state and the camera connection calls used throughout this screen.
		mApplicationContext	= (RemoteApp) this.getApplicationContext();

		// Title設定
		mActionBar			= getActionBar();
		mMessageTextView	= (TextView) findViewById(R.id.wifiMessageTextView);
		mWifiBotton			= (Button) findViewById(R.id.buttonWiFi);
		mWifiBotton.setOnClickListener(this);

		mModeToTitle[0]		= getString(R.string.look_in_camera_s_photo);
		mModeToTitle[1]		= getString(R.string.live_view);

		// With no intent or missing extras, both modes stay 0, which means the photo title and the
		// Wi-Fi settings flow.
		Intent theIntent = getIntent();
		if (theIntent != null) {
			// 選択された項目を取得
			mSelectMode			= theIntent.getIntExtra(Intentkey_SelectMode, 0);
			mWifiMode			= theIntent.getIntExtra(Intentkey_WifiMode, 0);
		}
		mActionBar.setTitle(mModeToTitle[mSelectMode]);

		// アクションバーと画面表示。
		if ( mWifiMode == 0 ) {
			if ( mSelectMode == 0 ) {
				mMessageTextView.setText(R.string.fmt_waiting_wi_fi_message);
			} else {
				mMessageTextView.setText(R.string.start_up_the_camera_s_shoot_with_phone_function_and_make_a_wi_fi_connection_with_the_access_point_that_appears_on_the_screen);
			}
		} else {
			mMessageTextView.setText(R.string.connecting_to_wi_fi_message);
		}
	}

	// 立ち上がり処理
	@Override
	protected void onResume() {
		super.onResume();

		// Because the listener is registered here and removed in onPause, events reach this screen
		// only while it is in the foreground.
		mApplicationContext.addNotificationListener(mNotificationListener);

		// If no connection timer has been started, no attempt is pending, so any spinner still
		// showing is dismissed.
		if ( !mApplicationContext.getConnectionTimer().wasStarted() ) {
			hideConnectingProgressDialog();
		}
	}

	// 終了処理
	@Override
	protected void onPause() {
		mApplicationContext.removeNotificationListener(mNotificationListener);
		// Cancels a pending timeout so its alert cannot fire after this screen is paused; onResume
		// never restarts it, only onActivityResult does.
		mApplicationContext.getConnectionTimer().cancelStart();
		super.onPause();
	}

	// Actionbar button
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// Physical back button
	@Override
	public void onBackPressed(){
		finish();
	}

	// Return from wifi settings
	@Override
	protected void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
		Log.i(TAG, "onActivityResult(" + inRequestCode + ", " + inResultCode + ", " + inData + ")" );

		switch (inRequestCode) {
		case ACTIVITY_WIFI_SETTING:
			// Only the settings flow (Wi-Fi mode 0) reacts to returning from settings.
			if ( mWifiMode == 0 ) {
				String	theTarget = mApplicationContext.getConnectedWifiSSID();
				// An empty connected SSID only logs the SSID received over BLE; no spinner or
				// timer is started, and the button remains available to try again.
				if ( theTarget.compareTo("") == 0 ) {
					String	theBleTarget = mApplicationContext.getSSIDString();
					Log.i(TAG, "[SSID] is null, ble-ssid=[" + theBleTarget + "]");
				} else {
					showConnectingProgressDialog(theTarget);
					Log.i(TAG, "Wifi connection timer." );
					// Cancelling before starting replaces any earlier timeout with a fresh
					// 15-second one, for example after a second trip through settings.
					mApplicationContext.getConnectionTimer().cancelStart();
					mApplicationContext.getConnectionTimer().start(new Runnable() {
						@Override
						public void run() {
							// The dialog work is posted to the UI thread because the timer
							// callback is not tied to it.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Log.i(TAG, "Wifi connection timer timeout!" );
									// タイムアウトした
									hideConnectingProgressDialog();
									showWiFiAlert();
								}
							});
						}
					}, WIFI_CONNECTION_TIMEOUT);
				}
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if ( v == mWifiBotton ) {
			showWifiSetting();
		}
	}

	// 次のアクティビティ
	private void startCameraActivity(String inMode, String inType) {
		// Routes on the mode string from the connected camera: "live" opens live view, "push"
		// opens ReceivePhotoActivity unless the type is "auto", and "web" opens MultiViewActivity.
		// Each of these paths finishes this screen.
		if (inMode.equals("live")) {
			startActivityWithClass(LiveViewActivity.class);
			finish();
		} else if (inMode.equals("push")) {
			// For type "auto" no receive screen is opened and this screen just closes.
			if ( !inType.equals("auto")) {
				Intent theIntent = new Intent(mApplicationContext, ReceivePhotoActivity.class);
				if (theIntent != null) {
					theIntent.putExtra("type", inType);
					// NEW_TASK is set because the activity is started from the application context
					// rather than from this activity.
					theIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mApplicationContext.startActivity(theIntent);
				}
				finish();
			} else {
				finish();
			}
		} else if (inMode.equals("web")) {
			startActivityWithClass(MultiViewActivity.class);
			finish();
		} else {
			// 想定外のモード
			Log.w(TAG, "\"" + inMode + "\" is unknow mode." );
			// An unknown mode drops the camera connection and reports error -1003 together with
			// the mode string, leaving this screen open.
			mApplicationContext.getCameraConnectionManager().disconnectFromCamera();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mApplicationContext.showErrorAlert(inMode, -1003, CameraConnectActivity.this, null);
				}
			});
		}
	}
	private void startActivityWithClass(Class<?> inClass) {
		Intent theIntent = new Intent(this, inClass);
		if (theIntent != null) {
			startActivity(theIntent);
		}
	}

	// wifi接続アラート表示
	private void showWiFiAlert() {
		// show() returns the dialog, so the cancel listener is attached after the dialog is
		// already displayed.
		final AlertDialog theAlertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.connection_failed)
			.setMessage(R.string.fail_to_connect_via_wi_fi)
			.setNeutralButton(getString(R.string.to_wi_fi_settings), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showWifiSetting();
				}
			}).show();
		// Cancelling the alert finishes this activity; tapping the Wi-Fi settings button keeps it.
		theAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface inDialog) {
				finish();
			}
		});
	}
	// wifi設定表示
	private void showWifiSetting() {
		mApplicationContext.showWifiSetting(this, ACTIVITY_WIFI_SETTING );
	}

	private void showConnectingProgressDialog(String inTarget) {
		// The format string receives the joined SSID returned by getConnectedWifiSSID.
		String theMessage = String.format(getString(R.string.fmt_connecting_wi_fi), inTarget);
		// No cancel listener is attached, so this screen adds no handling of its own when the
		// spinner is cancelled.
		mApplicationContext.progressDialog().setMessage(theMessage).setProgressStyle(ProgressDialog.STYLE_SPINNER).setOnCancelListener(null).show(this);
	}

	private void hideConnectingProgressDialog() {
		ProgressDialogFragment.dismissIfExists(this);
	}

	// Event Notification Liseners
	private RemoteApp.NotificationListener mNotificationListener = new RemoteApp.NotificationListener() {

		@Override
		public void onNetworkConnected() {
		}

		@Override
		public void onNetworkDisconnected() {
		}

		@Override
		public void onBleConnection(String inAction) {
			// On the notification-state update the wake-up is sent once, with 250 passed unchanged
			// to wakeupBleDevice.
			if (inAction.equals("jp.co.dradania.exilimconnect.bluetooth.le.ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC")) {
				if (mIsSendBleNotify == true) {
					Log.w(TAG, "Will wakeupBleDevice");
					mApplicationContext.wakeupBleDevice(250);
					mIsSendBleNotify = false;
				}
			}
		}

		@Override
		public void onServiceFound(final String inName, final String inAddress, final int inPort, final HashMap<String, String> inInfo) {
			Log.i("CameraConnectActivity", "Service found: \"" + inName + "\" (" + inAddress + ":" + inPort + ")");
			// The connection attempt is started on the UI thread using the found service's name,
			// address, port and info.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i("CameraConnectActivity", "CameraConnectionTryStart to " + inName );
					mApplicationContext.CameraConnectionTryStart(inName, inAddress, inPort, inInfo);
				}
			});
		}

		@Override
		public void onServiceLost() {
			// Losing the service stops the attempt in progress.
			mApplicationContext.CameraConnectionTryStop();
		}

		@Override
		public void onTryFail(int inResult) {
			Log.i(TAG, "tryfail. result=" + inResult);
		}

		@Override
		public void onTryConnected(final String inMode, final String inType) {
			// On success this clears the stored BLE request mode and cancels the timeout so no
			// failure alert appears. It then hides the spinner and routes to the next screen on
			// the UI thread.
			Log.i(TAG, "connected. mode=" + inMode + ", type=" + inType);

			// 必要がなくなったのでnullにする
			mApplicationContext.setBleRequestMode(null);

			// wifi接続のタイマーを止める
			mApplicationContext.getConnectionTimer().cancelStart();

			hideConnectingProgressDialog();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startCameraActivity(inMode, inType);
				}
			});
		}

		@Override
		public void onTryBusy(final String inNameOther) {
			Log.i(TAG, "Camera is busy: \"" + inNameOther + "\"");
		}

		@Override
		public void onTryAppMode(final String inAppMode) {
			Log.i(TAG, "app_mode is still \"" +  inAppMode + "\"");

			// While the camera still reports app mode "REQUEST", the request mode stored from BLE
			// is sent to the camera. A response of 0 clears it, so it keeps being sent until it is
			// accepted.
			if (inAppMode != null && inAppMode.equals("REQUEST")) {
				CameraService cameraService = mApplicationContext.getCameraService();
				if (cameraService != null) {
					String theRequestMode   = mApplicationContext.getBleRequestMode();
					if (theRequestMode != null) {
						int theResp = cameraService.setAppMode(theRequestMode);
						if (theResp == 0) {
							mApplicationContext.setBleRequestMode(null);
						}
					} else {
						Log.w(TAG, "app_mode is \"" +  inAppMode + "\", but requestMode is null.");
					}
				}
			}
		}
	};
}
