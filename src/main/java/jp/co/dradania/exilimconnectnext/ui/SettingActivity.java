/*
 * Hosts the app settings screen. The activity embeds a SettingFragment that inflates one of two
 * preference XML sets, fills in version titles and opens other screens when entries are tapped.
 * The camera address arrives as the ADDRESS extra and is copied into the fragment's arguments.
 * That address decides whether the camera setup entry is enabled, which is recomputed on resume
 * and on connection broadcasts. The activity keeps the app's location monitor connected between
 * onStart and onStop and routes location-settings results to the fragment by its tag. Pairing
 * reset asks the user to pick a camera with SelectPairingCameraFragment when more than one is
 * listed, then asks for confirmation.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.MenuItem;

import java.io.File;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.golf.view.activity.LessonActivity;
import jp.co.dradania.exilimconnectnext.scene.SceneLauncher;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.PackageInfoUtil;

/**
 * 設定画面のActivity 
 */
public class SettingActivity extends PreferenceActivity {

	private static final String TAG = SettingActivity.class.getSimpleName();

    public static final String EXTRA_ADDRESS = "ADDRESS";

    /**
     * Request code 1001, used when asking the user to turn on location services. The activity
     * forwards results with this code to SettingFragment.
     */
    public static final int REQUEST_CHECK_SETTINGS = 0x3E9;

