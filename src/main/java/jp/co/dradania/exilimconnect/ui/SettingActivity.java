/*
 * A settings screen for the app: the activity hosts a static preference fragment that it swaps in
 * after creation. onCreate stores the application object in a static field. The fragment and the
 * static pairing-reset dialog both read that field, so it must be set before either runs. The
 * fragment loads the general preferences and puts the app name and version into two titles. It
 * enables the camera setup entry from the current connection state and sends taps, by preference
 * key, to other screens, the pairing-reset dialog or a preferences reset. Turning the geotag
 * switch on or off starts or stops location updates when a camera is paired.
 */
package jp.co.dradania.exilimconnect.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.app.AppPreferences;
import jp.co.dradania.exilimconnect.app.RemoteApp;
import jp.co.dradania.exilimconnect.util.PackageInfoUtil;

public class SettingActivity extends PreferenceActivity {
	private final static String TAG = SettingActivity.class.getSimpleName();
	/**
	 * Static so the static fragment and the static dialog method can reach the application; each
	 * new activity instance sets it again in onCreate.
	 */
	private static RemoteApp mApplicationContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate because a fragment restored after recreation is created
		// during super.onCreate, and its onCreate reads this field.
		mApplicationContext = (RemoteApp) getApplicationContext();
		super.onCreate(savedInstanceState);
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i(TAG,"onPostCreate:");
        // replace rather than add, so a fragment restored from saved state is swapped for a fresh
        // one instead of being stacked under it.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new ApplicationPreferenceFragment())
                .commit();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = true;
        switch (item.getItemId()) {
            // The action bar's up button simply closes the screen, the same as back.
            case android.R.id.home:
            	finish();
                ret = true;
                break;
            default:
            	ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
    
    @Override
    public void onBackPressed(){
    	// Back always finishes the activity directly and skips the default back handling.
    	finish();
    }
    
	/**
	 * ペアリングリセット確認アラートを表示
	 * @param inContext コンテキスト
	 */
	private static void showResetBlePairingAlert(final Context inContext) {
		// The confirm button does the reset; the cancel button only closes the dialog.
		new AlertDialog.Builder(inContext)
		.setTitle(R.string.reset_paring_title)
		.setMessage(R.string.reset_paring_message_android)
		.setPositiveButton(inContext.getString(R.string.reset_paring), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Stops the connection to the peripheral, then turns off automatic sorting into
				// the scene album.
				mApplicationContext.stopConnectToPeripheral(true);
				AppPreferences.setAutoSortingToSceneAlbumID(false, mApplicationContext);
                // Location updates are stopped only when one-time share is supported and geotag
                // embedding is currently on.
                if(mApplicationContext.isSupportOneTimeShareApp() && AppPreferences.getEmbedGeoTag(inContext)) {
			    	mApplicationContext.getLocationUpdater().stop();
                }
			}
		})
		.setNegativeButton(inContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.show();
	}
    
