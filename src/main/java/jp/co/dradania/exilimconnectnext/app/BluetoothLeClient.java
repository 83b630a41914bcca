/*
 * Keeps BLE links to saved peripherals alive through a bound BluetoothLeService and turns its GATT
 * broadcasts into local broadcasts for the rest of the app. onCreate loads the saved records and
 * binds the service; once it is bound, every saved address gets a BleDeviceContext in mDevices and
 * a scan-then-connect attempt. BluetoothLeReceiver hands GATT events to the handlers, which chain
 * delayed reads, writes and notification enables, one step per confirmation; in the golf app,
 * parallel MT handlers see the same events. A per-address 24-second timer and the disconnect
 * handler restart the cycle whenever an attempt stalls or a link drops.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import jp.co.dradania.exilimconnectnext.ble.BleDevice;
import jp.co.dradania.exilimconnectnext.ble.BleFindDevice;
import jp.co.dradania.exilimconnectnext.ble.BluetoothLeService;
import jp.co.dradania.exilimconnectnext.ble.CameraGattAttributes;
import jp.co.dradania.exilimconnectnext.ble.mt.MTDecoder;
import jp.co.dradania.exilimconnectnext.ble.mt.MTGattAttributes;
import jp.co.dradania.exilimconnectnext.ble.mt.WaistAngleData;
import jp.co.dradania.exilimconnectnext.mt.params.APO;
import jp.co.dradania.exilimconnectnext.mt.params.MTVolume;
import jp.co.dradania.exilimconnectnext.util.ByteArrayUtil;
import jp.co.dradania.exilimconnectnext.util.DelayedTask;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;
import jp.co.dradania.exilimconnectnext.util.ThreadUtil;
import jp.co.dradania.exilimconnectnext.util.ToastUtil;

/**
 * Work reaches this class on several threads: the main looper for posted connect and close calls,
 * broadcast callbacks, java.util.Timer threads created per delayed step, DelayedTask,
 * BleFindDevice callbacks and a worker thread started for MT setup. The public MT read and write
 * methods sleep on whichever thread calls them, so the caller is held for the requested delay.
 */
public class BluetoothLeClient {
    private static final String TAG = BluetoothLeClient.class.getSimpleName();

    /**
     * deviceNameForDisplay, isTR and isEX test these prefixes with a case-sensitive startsWith.
     * Both are three characters long, and deviceNameForDisplay relies on that length when it
     * strips the EX- prefix with substring(3).
     */
    public static final String CAMERA_BLE_PREFIX_TR = "TR-";
    public static final String CAMERA_BLE_PREFIX_EX = "EX-";
    // ペアリング済みということを表すサフィックス
    public static final String CAMERA_IS_PAIRED_SUFFIX = " ";

    /**
     * BLEのシグナルを出しているデバイス名から、アプリ表示用の名前を作る.
     *
     * @param inBleDeviceName BLEデバイス名
     * @return アプリ表示用の名前
     */
    public static String deviceNameForDisplay(String inBleDeviceName) {
        // A null name is handed straight back, so callers get null rather than an exception and
        // must allow for it in display code.
        if (inBleDeviceName == null) {
            return inBleDeviceName;
        }
        // TR- のときはそのまま
        if (isTR(inBleDeviceName)) {
        }
        // EX- のときはプレフィックスを除く
        else if (isEX(inBleDeviceName)) {
            // Removes exactly the three-character EX- prefix and keeps everything after it,
            // including the trailing paired-marker space; for example "EX-ABC " becomes "ABC ". A
            // TR- name passes through the empty branch above unchanged, as does any name with
            // neither prefix.
            inBleDeviceName = inBleDeviceName.substring(3);
        }
        return inBleDeviceName;
    }

    /**
     * Null-safe, case-sensitive prefix test; a lower-case "ex-" name does not match and is
     * displayed unchanged.
     */
    public static boolean isEX(String inBleDeviceName) {
        return inBleDeviceName != null && inBleDeviceName.startsWith(CAMERA_BLE_PREFIX_EX);
    }

    public static boolean isTR(String inBleDeviceName) {
        return inBleDeviceName != null && inBleDeviceName.startsWith(CAMERA_BLE_PREFIX_TR);
    }

    /**
     * A name counts as paired only when its last character is the single-space suffix.
     * startConnectToPeripheral requires this on the scanned advertisement name, and
     * didReceiveDeviceName compares it against the context's pairing mode. A null name gives
     * false.
     */
    public static boolean isPaired(String inBleDeviceName) {
        return inBleDeviceName != null && inBleDeviceName.endsWith(CAMERA_IS_PAIRED_SUFFIX);
    }

    /**
     * 保存されているアドレスリスト.
     */
    public List<String> getAddressList() {
        // Delegates to the saved camera-peripheral store. onServiceConnected iterates this list,
        // so the order and content of the store decide which devices are contacted at startup.
        return mSavedPeripheralInfoManager.getAddressList();
    }

    /**
     * 保存されている表示名リスト.
     */
    public List<String> getDisplayNameList() {
        return mSavedPeripheralInfoManager.getDisplayNameList();
    }

    /**
     * Asks the saved camera store whether any record carries this SSID; no live context or
     * connection is consulted.
     */
    public boolean isExistsWithSSID(String inSSID) {
        return mSavedPeripheralInfoManager.isExistsWithSSID(inSSID);
    }

    /**
     * Actions sent by sendLocalBroadcast through LocalBroadcastManager, so only receivers
     * registered with that manager in this process see them. The BLE service actions this class
     * listens for use a separate prefix and arrive through registerAppReceiver on the application
     * context.
     */
    public static final String ACTION_SERVICE_CONNECTED = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.SERVICE_CONNECTED";
    public static final String ACTION_SERVICE_DISCONNECTED = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.SERVICE_DISCONNECTED";
    public static final String ACTION_DEVICE_CONNECTED = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DEVICE_CONNECTED";
    public static final String ACTION_CANCEL_CONNECT = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.CANCEL_CONNECT";
    public static final String ACTION_TIMEOUT = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.TIMEOUT";
    public static final String ACTION_ERROR = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.ERROR";
    public static final String ACTION_DID_RECEIVE_SSID_AND_PASSWORD = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD";
    public static final String ACTION_DID_RECEIVE_NO_SSID_AND_PASSWORD = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_NO_SSID_AND_PASSWORD";
    public static final String ACTION_CONNECTION_REQUEST_BY_SERVER = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.CONNECTION_REQUEST_BY_SERVER";
    public static final String ACTION_RECEIVE_ONE_TIME_SHARE_ALBUM_NAME = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.RECEIVE_ONE_TIME_SHARE_ALBUM_NAME";
    public static final String ACTION_RECEIVE_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.RECEIVE_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIM";
    public static final String ACTION_DELETE_PERIPHERAL_INFO = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.ACTION_DELETE_PERIPHERAL_INFO";
    public static final String ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC";
    public static final String ACTION_DISCONNECTED_ERROR = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DISCONNECTED_ERROR";

    /**
     * MT actions are sent only from onMTDataAvailable, which BluetoothLeReceiver calls only when
     * the App reports the golf app.
     */
    public static final String ACTION_DID_RECEIVE_MT_GOLF_EVENT = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_EVENT";
    public static final String ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_CONTROL_POINT";
    public static final String ACTION_DID_RECEIVE_MT_BATTERY_LEVEL = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_BATTERY_LEVEL";
    public static final String ACTION_DID_RECEIVE_WAIST_ANGLE_POINT_DATA = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_WAIST_ANGLE_POINT_DATA";
    public static final String ACTION_DID_RECEIVE_WAIST_ANGLE_REALTIME_DATA = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_WAIST_ANGLE_REALTIME_DATA";
    public static final String ACTION_DID_RECEIVE_SWING_DATA = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_SWING_DATA";
    public static final String ACTION_DID_RECEIVE_MT_VERSION = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_VERSION";
    public static final String ACTION_DID_RECEIVE_MT_APO = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_APO";
    public static final String ACTION_DID_RECEIVE_MT_VOLUME_LEVEL = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_VOLUME_LEVEL";
    public static final String ACTION_DID_RECEIVE_MT_STATUS = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_STATUS";
    public static final String ACTION_DID_RECEIVE_CALIBRATION_STATUS = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_CALIBRATION_STATUS";

    /**
     * Extra keys for the camera-side broadcasts; EXTRA_ADDRESS is included by most, but not all,
     * of the broadcasts sent here, so receivers cannot rely on it being present.
     */
    public static final String EXTRA_ADDRESS = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.ADDRESS";
    public static final String EXTRA_MESSAGE = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.MESSAGE";
    public static final String EXTRA_CHARACTERISTIC_UUID = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.CHARACTERISTIC_UUID";
    public static final String EXTRA_ERROR = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.ERROR";
    public static final String EXTRA_SSID = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.SSID";
    public static final String EXTRA_PASSWORD = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.PASSWORD";
    public static final String EXTRA_REQUEST_ID = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.REQUEST_ID";
    public static final String EXTRA_ALBUM_NAME = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.ALBUM_NAME";
    public static final String EXTRA_IMAGE_CAPTURE_TIME = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.IMAGE_CAPTURE_TIME";

    /**
     * Extra keys for MT broadcasts. Some carry decoded ints or objects, while battery level,
     * firmware version, auto power-off time and volume carry the raw characteristic bytes
     * unchanged.
     */
    public static final String EXTRA_REQUEST_COMMAND_ID  = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.REQUEST_COMMAND_ID";
    public static final String EXTRA_RESPONSE_VALUE  = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.RESPONSE_VALUE";
    public static final String EXTRA_BATTERY_LEVEL = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.BATTERY_LEVEL";
    public static final String EXTRA_WAIST_ANGLE = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.WAIST_ANGLE";
    public static final String EXTRA_WAIST_ANGLE_FLAG = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.WAIST_ANGLE_FLAG";
    public static final String EXTRA_SWING_DATA = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.SWING_DATA";
    public static final String EXTRA_SWING_DATA_FLAG = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.SWING_DATA_FLAG";
    public static final String EXTRA_MT_VERSION = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.EXTRA_MT_VERSION";
    public static final String EXTRA_MT_APO = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.EXTRA_MT_APO";
    public static final String EXTRA_MT_VOLUME_LEVEL = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.EXTRA_MT_VOLUME_LEVEL";
    public static final String EXTRA_SWING_DATA_LENGTH = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.EXTRA_SWING_DATA_LENGTH";
    public static final String EXTRA_EVENT_ID  = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.EVENT_ID";
    public static final String EXTRA_EVENT_STATUS  = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.EVENT_STATUS";
    public static final String EXTRA_MT_STATUS = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.MT_STATUS";
    public static final String EXTRA_CALIBRATION_STATUS = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.CALIBRATION_STATUS";

    /**
     * Delay applied to each step of the camera chain: the device-name read, the SSID and password
     * reads, each notification enable and the cancel in didReceiveDeviceName. Every step is
     * scheduled this long after the event that triggered it, so a full pairing chain takes several
     * multiples of it.
     */
    public static final int DELAY_MSEC = 200;       // 接続直後のGATT書き込みに要する時間
    /**
     * Sleep used by setMTNotification before each MT notification request, on the worker thread
     * that onMTServicesDiscovered starts.
     */
    public static final int MT_READ_DELAY_MSEC = 500;   // MTデバイスから読み出しに要する時間
    public static final int MT_WRITE_DELAY_MSEC = 200;   // MTデバイスに書き込みに要する時間
    public static final int MT_WRITE_CALIB_DELAY_MSEC = 500;   // MTデバイスの初期化に要する時間

    /**
     * The App passed to the constructor. getApp returns it; it answers isGolfApp and
     * shouldScanWithSSID, hands out wake locks and MT BLE addresses, and serves as the context for
     * receivers, binding and LocalBroadcastManager.
     */
    private App mApplicationContext;

    /**
     * Builds the saved-record stores and both receivers but binds nothing and registers nothing;
     * onCreate must be called next. The MT store is created only in the golf app, so elsewhere it
     * stays null, which getMTAddressList, hasPairingMT and the MT branch of
     * startConnectToPeripheral all test for.
     */
    public BluetoothLeClient(App inApp) {
        mApplicationContext = inApp;
        mSavedPeripheralInfoManager = new SavedPeripheralInfoManager(inApp);
        // ゴルフアプリのときだけ
        if(mApplicationContext.isGolfApp()) {
            mSavedMTPeripheralInfoManager = new SavedPeripheralInfoManagerForMT(inApp);
        }
        // Each receiver is created once and reused. mBluetoothLeReceiver is registered when the
        // service connects; mBleSegmentedWriteReceiver is registered anew for every album URL
        // write.
        mBluetoothLeReceiver = new BluetoothLeReceiver();
        mBleSegmentedWriteReceiver = new BleSegmentedWriteReceiver();
    }

    /**
     * Three-way result: NOT_PAIRING when no camera is saved at all, whatever the address;
     * DEVICE_OFF when the service reports any state other than STATE_CONNECTED, including the -1
     * returned while the service is unbound; otherwise CONNECTED. NONE is never returned here.
     */
    public ConnectionState getConnectionState(String inAddress) {
        if (!hasPairingCamera()) {
            return ConnectionState.NOT_PAIRING;
        } else {
            boolean isBleConnected = getBleConnectionState(inAddress) == BluetoothGatt.STATE_CONNECTED;
            if (!isBleConnected) {
                return ConnectionState.DEVICE_OFF;
            } else {
                return ConnectionState.CONNECTED;
            }
        }
    }

