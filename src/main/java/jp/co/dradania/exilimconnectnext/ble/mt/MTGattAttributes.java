package jp.co.dradania.exilimconnectnext.ble.mt;

/**
 * GATT services and characteristics of the MT sensor.
 *
 * No GATT table of the sensor is in the source tree: the 128-bit UUIDs below were chosen for this
 * project (base 27eexxxx-a656-49d0-a95e-b356d7a2d5e8), and the stand-in sensor in stubs/devices
 * serves the same ones. Device Information (0x180A) and Firmware Revision String (0x2A26) are the
 * Bluetooth SIG's assigned numbers. The byte layouts of the values are in MTDecoder.
 */
public class MTGattAttributes {
    public static final String SERVICE_MT_GOLF = "27ee1000-a656-49d0-a95e-b356d7a2d5e8";
    /** Commands [id, param] are written; responses are notified on the same characteristic. */
    public static final String MT_GOLF_CONTROL_POINT = "27ee1001-a656-49d0-a95e-b356d7a2d5e8";
    /** 1 byte: 0x01 left-handed, 0x00 right-handed. */
    public static final String MT_GOLF_CONFIGURATION = "27ee1002-a656-49d0-a95e-b356d7a2d5e8";
    public static final String CALIBRATION_STATUS = "27ee1003-a656-49d0-a95e-b356d7a2d5e8";
    public static final String MT_GOLF_EVENT = "27ee1004-a656-49d0-a95e-b356d7a2d5e8";
    public static final String WAIST_ANGLE = "27ee1005-a656-49d0-a95e-b356d7a2d5e8";
    public static final String SWING_DATA = "27ee1006-a656-49d0-a95e-b356d7a2d5e8";

    public static final String SERVICE_MT_INFO = "27ee2000-a656-49d0-a95e-b356d7a2d5e8";
    /** 7 bytes: year (low, high), month (0-based), day, hour, minute, second. */
    public static final String MT_TIME = "27ee2001-a656-49d0-a95e-b356d7a2d5e8";
    public static final String VOLUME_LEVEL = "27ee2002-a656-49d0-a95e-b356d7a2d5e8";
    public static final String AUTO_POWER_OFF_TIME = "27ee2003-a656-49d0-a95e-b356d7a2d5e8";
    /** 1 byte, 0-100 (%). */
    public static final String MT_BATTERY_LEVEL = "27ee2004-a656-49d0-a95e-b356d7a2d5e8";
    public static final String MT_STATUS = "27ee2005-a656-49d0-a95e-b356d7a2d5e8";

    /** The camera's Wi-Fi that the sensor joins in one-shot mode, written as raw bytes. */
    public static final String SERVICE_MT_WLAN_CONTROL = "27ee3000-a656-49d0-a95e-b356d7a2d5e8";
    public static final String WLAN_SSID = "27ee3001-a656-49d0-a95e-b356d7a2d5e8";
    public static final String WLAN_PASSWORD = "27ee3002-a656-49d0-a95e-b356d7a2d5e8";

    public static final String SERVICE_MT_DEVICE_INFORMATION = "0000180a-0000-1000-8000-00805f9b34fb";
    /** ASCII string. */
    public static final String MT_FIRMWARE_REVISION = "00002a26-0000-1000-8000-00805f9b34fb";
}
