package standin.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth LE peripheral, for tests and the start example under Robolectric (no
 * real device is reachable there). It plays the device's side through Robolectric's Bluetooth
 * shadows: while powered on it advertises its name to the phone's running LE scans, accepts GATT
 * connections to its address, serves its services (a read returns the characteristic's current
 * value), sees the phone's writes, and notifies or indicates characteristics whose client
 * configuration the phone has enabled. Its GATT events reach the app later on the main looper, as
 * from a real Bluetooth stack. Subclasses are the camera and the MT sensor.
 */
public abstract class GattPeer {
    protected static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISE_INTERVAL_MS = 200;

    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mAddress;
    private final List<BluetoothGattService> mServices = new ArrayList<>();
    private final Set<UUID> mEnabledNotifications = new HashSet<>();
    private boolean mPoweredOn;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;

    protected GattPeer(String address) {
        mAddress = address;
        shadowOf(getDevice()).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(getDevice()).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** The name the device advertises and reports as its GAP device name. */
    protected abstract String getAdvertisedName();

    /** The phone read a characteristic. */
    protected void onRead(UUID characteristic) {
    }

    /** The phone wrote a characteristic. */
    protected void onWrite(UUID characteristic, byte[] value) {
    }

    /** The phone discovered the device's services. */
    protected void onServicesDiscovered() {
    }

    public String getAddress() {
        return mAddress;
    }

    public BluetoothDevice getDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress);
    }

    /** Starts advertising and accepting connections. */
    public void powerOn() {
        if (!mPoweredOn) {
            mPoweredOn = true;
            mHandler.post(mAdvertise);
        }
    }

    /** Stops advertising and drops the connection, as a device that is switched off. */
    public void powerOff() {
        mPoweredOn = false;
        mHandler.removeCallbacks(mAdvertise);
        if (isConnected()) {
            shadowOf(mGatt).notifyDisconnection(mAddress);
        }
    }

    public boolean isConnected() {
        return mGatt != null && shadowOf(mGatt).isConnected() && !shadowOf(mGatt).isClosed();
    }

    public boolean isNotificationEnabled(String characteristic) {
        return mEnabledNotifications.contains(UUID.fromString(characteristic));
    }

    protected BluetoothGattService addService(String uuid) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mServices.add(service);
        return service;
    }

    protected BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, String uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    protected BluetoothGattCharacteristic findCharacteristic(String uuid) {
        for (BluetoothGattService service : mServices) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    /** Sets the value that the next read returns. */
    protected void setValue(String uuid, byte[] value) {
        findCharacteristic(uuid).setValue(value);
    }

    /**
     * Sends a notification or indication. False when not connected or when the phone has not
     * enabled it.
     */
    protected boolean sendNotification(String uuid, final byte[] value) {
        final BluetoothGattCharacteristic characteristic = findCharacteristic(uuid);
        if (!isConnected() || !mEnabledNotifications.contains(characteristic.getUuid())) {
            return false;
        }
        final BluetoothGatt gatt = mGatt;
        final BluetoothGattCallback callback = mAppCallback;
        mHandler.post(() -> {
            characteristic.setValue(value);
            callback.onCharacteristicChanged(gatt, characteristic, value);
        });
        return true;
    }

    private final Runnable mAdvertise = new Runnable() {
        @Override
        public void run() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
            if (scanner != null) {
                shadowOf(getDevice()).setName(getAdvertisedName());
                ScanResult result = new ScanResult(getDevice(), ScanRecord.parseFromBytes(advertisingData()), -60,
                        SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            mHandler.postDelayed(this, ADVERTISE_INTERVAL_MS);
        }
    };

    /** Flags (LE general discoverable, no BR/EDR) and the complete local name. */
    private byte[] advertisingData() {
        byte[] name = getAdvertisedName().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        mGatt = gatt;
        mAppCallback = shadowGatt.getGattCallback();
        mEnabledNotifications.clear();
        shadowGatt.setGattCallback(new Relay(mAppCallback));
        for (BluetoothGattService service : mServices) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) != null) {
                    shadowGatt.allowCharacteristicNotification(characteristic);
                }
            }
        }
        shadowOf(getDevice()).setName(getAdvertisedName());
        if (mPoweredOn) {
            mHandler.post(() -> shadowGatt.notifyConnection(mAddress));
        }
    }

    /** Sits between the shadow GATT and the app's callback: sees each operation, then hands it on later. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback mApp;

        Relay(BluetoothGattCallback app) {
            mApp = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && !mPoweredOn) {
                return; // a device that is off does not answer
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mEnabledNotifications.clear();
            }
            mHandler.post(() -> mApp.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            GattPeer.this.onServicesDiscovered();
            mHandler.post(() -> mApp.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            mHandler.post(() -> {
                mApp.onCharacteristicRead(gatt, characteristic, value, status);
                onRead(characteristic.getUuid());
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            mHandler.post(() -> {
                onWrite(characteristic.getUuid(), value);
                mApp.onCharacteristicWrite(gatt, characteristic, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getUuid().equals(CLIENT_CHARACTERISTIC_CONFIG)) {
                byte[] value = descriptor.getValue();
                if (value != null && value.length > 0 && value[0] != 0) {
                    mEnabledNotifications.add(descriptor.getCharacteristic().getUuid());
                } else {
                    mEnabledNotifications.remove(descriptor.getCharacteristic().getUuid());
                }
            }
            mHandler.post(() -> mApp.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mHandler.post(() -> mApp.onMtuChanged(gatt, mtu, status));
        }
    }
}
