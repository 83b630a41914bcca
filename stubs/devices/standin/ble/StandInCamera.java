package standin.ble;

import static org.robolectric.Shadows.shadowOf;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import jp.co.dradania.exilimconnectnext.ble.CameraGattAttributes;

/**
 * Stand-in for the camera's Bluetooth LE side (see GattPeer), with the services of
 * CameraGattAttributes. Unpaired it advertises its name as is; once the phone has read its Wi-Fi
 * password it counts as paired and adds the trailing space that marks a paired camera. It serves
 * its name, SSID and password, counts the phone's wake-up writes, collects the album URL that the
 * phone writes back, and can ask the phone to join its Wi-Fi, report a capture time and send a
 * one-time-share album name. Its name is its SSID after the "EX-" prefix, as the app's display
 * name of a camera (PeripheralInfo.getDisplayName) is the SSID that App.updatePeripheralPassword
 * looks up.
 */
public class StandInCamera extends GattPeer {
    private final String mName;
    private boolean mPaired;
    private int mWakeRequests;
    private Runnable mOnWakeRequest;
    private final ByteArrayOutputStream mAlbumUrl = new ByteArrayOutputStream();

    public StandInCamera(String address, String name, String ssid, String password) {
        super(address);
        mName = name;
        BluetoothGattService wifi = addService(CameraGattAttributes.SERVICE_WIFI_CONNECTION);
        addCharacteristic(wifi, CameraGattAttributes.GENERIC_ACCESS_DEVICE_NAME, PROPERTY_READ, utf8(name));
        addCharacteristic(wifi, CameraGattAttributes.WIFI_SSID, PROPERTY_READ, utf8(ssid));
        addCharacteristic(wifi, CameraGattAttributes.WIFI_PASSWORD, PROPERTY_READ, utf8(password));
        addCharacteristic(wifi, CameraGattAttributes.CONNECTION_REQUEST_BY_SERVER, PROPERTY_INDICATE, new byte[]{0});
        addCharacteristic(wifi, CameraGattAttributes.CONNECTION_REQUEST_BY_CLIENT, PROPERTY_WRITE_NO_RESPONSE, new byte[]{0});
        BluetoothGattService app = addService(CameraGattAttributes.SERVICE_APP_EXECUTION);
        addCharacteristic(app, CameraGattAttributes.APP1_EXECUTION, PROPERTY_INDICATE, new byte[]{0});
        BluetoothGattService share = addService(CameraGattAttributes.SERVICE_ONE_TIME_SHARE);
        addCharacteristic(share, CameraGattAttributes.ONE_TIME_SHARE_ALBUM_NAME, PROPERTY_INDICATE, new byte[0]);
        addCharacteristic(share, CameraGattAttributes.ONE_TIME_SHARE_ALBUM_URL_SIZE, PROPERTY_WRITE, new byte[]{0});
        addCharacteristic(share, CameraGattAttributes.ONE_TIME_SHARE_ALBUM_URL, PROPERTY_WRITE, new byte[0]);
        BluetoothGattService location = addService(CameraGattAttributes.SERVICE_NOTIFY_GET_LOCATION);
        addCharacteristic(location, CameraGattAttributes.NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME, PROPERTY_INDICATE, new byte[8]);
    }

    @Override
    protected String getAdvertisedName() {
        return mPaired ? mName + " " : mName;
    }

    public boolean isPaired() {
        return mPaired;
    }

    /** Pairing reset on the camera: it advertises as unpaired again. */
    public void unpair() {
        setPaired(false);
    }

    /** How often the phone wrote the wake-up request. */
    public int getWakeRequests() {
        return mWakeRequests;
    }

    /** Runs when the phone asks the camera to switch its Wi-Fi on. */
    public void setOnWakeRequest(Runnable onWakeRequest) {
        mOnWakeRequest = onWakeRequest;
    }

    /** The album URL bytes written since the last size write. */
    public String getAlbumUrl() {
        return new String(mAlbumUrl.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The camera's Wi-Fi password changed: the phone reads the new one. */
    public void setPassword(String password) {
        setValue(CameraGattAttributes.WIFI_PASSWORD, utf8(password));
    }

    /** Asks the phone to join the camera's Wi-Fi. */
    public boolean requestConnection() {
        return sendNotification(CameraGattAttributes.CONNECTION_REQUEST_BY_SERVER, new byte[]{1});
    }

    /** Reports that an image was captured at this time (big-endian int64). */
    public boolean notifyCaptureTime(long time) {
        return sendNotification(CameraGattAttributes.NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME, ByteBuffer.allocate(8).putLong(time).array());
    }

    /** Sends a one-time-share album name with its two-character request id. */
    public boolean sendAlbumName(String requestId, String albumName) {
        return sendNotification(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_NAME, utf8(requestId + albumName));
    }

    @Override
    protected void onRead(UUID characteristic) {
        if (characteristic.equals(UUID.fromString(CameraGattAttributes.WIFI_PASSWORD))) {
            setPaired(true);
        }
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (characteristic.equals(UUID.fromString(CameraGattAttributes.CONNECTION_REQUEST_BY_CLIENT)) && value.length > 0 && value[0] == 1) {
            mWakeRequests++;
            if (mOnWakeRequest != null) {
                mOnWakeRequest.run();
            }
        } else if (characteristic.equals(UUID.fromString(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_URL_SIZE))) {
            mAlbumUrl.reset();
        } else if (characteristic.equals(UUID.fromString(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_URL))) {
            mAlbumUrl.write(value, 0, value.length);
        }
    }

    private void setPaired(boolean paired) {
        mPaired = paired;
        shadowOf(getDevice()).setName(getAdvertisedName());
        setValue(CameraGattAttributes.GENERIC_ACCESS_DEVICE_NAME, utf8(getAdvertisedName()));
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
