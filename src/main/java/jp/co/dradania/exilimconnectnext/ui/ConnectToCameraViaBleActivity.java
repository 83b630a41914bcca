/*
 * Pairs the phone with a camera over BLE and then waits for the camera to be found on its Wi-Fi
 * access point. onResume registers a local broadcast receiver, and only the first onResume asks
 * the App to connect, guarded by mRequestDone. Each broadcast moves the screen forward. When the
 * SSID arrives, the spinner is replaced by a Wi-Fi waiting message and a 30-second timer starts. A
 * resolved camera stops the timer and shows a success alert, and a timeout offers the Wi-Fi
 * settings screen. The cancel button, the back key and the spinner's cancel listener all stop the
 * connection attempt and finish.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.ble.BleDevice;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.DelayedTask;
import jp.co.dradania.exilimconnectnext.util.ProgressDialogFragment;
import jp.co.dradania.exilimconnectnext.util.ToastUtil;

/**
 * カメラへの接続アクティビティ
 */
public class ConnectToCameraViaBleActivity extends Activity implements View.OnClickListener{
    private static final String TAG = ConnectToCameraViaBleActivity.class.getSimpleName();

    //----------------------------------------------------------------------------
    // BLE デバイスのパラメータ

    public static final String EXTRA_SELECTED_BLE_DEVICE = "SELECTED_BLE_DEVICE";
    /**
     * Intent extra keys read in onCreate. The BleDevice parcelable is required, because onCreate
     * dereferences it at once. The address string may be absent, in which case null is passed on
     * to connectToBleDevice as mAddressForReplace.
     */
    public static final String EXTRA_ADDRESS = "ADDRESS";

    private BleDevice mBleDevice;
    private String mAddressForReplace;
    /**
     * Prefix removed from the BLE device name for display only. For example, a device named
     * "EX-ABC" is shown as "ABC", and a name without this prefix at its start is shown whole.
     */
    private static String CASIO_BLE_DEV_PREFIX = "EX-";

    //----------------------------------------------------------------------------
    // アクティビティ・インテントの ID

    private static final int ACTIVITY_WIFI_SETTING = 1;

    //----------------------------------------------------------------------------
    // アプリケーションコンテキスト

    private App mApplicationContext;

    //----------------------------------------------------------------------------
    // その他メンバ

    private BroadcastReceiver mCameraWiFiStatusReceiver;
    /**
     * Timeout for the Wi-Fi wait, 30 * 1000 = 30000 ms. Each call to startWifiWaitTimer restarts
     * this full span from zero.
     */
    private static int WIFI_WAIT_TIMEOUT_MSEC = 30 * 1000;
    /**
     * Set after the first connect request, so later onResume calls, such as the one after
     * returning from Wi-Fi settings, do not send it again. It is an instance field, so a recreated
     * activity starts with false and requests again.
     */
    private boolean mRequestDone;

    /**
     * Pending timeout task. startWifiWaitTimer replaces it after cancelling the old one. It stays
     * non-null after cancelStart, so stopWifiWaitTimer may cancel an already cancelled task.
     */
    private DelayedTask mDelayedTask;

