package jp.co.dradania.exilimconnectnext.mt.params;

/**
 * リアルタイム表示の視点. The code is the index of Box3DTool.ViewType (FRONTDIR is 0).
 */
public enum RTMode {
    GOLF_RT_F(0),    /* 正面 */
    GOLF_RT_B(1);    /* 背面 */

    private final int mValue;

    RTMode(int value) {
        mValue = value;
    }

    /**
     * Unknown codes fall back to GOLF_RT_F, the default view.
     */
    public static RTMode fromJson(int jsonValue) {
        for (RTMode value : values()) {
            if (jsonValue == value.mValue) {
                return value;
            }
        }
        return GOLF_RT_F;    // default
    }

    public int jsonValue() {
        return mValue;
    }
}
