package jp.co.dradania.exilimconnectnext.ble.mt;

import android.app.Activity;

import java.util.Arrays;

import jp.co.dradania.exilimconnectnext.R;

/**
 * Decodes the values that the MT sensor notifies.
 *
 * No byte layout of the sensor is in the source tree: the layouts below were chosen for this
 * project from how BluetoothLeClient, App and the MT screens use the decoded values, and the
 * stand-in sensor in stubs/devices encodes the same ones. Numbers of more than one byte are
 * little-endian; angles are signed 16-bit in hundredths of a degree.
 * <pre>
 * MT_GOLF_EVENT          [eventId, status]
 * MT_GOLF_CONTROL_POINT  response [requestCommandId, responseValue]  (responseValue 1 = success)
 * WAIST_ANGLE            [flag, pointIndex, forwardTilt s16, rotation s16, horizontalTilt s16]
 * SWING_DATA             [flag, totalLength u32 (only with FLAG_HAS_LENGTH), payload...]
 * MT_STATUS              [status]  (0 = low battery, 1 = over-heat)
 * CALIBRATION_STATUS     [bits]    (bit 0 = sensor calibrated, bit 2 = geomagnetism calibrated)
 * </pre>
 * A transfer (the five waist points, or the swing data) is a run of chunks whose last one has
 * FLAG_LAST; the first swing chunk has FLAG_HAS_LENGTH and announces the total payload length.
 * Values that are too short decode as 0 (or an empty payload).
 */
public final class MTDecoder {
    /** Last chunk of a transfer. */
    public static final byte FLAG_LAST = 0x01;
    /** The chunk announces the total length of the swing data. */
    public static final byte FLAG_HAS_LENGTH = 0x02;
    /** The waist sample is one of the five end-of-swing points, not a real-time sample. */
    public static final byte FLAG_POINT = 0x04;

    /** Calibration error code used by the screens' own watchdog, and by the sensor on timeout. */
    public static final int ERROR_TIMEOUT = 2;

    private static final int SWING_HEADER_LENGTH = 1;
    private static final int SWING_LENGTH_FIELD = 4;

    private MTDecoder() {
    }

    public static int decodeMtGolfEvent(byte[] value) {
        return u8(value, 0);
    }

    public static int decodeMtGolfEventStatus(byte[] value) {
        return u8(value, 1);
    }

    public static byte decodeMtGolfControlPointResponseReqCommandId(byte[] value) {
        return (byte) u8(value, 0);
    }

    public static int decodeMtGolfControlPointResponseValue(byte[] value) {
        return u8(value, 1);
    }

    public static byte getFlag(byte[] value) {
        return (byte) u8(value, 0);
    }

    public static boolean isLastData(byte flag) {
        return (flag & FLAG_LAST) != 0;
    }

    public static boolean hasDataLength(byte flag) {
        return (flag & FLAG_HAS_LENGTH) != 0;
    }

    /** True for the end-of-swing point data, false for a real-time sample. */
    public static boolean checkPointData(byte[] value) {
        return (getFlag(value) & FLAG_POINT) != 0;
    }

    public static WaistAngleData decodeWaistAngle(byte[] value) {
        return new WaistAngleData(u8(value, 1), s16(value, 2) / 100f, s16(value, 4) / 100f, s16(value, 6) / 100f);
    }

    /** Total swing data length; 0 unless the chunk's flag has FLAG_HAS_LENGTH. */
    public static int getSwingDataLength(byte[] value) {
        if (!hasDataLength(getFlag(value))) {
            return 0;
        }
        return u8(value, 1) | u8(value, 2) << 8 | u8(value, 3) << 16 | u8(value, 4) << 24;
    }

    /** The chunk's payload, without its flag and length. */
    public static byte[] decodeSwingData(byte[] value) {
        int from = SWING_HEADER_LENGTH + (hasDataLength(getFlag(value)) ? SWING_LENGTH_FIELD : 0);
        if (value == null || value.length <= from) {
            return new byte[0];
        }
        return Arrays.copyOfRange(value, from, value.length);
    }

    public static int decodeMtStatus(byte[] value) {
        return u8(value, 0);
    }

    /** The status bits as a signed byte; the caller masks them with 0xFF. */
    public static int decodeCalibrationStatus(byte[] value) {
        return (byte) u8(value, 0);
    }

    /** The message for a calibration failure: the timeout, or an error status of the sensor. */
    public static String getErrDialogMessage(Activity activity, int code) {
        if (code == ERROR_TIMEOUT) {
            return activity.getString(R.string.mt_calibration_error_timeout);
        }
        return activity.getString(R.string.mt_calibration_error_status, code);
    }

    private static int u8(byte[] value, int index) {
        return (value != null && index < value.length) ? value[index] & 0xFF : 0;
    }

    private static int s16(byte[] value, int index) {
        return (short) (u8(value, index) | u8(value, index + 1) << 8);
    }
}
