package jp.co.dradania.exilimconnectnext.ble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
* Class to search the BLE device using the device address
* <p>
*/
@SuppressLint("NewApi")
public class BleFindDevice {

    static final String TAG = "BleFindDevice"; // Tag for debug.
    Context mContext; // Context

    private BluetoothManager mBluetoothManager; // Bluetooth manager
    private BluetoothAdapter mBluetoothAdapter; // Bluetooth adapter

    private BluetoothLeScanner mBluetoothLeScanner; // BLE scanner
    private ScanCallback mScanCallback; // ScanCallback for Android 5.x (API level 21)
    private BluetoothAdapter.LeScanCallback mLeScanCallback; // ScanCallback for Android 4.3 (API level 18) to Android 4.4.x (API level 20)

    /**
     * Keeps each scan's start and stop to one run. scanStop can be reached from the timeout or
     * from a match, whichever comes first; the second call returns early, so the callback fires
     * only once per scan.
     */
    private boolean mIsScan = false; // The scan flag
    private Handler mHandler = new Handler(Looper.getMainLooper()); // Handler for the timeout (built on Timer threads too)

    private BluetoothDevice mBluetoothDevice; // Found device
    private String mTargetDeviceAddress; // Address of the target device
    private boolean mIsFound = false; // Whether the target device was found

    private Callback mEndCallback; // Callback to notify completion of processing.

    /**
     * Timeout handler  (for when the scan fails).
    */
    private Runnable mTimeOutHandler = new Runnable() {

        @Override
        public void run() {
            // If no match arrives within 3000 ms, this ends the scan and reports false with a null
            // device.
            scanStop();
        }
    };

    /**
     * Constructor.
     * <p>
     * @param inContext Context
     */
    public BleFindDevice(Context inContext) {

        // Save Context.
        mContext = inContext;

        // If there is no Bluetooth service or adapter, mBluetoothManager is left null and scanStart and
        // scanStop return at once.
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        if (mBluetoothAdapter == null) {
            mBluetoothManager = null;
        }

        // On API 21 and later, BluetoothLeScanner with ScanCallback is used; older versions use
        // the adapter's LeScanCallback. Only the callback for the running version is non-null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // ScanCallback
            mLeScanCallback = null;

            // Create BluetoothLeScanner
            mBluetoothLeScanner = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeScanner() : null;

            // For Android 5.0 and later: referring to "ScanCallback".
            mScanCallback = new ScanCallback() {

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanResult(int inCallbackType, ScanResult inResult) {
                    // Callback when BLE broadcast packets (Advertising) are found.
                    super.onScanResult(inCallbackType, inResult);

                    // Only CALLBACK_TYPE_ALL_MATCHES results are handled; first-match and
                    // match-lost callbacks are ignored.
                    if (inCallbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {

                        BluetoothDevice theDevice = inResult.getDevice();
                        ScanRecord theScanRecord = inResult.getScanRecord();
                        int theRssi = inResult.getRssi();

                        // Only devices of type "TYPE_LE" are treated as found.
                        if (theDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                            // This path forwards only DEVICE_TYPE_LE devices, so dual-mode devices
                            // never match here. The pre-Lollipop path forwards every device.
                            onScan(theDevice, theRssi, theScanRecord.getBytes());
                        }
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
    }

    /**
     * Start the search process.
     * <p>The scan will automatically stop after 3 seconds.
     * @param inTartgetDeviceAddress Address of the target device.
     * @param inCallback Callback to notify completion 
     */
    public void scanStart(String inTartgetDeviceAddress, Callback inCallback) {

        // On these early returns inCallback is never called, so the caller gets no result at all.
        if (mBluetoothManager == null) {
            Log.i(TAG, "scanStart: mBluetoothManager is null.");
            return;
        }

        if (mIsScan) {
            Log.i(TAG, "scanStart: scan busy.");
            return;
        }

        // Preservation, address of the target device
        mTargetDeviceAddress = inTartgetDeviceAddress;

        // Set the callback of the search process to be performed.
        mEndCallback = inCallback;

        // Set the timeout handler (for when the scan fails)
        mHandler.postDelayed(mTimeOutHandler, 3000);

        // Flag to indicate scanning.
        mIsScan = true;

        // Clear the device information and find flag.
        mIsFound = false;
        // The timeout is posted before the Bluetooth check. With Bluetooth disabled no scan
        // starts, and after 3000 ms the timeout reports false with a null device.
        mBluetoothDevice = null;

        // Start scan target device.
        if (mBluetoothAdapter.isEnabled() == false) {
            // Bluetooth is disabled; the timeout reports the result.
        } else {
            Log.i(TAG, "scanStart: Device=" + inTartgetDeviceAddress);

            // The filter list is empty, so every advertiser is reported; the address is matched in
            // onScan. Low-latency mode suits the short 3000 ms window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // Settings (Power and Found device information Type)
                ScanSettings theSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            // Setting searched device
            List<ScanFilter> theFilters = new ArrayList<ScanFilter>();

            // Start scan (the scanner is null if Bluetooth was off when this object was made)
            if (mBluetoothLeScanner == null) {
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
            mBluetoothLeScanner.startScan(theFilters, theSettings, mScanCallback);

        } else {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
        }
    }

    /**
     * Stop the scan.
     */
    public void scanStop() {

        if (mBluetoothManager == null) {
                      Log.i(TAG, "scanStop: mBluetoothManager is null.");
                     return;
        }

        // A second stop in the same scan returns here, before the callback, so the result is
        // reported only once.
        synchronized (this) {
            if (mIsScan == false) {
                Log.i(TAG, "scanStop: scan is not busy.");
                return;
            }

            // Flag to indicate no scanning.
            mIsScan = false;
        }

        // End the timeout timer.
        mHandler.removeCallbacks(mTimeOutHandler);

        // When Bluetooth is disabled, stopping the scan is skipped but the result is still
        // reported below.
        if (mBluetoothAdapter.isEnabled() == false) {
            // Bluetooth is disabled; no scan to stop.
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothLeScanner != null) // no scan was started while Bluetooth was off
                mBluetoothLeScanner.stopScan(mScanCallback);
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }

        // Search has ended and notifies.
        mEndCallback.onResult(mIsFound, mBluetoothDevice);
    }

    /**
     * Callback when broadcast data (advertising) are found.
     * <p>
     * @param inDevice Detected device information
     * @param inRssi RSSI value
     * @param inScanRecord Advertising data
     */
    private void onScan(BluetoothDevice inDevice, int inRssi, byte[] inScanRecord) {

        // If it matches the address of the target device found flag and ends the search. 　
        if (inDevice.getAddress().equals(mTargetDeviceAddress)) {
            // Reached only when the address string matches exactly. A null target never matches,
            // so that scan ends only at the timeout.
            Log.i(TAG, "onLeScan: " + inDevice.getAddress() + " is found.");
            mIsFound = true;
            mBluetoothDevice = inDevice;
            // Stopping from inside the scan callback cancels the timeout and reports the found
            // device.
            scanStop();
        }
    }

    /**
     * Callback that is Notify of completion 
     * <p>
     * Callback is called when the search is exited.
     */
    public interface Callback {
        /**
    　  * processing after  the scan end
         * @param isFound flag indicate that specified BLE device is found or not.
         * @param device Detected device information
     */
        void onResult(boolean isFound, BluetoothDevice device);
    }
}
