package jp.co.dradania.exilimconnectnext.ble.mt;

import java.io.Serializable;

/**
 * One waist (pelvis) orientation sample of the MT sensor, decoded by MTDecoder.decodeWaistAngle.
 * Angles are in degrees. For the five end-of-swing points the index tells which point it is
 * (0 address, 1 top, 2 down swing, 3 impact, 4 follow); real-time samples carry 0.
 * Serializable (and not Parcelable), because BluetoothLeClient puts it into an Intent extra.
 */
public class WaistAngleData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int mPointIndex;
    private final float mForwardTilt;
    private final float mRotation;
    private final float mHorizontalTilt;

    public WaistAngleData(int pointIndex, float forwardTilt, float rotation, float horizontalTilt) {
        mPointIndex = pointIndex;
        mForwardTilt = forwardTilt;
        mRotation = rotation;
        mHorizontalTilt = horizontalTilt;
    }

    public int getPointIndex() {
        return mPointIndex;
    }

    /** Forward (front/back) tilt. */
    public float getForwardTilt() {
        return mForwardTilt;
    }

    /** Rotation around the vertical axis. */
    public float getRotation() {
        return mRotation;
    }

    /** Sideways (left/right) tilt. */
    public float getHorizontalTilt() {
        return mHorizontalTilt;
    }

    @Override
    public String toString() {
        return "(point: " + mPointIndex + ", forwardTilt: " + mForwardTilt + ", rotation: " + mRotation
                + ", horizontalTilt: " + mHorizontalTilt + ")";
    }
}
