package jp.co.dradania.exilimconnectnext.ble;

/**
 * GATT services and characteristics of the camera's Bluetooth LE side.
 *
 * No GATT table of the camera is in the source tree: the 128-bit UUIDs below were chosen for
 * this project (base 0f96xxxx-e8a0-46e9-bb69-19c764b5e942), and the stand-in camera in
 * stubs/devices serves the same ones. Generic Access (0x1800) and Device Name (0x2A00) are the
 * Bluetooth SIG's assigned numbers; the camera serves Device Name inside SERVICE_WIFI_CONNECTION.
 */
public class CameraGattAttributes {
    public static final String SERVICE_GENERIC_ACCESS = "00001800-0000-1000-8000-00805f9b34fb";
    public static final String GENERIC_ACCESS_DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";

    /** Device name, Wi-Fi SSID and password (read), connection requests in both directions. */
    public static final String SERVICE_WIFI_CONNECTION = "0f961000-e8a0-46e9-bb69-19c764b5e942";
    public static final String WIFI_SSID = "0f961001-e8a0-46e9-bb69-19c764b5e942";
    public static final String WIFI_PASSWORD = "0f961002-e8a0-46e9-bb69-19c764b5e942";
    /** Indicated by the camera when it asks the phone to join its Wi-Fi. */
    public static final String CONNECTION_REQUEST_BY_SERVER = "0f961003-e8a0-46e9-bb69-19c764b5e942";
    /** Written (0x01, without response) by the phone to wake the camera's Wi-Fi. */
    public static final String CONNECTION_REQUEST_BY_CLIENT = "0f961004-e8a0-46e9-bb69-19c764b5e942";

    public static final String SERVICE_APP_EXECUTION = "0f962000-e8a0-46e9-bb69-19c764b5e942";
    public static final String APP1_EXECUTION_REQUEST = "0f962001-e8a0-46e9-bb69-19c764b5e942";
    public static final String APP1_EXECUTION = "0f962002-e8a0-46e9-bb69-19c764b5e942";
    public static final String APP2_EXECUTION_REQUEST = "0f962003-e8a0-46e9-bb69-19c764b5e942";
    public static final String APP2_EXECUTION = "0f962004-e8a0-46e9-bb69-19c764b5e942";

    /** Album name indicated as UTF-8 "NN&lt;name&gt;"; the album URL written back in segments. */
    public static final String SERVICE_ONE_TIME_SHARE = "0f963000-e8a0-46e9-bb69-19c764b5e942";
    public static final String ONE_TIME_SHARE_ALBUM_NAME = "0f963001-e8a0-46e9-bb69-19c764b5e942";
    public static final String ONE_TIME_SHARE_ALBUM_URL_SIZE = "0f963002-e8a0-46e9-bb69-19c764b5e942";
    public static final String ONE_TIME_SHARE_ALBUM_URL = "0f963003-e8a0-46e9-bb69-19c764b5e942";

    /** Capture time of a new image, indicated as a big-endian int64. */
    public static final String SERVICE_NOTIFY_GET_LOCATION = "0f964000-e8a0-46e9-bb69-19c764b5e942";
    public static final String NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME = "0f964001-e8a0-46e9-bb69-19c764b5e942";
}
