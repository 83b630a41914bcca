package jp.co.dradania.exilimconnectnext.camera.params;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file on the camera, as getList and getPushList describe it ("name", "mtime", "ctime",
 * "size", "type", "attr", "orientation"). Bit 0 of attr is the read-only (protect) flag.
 */
public class ImageFileInfo {
    private static final int ATTR_READ_ONLY = 0x01;

    private final String mName;
    private final String mMTime;
    private final String mCTime;
    private final long mSize;
    private final int mType;
    private int mAttr;
    private final int mOrientation;

    public ImageFileInfo(JSONObject json) {
        mName = json.optString("name", null);
        mMTime = json.optString("mtime", null);
        mCTime = json.optString("ctime", null);
        mSize = json.optLong("size");
        mType = json.optInt("type");
        mAttr = json.optInt("attr");
        mOrientation = json.optInt("orientation", 1);
    }

    /**
     * A file known only by its name, such as a name from a push list.
     */
    public ImageFileInfo(String name) {
        this(jsonWithName(name));
    }

    private static JSONObject jsonWithName(String name) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
        } catch (JSONException e) {
            // put fails only for a non-finite number
        }
        return json;
    }

    public String getName() {
        return mName;
    }

    public String getMTime() {
        return mMTime;
    }

    public String getCTime() {
        return mCTime;
    }

    public long getSize() {
        return mSize;
    }

    public int getType() {
        return mType;
    }

    public int getAttr() {
        return mAttr;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public boolean isReadOnly() {
        return (mAttr & ATTR_READ_ONLY) != 0;
    }

    public void setIsReadOnly(boolean readOnly) {
        mAttr = readOnly ? (mAttr | ATTR_READ_ONLY) : (mAttr & ~ATTR_READ_ONLY);
    }

    @Override
    public String toString() {
        return mName + " attr=" + mAttr;
    }
}