    public boolean hasPairingCamera() {
        return mSavedPeripheralInfoManager.hasPairingCamera();
    }

    /**
     * Updates the live context and then the saved record, but only when a context exists for the
     * address; for an address without a context the saved password stays as it was.
     */
    public void updatePeripheralPassword(String inAddress, String inPassword) {
        Log.i(TAG, "updatePassword(" + inAddress + ")");
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if (bleDeviceContext != null) {
            bleDeviceContext.setPassword(inPassword);

            // 保存されている情報も更新
            mSavedPeripheralInfoManager.updatePassword(inAddress, inPassword);
        }
    }

    /**
     * Undoes a running attempt only: it clears the try flag first, so scan callbacks and timeout
     * tasks that fire later see no attempt, cancels the pending wakeup retry and the scan, then
     * posts a close. Saved info is removed only when asked, and ACTION_DELETE_PERIPHERAL_INFO is
     * broadcast whenever a context exists, even if nothing was removed. An address with no context
     * does nothing at all.
     */
    public void stopConnectToPeripheral(String inAddress, boolean inIsRemoveInfo) {
        Log.v(TAG, "stopConnectToPeripheral(" + inAddress + ", " + inIsRemoveInfo + ")");
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if(bleDeviceContext != null) {
            if (bleDeviceContext.isTryConnectBle()) {
                bleDeviceContext.setIsTryConnectBle(false);
                bleDeviceContext.getBleFindWakeup().cancelStart();
                if (bleDeviceContext.getBleFindDevice() != null) {
                    bleDeviceContext.getBleFindDevice().scanStop();
                }
                // 接続を解除
                disconnectFromBleDevice(inAddress);
            }

            // The App's deletePeripheralAP runs on every removal, before the saved record is
            // dropped, whichever address is being removed.
            if (inIsRemoveInfo) {
                getApp().deletePeripheralAP();
                mSavedPeripheralInfoManager.removeWithAddress(inAddress);
            }
            broadcastAction(ACTION_DELETE_PERIPHERAL_INFO);
        }
    }

