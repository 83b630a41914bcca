/*
 * Maps the image-stabilization setting to and from its integer code and saves it to the app
 * preferences.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

import android.content.Context;

import jp.co.dradania.exilimconnectnext.app.AppPreferences;

/**
 * 手振補正
 */
public enum VibrationReduction {
    /**
     * Codes start at 1 and run from strongest to off: EXTRA 1, ON 2, OFF 3.
     */
    EXTRA(1),
    ON(2),
    OFF(3);
    private int mValue;

    VibrationReduction(int value) {
        mValue = value;
    }

    public static VibrationReduction fromInt(int intValue) {
        for (VibrationReduction value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        // Any unmatched code, including 0, gives OFF.
        return OFF;
    }

    public int intValue() {
        return mValue;
    }

    public void writeToPreferences(Context context) {
        AppPreferences.setVibrationReduction(context, this);
    }

}
