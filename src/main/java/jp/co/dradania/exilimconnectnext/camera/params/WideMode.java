/*
 * Maps the wide mode to and from its integer code and gives each mode a string name. NONE has code
 * -1 and no string.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * ワイドモード取得
 */
public enum WideMode {
    NONE(-1, null),         /* none */
    WHOLESKY(0, "WHOLESKY"),        /* ワイド接写(全天球) */
    TRIM(1, "TRIM"),            /* ワイド接写(トリミング) */
    PANORAMA(2, "PANORAMA"),        /* パノラマ */
    /**
     * The string is "2SPLIT", which differs from the constant name, so name() and stringValue() do
     * not match here.
     */
    TWO_SPLIT(3, "2SPLIT");   /* ２分割 */

    private final int mValue;
    private final String mString;

    WideMode(int value, String string) {
        mValue = value;
        mString = string;
    }

    public int intValue() {
        return mValue;
    }

    public String stringValue() {
        // Returns null for NONE.
        return mString;
    }

    public static WideMode fromInt(int intValue) {
        for (WideMode value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        // Codes outside -1 to 3 give NONE.
        return NONE;
    }

}
