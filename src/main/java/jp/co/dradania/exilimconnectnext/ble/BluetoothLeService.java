package jp.co.dradania.exilimconnectnext.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * BLEデバイスとのGATT接続を受け持つサービス. BluetoothLeClient binds to it.
 * Every method takes the device address: each address has its own BleDeviceParams, which holds
 * the connection and broadcasts its GATT events (with this service as its Context). An address
 * that was never connected reads as disconnected and makes every operation fail.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    private BluetoothAdapter mBluetoothAdapter;

    /** Callers come from Timer threads as well as the main thread. */
    private final HashMap<String, BleDeviceParams> mDevices = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        closeAll();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        closeAll();
        super.onDestroy();
    }

    /**
     * Gets the Bluetooth adapter. False when the device has none.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = (bluetoothManager != null) ? bluetoothManager.getAdapter() : null;
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Starts connecting; the result arrives as a GATT_CONNECTED or GATT_DISCONNECTED broadcast.
     * False when Bluetooth is off or the attempt could not start.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null || !mBluetoothAdapter.isEnabled()) {
            Log.w(TAG, "connect(" + address + "): Bluetooth is not available.");
            return false;
        }
        BleDeviceParams params;
        synchronized (mDevices) {
            params = mDevices.get(address);
            if (params == null) {
                params = new BleDeviceParams(address, this);
                mDevices.put(address, params);
            }
        }
        // A close() still held back from an earlier disconnectAndClose() would end this new
        // attempt on the same handle.
        params.mDisconnectAndClose = false;
        return params.connect(address, mBluetoothAdapter);
    }

    public void disconnectAndClose(String address) {
        BleDeviceParams params = find(address);
        if (params != null) {
            params.disconnectAndClose();
        }
    }

    public boolean requestMtu(String address, int mtu) {
        BleDeviceParams params = find(address);
        return params != null && params.getConnectionState() == BluetoothProfile.STATE_CONNECTED
                && params.requestMtu(mtu);
    }

    public int getConnectionState(String address) {
        BleDeviceParams params = find(address);
        return (params != null) ? params.getConnectionState() : BluetoothProfile.STATE_DISCONNECTED;
    }

    public BluetoothGattService getService(String address, UUID uuid) {
        BleDeviceParams params = find(address);
        return (params != null) ? params.getService(uuid) : null;
    }

    public List<BluetoothGattService> getSupportedGattServices(String address) {
        BleDeviceParams params = find(address);
        return (params != null) ? params.getSupportedGattServices() : null;
    }

    public boolean readCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        BleDeviceParams params = find(address);
        return params != null && params.readCharacteristic(characteristic);
    }

    public boolean writeCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        BleDeviceParams params = find(address);
        return params != null && params.writeCharacteristic(characteristic);
    }

    public boolean setCharacteristicNotification(String address, BluetoothGattCharacteristic characteristic,
                                                 boolean enabled) {
        BleDeviceParams params = find(address);
        return params != null && params.setCharacteristicNotification(characteristic, enabled);
    }

    public boolean setMtCharacteristicNotification(String address, BluetoothGattCharacteristic characteristic,
                                                   boolean enabled) {
        BleDeviceParams params = find(address);
        return params != null && params.setMtCharacteristicNotification(characteristic, enabled);
    }

    private BleDeviceParams find(String address) {
        synchronized (mDevices) {
            return mDevices.get(address);
        }
    }

    private void closeAll() {
        synchronized (mDevices) {
            for (BleDeviceParams params : mDevices.values()) {
                params.close();
            }
            mDevices.clear();
        }
    }
}
