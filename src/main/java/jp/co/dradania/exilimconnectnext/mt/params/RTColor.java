package jp.co.dradania.exilimconnectnext.mt.params;

/**
 * リアルタイム表示のボックスの色. The code is the index of Box3DTool.BoxType (WHITEBOX is 0).
 */
public enum RTColor {
    RT_WHITE_COLOR(0),
    RT_BLACK_COLOR(1),
    RT_MULTI_COLOR(2);

    private final int mValue;

    RTColor(int value) {
        mValue = value;
    }

    /**
     * Unknown codes, and -1 for an unset preference, fall back to RT_WHITE_COLOR.
     */
    public static RTColor fromJson(int jsonValue) {
        for (RTColor value : values()) {
            if (jsonValue == value.mValue) {
                return value;
            }
        }
        return RT_WHITE_COLOR;    // default
    }

    public int jsonValue() {
        return mValue;
    }
}
