/*
 * Maps the movie recording-time setting to and from its integer code (0 off, 1 five seconds, 2 ten
 * seconds).
 */
package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * 動画記録時間
 */
public enum MovieRecTime {
    OFF(0),
    REC_5_SEC(1),
    REC_10_SEC(2);
    private final int mValue;

    MovieRecTime(int value) {
        mValue = value;
    }

    public static MovieRecTime fromInt(int intValue) {
        for (MovieRecTime value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        // Codes outside 0 to 2 give OFF.
        return OFF;    // default
    }

    public int intValue() {
        return mValue;
    }
}
