/*
 * Shows the measurement settings in a preference fragment that the activity places on its content
 * view. The fragment's onCreate fills the list preferences for club, gender, age, height, weight
 * and first result page from enums, number ranges and page titles. It then sets each list's
 * summary to its chosen label and the tag's summary to its text. While the fragment is resumed, a
 * shared-preference listener refreshes the summary of whichever preference changed.
 */
package jp.co.dradania.exilimconnectnext.golf.view.activity;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.MenuItem;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.golf.MTGolfConstant;

/**
 * Measureアプリの計測設定画面のActivity
 * (クラブ, 性別, 年齢, 身長, 体重, タグ, 最初に表示する結果, 計測ファイルの保存, 利き手).
 * 値はAppPreferencesのキーでそのまま保存され, 戻ったMTMeasureActivityが読み直す.
 */
public class MTMeasureSettingActivity extends PreferenceActivity {

    private static final String TAG = MTMeasureSettingActivity.class.getSimpleName();

    /** 年齢, 身長(cm), 体重(kg)の選択範囲 */
    private static final int[] AGE_RANGE = { 10, 90 };
    /**
     * Each range is {first, last}, both included; for example, 120 to 220 gives 101 height
     * entries.
     */
    private static final int[] HEIGHT_RANGE = { 120, 220 };
    private static final int[] WEIGHT_RANGE = { 30, 150 };

    /** 結果のページ (MTGolfFragmentPagerAdapterの順) */
    private static final int[] DISPLAY_TITLES = { R.string.fragment_title_rotation_speed,
            R.string.fragment_title_angle, R.string.fragment_title_movement,
            R.string.fragment_title_rhythm, R.string.fragment_title_comprehensive_evaluation };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // On recreation the fragment manager restores the saved fragment, so one is added only
        // when there is no saved state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MeasureSettingFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow closes this screen and returns to the one that opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class MeasureSettingFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_measure_setting);

            // Each club shows its setting label, and its stored value is its getValue as a string.
            MTGolfConstant.ClubType[] clubs = MTGolfConstant.ClubType.values();
            CharSequence[] entries = new CharSequence[clubs.length];
            CharSequence[] values = new CharSequence[clubs.length];
            for (int i = 0; i < clubs.length; i++) {
                entries[i] = clubs[i].getSettingItemString(getActivity());
                values[i] = String.valueOf(clubs[i].getValue());
            }
            setEntries("measure_select_club_type", entries, values);

            MTGolfConstant.Gender[] genders = MTGolfConstant.Gender.values();
            entries = new CharSequence[genders.length];
            values = new CharSequence[genders.length];
            for (int i = 0; i < genders.length; i++) {
                entries[i] = genders[i].getString(getActivity());
                values[i] = String.valueOf(genders[i].getValue());
            }
            setEntries("measure_select_gender", entries, values);

            setRange("measure_select_age", AGE_RANGE, R.string.measure_setting_age_value);
            setRange("measure_select_height", HEIGHT_RANGE, R.string.measure_setting_height_value);
            setRange("measure_select_weight", WEIGHT_RANGE, R.string.measure_setting_weight_value);

            // Stored values are page indexes in DISPLAY_TITLES order; for example, choosing the
            // angle title stores "1".
            entries = new CharSequence[DISPLAY_TITLES.length];
            values = new CharSequence[DISPLAY_TITLES.length];
            for (int i = 0; i < DISPLAY_TITLES.length; i++) {
                entries[i] = getString(DISPLAY_TITLES[i]);
                values[i] = String.valueOf(i);
            }
            setEntries("measure_select_display", entries, values);

            // The tag is a text preference that does not go through setEntries, so its summary is
            // set here on its own.
            updateSummary("measure_select_tag");
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is registered only while the fragment is resumed and is removed in
            // onPause; onCreate has already set the starting summaries.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Any key in the shared preferences can arrive here; keys with no matching list or
            // text preference on this screen are ignored by updateSummary.
            updateSummary(key);
        }

        private void setRange(String key, int[] range, int formatResId) {
            // The count includes both ends: {10, 90} gives 81 entries, "10" to "90" as values,
            // with labels built from the format string.
            int count = range[1] - range[0] + 1;
            CharSequence[] entries = new CharSequence[count];
            CharSequence[] values = new CharSequence[count];
            for (int i = 0; i < count; i++) {
                entries[i] = getString(formatResId, range[0] + i);
                values[i] = String.valueOf(range[0] + i);
            }
            setEntries(key, entries, values);
        }

        private void setEntries(String key, CharSequence[] entries, CharSequence[] values) {
            // The key must name a ListPreference in pref_measure_setting. Entries are set before
            // updateSummary so that getEntry can match the stored value against the new values.
            ListPreference list = (ListPreference) findPreference(key);
            list.setEntries(entries);
            list.setEntryValues(values);
            updateSummary(key);
        }

        private void updateSummary(String key) {
            Preference pref = findPreference(key);
            if (pref instanceof ListPreference) {
                // getEntry returns the label of the stored value, or null when it matches no entry
                // value, which clears the summary.
                pref.setSummary(((ListPreference) pref).getEntry());
            } else if (pref instanceof EditTextPreference) {
                String text = ((EditTextPreference) pref).getText();
                // A tag that is unset or empty shows the "none" string instead of a blank summary.
                pref.setSummary(text == null || text.isEmpty() ? getString(R.string.measure_setting_tag_none) : text);
            }
        }
    }
}
