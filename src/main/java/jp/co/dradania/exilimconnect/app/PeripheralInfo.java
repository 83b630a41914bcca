/*
 * Holds a peripheral found by a Bluetooth LE scan, together with the network name and password
 * paired with it. Equality, hashing and ordering use only the device address. Entries with the
 * same address therefore count as the same peripheral whatever their other fields hold, and sorted
 * lists come out in address string order.
 */
package jp.co.dradania.exilimconnect.app;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

/**
 * This class manages information about scanned peripheral scanned by the BLE peripheral scan.
 */
public class PeripheralInfo implements Comparable<PeripheralInfo> {

    private String mDeviceAddress;
    private String mName;
    private String mSSID;
    private String mPassword;

    /**
     * Every field starts as an empty string.
     */
    public PeripheralInfo() {
        this("", "", "", "");
    }

    public PeripheralInfo(@NonNull BluetoothDevice inDevice, String inSSID, String inPassword) {
        // Takes the address and name the device reports at construction; later changes on the
        // device are not picked up.
        this(inDevice.getAddress(), inDevice.getName(), inSSID, inPassword);
    }

    public PeripheralInfo(String inDeviceAddress, String inName, String inSSID, String inPassword) {
        setDeviceAddress(inDeviceAddress);
        setName(inName);
        setSSID(inSSID);
        setPassword(inPassword);
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public void setDeviceAddress(String inDeviceAddress) {
        mDeviceAddress = inDeviceAddress;
    }

    public String getName() {
        return mName;
    }

    public void setName(String inName) {
        mName = inName;
    }

    public String getSSID() {
        return mSSID;
    }

    public void setSSID(String inSSID) {
        mSSID = inSSID;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String inPassword) {
        mPassword = inPassword;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "["
                + getDeviceAddress() + ", "
                + getName() + ", "
                + getSSID() + ", "
                + getPassword()
                + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof PeripheralInfo)) {
            return false;
        } else {
            PeripheralInfo otherBeacon = (PeripheralInfo) o;
            // A null address on either side gives false.
            if (otherBeacon.mDeviceAddress == null || mDeviceAddress == null) {
                return false;
            } else {
                return mDeviceAddress.equals(otherBeacon.mDeviceAddress);
            }
        }
    }

    @Override
    public int hashCode() {
        // Hashes the address alone, consistent with equals.
        return mDeviceAddress.hashCode();
    }

    @Override
    public int compareTo(@NonNull PeripheralInfo another) {
        // Orders by the lexicographic order of the address strings, as String.compareTo defines
        // it.
        return mDeviceAddress.compareTo(another.mDeviceAddress);
    }

}
