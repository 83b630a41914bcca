/*
 * Keeps the set of paired cameras in memory and writes the whole set back through AppPreferences
 * after each change. load must run first. The methods that read mPeripheralInfos without a null
 * check depend on it, while hasPairingCamera, findWithAddress and clear tolerate a set that was
 * never loaded. Lookups are linear scans by address or SSID.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * This manages paired peripherals.
 */
public class SavedPeripheralInfoManager {
    private static final String TAG = SavedPeripheralInfoManager.class.getSimpleName();

    private Context mContext;

    /**
     * Because PeripheralInfo equality uses only the device address, this set holds at most one
     * entry per address.
     */
    private HashSet<PeripheralInfo> mPeripheralInfos;

    public SavedPeripheralInfoManager(Context context) {
        mContext = context;
    }

    private Context getContext() {
        return mContext;
    }

    public void load() {
        // This replaces any earlier set, so changes made in memory but not saved are discarded.
        mPeripheralInfos = new HashSet<PeripheralInfo>(AppPreferences.getBleDeviceInfos(getContext()));

        for (PeripheralInfo peripheralInfo : mPeripheralInfos) {
            Log.d(TAG, "Loaded " + peripheralInfo);
        }
    }

    public boolean hasPairingCamera() {
        if (mPeripheralInfos == null) {
            return false;
        }

        return !mPeripheralInfos.isEmpty();
    }

    public List<String> getAddressList() {
        List<String> deviceAddressList = new ArrayList<String>(mPeripheralInfos.size());
        for (PeripheralInfo peripheralInfo : mPeripheralInfos) {
            deviceAddressList.add(peripheralInfo.getDeviceAddress());
        }
        return deviceAddressList;
    }

    public List<String> getDisplayNameList() {
        List<String> deviceAddressList = new ArrayList<String>(mPeripheralInfos.size());
        for (PeripheralInfo peripheralInfo : mPeripheralInfos) {
            deviceAddressList.add(peripheralInfo.getDisplayName());
        }
        return deviceAddressList;
    }

    public PeripheralInfo findWithAddress(String deviceAddress) {
        PeripheralInfo peripheralInfo = null;
        if (mPeripheralInfos != null) {
            for (PeripheralInfo p : mPeripheralInfos) {
                // The compare runs on the stored address, so a null argument finds nothing and
                // returns null.
                if (p.getDeviceAddress().equals(deviceAddress)) {
                    peripheralInfo = p;
                    break;
                }
            }
        }
        return peripheralInfo;
    }

    /**
     * A null SSID returns false without touching the set.
     */
    public boolean isExistsWithSSID(String scanedSSID) {
        if (scanedSSID != null) {
            for (PeripheralInfo peripheralInfo : mPeripheralInfos) {
                if (peripheralInfo.getSSID().equals(scanedSSID)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void removeWithAddress(String deviceAddress) {
        // When no entry matches, null is passed on and remove does nothing.
        PeripheralInfo peripheralInfo = findWithAddress(deviceAddress);
        remove(peripheralInfo);
    }

    // Add
    public void add(PeripheralInfo peripheralInfo) {
        if (peripheralInfo != null) {
            Log.d(TAG, "Will add: " + peripheralInfo);
            // If an entry with the same address already exists, HashSet keeps the old one and
            // ignores this one, yet save still runs.
            mPeripheralInfos.add(peripheralInfo);
            save();
        }
    }

    public void remove(PeripheralInfo peripheralInfo) {
        if (peripheralInfo != null) {
            Log.d(TAG, "Will remove: " + peripheralInfo);
            if (mPeripheralInfos.remove(peripheralInfo)) {
                save();
            }
        }
    }

    public void updatePassword(String deviceAddress, String newPassword) {
        if (mPeripheralInfos.size() > 0) {
            PeripheralInfo peripheralInfo = findWithAddress(deviceAddress);
            if (peripheralInfo != null) {
                // Changing the password in place is allowed because the hash depends only on the
                // address.
                peripheralInfo.setPassword(newPassword);
                save();
            }
        }
    }

    public void clear() {
        // Stored preferences are cleared even when the set was never loaded.
        AppPreferences.clearBleDeviceInfos(getContext());
        if (mPeripheralInfos != null) {
            mPeripheralInfos.clear();
        }
    }

    private void save() {
        // The full set is copied into a list and written out each time, so the stored data always
        // mirrors the in-memory set.
        List<PeripheralInfo> peripheralInfos = new ArrayList<PeripheralInfo>(mPeripheralInfos.size());
        peripheralInfos.addAll(mPeripheralInfos);
        AppPreferences.setBleDeviceInfos(peripheralInfos, getContext());
    }
}
