package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Why a session or a push ended. NORMAL, CANCEL and MEMORY_FULL are the "cause" values sent to the
 * camera (disconnect, endPush); STOP_BY_CAMERA is kept on the phone only, for a push that the
 * camera stopped.
 */
public enum Cause {
    NORMAL(0),
    CANCEL(1),
    MEMORY_FULL(4),
    STOP_BY_CAMERA(-1);

    private final int mValue;

    Cause(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    /**
     * Unknown codes give NORMAL.
     */
    public static Cause fromInt(int intValue) {
        for (Cause value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        return NORMAL;
    }

    /**
     * True for every end other than a normal one.
     */
    public boolean isCanceled() {
        return this != NORMAL;
    }

    public boolean isStopByCamera() {
        return this == STOP_BY_CAMERA;
    }
}
