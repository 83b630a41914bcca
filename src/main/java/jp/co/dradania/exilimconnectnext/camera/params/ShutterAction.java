/*
 * Maps shutter actions (cancel, execute, test execute) to and from JSON integer codes, with NONE
 * at -1 for no action.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

public enum ShutterAction {
    NONE(-1),   /* none */
    CANCEL(0),     /* cancel */
    EXECUTE(1), /* execute */
    TESTEXECUTE(2) /* test execute */;

    private final int mValue;

    ShutterAction(int value) {
        mValue = value;
    }

    public int jsonValue() {
        return mValue;
    }

    public static ShutterAction fromJson(int jsonValue) {
        for (ShutterAction value : values()) {
            if (jsonValue == value.mValue) {
                return value;
            }
        }
        // Any code outside -1 to 2 gives NONE.
        return NONE;
    }
}
