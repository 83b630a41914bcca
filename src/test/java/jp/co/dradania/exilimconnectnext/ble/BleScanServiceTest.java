/*
 * Tests BleScanService as a started service. A start command whose scanState extra is true begins
 * a Bluetooth LE scan, and one whose extra is false stops it. Results go out as app-wide
 * broadcasts. setUp registers one receiver for both the device action and the status action, so
 * each test reads mReceived in arrival order.
 */
package jp.co.dradania.exilimconnectnext.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.ble.StandInCamera;
import standin.ble.StandInMtSensor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleScanServiceTest {
    private final List<Intent> mReceived = new ArrayList<>();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(BleScanService.ACTION_DEVICE_DETECTED);
        filter.addAction(BleScanService.ACTION_BLE_STATUS);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                mReceived.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private static Intent scanIntent(boolean scanState) {
        return new Intent(RuntimeEnvironment.getApplication(), BleScanService.class).putExtra("scanState", scanState);
    }

    /**
     * Creates the service and delivers its first start command (flags 0, start id 1), as
     * startService would.
     */
    private ServiceController<BleScanService> startScan() {
        return Robolectric.buildService(BleScanService.class, scanIntent(true)).create().startCommand(0, 1);
    }

    @Test
    public void scanBroadcastsEveryAdvertisingDeviceSortedByAddress() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The sensor is powered on first but has the higher address, so the order checked below
        // comes from sorting, not from arrival.
        new StandInMtSensor("00:11:22:33:44:66", "CMT-01").powerOn();
        new StandInCamera("00:11:22:33:44:55", "EX-ZR1", "ssid", "pw").powerOn();
        ServiceController<BleScanService> service = startScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Only the latest device broadcast is checked. It must hold both devices, with the camera
        // (…:55) before the sensor (…:66).
        Parcelable[] devices = mReceived.get(mReceived.size() - 1).getParcelableArrayExtra("arrayBleDevices");
        assertEquals(2, devices.length);
        assertEquals("EX-ZR1", ((BleDevice) devices[0]).getDevice().getName());
        assertEquals("00:11:22:33:44:66", ((BleDevice) devices[1]).getDeviceAddress());

        // A second start command, with scanState false, on the same service instance must remove
        // its scan callback from the LE scanner shadow.
        service.withIntent(scanIntent(false)).startCommand(0, 2);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        service.destroy();
    }

    @Test
    public void bluetoothOffIsReported() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        startScan();
        shadowOf(Looper.getMainLooper()).idle();

        // With the adapter off, the first broadcast is a status report, not a device list.
        Intent status = mReceived.get(0);
        assertEquals(BleScanService.ACTION_BLE_STATUS, status.getAction());
        assertEquals(BleScanService.BLE_STATUS_DISABLED, status.getIntExtra(BleScanService.EXTRA_BLE_STATUS, 0));
    }
}
