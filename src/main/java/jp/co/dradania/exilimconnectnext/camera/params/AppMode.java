package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * The camera's application mode ("app_mode" of getAppMode and setAppMode). NONE stands for no
 * mode, both as the mode that the phone asks for and as the camera's mode before it answered.
 */
public enum AppMode {
    NONE(null),
    LIVEVIEW("LIVEVIEW"),
    WEBSERVER("WEBSERVER"),
    IMAGEPUSH("IMAGEPUSH"),
    /** The camera waits for the phone to send the mode it wants (setAppMode). */
    REQUEST("REQUEST"),
    /** The camera is in its own menus; no connection is made. */
    FREE("FREE");

    private final String mValue;

    AppMode(String value) {
        mValue = value;
    }

    public String jsonValue() {
        return mValue;
    }

    /**
     * Unknown strings and null give NONE.
     */
    public static AppMode fromJson(String jsonValue) {
        for (AppMode value : values()) {
            if (value.mValue != null && value.mValue.equals(jsonValue)) {
                return value;
            }
        }
        return NONE;
    }
}
