/*
 * Maps the movie image quality to and from its integer code, tells whether a real quality is set,
 * and saves it to the app preferences.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

import android.content.Context;

import jp.co.dradania.exilimconnectnext.app.AppPreferences;

/**
 * 動画画質
 */
public enum MovieImageQuality {
    /**
     * NONE uses -1 so it cannot collide with the real codes 0 and 1.
     */
    NONE(-1),    // none
    NORMAL(0),   // normal
    ECONOMY(1)   // economy
    ;
    private final int mValue;

    MovieImageQuality(int value) {
        mValue = value;
    }

    public static MovieImageQuality fromInt(int intValue) {
        for (MovieImageQuality value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        // Any unmatched code, for example 2, gives NONE.
        return NONE;
    }

    public int intValue() {
        return mValue;
    }

    /**
     * True for NORMAL and ECONOMY, false only for NONE.
     */
    public boolean isMovieImageQuality() {
        return (this == ECONOMY || this == NORMAL);
    }

    public void writeToPreferences(Context context) {
        AppPreferences.setMovieImageQuality(context, this);
    }

}
