/*
 * Maps zoom speed to and from a signed JSON code, where the sign gives the direction (negative
 * wide, positive tele) and the size gives the speed.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

public enum ZoomSpeed {
    FASTWIDE(-2),
    SLOWWIDE(-1),
    STOP(0),
    SLOWTELE(1),
    FASTTELE(2);

    private final int mValue;

    ZoomSpeed(int value) {
        mValue = value;
    }

    public int jsonValue() {
        return mValue;
    }

    public static ZoomSpeed fromJson(int jsonValue) {
        for (ZoomSpeed value : values()) {
            if (jsonValue == value.mValue) {
                return value;
            }
        }
        // Unmatched codes such as 3 give STOP.
        return STOP;
    }
}
