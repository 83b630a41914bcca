package jp.co.dradania.exilimconnect.bleservice;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Class to store BLE Device information
 * <p>
 */
public class BleDevice implements Parcelable, Comparable<BleDevice> {
    /**
     * Equality, hash and ordering all depend on the device address alone. Two scans of the same
     * device are equal even when RSSI, record or time differ, which lets a set swap the old entry
     * for the new one.
     */
    private BluetoothDevice mDevice; // Device
    private byte[] mScanRecord; // AdvertisingData
    private int mRssi; // RSSI value
    private String mDeviceAddress; // Device address
    private Date mDetectedDate; // Detection Time

    /**
     * Acquires device information
     * @return mDevice
     */
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * Acquires the value of scanrecord.
     * <p>
     * @return mScanRecord
     */
    public byte[] getScanRecord() {
        return mScanRecord;
    }

    /**
     * Acquires the value of Rssi
     * <p>
     * @return mRssi
     */
    public int getRssi() {
        return mRssi;
    }

    /**
     * Acquires the value of Device address.
     * <p>
     * @return mDeviceAddress
     */
    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    /**
     * Acquires the time of detection.
     * <p>
     * @return mDetectedDate
     */
    public Date getDetectedDate() {
        return mDetectedDate;
    }

    /**
     * Resets the RSSI to 0 and sets the detection time to now.
     * <p>
     */
    public void setToUnknown() {
        // Moving the detection time to now restarts any age check based on getDetectedDate.
        mRssi = 0;
        mDetectedDate = new Date();
    }

    /**
     * Creates an instance from a detected device, its advertising data and RSSI.
     * @param inDevice
     * @param inScanRecord
     * @param inRssi
     * @return theInstance 
     */
    public static BleDevice fromScanRecord(BluetoothDevice inDevice, byte[] inScanRecord, int inRssi) {
        BleDevice theInstance = new BleDevice();
        theInstance.mDevice = inDevice;
        theInstance.mScanRecord = inScanRecord;
        theInstance.mRssi = inRssi;
        // The address is copied out here so that equals, hashCode and compareTo can use it without
        // going through mDevice.
        theInstance.mDeviceAddress = inDevice.getAddress();
        theInstance.mDetectedDate = new Date();
        return theInstance;
    }

    @Override
    public boolean equals(Object o) {

        boolean isEqual = false;

        // If either address is null the result is false, even when comparing an object with
        // itself.
        if (o != null) {
            if (o instanceof BleDevice) {
                BleDevice otherBeacon = (BleDevice) o;

                // Compare device addresses.
                if (otherBeacon.mDeviceAddress != null && mDeviceAddress != null) {
                    isEqual = mDeviceAddress.equals(otherBeacon.mDeviceAddress);
                }
            }
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // hashCode and compareTo need a non-null address. Instances built by fromScanRecord or by
        // the Parcel constructor provide one.
        return mDeviceAddress.hashCode();
    }

    @Override
    public int compareTo(BleDevice another) {
        return mDeviceAddress.compareTo(another.mDeviceAddress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(mDevice, flags);
        // The length goes first so the reading constructor can allocate a buffer of that size. The
        // fields must be read back in exactly this order.
        parcel.writeInt(mScanRecord.length);
        parcel.writeByteArray(mScanRecord);
        parcel.writeInt(mRssi);
        parcel.writeString(mDeviceAddress);
        parcel.writeSerializable(mDetectedDate);
    }

    private BleDevice() {

    }

    /**
     * Reads the fields in the order writeToParcel writes them; any change must be made on both
     * sides.
     */
    private BleDevice(Parcel in) {
        mDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        int theLength = in.readInt();
        mScanRecord = new byte[theLength];
        in.readByteArray(mScanRecord);
        mRssi = in.readInt();
        mDeviceAddress = in.readString();
        mDetectedDate = (Date) in.readSerializable();
    }

    /**
     * Android's Parcelable mechanism needs this CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<BleDevice> CREATOR = new Parcelable.Creator<BleDevice>() {

        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    @Override
    public String toString() {
        String rssiString = "rssi: " + mRssi;
        String addressString = ", deviceAddress: " + mDeviceAddress;
        String dateString = ", detectedDate: " + mDetectedDate;
        return "(" + rssiString + addressString + dateString + ")";
    }

}
