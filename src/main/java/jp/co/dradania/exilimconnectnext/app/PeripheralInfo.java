/*
 * Holds a paired camera's Bluetooth address and name, plus the Wi-Fi SSID and password stored with
 * it. Equality, hashing and ordering depend on the device address alone. Two entries with the same
 * address therefore count as one in a HashSet even when their SSID or password differs.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.bluetooth.BluetoothDevice;

public class PeripheralInfo implements Comparable<PeripheralInfo> {
    /**
     * This prefix is removed from the advertised name when building the display name.
     */
    public static String CASIO_BLE_DEV_PREFIX = "EX-";
    private String mDeviceAddress;
    private String mName;
    private String mSSID;
    private String mPassword;

    public PeripheralInfo() {
        // Every field starts as an empty string rather than null.
        this("", "", "", "");
    }

    public PeripheralInfo(BluetoothDevice device, String ssid, String password) {
        this(device.getAddress(), device.getName(), ssid, password);
    }

    public PeripheralInfo(String deviceAddress, String name, String ssid, String password) {
        setDeviceAddress(deviceAddress);
        setName(name);
        setSSID(ssid);
        setPassword(password);
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        mDeviceAddress = deviceAddress;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getSSID() {
        return mSSID;
    }

    public void setSSID(String ssid) {
        mSSID = ssid;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getDisplayName() {
        String name = getName() == null ? "" : getName();
        // Example: a name of "EX-FR100 " loses the prefix, then trim gives "FR100". A null name
        // gives "".
        if (name.startsWith(CASIO_BLE_DEV_PREFIX)) {
            name = name.substring(CASIO_BLE_DEV_PREFIX.length());
        }
        return name.trim();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "["
                + getDeviceAddress() + ", "
                + getName() + ", "
                + getSSID() + ", "
                + getPassword()
                + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof PeripheralInfo)) {
            return false;
        }
        // An instance whose address is null is equal to nothing, not even itself.
        final String targetDeviceAddress = ((PeripheralInfo) obj).mDeviceAddress;
        if (targetDeviceAddress == null || mDeviceAddress == null) {
            return false;
        }
        return mDeviceAddress.equals(targetDeviceAddress);
    }

    @Override
    public int hashCode() {
        return mDeviceAddress.hashCode();
    }

    @Override
    public int compareTo(PeripheralInfo another) {
        // Orders by natural string order of the addresses, which matches equals whenever both
        // addresses are non-null.
        return mDeviceAddress.compareTo(another.mDeviceAddress);
    }
}
