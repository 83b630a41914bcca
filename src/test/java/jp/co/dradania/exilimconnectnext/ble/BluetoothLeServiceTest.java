package jp.co.dradania.exilimconnectnext.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.dradania.exilimconnectnext.ble.mt.MTDecoder;
import jp.co.dradania.exilimconnectnext.ble.mt.MTGattAttributes;
import standin.ble.StandInCamera;
import standin.ble.StandInMtSensor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothLeServiceTest {
    /**
     * Each action and extra key used here is this prefix plus a name, e.g. BLE_SERVICE_PREFIX +
     * "EXTRA_ADDRESS".
     */
    private static final String BLE_SERVICE_PREFIX = "jp.co.dradania.exilimconnect.ble.";
    private static final String CAMERA = "00:11:22:33:44:55";
    private final List<Intent> mReceived = new ArrayList<>();
    /**
     * Obtained through the local binder, as a bound activity would get it; each test gets a
     * freshly created instance, and each test relies on initialize returning true first.
     */
    private BluetoothLeService mService;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"ACTION_GATT_CONNECTED", "ACTION_GATT_DISCONNECTED", "ACTION_GATT_SERVICES_DISCOVERED",
                "ACTION_DATA_AVAILABLE", "ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC", "ACTION_DID_WRITE_CHARACTERISTIC"}) {
            filter.addAction(BLE_SERVICE_PREFIX + action);
        }
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mReceived.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        mService = ((BluetoothLeService.LocalBinder) Robolectric.buildService(BluetoothLeService.class).create().get()
                .onBind(new Intent())).getService();
        assertTrue(mService.initialize());
    }

    /**
     * Searching from the end returns the newest match, so a repeated action such as
     * ACTION_DATA_AVAILABLE yields the one caused by the latest step. An action that never came
     * fails the test, with the whole list in the message.
     */
    private Intent idleAndTakeLast(String action, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        for (int i = mReceived.size() - 1; i >= 0; i--) {
            if (mReceived.get(i).getAction().equals(BLE_SERVICE_PREFIX + action)) {
                return mReceived.get(i);
            }
        }
        throw new AssertionError("no " + action + " in " + mReceived);
    }

    private BluetoothGattCharacteristic characteristic(String address, String service, String uuid) {
        // Works only after ACTION_GATT_SERVICES_DISCOVERED for that address. Before then
        // getService returns null, as the last test asserts, and this chained call would throw a
        // NullPointerException.
        return mService.getService(address, UUID.fromString(service)).getCharacteristic(UUID.fromString(uuid));
    }

    @Test
    public void connectsReadsWritesAndReceivesIndications() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInCamera camera = new StandInCamera(CAMERA, "EX-ZR1", "EXZR1-ssid", "secret");
        camera.powerOn();

        // connect returns true at once; ACTION_GATT_CONNECTED then arrives within 10 ms of virtual
        // time and names the device in EXTRA_ADDRESS.
        assertTrue(mService.connect(CAMERA));
        assertEquals(CAMERA, idleAndTakeLast("ACTION_GATT_CONNECTED", 10).getStringExtra(BLE_SERVICE_PREFIX + "EXTRA_ADDRESS"));
        assertEquals(BluetoothProfile.STATE_CONNECTED, mService.getConnectionState(CAMERA));
        // Service discovery is given up to 300 ms, far more than the other steps.
        idleAndTakeLast("ACTION_GATT_SERVICES_DISCOVERED", 300);

        String wifi = CameraGattAttributes.SERVICE_WIFI_CONNECTION;
        assertTrue(mService.readCharacteristic(CAMERA, characteristic(CAMERA, wifi, CameraGattAttributes.WIFI_SSID)));
        // A read answers with ACTION_DATA_AVAILABLE, which carries the characteristic's UUID and
        // its raw value: here, the SSID bytes the camera was built with.
        Intent data = idleAndTakeLast("ACTION_DATA_AVAILABLE", 10);
        assertEquals(UUID.fromString(CameraGattAttributes.WIFI_SSID), data.getSerializableExtra(BLE_SERVICE_PREFIX + "EXTRA_DATA_UUID"));
        assertArrayEquals("EXZR1-ssid".getBytes(), data.getByteArrayExtra(BLE_SERVICE_PREFIX + "EXTRA_DATA"));

        BluetoothGattCharacteristic request = characteristic(CAMERA, wifi, CameraGattAttributes.CONNECTION_REQUEST_BY_SERVER);
        assertTrue(mService.setCharacteristicNotification(CAMERA, request, true));
        // Waiting for the notification-state broadcast means the subscription is in place before
        // the camera pushes. That notification then arrives as ACTION_DATA_AVAILABLE with the
        // request characteristic's UUID.
        idleAndTakeLast("ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC", 10);
        assertTrue(camera.requestConnection());
        assertEquals(request.getUuid(), idleAndTakeLast("ACTION_DATA_AVAILABLE", 10).getSerializableExtra(BLE_SERVICE_PREFIX + "EXTRA_DATA_UUID"));

        BluetoothGattCharacteristic wake = characteristic(CAMERA, wifi, CameraGattAttributes.CONNECTION_REQUEST_BY_CLIENT);
        // writeCharacteristic takes no value argument, so the byte is set on the characteristic
        // first. After ACTION_DID_WRITE_CHARACTERISTIC, the camera has counted exactly one wake
        // request.
        wake.setValue(new byte[]{1});
        assertTrue(mService.writeCharacteristic(CAMERA, wake));
        idleAndTakeLast("ACTION_DID_WRITE_CHARACTERISTIC", 10);
        assertEquals(1, camera.getWakeRequests());

        mService.disconnectAndClose(CAMERA);
        // OPERATION_STATUS 0 is the GATT success status, and the -1 default makes a missing extra
        // fail. Afterwards both the service and the camera see the link as down.
        assertEquals(0, idleAndTakeLast("ACTION_GATT_DISCONNECTED", 10).getIntExtra(BLE_SERVICE_PREFIX + "OPERATION_STATUS", -1));
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, mService.getConnectionState(CAMERA));
        assertFalse(camera.isConnected());
    }

    @Test
    public void mtNotificationsAreEnabledAndCommandsAnswered() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String mt = "00:11:22:33:44:66";
        new StandInMtSensor(mt, "CMT-01").powerOn();
        // The sensor takes the same connect and discovery path as the camera, but its
        // subscriptions go through setMtCharacteristicNotification.
        mService.connect(mt);
        idleAndTakeLast("ACTION_GATT_SERVICES_DISCOVERED", 300);

        BluetoothGattCharacteristic controlPoint = characteristic(mt, MTGattAttributes.SERVICE_MT_GOLF, MTGattAttributes.MT_GOLF_CONTROL_POINT);
        BluetoothGattCharacteristic event = characteristic(mt, MTGattAttributes.SERVICE_MT_GOLF, MTGattAttributes.MT_GOLF_EVENT);
        // Both characteristics are subscribed before the command is written, because the answer
        // and the later event reach the test as notifications.
        assertTrue(mService.setMtCharacteristicNotification(mt, controlPoint, true));
        assertTrue(mService.setMtCharacteristicNotification(mt, event, true));
        controlPoint.setValue(new byte[]{1, 5}); // geomagnetism calibration
        assertTrue(mService.writeCharacteristic(mt, controlPoint));

        // The response, the newest broadcast within 100 ms, gives command id 1, matching the first
        // byte written, and value 1.
        byte[] response = idleAndTakeLast("ACTION_DATA_AVAILABLE", 100).getByteArrayExtra(BLE_SERVICE_PREFIX + "EXTRA_DATA");
        assertEquals(1, MTDecoder.decodeMtGolfControlPointResponseReqCommandId(response));
        assertEquals(1, MTDecoder.decodeMtGolfControlPointResponseValue(response));
        // The event comes much later, so 1500 ms are allowed; it decodes to event 6 with status 0.
        byte[] ended = idleAndTakeLast("ACTION_DATA_AVAILABLE", 1500).getByteArrayExtra(BLE_SERVICE_PREFIX + "EXTRA_DATA");
        assertEquals(6, MTDecoder.decodeMtGolfEvent(ended));
        assertEquals(0, MTDecoder.decodeMtGolfEventStatus(ended));
    }

    @Test
    public void unknownDeviceBluetoothOffAndUnreadableCharacteristicFail() {
        // Before any connect the address is unknown: the queries return disconnected or null, and
        // requestMtu, read and write return false instead of throwing.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, mService.getConnectionState(CAMERA));
        assertNull(mService.getService(CAMERA, UUID.fromString(CameraGattAttributes.SERVICE_WIFI_CONNECTION)));
        assertNull(mService.getSupportedGattServices(CAMERA));
        assertFalse(mService.requestMtu(CAMERA, 64));
        // A bare characteristic with a random UUID, in no service, is enough here because no GATT
        // connection exists for the address.
        BluetoothGattCharacteristic any = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        assertFalse(mService.readCharacteristic(CAMERA, any));
        assertFalse(mService.writeCharacteristic(CAMERA, any));

        StandInCamera camera = new StandInCamera(CAMERA, "EX-ZR1", "ssid", "pw");
        camera.powerOn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, connect fails at once, and not one broadcast follows in 500 ms.
        assertFalse(mService.connect(CAMERA));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(mReceived.isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mService.connect(CAMERA);
        idleAndTakeLast("ACTION_GATT_SERVICES_DISCOVERED", 300);
        // The wake-up request can only be written, not read.
        assertFalse(mService.readCharacteristic(CAMERA, characteristic(CAMERA, CameraGattAttributes.SERVICE_WIFI_CONNECTION,
                CameraGattAttributes.CONNECTION_REQUEST_BY_CLIENT)));
    }
}
