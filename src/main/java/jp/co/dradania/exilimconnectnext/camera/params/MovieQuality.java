/*
 * Maps the movie-mode quality to and from its integer code, tells whether a quality needs a
 * message while capturing, and saves it to the app preferences.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

import android.content.Context;

import jp.co.dradania.exilimconnectnext.app.AppPreferences;

/**
 * 動画撮影モード時の動画画質
 */
public enum MovieQuality {
    /**
     * NONE takes code 0, so real qualities run from 1 to 8.
     */
    NONE(0),    /* none */
    FHD(1),     /* fullhd */
    STD(2),     /* std */
    HS1000(3),  /* hs1000 */
    HS480(4),   /* hs480 */
    HS240(5),   /* hs240 */
    HS120(6),   /* hs120 */
    FHD_60(7),  /* fullhd_60 */
    QUALITY_4K(8)    /* 4k */;

    private final int mValue;

    MovieQuality(int value) {
        mValue = value;
    }

    public static MovieQuality fromInt(int intValue) {
        for (MovieQuality value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        // Codes outside 0 to 8 give NONE.
        return NONE;
    }

    public int intValue() {
        return mValue;
    }

    /**
     * True only for FHD, HS240 and HS120; every other quality, including NONE, gives false.
     */
    public boolean isNeedCapturingVideoMessage() {
        return (this == FHD || this == HS240 || this == HS120);
    }

    /**
     * A separate check from the one above: only QUALITY_4K and FHD_60 give true here.
     */
    public boolean isNeedCapturingVideoMessageWhenKx1503() {
        return (this == QUALITY_4K || this == FHD_60);
    }

    public void writeToPreferences(Context context) {
        AppPreferences.setMovieQuality(context, this);
    }

}