    //============================================================================
    // アクティビティのライフサイクル
    //============================================================================

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_to_camera_via_ble);
        mApplicationContext = App.getApp(this);
        mCameraWiFiStatusReceiver = new CameraWiFiStatusReceiver();

        // タイトル・メッセージ
        Button cancelButton = (Button)findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        ActionBar bar = getActionBar();
        bar.setTitle(getString(R.string.paring_with_camera));

        // 選択したデバイス
        mBleDevice = getIntent().getParcelableExtra(EXTRA_SELECTED_BLE_DEVICE);
        mAddressForReplace = getIntent().getStringExtra(EXTRA_ADDRESS);

        // getName() is dereferenced directly, so the device must report a name. The prefix is
        // stripped only when the name starts with it.
        String devName = mBleDevice.getDevice().getName();
        if (devName.startsWith(CASIO_BLE_DEV_PREFIX)) {
            devName = devName.substring(CASIO_BLE_DEV_PREFIX.length());
        }
        updateUiMessageWithBleName(devName);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // ブロードキャスト受信
        IntentFilter filter = new IntentFilter("CAMERA_RESOLVED");
        filter.addAction("WIFI_AP_SCANNED");
        filter.addAction("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD");
        filter.addAction("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DISCONNECTED_ERROR");
        // Registered with LocalBroadcastManager, so only in-process broadcasts from this app reach
        // the receiver. The matching unregister is in onPause, so events sent while another screen
        // is in front are not seen here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCameraWiFiStatusReceiver, filter);

        // BLE デバイス選択
        if (mRequestDone == false) {
            // The connect request is sent after the receiver is registered, so status broadcasts
            // caused by it have a listener. The trailing true is passed through unchanged.
            mApplicationContext.connectToBleDevice(mBleDevice, mAddressForReplace, true);
            mRequestDone = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // The timer is cancelled here so the timeout alert cannot fire while the activity is in
        // the background. onActivityResult starts a fresh wait on return from Wi-Fi settings
        // unless a camera was found meanwhile.
        stopWifiWaitTimer();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCameraWiFiStatusReceiver);
        super.onPause();
    }

    //============================================================================
    // View のコールバック
    //============================================================================

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancelButton) {
            // Cancel only stops the attempt for this device's address and closes the screen. The
            // spinner's cancel listener additionally disconnects first.
            mApplicationContext.stopConnectToPeripheral(mBleDevice.getDeviceAddress(), true);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back stops the connection attempt, as the cancel button does.
        mApplicationContext.stopConnectToPeripheral(mBleDevice.getDeviceAddress(), true);
        super.onBackPressed();
    }

    //============================================================================
    // アクティビティコールバック
    //============================================================================

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + intent + ")");
        // Only the Wi-Fi settings request is handled, and resultCode is ignored. Coming back from
        // settings by any route restarts the 30-second wait unless a camera was found meanwhile,
        // as CAMERA_RESOLVED is not received while settings are in front.
        switch (requestCode) {
            case ACTIVITY_WIFI_SETTING:
                // A non-null first camera manager is taken to mean the camera was resolved while
                // the settings screen was in front.
                CameraManager camera = mApplicationContext.firstCameraManager();
                if (camera != null) {
                    showSucceedToConnectWiFiAlert(camera.getCameraAddressInfo().getCameraName());
                    logParingCamera(camera.getCameraAddressInfo().getCameraName());
                } else {
                    startWifiWaitTimer();
                }
                break;
        }
    }

    //============================================================================
    // UI コールバックの処理
    //============================================================================

    private void updateUiMessageWithBleName(String bleName) {
        updateTitleAndMessage(R.string.search_camera_view_title, R.string.search_camera_view_message);
        showPairingProgressDialog(bleName);
    }

    private void updateUiMessageWhenPairing(String ssidName) {
        // Runs when the SSID and password arrive over BLE. It closes the spinner, shows the SSID
        // in the message and starts the wait for a resolved camera.
        hidePairingProgressDialog();
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_c01_3_android);
        String label = String.format(getString(R.string.fmt_message_bluetooth_connection_successful_short), ssidName);
        updateTitleAndMessage(R.string.bluetooth_connection_successful, label + "\n" + getString(R.string.connecting_to_wi_fi_message));
        startWifiWaitTimer();
    }

    /**
     * Runs on WIFI_AP_SCANNED. It only rewrites the title and message; the receiver restarts the
     * timer right after this call.
     */
    private void updateUiMessageWhenCameraAPScanned(String ssidName) {
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_c02_1_android);
        String label = String.format(getString(R.string.fmt_message_bluetooth_connection_successful_short), ssidName);
        updateTitleAndMessage(R.string.connecting_title, label + "\n" + getString(R.string.connecting_to_wi_fi_message));
    }

    private void updateTitleAndMessage(int resIdForTitle, int resIdForMessage) {
        updateTitleAndMessage(resIdForTitle, getString(resIdForMessage));
    }

    /**
     * Each TextView is looked up on every call and skipped if it is absent, so a layout missing
     * one of them still updates the other.
     */
    private void updateTitleAndMessage(int resIdForTitle, CharSequence message) {
        TextView view = (TextView) findViewById(R.id.paringTitleTextView);
        if (null != view) {
            view.setText(resIdForTitle);
        }
        view = (TextView) findViewById(R.id.paringMessageTextView);
        if (null != view) {
            view.setText(message);
        }
    }

    //============================================================================
    // ブロードキャスト受信
    //============================================================================

    /**
     * カメラの接続状態のイベントを受信するクラス
     */
    private class CameraWiFiStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A switch on a String throws NullPointerException for a null action. Every action
            // added to the filter in onResume has its own case.
            switch (action) {
                case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD": {
                    String ssid = intent.getStringExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.SSID");
                    updateUiMessageWhenPairing(ssid);
                    break;
                }
                case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DISCONNECTED_ERROR": {
                    // A missing ERROR extra defaults to 0, which onDisconnectedError treats as no
                    // error and ignores.
                    int error = intent.getIntExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.ERROR", 0);
                    onDisconnectedError(error);
                    break;
                }
                case "WIFI_AP_SCANNED": {
                    String ssid = intent.getStringExtra("SSID");
                    // This broadcast always restarts the 30-second wait, even when it carries an
                    // error. With a non-zero error, onWiFiSwitchError then cancels that freshly
                    // started timer and shows the failure alert instead.
                    int error = intent.getIntExtra("ERROR", 0);
                    updateUiMessageWhenCameraAPScanned(ssid);
                    startWifiWaitTimer();
                    if (error != 0) {
                        onWiFiSwitchError(error);
                    }
                    break;
                }
                case "CAMERA_RESOLVED": {
                    // The camera name decides what the user sees. A null or empty name makes
                    // showSucceedToConnectWiFiAlert return without an alert, yet the timer is
                    // already stopped here. For an empty but non-null name, logParingCamera still
                    // sends an event.
                    CameraAddressInfo camInfo = intent.getParcelableExtra("CAMERA_ADDRESS_INFO");
                    stopWifiWaitTimer();
                    showSucceedToConnectWiFiAlert(camInfo.getCameraName());
                    logParingCamera(camInfo.getCameraName());
                    break;
                }
                default:
                    Log.w(TAG, "Unknown action: \"" + action + "\"");
                    break;
            }
        }
    }

    //============================================================================
    // エラー処理
    //============================================================================

    private void onDisconnectedError(int error) {
        Log.w(TAG, "onDisconnectedError(" + error + ")");

        // Code 0 means nothing to report. For any other code, the timer is stopped first so a
        // timeout alert cannot appear over this one, and the spinner is closed before the alert
        // whose button ends the activity.
        if (error != 0) {
            ToastUtil.debug(mApplicationContext, "BLEが切断されました。やり直してください: " + error);
            stopWifiWaitTimer();
            hidePairingProgressDialog();
            AlertUtil.warningAlert(this,
                    R.string.connection_failed, R.string.fatal_bluetooth_error_message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        }
    }

    private void onWiFiSwitchError(int error) {
        // The caller only passes non-zero codes, so this check repeats its test. Stopping the
        // timer keeps the timeout alert from following this one.
        if (error != 0) {
            Log.w(TAG, "onWiFiSwitchError(" + error + ")");
            stopWifiWaitTimer();
            ToastUtil.debug(this, "Wi-Fi切り替えできませんでした。やり直してください: " + error);
            AlertUtil.warningAlert(this,
                    R.string.connection_failed, R.string.fatal_wi_fi_switch_error_message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        }
    }

    //============================================================================
    // タイムアウト
    //
    // Wi-Fi 接続待ちの間に「カメラ解決通知」を受信しない場合に、タイムアウトとする
    //============================================================================

    /**
     * Wi-Fi 接続待ちのタイムアウトのタイマーを開始する。
     * タイムアウト時は Wi-Fi 接続失敗のメッセージを表示する。
     */
    private void startWifiWaitTimer() {
        // Cancelling first keeps at most one pending timeout in the field. Repeated calls, such as
        // SSID received and then AP scanned, move the deadline instead of adding a second alert.
        stopWifiWaitTimer();
        mDelayedTask = new DelayedTask();
        mDelayedTask.start(new Runnable() {
            @Override
            public void run() {
                // The alert touches views, so the timeout callback posts it to the UI thread
                // rather than showing it from wherever DelayedTask runs it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFailToConnectWiFiAlert();
                    }
                });
            }
        }, WIFI_WAIT_TIMEOUT_MSEC);
    }

    /**
     * タイマーを停止させる。
     */
    private void stopWifiWaitTimer() {
        // Does nothing before the first start, while the field is still null.
        if (null != mDelayedTask) {
            mDelayedTask.cancelStart();
        }
    }

    //============================================================================
    // ポップアップ表示
    //============================================================================

    /**
     * カメラとの Wi-FiAP 接続が成功した旨を知らせるメッセージを表示する。
     */
    private void showSucceedToConnectWiFiAlert(final String cameraModelName) {
        // A null or empty name also skips the location start, the pairing count increment and the
        // analytics screen that follow.
        if(null == cameraModelName || 0 == cameraModelName.compareTo("")) {
            return;
        }
        //Camera接続処理終了後に、位置情報の学習を開始する
        if (!mApplicationContext.isGolfApp() && AppPreferences.getEmbedGeoTag(this)) {
            // Location updates start only outside the golf app and only when geo-tag embedding is
            // enabled in preferences.
            mApplicationContext.getLocationUpdater().start();
        }

        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_c02_2);
        // The stored count is incremented and then read back for logging. A stored 4 becomes 5,
        // and 5 is logged.
        AppPreferences.setParingCount(AppPreferences.getParingCount(this) + 1, this);
        GoogleAnalyticsSender.logParingCount(AppPreferences.getParingCount(this));

        AlertUtil.warningAlert(this,
                getString(R.string.pairing_completed),
                String.format(getString(R.string.fmt_succeed_to_connect_via_wi_fi), cameraModelName),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    /**
     * カメラの Wi-Fi AP に接続できなかった旨を知らせるメッセージを表示する。
     */
    private void showFailToConnectWiFiAlert() {
        Log.w(TAG, "showFailToConnectWiFiAlert");

        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_c02_4);
        // The positive button starts a new wait and then opens Wi-Fi settings with request code
        // ACTIVITY_WIFI_SETTING, which onActivityResult handles on return.
        AlertUtil.showAlert(this,
                0, R.string.connection_failed, R.string.fail_to_connect_via_wi_fi,
                R.string.to_wi_fi_settings, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startWifiWaitTimer();
                        mApplicationContext.showWifiSetting(
                                ConnectToCameraViaBleActivity.this,
                                ACTIVITY_WIFI_SETTING);
                    }
                });
    }

    /**
     * BLE パリングのプログレスダイアログ表示する。
     */
    private void showPairingProgressDialog(String bleName) {
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_c01_2_android);
        String msg = String.format(getString(R.string.fmt_connectting_via_ble), bleName);
        // The dialog can be cancelled. Its cancel listener disconnects from the device, stops the
        // connection attempt and finishes, which is one step more than the cancel button takes.
        new ProgressDialogFragment.Builder()
                .setMessage(msg)
                .setProgressStyle(ProgressDialog.STYLE_SPINNER)
                .setCancelable(true)
                .setCanceButtonDisable(false)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mApplicationContext.disconnectFromBleDevice(mBleDevice.getDeviceAddress());
                        mApplicationContext.stopConnectToPeripheral(mBleDevice.getDeviceAddress(), true);
                        finish();
                    }
                })
                .show(this);
    }

    /**
     * BLE パリングのプログレスダイアログを隠す。
     */
    private void hidePairingProgressDialog() {
        ProgressDialogFragment.dismissIfExists(this);
    }

    //============================================================================
    // GA
    //============================================================================

    /**
     * ペアリングしたカメラの機種名を GA に送信する。
     */
    private void logParingCamera(String cameraName) {
        // カメラ機種名から-以降は削除
        if (cameraName != null) {
            String label = cameraName;
            // Everything from the last hyphen on is dropped, e.g. "AB-CD-1" gives "AB-CD". A name
            // with no hyphen is sent unchanged, and an empty name is sent as an empty label.
            int index = cameraName.lastIndexOf('-');
            if (index != -1) {
                label = cameraName.substring(0, index);
            }
            GoogleAnalyticsSender.sendGAEvent(
                    getString(R.string.ga_event_category_camera),
                    getString(R.string.ga_event_action_paring),
                    label);
        }
    }
}
