package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Maps recording modes to and from their JSON integer codes, keeps an optional mode string for
 * each, and groups modes into families with boolean checks. Entries with a null string, such as
 * APERTURE_AE or GOLF, have no mode string to hand out. Each family check is a fixed list of
 * constants, so adding a mode means adding it to the right checks by hand.
 */
public enum RecMode {
    /**
     * NONE has code -1 and a null string, so it never matches a real code 0 to 25.
     */
    NONE(-1, null),
    PREMIUM_AUTO_PRO(0, "PAP"), // プレミアムオートプロ
    PREMIUM_AE(1, "P"), // プレミアムＡＥ
    PREMIUM_AE_MULTI(2, "P_CONT"), // プレミアムＡＥ マルチ
    APERTURE_AE(3, null), // 絞り優先AE
    APERTURE_AE_MULTI(4, null), // 絞り優先AE マルチ
    SHUTTER_SPEED_AE(5, null), // シャッタスピード優先AE
    SHUTTER_SPEED_AE_MULTI(6, null), // シャッタスピード優先AE マルチ
    MANUAL_AE(7, null), // マニュアルAE
    MANUAL_AE_MULTI(8, null), // マニュアルAE マルチ
    GOLF(9, null), // ゴルフ
    INTERVAL(10, "INTERVAL"), // インターバル
    INTELLIGENT(11, "INTELLIGENT"), // インテリジェント
    INTERVAL_AUTO(12, "INTERVAL_AUTO"), //オートインターバル
    GOLF_IB(13, "GOLF_IB"), // ゴルフインビジブル
    GOLF_IF(14, "GOLF_IF"), // ゴルフインビジブルフロント
    GOLF_IF2(15, "GOLF_IF2"), // ゴルフインビジブルフロント(2カメ)
    GOLF_OB(16, "GOLF_OB"), // ゴルフオーバーレイ
    GOLF_OF(17, "GOLF_OF"), // ゴルフオーバーレイフロント
    GOLF_OF2(18, "GOLF_OF2"), // ゴルフオーバーレイフロント(2カメ)
    GOLF_MT(19, "GOLF_MT"), // ゴルフミニトレーニング枠
    MAKEUP_HDR(20, "MAKEUP_HDR"), // HDRアートモード
    MAKEUP_VIVID(21, "MAKEUP_VIVID"), // ビビッドモード
    TIME_LAPSE(22, "TIME_LAPSE"), // タイムラプスモード
    DRAMATIC_SLOW(23, "DRAMATIC_SLOW"), // ドラマチックスロー
    PAST_CONT(24, "PAST_CONT"), // プレ連写
    BEAUTY(25, "BEAUTY") // ビューティー
    ;

    private final int mValue;
    /**
     * Null for NONE and for the entries from APERTURE_AE through GOLF, so callers may receive null
     * from recModeString().
     */
    private final String mRecModeString;

    RecMode(int value, String recMode) {
        mValue = value;
        mRecModeString = recMode;
    }

    /**
     * Codes outside -1 to 25 give NONE.
     */
    public static RecMode fromJson(int jsonValue) {
        for (RecMode value : values()) {
            if (jsonValue == value.mValue) {
                return value;
            }
        }
        return NONE;
    }

    public int jsonValue() {
        return mValue;
    }

    /**
     * Can return null, for example for MANUAL_AE or GOLF.
     */
    public String recModeString() {
        return mRecModeString;
    }

    // プレミアム/絞り優先/シャッタースピード優先/マニュアル AE マルチ
    public boolean isMulti() {
        // True for the four AE MULTI modes only; PREMIUM_AE without MULTI gives false.
        return this == PREMIUM_AE_MULTI
                || this == APERTURE_AE_MULTI
                || this == SHUTTER_SPEED_AE_MULTI
                || this == MANUAL_AE_MULTI;
    }

    /**
     * INTELLIGENT counts as an interval mode along with INTERVAL and INTERVAL_AUTO.
     */
    public boolean isInterval() {
        return this == INTERVAL
                || this == INTELLIGENT
                || this == INTERVAL_AUTO;
    }

    // ゴルフインビジブル/オーバーレイ
    public boolean isGolfBs() {
        // Covers the six invisible and overlay golf modes; plain GOLF and GOLF_MT give false.
        return this == GOLF_IB
                || this == GOLF_IF
                || this == GOLF_IF2
                || this == GOLF_OB
                || this == GOLF_OF
                || this == GOLF_OF2;
    }

    // プロシャッタで撮影するモードかどうか
    public boolean isProShooting() {
        // Only PREMIUM_AUTO_PRO and PREMIUM_AE_MULTI give true; the other multi modes do not.
        return this == PREMIUM_AUTO_PRO
                || this == PREMIUM_AE_MULTI;
    }

}
