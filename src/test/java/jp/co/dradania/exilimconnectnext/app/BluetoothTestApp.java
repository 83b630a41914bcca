package jp.co.dradania.exilimconnectnext.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import jp.co.dradania.exilimconnectnext.ble.BleDevice;
import jp.co.dradania.exilimconnectnext.ble.CameraGattAttributes;
import jp.co.dradania.exilimconnectnext.camera.CameraTestUtil;
import standin.ble.GattPeer;
import standin.ble.StandInCamera;

/**
 * Test application: App as it starts on a phone with Bluetooth LE switched on, whose bound
 * services run as on a phone, in the process that App sets itself up in (Robolectric names the
 * process after the package, which a flavor renames). Use it with @Config(application = ...).
 */
public class BluetoothTestApp extends App {
    @Override
    public void onCreate() {
        // each test's app gets its own local broadcasts (the library's instance outlives a test)
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("jp.co.dradania.exilimconnect", Process.myPid(), null)));
        // the camera's address is this machine's, not the camera's own
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(AppPreferences.KEY_CAMERA_ADDRESS, "127.0.0.1").commit();
        super.onCreate();
    }

    /** The device as the pairing screen hands it on: found by a scan. */
    public static BleDevice found(GattPeer peer) {
        peer.powerOn();
        shadowOf(Looper.getMainLooper()).idle();    // it advertises its name
        return BleDevice.fromScanRecord(peer.getDevice(), new byte[0], -60);
    }

    /** Pairs the camera as the pairing screen does; returns once its notifications are on. */
    public static void pair(App app, StandInCamera camera) throws InterruptedException {
        app.connectToBleDevice(found(camera), null, true);
        CameraTestUtil.await(() -> camera.isNotificationEnabled(CameraGattAttributes.NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME));
    }

    /** The camera's access point shows up in the phone's Wi-Fi scan. */
    public static void showInWiFiScan(Context context, String ssid) {
        ScanResult accessPoint = new ScanResult();
        accessPoint.SSID = ssid;
        accessPoint.BSSID = "02:00:00:00:01:00";
        accessPoint.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(accessPoint));
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
