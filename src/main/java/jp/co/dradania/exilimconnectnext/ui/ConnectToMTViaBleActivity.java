/*
 * Pairs the phone with a BLE device for MT use and closes once the device's service is connected.
 * onResume registers a local broadcast receiver, and only the first onResume asks the App to
 * connect, guarded by mRequestDone. onPause unregisters the receiver. A spinner dialog naming the
 * device stays up until SERVICE_CONNECTED dismisses it and finishes the activity. A
 * DISCONNECTED_ERROR with a non-zero code swaps the spinner for a warning alert whose button
 * finishes. The cancel button and the spinner's cancel listener both stop the MT connection and
 * finish.
 */
package jp.co.dradania.exilimconnectnext.ui;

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
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.ble.BleDevice;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.DelayedTask;
import jp.co.dradania.exilimconnectnext.util.ProgressDialogFragment;
import jp.co.dradania.exilimconnectnext.util.ToastUtil;

/**
 * MTリモコンへの接続アクティビティ
 */
public class ConnectToMTViaBleActivity extends Activity implements View.OnClickListener{
    private static final String TAG = ConnectToMTViaBleActivity.class.getSimpleName();

    //----------------------------------------------------------------------------
    // BLE デバイスのパラメータ

    public static final String EXTRA_SELECTED_BLE_DEVICE = "SELECTED_BLE_DEVICE";
    /**
     * Intent extra keys read in onCreate. The BleDevice parcelable is required, because it is
     * dereferenced at once. The address string may be absent, in which case null is passed on to
     * connectToBleDeviceForMT.
     */
    public static final String EXTRA_ADDRESS = "ADDRESS";

    private BleDevice mBleDevice;
    private String mAddressForReplace;

    //----------------------------------------------------------------------------
    // アプリケーションコンテキスト

    private App mApplicationContext;

    //----------------------------------------------------------------------------
    // その他メンバ

    private BroadcastReceiver mMTStatusReceiver;
    /**
     * Set after the first connect request, so later onResume calls do not repeat it. A recreated
     * activity starts again with false.
     */
    private boolean mRequestDone;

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
        setContentView(R.layout.activity_connect_to_mt_via_ble);
        mApplicationContext = App.getApp(this);
        mMTStatusReceiver = new MTStatusReceiver();

        // タイトル・メッセージ
        Button cancelButton = (Button)findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        getActionBar();

        mBleDevice = getIntent().getParcelableExtra(EXTRA_SELECTED_BLE_DEVICE);
        mAddressForReplace = getIntent().getStringExtra(EXTRA_ADDRESS);

        // The device name is shown whole, with no prefix removed. getName() is dereferenced
        // directly, so the device must report a name.
        updateUiMessageWithBleName(mBleDevice.getDevice().getName());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // ブロードキャスト受信
        IntentFilter filter = new IntentFilter("CAMERA_RESOLVED");
        filter.addAction("WIFI_AP_SCANNED");
        filter.addAction("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD");
        filter.addAction("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DISCONNECTED_ERROR");
        filter.addAction("jp.co.dradania.exilimconnect.app.BluetoothLeClient.SERVICE_CONNECTED");
        // Registered with LocalBroadcastManager, so only in-process broadcasts reach the receiver.
        // The matching unregister is in onPause, so a SERVICE_CONNECTED sent while this screen is
        // paused is not seen here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMTStatusReceiver, filter);
        // BLE デバイス選択
        if (mRequestDone == false) {
            // The connect request is sent after registration, so broadcasts caused by it have a
            // listener. The trailing true is passed through unchanged.
            mApplicationContext.connectToBleDeviceForMT(mBleDevice, mAddressForReplace, true);
            mRequestDone = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMTStatusReceiver);
        super.onPause();
    }

    //============================================================================
    // View のコールバック
    //============================================================================

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancelButton) {
            // Cancel only stops the MT connection attempt for this device's address and closes.
            // The spinner's cancel listener also disconnects first.
            mApplicationContext.stopConnectToPeripheralForMT(mBleDevice.getDeviceAddress(), true);
            finish();
        }
    }

    //============================================================================
    // UI コールバックの処理
    //============================================================================
    private void updateUiMessageWithBleName(String bleName) {
        updateTitleAndMessage(R.string.paring_mt_title, R.string.paring_mt_message);
        showPairingProgressDialog(bleName);
    }

    private void updateTitleAndMessage(int resIdForTitle, int resIdForMessage) {
        updateTitleAndMessage(resIdForTitle, getString(resIdForMessage));
    }

    /**
     * Each TextView is looked up on every call and skipped if it is absent, so a layout missing
     * one still updates the other.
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
     * MTの接続状態のイベントを受信するクラス
     */
    private class MTStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A switch on a String throws NullPointerException for a null action. Actions without
            // their own case are logged by the default branch and otherwise ignored.
            switch (action) {
                case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD": {
                    String ssid = intent.getStringExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.SSID");
                    break;
                }
                case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DISCONNECTED_ERROR": {
                    // A missing ERROR extra defaults to 0, which onDisconnectedError ignores.
                    int error = intent.getIntExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.ERROR", 0);
                    onDisconnectedError(error);
                    break;
                }
                case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.SERVICE_CONNECTED": {
                    // A connected service counts as success. The spinner is dismissed and the
                    // screen closes without showing any alert.
                    hidePairingProgressDialog();
                    finish();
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

        // Code 0 means nothing to report. For other codes, the spinner is closed before the
        // warning alert, whose button finishes the activity.
        if (error != 0) {
            ToastUtil.debug(mApplicationContext, "BLEが切断されました。やり直してください: " + error);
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

    //============================================================================
    // ポップアップ表示
    //============================================================================

    /**
     * BLE パリングのプログレスダイアログ表示する。
     */
    private void showPairingProgressDialog(String bleName) {
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_c01_2_android);
        String msg = String.format(getString(R.string.fmt_connectting_via_ble), bleName);
        // The dialog can be cancelled. Its cancel listener disconnects from the device, then stops
        // the MT connection attempt, then finishes.
        new ProgressDialogFragment.Builder()
                .setMessage(msg)
                .setProgressStyle(ProgressDialog.STYLE_SPINNER)
                .setCancelable(true)
                .setCanceButtonDisable(false)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mApplicationContext.disconnectFromBleDevice(mBleDevice.getDeviceAddress());
                        mApplicationContext.stopConnectToPeripheralForMT(mBleDevice.getDeviceAddress(), true);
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

}
