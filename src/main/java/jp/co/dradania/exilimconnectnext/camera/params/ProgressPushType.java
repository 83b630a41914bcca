/*
 * Names the kinds of progress push (file list, thumbnail, image) with numeric codes 0 to 2.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

public enum ProgressPushType {
    FILE_LIST(0),
    THUMBNAIL(1),
    IMAGE(2)
    ;

    private final int mType;

    ProgressPushType(int value) {
        mType = value;
    }

    public int getNumber() {
        return this.mType;
    }
}
