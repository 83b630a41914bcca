/*
 * A ListPreference that also reads an entryDisplays text array from its XML attributes. It returns
 * the element at the index of the currently selected value, which gives each entry a second label.
 */
package jp.co.dradania.exilimconnectnext.golf.view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import jp.co.dradania.exilimconnectnext.R;

/**
 * 計測設定の設定項目のクラス
 */
public class MTMeasureSettingListPreference extends ListPreference {

    private CharSequence[] mEntryDisplays;

    public MTMeasureSettingListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MTMeasureSettingListPreference);
        // Stays null when the XML sets no entryDisplays; its indexes are expected to line up with
        // the entry values.
        mEntryDisplays = array.getTextArray(R.styleable.MTMeasureSettingListPreference_entryDisplays);
        array.recycle();
    }

    private int getValueIndex() {
        return findIndexOfValue(getValue());
    }

    public CharSequence getEntryDisplays() {
        int index = getValueIndex();
        // Returns null when the current value is not an entry value (index -1) or when no array
        // was read.
        return index >= 0 && mEntryDisplays != null ? mEntryDisplays[index] : null;
    }
}
