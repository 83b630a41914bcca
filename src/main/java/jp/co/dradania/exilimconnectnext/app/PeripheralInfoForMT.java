package jp.co.dradania.exilimconnectnext.app;

import android.bluetooth.BluetoothDevice;

/**
 * Describes an MT peripheral by Bluetooth address and name, and carries its protocol constants.
 * Calibration status is a bit set: calibration 1 is 0x01, calibration 2 is 0x02, magnetic offset
 * is 0x04 and calibration 3 is 0x08. Each can therefore be tested on its own with a bitwise AND,
 * for example (status & MT_CALIBRATION_STATUS_3_MASK) != 0. The numberings differ between groups.
 * Control point responses start at 1 while event status starts at 0. Calibration 3 is switch mode
 * 6 but event id 7, so a value from one group must not be used for another.
 */
public class PeripheralInfoForMT implements Comparable<PeripheralInfoForMT> {
    /** Event status code -- Success */
    public static final int MT_GOLF_EVENT_STATUS_SUCCESS = 0;
    /** Event status code -- Failure */
    public static final int MT_GOLF_EVENT_STATUS_FAILURE = 1;
    /** Event status code -- Timeout */
    public static final int MT_GOLF_EVENT_STATUS_TIMEOUT = 2;
    /** Event status code -- Wireless LAN synchronization */
    public static final int MT_GOLF_EVENT_STATUS_WLAN_SYNC = 3;
    /** Event status code -- One-shot canceled */
    public static final int MT_GOLF_EVENT_STATUS_ONESHOT_CANCELED = 4;
    /** Event status code -- Address detection */
    public static final int MT_GOLF_EVENT_STATUS_ADDRESS_DETECTION = 5;
    /** Event status code -- Swing detection */
    public static final int MT_GOLF_EVENT_STATUS_SWING_DETECTION = 6;
    /** Event status code -- Rec MOVIE */
    public static final int MT_GOLF_EVENT_STATUS_REC_MOVIE = 7;
    /** Event status code -- Set Cut MOVIE */
    public static final int MT_GOLF_EVENT_STATUS_SET_CUT_MOVIE = 8;
    /** Event status code -- Up side down */
    public static final int MT_GOLF_EVENT_STATUS_UPSIDE_DOWN = 9;
    /** Event status code -- Inside out */
    public static final int MT_GOLF_EVENT_STATUS_INSIDE_OUT = 10;

    /** Event ID -- Reserved */
    public static final int MT_GOLF_EVENT_RFU = 0;
    /** Event ID -- Address */
    public static final int MT_GOLF_EVENT_ADDRESS = 1;
    /** Event ID -- Swing end */
    public static final int MT_GOLF_EVENT_SWING_END = 2;
    /** Event ID -- Calibration 1 end */
    public static final int MT_GOLF_EVENT_CALIB1_END = 3;
    /** Event ID -- Calibration 2 end */
    public static final int MT_GOLF_EVENT_CALIB2_END = 4;
    /** Event ID -- One-shot end */
    public static final int MT_GOLF_EVENT_ONESHOT_END = 5;
    /** Event ID -- Magnetic offset end */
    public static final int MT_GOLF_EVENT_MAG_OFFSET_END = 6;
    /** Event ID -- Calibration 3 end */
    public static final int MT_GOLF_EVENT_CALIB3_END = 7;

    /** Control point response code -- Success */
    public static final int MT_GOLF_CONTROL_POINT_RESPONSE_SUCCESS = 1;
    /** Control point response code -- Failure */
    public static final int MT_GOLF_CONTROL_POINT_RESPONSE_FAILURE = 2;
    /** Control point response code -- Invalid command ID */
    public static final int MT_GOLF_CONTROL_POINT_RESPONSE_INVALID_COMMAND_ID = 3;
    /** Control point response code -- Sequence */
    public static final int MT_GOLF_CONTROL_POINT_RESPONSE_SEQUENCE = 4;
    /** Control point response code -- Invalid parameter length */
    public static final int MT_GOLF_CONTROL_POINT_RESPONSE_INVALID_PARAM_LEN = 5;
    /** Control point response code -- Invalid parameter */
    public static final int MT_GOLF_CONTROL_POINT_RESPONSE_INVALID_PARAMETER = 6;
    /** Control point response code -- Invalid mode */
    public static final int MT_GOLF_CONTROL_POINT_RESPONSE_INVALID_MODE = 7;
    /** Control point response code --  WLAN connection */
    public static final int MT_GOLF_CONTROL_POINT_RESPONSE_WLAN_CONNECTION = 8;
    /** Control point response code --  Data transfer BUSY */
    public static final int MT_GOLF_CONTROL_POINT_RESPONSE_DATA_TRANSFER_BUSY = 9;

    /** Calibration status 1 mask */
    public static final int MT_CALIBRATION_STATUS_1_MASK = 0x00000001;
    /** Calibration status 2 mask */
    public static final int MT_CALIBRATION_STATUS_2_MASK = 0x00000002;
    /** Calibration status 3 mask */
    public static final int MT_CALIBRATION_STATUS_3_MASK = 0x00000008;

