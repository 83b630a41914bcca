/*
 * Builds the MT category settings screen. The activity only hosts CategoryMTFragment, which loads
 * pref_category_mt, sets the real-time mode and colour lists to their stored values, and enables
 * and opens the MT setup item by the sensor's connection state. The fragment calls
 * connectedMTAddress twice: in onResume to enable the item, and again on a click to get the
 * address for MTSetupActivity. A sensor that drops between those two calls leaves the click doing
 * nothing.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;

import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;

/**
 * カテゴリー設定(MT): the MT sensor's own settings (MTSetupActivity, while a sensor is connected)
 * and the real-time view's mode and colour, which AppPreferences keeps as the enums' JSON values
 * in decimal strings.
 */
public class SetupCategoryMTActivity extends PreferenceActivity {
    private static final String TAG = SetupCategoryMTActivity.class.getSimpleName();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i(TAG, "onPostCreate:");
        // replace, not add, so a fragment restored after a configuration change is swapped out
        // instead of being stacked under a second copy.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new CategoryMTFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button closes this screen and returns to the one that opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class CategoryMTFragment extends PreferenceFragment {
        private static final String TAG = CategoryMTFragment.class.getSimpleName();

        /** 「MTの設定」アイテムのキー */
        private static final String KEY_MT_SETUP = "mt_setup";

        /**
         * Kept from onCreate for connectedMTAddress, which reads the paired sensors and their
         * connection states from it.
         */
        private App mApplicationContext;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.i(TAG, "onCreate:");

            mApplicationContext = App.getApp(getActivity());
            // Must run before the findPreference calls below, which return null for keys that are
            // not loaded yet.
            addPreferencesFromResource(R.xml.pref_category_mt);

            // Both lists start at the value that AppPreferences reads, its default included.
            ListPreference rtMode = (ListPreference) findPreference(AppPreferences.KEY_GOLF_RT_MODE);
            // The list matches by string, so the enum's JSON value is set in decimal form, e.g. a
            // value of 1 selects the entry whose value is "1".
            rtMode.setValue(String.valueOf(AppPreferences.getRTMode(getActivity()).jsonValue()));
            ListPreference rtColor = (ListPreference) findPreference(AppPreferences.KEY_RT_COLOR);
            rtColor.setValue(String.valueOf(AppPreferences.getRTColor(getActivity()).jsonValue()));
        }

        @Override
        public void onResume() {
            // Runs on every return to the screen, so the item follows a sensor that connected or
            // dropped while another screen was in front.
            super.onResume();
            // MTSetupActivity reads from and writes to the sensor, so it opens only while one is
            // connected.
            findPreference(KEY_MT_SETUP).setEnabled(connectedMTAddress() != null);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen inPreferenceScreen,
                                             Preference inPreference) {
            if (KEY_MT_SETUP.equals(inPreference.getKey())) {
                String address = connectedMTAddress();
                // Null when the sensor dropped after onResume enabled the item; the click is still
                // consumed but nothing opens.
                if (address != null) {
                    Intent intent = new Intent(getActivity(), MTSetupActivity.class);
                    intent.putExtra(MTSetupActivity.EXTRA_ADDRESS, address);
                    startActivity(intent);
                }
                return true;
            }
            // Any other item, such as the two lists, gets the framework's default handling.
            return super.onPreferenceTreeClick(inPreferenceScreen, inPreference);
        }

        /**
         * The BLE address of the first paired MT sensor that is connected, or null.
         */
        private String connectedMTAddress() {
            List<String> addresses = mApplicationContext.getMTBleAddressList();
            if (addresses != null) {
                for (String address : addresses) {
                    // Sensors are checked in list order, so with two connected the first one
                    // listed is used; a null list counts as none paired.
                    if (mApplicationContext.getConnectionStateForMT(address)
                            == BluetoothLeClient.ConnectionState.CONNECTED) {
                        return address;
                    }
                }
            }
            return null;
        }
    }
}
