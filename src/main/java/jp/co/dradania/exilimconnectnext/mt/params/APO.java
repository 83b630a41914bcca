package jp.co.dradania.exilimconnectnext.mt.params;

/**
 * MTの自動電源OFF時間 (分). The code is the byte that the MT's auto power-off characteristic takes,
 * and the decimal entry value of the "mt_apo" list.
 */
public enum APO {
    OFF(0),
    FIFTEEN(15);    /* 15分 */

    private final int mValue;

    APO(int value) {
        mValue = value;
    }

    /**
     * Unknown codes, and -1 for an unset preference, fall back to OFF.
     */
    public static APO fromInt(int intValue) {
        for (APO value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        return OFF;    // default
    }

    public int intValue() {
        return mValue;
    }
}
