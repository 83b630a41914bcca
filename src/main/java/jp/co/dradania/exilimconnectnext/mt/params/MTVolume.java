package jp.co.dradania.exilimconnectnext.mt.params;

/**
 * MTの音量. The code is the byte of the MT's volume level characteristic, and the decimal entry
 * value of the "mt_volume" list.
 */
public enum MTVolume {
    LOW(0),
    HIGH(1);

    private final int mValue;

    MTVolume(int value) {
        mValue = value;
    }

    /**
     * Unknown codes, and -1 for an unset preference, fall back to LOW, the 0 value.
     */
    public static MTVolume fromInt(int intValue) {
        for (MTVolume value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        return LOW;    // default
    }

    public int intValue() {
        return mValue;
    }
}
