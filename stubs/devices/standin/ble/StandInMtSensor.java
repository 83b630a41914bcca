package standin.ble;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattService;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import jp.co.dradania.exilimconnectnext.ble.mt.MTDecoder;
import jp.co.dradania.exilimconnectnext.ble.mt.MTGattAttributes;

/**
 * Stand-in for the MT motion sensor's Bluetooth LE side (see GattPeer), with the services of
 * MTGattAttributes and the byte layouts of MTDecoder. It answers control-point commands (mode set,
 * one-shot start and stop, data transfer, cancel) with a response on the control point (a start
 * while a swing is measured or handed over changes nothing); a
 * calibration mode ends with its calibration event and status bits unless another mode is set
 * first (status 1 when the sensor moved meanwhile; it ends only once the golfer stands still, which
 * may be after the app has given up); in real-time mode it streams its current pose; swing() in
 * one-shot mode records a swing of the golfer who wears it (its top rotation and downswing time as
 * given) and reports the address detection and the analysis; a transfer request sends the five
 * waist points or the recorded swing data in 20-byte chunks. The swing data is what the swing analysis (stubs/native/BVH.c) reads: an
 * 8-byte header (year, month, day, hour, minute, second of the sensor's clock, handedness) and
 * 200 Hz frames of six little-endian int16: the waist's x, y, z in 0.1 mm, then its forward tilt,
 * horizontal tilt and rotation in 0.01 degree. Volume, auto power-off time, battery and firmware
 * revision are readable.
 */
public class StandInMtSensor extends GattPeer {
    private static final int CHUNK_SIZE = 20;
    private static final long CHUNK_INTERVAL_MS = 20;
    private static final long CALIBRATION_MS = 1000;
    private static final long REALTIME_INTERVAL_MS = 100;
    private static final int SUCCESS = 1;
    private static final int FAILURE = 2;
    private static final int CALIBRATION_MOVED = 1;
    private static final int FRAME_MS = 5;
    /** How far the golfer turns the waist (degrees): back at the top, through at the finish. */
    public static final float TOP_ROTATION = -45;
    private static final float FINISH_ROTATION = 90;
    /** How long the downswing takes (ms), from the top to past the impact. */
    public static final float DOWNSWING_MS = 300;
    /**
     * The swing: per phase its length (ms), then the rotation (degrees) and the sway (cm) it ends at;
     * phase 2 is the downswing, phase 3 the follow-through, which takes as long (300 ms at least), so
     * that it turns slower than the downswing.
     */
    private static final float[][] SWING = {{1000, 0, 0}, {1000, -1, -6}, {DOWNSWING_MS, 0.45f, 2}, {300, 1, 6}, {500, 1, 6}};

    private final String mName;
    private boolean mPaired;
    private int mMode;
    private boolean mOneShotRunning;
    /** A swing is recorded and its swing data not yet sent. */
    private boolean mMeasuring;
    private int mCalibrationBits;
    private boolean mLeftHanded;
    private String mWlanSsid;
    private String mWlanPassword;
    private float[] mPose = new float[3];
    private boolean mMoving;
    private boolean mMoved;
    private long mStillAt;
    private float[][] mWaistPoints = new float[5][3];
    private byte[] mSwingData = new byte[0];
    private final List<byte[]> mPendingChunks = new ArrayList<>();
    private String mTransferCharacteristic;

