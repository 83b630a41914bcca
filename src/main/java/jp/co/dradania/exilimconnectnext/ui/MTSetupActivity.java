/*
 * Shows a settings screen for one MT device, identified by the ADDRESS extra that the activity
 * copies into SetupMTFragment's arguments. On resume, the fragment registers for local broadcasts
 * and asks App to read APO, volume, battery and version. MTReceiver turns each reply into icons,
 * summaries and stored AppPreferences values. User changes to the volume and APO lists reach
 * onSharedPreferenceChanged, which writes them back to the device. The activity also re-checks BLE
 * state on connection broadcasts and, unless a golf-mode MT is connected, shows an error and
 * returns to MainActivity.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.mt.params.APO;
import jp.co.dradania.exilimconnectnext.mt.params.MTVolume;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

public class MTSetupActivity extends PreferenceActivity {
    private static final String TAG = MTSetupActivity.class.getSimpleName();

    /**
     * Assigned in onResume before the BLE receiver is registered, so checkedConnectMT finds it set
     * when a broadcast arrives.
     */
    private App mApp;

    /** Intent data ADDRESS */
    public static final String EXTRA_ADDRESS = "ADDRESS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the fragment here, with the address in its argument bundle for
     * SetupMTFragment.onCreate to read. If the intent is null, the bundle stays empty and the
     * fragment's address becomes null. replace() swaps out any fragment already in the content
     * view, so a re-created activity shows a single fresh copy.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i(TAG, "onPostCreate:");

        Bundle args = new Bundle();
        Intent intent = this.getIntent();
        if (intent != null) {
            args.putString(EXTRA_ADDRESS, intent.getStringExtra(EXTRA_ADDRESS));
        }

        Fragment fragment = new SetupMTFragment();
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow just finishes this screen, and any other item falls through to the default
        // handling.
        if (id == android.R.id.home) {
            finish(); // 画面終了
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * setting for activity life cycle.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume:");

        // Application Initialize
        mApp = App.getApp(this);

        // Sent on every resume, so each return to this screen counts as a new view.
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_m03_1);

        // Paired with the unregister in onPause, so connection changes are acted on only while the
        // screen is in the foreground.
        mBleStatusReceiver.register(this);
    }

    /**
     * setting for activity life cycle.
     */
    @Override
    protected void onPause() {
        Log.i(TAG, "onPause:");
        // Unregistered before super.onPause, so no broadcast reaches checkedConnectMT once the
        // screen is leaving the foreground.
        mBleStatusReceiver.unregister(this);
        super.onPause();
    }



    private void returnToTopForEnterForeground(final App _mApp) {
        final int DIALOG_TAG = 0;
        final int DIALOG_TITLE = R.string.network_error;
        final int DIALOG_STR = R.string.network_error_message;
        final int RIGHTDIALOG_STR = R.string.ok;
        // The dialog has a single OK button, and its listener runs finishActivityToTop, so
        // dismissing the error always leaves this screen.
        AlertUtil.showAlert(this, DIALOG_TAG, DIALOG_TITLE, DIALOG_STR, RIGHTDIALOG_STR, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishActivityToTop();
            }
        });
    }

    private void finishActivityToTop() {
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes the activities above an existing MainActivity in the task instead of
        // stacking another copy on top. finish() closes this screen either way.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(i);
        this.finish();
    }

    /**
     * BLE接続状態などによって画面の制御を行う.
     */
    private void checkedConnectMT() {
        // The screen stays open only when isGolfApp() is true and at least one address reports
        // CONNECTED. An empty address list or a non-golf app falls through to the dialog. Example:
        // with two addresses, the first DISCONNECTED and the second CONNECTED, the loop returns at
        // the second and no dialog appears.
        if (mApp.isGolfApp()) {
            for (String address : mApp.getMTBleAddressList()) {
                if (mApp.getConnectionStateForMT(address) == BluetoothLeClient.ConnectionState.CONNECTED) {
                    return;
                }
            }
        }
        returnToTopForEnterForeground(mApp);
    }

    /**
     * Connect, disconnect and cancel broadcasts are all handled the same way: none is interpreted
     * on its own, and checkedConnectMT decides from the connection state at that moment.
     */
    private class BleStatusReceiver extends BroadcastReceiverWithFilter {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkedConnectMT();
        }

        @Override
        public IntentFilter filter() {
            return filterWithActions(
                    "jp.co.dradania.exilimconnect.ble.ACTION_GATT_DISCONNECTED",
                    "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD",
                    "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_NO_SSID_AND_PASSWORD",
                    "jp.co.dradania.exilimconnect.app.BluetoothLeClient.SERVICE_CONNECTED",
                    "jp.co.dradania.exilimconnect.app.BluetoothLeClient.SERVICE_DISCONNECTED",
                    "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DEVICE_CONNECTED",
                    "jp.co.dradania.exilimconnect.app.BluetoothLeClient.CANCEL_CONNECT"
            );
        }
    }

    private BroadcastReceiverWithFilter mBleStatusReceiver = new BleStatusReceiver();

    /**
     * Kept static so the framework can re-create the fragment on its own and restore its argument
     * bundle.
     */
    public static class SetupMTFragment extends PreferenceFragment {
        private static final String TAG = SetupMTFragment.class.getSimpleName();

        /**
         * Created in onCreate, then registered in onResume and unregistered in onPause, so MT
         * replies update the screen only while it is visible.
         */
        private BroadcastReceiver mMTReceiver;

        private App mApplicationContext;
        /**
         * The target of every read and write below. It is null when the activity received no
         * ADDRESS extra.
         */
        private String mAddress;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.i(TAG, "onCreate:");

            mApplicationContext = App.getApp(getActivity());

            mMTReceiver = new MTReceiver(getActivity());

            Bundle args = getArguments();
            // The arguments are the bundle filled by MTSetupActivity.onPostCreate.
            mAddress = args.getString(MTSetupActivity.EXTRA_ADDRESS);

            addPreferencesFromResource(R.xml.pref_setup_mt);

            SwitchPreference apoEnable = (SwitchPreference) findPreference("mt_switch_apo");
            if (apoEnable != null) {
                apoEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        ListPreference apoList = (ListPreference) findPreference("mt_apo");
                        if ((Boolean) newValue) {
                            apoList.setEnabled(true);
                            setAPO(APO.fromInt(APO.FIFTEEN.intValue()));
                        } else {
                            apoList.setEnabled(false);
                            setAPO(APO.fromInt(APO.OFF.intValue()));
                            AppPreferences.setMTAPO(APO.OFF, getActivity());
                        }
                        return true;
                    }
                });
            }

            ListPreference apoListPreference = (ListPreference) findPreference("mt_apo");
            // The first switch and list state come from the stored APO value. The device's own
            // value arrives later through MTReceiver and replaces it.
            if (AppPreferences.getMTAPO(getActivity()).intValue() == APO.OFF.intValue()) {
                apoEnable.setChecked(false);
                apoListPreference.setEnabled(false);
            } else {
                apoEnable.setChecked(true);
                apoListPreference.setEnabled(true);
            }

            ListPreference volList = (ListPreference) findPreference("mt_volume");
            // getEntry is null when the stored value matches no entry, and then the summary from
            // the XML stays.
            if (volList.getEntry() != null) {
                volList.setSummary(volList.getEntry());
            }
            if (apoListPreference.getEntry() != null) {
                apoListPreference.setSummary(apoListPreference.getEntry());
            }
        }


        @Override
        public void onResume() {
            super.onResume();

            // Registered on every resume and removed in onPause, so list edits reach the device
            // only while this screen is shown.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(mOnPreferenceChangeListener);

            IntentFilter intentFilter = new IntentFilter(
                    "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_BATTERY_LEVEL");
            intentFilter.addAction("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_VERSION");
            intentFilter.addAction("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_APO");
            intentFilter.addAction("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_VOLUME_LEVEL");
            // Registration comes before the reads below, so their replies cannot arrive before the
            // receiver is listening.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMTReceiver, intentFilter);

            // The same delay goes to all four reads. Because they run on every resume, coming back
            // to the screen refreshes every value.
            long delay = 500;

            // initial reading methods
            mApplicationContext.readAPO(mAddress, delay);
            mApplicationContext.readVolumeLevel(mAddress, delay);
            mApplicationContext.readBatteryLevel(mAddress, delay);
            mApplicationContext.readMTVersion(mAddress, delay);

        }

        /**
         * setting for activity life cycle.
         */
        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(mOnPreferenceChangeListener);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMTReceiver);
        }

        /**
         * Called for any key in the shared preferences, but only mt_volume and mt_apo are handled.
         * For those, the summary is refreshed from the list, then the value is read back through
         * AppPreferences and written to the device.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener mOnPreferenceChangeListener =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                        if (key.equals("mt_volume")) {
                            ListPreference connectionPref = (ListPreference) findPreference(key);
                            setSummary(connectionPref);
                            setVolume(AppPreferences.getMTVolume(getActivity()));
                        } else if (key.equals("mt_apo")) {
                            ListPreference connectionPref = (ListPreference) findPreference(key);
                            setSummary(connectionPref);
                            setAPO(AppPreferences.getMTAPO(getActivity()));
                        }
                    }
                };

        /**
         * Volume and APO writes both pass 200 to App, unlike the 500 used for the reads.
         */
        private void setVolume(MTVolume _volume) {
            mApplicationContext.writeVolumeLevel(mAddress, _volume, 200);
        }

        private void setAPO(APO _apo) {
            mApplicationContext.writeAPO(mAddress, _apo, 200);
        }

        /**
         * Skips null, keyless and non-list preferences. Otherwise it shows the label of the
         * current selection, which is null when the value matches no entry.
         */
        private void setSummary(Preference pref) {
            if (pref == null || pref.hasKey() == false || pref instanceof ListPreference == false) {
                return;
            }
            ListPreference listPref = (ListPreference) pref;
            listPref.setSummary(listPref.getEntry());
        }

        private class MTReceiver extends BroadcastReceiver {

            /**
             * Captured when the fragment is created, and used as the context for the
             * AppPreferences writes.
             */
            Activity mAct;

            public MTReceiver(Activity act) {
                mAct = act;
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                final int ACTION_DID_RECEIVE_MT_BATTERY_LEVEL = 0;
                final int ACTION_DID_RECEIVE_MT_VERSION = 1;
                final int ACTION_DID_RECEIVE_MT_APO = 2;
                final int ACTION_DID_RECEIVE_MT_VOLUME_LEVEL = 3;
                // The action string is first turned into a small code. An action not listed leaves
                // -1, which lands in the default branch and is logged.
                int actionType = -1;
                switch (action) {
                    case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_BATTERY_LEVEL":
                        actionType = ACTION_DID_RECEIVE_MT_BATTERY_LEVEL;
                        break;
                    case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_VERSION":
                        actionType = ACTION_DID_RECEIVE_MT_VERSION;
                        break;
                    case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_APO":
                        actionType = ACTION_DID_RECEIVE_MT_APO;
                        break;
                    case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_VOLUME_LEVEL":
                        actionType = ACTION_DID_RECEIVE_MT_VOLUME_LEVEL;
                        break;
                }

                switch (actionType) {
                    case ACTION_DID_RECEIVE_MT_BATTERY_LEVEL: {
                        byte[] battery = intent.getByteArrayExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.BATTERY_LEVEL");
                        ByteBuffer byteBuf = ByteBuffer.wrap(battery);
                        byteBuf.order(ByteOrder.LITTLE_ENDIAN);
                        // Only the first byte is used. Masking with 0xff gives 0–255 instead of a
                        // signed value, so byte 0xC8 reads as 200 rather than -56. Little-endian
                        // order makes no difference for a single byte.
                        int buffInt = byteBuf.get() & 0xff;
                        Log.d(TAG, "ACTION_DID_RECEIVE_MT_BATTERY_LEVEL:" + buffInt);
                        Preference battPref = findPreference("mt_battery");
                        // The ranges are up to 25, 26–50, 51–75 and above 75, each with its own
                        // icon. For example, a reading of 60 selects ico_remote_battery7.
                        if (buffInt <= 25) {
                            battPref.setIcon(R.drawable.ico_remote_battery4);
                        } else if (buffInt > 25 && buffInt <= 50) {
                            battPref.setIcon(R.drawable.ico_remote_battery3);
                        } else if (buffInt > 50 && buffInt <= 75) {
                            battPref.setIcon(R.drawable.ico_remote_battery7);
                        } else {
                            battPref.setIcon(R.drawable.ico_remote_battery6);
                        }
                    }
                    break;
                    case ACTION_DID_RECEIVE_MT_VERSION: {
                        byte[] VersionBytes = intent.getByteArrayExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.EXTRA_MT_VERSION");
                        // Decoded with the platform default charset, which is UTF-8 on Android,
                        // and shown as the summary as is.
                        String MTVersion = new String(VersionBytes);
                        Log.d(TAG, "ACTION_DID_RECEIVE_MT_VERSION:" + MTVersion);
                        Preference versionPref = findPreference("mt_version");
                        versionPref.setSummary(MTVersion);
                    }
                    break;
                    case ACTION_DID_RECEIVE_MT_APO: {
                        byte[] data = intent.getByteArrayExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.EXTRA_MT_APO");
                        ByteBuffer byteBuf = ByteBuffer.wrap(data);
                        byteBuf.order(ByteOrder.LITTLE_ENDIAN);
                        int buffInt = byteBuf.get() & 0xff;

                        SwitchPreference apoEnable = (SwitchPreference) findPreference("mt_switch_apo");
                        ListPreference apoListPreference = (ListPreference) findPreference("mt_apo");
                        // If either preference is missing from the screen, the reply is dropped
                        // without changing stored state.
                        if (apoEnable == null || apoListPreference == null) {
                            break;
                        }

                        // OFF unchecks the switch, disables the list and stores OFF. Any other
                        // value checks and enables them and stores that value. The summary then
                        // becomes the label whose entry value equals the byte in decimal; for
                        // instance byte 30 would match an entry value "30".
                        if (APO.fromInt(buffInt).equals(APO.OFF)) {
                            apoEnable.setChecked(false);
                            apoListPreference.setEnabled(false);
                            AppPreferences.setMTAPO(APO.OFF, mAct);
                        } else {
                            apoEnable.setChecked(true);
                            apoListPreference.setEnabled(true);
                            AppPreferences.setMTAPO(APO.fromInt(buffInt), mAct);

                            // If no entry value matches, the summary keeps its previous text.
                            CharSequence[] entryValues = apoListPreference.getEntryValues();
                            CharSequence[] entrys = apoListPreference.getEntries();
                            if (entryValues != null) {
                                for (int i = 0; i < entryValues.length; i++) {
                                    if (entryValues[i].toString().equals(String.valueOf(buffInt))) {
                                        Log.d(TAG, "ACTION_DID_RECEIVE_MT_APO:" + buffInt);
                                        apoListPreference.setSummary(entrys[i]);
                                    }
                                }
                            }
                        }
                    }
                    break;
                    case ACTION_DID_RECEIVE_MT_VOLUME_LEVEL: {
                        byte[] data = intent.getByteArrayExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.EXTRA_MT_VOLUME_LEVEL");
                        ByteBuffer byteBuf = ByteBuffer.wrap(data);
                        byteBuf.order(ByteOrder.LITTLE_ENDIAN);
                        int buffInt = byteBuf.get() & 0xff;
                        // The received value is stored first. The loop below then labels the
                        // summary straight from the byte, so the label follows the device even if
                        // the list's own value has not changed.
                        AppPreferences.setMTVolume(MTVolume.fromInt(buffInt), mAct);

                        Preference pref = findPreference("mt_volume");
                        if (pref != null) {
                            setSummary(pref);
                        }

                        ListPreference listPreference = (ListPreference) pref;
                        CharSequence[] entryValues = listPreference.getEntryValues();
                        CharSequence[] entrys = listPreference.getEntries();

                        if (entryValues == null) {
                            break;
                        }

                        for (int i = 0; i < entryValues.length; i++) {
                            if (entryValues[i].toString().equals(String.valueOf(buffInt))) {
                                Log.d(TAG, "ACTION_DID_RECEIVE_MT_VOLUME_LEVEL:" + buffInt);
                                listPreference.setSummary(entrys[i]);
                            }
                        }
                    }
                    break;
                    default:
                        // Reached only for actions not mapped above, which still fall through here
                        // with -1.
                        Log.w(TAG, "Unknown action: \"" + action + "\"");
                        break;
                }
            }

        }

    }

}
