package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * The camera API versions that the app supports, oldest first, so that compareTo orders them.
 * A version is matched by its major number: "8.1.0" is VERSION_800.
 */
public enum CameraApiVersion {
    VERSION_300(3),
    VERSION_400(4),
    VERSION_500(5),
    VERSION_600(6),
    VERSION_700(7),
    VERSION_800(8);

    private final int mMajor;

    CameraApiVersion(int major) {
        mMajor = major;
    }

    /**
     * Returns null for a version outside the supported range or a string that is no version.
     */
    public static CameraApiVersion fromString(String version) {
        if (version != null) {
            try {
                int major = Integer.parseInt(version.split("\\.")[0].trim());
                for (CameraApiVersion value : values()) {
                    if (value.mMajor == major) {
                        return value;
                    }
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
