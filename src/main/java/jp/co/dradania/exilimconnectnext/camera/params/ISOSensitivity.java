package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * ISO感度リミット (ParamId.ISO_LIMIT). The code is the ISO number.
 */
public enum ISOSensitivity {
    ISO_51200(51200);

    private final int mValue;

    ISOSensitivity(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    /**
     * Unknown codes give ISO_51200.
     */
    public static ISOSensitivity fromInt(int intValue) {
        for (ISOSensitivity value : values()) {
            if (intValue == value.mValue) {
                return value;
            }
        }
        return ISO_51200;
    }
}