	@Override
    protected void onStart() {
        // Connects before super.onStart, and onStop disconnects, so the location monitor is
        // connected only while this screen is started.
        App theApplicationContext = App.getApp(this);
        if (theApplicationContext.getLocationMonitor() != null) {
            theApplicationContext.getLocationMonitor().connect();
        }
        super.onStart();
    }
	@Override
	protected void onPostCreate(Bundle inSavedInstaceState) {
        super.onPostCreate(inSavedInstaceState);

        // The fragment always receives a Bundle, so its getArguments() is not null. ADDRESS inside
        // it is null when there is no intent or no extra.
        Bundle theArguments = new Bundle();
        Intent theIntent = getIntent();
        if (theIntent != null) {
            theArguments.putParcelable("ADDRESS", theIntent.getParcelableExtra(EXTRA_ADDRESS));
        }
        // replace rather than add: after recreation, any restored fragment in android.R.id.content
        // is swapped out, leaving one fragment under the tag "SettingFragment" that
        // onActivityResult looks up.
        Fragment theFragment = new SettingFragment();
        theFragment.setArguments(theArguments);
        // 設定を表示するメイン領域に、SettingFragment を登録
        getFragmentManager().beginTransaction().replace(android.R.id.content, theFragment, "SettingFragment").commit();
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_j01_1);
	}

	@Override
    protected void onStop() {
        App theApplicationContext = App.getApp(this);
        if (theApplicationContext.getLocationMonitor() != null) {
            theApplicationContext.getLocationMonitor().disconnect();
        }
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The location prompt is given this activity and REQUEST_CHECK_SETTINGS, so results
            // with that code arrive here and are passed to the fragment. If the fragment is not
            // found, the default handling runs instead.
            case REQUEST_CHECK_SETTINGS:
                // 位置情報設定の結果は SettingFragment に渡す
                android.app.Fragment theFragment =
                        this.getFragmentManager().findFragmentByTag("SettingFragment");
                if (theFragment != null) {
                    theFragment.onActivityResult(requestCode, resultCode, data);
                } else {
                     super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumption;
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
            isConsumption = true;
        } else {
            isConsumption = super.onOptionsItemSelected(item);
        }
        return isConsumption;
    }

    /**
     * Preference content of the settings screen. Its state comes from the App instance and the
     * camera address passed in the arguments.
     */
    public static class SettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        private static final String TAG = SettingFragment.class.getSimpleName();

        private static final String KEY_CATEGORY_CAMERA = "category_camera";

        private static final String KEY_CATEGORY_MT = "category_mt";
        /**
         * 「カメラのセットアップ」アイテムのキー
         */
        private static final String KEY_SETUP_CAMERA = "setup_camera";
        /**
         * 「アプリについて」アイテムのキー
         */
        private static final String KEY_VSESION = "version";
        /**
         * 「バージョン情報」アイテムのキー
         */
        private static final String KEY_VSESION_INFO = "versionInfo";

        /**
         * 可能なら位置情報一覧を表示設定
         */
        private static final boolean SHOW_GEO_TAG_LIST = true;

        /**
         * 「位置情報一覧」アイテムのキー
         */
        private static final String KEY_GEO_TAG_LIST = "geo_tag_list";

        /**
         * App application context
         */
        private App mApplicationContext;

        /**
         * CameraAddressInfo address info
         */
        private CameraAddressInfo mAddressInfo;

        @Override
		public void onCreate(Bundle inSavedInstanceState) {
            super.onCreate(inSavedInstanceState);
            Log.i(TAG, "onCreate:");

            mApplicationContext = App.getApp(getActivity());

            // The two XML sets differ, so findPreference can return null for entries the chosen
            // set lacks; the version, version info and geotag lookups below check for that.
            if (mApplicationContext.isBizApp()) {
                addPreferencesFromResource(R.xml.pref_biz_setting);
            } else {
                addPreferencesFromResource(R.xml.pref_general);
            }

            Bundle arguments = getArguments();
            // Null when the activity was started without ADDRESS. Camera setup then stays
            // disabled, and null is passed on to the setup screens.
            mAddressInfo = arguments.getParcelable("ADDRESS");

            Preference version = findPreference(KEY_VSESION);
            if (version != null) {
                // The titles are built by formatting the application name and the version name
                // into string resources.
                version.setTitle(
                        String.format(getString(R.string.about_xx),
                                PackageInfoUtil.getApplicationName(getActivity())));

            }
            Preference versionInfo = findPreference(KEY_VSESION_INFO);
            if (versionInfo != null) {
                versionInfo.setTitle(String.format(getString(R.string.version_xx),
                        PackageInfoUtil.getVersionName(getActivity())));
            }

            Preference geoTagList = findPreference(KEY_GEO_TAG_LIST);
            // With SHOW_GEO_TAG_LIST set to true, this branch does not run and the geotag list
            // entry stays.
            if (geoTagList != null && !SHOW_GEO_TAG_LIST) {
                ((PreferenceCategory)findPreference("category_camera_settings")).removePreference(geoTagList);
            }

            // カメラ接続時のみ「カメラのセットアップ」が使えるようにする
            updateEnabledStateForSetupCamera();

            // The geotag switch gets this change listener only outside the golf variant.
            if (!mApplicationContext.isGolfApp()) {
                final Preference theGeotagOption = findPreference("embed_geotag");
                if (null != theGeotagOption) {
                    theGeotagOption.setOnPreferenceChangeListener(this);
                }
            }
        }

        /**
         * option value changed listener
         */
        @Override
        public boolean onPreferenceChange(Preference inPreference, Object inNewValue) {
            Log.v(TAG, "onPreferenceChange(" + inPreference + ", " + inNewValue + ")");
            // The method ends by returning true for every key, so each change is stored, including
            // the geotag switch being turned on before location settings are confirmed. If the
            // user then cancels, onActivityResult unchecks the switch.
            switch (inPreference.getKey()) {
            case "embed_geotag":
                Boolean theNewValue = (Boolean)inNewValue;
                // Turning the switch on asks the user to enable location services. The location
                // updater is started or stopped to match the new value only when a camera is
                // paired.
                if (theNewValue) {
                    if (mApplicationContext.getLocationMonitor() != null) {
                        mApplicationContext.getLocationMonitor().promptTheUserToChangeLocationSettings(this.getActivity(), REQUEST_CHECK_SETTINGS);
                    }
                }
                if (!mApplicationContext.isGolfApp()) {
                    if (mApplicationContext.hasPairingCamera()) {
                        if (theNewValue) {
                            mApplicationContext.getLocationUpdater().start();
                        } else {
                            mApplicationContext.getLocationUpdater().stop();
                        }
                    }
                }
                break;
            default:
                break;
            }
            return true;
        }

        @Override
        public void onResume() {
            // Refreshes the setup entry on resume in case the connection changed while paused. The
            // receiver is registered here and unregistered in onPause, so broadcasts update the
            // entry only while the fragment is resumed.
            super.onResume();
            updateEnabledStateForSetupCamera();
            mConnectingStatusReceiver.register(getActivity());
        }

        @Override
        public void onPause() {
            mConnectingStatusReceiver.unregister(getActivity());
            super.onPause();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case REQUEST_CHECK_SETTINGS:
                    // Only a cancel changes anything: the geotag switch is unchecked so the stored
                    // setting reflects location services staying off. OK and other result codes
                    // only log or do nothing.
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                            Log.d(TAG, "Location enabled by user");
                            break;
                        case Activity.RESULT_CANCELED:
                            Log.d(TAG, "Location not enabled, user cancelled.");
                            SwitchPreference theGeotagOption = (SwitchPreference)findPreference("embed_geotag");
                            if (null != theGeotagOption) {
                                theGeotagOption.setChecked(false);
                            }
                            break;
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }

        @Override
		public boolean onPreferenceTreeClick(PreferenceScreen inPreferenceScreen,
                                             Preference inPreference) {

            // Returns true for every key, so the tap is treated as handled here. Keys not listed
            // fall through to default and do nothing.
            switch (inPreference.getKey()) {
            case KEY_GEO_TAG_LIST:
                startActivity(new Intent(getActivity(), GeoTagListActivity.class));
                break;
            case "status_confirmation":
                // 「動作確認」
                startActivity(new Intent(getActivity(), StatusActivity.class ));
                break;
            case KEY_SETUP_CAMERA:
                // 「カメラのセットアップ」
                Intent theCameraIntent = new Intent(getActivity(), SetupCameraActivity.class);
                // mAddressInfo may be null; it is passed under the same ADDRESS key the setup
                // screens read.
                theCameraIntent.putExtra("ADDRESS", mAddressInfo);
                startActivity(theCameraIntent);
                break;
            case "clear_blesettings":
                // ペアリングのリセット
                clearBLESettings();
                break;
            case KEY_CATEGORY_CAMERA:
                // 「カテゴリー設定」(カメラ)
                Intent theCameraCategoryIntent = new Intent(getActivity(), SetupCategoryCameraActivity.class);
                theCameraCategoryIntent.putExtra("ADDRESS", mAddressInfo);
                startActivity(theCameraCategoryIntent);
                break;
            case KEY_CATEGORY_MT:
                // 「カテゴリー設定」(MT)
                Intent theIntent = new Intent(getActivity(), SetupCategoryMTActivity.class);
                startActivity(theIntent);
                break;
            case "share_by_album":
                // 「SNSへアップロード」
                // インストールされていなければ誘導
                if (SceneLauncher.isInstalled(getActivity())) {
                    startActivity(new Intent(getActivity(), AlbumSettingActivity.class ));
                } else {
                    SceneLauncher.showConfirmInstallAlert(true, getActivity(),
                            "casio_exc_top", null);
                }
                break;
            case "introduction":
                // 「はじめにお読み下さい」
                startActivity(new Intent(getActivity(), Introduction.class ));
                break;
            case "operations_guide":
                // 「操作説明動画「操作方法を確認する」」
                Intent theMTManualIntent = new Intent(getActivity(), OperationsGuideActivity.class);
                startActivity(theMTManualIntent);
                break;
            case "lesson":
                // 「セルフ・ゴルフレッスン」
                startActivity(new Intent(getActivity(), LessonActivity.class));
                break;
            case "use_policy":
                // 「本アプリのご利用について」
                startActivity(new Intent(getActivity(), UsePolicyActivity.class));
                break;
            case "privacy_policy":
                // 「プライバシーポリシー」
                Intent theIntent1 = new Intent(getActivity(),
                        PrivacyPolicyActivity.class);
                startActivity(theIntent1);
                break;
            case "license_info": {
                // 「オープンソースライセンス情報」
                Intent theIntent2 = new Intent(getActivity(),
                        LicenseInfoActivity.class);
                startActivity(theIntent2);
                break;
            }
            case "reset_settings":
                // 「設定をリセット」
                AppPreferences.reset(getActivity());
                // After AppPreferences.reset returns, a fixed Japanese message confirms the reset.
                AlertUtil.infoAlert(getActivity(), "設定をリセットしました");
                break;
            case "MediaBrowser": {
                File rootDir = Environment.getExternalStorageDirectory();
                // The folder under the external storage root is named after the variant, so the
                // golf build browses its own folder.
                String appName = mApplicationContext.isGolfApp() ? "EXILIM Connect for GOLF" : "EXILIM Connect";
                File exilimDir = new File(rootDir, appName);
                // the folder that received images go to; the list can only be read once it is there
                exilimDir.mkdirs();
                Intent theIntent3 = new Intent(getActivity(), MediaBrowserActivity.class);
                theIntent3.putExtra("PATH", exilimDir.getPath());
                startActivity(theIntent3);
                break;
                }
            default:
                break;
            }
            return true;
		}

        /** Connecting状態変更Receiver */
        private BroadcastReceiverWithFilter mConnectingStatusReceiver
                = new ConnectingStatusReceiver();

        /**
         * Branches on how many paired display names exist. With more than one, the picker is shown
         * first and then the confirmation; with one or none, the confirmation is shown directly.
         * For example, with two cameras, choosing the second row unpairs
         * getBleAddressList().get(1) once confirmed and then closes the picker. With none listed,
         * confirming finds no address and unpairs nothing.
         */
        private void clearBLESettings() {
            final List<String> theApplicationList = mApplicationContext.getBleDisplayNameList();
            if (theApplicationList.size() > 1) {
                SelectPairingCameraFragment.newInstance()
                        .setTitle(R.string.reset_pairing_with_camera)
                        .setMessage(R.string.reset_pairing_view_message)
                        .setOnItemSelectListener(
                                new SelectPairingCameraFragment.OnItemSelectListener() {
                                    @Override
                                    public void onCameraSelect(
                                            SelectPairingCameraFragment inSelf,
                                            final String inAddress) {
                                        showResetPairingAlert(new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                mApplicationContext.unpairWithCamera(inAddress);
                                                // The picker stays open until the reset is
                                                // confirmed, so cancelling the confirmation leaves
                                                // it up for another choice.
                                                inSelf.dismiss();
                                            }
                                        });
                                    }
                                })
                        .show(getActivity());
            } else {
                showResetPairingAlert(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final List<String> theAddressList
                                = mApplicationContext.getBleAddressList();
                        // Unpairs the first address, which is the only one when a single display
                        // name is listed. A null or empty list is skipped.
                        if ((theAddressList != null) && (!theAddressList.isEmpty())) {
                            String theAddress = theAddressList.get(0);
                            mApplicationContext.unpairWithCamera(theAddress);
                        }
                    }
                });
            }
        }

        /**
         * The given listener runs on the positive reset button. The cancel button's listener has
         * an empty body, so cancelling only closes the alert.
         */
        private void showResetPairingAlert(DialogInterface.OnClickListener inNegativeClick) {
            AlertDialogFragment theAlertDialogFragment = AlertDialogFragment.newInstance();
            theAlertDialogFragment.setTitle(R.string.reset_paring_title);
            theAlertDialogFragment.setMessage(R.string.reset_paring_message_android);
            theAlertDialogFragment.setPositiveButton(R.string.reset_paring);
            theAlertDialogFragment.setPositiveButtonListener(inNegativeClick);
            theAlertDialogFragment.setNegativeButton(R.string.cancel);
            theAlertDialogFragment.setNegativeButtonListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            theAlertDialogFragment.showAlert(this.getActivity());
        }

        private void clearMTBLESettings() {
            final List<String> theApplicationList = mApplicationContext.getMTBleDisplayNameList();
            showResetMTPairingAlert(new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Once confirmed, unpairs the first MT address; a null or empty list is
                    // skipped.
                    final List<String> theAddressList = mApplicationContext.getMTBleAddressList();
                    if ((theAddressList != null) && (!theAddressList.isEmpty())) {
                        String theAddress = theAddressList.get(0);
                        mApplicationContext.unpairWithMT(theAddress);
                    }
                }
            });
        }

        /**
         * Same alert as showResetPairingAlert but with the MT message; the given listener again
         * runs on the positive reset button.
         */
        private void showResetMTPairingAlert(DialogInterface.OnClickListener inNegativeClick) {
            AlertDialogFragment theAlertDialogFragment = AlertDialogFragment.newInstance();
            theAlertDialogFragment.setTitle(R.string.reset_paring_title);
            theAlertDialogFragment.setMessage(R.string.mt_reset_paring_message);
            theAlertDialogFragment.setPositiveButton(R.string.reset_paring);
            theAlertDialogFragment.setPositiveButtonListener(inNegativeClick);
            theAlertDialogFragment.setNegativeButton(R.string.cancel);
            theAlertDialogFragment.setNegativeButtonListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            theAlertDialogFragment.showAlert(this.getActivity());
        }

        /**
         * The entry is enabled only when all of these hold: an address was passed, App maps it to
         * a CameraManager, that camera is connecting, its app mode is free, Wi-Fi is connected and
         * it has a camera setup menu. If any one fails, for example Wi-Fi drops, the entry is
         * greyed out.
         */
        private void updateEnabledStateForSetupCamera() {

            CameraManager cameraManager = (mAddressInfo != null)
                    ? mApplicationContext.cameraManagerFromAddress(mAddressInfo) : null;

            //  「カメラのセットアップ」
            Preference setupCamera = findPreference(KEY_SETUP_CAMERA);
            if (setupCamera != null) {
                boolean enabled = cameraManager != null && (cameraManager.isConnecting() && cameraManager.isAppModeFree() && mApplicationContext.isWiFiConnected() && cameraManager.hasCameraSetupMenu());
                setupCamera.setEnabled(enabled);
            }
        }

        /**
         * ConnectingStatusReceiver
         */
        private class ConnectingStatusReceiver extends BroadcastReceiverWithFilter {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Every received broadcast simply recomputes the setup entry, whichever action it
                // carries.
                updateEnabledStateForSetupCamera();
            }

            @Override
            public IntentFilter filter() {
                // Covers camera resolve and loss, network state changes, connection status changes
                // and commands from the camera. Any of these can change a condition checked in
                // updateEnabledStateForSetupCamera.
                return filterWithActions("CAMERA_RESOLVED", "CAMERA_LOST",
                        "jp.co.dradania.exilimconnect.servic.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED",
                        "CONNECTION_STATUS_CHANGED", "COMMAND_FROM_CAMERA");
            }
        }
    }
}
