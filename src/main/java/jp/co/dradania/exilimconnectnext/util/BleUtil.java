/*
 * Checks whether Bluetooth Low Energy can be used, by OS level and by the device's declared
 * features, and asks the user to turn Bluetooth on.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public class BleUtil {
    public static boolean isAvalableWithOSVersion() {
        // API level 18 is JELLY_BEAN_MR2, the same threshold that showEnableBleActivity checks.
        if(Build.VERSION.SDK_INT < 18) {
            return false;
        }

        return true;
    }

    public static boolean isAvalableWithHardware(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static void showEnableBleActivity(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if(activity != null) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer arrives in the activity's onActivityResult under requestCode;
                // below API 18 or with a null activity, nothing is started.
                activity.startActivityForResult(enableBtIntent, requestCode);
            }
        }
    }
}
