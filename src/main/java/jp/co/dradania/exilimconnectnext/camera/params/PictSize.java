/*
 * Maps the still-image pixel size to and from its integer code and saves the chosen size to the
 * app preferences.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

import android.content.Context;

import jp.co.dradania.exilimconnectnext.app.AppPreferences;

/**
 * 静止画画素数
 */
public enum PictSize {
    /**
     * NONE takes code 0, so the real sizes use codes 1 to 7.
     */
    NONE(0),
    SIZE_4000_3000(1),  /* size 4000x3000 (4:3) */
    SIZE_4000_2656(2),  /* size 4000x2656 (3:2) */
    SIZE_4000_2240(3),  /* size 4000x2240 (16:9) */
    SIZE_3264_2448(4),  /* size 3264x2448 (4:3) */
    SIZE_2048_1536(5),  /* size 2048x1536 (4:3) */
    SIZE_640_480(6),    /* size 640x480 (4:3) */
    /**
     * Codes are not in size order: code 7 is 2560x1920, which sits between codes 4 and 5 by
     * resolution.
     */
    SIZE_2560_1920(7)   /* size 2560x1920 (4:3) */;

    private final int mValue;

    PictSize(int value) {
        mValue = value;
    }

    public static PictSize fromInt(int intValue) {
        for (PictSize value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        // Any code outside 1 to 7, including 0, gives NONE.
        return NONE;
    }

    public int intValue() {
        return mValue;
    }

    public void writeToPreferences(Context context) {
        AppPreferences.setPictSize(context, this);
    }

}
