/*
 * Maps the transfer-size limit to and from its integer code and saves it to the app preferences.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

import android.content.Context;

import jp.co.dradania.exilimconnectnext.app.AppPreferences;

/**
 * 転送サイズ
 */
public enum TransferSize {
    OFF(0),
    SIZE_1MB(1),
    /**
     * Each code equals the size in megabytes, so there is no code 2.
     */
    SIZE_3MB(3);
    private final int mValue;

    TransferSize(int value) {
        mValue = value;
    }

    public static TransferSize fromInt(int intValue) {
        for (TransferSize value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        // Unmatched codes, including 2, give OFF.
        return OFF;    // default
    }

    public int intValue() {
        return mValue;
    }

    public void writeToPreferences(Context context) {
        AppPreferences.setTransferSize(context, this);
    }
}