    public StandInMtSensor(String address, String name) {
        super(address);
        mName = name;
        BluetoothGattService golf = addService(MTGattAttributes.SERVICE_MT_GOLF);
        addCharacteristic(golf, MTGattAttributes.MT_GOLF_CONTROL_POINT, PROPERTY_WRITE | PROPERTY_NOTIFY, new byte[0]);
        addCharacteristic(golf, MTGattAttributes.MT_GOLF_CONFIGURATION, PROPERTY_WRITE, new byte[]{0});
        addCharacteristic(golf, MTGattAttributes.CALIBRATION_STATUS, PROPERTY_READ | PROPERTY_NOTIFY, new byte[]{0});
        addCharacteristic(golf, MTGattAttributes.MT_GOLF_EVENT, PROPERTY_NOTIFY, new byte[0]);
        addCharacteristic(golf, MTGattAttributes.WAIST_ANGLE, PROPERTY_NOTIFY, new byte[0]);
        addCharacteristic(golf, MTGattAttributes.SWING_DATA, PROPERTY_NOTIFY, new byte[0]);
        BluetoothGattService info = addService(MTGattAttributes.SERVICE_MT_INFO);
        addCharacteristic(info, MTGattAttributes.MT_TIME, PROPERTY_WRITE, new byte[7]);
        addCharacteristic(info, MTGattAttributes.VOLUME_LEVEL, PROPERTY_READ | PROPERTY_WRITE, new byte[]{1});
        addCharacteristic(info, MTGattAttributes.AUTO_POWER_OFF_TIME, PROPERTY_READ | PROPERTY_WRITE, new byte[]{15});
        addCharacteristic(info, MTGattAttributes.MT_BATTERY_LEVEL, PROPERTY_READ, new byte[]{80});
        addCharacteristic(info, MTGattAttributes.MT_STATUS, PROPERTY_NOTIFY, new byte[0]);
        BluetoothGattService wlan = addService(MTGattAttributes.SERVICE_MT_WLAN_CONTROL);
        addCharacteristic(wlan, MTGattAttributes.WLAN_SSID, PROPERTY_WRITE, new byte[0]);
        addCharacteristic(wlan, MTGattAttributes.WLAN_PASSWORD, PROPERTY_WRITE, new byte[0]);
        BluetoothGattService deviceInfo = addService(MTGattAttributes.SERVICE_MT_DEVICE_INFORMATION);
        addCharacteristic(deviceInfo, MTGattAttributes.MT_FIRMWARE_REVISION, PROPERTY_READ, StandInCamera.utf8("1.00"));
    }

    @Override
    protected String getAdvertisedName() {
        return mPaired ? mName + " " : mName;
    }

    public int getMode() {
        return mMode;
    }

    public int getCalibrationBits() {
        return mCalibrationBits;
    }

    public boolean isLeftHanded() {
        return mLeftHanded;
    }

    public int getVolumeLevel() {
        return findCharacteristic(MTGattAttributes.VOLUME_LEVEL).getValue()[0];
    }

    /** Minutes; 0 is off. */
    public int getAutoPowerOffTime() {
        return findCharacteristic(MTGattAttributes.AUTO_POWER_OFF_TIME).getValue()[0];
    }

    public String getWlanSsid() {
        return mWlanSsid;
    }

    public String getWlanPassword() {
        return mWlanPassword;
    }

    public void setBatteryLevel(int percent) {
        setValue(MTGattAttributes.MT_BATTERY_LEVEL, new byte[]{(byte) percent});
    }

    /** The waist angles (degrees: forward tilt, rotation, sideways tilt) streamed in real-time mode. */
    public void setPose(float forwardTilt, float rotation, float horizontalTilt) {
        mPose = new float[]{forwardTilt, rotation, horizontalTilt};
    }

    /** The golfer moves (a calibration then fails) or stands still. */
    public void setMoving(boolean moving) {
        mMoving = moving;
    }

    /**
     * The golfer moves now, for this long (ms): the calibration under way, or else the next one, ends
     * with status 1, and only once the golfer stands still again.
     */
    public void move(long ms) {
        mMoved = true;
        mStillAt = SystemClock.uptimeMillis() + ms;
    }

    /** Reports a status: 0 low battery, 1 over-heat. */
    public boolean notifyStatus(int status) {
        return sendNotification(MTGattAttributes.MT_STATUS, new byte[]{(byte) status});
    }

    /** The golfer swings. In one-shot mode the address is detected and the swing analysed. */
    public boolean swing() {
        return swing(TOP_ROTATION, DOWNSWING_MS);
    }

    /** A swing with the waist's rotation at the top (degrees, negative: turned back) and the downswing's length (ms). */
    public boolean swing(float topRotation, float downswingMs) {
        if (!mOneShotRunning) {
            return false;
        }
        mOneShotRunning = false;
        mMeasuring = true;
        record(topRotation, downswingMs);
        event(1, 0);
        mHandler.postDelayed(() -> event(5, 0), 500);
        return true;
    }

    @Override
    protected void onServicesDiscovered() {
        mPaired = true;
        shadowOf(getDevice()).setName(getAdvertisedName());
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        String uuid = characteristic.toString();
        if (uuid.equals(MTGattAttributes.MT_GOLF_CONTROL_POINT)) {
            onCommand(value[0], value.length > 1 ? value[1] : 0);
        } else if (uuid.equals(MTGattAttributes.MT_GOLF_CONFIGURATION)) {
            mLeftHanded = value[0] == 1;
        } else if (uuid.equals(MTGattAttributes.VOLUME_LEVEL) || uuid.equals(MTGattAttributes.AUTO_POWER_OFF_TIME)) {
            setValue(uuid, value);
        } else if (uuid.equals(MTGattAttributes.WLAN_SSID)) {
            mWlanSsid = new String(value);
        } else if (uuid.equals(MTGattAttributes.WLAN_PASSWORD)) {
            mWlanPassword = new String(value);
        }
    }

