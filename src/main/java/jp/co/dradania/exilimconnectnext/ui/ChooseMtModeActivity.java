/*
 * Shows the screen where the user picks real-time or one-shot mode for the MT feature. It then
 * sends the user to calibration guidance, remote capture or measurement, based on the stored
 * calibration status and the camera connection. onCreate may start remote capture for a camera
 * address passed in the intent. onResume registers receivers and sends the BLE device a
 * calibration-status read, a control-point write and the stored Wi-Fi credentials. For an
 * unconnected camera, toLiveView stores the mode and sets mReceiverFlg so MyReceiver opens the
 * capture screen when the connection phase broadcast arrives. mNeedDisconnect tells onPause to end
 * live view and stop remote capture.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.UUID;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.PeripheralInfo;
import jp.co.dradania.exilimconnectnext.ble.mt.MTGattAttributes;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.RemoteCaptureManager;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.golf.view.activity.MTMeasureActivity;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;

/**
 * MT機能のモード選択画面
 */
public class ChooseMtModeActivity  extends  MTCommonActivity implements View.OnClickListener{

    private static final String TAG = ChooseMtModeActivity.class.getSimpleName();

    protected CameraManager mCameraManager;

    protected RemoteCaptureManager mRemoteCaptureManager;

    /**
     * Set only from the "ADDRESS" extra in onCreate. It stays null when the extra is missing, and
     * then no camera manager is fetched and remote capture is not started here.
     */
    private CameraAddressInfo mAddress; // カメラのアドレス情報

    /**
     * Set to true only by the back key and the return button. Leaving through the toolbar home
     * item, or by opening another screen, keeps the remote capture session running because onPause
     * skips the teardown.
     */
    private boolean mNeedDisconnect = false; // カメラとの接続を切断する必要があるかどうか

    private static final int REQUEST_CODE_REAL_TIME = 1; // リアルタイムモードの呼び出しコード
    private static final int REQUEST_CODE_ONE_SHOT = 2; // ワンショットモードの呼び出しコード
    /**
     * Gates MyReceiver. It is true only after toLiveView has asked an unconnected camera to
     * connect, and each onResume clears it, so a PHASE broadcast arriving without a new request is
     * ignored.
     */
    private boolean mReceiverFlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");

        setContentView(R.layout.activity_choose_mt_mode);

        // Intentの取得
        Intent intent = getIntent();
        if (intent != null) {
            mAddress = intent.getParcelableExtra("ADDRESS");
        }

        // アドレス情報が取得できた場合
        if (mAddress != null) {
            // カメラマネージャを取得
            mCameraManager = App.getApp(this).cameraManagerFromAddress(mAddress);
            // リモートキャプチャを開始
            mCameraManager.startRemoteCapture(true);
            // Both managers are kept so onPause can end live view and stop remote capture. They
            // stay null when no address was passed, and onPause checks for that.
            mRemoteCaptureManager = mCameraManager.getRemoteCaptureManager();
        }

        // リアルタイムモードボタン
        ImageButton realTimeModeButton = (ImageButton) findViewById(R.id.realTimeModeButton);
        realTimeModeButton.setOnClickListener(this);
        // ワンショットモードボタン
        ImageButton oneShotModeButton = (ImageButton) findViewById(R.id.oneShotModeButton);
        oneShotModeButton.setOnClickListener(this);
        // 戻るボタン
        Button returnButton = (Button) findViewById(R.id.returnButton);
        returnButton.setOnClickListener(this);

        // These receivers are built once here but registered in onResume and unregistered in
        // onPause, so they only act while the screen is in the foreground.
        mCameraLostReceiver = new CameraLostReceiver(this);
        mApp.setPrevActivity(ChooseMtModeActivity.class.getSimpleName());

        mReceiver = new MyReceiver(this);

