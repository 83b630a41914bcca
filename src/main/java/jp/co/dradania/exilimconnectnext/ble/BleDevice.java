/*
 * Holds one Bluetooth LE scan result (the device, its raw advertisement bytes, signal strength,
 * address and the time it was seen) and lets it be passed between Android components through a
 * Parcel. Equality, hashing and ordering all rest on the address alone. Two scans of the same
 * device therefore count as one entry in a set or map, and a sorted list keeps devices in address
 * order.
 */
package jp.co.dradania.exilimconnectnext.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BleDevice implements Parcelable, Comparable<BleDevice> {

    private BluetoothDevice mDevice;
    private byte [] mScanRecord;
    private int mRssi;
    private String mDeviceAddress;
    private Date mDetectedDate;


    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public byte[] getScanRecord() {
        return mScanRecord;
    }

    public int getRssi() {
        return mRssi;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public Date getDetectedDate() {
        return mDetectedDate;
    }

    /**
     * Zeroes the signal strength and stamps the current time but keeps device, record and address,
     * so the entry still equals and hashes like before.
     */
    public void setToUnknown() {
        mRssi = 0;
        mDetectedDate = new Date();
    }


    /**
     * Creates every instance built outside a Parcel; the address is copied out of the device so
     * equals, hashCode and compareTo work. The scanRecord array is stored by reference, not
     * copied.
     */
    public static BleDevice fromScanRecord(BluetoothDevice device, byte [] scanRecord, int rssi) {
        BleDevice bleDevice = new BleDevice();
        bleDevice.mDevice = device;
        bleDevice.mScanRecord = scanRecord;
        bleDevice.mRssi = rssi;
        bleDevice.mDeviceAddress = device.getAddress();
        bleDevice.mDetectedDate = new Date();
        return bleDevice;
    }


    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (!(o instanceof BleDevice)) {
            return false;
        }
        BleDevice other = (BleDevice) o;
        // An instance without an address is unequal to every other instance, itself included.
        if (other.mDeviceAddress == null || mDeviceAddress == null) {
            return false;
        }
        return mDeviceAddress.equals(other.mDeviceAddress);
    }


    @Override
    public int hashCode() {
        return mDeviceAddress.hashCode();
    }


    @Override
    public int compareTo(BleDevice another) {
        return mDeviceAddress.compareTo(another.mDeviceAddress);
    }


    ////////////////////////////////////////////////////
    // Parcelable
    ////////////////////////////////////////////////////

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here (device, record length, record bytes, rssi, address, date) must
        // match the read order in the Parcel constructor.
        dest.writeParcelable(mDevice, flags);
        // The length goes first so the reading constructor can allocate an array of exactly that
        // size before readByteArray fills it.
        dest.writeInt(mScanRecord.length);
        dest.writeByteArray(mScanRecord);
        dest.writeInt(mRssi);
        dest.writeString(mDeviceAddress);
        dest.writeSerializable(mDetectedDate);
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    private BleDevice() {
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them; changing either side alone
     * shifts every later field.
     */
    private BleDevice(Parcel parcel) {
        mDevice = parcel.readParcelable(BluetoothDevice.class.getClassLoader());
        int recordLength = parcel.readInt();
        mScanRecord = new byte[recordLength];
        parcel.readByteArray(mScanRecord);
        mRssi = parcel.readInt();
        mDeviceAddress = parcel.readString();
        mDetectedDate = (Date)parcel.readSerializable();
    }

    ////////////////////////////////////////////////////
    // Overridden Methods
    ////////////////////////////////////////////////////

    @Override
    public String toString() {
        // Produces text such as "(rssi: -60, deviceAddress: …, detectedDate: …)", with the
        // parentheses added after the body is built.
        StringBuilder sb = new StringBuilder();
        sb.append("rssi: ");
        sb.append(mRssi);
        sb.append(", deviceAddress: ");
        sb.append(mDeviceAddress);
        sb.append(", detectedDate: ");
        sb.append(mDetectedDate);

        sb.insert(0, "(");
        sb.append(")");
        return sb.toString();
    }
}
