/*
 * Maps the camera's code for the auto-copy-after-shooting parameter to an enum whose only constant
 * is MANUAL, code 0.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * 撮影後に自動コピー (ParamId.AUTO_COPY_AFTER_SHOOTING).
 */
public enum AutoCopyAfterShooting {
    MANUAL(0);

    private final int mValue;

    AutoCopyAfterShooting(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    /**
     * Unknown codes give MANUAL.
     */
    public static AutoCopyAfterShooting fromInt(int intValue) {
        for (AutoCopyAfterShooting value : values()) {
            // With MANUAL the only constant, every code, 0 or any other, yields MANUAL.
            if (intValue == value.mValue) {
                return value;
            }
        }
        return MANUAL;
    }
}
