/*
 * Maps the motion-shutter icon state (OFF, ON, WAIT, BLINK) to and from integer codes 0 to 3.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * モーションシャッターアイコン表示
 */
public enum MotionShutterIcon {
    OFF(0),
    ON(1),
    WAIT(2),
    BLINK(3);

    private final int mValue;

    MotionShutterIcon(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    public static MotionShutterIcon fromInt(int intValue) {
        for (MotionShutterIcon value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        // Codes outside 0 to 3 give OFF.
        return OFF;    // default
    }
}
