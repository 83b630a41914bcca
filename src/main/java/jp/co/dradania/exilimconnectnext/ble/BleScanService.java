package jp.co.dradania.exilimconnectnext.ble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Scans for BLE device
 * <p>
 */
@SuppressLint("NewApi")
public class BleScanService extends Service {
    /** Action: Device detected.  */
    public static final String ACTION_DEVICE_DETECTED = "jp.co.dradania.exilimconnect.blescanservice.action.DEVICE_DETECTED";
    /** Extra: detected devices */
    public static final String EXTRA_ARRAY_BLEDEVICES = "arrayBleDevices";
    /** Action: BLE status */
    public static final String ACTION_BLE_STATUS = "jp.co.dradania.exilimconnect.blescanservice.action.BLE_STATUS";
    /** Extra: BLE status. */
    public static final String EXTRA_BLE_STATUS = "jp.co.dradania.exilimconnect.blescanservice.extra.BLE_STATUS";
    /** BLE status if BLE is valid */
    public static final int BLE_STATUS_OK = 0;
    /** BLE status if BLE is disabled */
    public static final int BLE_STATUS_DISABLED = 1;
    /** BLE status if BLE is not available */
    public static final int BLE_STATUS_NOT_AVAILABLE = 2;

    private static final String TAG = BleScanService.class.getSimpleName();
    /** Extra: requested scan state. */
    public static final String EXTRA_SCAN_STATE = "scanState";
    /** True If this is started from the service  */
    private static final String EXTRA_IS_FROM_SERVICE = "isFromService";
    /** True If it's in scanning.  */
    private static final String EXTRA_IS_SCANNING = "isScanning";

    /** Minimum time (ms) until the next startup for the service to stop itself */
    private static final int SERVICE_STOP_TIME_THRESHOLD = 100;
    /**
     * Static, so the requested state outlives the service stopping itself between cycles. Only
     * intents from outside the service change it.
     */
    protected static boolean sIsScanRunning;

    /**
     * Static for the same reason, so detected devices carry over from one scan cycle to the next.
     */
    protected static HashSet<BleDevice> sSetBleDevices;

    /**
     * The two intents differ only in EXTRA_IS_SCANNING: false starts a scan window, true ends one.
     * Both are marked as coming from the service, so they never change the scan state.
     */
    protected Intent mIntentScanStart;
    protected Intent mIntentScanStop;

    protected BluetoothAdapter mBluetoothAdapter;
    protected BluetoothManager mBluetoothManager;
    protected BluetoothLeScanner mBluetoothLeScanner;
    protected ScanCallback mScanCallback;
    protected BluetoothAdapter.LeScanCallback mLeScanCallback;

    protected Handler mHandler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");

        // Set the common part.
        mIntentScanStart = new Intent(this, BleScanService.class);
        mIntentScanStart.putExtra(EXTRA_IS_FROM_SERVICE, true);
        mIntentScanStart.putExtra(EXTRA_IS_SCANNING, false);

        mIntentScanStop = new Intent(this, BleScanService.class);
        mIntentScanStop.putExtra(EXTRA_IS_FROM_SERVICE, true);
        mIntentScanStop.putExtra(EXTRA_IS_SCANNING, true);

        // Initialize Bluetooth objects.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // ScanCallback
            mLeScanCallback = null;

            // Create BluetoothLeScanner
            mBluetoothLeScanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;

