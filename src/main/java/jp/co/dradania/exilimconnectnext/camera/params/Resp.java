/*
 * Maps server response codes to and from enum values and tests for success. Zero means success and
 * one means in progress; every negative code names a distinct error.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * サーバーレスポンス結果
 */
public enum Resp {
    SUCCESS(0),
    IN_PROGRESS(1),
    ALREADY_CONNECTED(-1),
    LIVE_PUSH_MODE_ERROR(-2),
    STILL_MOVIE_MODE_ERROR(-3),
    NO_CAPACITY(-4),
    OVERFLOW(-5),
    NO_CONTENT(-6),
    FORBIDDEN(-7),
    BAD_REQUEST(-8),
    NOT_FOUND(-9),
    NOT_ALLOWED(-10),
    REQUEST_TIMEOUT(-11),
    INTERNAL_ERROR(-12),
    INV_PARAM(-13),
    NOT_SUPPORT(-14),
    TIMING_OVER(-15),
    SETPARAM_CB_TMOUT(-16),
    STANDBY_CB_TMOUT(-17),
    HALF_CB_TMOUT(-18),
    NOT_STANDBY(-19),
    COMMAND_NOT_ALLOWED(-20),   /* 該当コマンドが実行できない */
    DISCONNECTED(-21)   /* カメラ切断後等 */
    ;

    private final int mValue;

    Resp(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    public static Resp fromInt(int intValue) {
        for (Resp value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        // An unknown code, such as 2 or -99, counts as INTERNAL_ERROR, so an unrecognized reply is
        // treated as a failure.
        return INTERNAL_ERROR;
    }

    /**
     * Returns 0, the raw SUCCESS code, for callers that compare integers.
     */
    public static int success() {
        return SUCCESS.intValue();
    }

    public boolean isSuccess() {
        // IN_PROGRESS gives false even though it is not an error.
        return (this == SUCCESS);
    }

}
