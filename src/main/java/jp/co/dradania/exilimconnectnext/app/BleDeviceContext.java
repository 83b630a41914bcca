/*
 * Holds the state of one BLE connection attempt to a camera: the GATT service handles found on it,
 * the target device's address and name, Wi-Fi credentials, the pairing flag, a scan retry count
 * and a connection timeout timer. prepareConnect sets the target, and getPeripheralInfo and
 * getPeripheralInfoForMT later copy the fields into value objects. An album URL is loaded with
 * initAlbumURL and then handed out in byte chunks by repeated getNextSegment calls. No method here
 * synchronizes.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Timer;

import jp.co.dradania.exilimconnectnext.ble.BleFindDevice;
import jp.co.dradania.exilimconnectnext.util.DelayedTask;

public class BleDeviceContext {

    private static final String TAG = BleDeviceContext.class.getSimpleName();

    /**
     * Largest chunk, in UTF-8 bytes, that getNextSegment returns; a 40-byte URL comes out as 18,
     * 18 and 4 bytes.
     */
    private static final int ALBUM_URL_SEGMENT_MAX_BYTES = 18;

    /**
     * Current connection timeout timer; replaced by wakeupBleConnectionTimer and set to null once
     * cancelled.
     */
    private Timer mBleTimeoutTimer;
    private boolean mIsPairingMode;

    private boolean mIsTryConnectBle = false;
    private BluetoothGattService mWiFiConnectionService;
    private BluetoothGattService mAppExecutionService;
    private BluetoothGattService mOneTimeShareService;
    private BluetoothGattService mNotifyGetLocationService;

    private BluetoothGattService mMTGolfService;
    private BluetoothGattService mMTInfoService;
    private BluetoothGattService mMTWLanControlService;
    private BluetoothGattService mMTDeviceInformationService;

    private int mScanRetryCount;
    private String mTargetBleDeviceAddress;
    private String mTargetBleDeviceName;
    private String mSSID;
    private String mPassword;
    private String mAlbumURL;
    /**
     * Byte offset into the UTF-8 form of mAlbumURL where the next segment starts.
     */
    private int mIndexOfAlbumURL;

    private BleFindDevice mBleFindDevice;
    /**
     * Created once with this context and handed out by getBleFindWakeup; it is never replaced.
     */
    private DelayedTask mBleFindWakeup = new DelayedTask();

    public BleDeviceContext(Context context) {
        mBleFindDevice = new BleFindDevice(context);
    }

    public BluetoothGattService getWiFiConnectionService() {
        return mWiFiConnectionService;
    }

    //WI-FI
    public void setWiFiConnectionService(BluetoothGattService mWiFiConnectionService) {
        this.mWiFiConnectionService = mWiFiConnectionService;
    }

    public BluetoothGattService getAppExecutionService() {
        return mAppExecutionService;
    }

    public void setAppExecutionService(BluetoothGattService mAppExecutionService) {
        this.mAppExecutionService = mAppExecutionService;
    }

    public BluetoothGattService getOneTimeShareService() {
        return mOneTimeShareService;
    }

    public void setOneTimeShareService(BluetoothGattService mOneTimeShareService) {
        this.mOneTimeShareService = mOneTimeShareService;
    }

    public BluetoothGattService getNotifyGetLocationService() {
        return mNotifyGetLocationService;
    }

    public void setNotifyGetLocationService(BluetoothGattService mNotifyGetLocationService) {
        this.mNotifyGetLocationService = mNotifyGetLocationService;
    }

    public BluetoothGattService getMTGolfService() {
        return mMTGolfService;
    }

    public void setMTGolfService(BluetoothGattService mMTGolfService) {
        this.mMTGolfService = mMTGolfService;
    }

    public BluetoothGattService getMTInfoService() {
        return mMTInfoService;
    }

    public void setMTInfoService(BluetoothGattService mMTInfoService) {
        this.mMTInfoService = mMTInfoService;
    }

    public BluetoothGattService getMTWLanControlService() {
        return mMTWLanControlService;
    }

    public void setMTWLanControlService(BluetoothGattService mMTWLanControlService) {
        this.mMTWLanControlService = mMTWLanControlService;
    }

    public BluetoothGattService getMTDeviceInformationService() {
        return mMTDeviceInformationService;
    }

    public void setMTDeviceInformationService(BluetoothGattService mMTDeviceInformationService) {
        this.mMTDeviceInformationService = mMTDeviceInformationService;
    }

    public Timer getBleTimeoutTimer() {
        return mBleTimeoutTimer;
    }

    public boolean isPairingMode() {
        return mIsPairingMode;
    }

    public void setIsPairingMode(boolean mIsPairingMode) {
        this.mIsPairingMode = mIsPairingMode;
    }

    public boolean isTryConnectBle() {
        return mIsTryConnectBle;
    }

    public void setIsTryConnectBle(boolean mIsTryConnectBle) {
        this.mIsTryConnectBle = mIsTryConnectBle;
    }

    public int getScanRetryCount() {
        return mScanRetryCount;
    }

    public void setScanRetryCount(int mScanRetryCount) {
        this.mScanRetryCount = mScanRetryCount;
    }

    public String getSSID() {
        return mSSID;
    }

    public void setSSID(String mSSID) {
        this.mSSID = mSSID;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public BleFindDevice getBleFindDevice() {
        return mBleFindDevice;
    }

    public DelayedTask getBleFindWakeup() {
        return mBleFindWakeup;
    }

    /**
     * Clears only the four non-MT service handles; the MT handles keep whatever was set before.
     */
    public void onConnected() {
        mWiFiConnectionService = null;
        mAppExecutionService = null;
        mOneTimeShareService = null;
        mNotifyGetLocationService = null;
    }

    /**
     * Restarts segmenting from the first byte; call this before the first getNextSegment.
     */
    public void initAlbumURL(String albumURL) {
        mAlbumURL = albumURL;
        mIndexOfAlbumURL = 0;
    }

    /**
     * Returns the next slice of at most 18 bytes of the album URL, or null when no URL is set or
     * the last slice was already returned. Tracing a 40-byte URL: offsets 0 to 18, 18 to 36, then
     * 36 to 40, after which mAlbumURL is nulled and the next call returns null. An empty URL
     * yields one zero-length array before null.
     */
    public byte[] getNextSegment() {
        byte[] segment = null;

        if (mAlbumURL != null) {
            // The string is re-encoded on each call; the offset stays valid because mAlbumURL only
            // changes through initAlbumURL or the null at the end.
            byte[] allBytes = mAlbumURL.getBytes(Charset.forName("UTF-8"));
            int from = mIndexOfAlbumURL;
            // Clamps the slice end to the array length, so the final slice may be shorter than 18
            // bytes.
            int to = mIndexOfAlbumURL + Math.min(allBytes.length - from, ALBUM_URL_SEGMENT_MAX_BYTES);
            Log.d(TAG, "Will write album URL: from=" + from + ", to=" + to);

            segment = Arrays.copyOfRange(allBytes, from, to);

            mIndexOfAlbumURL = to;
            // Dropping the URL once the end is reached makes the following call return null
            // instead of an empty array.
            if (to == allBytes.length) mAlbumURL = null;
        }

        return segment;
    }

    /**
     * Stores the target device for the next connection; the Wi-Fi credentials and service handles
     * are left as they are.
     */
    public void prepareConnect(String addr, String name, boolean pairing) {
        mTargetBleDeviceAddress = addr;
        mTargetBleDeviceName = name;
        setIsPairingMode(pairing);
    }

    /**
     * Builds a new object from the current fields on each call, so later setter calls don't change
     * an object already returned; SSID and password are null until set.
     */
    public PeripheralInfo getPeripheralInfo() {
        return new PeripheralInfo(mTargetBleDeviceAddress, mTargetBleDeviceName, mSSID, mPassword);
    }

    public PeripheralInfoForMT getPeripheralInfoForMT() {
        return new PeripheralInfoForMT(mTargetBleDeviceAddress, mTargetBleDeviceName);
    }

    /**
     * Cancels any previous timer, which also discards its scheduled tasks, and returns a fresh
     * Timer for the caller to schedule its timeout on; only the newest timer is kept in
     * mBleTimeoutTimer.
     */
    public Timer wakeupBleConnectionTimer(String callerName) {
        if (mBleTimeoutTimer != null) {
            mBleTimeoutTimer.cancel();
            mBleTimeoutTimer = null;
        }

        Log.i(TAG, callerName + ": Wakeup connection timer.");

        mBleTimeoutTimer = new Timer();
        return mBleTimeoutTimer;
    }

    /**
     * Does nothing if no timer is held, so calling it twice is harmless.
     */
    public void cancelBleConnectionTimer() {
        if (mBleTimeoutTimer != null) {
            mBleTimeoutTimer.cancel();
            mBleTimeoutTimer = null;
        }
    }
}
