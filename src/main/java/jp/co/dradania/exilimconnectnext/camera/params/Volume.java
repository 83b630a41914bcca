/*
 * Maps the volume setting to and from its integer code (LOW 0, HIGH 1).
 */
package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * 音量
 */
public enum Volume {
    LOW(0),
    HIGH(1);

    private final int mValue;

    Volume(int value) {
        mValue = value;
    }

    public static Volume fromInt(int intValue) {
        for (Volume value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        // Any code other than 1 gives LOW.
        return LOW;    // default
    }

    public int intValue() {
        return mValue;
    }

}