    private void onCommand(int command, int param) {
        int result = SUCCESS;
        switch (command) {
            case 1: // mode
                boolean measuring = param == 1 || param == 2 || param == 7;
                if (measuring && (mCalibrationBits & 5) != 5) {
                    result = FAILURE; // not calibrated
                    break;
                }
                if (mHandler.hasCallbacks(mEndCalibration)) {
                    mMoved = false; // the calibration that the move spoilt is given up
                }
                mMode = param;
                mOneShotRunning = false;
                mMeasuring = false;
                mHandler.removeCallbacks(mRealtime);
                mHandler.removeCallbacks(mEndCalibration);
                if (param == 1) {
                    mHandler.postDelayed(mRealtime, REALTIME_INTERVAL_MS);
                } else if (param == 3 || param == 5 || param == 6) {
                    mHandler.postDelayed(mEndCalibration, CALIBRATION_MS);
                }
                break;
            case 2: // one-shot start
                mOneShotRunning = !mMeasuring;
                break;
            case 3: // one-shot stop
                if (mOneShotRunning) {
                    mOneShotRunning = false;
                    event(5, 4);
                }
                break;
            case 4: // transfer: 0 waist points, 1 swing data
                startTransfer(param == 0 ? MTGattAttributes.WAIST_ANGLE : MTGattAttributes.SWING_DATA,
                        param == 0 ? waistChunks() : swingChunks());
                break;
            case 5: // cancel transfer
                mPendingChunks.clear();
                mMeasuring = false;
                break;
            default:
                result = FAILURE;
                break;
        }
        sendNotification(MTGattAttributes.MT_GOLF_CONTROL_POINT, new byte[]{(byte) command, (byte) result});
    }

    /**
     * Geomagnetism (mode 5) ends with event 6, the sensor steps (modes 3 and 6) with events 3 and 7;
     * a sensor that moved meanwhile stays uncalibrated.
     */
    private final Runnable mEndCalibration = () -> endCalibration(mMode);

    private void endCalibration(int mode) {
        long moving = mStillAt - SystemClock.uptimeMillis();
        if (moving > 0) {
            mMoved = true;
            mHandler.postDelayed(mEndCalibration, moving);
            return;
        }
        boolean moved = mMoving || mMoved;
        mMoved = false;
        if (!moved) {
            mCalibrationBits |= (mode == 5) ? 4 : 1;
        }
        byte[] bits = {(byte) mCalibrationBits};
        setValue(MTGattAttributes.CALIBRATION_STATUS, bits);
        sendNotification(MTGattAttributes.CALIBRATION_STATUS, bits);
        event(mode == 3 ? 3 : mode == 5 ? 6 : 7, moved ? CALIBRATION_MOVED : 0);
    }

