/*
 * Maps the long-legs setting to and from its integer code, reports whether it is active and saves
 * the current value to the app preferences.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

import android.content.Context;

import jp.co.dradania.exilimconnectnext.app.AppPreferences;

/**
 * ロングレッグス
 */
public enum LongLegs {
    OFF(0),
    STANDING(1),
    SITTING(2);
    private final int mValue;

    LongLegs(int value) {
        mValue = value;
    }

    public static LongLegs fromInt(int intValue) {
        for (LongLegs value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        // An unmatched code falls back to STANDING, not OFF, so fromInt(9) returns a value whose
        // isOn() is true.
        return STANDING;
    }

    public int intValue() {
        return mValue;
    }

    /**
     * SITTING and STANDING both count as on; only OFF is false.
     */
    public boolean isOn() {
        return (this == STANDING || this == SITTING);
    }

    public void writeToPreferences(Context context) {
        AppPreferences.setLongLegs(context, this);
    }

}