    public static class ApplicationPreferenceFragment extends  PreferenceFragment 
    implements Preference.OnPreferenceChangeListener{
        private static final String TAG = ApplicationPreferenceFragment.class.getSimpleName();
        /**
         * These keys must match the keys in pref_general; findPreference returns null for a key it
         * lacks, which the null checks below tolerate.
         */
        private static final String KEY_VSESION = "version";
        private static final String KEY_VSESION_INFO = "versionInfo";
        private static final String KEY_SETUP_CAMERA = "setup_camera";

    	@Override
    	public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		
            Log.i(TAG,"onCreate:");

    		addPreferencesFromResource(R.xml.pref_general);
    		
			// Show the version in the title.
			Preference theVersionCategory = findPreference(KEY_VSESION);
			if(theVersionCategory != null) {
				// The about_xx string is used as a format pattern, with the application name as
				// its only argument.
				theVersionCategory.setTitle(String.format(getString(R.string.about_xx),
						PackageInfoUtil.getApplicationName(getActivity())));
			}
    		Preference theVersionInfoPreference = findPreference(KEY_VSESION_INFO);
    		if(theVersionInfoPreference != null) {
    			theVersionInfoPreference.setTitle(String.format(getString(R.string.version_xx),
    					PackageInfoUtil.getVersionName(getActivity())));
    		}
			// カメラ初期設定　の　有効/無効 を　変更
    		Preference theSetupCameraPreference = findPreference(KEY_SETUP_CAMERA);
    		if (theSetupCameraPreference != null) {
    			// Evaluated once, at creation. The entry is enabled only if a connection attempt
    			// is running, the network is connected and the camera manager reports a setup
    			// menu; && skips the setup-menu query when the first two do not both hold.
    			boolean wifiEnable = (mApplicationContext.CameraConnectionTryIsTrying() 
    						&& mApplicationContext.getIsNetworkConnected());
    			boolean enableSetupCameraMenu = (wifiEnable 
    						&& mApplicationContext.getCameraConnectionManager().hasCameraSetupMenu());
    			if (enableSetupCameraMenu) {
    				theSetupCameraPreference.setEnabled(true);
    			}
    			else {
    				theSetupCameraPreference.setEnabled(false);
    			}
    		}
			// ON/OFF change settings
			Preference theEmbedGeoTagPreference = findPreference("embed_geotag");
			if(theEmbedGeoTagPreference != null) {
				// Only the geotag switch gets this listener, so onPreferenceChange sees only that
				// key from this screen.
				theEmbedGeoTagPreference.setOnPreferenceChangeListener(this);
			}
    	}
    			
        @Override
        public boolean onPreferenceTreeClick(
                PreferenceScreen inPreferenceScreen, Preference inPreference) {
        	final String theKey = inPreference.getKey();
        	Intent theIntent;
        	// Keys are tested in order; a key that matches none of them does nothing.
        	if(theKey.equals("status_confirmation")) {
        		theIntent = new Intent(getActivity(), StatusActivity.class);
        		startActivity(theIntent);
        	} else if(theKey.equals(KEY_SETUP_CAMERA)) {
        		theIntent = new Intent(getActivity(), SetupCameraActivity.class);
        		startActivity(theIntent);
        	} else if(theKey.equals("clear_blesettings")) {
    			showResetBlePairingAlert(getActivity());
        	} else if(theKey.equals("introduction")) {
        		theIntent = new Intent(getActivity(), Introduction.class);
        		startActivity(theIntent);
        	} else if(theKey.equals("use_policy")) {
        		theIntent = new Intent(getActivity(), UsePolicyActivity.class);
        		startActivity(theIntent);
        	} else if(theKey.equals("license_info")) {
        		theIntent = new Intent(getActivity(), LicenseInfoActivity.class);
        		startActivity(theIntent);
        	} else if(theKey.equals("reset_settings")) {
            	// Resets the stored preferences, then shows a fixed informational message that the
            	// settings were reset.
            	AppPreferences.reset(getActivity());
            	mApplicationContext.infoAlert(getActivity(),"設定をリセットしました");
        	}
        	
            // true marks every click as handled, including unmatched keys, so the default
            // tree-click handling never runs.
            return true;
        }


        /**
         * Preference の 変更を受け付ける
         * @param inPreference 変更対象のPreference
         * @param inNewValue 新しい PreferenceValue 
         * @return true : アプリ上も値を反映 false : アプリ上からは値を反映しない
         */
        @Override
        public boolean onPreferenceChange(Preference inPreference, Object inNewValue) {
        	Log.v(TAG,"onPreferenceChange("+inPreference+", "+inNewValue+")");
            switch (inPreference.getKey()) {
		    case "embed_geotag" :
		         {
		        	 // カメラとペアリング済みなら、GPSを起動/停止する。
		        	 if (mApplicationContext.hasPairingCamera()){
			        	 // The geotag switch delivers its new state as a Boolean.
			        	 Boolean isOn = (Boolean)inNewValue;
			        	 if(isOn) {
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
            // Always true, so the new value is stored whether or not the updater was touched.
            return true;
        }


    }

}