    /**
     * Records the swing from the current pose: still at the address, back to the top, down through
     * the impact (rotation back to 0) to the finish, held; the waist sways back and through. A
     * left-hander turns and sways the other way. The five points are address, top, the fastest turn
     * of the downswing, impact and finish.
     */
    private void record(float topRotation, float downswingMs) {
        float side = mLeftHanded ? -1 : 1;
        Calendar now = Calendar.getInstance();
        float[][] swing = SWING.clone();
        swing[2] = new float[]{downswingMs, SWING[2][1], SWING[2][2]};
        swing[3] = new float[]{Math.max(SWING[3][0], downswingMs), SWING[3][1], SWING[3][2]};
        int frames = 0;
        for (float[] phase : swing) {
            frames += (int) phase[0] / FRAME_MS;
        }
        ByteBuffer data = ByteBuffer.allocate(8 + frames * 12).order(ByteOrder.LITTLE_ENDIAN);
        data.putShort((short) now.get(Calendar.YEAR)).put((byte) (now.get(Calendar.MONTH) + 1))
                .put((byte) now.get(Calendar.DAY_OF_MONTH)).put((byte) now.get(Calendar.HOUR_OF_DAY))
                .put((byte) now.get(Calendar.MINUTE)).put((byte) now.get(Calendar.SECOND)).put((byte) (mLeftHanded ? 1 : 0));
        float rotation = 0;
        float sway = 0;
        int[] points = new int[5];
        int frame = 0;
        for (int p = 0; p < swing.length; p++) {
            int n = (int) swing[p][0] / FRAME_MS;
            float target = swing[p][1] * (swing[p][1] < 0 ? -topRotation : FINISH_ROTATION);
            for (int i = 0; i < n; i++, frame++) {
                double e = (1 - Math.cos(Math.PI * (i + 1) / n)) / 2;
                float r = (float) (rotation + (target - rotation) * e);
                float x = (float) (sway + (swing[p][2] - sway) * e);
                data.putShort((short) Math.round(side * x * 100)).putShort((short) 0).putShort((short) 0)
                        .putShort((short) Math.round(mPose[0] * 100)).putShort((short) Math.round(side * mPose[2] * 100))
                        .putShort((short) Math.round(side * r * 100));
                if (p == 2 && i == n / 2) {
                    points[2] = frame;
                }
                if (p == 2 && r >= 0 && points[3] == 0) {
                    points[3] = frame;
                }
            }
            if (p == 0 || p == 1 || p == 3) {
                points[p == 3 ? 4 : p] = frame - 1;
            }
            rotation = target;
            sway = swing[p][2];
        }
        mSwingData = data.array();
        mWaistPoints = new float[5][];
        for (int i = 0; i < 5; i++) {
            int at = 8 + points[i] * 12;
            mWaistPoints[i] = new float[]{data.getShort(at + 6) / 100f, data.getShort(at + 10) / 100f, data.getShort(at + 8) / 100f};
        }
    }

    private final Runnable mRealtime = new Runnable() {
        @Override
        public void run() {
            if (mMode == 1 && isConnected()) {
                sendNotification(MTGattAttributes.WAIST_ANGLE, waist(0, 0, mPose));
                mHandler.postDelayed(this, REALTIME_INTERVAL_MS);
            }
        }
    };

    private void event(int id, int status) {
        sendNotification(MTGattAttributes.MT_GOLF_EVENT, new byte[]{(byte) id, (byte) status});
    }

    private List<byte[]> waistChunks() {
        List<byte[]> chunks = new ArrayList<>();
        for (int i = 0; i < mWaistPoints.length; i++) {
            int last = (i == mWaistPoints.length - 1) ? MTDecoder.FLAG_LAST : 0;
            chunks.add(waist(MTDecoder.FLAG_POINT | last, i, mWaistPoints[i]));
        }
        return chunks;
    }

    private static byte[] waist(int flag, int index, float[] angles) {
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put((byte) flag).put((byte) index);
        for (float angle : angles) {
            buffer.putShort((short) Math.round(angle * 100));
        }
        return buffer.array();
    }

    /** The first chunk carries the total length; the last one has FLAG_LAST. */
    private List<byte[]> swingChunks() {
        List<byte[]> chunks = new ArrayList<>();
        int from = 0;
        do {
            boolean first = from == 0;
            int header = first ? 5 : 1;
            int to = Math.min(mSwingData.length, from + CHUNK_SIZE - header);
            int flag = (first ? MTDecoder.FLAG_HAS_LENGTH : 0) | (to == mSwingData.length ? MTDecoder.FLAG_LAST : 0);
            ByteBuffer buffer = ByteBuffer.allocate(header + to - from).order(ByteOrder.LITTLE_ENDIAN).put((byte) flag);
            if (first) {
                buffer.putInt(mSwingData.length);
            }
            chunks.add(buffer.put(Arrays.copyOfRange(mSwingData, from, to)).array());
            from = to;
        } while (from < mSwingData.length);
        return chunks;
    }

    private void startTransfer(String characteristic, List<byte[]> chunks) {
        mTransferCharacteristic = characteristic;
        mPendingChunks.clear();
        mPendingChunks.addAll(chunks);
        mHandler.postDelayed(mSendChunk, CHUNK_INTERVAL_MS);
    }

    private final Runnable mSendChunk = new Runnable() {
        @Override
        public void run() {
            if (mPendingChunks.isEmpty()) {
                return;
            }
            byte[] chunk = mPendingChunks.remove(0);
            if (mPendingChunks.isEmpty() && mTransferCharacteristic.equals(MTGattAttributes.SWING_DATA)) {
                mMeasuring = false; // handed over: the next start measures
            }
            sendNotification(mTransferCharacteristic, chunk);
            mHandler.postDelayed(this, CHUNK_INTERVAL_MS);
        }
    };
}
