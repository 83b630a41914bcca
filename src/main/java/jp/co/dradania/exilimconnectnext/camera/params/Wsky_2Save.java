/*
 * Maps the option that also saves wide close-up shots separately to and from its integer code and
 * a boolean, and saves it to the app preferences.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

import android.content.Context;

import jp.co.dradania.exilimconnectnext.app.AppPreferences;

/**
 * ワイド接写別保存
 */
public enum Wsky_2Save {
    OFF(0), /* OFF */
    ON(1);  /* ON */

    private int mValue;

    Wsky_2Save(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    public boolean boolValue() {
        // The inverse of fromBoolean: ON gives true and OFF gives false.
        return (this == ON);
    }

    public static Wsky_2Save fromInt(int intValue) {
        for (Wsky_2Save value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        // Codes other than 0 and 1 give OFF.
        return OFF;    // default
    }

    public static Wsky_2Save fromBoolean(boolean bool) {
        return (bool) ? ON : OFF;
    }

    public void writeToPreferences(Context context) {
        // Saves the enum itself, not the boolean from boolValue().
        AppPreferences.setWsky2Save(context, this);
    }
}
