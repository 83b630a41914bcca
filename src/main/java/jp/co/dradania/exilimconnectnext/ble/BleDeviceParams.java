/*
 * Manages the GATT client connection to one remote device, identified by its address string, and
 * turns the platform's asynchronous GATT events into app-local Intent broadcasts. A caller starts
 * with connect(); once the device reports connected, service discovery is started after a 200 ms
 * delay, and reads, writes and notification setup then go through the shared mBluetoothGatt. Each
 * outcome comes back through mGattCallback, which updates mConnectionState and broadcasts the
 * address plus any status, characteristic UUID or value. mBluetoothGatt is null before the first
 * connect() and again after close(). While it is null, several operations return false or null
 * instead of acting. Teardown is either immediate or deferred until the disconnect event, as
 * chosen by disconnectAndClose().
 */
package jp.co.dradania.exilimconnectnext.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import jp.co.dradania.exilimconnectnext.util.HandlerUtil;

public class BleDeviceParams {



    private static final String TAG = BleDeviceParams.class.getSimpleName();
    /**
     * The standard Client Characteristic Configuration descriptor, written to turn notifications
     * or indications on or off.
     */
    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Holds a BluetoothProfile STATE_* value. It is written by connect(), by the teardown methods,
     * and by the callback when the device reports a change.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Every operation and every callback goes through this one object; close() releases it and
     * sets it back to null.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Address this object targets. connect() compares against it to choose the reuse path, and
     * every broadcast carries it as the address extra.
     */
    private String mBluetoothDeviceAddress;

    private Context mContext;

    /*package*/ boolean mDisconnectAndClose;


    public int getConnectionState() {
        return mConnectionState;
    }

    public void setConnectionState(int connectionState) {
        mConnectionState = connectionState;
    }


    public BleDeviceParams(String address, Context context) {
        mBluetoothDeviceAddress = address;
        mContext = context;
    }