    // 保存されているペリフェラルをスキャンして接続を開始する
    private void startConnectToPeripheral(String inAddress) {
        // The try flag works as a re-entrancy guard: a call while an attempt is running does
        // nothing, so every retry path clears the flag before calling back in. The flag is set at
        // once and stays set after success; onDisconnected, the timeout task and the retry paths
        // reset it. The camera branch and the MT branch both run for the same address, each
        // looking it up in its own saved store and skipping quietly when there is no record.
        Log.v(TAG, "startConnectToPeripheral(" + inAddress + ")");
        final String address = inAddress;
        BleDeviceContext bleDeviceContext = findWithAddress(address);

        if (bleDeviceContext != null && !bleDeviceContext.isTryConnectBle()) {

            bleDeviceContext.setIsTryConnectBle(true);
            // An already connected link skips the camera scan, but control still falls through to
            // the MT branch below.
            boolean isAlive = getBleConnectionState(address) == BluetoothGatt.STATE_CONNECTED;
            if (!isAlive) {
                PeripheralInfo peripheralInfo = mSavedPeripheralInfoManager.findWithAddress(address);
                if(peripheralInfo != null) {
                    // Without a BleFindDevice nothing is scanned or scheduled here, and the try
                    // flag set above stays set.
                    if (bleDeviceContext.getBleFindDevice() != null) {
                        // このデバイスがみつかるかどうか調べる
                        if (mApplicationContext.shouldScanWithSSID(bleDeviceContext.getSSID())) {
                            final PeripheralInfo finalPeripheralInfo = peripheralInfo;
                            final PeripheralInfo thePeripheralInfo = finalPeripheralInfo;
                            // Scans for the saved device address. The callback gets inIsFind false
                            // when the scan ends without a match, and then a wakeup retry is
                            // scheduled instead of giving up.
                            bleDeviceContext.getBleFindDevice().scanStart(
                                    peripheralInfo.getDeviceAddress(), new BleFindDevice.Callback() {
                                        @Override
                                        public void onResult(boolean inIsFind, BluetoothDevice inBluetoothDevice) {
                                            if (inIsFind) {
                                                // デバイス名がペアリング済みかを確認する
                                                final String deviceName = inBluetoothDevice.getName();
                                                // A found device must advertise a name carrying the
                                                // paired suffix. Any other name ends the
                                                // relationship: stopConnectToPeripheral with removal
                                                // deletes the saved record and AP, then
                                                // ACTION_CANCEL_CONNECT is broadcast. Before
                                                // connecting, the callback thread pauses 50 ms.
                                                if (deviceName != null && BluetoothLeClient.isPaired(deviceName)) {
                                                    ThreadUtil.sleep(50);
                                                    Log.d(TAG, "startConnectToPeripheral: scan find and connect to \"" + deviceName + "\".");
                                                    // 接続を開始
                                                    BluetoothLeClient.this.
                                                            connectToBleDevice(
                                                                    thePeripheralInfo.getDeviceAddress(),
                                                                    thePeripheralInfo.getName(),
                                                                    false);
                                                } else {
                                                    Log.w(TAG, "startConnectToPeripheral: Will disconnect. scan getName(\"" + deviceName + "\") is invalid.");
                                                    ToastUtil.debug(mApplicationContext, "[" + deviceName + "]はペアリングされてないデバイス名");
                                                    BluetoothLeClient.this.stopConnectToPeripheral(address, true);
                                                    BluetoothLeClient.this.broadcastAction(ACTION_CANCEL_CONNECT);
                                                }
                                            } else {
                                                // Retries only while the attempt is still live; if
                                                // stopConnectToPeripheral cleared the flag during
                                                // the scan, a miss ends quietly in the else branch.
                                                if (bleDeviceContext.isTryConnectBle()) {
                                                    Log.d(TAG, "startConnectToPeripheral: scan timeout and retry.");
                                                    // Each miss waits 7 seconds in BleFindWakeup, which
                                                    // stopConnectToPeripheral can cancel. The count
                                                    // rises per miss: counts 1 and 2 rescan, and count 3
                                                    // (greater than 2) connects without a scan result.
                                                    // connectToBleDevice resets the count to 0, so the
                                                    // next series starts over.
                                                    bleDeviceContext.getBleFindWakeup().start(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // リトライ回数を数える
                                                            bleDeviceContext.setScanRetryCount(bleDeviceContext.getScanRetryCount() + 1);
                                                            // 3回目は無条件接続
                                                            if (bleDeviceContext.getScanRetryCount() > 2) {
                                                                Log.w(TAG, "Force connect to ble device..");
                                                                connectToBleDevice(
                                                                        thePeripheralInfo.getDeviceAddress(),
                                                                        thePeripheralInfo.getName(),
                                                                        false);
                                                            } else { // 3回より少ないときは、スキャンをやり直す
                                                                ToastUtil.debug(mApplicationContext, "BLEスキャンをリトライ");
                                                                // The guard flag must be cleared first, because
                                                                // startConnectToPeripheral ignores a context whose
                                                                // flag is set.
                                                                bleDeviceContext.setIsTryConnectBle(false);
                                                                startConnectToPeripheral(address);
                                                            }
                                                        }
                                                    }, 7000 /*msec*/);
                                                } else {
                                                    Log.d(TAG, "startConnectToPeripheral: scan timeout.");
                                                    // 今は何もしない
                                                }
                                            }
                                        }
                                    });
                        } else {
                            Log.d(TAG, "startConnectToPeripheral: scan was deferred");
                            // 2sec後にもう一度ConnectをTryしてみる
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    bleDeviceContext.setIsTryConnectBle(false);
                                    // Try connect again
                                    startConnectToPeripheral(address);
                                }
                            }, 2000 /* 2 sec */);
                        }
                    }
                }
            } else {
                Log.i(TAG, "startConnectToPeripheral already connected.");
            }

            /** ゴルフアプリのときだけMTデバイスにも接続 */
            if(mApplicationContext.isGolfApp()) {
                // MTと接続中ではないなら、接続にトライ
                if (getConnectionStateForMT(address) != ConnectionState.CONNECTED) {
                    // The lookup is null-guarded because the MT store exists only in the golf app;
                    // an address with no MT record ends the branch here.
                    final PeripheralInfoForMT mtPeripheralInfo = mSavedMTPeripheralInfoManager != null ?
                            mSavedMTPeripheralInfoManager.findWithAddress(address) : null;
                    if (mtPeripheralInfo != null) {
                        if (bleDeviceContext.getBleFindDevice() != null) {
                            final PeripheralInfoForMT theMTPeripheralInfo = mtPeripheralInfo;
                            // Mirrors the camera branch: paired-name check, removal on a
                            // mismatched name, and the same three-miss wakeup retry, but removal
                            // goes through stopConnectToPeripheralForMT.
                            bleDeviceContext.getBleFindDevice().scanStart(
                                mtPeripheralInfo.getDeviceAddress(), new BleFindDevice.Callback() {
                                    @Override
                                    public void onResult(boolean isFind, BluetoothDevice inBluetoothDevice) {
                                        if(isFind) {
                                            String deviceName = inBluetoothDevice.getName();
                                            if(deviceName != null && BluetoothLeClient.isPaired(deviceName)) {
                                                ThreadUtil.sleep(50);
                                                Log.d(TAG, "startConnectToPeripheral for MT: scan find and connect to \"" + deviceName + "\".");
                                                // 接続を開始
                                                BluetoothLeClient.this.connectToBleDevice(
                                                        theMTPeripheralInfo.getDeviceAddress(),
                                                        theMTPeripheralInfo.getName(),
                                                        false);
                                            } else {
                                                Log.w(TAG, "startConnectToPeripheral for MT: Will disconnect. scan getName(\"" + deviceName + "\") is invalid.");
                                                ToastUtil.debug(mApplicationContext, "[" + deviceName + "]はペアリングされてないデバイス名");
                                                // Removes only the MT record; unlike the camera
                                                // path, no AP deletion happens.
                                                BluetoothLeClient.this.stopConnectToPeripheralForMT(address, true);
                                                BluetoothLeClient.this.broadcastAction(ACTION_CANCEL_CONNECT);
                                            }
                                        } else {
                                            if (bleDeviceContext.isTryConnectBle()) {
                                                Log.d(TAG, "startConnectToPeripheral for MT: scan timeout and retry.");
                                                // 自動的に次の発見を待つ
                                                bleDeviceContext.getBleFindWakeup().start(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        bleDeviceContext.setScanRetryCount(bleDeviceContext.getScanRetryCount() + 1);
                                                        if(bleDeviceContext.getScanRetryCount() > 2) {
                                                            Log.w(TAG, "Force connect to ble device..");
                                                            connectToBleDevice(
                                                                    theMTPeripheralInfo.getDeviceAddress(),
                                                                    theMTPeripheralInfo.getName(),
                                                                    false);
                                                        } else {
                                                            ToastUtil.debug(mApplicationContext, "BLEスキャンをリトライ");
                                                            bleDeviceContext.setIsTryConnectBle(false);
                                                            // A retry re-runs the whole method, so the camera
                                                            // branch is reconsidered for this address as well.
                                                            startConnectToPeripheral(address);
                                                        }
                                                    }
                                                }, 7000);
                                            } else {
                                                Log.d(TAG, "startConnectToPeripheral for MT: scan timeout.");
                                            }
                                        }
                                    }
                                });
                        }
                    }
                } else {
                    Log.i(TAG, "startConnectToPeripheral for MT already connected.");
                }
            }
        }
    }

    /**
     * Creates a context on first use, then resets the scan retry count, stores the connect
     * parameters and arms the 24-second timeout before asking for the link. The connect call is
     * posted to the main looper and runs after this method returns. When the service is unbound
     * the context is prepared but no timer is armed and nothing connects.
     */
    private void connectToBleDevice(String inAddress, String inDeviceName, boolean inIsPairing) {
        Log.i(TAG, "connectToBleDevice(" + inAddress + ", " + inDeviceName + ", pairing:" + inIsPairing + ")");
        final String address = inAddress;
        if (findWithAddress(address) == null) {
            addNewDeviceContext(address);
        }
        BleDeviceContext bleDeviceContext = findWithAddress(address);
        if (bleDeviceContext != null) {
            bleDeviceContext.setScanRetryCount(0);
            // Keeps address, name and pairing mode in the context; didReceiveDeviceName later
            // checks the device's name against this pairing mode.
            bleDeviceContext.prepareConnect(inAddress, inDeviceName, inIsPairing);
            if (mBluetoothLeService != null) {
                // The timeout window starts here; onConnected and onServicesDiscovered rearm it,
                // and didReceiveDeviceName or didReceivePassword cancels it on success.
                wakeupBleConnectionTimer(address, "connectToBleDevice");
                HandlerUtil.postOnMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothLeService.connect(address);
                    }
                });
            }
        } else {
            Log.w(TAG, "connectToBleDevice: DeviceContext not found.");
        }
    }

    /**
     * Entry point for a newly scanned device. inAddressForReplace goes into a single field shared
     * by every device; didReceivePassword or onMTServicesDiscovered removes that saved record once
     * the new device is confirmed and resets the field to null. Passing null replaces nothing.
     */
    public void connectToBleDevice(BleDevice inBleDevice, String inAddressForReplace, boolean inIsPairing) {
        Log.v(TAG, "connectToBleDevice(" + inBleDevice + ", replace:" + inAddressForReplace + ", pairing:" + inIsPairing + ")");
        mAddressForReplace = inAddressForReplace;
        connectToBleDevice(inBleDevice.getDeviceAddress(), inBleDevice.getDevice().getName(), inIsPairing);
    }

    /**
     * Posts disconnectAndClose to the main looper, so it runs asynchronously and after any connect
     * already posted for the same address; with the service unbound nothing happens.
     */
    public void disconnectFromBleDevice(final String inAddress) {
        if (mBluetoothLeService != null) {
            HandlerUtil.postOnMainLooper(new Runnable() {
                public void run() {
                    mBluetoothLeService.disconnectAndClose(inAddress);
                }
            });
        }
    }

    /**
     * Writes a single 0x01 byte, without response, to the client connection-request
     * characteristic. A zero delay also marks an attempt as running, so a timeout task firing
     * later treats it as a stalled connect; a nonzero delay leaves the flag alone. No context
     * means nothing happens, and a missing Wi-Fi connection service is only logged.
     */
    public void wakeupBleDevice(String inAddress, int inDelayMsec) {
        Log.d(TAG, "wakeupBleDevice(" + inAddress + ", " + inDelayMsec + ")");
        final String address = inAddress;
        BleDeviceContext bleDeviceContext = findWithAddress(address);
        if(bleDeviceContext != null) {
            if (bleDeviceContext.getWiFiConnectionService() != null) {
                if(inDelayMsec == 0){
                    // 接続トライ中にする
                    bleDeviceContext.setIsTryConnectBle(true);
                }
                byte[] value = { 0x01 };
                writeCharacteristicDelayed(address, bleDeviceContext.getWiFiConnectionService()
                        .getCharacteristic(UUID_CONNECTION_REQUEST_BY_CLIENT), value,
                        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, inDelayMsec);
            } else {
                Log.w(TAG, "WiFiConnectionService is null");
            }
        }
    }

    /**
     * アルバムのWeb URLを書き込む. URLは複数回に分けて書き込まれる.
     *
     * @param inBaseUrl 先頭のURLサブストリング
     * @param inPath 後ろのURLサブストリング
     */
    public void writeSceneAlbumWebUri(String inAddress, String inBaseUrl, String inPath, int inDelayMsec) {
        Log.d(TAG, "writeSceneAlbumWebUri(" + inAddress + ", " + inBaseUrl + ", " + inPath + " (" + inPath.length() + "byte), " + inDelayMsec + ")");

        final String address = inAddress;

        BleDeviceContext bleDeviceContext = findWithAddress(address);
        if(bleDeviceContext != null) {
            // Without a discovered one-time-share service nothing is registered or written.
            if (bleDeviceContext.getOneTimeShareService() != null) {
                // The segment receiver stays registered from here until getNextSegment returns
                // null or a write of the sequence fails.
                IntentFilter intentFilter = new IntentFilter("jp.co.dradania.exilimconnect.ble.ACTION_DID_WRITE_CHARACTERISTIC");
                // Registered before the first write so that its confirmation cannot arrive
                // unheard.
                registerAppReceiver(mBleSegmentedWriteReceiver, intentFilter);

                // The context receives the whole URL, base plus path, and getNextSegment later
                // hands it out piece by piece. The MTU request that follows is not awaited; only
                // the size write is delayed by inDelayMsec.
                bleDeviceContext.initAlbumURL(inBaseUrl + inPath);
                // Request mtu size to GattServer
                mBluetoothLeService.requestMtu(address, 64);

                // The size byte is inPath's character count, not the length of the whole URL. The
                // cast keeps the low eight bits, so 200 characters are sent as -56 (0xC8).
                byte[] value = {(byte) inPath.length()};
                writeCharacteristicDelayed(address, bleDeviceContext.getOneTimeShareService()
                        .getCharacteristic(UUID_ONE_TIME_SHARE_ALBUM_URL_SIZE), value,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, inDelayMsec);
            }
        }
    }

    /**
     * -1 while the service is unbound; it never equals STATE_CONNECTED, so callers treat the
     * device as off.
     */
    private int getBleConnectionState(String inAddress) {
        if (mBluetoothLeService == null) {
            return -1;
        } else {
            return mBluetoothLeService.getConnectionState(inAddress);
        }
    }

    /**
     * Called for the next segment each time the size write or a segment write is confirmed (see
     * BleSegmentedWriteReceiver), 100 ms after that confirmation. A null segment, like a failed
     * write, ends the sequence and unregisters the receiver registered in writeSceneAlbumWebUri.
     */
    private void writeNextSegmentOfAlbumURL(String address) {
        BleDeviceContext bleDeviceContext = findWithAddress(address);
        if(bleDeviceContext != null){
            byte[] value = bleDeviceContext.getNextSegment();
            if (value != null) {
                // Each segment is written 100 ms after the previous confirmation, with the default
                // write type, so the device acknowledges it and the next
                // ACTION_DID_WRITE_CHARACTERISTIC drives the following segment.
                writeCharacteristicDelayed(address, bleDeviceContext.getOneTimeShareService().getCharacteristic(UUID_ONE_TIME_SHARE_ALBUM_URL), value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, 100);
            } else {
                // Sequence complete
                getApp().unregisterReceiver(mBleSegmentedWriteReceiver);
            }
        }
    }

    /**
     * Restores SSID and password from the saved record. Without a record the context keeps
     * whatever it already had, possibly null. The context must exist, since it is dereferenced as
     * soon as a record is found.
     */
    private void prepareSSIDAndPassword(String inAddress) {
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        PeripheralInfo peripheralInfo = mSavedPeripheralInfoManager.findWithAddress(inAddress);
        if(peripheralInfo != null){
            bleDeviceContext.setSSID(peripheralInfo.getSSID());
            bleDeviceContext.setPassword(peripheralInfo.getPassword());
        }
    }

    /**
     * Validates the device-name read that onServicesDiscovered started. In pairing mode the chain
     * continues with the SSID read; otherwise the link counts as ready: ACTION_DEVICE_CONNECTED is
     * sent, the notification chain starts, saved credentials are loaded and the timeout is
     * cancelled.
     */
    private void didReceiveDeviceName(final String inAddress, byte[] inValue) {
        final BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        String deviceName = null;
        if (inValue != null) {
            // Decoded with the platform default charset.
            deviceName = new String(inValue);
            Log.d(TAG, "Device name: \"" + deviceName + "\"");
        }
        // The paired suffix must be the opposite of the pairing flag: pairing mode expects an
        // unpaired name, reconnect mode a paired one. In pairing mode a name ending in a space
        // gives true == true and the link is dropped; a null name is dropped as well.
        if (deviceName == null || bleDeviceContext.isPairingMode() == isPaired(deviceName)) {
            // デバイス名がペアリングモードと矛盾するときは接続を切断する
            Log.w(TAG, "Will disconnect. Characteristic DEVICE_NAME is invalid.");
            // The cancel runs DELAY_MSEC later. stopConnectToPeripheral with removal deletes the
            // saved record and AP, so a known address that reports an unexpected name is
            // forgotten.
            DelayedTask delayedTask = new DelayedTask();
            delayedTask.start(new Runnable() {
                @Override
                public void run() {
                    BluetoothLeClient.this.stopConnectToPeripheral(inAddress, true);
                    BluetoothLeClient.this.broadcastAction(ACTION_CANCEL_CONNECT);
                }
            }, DELAY_MSEC);
        } else {
            // In pairing mode the context's Wi-Fi connection service must be set, since
            // onServicesDiscovered only starts the name read when that service exists.
            if (bleDeviceContext.isPairingMode()) {
                // Read SSID
                readCharacteristicDelayed(inAddress,
                        bleDeviceContext.getWiFiConnectionService()
                                .getCharacteristic(UUID_WIFI_SSID),
                        DELAY_MSEC);
            } else {
                // 接続完了を通知
                broadcastAction(ACTION_DEVICE_CONNECTED);
                // 既にPairing済み
                if (bleDeviceContext.getWiFiConnectionService() != null) {
                    // Wake up connection by indication
                    setCharacteristicNotificationDelayed(inAddress,
                            bleDeviceContext.getWiFiConnectionService()
                                    .getCharacteristic(UUID_CONNECTION_REQUEST_BY_SERVER),
                            true, DELAY_MSEC);
                }
                // 保存されている情報からSSID、パスワードを準備
                prepareSSIDAndPassword(inAddress);

                // 成功で接続タイムアウトタイマを停止
                cancelBleConnectionTimer(inAddress);
            }
        }
    }

    /**
     * Second step of the pairing chain. A null value keeps the previous SSID, and the password
     * read is scheduled either way.
     */
    private void didReceiveSSID(String inAddress, String inValue) {
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if (inValue != null) {
            bleDeviceContext.setSSID(inValue);
        }
        // Read PASSWORD
        readCharacteristicDelayed(inAddress, bleDeviceContext.getWiFiConnectionService()
                .getCharacteristic(UUID_WIFI_PASSWORD), DELAY_MSEC);
    }

    /**
     * Last step of the pairing chain. Success needs both SSID and password non-null; only then are
     * the credentials broadcast, a pending replacement removed and the new record saved. Either
     * way notifications start, the timeout is cancelled and pairing mode ends. When credentials
     * were missing, a saved record for the address, if any, fills them in afterwards.
     */
    private void didReceivePassword(String inAddress, String inValue) {
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if (inValue != null) {
            bleDeviceContext.setPassword(inValue);
        }
        if (bleDeviceContext.getSSID() == null || bleDeviceContext.getPassword() == null) {
            // どうも設定されていないらしい
            broadcastAction(ACTION_DID_RECEIVE_NO_SSID_AND_PASSWORD);
        } else {
            // すべて受信できた
            Intent intent = new Intent(ACTION_DID_RECEIVE_SSID_AND_PASSWORD);
            // The credentials go out in the broadcast's extras; any in-process
            // LocalBroadcastManager receiver for this action gets them.
            intent.putExtra(EXTRA_SSID, bleDeviceContext.getSSID());
            intent.putExtra(EXTRA_PASSWORD, bleDeviceContext.getPassword());
            sendLocalBroadcast(intent);

            // 別のペリフェラルと差し替えるための処理
            if (mAddressForReplace != null) {
                // The replacement is consumed once: the field is reset right after removal, so a
                // later pairing does not remove that address again.
                mSavedPeripheralInfoManager.removeWithAddress(mAddressForReplace);
                mAddressForReplace = null;
            }

            // 取得できたときだけ情報を保存
            PeripheralInfo peripheralInfo = bleDeviceContext.getPeripheralInfo();
            // Saved only on the success path; a pairing that ends without credentials leaves the
            // store as it was.
            mSavedPeripheralInfoManager.add(peripheralInfo);
        }

        if (bleDeviceContext.getWiFiConnectionService() != null) {
            // Wake up connection by indication
            setCharacteristicNotificationDelayed(inAddress, bleDeviceContext
                    .getWiFiConnectionService().getCharacteristic(UUID_CONNECTION_REQUEST_BY_SERVER), true, DELAY_MSEC);
        }

        // 成功で接続タイムアウトタイマを停止
        cancelBleConnectionTimer(inAddress);

        // ペアリングモードを終了
        bleDeviceContext.setIsPairingMode(false);

        // Runs after pairing mode is switched off, so a later reconnect of this address already
        // has whatever credentials the store holds.
        if (bleDeviceContext.getSSID() == null || bleDeviceContext.getPassword() == null) {
            prepareSSIDAndPassword(inAddress);
        }
    }

    /**
     * Fires for any value on the server connection-request characteristic; the payload is ignored.
     * The broadcast carries the context's current SSID and password, which may be null if neither
     * the pairing chain nor a saved record supplied them. No context means no broadcast.
     */
    private void didReceiveConnectionRequestByServer(String inAddress) {
        Log.i(TAG, "Did receive connection request by server (" + inAddress + ")");
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if (bleDeviceContext != null) {
            Intent intent = new Intent(ACTION_CONNECTION_REQUEST_BY_SERVER);
            intent.putExtra(EXTRA_ADDRESS, inAddress);
            intent.putExtra(EXTRA_SSID, bleDeviceContext.getSSID());
            intent.putExtra(EXTRA_PASSWORD, bleDeviceContext.getPassword());
            sendLocalBroadcast(intent);
        }
    }

    private void didReceiveApp1Execution(String inAddress) {
        // 何もしない
    }

    /**
     * The first two characters are a request id and the rest is the album name; "07Trip" yields id
     * "07" and name "Trip". A value of fewer than two characters makes substring throw
     * StringIndexOutOfBoundsException. A null value sends nothing.
     */
    private void didReceiveOntimeShareAlbumName(String inAddress, String inValue) {
        if (inValue != null) {
            String requestId = inValue.substring(0, 2);
            String albumName = inValue.substring(2);

            Log.v(TAG, "didReceiveOntimeShareAlbumName(" + requestId + ", " + albumName + ")");
            Intent intent = new Intent(ACTION_RECEIVE_ONE_TIME_SHARE_ALBUM_NAME);
            intent.putExtra(EXTRA_REQUEST_ID, requestId);
            intent.putExtra(EXTRA_ALBUM_NAME, albumName);
            intent.putExtra(EXTRA_ADDRESS, inAddress);

            sendLocalBroadcast(intent);
        }
    }

    /**
     * inTime is the signed 64-bit big-endian number decoded in onDataAvailable, passed on
     * unchanged.
     */
    private void didReceiveNotifyGetLocationImageCaptureTime(String inAddress, long inTime) {
        Log.v(TAG, "didReceiveNotifyGetLocationImageCaptureTime(" + inTime + ")");
        Intent intent = new Intent(ACTION_RECEIVE_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME);
        intent.putExtra(EXTRA_IMAGE_CAPTURE_TIME, inTime);
        intent.putExtra(EXTRA_ADDRESS, inAddress);
        sendLocalBroadcast(intent);
    }

    /**
     * Every caller passes the service UUID of the failed characteristic, so receivers of
     * ACTION_ERROR get the service, not the characteristic, under EXTRA_CHARACTERISTIC_UUID.
     */
    private void didReceiveError(String inAddress, UUID inCharacteristicUuid) {
        Log.v(TAG, "didReceiveError(" + inCharacteristicUuid + ")");
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_CHARACTERISTIC_UUID, inCharacteristicUuid);
        intent.putExtra(EXTRA_ADDRESS, inAddress);
        sendLocalBroadcast(intent);
    }

    /**
     * Rearms the 24-second timeout, giving service discovery a fresh window. Events for addresses
     * with no context are ignored.
     */
    private void onConnected(String inAddress) {
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if (bleDeviceContext != null) {
            bleDeviceContext.onConnected();
            wakeupBleConnectionTimer(inAddress, "ACTION_GATT_CONNECTED");
        }
    }

    /**
     * Status 0 is silent. Status 133 sends ACTION_DISCONNECTED_ERROR with the status; any other
     * nonzero status re-broadcasts the service's disconnected action locally. For a known address
     * a wake lock is taken, the timer cancelled, the link closed, the guard cleared and a
     * reconnect scheduled 500 ms later, so each drop of a known address starts a new connect
     * cycle.
     */
    private void onDisconnected(final String inAddress, int inStatus) {
        if (inStatus != 0) {
            Log.w(TAG, "onDisconnected(" + inAddress + ", " + inStatus + ")");
            if (inStatus == 133) {
                Intent intent = new Intent(ACTION_DISCONNECTED_ERROR);
                intent.putExtra(EXTRA_ERROR, inStatus);
                sendLocalBroadcast(intent);
            } else {
                // Sent through LocalBroadcastManager, so it does not come back into
                // BluetoothLeReceiver, which is registered on the application context.
                broadcastAction("jp.co.dradania.exilimconnect.ble.ACTION_GATT_DISCONNECTED");
            }
        }

        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if(bleDeviceContext != null) {
            // 自動再接続させる
            this.mApplicationContext.acquireWakeLock();

            // 今の接続をとりやめる
            cancelBleConnectionTimer(inAddress);
            // The close is posted to the main looper while the reconnect waits 500 ms on a Timer
            // thread, so the close is queued well before the new attempt starts.
            disconnectFromBleDevice(inAddress);

            // トライスイッチの初期化
            bleDeviceContext.setIsTryConnectBle(false);
            // ちょっと間おいてから再接続
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    startConnectToPeripheral(inAddress);
                }
            }, 500 /*msec*/);
        }
    }

    /**
     * Stores each camera service it finds in the context. Only the Wi-Fi connection service starts
     * work, by reading the device name, which leads to the rest of the chain through
     * onDataAvailable. Absent services stay unset, and later steps check for them. The context
     * must exist whenever the Wi-Fi service is found.
     */
    private void onServicesDiscovered(String inAddress) {
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        logCharacteristics(inAddress);
        // WiFi connection
        BluetoothGattService wiFiConnectionService = mBluetoothLeService.getService(inAddress,
                UUID_SERVICE_WIFI_CONNECTION);

        // In the golf app this also runs for MT addresses; without the camera Wi-Fi service no
        // name read starts, and onMTServicesDiscovered handles them.
        if (wiFiConnectionService != null) {
            bleDeviceContext.setWiFiConnectionService(wiFiConnectionService);
            BluetoothGattCharacteristic characteristic = bleDeviceContext.getWiFiConnectionService()
                    .getCharacteristic(UUID_DEVICE_NAME);

            if (characteristic != null) {
                readCharacteristicDelayed(inAddress, characteristic,
                        DELAY_MSEC); // UUID_DEVICE_NAME
            }
        }

        // AppExecutionService
        BluetoothGattService appExecutionService = mBluetoothLeService.getService(inAddress,
                UUID_SERVICE_APP_EXECUTION);
        if (appExecutionService != null) {
            bleDeviceContext.setAppExecutionService(appExecutionService);
        }

        // OneTimeShareService
        BluetoothGattService oneTimeShareService = mBluetoothLeService.getService(inAddress,
                UUID_SERVICE_ONE_TIME_SHARE);
        if (oneTimeShareService != null) {
            bleDeviceContext.setOneTimeShareService(oneTimeShareService);
        }

        // NotifyGetLocationService
        BluetoothGattService notifyGetLocationService = mBluetoothLeService.getService(inAddress,
                UUID_SERVICE_NOTIFY_GET_LOCATION);
        if (notifyGetLocationService != null) {
            bleDeviceContext.setNotifyGetLocationService(notifyGetLocationService);
        }

        // サービス発見の成功でタイムアウトタイマーを延長
        wakeupBleConnectionTimer(inAddress, "ACTION_GATT_SERVICES_DISCOVERED");
    }

    /**
     * Routes reads and notifications by characteristic UUID. UUIDs with no branch fall through
     * silently, which lets MT data pass untouched to onMTDataAvailable. Only the first three
     * branches check for a null value.
     */
    private void onDataAvailable(String inAddress, UUID inCharacteristicUuid, byte[] inValue) {
        if (inCharacteristicUuid.equals(UUID_DEVICE_NAME)) {
            if (inValue != null) {
                didReceiveDeviceName(inAddress, inValue);
            } else {
                Log.i(TAG, "Characteristic value is null: " + inCharacteristicUuid.toString());
            }
        } else if (inCharacteristicUuid.equals(UUID_WIFI_SSID)) {
            if (inValue != null) {
                didReceiveSSID(inAddress, new String(inValue));
            } else {
                Log.i(TAG, "Characteristic value is null: " + inCharacteristicUuid.toString());
            }
        } else if (inCharacteristicUuid.equals(UUID_WIFI_PASSWORD)) {
            if (inValue != null) {
                didReceivePassword(inAddress, new String(inValue));
            } else {
                Log.i(TAG, "Characteristic value is null: " + inCharacteristicUuid.toString());
            }
        } else if (inCharacteristicUuid.equals(UUID_CONNECTION_REQUEST_BY_SERVER)) {
            didReceiveConnectionRequestByServer(inAddress);
        } else if (inCharacteristicUuid.equals(UUID_APP1_EXECUTION)) {
            didReceiveApp1Execution(inAddress);
        } else if (inCharacteristicUuid.equals(UUID_ONE_TIME_SHARE_ALBUM_NAME)) {
            // Album names are decoded as UTF-8, while the device name, SSID and password use the
            // platform default charset.
            didReceiveOntimeShareAlbumName(inAddress, new String(inValue, Charset.forName("UTF-8")));
        } else if (inCharacteristicUuid.equals(UUID_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME)) {
            // The first eight bytes are read as a signed big-endian long: bytes 00 00 00 00 00 00
            // 01 2C give 300. Fewer than eight bytes throw BufferUnderflowException.
            long longValue = ByteBuffer.wrap(inValue).order(ByteOrder.BIG_ENDIAN).getLong();

            Log.v(TAG, "IMAGE_CAPTURE_TIME: \"" + ByteArrayUtil.getHexStringFromBytes(inValue) + "\" (" + inValue.length + "byte) => int64: " + longValue);
            didReceiveNotifyGetLocationImageCaptureTime(inAddress, longValue);
        }
    }

    /**
     * Enables notifications one at a time, each started only after the previous enable is
     * confirmed: server connection request, then app-1 execution, then album name, then capture
     * time. The notification-state broadcast goes out only at the first link and only when the
     * app-execution service exists; a missing service stops the chain at that point.
     */
    private void onDisUpdateNotificationStateForCharacteristic(String inAddress, UUID inCharacteristicUuid) {
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);

        if (inCharacteristicUuid.equals(UUID_CONNECTION_REQUEST_BY_SERVER)) {
            if (bleDeviceContext.getAppExecutionService() != null) {
                setCharacteristicNotificationDelayed(inAddress, bleDeviceContext
                        .getAppExecutionService().getCharacteristic(UUID_APP1_EXECUTION), true, DELAY_MSEC);
                Intent intent = new Intent(ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC);
                intent.putExtra(EXTRA_ADDRESS, inAddress);
                sendLocalBroadcast(intent);
            }
        } else if (inCharacteristicUuid.equals(UUID_APP1_EXECUTION)) {
            if (bleDeviceContext.getOneTimeShareService() != null) {
                setCharacteristicNotificationDelayed(inAddress, bleDeviceContext
                        .getOneTimeShareService().getCharacteristic(UUID_ONE_TIME_SHARE_ALBUM_NAME), true, DELAY_MSEC);
            }
        } else if (inCharacteristicUuid.equals(UUID_ONE_TIME_SHARE_ALBUM_NAME)) {
            if (bleDeviceContext.getNotifyGetLocationService() != null) {
                setCharacteristicNotificationDelayed(inAddress, bleDeviceContext
                        .getNotifyGetLocationService().getCharacteristic
                                (UUID_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME),
                        true, DELAY_MSEC);
            }
        }
    }

    /**
     * Camera write confirmations need no follow-up here; album URL confirmations are handled by
     * BleSegmentedWriteReceiver, which receives the same action through its own registration.
     */
    private void onDidWriteCharacteristic(String inAddress, UUID inCharacteristicUuid) {
        // 書き込み完了時の処理はない
        if (inCharacteristicUuid.equals(UUID_CONNECTION_REQUEST_BY_CLIENT)) {
        }
    }

    /**
     * Write to BLE device with delay.
     *
     * @param inAddress        device address to be write.
     * @param inCharacteristic target characteristic to write the value
     * @param inData           The characteristic value to write
     * @param inWriteType      write type of the characteristic.
     * @param inDelayMsec      delay in msec before write.
     */
    private void writeCharacteristicDelayed(final String inAddress,
                                            final BluetoothGattCharacteristic inCharacteristic,
                                            final byte[] inData,
                                            final int inWriteType,
                                            long inDelayMsec) {
        // Each call makes its own Timer, so setting the value and the write both run on that
        // timer's thread after the delay. On failure the album URL receiver is unregistered if the
        // characteristic belongs to that sequence, and ACTION_ERROR carries the service UUID. A
        // null characteristic is only logged.
        if (inCharacteristic != null) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    inCharacteristic.setValue(inData);
                    inCharacteristic.setWriteType(inWriteType);
                    if (!mBluetoothLeService.writeCharacteristic(inAddress, inCharacteristic)) {
                        Log.e(TAG, "Fail writeCharacteristic (Service="
                                + inCharacteristic.getService().getUuid() + ", Characteristic="
                                + inCharacteristic.getUuid().toString() + ")");
                        // The album URL sequence ends here; its receiver gets no more confirmations.
                        if (UUID_ONE_TIME_SHARE_ALBUM_URL_SIZE.equals(inCharacteristic.getUuid())
                                || UUID_ONE_TIME_SHARE_ALBUM_URL.equals(inCharacteristic.getUuid())) {
                            getApp().unregisterReceiver(mBleSegmentedWriteReceiver);
                        }
                        didReceiveError(inAddress, inCharacteristic.getService().getUuid());
                    }
                }
            }, inDelayMsec /*msec*/);
        } else {
            Log.w(TAG, "writeCharacteristicDelayed: Characteristic is null.");
        }
    }

    /**
     * Read to BLE device with delay.
     *
     * @param inAddress        device address to be read.
     * @param inCharacteristic target characteristic to read the value
     * @param inDelayMsec      delay in msec before read.
     */
    private void readCharacteristicDelayed(final String inAddress,
                                           final BluetoothGattCharacteristic inCharacteristic,
                                           long inDelayMsec) {
        // Same pattern as the write helper, without a value. The value read arrives later through
        // ACTION_DATA_AVAILABLE and onDataAvailable, which is how the device name, SSID and
        // password steps chain together.
        if (inCharacteristic != null) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!mBluetoothLeService.readCharacteristic(inAddress, inCharacteristic)) {
                        Log.e(TAG, "Fail readCharacteristic (Service="
                                + inCharacteristic.getService().getUuid() + ", Characteristic="
                                + inCharacteristic.getUuid().toString() + ").");
                        didReceiveError(inAddress, inCharacteristic.getService().getUuid());
                    }
                }
            }, inDelayMsec /*msec*/);
        } else {
                Log.w(TAG, "readCharacteristicDelayed: Characteristic is null.");
        }
    }

    /**
     * Enable/Disable for particular characteristic with delay.
     *
     * @param inAddress        device address to be write.
     * @param inCharacteristic target characteristic to enable the notification
     * @param inEnableIndication  Enabled if TRUE: indication/notification is enabled.
     * @param inDelayMsec      delay in msec before enable.
     */
    private void setCharacteristicNotificationDelayed(final String inAddress,
                                                      final BluetoothGattCharacteristic inCharacteristic,
                                                      final boolean inEnableIndication,
                                                      long inDelayMsec) {
        // Calls the service after the delay on a Timer thread. Completion comes back as the
        // notification-state action, which onDisUpdateNotificationStateForCharacteristic uses to
        // start the next enable.
        if (inCharacteristic != null) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mBluetoothLeService.setCharacteristicNotification(inAddress,
                            inCharacteristic, inEnableIndication);
                }
            }, inDelayMsec /*msec*/);
        } else {
            Log.w(TAG, "setCharacteristicNotificationDelayed: Characteristic is null.");
        }
    }

    /**
     * Verbose logging only; a null service list or a service with null characteristics is skipped.
     */
    private void logCharacteristics(String inAddress) {
        List<BluetoothGattService> supportedGattServices = mBluetoothLeService.getSupportedGattServices(inAddress);
        if (supportedGattServices == null) {
            return;
        }
        for (BluetoothGattService service : supportedGattServices) {
            Log.v(TAG, "Service: " + service.getUuid().toString());
            if (service.getCharacteristics() == null) {
                continue;
            }
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                Log.v(TAG, "Characteristic: " + characteristic.getUuid().toString());
            }
        }
    }

    /**
     * Twenty-four seconds; each wakeupBleConnectionTimer call schedules a new task for the address
     * counted from that moment.
     */
    private final static long BLE_CONNECTION_TIMEOUT_MSEC = 24 * 1000;

    /**
     * Schedules a BleTimeoutTimerTask for this address on the Timer that the context's
     * wakeupBleConnectionTimer(inReason) returns. No context means no timer.
     */
    private void wakeupBleConnectionTimer(String inAddress, String inReason) {
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if(bleDeviceContext != null){
            bleDeviceContext.wakeupBleConnectionTimer(inReason).schedule(new BleTimeoutTimerTask(inAddress), BLE_CONNECTION_TIMEOUT_MSEC);
        }
    }

    private void cancelBleConnectionTimer(String inAddress) {
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if(bleDeviceContext != null){
            bleDeviceContext.cancelBleConnectionTimer();
        }
    }

    /**
     * Null when the address has no context. Callers either check for null or assume a context
     * already exists.
     */
    private BleDeviceContext findWithAddress(String inAddress) {
        BleDeviceContext bleDeviceContext = null;
        if (mDevices.containsKey(inAddress)) {
            bleDeviceContext = mDevices.get(inAddress);
        }
        return bleDeviceContext;
    }

    /**
     * Replaces any existing context for the address, dropping its state. onServiceConnected calls
     * it for every saved address, connectToBleDevice only when none exists.
     */
    private void addNewDeviceContext(String inAddress) {
        mDevices.put(inAddress, new BleDeviceContext(getApp()));
    }

    /**
     * fromInt maps an int back by a linear search over the values and returns NONE for anything
     * unknown, so 7 gives NONE.
     */
    public enum ConnectionState {
        NONE(0), NOT_PAIRING(1), DEVICE_OFF(2), CONNECTED(3);
        private final int mValue;

        ConnectionState(int inValue) {
            mValue = inValue;
        }

        static public ConnectionState fromInt(int inValue) {
            for (ConnectionState connectionState : ConnectionState.values()) {
                if (inValue == connectionState.intValue()) {
                    return connectionState;
                }
            }
            return NONE;
        }

        public int intValue() {
            return mValue;
        }
    }

    private void broatcastTimeout(String inMessage) {
        // ACTION_TIMEOUT carries a message for display in EXTRA_MESSAGE.
        Intent intent = new Intent(ACTION_TIMEOUT);
        intent.putExtra(EXTRA_MESSAGE, inMessage);
        sendLocalBroadcast(intent);
    }

    private void broadcastAction(final String inAction) {
        sendLocalBroadcast(new Intent(inAction));
    }

    /**
     * Every outgoing event goes through LocalBroadcastManager on the App context.
     */
    private void sendLocalBroadcast(Intent inIntent) {
        LocalBroadcastManager.getInstance(getApp()).sendBroadcast(inIntent);
    }

    public void onCreate() {
        // Must run once before any connection work: it loads the saved records, builds the
        // ServiceConnection, then binds. Connecting begins only in onServiceConnected, so no saved
        // device is contacted until the service is bound.
        mSavedPeripheralInfoManager.load();
        /** ゴルフアプリのときだけ*/
        if(mApplicationContext.isGolfApp()) {
            mSavedMTPeripheralInfoManager.load();
        }
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.d(TAG, "onServiceConnected");
                BluetoothLeService.LocalBinder localBinder =
                        (BluetoothLeService.LocalBinder) iBinder;
                mBluetoothLeService = localBinder.getService();
                // The service is initialised before the receiver is registered and before any
                // connect, so the first GATT events find both in place.
                mBluetoothLeService.initialize();

                // Registered here and unregistered in onServiceDisconnected, so GATT broadcasts
                // are handled only while the service is bound.
                registerReceiverForBleConnectionService();

                broadcastAction(ACTION_SERVICE_CONNECTED);

                List<String> addressList = getAddressList();
                // Every saved camera address gets a fresh context, replacing any earlier one, and
                // then a connect attempt.
                for (String address : addressList) {
                    addNewDeviceContext(address);
                    startConnectToPeripheral(address);
                }

                // ゴルフアプリのときだけ
                if(mApplicationContext.isGolfApp()) {
                    // MT addresses go through the same startConnectToPeripheral, whose MT branch
                    // looks them up in the MT store.
                    List<String> mtAddressList = getMTAddressList();
                    for (String address : mtAddressList) {
                        addNewDeviceContext(address);
                        startConnectToPeripheral(address);
                    }
                }

                // Set only after the setup above; unbindBleConnectionService reads it to decide
                // whether to unbind.
                mDidBindService = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.d(TAG, "onServiceDisconnected");
                // With the reference cleared, connectToBleDevice, disconnectFromBleDevice and
                // getBleConnectionState skip the service.
                mBluetoothLeService = null;
                unregisterReceiverForBleConnectionService();
                broadcastAction(ACTION_SERVICE_DISCONNECTED);
            }
        };
        bindBleConnectionService();
    }

    public void onTerminate() {
        // Counterpart of onCreate; unbinds only if onServiceConnected has run.
        unbindBleConnectionService();
    }

    private void bindBleConnectionService() {
        if (mServiceConnection != null) {
            Intent gattServiceIntent = new Intent(getApp(), BluetoothLeService.class);
            // BIND_AUTO_CREATE starts the service if needed; mServiceConnection is null before
            // onCreate, so nothing binds before then.
            getApp().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            Log.w(TAG, "Did bindService: mDidBindService =" + mDidBindService);
        }
    }

    private void unbindBleConnectionService() {
        if (mServiceConnection != null) {
            Log.w(TAG, "Will unbindService: mDidBindService =" + mDidBindService);
            // The flag is cleared before unbinding, so a second call does nothing.
            if (mDidBindService) {
                mDidBindService = false;
                getApp().unbindService(mServiceConnection);
            }
        }
    }

    private void registerReceiverForBleConnectionService() {
        // Covers exactly the six actions that BluetoothLeReceiver maps to indexes 0 to 5.
        IntentFilter intentFilter = new IntentFilter("jp.co.dradania.exilimconnect.ble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("jp.co.dradania.exilimconnect.ble.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("jp.co.dradania.exilimconnect.ble.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("jp.co.dradania.exilimconnect.ble.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("jp.co.dradania.exilimconnect.ble.ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC");
        intentFilter.addAction("jp.co.dradania.exilimconnect.ble.ACTION_DID_WRITE_CHARACTERISTIC");
        registerAppReceiver(mBluetoothLeReceiver, intentFilter);
    }

    private void registerAppReceiver(BroadcastReceiver inReceiver, IntentFilter inFilter) {
        // On API 33 (TIRAMISU) and later a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Older releases use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApp().registerReceiver(inReceiver, inFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApp().registerReceiver(inReceiver, inFilter);
        }
    }

    private void unregisterReceiverForBleConnectionService() {
        getApp().unregisterReceiver(mBluetoothLeReceiver);
    }

    private App getApp() {
        return mApplicationContext;
    }

    private boolean mDidBindService;
    /**
     * Created in onCreate; null before that, which makes bind and unbind do nothing.
     */
    private ServiceConnection mServiceConnection;

    // BLEと接続するサービス
    private BroadcastReceiver mBluetoothLeReceiver;
    /**
     * Null until onServiceConnected, and null again after onServiceDisconnected.
     */
    private BluetoothLeService mBluetoothLeService;

    private BroadcastReceiver mBleSegmentedWriteReceiver;
    /**
     * One BleDeviceContext per address, holding discovered services, pairing mode, credentials,
     * retry count and the timeout timer. Entries are added or replaced here but never removed.
     */
    private HashMap<String, BleDeviceContext> mDevices = new HashMap<>();

    private SavedPeripheralInfoManager mSavedPeripheralInfoManager;

    /** ゴルフアプリのときだけ*/
    private SavedPeripheralInfoManagerForMT mSavedMTPeripheralInfoManager;

    // BluetoothLeServiceからのブロードキャストを受信する
    private class BluetoothLeReceiver extends BroadcastReceiver {
        /**
         * Two-stage dispatch: the action string is mapped to an index, then the index picks the
         * handler; an unknown action gets -1 and is logged. In the golf app, disconnect,
         * discovery, data and notification events also go to the MT handlers after the camera
         * handlers, for every address.
         */
        @Override
        public void onReceive(Context inContext, Intent inIntent) {
            String action = inIntent.getAction();
            final String address = inIntent.getStringExtra("jp.co.dradania.exilimconnect.ble.EXTRA_ADDRESS");
            final int index;
            switch (action) {
                case "jp.co.dradania.exilimconnect.ble.ACTION_GATT_CONNECTED": // 0
                    index = 0;
                    break;
                case "jp.co.dradania.exilimconnect.ble.ACTION_GATT_DISCONNECTED": // 1
                    index = 1;
                    break;
                case "jp.co.dradania.exilimconnect.ble.ACTION_GATT_SERVICES_DISCOVERED": // 2
                    index = 2;
                    break;
                case "jp.co.dradania.exilimconnect.ble.ACTION_DATA_AVAILABLE": // 3
                    index = 3;
                    break;
                case "jp.co.dradania.exilimconnect.ble.ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC": // 4
                    index = 4;
                    break;
                case "jp.co.dradania.exilimconnect.ble.ACTION_DID_WRITE_CHARACTERISTIC": // 5
                    index = 5;
                    break;
                default:
                    index = -1;
                    break;
            }
            switch (index) {
                case 0:
                    onConnected(address);
                    break;
                case 1: {
                    // The status defaults to 0 when the extra is missing, which onDisconnected
                    // treats as an ordinary disconnect.
                    final int status = inIntent.getIntExtra("jp.co.dradania.exilimconnect.ble.OPERATION_STATUS", 0);
                    onDisconnected(address, status);
                    /** ゴルフアプリのときだけ*/
                    if(mApplicationContext.isGolfApp()) {
                        onMTDisconnected(address, status);
                    }
                }
                break;
                case 2:
                    onServicesDiscovered(address);
                    /** ゴルフアプリのときだけ*/
                    if(mApplicationContext.isGolfApp()) {
                        onMTServicesDiscovered(address);
                    }
                    break;
                case 3: {
                    // The UUID arrives as a Serializable extra and the value as a byte array; both
                    // the camera and the MT handler see the same array.
                    UUID uuid = (UUID) inIntent.getSerializableExtra("jp.co.dradania.exilimconnect.ble.EXTRA_DATA_UUID");
                    byte[] value = inIntent.getByteArrayExtra("jp.co.dradania.exilimconnect.ble.EXTRA_DATA");
                    onDataAvailable(address, uuid, value);
                    /** ゴルフアプリのときだけ*/
                    if(mApplicationContext.isGolfApp()) {
                        onMTDataAvailable(address, uuid, value);
                    }
                }
                break;
                case 4: {
                    UUID uuid = (UUID) inIntent.getSerializableExtra("jp.co.dradania.exilimconnect.ble.EXTRA_DATA_UUID");
                    onDisUpdateNotificationStateForCharacteristic(address, uuid);
                    /** ゴルフアプリのときだけ*/
                    if(mApplicationContext.isGolfApp()) {
                        onMTDisUpdateNotificationStateForCharacteristic(address, uuid);
                    }
                }
                break;
                case 5: {
                    UUID uuid = (UUID) inIntent.getSerializableExtra("jp.co.dradania.exilimconnect.ble.EXTRA_DATA_UUID");
                    onDidWriteCharacteristic(address, uuid);
                }
                break;
                default: {
                    Log.w(TAG, "Unknown action: \"" + action + "\"");
                }
                break;
            }
        }
    }

    /**
     * BLE接続のタイムアウトを監視する
     */
    private class BleTimeoutTimerTask extends TimerTask {
        /**
         * Address the task checks when it fires, fixed at construction; each rearm creates a new
         * task.
         */
        private String mAddress;

        public BleTimeoutTimerTask(String inAddress) {
            mAddress = inAddress;
        }

        /**
         * Fires 24 seconds after the last rearm, on the Timer thread. While an attempt is live,
         * the first saved MT address only gets a quiet reconnect when it is not connected; any
         * other address gets ACTION_TIMEOUT, a close, a 500 ms pause and a fresh attempt. With no
         * attempt live, only ACTION_TIMEOUT is sent, asking the user to retry.
         */
        @Override
        public void run() {
            BleDeviceContext bleDeviceContext = findWithAddress(mAddress);
            Log.d(TAG, "BleTimeoutTimerTask fires: isTryConnectBle=" + bleDeviceContext.isTryConnectBle());
            // 接続トライ中?
            if (bleDeviceContext.isTryConnectBle()) {
                // Only the first entry of the MT address list counts as the MT device here; other
                // MT entries take the camera timeout path.
                if(mApplicationContext.isGolfApp() && getMTAddressList() != null && getMTAddressList().size() > 0) {
                    // MTデバイスのときは未接続なら再接続のみ行う
                    if (mAddress.equals(getMTAddressList().get(0))) {
                        if (getConnectionStateForMT(mAddress) != ConnectionState.CONNECTED) {
                            Log.d(TAG, "startConnectToPeripheral TimerTask not connect");
                            // The pause runs on the timer thread, delaying the restart without
                            // holding any caller.
                            ThreadUtil.sleep(500);
                            bleDeviceContext.setIsTryConnectBle(false);
                            startConnectToPeripheral(mAddress);
                        }
                        return;
                    }
                }
                Log.w(TAG, "didBleConnection: Wakeup connection timer timeout!");
                broatcastTimeout("BLE接続タイムアウト。リトライ中");
                // The close is posted to the main looper; the 500 ms pause that follows gives it
                // time to run before the guard is cleared and the attempt restarts.
                disconnectFromBleDevice(mAddress);
                // GATT反映待ち
                ThreadUtil.sleep(500);
                // 接続トライしてなかったことにする
                bleDeviceContext.setIsTryConnectBle(false);

                // 待ってから再チャレンジ
                startConnectToPeripheral(mAddress);
            } else {
                broatcastTimeout("BLE接続 or 列挙タイムアウト。やり直してください");
            }
        }
    }

    // アルバムURLの分割書き込みの完了を受信する
    private class BleSegmentedWriteReceiver extends BroadcastReceiver {
        /**
         * Reacts to write confirmations for the album URL size and URL characteristics, for
         * whichever address the extra names, and ignores all other UUIDs. BluetoothLeReceiver
         * receives the same action as well and passes it to onDidWriteCharacteristic.
         */
        @Override
        public void onReceive(Context inContext, Intent inIntent) {
            String action = inIntent.getAction();
            int index = (action.equals("jp.co.dradania.exilimconnect.ble.ACTION_DID_WRITE_CHARACTERISTIC")) ? 0 : -1;
            if (index == 0) {
                UUID uuid = (UUID) inIntent.getSerializableExtra("jp.co.dradania.exilimconnect.ble.EXTRA_DATA_UUID");
                String address = inIntent.getStringExtra("jp.co.dradania.exilimconnect.ble.EXTRA_ADDRESS");
                if (uuid.equals(UUID_ONE_TIME_SHARE_ALBUM_URL_SIZE)) {
                    Log.d(TAG, "Did write: ALBUM_URL_SIZE");
                    writeNextSegmentOfAlbumURL(address);
                } else if(uuid.equals(UUID_ONE_TIME_SHARE_ALBUM_URL)) {
                    Log.d(TAG, "Did write: ALBUM_URL");
                    writeNextSegmentOfAlbumURL(address);
                }
            }
        }
    }

    /**
     * One pending replacement shared by the camera and MT paths; set by the public
     * connectToBleDevice and cleared by whichever success path consumes it first.
     */
    private String mAddressForReplace;

    /**
     * Parsed once when the class loads; UUID.fromString throws on a malformed string, which would
     * fail class initialisation.
     */
    private static final UUID UUID_SERVICE_WIFI_CONNECTION = UUID.fromString(CameraGattAttributes.SERVICE_WIFI_CONNECTION);
    private static final UUID UUID_SERVICE_APP_EXECUTION = UUID.fromString(CameraGattAttributes.SERVICE_APP_EXECUTION);
    private static final UUID UUID_SERVICE_GENERIC_ACCESS = UUID.fromString(CameraGattAttributes.SERVICE_GENERIC_ACCESS);
    private static final UUID UUID_SERVICE_ONE_TIME_SHARE = UUID.fromString(CameraGattAttributes.SERVICE_ONE_TIME_SHARE);
    private static final UUID UUID_SERVICE_NOTIFY_GET_LOCATION = UUID.fromString(CameraGattAttributes.SERVICE_NOTIFY_GET_LOCATION);
    private static final UUID UUID_WIFI_SSID = UUID.fromString(CameraGattAttributes.WIFI_SSID);
    private static final UUID UUID_WIFI_PASSWORD = UUID.fromString(CameraGattAttributes.WIFI_PASSWORD);
    private static final UUID UUID_CONNECTION_REQUEST_BY_SERVER = UUID.fromString(CameraGattAttributes.CONNECTION_REQUEST_BY_SERVER);
    private static final UUID UUID_CONNECTION_REQUEST_BY_CLIENT = UUID.fromString(CameraGattAttributes.CONNECTION_REQUEST_BY_CLIENT);
    private static final UUID UUID_APP1_EXECUTION_REQUEST = UUID.fromString(CameraGattAttributes.APP1_EXECUTION_REQUEST);
    private static final UUID UUID_APP1_EXECUTION = UUID.fromString(CameraGattAttributes.APP1_EXECUTION);
    private static final UUID UUID_APP2_EXECUTION_REQUEST = UUID.fromString(CameraGattAttributes.APP2_EXECUTION_REQUEST);
    private static final UUID UUID_APP2_EXECUTION = UUID.fromString(CameraGattAttributes.APP2_EXECUTION);
    private static final UUID UUID_ONE_TIME_SHARE_ALBUM_NAME = UUID.fromString(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_NAME);
    private static final UUID UUID_ONE_TIME_SHARE_ALBUM_URL = UUID.fromString(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_URL);
    private static final UUID UUID_ONE_TIME_SHARE_ALBUM_URL_SIZE = UUID.fromString(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_URL_SIZE);
    private static final UUID UUID_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME = UUID.fromString(CameraGattAttributes.NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME);
    private static final UUID UUID_DEVICE_NAME = UUID.fromString(CameraGattAttributes.GENERIC_ACCESS_DEVICE_NAME);

    /** ゴルフアプリ(MT)のときだけ*/
    public List<String> getMTAddressList() {
        // Returns null, not an empty list, outside the golf app; BleTimeoutTimerTask checks for
        // that before indexing.
        return mSavedMTPeripheralInfoManager != null ? mSavedMTPeripheralInfoManager.getAddressList() : null;
    }

    public List<String> getMTDisplayNameList() {
        return mSavedMTPeripheralInfoManager.getDisplayNameList();
    }

    /**
     * Same three-way logic as getConnectionState but gated on hasPairingMT, so outside the golf
     * app it always reports NOT_PAIRING.
     */
    public ConnectionState getConnectionStateForMT(String inAddress) {
        if (!hasPairingMT()) {
            return ConnectionState.NOT_PAIRING;
        } else {
            boolean isBleConnected = getBleConnectionState(inAddress) == BluetoothGatt.STATE_CONNECTED;
            if (!isBleConnected) {
                return ConnectionState.DEVICE_OFF;
            } else {
                return ConnectionState.CONNECTED;
            }
        }
    }

    public boolean hasPairingMT() {
        if (mSavedMTPeripheralInfoManager != null) {
            return mSavedMTPeripheralInfoManager.hasPairingMT();
        }
        return false;
    }

    /**
     * Differs from the camera version: the MT record is removed even when no context exists, the
     * delete broadcast depends only on a context existing, and no AP deletion happens.
     */
    public void stopConnectToPeripheralForMT(String inAddress, boolean inIsRemoveInfo) {
        Log.v(TAG, "stopConnectToPeripheralForMT(" + inAddress + ", " + inIsRemoveInfo + ")");
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if (bleDeviceContext != null) {
            if (bleDeviceContext.isTryConnectBle()) {
                bleDeviceContext.setIsTryConnectBle(false);
                bleDeviceContext.getBleFindWakeup().cancelStart();
                if (bleDeviceContext.getBleFindDevice() != null) {
                    bleDeviceContext.getBleFindDevice().scanStop();
                }
                // 接続を解除
                disconnectFromBleDevice(inAddress);
            }
            broadcastAction(ACTION_DELETE_PERIPHERAL_INFO);
        }
        if (inIsRemoveInfo) {
            if (mSavedMTPeripheralInfoManager != null) {
                mSavedMTPeripheralInfoManager.removeWithAddress(inAddress);
            }
        }
    }

    /** ゴルフアプリ(MT)のときだけ*/
    private void onMTDisconnected(final String inAddress, final int inStatus) {
        // Null addresses are ignored. For an address in the App's MT BLE list the disconnect
        // action is re-broadcast locally and the App's preference info cleared. This runs for
        // every status, including 0, and after onDisconnected has already scheduled the reconnect.
        if(inAddress == null) return;
        // 切断されたのがMTデバイスか
        List<String> mtBleAddressList = mApplicationContext.getMTBleAddressList();
        for(String address : mtBleAddressList) {
            if(address.equals(inAddress)) {
                Log.w(TAG, "onMTDisconnected(" + inAddress + ", " + inStatus + ")");
                broadcastAction("jp.co.dradania.exilimconnect.ble.ACTION_GATT_DISCONNECTED");
                // preferenceの情報をクリア
                mApplicationContext.clearPreferenceInfos();
                break;
            }
        }
    }

    /** ゴルフアプリ(MT)のときだけ*/
    private void onMTServicesDiscovered(String inAddress) {
        // Runs on every discovery in the golf app, camera or MT. The golf service alone is enough
        // to save the MT record and consume a pending replacement, but notification setup starts
        // only when all four MT services exist: the flag set by the golf service is cleared by any
        // missing one. Setup runs on a new thread because setMTNotification sleeps between
        // requests.
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        logCharacteristics(inAddress);

        // MT Service
        boolean isMtConnecting = false;
        BluetoothGattService mtGolfService = mBluetoothLeService.getService(inAddress,
                UUID_SERVICE_MT_GOLF);
        if (mtGolfService != null) {
            isMtConnecting = true;
            bleDeviceContext.setMTGolfService(mtGolfService);
            if (mAddressForReplace != null) {
                mSavedMTPeripheralInfoManager.removeWithAddress(mAddressForReplace);
                mAddressForReplace = null;
            }
            PeripheralInfoForMT peripheralInfoForMT = bleDeviceContext.getPeripheralInfoForMT();
            mSavedMTPeripheralInfoManager.add(peripheralInfoForMT);
        }

        // MT Info Service
        BluetoothGattService mtInfoService = mBluetoothLeService.getService(inAddress, UUID_SERVICE_MT_INFO);
        if (mtInfoService != null) {
            bleDeviceContext.setMTInfoService(mtInfoService);
        } else {
            isMtConnecting = false; //すべて取得できた場合だけ接続を有効にする
        }

        BluetoothGattService mtWlanControlService = mBluetoothLeService.getService(inAddress, UUID_SERVICE_MT_WLAN_CONTROL);
        if (mtWlanControlService != null) {
            bleDeviceContext.setMTWLanControlService(mtWlanControlService);
        } else {
            isMtConnecting = false; //すべて取得できた場合だけ接続を有効にする
        }

        BluetoothGattService mtDeviceInfoService = mBluetoothLeService.getService(inAddress, UUID_SERVICE_MT_DEVICE_INFORMATION);
        if (mtDeviceInfoService != null) {
            bleDeviceContext.setMTDeviceInformationService(mtDeviceInfoService);
        } else {
            isMtConnecting = false; //すべて取得できた場合だけ接続を有効にする
        }

        if (isMtConnecting) {
            final String address = inAddress;
            // ACTION_SERVICE_CONNECTED is broadcast only after every enable request has been
            // issued, so receivers hear of the connection several sleeps after discovery.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 通知の設定を必要なcharacteristicに対して設定する
                    setMTNotification(address);

                    // 接続完了を通知
                    sendLocalBroadcast(new Intent(ACTION_SERVICE_CONNECTED));
                }
            }).start();
        }
    }

    /**
     * Walks the golf, info, WLAN-control and device-information services and asks for
     * notifications on every characteristic with the notify or indicate property, sleeping
     * MT_READ_DELAY_MSEC before each request. A service with three characteristics, two of them
     * notifiable, adds two requests and one second of waiting. All four services must be set,
     * which onMTServicesDiscovered checks before calling.
     */
    private void setMTNotification(String inAddress) {
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        List<BluetoothGattCharacteristic> characteristics
                = bleDeviceContext.getMTGolfService().getCharacteristics();
        // MT Golfサービスはnotify属性、もしくはindicate属性が有効になるようにする
        if(characteristics.size() > 0) {
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                // Each test isolates one property bit: properties 0x12 (read 0x02 plus notify
                // 0x10) pass, 0x02 alone does not, and indicate is 0x20.
                if (((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
                        || ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0)) {
                    Log.d(TAG, "MT Golf CharacteristicNotification UUID=" + characteristic.getUuid());
                    setMtCharacteristicNotificationDelayed(inAddress, characteristic, true, MT_READ_DELAY_MSEC);
                }
            }
        }
        // MT Infoサービスはnotify属性、もしくはindicate属性が有効になるようにする
        characteristics
                = bleDeviceContext.getMTInfoService().getCharacteristics();
        if(characteristics.size() > 0) {
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                if (((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
                        || ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0)) {
                    Log.d(TAG, "MT Info CharacteristicNotification UUID=" + characteristic.getUuid());
                    setMtCharacteristicNotificationDelayed(inAddress, characteristic, true, MT_READ_DELAY_MSEC);
                }
            }
        }
        // MT WLANControlサービスもnotify属性、もしくはindicate属性が有効になるようにする
        characteristics
                = bleDeviceContext.getMTWLanControlService().getCharacteristics();
        if(characteristics.size() > 0) {
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                if (((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
                        || ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0)) {
                    setMtCharacteristicNotificationDelayed(inAddress, characteristic, true, MT_READ_DELAY_MSEC);
                }
            }
        }
        // MT Device Informationサービスもnotify属性、もしくはindicate属性が有効になるようにする
        characteristics
                = bleDeviceContext.getMTDeviceInformationService().getCharacteristics();
        if(characteristics.size() > 0) {
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                if (((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
                        || ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0)) {
                    setMtCharacteristicNotificationDelayed(inAddress, characteristic, true, MT_READ_DELAY_MSEC);
                }
            }
        }
    }

    /**
     * Drops data from addresses with no MT record; the check is skipped when the store is null,
     * but this method runs only in the golf app, where the store exists. Each known UUID becomes
     * one local broadcast. Most payloads are decoded by MTDecoder, while battery level, firmware
     * revision, auto power-off time and volume pass on as raw bytes.
     */
    private void onMTDataAvailable(String inAddress, UUID inCharacteristicUuid, byte[] inValue) {
        // 保存されていないデバイスからのコールバックは無視する
        if(mSavedMTPeripheralInfoManager != null) {
            PeripheralInfoForMT peripheralInfo = mSavedMTPeripheralInfoManager.findWithAddress(inAddress);
            if(peripheralInfo == null) return;
        }

        if (inCharacteristicUuid.equals(UUID_MT_GOLF_EVENT)) {
            Log.d(TAG, "onMTDataAvailable mt golf event");
            if(inValue != null){
                int eventId = MTDecoder.decodeMtGolfEvent(inValue);
                int eventStatus = MTDecoder.decodeMtGolfEventStatus(inValue);
                Intent intent = new Intent(ACTION_DID_RECEIVE_MT_GOLF_EVENT);
                intent.putExtra(EXTRA_EVENT_ID, eventId);
                intent.putExtra(EXTRA_EVENT_STATUS, eventStatus);
                sendLocalBroadcast(intent);
            }
        } else if (inCharacteristicUuid.equals(UUID_MT_GOLF_CONTROL_POINT)) {
            // The response carries the id of the command it answers, as a byte extra, and the
            // result as an int, so receivers can match it to a writeMTGolfControlPoint call.
            byte requestCommandId = MTDecoder.decodeMtGolfControlPointResponseReqCommandId(inValue);
            int responseValue = MTDecoder.decodeMtGolfControlPointResponseValue(inValue);
            Log.d(TAG, "mt golf control point requestCommandId:" + requestCommandId
                    + " responseValue:" + responseValue);

            Intent intent = new Intent(ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT);
            intent.putExtra(EXTRA_REQUEST_COMMAND_ID, requestCommandId);
            intent.putExtra(EXTRA_RESPONSE_VALUE, responseValue);

            sendLocalBroadcast(intent);
        } else if (inCharacteristicUuid.equals(UUID_WAIST_ANGLE)) {
            // checkPointData separates the end-of-swing record, sent with its flag under the
            // point-data action, from realtime samples sent without a flag; both use the same
            // decoder and the same extra key.
            if(MTDecoder.checkPointData(inValue) == true) {
                // スイング終了の5点データ
                Log.d(TAG, "onMTDataAvailable 5 Point Data");
                WaistAngleData waistAngleData;
                waistAngleData = MTDecoder.decodeWaistAngle(inValue);
                Intent intent = new Intent(ACTION_DID_RECEIVE_WAIST_ANGLE_POINT_DATA);
                intent.putExtra(EXTRA_WAIST_ANGLE, waistAngleData);
                intent.putExtra(EXTRA_WAIST_ANGLE_FLAG, MTDecoder.getFlag(inValue));
                sendLocalBroadcast(intent);
            }
            // 途中のデータ
            else {
                // 途中のデータはフラグを付けない
                WaistAngleData waistAngleData;
                waistAngleData = MTDecoder.decodeWaistAngle(inValue);
                Intent intent = new Intent(ACTION_DID_RECEIVE_WAIST_ANGLE_REALTIME_DATA);
                intent.putExtra(EXTRA_WAIST_ANGLE, waistAngleData);
                sendLocalBroadcast(intent);
            }
        } else if (inCharacteristicUuid.equals(UUID_SWING_DATA)) {
            Log.d(TAG, "onMTDataAvailable swing data");
            // The decoded bytes travel with the flag and the length that MTDecoder reads from the
            // same raw value.
            byte[] swingData = MTDecoder.decodeSwingData(inValue);
            Intent intent = new Intent(ACTION_DID_RECEIVE_SWING_DATA);
            intent.putExtra(EXTRA_SWING_DATA, swingData);
            intent.putExtra(EXTRA_SWING_DATA_FLAG, MTDecoder.getFlag(inValue));
            intent.putExtra(EXTRA_SWING_DATA_LENGTH, MTDecoder.getSwingDataLength(inValue));
            sendLocalBroadcast(intent);
        } else if (inCharacteristicUuid.equals(UUID_MT_BATTERY_LEVEL)) {
            Log.d(TAG, "onMTDataAvailable battery level");
            Intent intent = new Intent(ACTION_DID_RECEIVE_MT_BATTERY_LEVEL);
            intent.putExtra(EXTRA_BATTERY_LEVEL, inValue);
            sendLocalBroadcast(intent);
        } else if (inCharacteristicUuid.equals(UUID_MT_FIRMWARE_REVISION)) {
            Log.d(TAG, "onMTDataAvailable mt firmware revision");
            Intent intent = new Intent(ACTION_DID_RECEIVE_MT_VERSION);
            intent.putExtra(EXTRA_MT_VERSION, inValue);
            sendLocalBroadcast(intent);
        } else if (inCharacteristicUuid.equals(UUID_AUTO_POWER_OFF_TIME)) {
            Log.d(TAG, "onMTDataAvailable auto power off time");
            Intent intent = new Intent(ACTION_DID_RECEIVE_MT_APO);
            intent.putExtra(EXTRA_MT_APO, inValue);
            sendLocalBroadcast(intent);
        } else if (inCharacteristicUuid.equals(UUID_VOLUME_LEVEL)) {
            Log.d(TAG, "onMTDataAvailable volume level");
            Intent intent = new Intent(ACTION_DID_RECEIVE_MT_VOLUME_LEVEL);
            intent.putExtra(EXTRA_MT_VOLUME_LEVEL, inValue);
            sendLocalBroadcast(intent);
        } else if (inCharacteristicUuid.equals(UUID_MT_STATUS)) {
            Log.d(TAG, "onMTDataAvailable mt status");
            int mtStatus = MTDecoder.decodeMtStatus(inValue);
            Intent intent = new Intent(ACTION_DID_RECEIVE_MT_STATUS);
            intent.putExtra(EXTRA_MT_STATUS, mtStatus);
            sendLocalBroadcast(intent);
        } else if (inCharacteristicUuid.equals(UUID_CALIBRATION_STATUS)) {
            Log.d(TAG, "onMTDataAvailable calibration status");
            int calibrationStatus = MTDecoder.decodeCalibrationStatus(inValue);
            // Masking keeps only the low byte, giving 0 to 255: a decoded -1 becomes 255 and 300
            // becomes 44.
            calibrationStatus = calibrationStatus & 0xFF; // 符号なしの値に変換
            Intent intent = new Intent(ACTION_DID_RECEIVE_CALIBRATION_STATUS);
            intent.putExtra(EXTRA_CALIBRATION_STATUS, calibrationStatus);
            sendLocalBroadcast(intent);
        }
    }

    /** ゴルフアプリ(MT)のときだけ*/
    private void onMTDisUpdateNotificationStateForCharacteristic(String inAddress, UUID inCharacteristicUuid) {
        // Only logs; setMTNotification does not wait for these confirmations and paces its
        // requests with fixed sleeps instead.
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        Log.d(TAG, "onMTDisUpdateNotificationStateForCharacteristic");
    }

    /**
     * Parsed once when the class loads, like the camera UUIDs above.
     */
    private static final UUID UUID_SERVICE_MT_GOLF = UUID.fromString(MTGattAttributes.SERVICE_MT_GOLF);
    private static final UUID UUID_SERVICE_MT_INFO = UUID.fromString(MTGattAttributes.SERVICE_MT_INFO);
    private static final UUID UUID_SERVICE_MT_WLAN_CONTROL = UUID.fromString(MTGattAttributes.SERVICE_MT_WLAN_CONTROL);
    private static final UUID UUID_SERVICE_MT_DEVICE_INFORMATION = UUID.fromString(MTGattAttributes.SERVICE_MT_DEVICE_INFORMATION);
    private static final UUID UUID_WAIST_ANGLE = UUID.fromString(MTGattAttributes.WAIST_ANGLE);
    private static final UUID UUID_SWING_DATA = UUID.fromString(MTGattAttributes.SWING_DATA);
    private static final UUID UUID_MT_GOLF_EVENT = UUID.fromString(MTGattAttributes.MT_GOLF_EVENT);
    private static final UUID UUID_MT_GOLF_CONTROL_POINT = UUID.fromString(MTGattAttributes.MT_GOLF_CONTROL_POINT);
    private static final UUID UUID_MT_GOLF_CONFIGURATION = UUID.fromString(MTGattAttributes.MT_GOLF_CONFIGURATION);
    private static final UUID UUID_CALIBRATION_STATUS = UUID.fromString(MTGattAttributes.CALIBRATION_STATUS);
    private static final UUID UUID_VOLUME_LEVEL = UUID.fromString(MTGattAttributes.VOLUME_LEVEL);
    private static final UUID UUID_AUTO_POWER_OFF_TIME = UUID.fromString(MTGattAttributes.AUTO_POWER_OFF_TIME);
    private static final UUID UUID_MT_TIME = UUID.fromString(MTGattAttributes.MT_TIME);
    private static final UUID UUID_MT_STATUS = UUID.fromString(MTGattAttributes.MT_STATUS);
    private static final UUID UUID_MT_BATTERY_LEVEL = UUID.fromString(MTGattAttributes.MT_BATTERY_LEVEL);
    private static final UUID UUID_WLAN_SSID = UUID.fromString(MTGattAttributes.WLAN_SSID);
    private static final UUID UUID_WLAN_PASSWORD = UUID.fromString(MTGattAttributes.WLAN_PASSWORD);
    private static final UUID UUID_MT_FIRMWARE_REVISION = UUID.fromString(MTGattAttributes.MT_FIRMWARE_REVISION);

    /**
     * MTのGolf Control Pointにコマンドを書き込む
     * @param inAddress Bluetoothアドレス
     * @param inCommandId 書き込みコマンド
     * @param inCommandParam 書き込みパラメータ
     * @param inDelayMsec ディレイ時間
     */
    public void writeMTGolfControlPoint(String inAddress, byte inCommandId, byte inCommandParam, long inDelayMsec) {

        // The payload is [command id, parameter], so command 0x05 with parameter 0x01 writes 05
        // 01. The write helper sleeps inDelayMsec on the calling thread before writing.
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if (bleDeviceContext != null) {
            final byte[] writeValueByte = new byte[]{inCommandId, inCommandParam};
            Log.d(TAG, "writeMTGolfControlPoint inCommandId \"" + inCommandId + "\"");
            Log.d(TAG, "writeMTGolfControlPoint inCommandParam \"" + inCommandParam + "\"");
            writeCharacteristicDelayedForMT(inAddress, bleDeviceContext.getMTGolfService().getCharacteristic(UUID_MT_GOLF_CONTROL_POINT), writeValueByte, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, inDelayMsec);
        }
    }

    public void writeMTGolfControlPoint(String inAddress, byte inCommandId, long inDelayMsec) {

        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if (bleDeviceContext != null) {
            // One-byte form for commands without a parameter; the caller is held for inDelayMsec
            // as well.
            final byte[] writeValueByte = new byte[]{inCommandId};
            Log.d(TAG, "writeMTGolfControlPoint inCommandId \"" + inCommandId + "\"");
            writeCharacteristicDelayedForMT(inAddress, bleDeviceContext.getMTGolfService().getCharacteristic(UUID_MT_GOLF_CONTROL_POINT), writeValueByte, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, inDelayMsec);
        }
    }

    public void writeWLANSSID(String inAddress, String ssid, long inDelayMsec){
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if (bleDeviceContext != null) {
            ByteBuffer bb = ByteBuffer.wrap(ssid.getBytes());
            bb.order(ByteOrder.LITTLE_ENDIAN);
            final byte[] writeValueByte = new byte[bb.capacity()];
            bb.get(writeValueByte);

            Log.d(TAG, "writeWLANSSID ssid.getBytes() \"" + writeValueByte + "\"");
            // The value written is ssid.getBytes() in the platform default charset, so "ab" goes
            // out as 61 62; the buffer copy above only feeds the debug log.
            writeCharacteristicDelayedForMT(inAddress, bleDeviceContext.getMTWLanControlService().getCharacteristic(UUID_WLAN_SSID), ssid.getBytes(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, inDelayMsec);
        }
    }

    public void writeWLANPassword(String inAddress, String password, long inDelayMsec){
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if (bleDeviceContext != null) {

            // The buffer copy reproduces password.getBytes() byte for byte, so the value written
            // is the password in the platform default charset.
            ByteBuffer bb = ByteBuffer.wrap(password.getBytes());
            bb.order(ByteOrder.LITTLE_ENDIAN);
            final byte[] writeValueByte = new byte[bb.capacity()];
            bb.get(writeValueByte);

            Log.d(TAG, "writeWLANPassword password.getBytes() \"" + writeValueByte + "\"");
            writeCharacteristicDelayedForMT(inAddress, bleDeviceContext.getMTWLanControlService().getCharacteristic(UUID_WLAN_PASSWORD), writeValueByte, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, inDelayMsec);
            // The extra 200 ms sleep follows the write request, so the caller is held for
            // inDelayMsec plus 200 ms.
            ThreadUtil.sleep(200);
        }
    }

    /**
     * MTデバイスへの日付の設定
     * @param inAddress
     * @param date
     * @param inDelayMsec
     */
    public void writeMTTime(String inAddress, Date date, long inDelayMsec){
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if (bleDeviceContext != null) {
            // Calendar.getInstance uses the default time zone, so the fields written are local
            // time on this device.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            // Seven bytes: the year little-endian in two bytes, then month, day, hour, minute and
            // second, one byte each.
            byte[] writeValueByte = new byte[7];
            // 年は下位バイトから書き込む
            writeValueByte[0] = (byte) (calendar.get(Calendar.YEAR) & 0xff);
            // A year value of 0x07D0 is written D0 07. The month stays zero-based, so March goes
            // out as 2, and hour 14 goes out as 0x0E.
            writeValueByte[1] = (byte) (calendar.get(Calendar.YEAR) >>> 8 & 0xff);
            // 月はCalendar.MONTHの値(0始まり)のまま
            writeValueByte[2] = (byte)(calendar.get(Calendar.MONTH) & 0xff);
            writeValueByte[3] = (byte)(calendar.get(Calendar.DAY_OF_MONTH) & 0xff);
            writeValueByte[4] = (byte)(calendar.get(Calendar.HOUR_OF_DAY) & 0xff);
            writeValueByte[5] = (byte)(calendar.get(Calendar.MINUTE) & 0xff);
            writeValueByte[6] = (byte)(calendar.get(Calendar.SECOND) & 0xff);
            writeCharacteristicDelayedForMT(inAddress, bleDeviceContext.getMTInfoService().getCharacteristic(UUID_MT_TIME), writeValueByte, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, inDelayMsec);
        }
    }

    /**
     * MTデバイスの音量調整
     * @param inAddress
     * @param volume
     * @param inDelayMsec
     */
    public void writeVolumeLevel(String inAddress, MTVolume volume, long inDelayMsec){
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if (bleDeviceContext != null) {
            byte[] writeValueByte = new byte[1];
            // Only the low eight bits of MTVolume.intValue() are sent, as a single byte.
            writeValueByte[0] = (byte)(volume.intValue() & 0xff);
            writeCharacteristicDelayedForMT(inAddress, bleDeviceContext.getMTInfoService().getCharacteristic(UUID_VOLUME_LEVEL), writeValueByte, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, inDelayMsec);
        }
    }

    /**
     * MTデバイスのAPO時間の設定
     * @param inAddress
     * @param apo
     * @param inDelayMsec
     */
    public void writeAPO(String inAddress, APO apo, long inDelayMsec){
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if (bleDeviceContext != null) {
            byte[] writeValueByte = new byte[1];
            // Only the low eight bits of APO.intValue() are sent; the value read back arrives
            // later as ACTION_DID_RECEIVE_MT_APO.
            writeValueByte[0] = (byte)(apo.intValue() & 0xff);
            writeCharacteristicDelayedForMT(inAddress, bleDeviceContext.getMTInfoService().getCharacteristic(UUID_AUTO_POWER_OFF_TIME), writeValueByte, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, inDelayMsec);
        }
    }

    /**
     * MTデバイスの利き手情報の書き込み
     * @param inAddress
     * @param inIsLeft
     * @param inDelayMsec
     */
    public void writeMTGolfConfiguration(String inAddress, boolean inIsLeft, long inDelayMsec){
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if (bleDeviceContext != null) {
            byte[] writeValueByte = new byte[1];
            // Left hand is 0x01 and right hand 0x00 on the golf configuration characteristic.
            if(inIsLeft) {
                Log.d(TAG, "writeMTGolfConfiguration Left");
                writeValueByte[0] = (byte) 0x01;
            } else {
                Log.d(TAG, "writeMTGolfConfiguration Right");
                writeValueByte[0] = (byte)0x00;
            }
            writeCharacteristicDelayedForMT(inAddress, bleDeviceContext.getMTGolfService().getCharacteristic(UUID_MT_GOLF_CONFIGURATION), writeValueByte, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, inDelayMsec);
        }
    }

    /**
     * MTデバイスのAPO時間の読み出し
     * @param inAddress
     * @param inDelayMsec
     */
    public void readAPO(String inAddress, long inDelayMsec){
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if (bleDeviceContext != null) {
            // Unlike the camera read helper, this sleeps on the caller's thread and then reads at
            // once; the value comes back later through onMTDataAvailable as
            // ACTION_DID_RECEIVE_MT_APO with the raw bytes.
            BluetoothGattCharacteristic characteristic = bleDeviceContext.getMTInfoService().getCharacteristic(UUID_AUTO_POWER_OFF_TIME);

            ThreadUtil.sleep(inDelayMsec);

            if (!mBluetoothLeService.readCharacteristic(inAddress, characteristic)) {
                Log.e(TAG, "Fail readCharacteristic (Service="
                        + characteristic.getService().getUuid() + ", Characteristic="
                        + characteristic.getUuid().toString() + ")");
                didReceiveError(inAddress, characteristic.getService().getUuid());
            }
        }
    }

    /**
     * MTデバイスの音量調整の読み出し
     * @param inAddress
     * @param inDelayMsec
     */
    public void readVolumeLevel(String inAddress, long inDelayMsec){
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if (bleDeviceContext != null) {
            // The volume byte returns later as ACTION_DID_RECEIVE_MT_VOLUME_LEVEL, raw; a failed
            // request sends ACTION_ERROR with the info service UUID.
            BluetoothGattCharacteristic characteristic = bleDeviceContext.getMTInfoService().getCharacteristic(UUID_VOLUME_LEVEL);

            ThreadUtil.sleep(inDelayMsec);

            if (!mBluetoothLeService.readCharacteristic(inAddress, characteristic)) {
                Log.e(TAG, "Fail readCharacteristic (Service="
                        + characteristic.getService().getUuid() + ", Characteristic="
                        + characteristic.getUuid().toString() + ")");
                didReceiveError(inAddress, characteristic.getService().getUuid());
            }
        }
    }

    /**
     * MTデバイスの電池残量の読み出し
     * @param inAddress
     * @param inDelayMsec
     */
    public void readBatteryLevel(String inAddress, long inDelayMsec){
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if(bleDeviceContext != null){
            // The battery value returns later as ACTION_DID_RECEIVE_MT_BATTERY_LEVEL, passed on as
            // the raw characteristic bytes.
            BluetoothGattCharacteristic characteristic = bleDeviceContext.getMTInfoService().getCharacteristic(UUID_MT_BATTERY_LEVEL);

            ThreadUtil.sleep(inDelayMsec);

            if (!mBluetoothLeService.readCharacteristic(inAddress, characteristic)) {
                Log.e(TAG, "Fail readCharacteristic (Service="
                        + characteristic.getService().getUuid() + ", Characteristic="
                        + characteristic.getUuid().toString() + ")");
                didReceiveError(inAddress, characteristic.getService().getUuid());
            }
        }
    }

    /**
     * MTデバイスのキャリブレーション状況の読み出し
     * @param inAddress
     * @param inDelayMsec
     */
    public void readCalibrationStatus(String inAddress, long inDelayMsec){
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if(bleDeviceContext != null){
            // Calibration status lives on the golf service, not the info service; its result comes
            // back masked to 0 to 255 in ACTION_DID_RECEIVE_CALIBRATION_STATUS.
            BluetoothGattCharacteristic characteristic = bleDeviceContext.getMTGolfService().getCharacteristic(UUID_CALIBRATION_STATUS);

            ThreadUtil.sleep(inDelayMsec);

            if (!mBluetoothLeService.readCharacteristic(inAddress, characteristic)) {
                Log.e(TAG, "Fail readCharacteristic (Service="
                        + characteristic.getService().getUuid() + ", Characteristic="
                        + characteristic.getUuid().toString() + ")");
                didReceiveError(inAddress, characteristic.getService().getUuid());
            }
        }
    }

    /**
     * MTデバイスのファームウェアバージョンの読み出し
     * @param inAddress
     * @param inDelayMsec
     */
    public void readMTVersion(String inAddress, long inDelayMsec){
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if(bleDeviceContext != null){
            // The firmware revision is read from the device-information service and returned raw
            // as ACTION_DID_RECEIVE_MT_VERSION.
            BluetoothGattCharacteristic characteristic = bleDeviceContext.getMTDeviceInformationService().getCharacteristic(UUID_MT_FIRMWARE_REVISION);

            ThreadUtil.sleep(inDelayMsec);

            if (!mBluetoothLeService.readCharacteristic(inAddress, characteristic)) {
                Log.e(TAG, "Fail readCharacteristic (Service="
                        + characteristic.getService().getUuid() + ", Characteristic="
                        + characteristic.getUuid().toString() + ")");
                didReceiveError(inAddress, characteristic.getService().getUuid());
            }
        }
    }

    /**
     * Enable/Disable MT for particular characteristic with delay.
     *
     * @param inAddress        device address to be write.
     * @param inCharacteristic target characteristic to enable the notification
     * @param inEnableIndication  Enabled if TRUE: indication/notification is enabled.
     * @param inDelayMsec      delay in msec before enable.
     */
    private void setMtCharacteristicNotificationDelayed(final String inAddress,
                                                        final BluetoothGattCharacteristic inCharacteristic,
                                                        final boolean inEnableIndication,
                                                        long inDelayMsec) {
        // Blocks the caller for inDelayMsec before each request. Called from setMTNotification, it
        // runs on a worker thread started by onMTServicesDiscovered: six notifiable characteristics
        // hold that thread for about 6 × 500 ms = 3 s.
        if (inCharacteristic != null) {
            ThreadUtil.sleep(inDelayMsec);
            // Uses the service's MT-specific notification call rather than
            // setCharacteristicNotification, which the camera path uses.
            mBluetoothLeService.setMtCharacteristicNotification(inAddress, inCharacteristic, inEnableIndication);
        } else {
            Log.w(TAG, "setMtCharacteristicNotificationDelayed: Characteristic is null.");
        }
    }

    /**
     * MTデバイスへの接続をやり直します
     * @param inAddress Bluetoothアドレス
     */
    public void tryConnectBleForMT(String inAddress){
        // Forces a fresh attempt: posts a close, waits 500 ms on the calling thread, clears the
        // guard and re-runs startConnectToPeripheral, which reconsiders both the camera and MT
        // branches for this address. A context for the address must already exist.
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        disconnectFromBleDevice(inAddress);
        ThreadUtil.sleep(500);
        bleDeviceContext.setIsTryConnectBle(false);
        startConnectToPeripheral(inAddress);
    }

    /**
     * Write to MT device with delay.
     *
     * @param inAddress        device address to be write.
     * @param inCharacteristic target characteristic to write the value
     * @param inData           The characteristic value to write
     * @param inWriteType      write type of the characteristic.
     * @param inDelayMsec      delay in msec before write.
     */
    private void writeCharacteristicDelayedForMT(final String inAddress,
                                            final BluetoothGattCharacteristic inCharacteristic,
                                            final byte[] inData,
                                            final int inWriteType,
                                            long inDelayMsec) {
        if (inCharacteristic != null) {
            // Sleeps inDelayMsec on the calling thread, then sets the value and write type and
            // requests the write at once. A failure sends ACTION_ERROR with the service UUID;
            // unlike the camera helper, it never touches the album URL receiver.
            ThreadUtil.sleep(inDelayMsec);

            inCharacteristic.setValue(inData);
            inCharacteristic.setWriteType(inWriteType);
            if (!mBluetoothLeService.writeCharacteristic(inAddress, inCharacteristic)) {
                Log.e(TAG, "Fail writeCharacteristic for mt (Service="
                        + inCharacteristic.getService().getUuid() + ", Characteristic="
                        + inCharacteristic.getUuid().toString() + ")");
                didReceiveError(inAddress, inCharacteristic.getService().getUuid());
            }
        } else {
            Log.w(TAG, "writeCharacteristicDelayedForMT: Characteristic is null.");
        }
    }
}