        // Live view counts as available only when a first camera manager exists, the camera list
        // is not empty and Wi-Fi is connected.
        boolean isLiveviewOk = false;
        if (mApp.firstCameraManager() != null && !mApp.isCameraListEmpty() && mApp.isWiFiConnected()) {
            isLiveviewOk = true;
        }
        boolean isHaveBleDevice = false;
        boolean isBleConnected = false;
        // Only the first address in the BLE address list is checked for a CONNECTED state. A null
        // or empty list leaves both flags false.
        if (mApp.getBleAddressList() != null && mApp.getBleAddressList().size() != 0 && mApp.getBleAddressList().size() > 0) {
            isHaveBleDevice = true;
            isBleConnected = mApp.getConnectionState(mApp.getBleAddressList().get(0)) == BluetoothLeClient.ConnectionState.CONNECTED;
        }
        // Together the two branches disable one-shot whenever live view is available but the first
        // BLE device is not connected, stored or not. For example, a ready Wi-Fi camera with an
        // empty BLE list disables it, a connected BLE device leaves it enabled, and so does
        // unavailable live view.
        if (!isHaveBleDevice && !isBleConnected && isLiveviewOk) {
            oneShotModeButton.setEnabled(false);
        } else if (isHaveBleDevice && !isBleConnected && isLiveviewOk) {
            oneShotModeButton.setEnabled(false);
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, which creates a new MTGolfEventReceiver
        // instance each time.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMTGolfEventReceiver);
        // Teardown runs only when the user left through the back key or the return button. The
        // remote capture manager is told to disconnect before endLive, then remote capture and
        // look-in are stopped.
        if (mNeedDisconnect) {
            if (mRemoteCaptureManager != null) {
                mRemoteCaptureManager.setNeedDisconnect(true);
                mRemoteCaptureManager.endLive();
            }

            // リモートキャプチャを終了
            if (mCameraManager != null){
                mCameraManager.stopRemoteCapture();
                mCameraManager.stopLookIn(true);
            }
        }

        mReceiver.unregister(this);
        mCameraLostReceiver.unregister(this);

        // 切断が必要な場合は画面を閉じる
        if (mApp.isReturnToTopWhenPause() && mNeedDisconnect) {
            HandlerUtil.postOnMainLooper(new Runnable() {
                @Override
                public void run() {
                    mApp.setPrevActivity(ChooseMtModeActivity.class.getSimpleName());
                    finish();
                }
            });
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        // Set before super.onBackPressed so the onPause that follows sees it and tears down the
        // camera session.
        mNeedDisconnect = true;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag drops any wait for a camera connection left over from before the
        // screen was paused.
        mReceiverFlg = false;
        mReceiver.register(this);
        mApp.setMTFinishState(false);
        mCameraLostReceiver.register(this);

        mMTGolfEventReceiver = new MTGolfEventReceiver(this);
        IntentFilter filter = new IntentFilter("jp.co.dradania.exilimconnect.app.BluetoothLeClient.ERROR");
        filter.addAction("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_CALIBRATION_STATUS");
        filter.addAction("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_CONTROL_POINT");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMTGolfEventReceiver, filter);

        String theDeviceAdress = getAddress();
        // The calibration-status reply comes back through MTGolfEventReceiver and is saved to
        // preferences, where touchedSwitchModeButton reads it. Control point command 1 is written
        // with value 0, with the same 500L argument as the read.
        mApp.readCalibrationStatus(getAddress(), 500L);
        mApp.writeMTGolfControlPoint(theDeviceAdress, (byte) 1,
              (byte) 0x00, 500L);
        // The Wi-Fi credentials of the first stored BLE device are sent only when both SSID and
        // password are non-null and non-empty. If either write reports an error,
        // MTGolfEventReceiver writes that value again.
        List<PeripheralInfo> theDeviceInfoList = AppPreferences.getBleDeviceInfos(this);
        if (theDeviceInfoList.size() > 0) {
            String theSSID = theDeviceInfoList.get(0).getSSID();
            String thePassword = theDeviceInfoList.get(0).getPassword();
            Log.d(TAG, "theSSID : " + theSSID);
            if (theSSID != null && !theSSID.isEmpty() && thePassword != null && !thePassword.isEmpty()) {
                mApp.writeWLANSSID(theDeviceAdress, theSSID, 500L);
                mApp.writeWLANPassword(theDeviceAdress, thePassword, 500L);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar home item finishes the screen without setting mNeedDisconnect, unlike the
        // back key.
        if(id == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // リアルタイムモードボタン
            case R.id.realTimeModeButton:
                // Mode byte 1 is real-time and 2 is one-shot. The byte travels on as the
                // SWITCH_MODE extra, or is held in the mode field while a connection is pending.
                touchedSwitchModeButton((byte) 1);
                break;
            // ワンショットモードボタン
            case R.id.oneShotModeButton:
                touchedSwitchModeButton((byte) 2);
                break;
            // 戻るボタン
            case R.id.returnButton:
                // Marks the session for teardown, then returns to MainActivity with
                // FLAG_ACTIVITY_CLEAR_TOP. That flag closes the activities stacked above an
                // existing MainActivity in the task.
                mNeedDisconnect = true;
              Intent intent = new Intent(this, MainActivity.class);
              intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(intent);
        }
    }

    private void touchedSwitchModeButton(byte theSwitchMode) {

        // キャリブレーション済みならライブビューへ、未済なら案内画面へ
        int theCalibrationStatus = AppPreferences.getCalibrationStatus(this);
        // Only bit 0 of the saved status decides. For example, status 3 gives 3 & 1 = 1 and goes
        // to live view, while status 2 gives 0 and opens the calibration information screen, as
        // does a stored 0.
        if ((theCalibrationStatus & 1) != 0) {
            toLiveView(theSwitchMode);
        } else {
            Intent theIntent = new Intent(this, CalibrationInfomationActivity.class);
            theIntent.putExtra("SWITCH_MODE", theSwitchMode);
            startActivity(theIntent);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are only logged and change nothing on this screen.
        Log.i(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
    }

    private Intent intentWithClass(Class<?> activityClass) {
        return new Intent(this, activityClass);
    }

    private void toLiveView(byte theSwitchMode) {
        // There are three routes. An existing first camera manager decides by its connection
        // state. Without one, real-time mode still opens the remote capture screen, and any other
        // mode opens the measurement screen with SWITCH_MODE 7 instead of the chosen mode.
        CameraManager theCameraManager = mApp.firstCameraManager();
        if (theCameraManager != null) {
            if (!theCameraManager.isConnected()) {
                // 未接続の場合は接続完了の通知を待ってから遷移する
                mReceiverFlg = true;
                mSwitchMode = theSwitchMode;
                mApp.wakeupBleDevice(theCameraManager.getCameraAddressInfo().getAddress(), 100);
                mApp.startToConnectOrSaveAppMode(AppMode.LIVEVIEW);
            } else {
                Intent theIntent = new Intent(this, MTRemoteCaptureActivity.class);
                theIntent.putExtra("SWITCH_MODE", theSwitchMode);
                theIntent.putExtra("ADDRESS", theCameraManager.getCameraAddressInfo());
                theIntent.putExtra("FIRST", true);
                startActivity(theIntent);
            }
        } else if (theSwitchMode == 1) {
            Intent theIntent = new Intent(this, MTRemoteCaptureActivity.class);
            theIntent.putExtra("SWITCH_MODE", theSwitchMode);
            // ADDRESS and FIRST are added only when this screen received an address, so the
            // capture screen may get the mode alone.
            if (mAddress != null) {
                theIntent.putExtra("ADDRESS", mAddress);
                theIntent.putExtra("FIRST", true);
            }
            startActivity(theIntent);
        } else {
            // カメラ未使用の場合は計測画面へ
            Intent theIntent = new Intent(this, MTMeasureActivity.class);
            theIntent.putExtra("SWITCH_MODE", (byte) 7);
            startActivity(theIntent);
        }
    }

    /**
     * Listens for the "PHASE" action and finishes the navigation that toLiveView deferred until
     * the camera connects.
     */
    private class MyReceiver extends BroadcastReceiverWithFilter {

        private Activity mActivity;

        public MyReceiver(Activity activity) {
            mActivity = activity;
        }

        @Override
        public IntentFilter filter() {
            return filterWithActions("PHASE");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless toLiveView is waiting for a connection. The flag is
            // not cleared here, so it stays set until the next onResume.
            if (!mReceiverFlg) {
                return;
            }
            switch (action) {
                case "PHASE": {
                    // Only MESSAGE 5 is handled, and a missing extra reads as 0 and is ignored.
                    // The capture screen opens only for modes 1 and 2, and only if a first camera
                    // manager exists when the broadcast arrives.
                    switch (intent.getIntExtra("MESSAGE", 0)) {
                        case 5:
                            CameraManager theCameraManager = mApp.firstCameraManager();
                            if (theCameraManager != null) {
                                if (mSwitchMode == 2 || mSwitchMode == 1) {
                                    Intent theIntent2 = new Intent(mActivity, MTRemoteCaptureActivity.class);
                                    theIntent2.putExtra("SWITCH_MODE", mSwitchMode);
                                    theIntent2.putExtra("ADDRESS", theCameraManager.getCameraAddressInfo());
                                    theIntent2.putExtra("FIRST", true);
                                    mActivity.startActivity(theIntent2);
                                }
                            }

                            break;
                    }

                    break;
                }
            }
        }
    }

    private BroadcastReceiver mMTGolfEventReceiver;
    private BroadcastReceiverWithFilter mCameraLostReceiver;
    private BroadcastReceiverWithFilter mReceiver;
    /**
     * Registered with LocalBroadcastManager in onResume for the error, calibration-status and
     * control-point actions of the BLE client.
     */
    private class MTGolfEventReceiver extends BroadcastReceiver {

        Activity mAct;

        public MTGolfEventReceiver(Activity activity) {
            mAct = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_CALIBRATION_STATUS": {
                    int theCalibrationStatus = intent.getIntExtra(
                          "jp.co.dradania.exilimconnect.app.BluetoothLeClient.CALIBRATION_STATUS", 0);
                    // The value is stored as received, or 0 when the extra is missing. A 0 leaves
                    // bit 0 clear, so a later mode button press shows calibration guidance.
                    AppPreferences.setCalibrationStatus(theCalibrationStatus, mAct);
                    Log.d(TAG, "calibration status=" + theCalibrationStatus);
                    break;
                }
                case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_CONTROL_POINT": {
                    // Control point responses are only logged and do not change screen state.
                    byte theRequestCommandId = intent.getByteExtra(
                          "jp.co.dradania.exilimconnect.app.BluetoothLeClient.REQUEST_COMMAND_ID", (byte) 0);
                    int theResponseValue = intent.getIntExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.RESPONSE_VALUE", 0);
                    Log.d(TAG, "ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT requestCommandId \""
                          + theRequestCommandId + "\"");
                    Log.d(TAG, "ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT responseValue \""
                          + theResponseValue + "\"");
                    break;
                }
                case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.ERROR": {

                    UUID theCharacteristicUUID = (UUID) intent
                          .getSerializableExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.CHARACTERISTIC_UUID");
                    // Only errors on the WLAN SSID or password characteristic are handled. The
                    // failed value is written again from the first stored device info, with the
                    // same 500L argument as in onResume, and nothing is sent when no device info
                    // is stored.
                    if(theCharacteristicUUID.equals(UUID.fromString(MTGattAttributes.WLAN_SSID)) ||
                       theCharacteristicUUID.equals(UUID.fromString(MTGattAttributes.WLAN_PASSWORD))) {
                        List<PeripheralInfo> theDeviceInfoList = AppPreferences.getBleDeviceInfos(mAct);
                        if (theDeviceInfoList.size() > 0) {
                            String theSSID = theDeviceInfoList.get(0).getSSID();
                            String thePassword = theDeviceInfoList.get(0).getPassword();
                            if (theCharacteristicUUID.equals(UUID.fromString(MTGattAttributes.WLAN_SSID))) {
                                mApp.writeWLANSSID(getAddress(), theSSID, 500L);
                            } else if (theCharacteristicUUID.equals(UUID.fromString(MTGattAttributes.WLAN_PASSWORD))) {
                                mApp.writeWLANPassword(getAddress(), thePassword, 500L);
                            }
                        }

                    }
                }
                break;
            }
        }
    }
}
