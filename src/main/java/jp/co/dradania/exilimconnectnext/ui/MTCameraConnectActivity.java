/*
 * Drives the screen shown while the phone joins a camera over Wi-Fi, possibly woken over Bluetooth
 * LE, and moves on to the matching camera screen once a connection exists. On resume it either
 * jumps ahead when a camera manager is already connected, or, in the golf app with no connected
 * BLE camera, sends the user to the MT mode chooser when an MT unit is connected. The Wi-Fi button
 * opens system settings. Their result starts a 15-second timeout and a progress dialog. A PHASE
 * broadcast with MESSAGE 5 stops both and calls startCameraActivity. Back and Up both go through
 * cancelConnect.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.camera.params.CameraApiVersion;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ConnectedCameraAppMode;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;
import jp.co.dradania.exilimconnectnext.util.ProgressDialogFragment;

import org.json.JSONObject;

/**
 * ゴルフカメラ接続シーケンス画面
 */
public class MTCameraConnectActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code passed to App.showWifiSetting and matched in onActivityResult to recognise the
	 * return from the settings screen.
	 */
	private static final int ACTIVITY_WIFI_SETTING = 1;
	/**
	 * Delay of the shared connection timer, 15 s, after which the progress dialog is dropped and
	 * the Wi-Fi failure alert is shown unless a PHASE 5 broadcast cancelled it first.
	 */
	private static final int WIFI_CONNECTION_TIMEOUT_MSEC = 15000;

	/**
	 * アクティビティーの識別情報
	 */
	public static final String EXTRA_APP_MODE = "APP_MODE";
	/**
	 * Int extra holding WIFI_MODE_BY_WIFI or WIFI_MODE_WAKEUP_BY_BLE; a missing extra reads as 0,
	 * which is WIFI_MODE_BY_WIFI.
	 */
	public static final String EXTRA_WIFI_MODE = "WIFI_MODE";

	/**
	 * Chooses what onActivityResult does after settings: BY_WIFI waits on the joined SSID with a
	 * timer, WAKEUP_BY_BLE only checks for an already connected camera manager.
	 */
	public static final int WIFI_MODE_BY_WIFI = 0;
	public static final int WIFI_MODE_WAKEUP_BY_BLE = 1;

	private static final String TAG = MTCameraConnectActivity.class.getSimpleName();

	private App mApplicationContext;
	/**
	 * Null when the intent lacks EXTRA_APP_MODE; onResume then treats it like any mode other than
	 * WEBSERVER.
	 */
	private AppMode mAppMode; // 接続モード(WEBSERVER/LIVEVIEW/PUSH)
	/**
	 * Registered in onResume and unregistered in onPause, so PHASE and BLE broadcasts are acted on
	 * only while this screen is in front.
	 */
	private BroadcastReceiverWithFilter mReceiver = new MyReceiver();

	private int mWifiMode = WIFI_MODE_BY_WIFI;
	/**
	 * One-shot flag: the first BLE notification-state broadcast sends a second wakeup to that
	 * device, then this is cleared so later ones are ignored for this activity instance.
	 */
	private boolean mIsSendBleNotify = true;

	/** True from the alert's Wi-Fi settings button until their result arrives. */
	private boolean mIsWifiSettingShown;

	@Override
	protected void onCreate(Bundle inSavedInstanceState) {
		super.onCreate(inSavedInstanceState);
		Log.i(TAG, "onCreate");

		setContentView(R.layout.activity_mt_camera_connect);

		mApplicationContext = App.getApp(this);
		mApplicationContext.setPrevActivity(MTCameraConnectActivity.class.getSimpleName());

		findViewById(R.id.buttonWiFi).setOnClickListener(this);

		Intent theIntent = getIntent();
		if (theIntent != null) {
			// With the extra absent this is null, and the title and analytics screen fall to their
			// non-LIVEVIEW and non-WEBSERVER choices.
			mAppMode = (AppMode) theIntent.getSerializableExtra(EXTRA_APP_MODE);

			mWifiMode = theIntent.getIntExtra(EXTRA_WIFI_MODE, 0);

			ActionBar theActionBar = getActionBar();
			if (theActionBar != null) {
				theActionBar.setTitle(mAppMode == AppMode.LIVEVIEW ? R.string.introduction_title_remote_mt : R.string.look_in_camera_s_photo);
			}

			// メッセージテキストビューを取り出し
			TextView theMessageView = (TextView) findViewById(R.id.wifiMessageTextView);

			if (mWifiMode == WIFI_MODE_BY_WIFI) {
				if (mAppMode == AppMode.WEBSERVER) {
					theMessageView.setText(R.string.connecting_message);
				} else {
					theMessageView.setText(R.string.connecting_message);
				}
			} else {
				theMessageView.setText(R.string.connecting_message);
			}

			GoogleAnalyticsSender.sendGAScreen(mAppMode == AppMode.WEBSERVER ? R.string.ga_screen_d03_1_multi_android : R.string.ga_screen_d03_1_remote_android);
		}
	}

	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");
		// With no camera manager there is nothing to cancel, so back works at once; otherwise the
		// default back runs only from the callback after disconnect or cancellation completes, and
		// not at all if a cancel is already reserved.
		if (mApplicationContext.firstCameraManager() == null) {
			super.onBackPressed();
		} else {
			cancelConnect(new CancelConnectionCallBack() {
				@Override
				public void onCancelConnectionCallBack() {
					MTCameraConnectActivity.super.onBackPressed();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");

		mReceiver.register(this);

		// タイマーが起動された場合のみダイアログを消す
		if (!mApplicationContext.getConnectionTimer().wasStarted()) {
			dismissConnectingProgressDialog();
		}

		CameraManager theCameraManager = mApplicationContext.firstCameraManager();
		// An already connected camera skips the wait and goes straight to the screen for the
		// manager's current mode.
		if (theCameraManager != null && theCameraManager.isConnected()) {
			simulateStartCameraActivity(theCameraManager);
		} else if (theCameraManager == null) {
			boolean existBleDevice = false;

			// existBleDevice becomes true only when the first stored BLE address reports
			// CONNECTED, or unconditionally in WEBSERVER mode; later addresses in the list are not
			// checked.
			if (mAppMode == null || !mAppMode.equals(AppMode.WEBSERVER)) {
				if (mApplicationContext.getBleAddressList() != null && mApplicationContext.getBleAddressList().size() != 0) {
					// 接続済みのBLEデバイスが存在しているか確認
					if (mApplicationContext.getBleAddressList().size() > 0) {
						String theBleAddress = mApplicationContext.getBleAddressList().get(0);
						BluetoothLeClient.ConnectionState theConnectionState = mApplicationContext.getConnectionState(theBleAddress);
						if (theConnectionState == BluetoothLeClient.ConnectionState.CONNECTED) {
							existBleDevice = true;
						}
					}
				}
			} else {
				// WEBSERVER の場合は MT の接続を確認しない
				existBleDevice = true;
			}

			// Golf app with no connected BLE camera: the first MT address reporting CONNECTED
			// opens ChooseMtModeActivity with CLEAR_TOP and ends this screen; the break keeps it
			// to one redirect.
			if (mApplicationContext.isGolfApp() && !existBleDevice) {
				List<String> addresses = mApplicationContext.getMTBleAddressList();
				for (String address : addresses) {
					if (mApplicationContext.getConnectionStateForMT(address) == BluetoothLeClient.ConnectionState.CONNECTED) {
						Intent intent = new Intent(this, ChooseMtModeActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		mApplicationContext.setPrevActivity(MTCameraConnectActivity.class.getSimpleName());
		// Drops the pending Wi-Fi timeout so its alert cannot fire while this screen is hidden;
		// PHASE broadcasts arriving while paused are also no longer received here.
		mApplicationContext.getConnectionTimer().cancelStart();
		mReceiver.unregister(this);

		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		// Up cancels with an empty callback and finishes immediately, without waiting for the
		// disconnect to finish as onBackPressed does.
		case android.R.id.home:
			cancelConnect(new CancelConnectionCallBack() {
				@Override
				public void onCancelConnectionCallBack() {
				}
			});

			finish();
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonWiFi:
			showWifiSetting();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
		switch (requestCode) {
		case ACTIVITY_WIFI_SETTING:
			// Cleared first so a later dismissal of the failure alert finishes the activity again.
			mIsWifiSettingShown = false;
			if (mWifiMode == WIFI_MODE_BY_WIFI) {
				// A null or empty SSID means no network was joined; no dialog or timer is started
				// and the user stays on this screen.
				String ssid = mApplicationContext.getConnectedSSID();
				if (ssid == null || (ssid != null && ssid.compareTo("") == 0)) {
					Log.i(TAG, "[SSID] is null");
					return;
				}
				showConnectingProgressDialog(ssid);

				// タイマーを設定する
				Log.i(TAG, "Wifi connection timer.");
				// Cancelling before starting leaves a single pending timeout; runOnUiThread makes
				// the dialog and alert run on the UI thread whichever thread the timer fires on.
				mApplicationContext.getConnectionTimer().cancelStart();
				mApplicationContext.getConnectionTimer().start(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.i(TAG, "Wifi connection timer timeout!");
								dismissConnectingProgressDialog();
								showWiFiAlert();
							}
						});
					}
				}, WIFI_CONNECTION_TIMEOUT_MSEC);

			} else if (mWifiMode == WIFI_MODE_WAKEUP_BY_BLE) {
				// In BLE wakeup mode only an already connected camera manager moves on; otherwise
				// the screen keeps waiting for a PHASE broadcast.
				CameraManager theCameraManager = mApplicationContext.firstCameraManager();
				if (theCameraManager != null && theCameraManager.isConnected()) {
					simulateStartCameraActivity(theCameraManager);
				} else {
					Log.d(TAG, "onActivityResult CameraManager is null");
				}
			}
			break;
		}
	}

	/**
	 * 接続画面からカメラアプリ画面へシミュレートする.
	 *
	 * @param inCameraManager
	 *            カメラマネージャ
	 */
	private void simulateStartCameraActivity(CameraManager inCameraManager) {
		Log.i(TAG, "simulateStartCameraActivity(" + inCameraManager + ")");

		// Uses the mode and address the manager already holds, taking the same path as a PHASE 5
		// broadcast reporting them.
		startCameraActivity(inCameraManager.getMode(), inCameraManager.getCameraAddressInfo());
	}

	/**
	 * MT に対応したカメラかを判定します.
	 * 
	 * @param inCameraAddressInfo
	 *            カメラ接続情報
	 * @return ゴルフカメラでない場合、またはapiバージョンが8.0.0以上の場合にtrue
	 */
	private boolean isCameraForMt(CameraAddressInfo inCameraAddressInfo) {
		// Example: a golf camera whose API version compares below VERSION_800 returns false, so
		// startCameraActivity opens RemoteCaptureActivity or MultiViewActivity even while an MT
		// unit is connected; an unknown address counts as suitable.
		CameraManager theCameraManager = mApplicationContext.cameraManagerFromAddress(inCameraAddressInfo);
		if (theCameraManager == null || !theCameraManager.isGolfCamera()) {
			return true;
		}
		// ゴルフカメラの場合はapiバージョンが8.0.0以上かで判定する
		return theCameraManager.getApiVersion().compareTo(CameraApiVersion.VERSION_800) >= 0;
	}

	/**
	 * カメラアプリ画面へ遷移します.
	 *
	 * @param inMode
	 *            遷移先モード
	 * @param inCameraAddressInfo
	 *            カメラの接続情報
	 */
	private void startCameraActivity(ConnectedCameraAppMode inMode, CameraAddressInfo inCameraAddressInfo) {
		// LIVE and WEB each open an MT screen in the golf app when some MT address reports
		// CONNECTED and isCameraForMt holds, else the plain screen; all pass ADDRESS and
		// FIRST=true and finish this activity. PUSH does nothing.
		switch (inMode) {
		case LIVE:
			if (mApplicationContext.isGolfApp()) {
				// Set once the MT screen is started, so the break below leaves the switch instead
				// of also starting RemoteCaptureActivity.
				boolean mIsFirstMtTime = false;
				boolean isCameraForMt = isCameraForMt(inCameraAddressInfo);

				List<String> addresses = mApplicationContext.getMTBleAddressList();
				for (String address : addresses) {
					if (mApplicationContext.getConnectionStateForMT(address) == BluetoothLeClient.ConnectionState.CONNECTED && isCameraForMt) {
						Intent intent = new Intent(this, ChooseMtModeActivity.class);
						intent.putExtra("ADDRESS", inCameraAddressInfo);
						intent.putExtra("FIRST", true);

						startActivity(intent);
						finish();

						mIsFirstMtTime = true;
						break;
					}
				}

				if (mIsFirstMtTime) {
					break;
				}
			}

			{
				// Reached outside the golf app, or in it when no MT unit is connected or the
				// camera is not suitable for MT.
				Intent intent = new Intent(this, RemoteCaptureActivity.class);
				intent.putExtra("ADDRESS", inCameraAddressInfo);
				intent.putExtra("FIRST", true);

				startActivity(intent);
				finish();
			}
			break;

		case PUSH:
			break;
		case WEB:
			if (mApplicationContext.isGolfApp()) {
				// Same role as in LIVE: stops MultiViewActivity from also starting after
				// MTMultiViewActivity was opened.
				boolean mIsFirstMtTime = false;
				boolean isCameraForMt = isCameraForMt(inCameraAddressInfo);

				List<String> addresses = mApplicationContext.getMTBleAddressList();
				for (String address : addresses) {
					if (mApplicationContext.getConnectionStateForMT(address) == BluetoothLeClient.ConnectionState.CONNECTED && isCameraForMt) {
						Intent intent = new Intent(this, MTMultiViewActivity.class);
						intent.putExtra("ADDRESS", inCameraAddressInfo);
						intent.putExtra("FIRST", true);
						startActivity(intent);
						finish();

						mIsFirstMtTime = true;
						break;
					}
				}

				if (mIsFirstMtTime) {
					break;
				}
			}

			{
				Intent intent = new Intent(this, MultiViewActivity.class);
				intent.putExtra("ADDRESS", inCameraAddressInfo);
				intent.putExtra("FIRST", true);
				startActivity(intent);
				finish();
			}
			break;
		default:
			Log.w(TAG, '"' + inMode.getString() + '"' + " is unknow mode.");

			// The unsupported camera is disconnected with no completion handler before the error
			// alert is posted to the UI thread.
			CameraManager theCameraManager = mApplicationContext.cameraManagerFromAddress(inCameraAddressInfo);
			if (theCameraManager != null) {
				theCameraManager.disconnect(Cause.NORMAL, null);
			}

			// サポート外のカメラと通知します
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertUtil.errorAlert(MTCameraConnectActivity.this, getString(R.string.can_t_support_this_camera) + " (" + '"' + inMode.getString() + '"' + " is unknown mode)");
				}
			});
			break;
		}
	}

	/**
	 * 接続シーケンスを中断状態にします.
	 */
	private void cancelConnect(CancelConnectionCallBack inCallBack) {
		// Returns without calling inCallBack when a cancel is already reserved, so repeated back
		// presses during cancellation start no new disconnect or polling.
		final CameraManager theCameraManager = mApplicationContext.firstCameraManager();

		if (theCameraManager != null && theCameraManager.isReserveCancel()) {
			return; // 既に中断済みの場合は処理しない
		}

		// 状態を NONE に戻します
		mApplicationContext.setAppMode(AppMode.NONE);

		if (theCameraManager != null) {
			// キャンセルを有効にします
			theCameraManager.cancelConnect();

			if (theCameraManager.isConnected()) { // 接続済みの場合は切断します
				// Cleanup and the callback run on the main looper once the disconnect completes,
				// whatever inError holds, since the handler does not check it.
				theCameraManager.disconnect(Cause.NORMAL, new CameraManager.CompletionHandler() {
					@Override
					public void onCompletion(CameraManager inCameraManager, HttpURLConnectionResponse inResponse, JSONObject inData, Exception inError) {
						HandlerUtil.postOnMainLooper(new Runnable() {
							@Override
							public void run() {
								theCameraManager.clearConnectionManager();
								theCameraManager.cleanup();
								inCallBack.onCancelConnectionCallBack();
							}
						});
					}
				});
			} else {
				// Not connected: polls every 100 ms, starting immediately, until isCancelled. The
				// TimerTask and its Timer are cancelled then, which stops further polls.
				Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						if (theCameraManager.isCancelled()) {
							cancel();
							timer.cancel();
							HandlerUtil.postOnMainLooper(new Runnable() {
								@Override
								public void run() {
									Log.i(TAG, "complete disconnect operation");
									theCameraManager.cleanup();
									inCallBack.onCancelConnectionCallBack();

									cancel();
								}
							});
						} else {
							Log.i(TAG, "wait disconnect operation");
						}
					}
				};

				// 接続解除中の場合はcomplete disconnect operationとログに出るまで待つ
				timer.schedule(task, 0, 100);
			}
		}
	}

	/**
	 * Wi-Fi接続に失敗したアラートを表示する.
	 */
	private void showWiFiAlert() {
		// Shown on Wi-Fi timeout. The positive button sets mIsWifiSettingShown before opening
		// settings, so the dismissal that follows keeps the activity; any other dismissal finishes
		// it.
		AlertDialogFragment theFragment = AlertDialogFragment.newInstance();
		theFragment.setTitle(R.string.connection_failed);
		theFragment.setMessage(R.string.fail_to_connect_via_wi_fi);
		theFragment.setPositiveButton(R.string.to_wi_fi_settings);
		theFragment.setPositiveButtonListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mIsWifiSettingShown = true;
				showWifiSetting();
			}
		});

		theFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!mIsWifiSettingShown) {
					finish();
				}
			}
		});

		theFragment.showAlert(this);
	}

	/**
	 * Wi-Fi設定画面を表示します.
	 */
	private void showWifiSetting() {
		// The result returns to onActivityResult under ACTIVITY_WIFI_SETTING, which clears
		// mIsWifiSettingShown again.
		mApplicationContext.showWifiSetting(this, ACTIVITY_WIFI_SETTING);
	}

	/** 「Wi-Fi接続中です。」進捗を表示します. */
	private void showConnectingProgressDialog(String inSSID) {
		// The SSID is formatted into the connecting message; it is shown with a null cancel
		// listener and dismissed by dismissConnectingProgressDialog.
		new ProgressDialogFragment.Builder().setMessage(String.format(getString(R.string.fmt_connecting_wi_fi), inSSID)).setProgressStyle(0).setOnCancelListener(null).show(this);
	}

	/** 「Wi-Fi接続中です。」進捗を閉じます. */
	private void dismissConnectingProgressDialog() {
		ProgressDialogFragment.dismissIfExists(this);
	}

	/** 接続シーケンスを中断するコールバック */
	private interface CancelConnectionCallBack {
		public void onCancelConnectionCallBack();
	}

	/** サービスからの情報を受けます. */
	private class MyReceiver extends BroadcastReceiverWithFilter {
		@Override
		public void onReceive(Context inContext, Intent inIntent) {
			// The BLE notification-state action triggers the one-shot second wakeup with argument
			// 100; PHASE with MESSAGE 5 carries the camera's ADDRESS and MODE, and other MESSAGE
			// values are ignored.
			switch (inIntent.getAction()) {
			case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC":
				if (mIsSendBleNotify) {
					Log.d(TAG, "Will send 2nd wakeupBleDevice");
					String address = inIntent.getStringExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.ADDRESS");
					mApplicationContext.wakeupBleDevice(address, 100);
					mIsSendBleNotify = false;
				}
				break;
			case "PHASE":
				switch (inIntent.getIntExtra("MESSAGE", 0)) {
				case 5: {
					final CameraAddressInfo theAddress = inIntent.getParcelableExtra("ADDRESS");
					final ConnectedCameraAppMode theMode = (ConnectedCameraAppMode) inIntent.getSerializableExtra("MODE");

					// Wi-Fi接続タイマーを停止する
					mApplicationContext.getConnectionTimer().cancelStart();

					// Wi-Fi接続中ダイアログを削除する
					dismissConnectingProgressDialog();

					// The reserved-cancel check runs on the UI thread just before navigating, so a
					// cancel begun after the broadcast still stops the transition.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// キャンセル中の場合は遷移しない
							if (mApplicationContext.firstCameraManager().isReserveCancel()) {
								return;
							}

							startCameraActivity(theMode, theAddress);
						}
					});
					break;
				}
				default:
					break;
				}
				break;
			}
		}

		@Override
		public IntentFilter filter() {
			return filterWithActions("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC", "PHASE");
		}
	}
}
