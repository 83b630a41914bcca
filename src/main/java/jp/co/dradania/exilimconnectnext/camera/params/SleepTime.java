/*
 * Maps the sleep-time setting to and from its integer code, which is the time in seconds: 300 is 5
 * minutes and 600 is 10 minutes.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

public enum SleepTime {
    OFF(0),
    TIME_5MIN(300),          /* 5分 */
    TIME_10MIN(600);          /* 10分 */

    private final int mValue;

    SleepTime(int value) {
        mValue = value;
    }

    public static SleepTime fromInt(int intValue) {
        for (SleepTime value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        // Codes that are not exactly 0, 300 or 600, such as 301, give OFF.
        return OFF;    // default
    }

    public int intValue() {
        return mValue;
    }
}
