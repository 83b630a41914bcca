/*
 * Maps the trimming-frame setting to and from its integer code (OFF 0, ON 1) and builds it from a
 * boolean.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * トリミング枠
 */
public enum Trim {
    OFF(0), /* OFF */
    ON(1);  /* ON */

    private final int mValue;

    Trim(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    public static Trim fromInt(int intValue) {
        for (Trim value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        // Codes other than 0 and 1 give OFF.
        return OFF;    // default
    }

    public static Trim fromBoolean(boolean b) {
        return (b) ? ON : OFF;
    }
}
