/*
 * Lists three app variants, each tied to a package-name string; fromString maps a string back to
 * its variant, falls back to NORMAL when nothing matches, and needs a non-null argument.
 */
package jp.co.dradania.exilimconnectnext.app;

public enum AppType {
    NORMAL("jp.co.dradania.exilimconnect"),
    GOLF("jp.co.dradania.exilimconnectforgolf"),
    BIZ("jp.co.dradania.exilimconnectforbiz");

    private final String mString;

    AppType(String str) {
        mString = str;
    }

    public static AppType fromString(String str) {
        for (AppType type : AppType.values()) {
            if (str.equals(type.getString())) return type;
        }
        return NORMAL;
    }

    public String getString() {
        return mString;
    }
}
