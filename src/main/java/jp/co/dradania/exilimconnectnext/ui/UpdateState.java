/*
 * Holds a visibility flag, an enabled flag, a string and an int, and passes them between
 * components as a Parcelable Intent extra. getUpdateStateFromExtra reads a state from an Intent
 * and can remove it so it is used only once. The six-argument form falls back to a state built
 * from the given defaults. equals(UpdateState) compares all four fields and treats two null
 * strings as equal.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class UpdateState implements Parcelable {
    private boolean visibility;
    private boolean enabled;
    private String stringValue;
    private int value;

    /**
     * The read order must match writeToParcel exactly: two bytes, then the string, then the int.
     */
    protected UpdateState(Parcel in) {
        visibility = (in.readByte() != 0);
        enabled = (in.readByte() != 0);
        stringValue = in.readString();
        value = in.readInt();
    }

    UpdateState(boolean visibility, boolean enabled, String stringValue, int value) {
        this.visibility = visibility;
        this.enabled = enabled;
        this.stringValue = stringValue;
        this.value = value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as one byte, 1 or 0. Any non-zero byte reads back as true.
        dest.writeByte((byte) (visibility ? 1 : 0));
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(stringValue);
        dest.writeInt(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<UpdateState> CREATOR = new Parcelable.Creator<UpdateState>() {
        @Override
        public UpdateState createFromParcel(Parcel in) {
            return new UpdateState(in);
        }

        @Override
        public UpdateState[] newArray(int size) {
            return new UpdateState[size];
        }
    };

    /**
     * Returns null when the key is absent. The extra is removed only if it was present and remove
     * is true.
     */
    public static UpdateState getUpdateStateFromExtra(Intent intent, String key, boolean remove) {
        UpdateState us = null;
        if (intent.hasExtra(key)) {
            us = intent.getParcelableExtra(key);
            if (remove) {
                intent.removeExtra(key);
            }
        }
        return us;
    }

    public static UpdateState getUpdateStateFromExtra(Intent intent, String key,
            boolean visibility, boolean enabled, String stringValue, int value) {
        // Always removes the extra. A second call on the same Intent therefore gets a new state
        // built from the defaults.
        UpdateState us = getUpdateStateFromExtra(intent, key, true);
        if (us == null) {
            us = new UpdateState(visibility, enabled, stringValue, value);
        }
        return us;
    }

    public boolean isVisibility() {
		return visibility;
	}

	public void setVisibility(boolean visibility) {
		this.visibility = visibility;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * Takes UpdateState, not Object, so it overloads rather than overrides Object.equals. Code
	 * that calls equals(Object) still compares by identity.
	 */
	public boolean equals(UpdateState lhs) {
        if (lhs == null) {
            return false;
        }

        if ((stringValue == null) && (lhs.stringValue != null)) {
            return false;
        }

        if ((stringValue != null) && (lhs.stringValue == null)) {
            return false;
        }

        // Stays true when both strings are null.
        boolean did_check_stringValue = true;

        if ((stringValue != null) && (lhs.stringValue != null)) {
            did_check_stringValue = stringValue.equals(lhs.stringValue);
        }

        if (!did_check_stringValue) {
            return did_check_stringValue;
        }

        // The strings are already known to match here, so only the three remaining fields decide
        // the result.
        return (visibility == lhs.visibility
                && enabled == lhs.enabled
                && value == lhs.value);
    }

    @Override
    public String toString() {
        return  "visibility = " + visibility
        	    + " / enabled = " + enabled
                + " / stringValue = " + stringValue
                + " / value = " + value;
    }

}
