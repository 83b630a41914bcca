/*
 * Maps the motion-shutter setting to and from its integer code and saves it to the app preferences
 * as a plain on/off flag.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

import android.content.Context;

import jp.co.dradania.exilimconnectnext.app.AppPreferences;

/**
 * モーションシャッター
 */
public enum MotionShutter {
    OFF(0),
    ON(1);
    private int mValue;

    MotionShutter(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    public static MotionShutter fromInt(int intValue) {
        for (MotionShutter value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        // Any unmatched code gives OFF.
        return OFF;
    }

    public static MotionShutter fromBoolean(boolean bool) {
        return bool ? ON : OFF;
    }

    public void writeToPreferences(Context context) {
        // The preference takes a boolean, not the enum, so ON is stored as true and OFF as false.
        AppPreferences.setMotionShutter(context, this == ON);
    }

}