    /**
     * Returning true means an attempt was started, not that the link is up; the outcome arrives
     * later in onConnectionStateChange and the connected broadcast.
     */
    public boolean connect(String address, BluetoothAdapter adapter) {
        // Same address with an existing gatt object: reconnect on that object rather than opening
        // a second client.
        if (mBluetoothDeviceAddress != null
                && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {

            // Previously connected device.  Try to reconnect.
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");

            if (mBluetoothGatt.connect()) {
                setConnectionState(BluetoothProfile.STATE_CONNECTING);
                return true;
            } else {
                return false;
            }
        }

        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found. Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        if (mBluetoothGatt == null) {
            // connectGatt registers mGattCallback, so every event for this connection lands in the
            // callback defined below.
            mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        }

        Log.d(TAG, "Trying to create a new connection for \"" + device.getName() + "\"..");

        // Recorded so a later connect() with this address takes the reuse path, and so broadcasts
        // name this device.
        mBluetoothDeviceAddress = address;
        setConnectionState(BluetoothProfile.STATE_CONNECTING);

        return true;
    }

    /**
     * Chooses between immediate and deferred release depending on whether the device is currently
     * connected.
     */
    public void disconnectAndClose() {
        if (mBluetoothGatt == null) {
            Log.w(TAG, "disconnectAndClose: BluetoothAdapter not initialized");
            setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            return;
        }

        // When connected, close() is held back because closing now would stop the disconnected
        // event from reaching mGattCallback. The callback closes once that event arrives.
        if (getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            // 先にdisconnect()のみ呼び出してclose()しないようにする。
            // その後、接続切断が通知された時点でclose()する。
            mDisconnectAndClose = true;
            mBluetoothGatt.disconnect();
            // The state is marked disconnected at once, before the device confirms.
            setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
        } else {
            // 接続中ではないので、その場でclose()する。
            mBluetoothGatt.disconnect();
            // Nothing is awaited when not connected, so the gatt object is released immediately
            // and the flag stays false.
            close();
        }
    }

    /**
     * Unlike disconnectAndClose(), keeps the gatt object, so connect() with the same address can
     * reconnect on it; the state changes only when the callback reports it.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        } else {
            setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /**
     * After this, connect() has to create a fresh gatt object through connectGatt.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Returns whether the read was queued; the value arrives in onCharacteristicRead and is
     * broadcast as ACTION_DATA_AVAILABLE.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null) {
            Log.v(TAG, "readCharacteristic(" + mBluetoothGatt.getDevice().getName() + ", " + characteristic.getUuid().toString() + ")");
            return mBluetoothGatt.readCharacteristic(characteristic);
        }
        Log.w(TAG, "readCharacteristic: BluetoothGatt is null");
        return false;
    }

    /**
     * Sends the value already stored on the characteristic; completion is broadcast as
     * ACTION_DID_WRITE_CHARACTERISTIC.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null) {
            Log.v(TAG, "writeCharacteristic(" + mBluetoothGatt.getDevice().getName() + ", " + characteristic.getUuid().toString() + ")");
            return mBluetoothGatt.writeCharacteristic(characteristic);
        }
        Log.w(TAG, "writeCharacteristic: BluetoothGatt is null");
        return false;
    }

    /**
     * Below Lollipop no request is made and true is returned, so callers carry on as if the
     * request had been accepted.
     */
    public boolean requestMtu(int mtu) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean result = mBluetoothGatt.requestMtu(mtu);
            if (result == false) {
                Log.w(TAG, "Fail requestMtu(" + mtu + ")");
            }
            return result;

        } else {
            return true;
        }
    }

    /**
     * Two steps: enable local delivery for the characteristic, then write the device's
     * configuration descriptor. Enabling always writes the indication value here, whatever the
     * characteristic's properties.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                 boolean enabled) {
        // Stays false unless both the local switch and the descriptor write were accepted;
        // completion is reported later through onDescriptorWrite.
        boolean result = false;
        if (mBluetoothGatt != null) {
            if (mBluetoothGatt.setCharacteristicNotification(characteristic, enabled) == true) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor != null) {
                    descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    if (mBluetoothGatt.writeDescriptor(descriptor)) {
                        result = true;
                    } else {
                        Log.e(TAG, "Fail writeDescriptor: " + characteristic.getUuid().toString());
                    }
                } else {
                    Log.e(TAG, "Fail getDescriptor(" + UUID_CLIENT_CHARACTERISTIC_CONFIG.toString() + ")");
                }
            } else {
                Log.e(TAG, "Fail setCharacteristicNotification");
            }
        } else {
            Log.w(TAG, "setCharacteristicNotification: mBluetoothGatt is null");
        }

        return result;
    }

    /**
     * Same two steps as setCharacteristicNotification, but the enable value is chosen from the
     * characteristic's properties.
     */
    public boolean setMtCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                 boolean enabled) {
        boolean result = false;
        if (mBluetoothGatt != null) {
            if (mBluetoothGatt.setCharacteristicNotification(characteristic, enabled) == true) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor != null) {
                    // Notify is checked first: a characteristic with both NOTIFY and INDICATE bits
                    // gets ENABLE_NOTIFICATION_VALUE, and indication is used only when NOTIFY is
                    // absent.
                    if (!enabled) {
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        Log.v(TAG, "ENABLE_NOTIFICATION_VALUE: " + characteristic.getUuid().toString());
                    } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        Log.v(TAG, "ENABLE_INDICATION_VALUE: " + characteristic.getUuid().toString());
                    }
                    if (mBluetoothGatt.writeDescriptor(descriptor)) {
                        result = true;
                    } else {
                        Log.e(TAG, "Fail writeDescriptor: " + characteristic.getUuid().toString());
                    }
                } else {
                    Log.e(TAG, "Fail getDescriptor(" + UUID_CLIENT_CHARACTERISTIC_CONFIG.toString() + ")");
                }
            } else {
                Log.e(TAG, "Fail setMtCharacteristicNotification");
            }
        } else {
            Log.w(TAG, "setMtCharacteristicNotification: mBluetoothGatt is null");
        }

        return result;
    }


    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Null here means no gatt object exists, which differs from an empty list after discovery.
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }

    /**
     * Returns null both when no gatt object exists and when the device has no service with that
     * UUID.
     */
    public BluetoothGattService getService(UUID uuid) {
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getService(uuid);
    }




    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // On connect, the state and broadcast come first, then discovery is posted through
            // HandlerUtil with a 200 ms delay instead of being started inside the callback.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setConnectionState(BluetoothProfile.STATE_CONNECTED);
                broadcastUpdate("jp.co.dradania.exilimconnect.ble.ACTION_GATT_CONNECTED");
                Log.d(TAG, "Did connected to \"" + gatt.getDevice().getName() + "\"");
                // Attempts to discover services after successful connection.
                if (mBluetoothGatt == null) {
                    Log.w(TAG, "onConnectionStateChange mBluetoothGatt is null.");
                } else {
                    HandlerUtil.postOnMainLooper(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because close() can null the field during the 200 ms
                            // wait.
                            if (mBluetoothGatt != null) {
                                if (mBluetoothGatt.discoverServices()) {
                                    Log.d(TAG, "Will discoverServices of \"" + gatt.getDevice().getName() + "\"");
                                } else {
                                    Log.w(TAG, "discoverServices failed.");
                                }
                            } else {
                                Log.w(TAG, "BluetoothGatt is null when discoverServices.");
                            }
                        }
                    }, 200L);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                Log.i(TAG, "Disconnected from GATT server (" + getStstusString(status) + ")");
                // The status code travels as the OPERATION_STATUS extra so receivers can tell why
                // the link dropped.
                broadcastUpdate("jp.co.dradania.exilimconnect.ble.ACTION_GATT_DISCONNECTED", status);

                // Completes the close() deferred by disconnectAndClose(); clearing the flag keeps
                // a later plain disconnect from closing.
                if (mDisconnectAndClose) {
                    // disconnectAndClose()で保留していたclose()をここで行う。
                    close();
                    mDisconnectAndClose = false;
                }
            } else {
                Log.w(TAG, "onConnectionStateChange(" + gatt.getDevice().getName() + ", " + getStstusString(status) + ", " + newState + ")");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only success is broadcast; a failed discovery is only logged, so receivers get no
            // event for it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("jp.co.dradania.exilimconnect.ble.ACTION_GATT_SERVICES_DISCOVERED");
            } else {
                Log.w(TAG, "onServicesDiscovered(" + gatt.getDevice().getName() + ", " + getStstusString(status) + ")");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.v(TAG, "onCharacteristicRead(" + gatt.getDevice().getName() + ", " + characteristic.getUuid().toString() + ")");
                broadcastUpdate("jp.co.dradania.exilimconnect.ble.ACTION_DATA_AVAILABLE", characteristic);
            } else {
                Log.w(TAG, "onCharacteristicRead(" + gatt.getDevice().getName() + ", " + characteristic.getUuid().toString() + ", " + getStstusString(status) + ")");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Pushed values reuse ACTION_DATA_AVAILABLE, so receivers handle read results and
            // notifications the same way.
            broadcastUpdate("jp.co.dradania.exilimconnect.ble.ACTION_DATA_AVAILABLE", characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.v(TAG, "onCharacteristicWrite(" + gatt.getDevice().getName() + ", " + characteristic.getUuid().toString() + ")");
                broadcastUpdate("jp.co.dradania.exilimconnect.ble.ACTION_DID_WRITE_CHARACTERISTIC", characteristic);
            } else {
                Log.w(TAG, "onCharacteristicWrite(" + gatt.getDevice().getName() + ", " + characteristic.getUuid().toString() + ", " + getStstusString(status) + ")");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The descriptor value is not checked, so a successful write that disables
                // notifications is broadcast with the same action as one that enables them.
                if (descriptor.getUuid().equals(UUID_CLIENT_CHARACTERISTIC_CONFIG)) {
                    Log.d(TAG, "Notification began on " + descriptor.getCharacteristic().getUuid().toString());
                    broadcastUpdate("jp.co.dradania.exilimconnect.ble.ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC", descriptor.getCharacteristic());
                }
            } else {
                Log.w(TAG, "onDescriptorWrite(" + gatt.getDevice().getName() + ", " + descriptor.getUuid().toString() + ", " + getStstusString(status) + ")");
            }
        }
    };



    /**
     * All three overloads put the target address in the same extra; this one adds the numeric
     * status.
     */
    private void broadcastUpdate(String action, int status) {
        Intent intent = new Intent(action);
        intent.putExtra("jp.co.dradania.exilimconnect.ble.EXTRA_ADDRESS", mBluetoothDeviceAddress);
        intent.putExtra("jp.co.dradania.exilimconnect.ble.OPERATION_STATUS", status);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("jp.co.dradania.exilimconnect.ble.EXTRA_ADDRESS", mBluetoothDeviceAddress);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        intent.putExtra("jp.co.dradania.exilimconnect.ble.EXTRA_ADDRESS", mBluetoothDeviceAddress);
        intent.putExtra("jp.co.dradania.exilimconnect.ble.EXTRA_DATA_UUID", characteristic.getUuid());
        // 値が空でなければUUIDと共にデータを追加する
        final byte[] data = characteristic.getValue();
        // A null or empty value leaves out EXTRA_DATA, so receivers must treat a missing extra as
        // no data.
        if (data != null && data.length > 0) {
            intent.putExtra("jp.co.dradania.exilimconnect.ble.EXTRA_DATA", data);
        }

        sendBroadcast(intent);
    }


    private void sendBroadcast(Intent intent) {
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }


    /**
     * Maps GATT status codes to readable names, used only in log and disconnect messages.
     */
    private static HashMap<Integer, String> sStatuses = new HashMap<>();
    static {
        sStatuses.put(BluetoothGatt.GATT_SUCCESS, "GATT_SUCCESS");
        sStatuses.put(BluetoothGatt.GATT_READ_NOT_PERMITTED, "GATT_READ_NOT_PERMITTED");
        sStatuses.put(BluetoothGatt.GATT_WRITE_NOT_PERMITTED, "GATT_WRITE_NOT_PERMITTED");
        sStatuses.put(BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION, "GATT_INSUFFICIENT_AUTHENTICATION");
        sStatuses.put(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, "GATT_REQUEST_NOT_SUPPORTED");
        sStatuses.put(BluetoothGatt.GATT_INVALID_OFFSET, "GATT_INVALID_OFFSET");
        sStatuses.put(BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION, "GATT_INSUFFICIENT_ENCRYPTION");
        sStatuses.put(BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, "GATT_INVALID_ATTRIBUTE_LENGTH");
        sStatuses.put(8, "GATT_INSUF_AUTHORIZATION");
        sStatuses.put(BluetoothGatt.GATT_FAILURE, "GATT_FAILURE");
    }
    /**
     * Falls back to the number itself: GATT_SUCCESS yields "GATT_SUCCESS", while a code missing
     * from the map, say 200, yields "200".
     */
    private static String getStstusString(Integer i) {
        String s = sStatuses.get(i);
        if (s == null) {
            s = i.toString();
        }
        return s;
    }
}
