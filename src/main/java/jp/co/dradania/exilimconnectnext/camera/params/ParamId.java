package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Parameter ids keyed by an int code; codes 0 to 32 are contiguous and NONE (-1) marks an unknown
 * id.
 */
public enum ParamId {
    NONE(-1),
    REC_MODE(0),   /* 撮影(記録)モード */
    CONT_FPS(1),   /* 連写(fps) */
    CONT_MAX(2),   /* 連写(枚) */
    CONT_PAST(3),   /* プレ連写 */
    MOVIE_QUALITY(4),   /* 動画画質 */
    PICT_SIZE(5),   /* 記録画素数 */
    APERTURE(6),   /* 絞り値 */
    SHUTTER_SPEED(7),   /* シャッタースピード */
    ISO_SENSITIVITY(8),   /* ISO感度 */
    EV_SHIFT(9),   /* 露出(EV)補正 */
    FLASH(10),   /* フラッシュ */
    ND_FILTER(11),   /* NDフィルター */
    METERING(12),   /* 測光方式 */
    SELFTIMER(13),   /* セルフタイマー */
    WB(14),   /* ホワイトバランス */
    FOLDER_NUM(15),   /* 現在のフォルダ番号 */
    BATT_LEVEL(16),   /* 電池残量 */
    INT_TIME(17),   /* インターバル時間 */
    INT_PATTERN(18),   /* インターバル枚数(パタン) */
    GOLF_LEFTY(19),   /* ゴルフ撮影(左右) */
    GOLF_GUIDE(20),   /* ゴルフガイド枠 */
    GOLF_MIRROR(21),   /* ミラー(左右) */
    GOLF_TRIM(22),   /* トリミング枠 */
    POSSIBLE_SHOTS(23),   /* 撮影可能枚数 */
    REC_TIME(24),   /* 記録時間 */
    POSSIBLE_REC_TIME(25),   /* 残りの記録可能時間 */
    AUTO_COPY_AFTER_SHOOTING(26),   /* 撮影後に自動コピー */
    MOTION_SHUTTER(27),   /* モーションシャッター */
    VIBRATION_REDUCTION(28),   /* 手振補正 */
    ISO_LIMIT(29),   /* ISO感度リミット */
    WSKY_2SAVE(30),   /* ワイド接写も別保存 */
    BITRATE(31),   /* ビットレート */
    LONGLEGS(32);   /* ロングレッグス */

    private final int mValue;

    ParamId(int value) {
        mValue = value;
    }

    /**
     * Looks up by code, not ordinal, so constants can be reordered, but a duplicated code would
     * always resolve to the first declared. Any unlisted code, e.g. 33, returns NONE.
     */
    public static ParamId fromInt(int intValue) {
        for (ParamId value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        return NONE;
    }

    public int intValue() {
        return mValue;
    }
}
