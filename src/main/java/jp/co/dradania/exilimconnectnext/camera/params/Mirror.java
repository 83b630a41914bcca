/*
 * Maps the mirror setting to and from its integer code (OFF 0, ON 1) and builds it from a boolean.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * ミラー(左右)
 */
public enum Mirror {
    OFF(0), /* OFF */
    ON(1);  /* ON */

    private final int mValue;

    Mirror(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    public static Mirror fromInt(int intValue) {
        for (Mirror value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        // Unmatched codes such as 2 or -1 all give OFF.
        return OFF;    // default
    }

    public static Mirror fromBoolean(boolean bool) {
        return (bool) ? Mirror.ON : Mirror.OFF;
    }
}