    /** Calibration status mask of the magnetic offset */
    public static final int MT_CALIBRATION_STATUS_MAG_OFFSET_MASK = 0x00000004;

    // Mt info status definition
    public static final int MT_STATUS_LOW_BATTERY = 0;
    /**
     * Consecutive with MT_STATUS_LOW_BATTERY (0). A new status takes the next free value in this
     * run.
     */
    public static final int MT_STATUS_OVER_HEAT = 1;
    public static final int MT_STATUS_WLAN_CONNECTION_ERROR = 2;

    /** Golf configuration (left hand) */
    public static final byte MT_GOLF_CONFIGURATION_LEFT = 1;
    /** Golf configuration (right hand) */
    public static final byte MT_GOLF_CONFIGURATION_RIGHT = 0;

    /** Switch mode command: idle */
    public static final byte MT_GOLF_CONTROL_POINT_SWITCH_MODE_IDLE = 0;
    /** Switch mode command: real time */
    public static final byte MT_GOLF_CONTROL_POINT_SWITCH_MODE_REALTIME = 1;
    /** Switch mode command: one-shot */
    public static final byte MT_GOLF_CONTROL_POINT_SWITCH_MODE_ONESHOT = 2;
    /** Switch mode command: calibration 1 */
    public static final byte MT_GOLF_CONTROL_POINT_SWITCH_MODE_CALIB1 = 3;
    /** Switch mode command: calibration 2 */
    public static final byte MT_GOLF_CONTROL_POINT_SWITCH_MODE_CALIB2 = 4;
    /** Switch mode command: magnetic offset calibration */
    public static final byte MT_GOLF_CONTROL_POINT_SWITCH_MODE_MAG_OFFSET_CALIB = 5;
    /** Switch mode command: calibration 3 */
    public static final byte MT_GOLF_CONTROL_POINT_SWITCH_MODE_CALIB3 = 6;
    /** Switch mode command: one-shot without camera */
    public static final byte MT_GOLF_CONTROL_POINT_SWITCH_MODE_ONESHOT_WITHOUT_CAMERA = 7;

    /** Value of Command ID (Switch mode) */
    public static final byte MT_GOLF_CONTROL_POINT_COMMAND_ID_SWITCH_MODE = 0x01;
    /** Value of Command ID (Start one-shot) */
    public static final byte MT_GOLF_CONTROL_POINT_COMMAND_ID_START_ONE_SHOT = 0x02;
    /** Value of Command ID (Stop one-shot) */
    public static final byte MT_GOLF_CONTROL_POINT_COMMAND_ID_STOP_ONE_SHOT = 0x03;
    /** Value of Command ID (Request data transmission) */
    public static final byte MT_GOLF_CONTROL_POINT_COMMAND_ID_DATA_TRANSFER_REQ = 0x04;
    /** Value of Command ID (Cancel request data transmission) */
    public static final byte MT_GOLF_CONTROL_POINT_COMMAND_ID_DATA_TRANSFER_CANCEL_REQ = 0x05;
    /** Value of Command ID (Response) */
    public static final byte MT_GOLF_CONTROL_POINT_COMMAND_ID_RESPONSE = 0x20;

    /** Data type (Point) */
    public static final byte MT_DATA_TYPE_POINT = 0;
    /** Data type (Swing) */
    public static final byte MT_DATA_TYPE_SWING = 1;

    private String mDeviceAddress;
    private String mName;
    private byte mSwitchMode;

    public PeripheralInfoForMT() {
        // Empty strings keep getDisplayName, equals and compareTo usable on a default instance.
        this("", "");
    }

    public PeripheralInfoForMT(BluetoothDevice device) {
        // Address and name are copied from the device once. A later rename of the device is not
        // seen here.
        this(device.getAddress(), device.getName());
    }

    public PeripheralInfoForMT(String deviceAddress, String name) {
        setDeviceAddress(deviceAddress);
        setName(name);
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        mDeviceAddress = deviceAddress;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Unlike PeripheralInfo, no "EX-" prefix is removed. Only surrounding whitespace goes, so "
     * Sensor " becomes "Sensor".
     */
    public String getDisplayName() {
        String name = getName();
        return name == null ? "" : name.trim();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "["
                + getDeviceAddress() + ", "
                + getName() + "]";
    }

    /**
     * Equal only when both addresses are non-null and equal. The name is ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof PeripheralInfoForMT)) {
            return false;
        }
        final String targetDeviceAddress = ((PeripheralInfoForMT) obj).mDeviceAddress;
        if (targetDeviceAddress == null || mDeviceAddress == null) {
            return false;
        }
        return mDeviceAddress.equals(targetDeviceAddress);
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals, which uses the address alone.
        return mDeviceAddress.hashCode();
    }

    @Override
    public int compareTo(PeripheralInfoForMT another) {
        // Lexicographic, case-sensitive order of the address string. Example: "AA:00" sorts before
        // "BB:00", and "aa:00" after both.
        return mDeviceAddress.compareTo(another.mDeviceAddress);
    }
}
