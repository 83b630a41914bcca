/*
 * Maps self-timer settings to and from their JSON integer codes and tells whether a timer is
 * active. Codes 2, 5 and 10 match the delay in seconds, while 100 marks triple shooting rather
 * than a delay.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * セルフタイマ
 */
public enum SelfTimer {
    NONE(-1),   /* none */
    OFF(0),     /* off */
    ON_2SEC(2), /* 2sec */
    ON_5SEC(5), /* 5sec */
    ON_10SEC(10), /* 10sec */
    ON_TRIPLE(100); /* 三段撮影 */

    private final int mValue;

    SelfTimer(int value) {
        mValue = value;
    }

    public int jsonValue() {
        return mValue;
    }

    public static SelfTimer fromJson(int jsonValue) {
        for (SelfTimer value : values()) {
            if (jsonValue == value.mValue) {
                return value;
            }
        }
        // Unmatched codes give OFF, not NONE, so fromJson returns NONE only for -1.
        return OFF;
    }

    public boolean isOn() {
        // NONE and OFF both give false.
        return (this == ON_2SEC
                || this == ON_5SEC
                || this == ON_10SEC
                || this == ON_TRIPLE);
    }
}
