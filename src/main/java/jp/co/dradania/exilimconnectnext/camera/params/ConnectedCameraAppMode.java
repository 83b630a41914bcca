package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * The mode that the camera reports in its answer to connect ("mode").
 */
public enum ConnectedCameraAppMode {
    LIVE("live"),
    WEB("web"),
    PUSH("push"),
    /** Any other mode, which the app does not support. */
    UNKNOWN("unknown");

    private final String mValue;

    ConnectedCameraAppMode(String value) {
        mValue = value;
    }

    public String getString() {
        return mValue;
    }

    public static ConnectedCameraAppMode fromString(String string) {
        for (ConnectedCameraAppMode value : values()) {
            if (value.mValue.equals(string)) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
