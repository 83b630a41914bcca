package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * How images reach the phone. The camera names the first five in its answer to connect ("type");
 * PROTECT marks a protect run of the look-in screen, which goes through the same tables.
 */
public enum ImagePushTransferType {
    USER_SELECT("usersel"),
    SILENT("silent"),
    DIFF("diff"),
    AUTO("auto"),
    ONE_TIME_SHARE("onetimeshare"),
    PROTECT("protect");

    private final String mValue;

    ImagePushTransferType(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }

    /**
     * The inverse of toString. Unknown strings, the empty "type" of a live or web connection and
     * null give null.
     */
    public static ImagePushTransferType fromString(String string) {
        for (ImagePushTransferType value : values()) {
            if (value.mValue.equals(string)) {
                return value;
            }
        }
        return null;
    }
}
