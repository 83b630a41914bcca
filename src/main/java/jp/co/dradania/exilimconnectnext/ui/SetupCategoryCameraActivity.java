package jp.co.dradania.exilimconnectnext.ui;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.MenuItem;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.camera.params.ISOSensitivity;

/**
 * カテゴリー設定(カメラ): the camera settings that the app keeps in AppPreferences ("[Setting]"
 * keys and the camera volume) for the camera manager to apply. Each list stores its enum's int
 * code as a decimal string, the form that AppPreferences reads back.
 */
public class SetupCategoryCameraActivity extends PreferenceActivity {
    private static final String TAG = SetupCategoryCameraActivity.class.getSimpleName();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i(TAG, "onPostCreate:");
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new CategoryCameraFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class CategoryCameraFragment extends PreferenceFragment {
        private static final String TAG = CategoryCameraFragment.class.getSimpleName();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.i(TAG, "onCreate:");

            // The other lists take their defaults from the XML, which match AppPreferences'.
            addPreferencesFromResource(R.xml.pref_category_camera);

            // The ISO limit list holds every ISOSensitivity, shown by name ("ISO_51200" as
            // "ISO 51200"), and starts at the value that AppPreferences reads.
            ListPreference isoLimit = (ListPreference) findPreference(AppPreferences.KEY_ISO_SENSITIVITY_LIMIT);
            ISOSensitivity[] values = ISOSensitivity.values();
            CharSequence[] entries = new CharSequence[values.length];
            CharSequence[] entryValues = new CharSequence[values.length];
            for (int i = 0; i < values.length; i++) {
                entries[i] = values[i].name().replace('_', ' ');
                entryValues[i] = String.valueOf(values[i].intValue());
            }
            isoLimit.setEntries(entries);
            isoLimit.setEntryValues(entryValues);
            isoLimit.setValue(String.valueOf(
                    AppPreferences.getISOSensitivityLimit(getActivity()).intValue()));
        }
    }
}