            // For Android 5.0 and later: referring to  "ScanCallback".
            mScanCallback = new ScanCallback() {

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanResult(int inCallbackType, ScanResult inResult) {
                    // Callback when BLE broadcast packets (Advertising) are found.
                    super.onScanResult(inCallbackType, inResult);

                    // Unlike BleFindDevice, every device type is forwarded here.
                    if (inCallbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {


                        BluetoothDevice theDevice = inResult.getDevice();
                        ScanRecord theScanRecord = inResult.getScanRecord();
                        int theRssi = inResult.getRssi();
                        onScan(theDevice, theRssi, theScanRecord.getBytes());
                    }
                }
            };

        } else {

            // BluetoothLeScanner
            mBluetoothLeScanner = null;
            mScanCallback = null;

            // LeScanCallback
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice inDevice, int inRssi, byte[] inScanRecord) {
                    // Callback when BLE broadcast packets (Advertising) are found.
                    onScan(inDevice, inRssi, inScanRecord);
                }
            };
        }

        // Whether the Bluetooth is valid?
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // This is the only status broadcast this class sends; nothing here sends BLE_STATUS_OK
            // or BLE_STATUS_NOT_AVAILABLE.
            Intent theIntent = new Intent(ACTION_BLE_STATUS);
            theIntent.putExtra(EXTRA_BLE_STATUS, BLE_STATUS_DISABLED);
            sendBroadcast(theIntent);
        }
    }

    @Override
    public int onStartCommand(Intent inIntent, int inFlags, int inStartId) {

        // Missing extras default to false, so an outside intent without EXTRA_SCAN_STATE turns
        // scanning off.
        boolean scanState = inIntent.getBooleanExtra(EXTRA_SCAN_STATE, false);
        boolean isFromService = inIntent.getBooleanExtra(EXTRA_IS_FROM_SERVICE, false);
        boolean isScanning = inIntent.getBooleanExtra(EXTRA_IS_SCANNING, false);

        Log.d(TAG, "scanState=" + scanState + ", isFromService=" + isFromService + ", isScanning=" + isScanning);

        // Only requests from outside the service change the scan state.
        if (!isFromService)
            setScanRunning(scanState);

        // isScanning says which phase this intent closes: false begins a scan window, true means
        // the window is over.
        if (!isScanning)
            // Start scanning. (Search started for worth the set period of time)
            scanBleDevices();
        else
            // After we finished scanning.
            afterScanBleDevices();

        // With START_REDELIVER_INTENT, the system redelivers the last intent if the process is
        // killed, so the cycle resumes in the state that intent describes.
        return START_REDELIVER_INTENT;
    }

    /**
     * Updates the set of detected devices and broadcasts it when it changed.
     * <p>
     * @param newBeacon Found device information.
     */
    protected void validateBleDeviceSet(BleDevice newBeacon) {

        if (sSetBleDevices == null)
            sSetBleDevices = new HashSet<BleDevice>();

        boolean setChanged = false;


        // If found devices, add to Set.
        // (If the same beacon, it will be deleted and added again to update the information.)
        if (newBeacon != null) {
            // An equal element blocks HashSet.add, so the old entry is removed first. The stored
            // instance then carries the new RSSI, record and time.
            if (sSetBleDevices.contains(newBeacon)) {
                sSetBleDevices.remove(newBeacon);
            } else {
                Log.d(TAG, "Detected: " + newBeacon.toString());
            }

            sSetBleDevices.add(newBeacon);
            // Every detection counts as a change, so a broadcast goes out for each advertising
            // packet received.
            setChanged = true;
        }

        // Collect the devices not detected within the lost timeout.
        HashSet<BleDevice> setLostBeacons = new HashSet<BleDevice>();
        Iterator<BleDevice> iterBle = sSetBleDevices.iterator();

        while (iterBle.hasNext()) {

            BleDevice beacon = iterBle.next();

            // How much time has passed since the detection?
            long beaconLifetime = System.currentTimeMillis() - beacon.getDetectedDate().getTime();

            // Pruning happens only here, so a lost device leaves the set only when some detection
            // arrives. A device last seen at 0 ms is dropped by the first detection after 6000 ms.
            if (beaconLifetime > getBeaconLostTimeout()) {
                setLostBeacons.add(beacon);
                setChanged = true;
            }
        }

        // Remove the devices determined to be lost from the set.
        sSetBleDevices.removeAll(setLostBeacons);

        if (setChanged) {
            // Send, In order to notify the update.
            Intent theIntent = new Intent(ACTION_DEVICE_DETECTED);

            // Arrange in order of device address.
            ArrayList<BleDevice> arrayBeacons = new ArrayList<BleDevice>();
            arrayBeacons.addAll(sSetBleDevices);
            // Sorted by device address through BleDevice.compareTo.
            Collections.sort(arrayBeacons);

            // Sent as a Parcelable array, so receivers read it with getParcelableArrayExtra; each
            // element is a BleDevice.
            theIntent.putExtra(EXTRA_ARRAY_BLEDEVICES, (Parcelable[]) arrayBeacons.toArray(new BleDevice[0]));
            sendBroadcast(theIntent);
        }

    }

    protected void scanBleDevices() {

        // Both alarms use request code 0 and intents that differ only in extras, and PendingIntent
        // matching ignores extras. FLAG_CANCEL_CURRENT therefore replaces whichever start or stop
        // alarm is pending, keeping at most one.
        if (isScanRunning()) {

            // Set an alarm for finishing scanning the BLE.
            PendingIntent thePendingIntent = PendingIntent.getService(this, 0, mIntentScanStop,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager theAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            // From KitKat on, set() may be batched and delayed, so setExact keeps the 2000 ms scan
            // window on time.
            if (canSetExact(theAlarmManager))
                theAlarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + getScanTime(), thePendingIntent);
            else
                theAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + getScanTime(), thePendingIntent);

            startBLEScan();

        } else {
            // No alarm is set on this path, so the scan cycle ends here.
            stopBLEScan();
        }
    }

    protected void afterScanBleDevices() {

        // Ends the scan window and schedules the next start after getAfterScanTime().
        if (isScanRunning()) {

            stopBLEScan();
            PendingIntent thePendingIntent = PendingIntent.getService(this, 0, mIntentScanStart,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager theAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            // With a 3000 ms pause, the gap checked below is about 3000 > 100, so the service
            // stops itself and the alarm restarts it. A pause under 100 ms keeps the service
            // running instead.
            long nextStartupTime = System.currentTimeMillis() + getAfterScanTime();

            if (canSetExact(theAlarmManager))
                theAlarmManager.setExact(AlarmManager.RTC_WAKEUP, nextStartupTime, thePendingIntent);
            else
                theAlarmManager.set(AlarmManager.RTC_WAKEUP, nextStartupTime, thePendingIntent);

            // Stop the service if there is enough time until the next startup.
            if (nextStartupTime - System.currentTimeMillis() > SERVICE_STOP_TIME_THRESHOLD) {

                // Service is unnecessary after a new alarm sets up.
                stopSelf();
            }

        } else {

            // Stop scan.
            stopBLEScan();
        }
    }

    /** From Android 12 on, setExact needs the exact-alarm permission; without it set() is used. */
    private static boolean canSetExact(AlarmManager inAlarmManager) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? inAlarmManager.canScheduleExactAlarms()
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    protected void startBLEScan() {

        // Start scan target device. 
        if (mBluetoothAdapter.isEnabled() == false) {
            // Bluetooth is disabled; nothing to scan.
        } else {

            // getBluetoothLeScanner returns null while Bluetooth is off, so a scanner missing
            // since onCreate is fetched again here before use.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // Settings (Power and Found device information Type)
                ScanSettings theSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

                // Setting searched device
                List<ScanFilter> theFilters = new ArrayList<ScanFilter>();

                // Start scan
                setupBluetoothLeScannerIfNeed();
                mBluetoothLeScanner.startScan(theFilters, theSettings, mScanCallback);

            } else {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
    }

    protected void stopBLEScan() {

        // Stop scan.
        if (mBluetoothAdapter.isEnabled() == false) {
            // Bluetooth is disabled; no scan to stop.
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Same lazy fetch as in startBLEScan, for a scanner that was null at creation.
                setupBluetoothLeScannerIfNeed();
                mBluetoothLeScanner.stopScan(mScanCallback);
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }

    }

    protected void onScan(BluetoothDevice inDevice, int inRssi, byte[] inScanRecord) {

        BleDevice theDevice = BleDevice.fromScanRecord(inDevice, inScanRecord, inRssi);

        if (theDevice != null) {
            validateBleDeviceSet(theDevice);
        }

    }

    private void setupBluetoothLeScannerIfNeed() {

        if (mBluetoothLeScanner == null) {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            Log.w(TAG, "Setup BluetoothLeScanner: " + mBluetoothLeScanner);
        }
    }


    /** Scan duration (ms) */
    protected int getScanTime() {
        // One cycle is 2000 ms of scanning plus 3000 ms of pause, 5000 ms in all. That is under
        // the 6000 ms lost timeout, so a device seen in every cycle stays in the set.
        return 2000;
    }

    /** Pause between scans (ms) */
    protected int getAfterScanTime() {
        return 3000;
    }

    /** Time (ms) after which an undetected device is treated as lost */
    protected int getBeaconLostTimeout() {
        return 6000;
    }

    /** Time (ms) after which an undetected device is treated as unknown */
    protected int getBeaconUnknownTimeout() {
        return 5000;
    }

    protected void setScanRunning(boolean scanRunning) {
        // The field is static, so this state is shared by every instance in the process.
        sIsScanRunning = scanRunning;
    }

    protected boolean isScanRunning() {
        return sIsScanRunning;
    }
}
