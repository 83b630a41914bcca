/*
 * Maps the lefty golf-shooting setting to and from its integer code (OFF 0, ON 1) and builds it
 * from a boolean, with true giving ON.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * ゴルフ撮影(左右)
 */
public enum Lefty {
    OFF(0), /* OFF */
    ON(1);  /* ON */

    private final int mValue;

    Lefty(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    public static Lefty fromInt(int intValue) {
        for (Lefty value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        // Any unmatched code, such as 5 or -1, falls back to OFF instead of failing.
        return OFF;
    }

    public static Lefty fromBoolean(boolean booleanValue) {
        return (booleanValue) ? ON : OFF;
    }
}
