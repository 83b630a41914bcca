package jp.co.dradania.exilimconnectnext.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

/**
 * カメラ側の設定メニュー。
 */
public class SetupCameraActivity extends PreferenceActivity {
    private final static String TAG = SetupCameraActivity.class.getSimpleName();
	/** Intent data ADDRESS: the camera's CameraAddressInfo, passed on to SetupPasswordActivity */
	public static final String EXTRA_ADDRESS = "ADDRESS";

	/**
	 * Closes this screen and returns to MainActivity, after a network error alert, when the
	 * camera or the Wi-Fi is lost.
	 */
	private BroadcastReceiverWithFilter mCameraLostReceiver;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCameraLostReceiver = new CameraLostReceiverReturnToTop(this);
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i(TAG,"onPostCreate:");
        // The address may be null; SetupPasswordActivity then sends nothing.
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_ADDRESS, getIntent().getParcelableExtra(EXTRA_ADDRESS));
        Fragment fragment = new ApplicationPreferenceFragment();
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = true;
        switch (item.getItemId()) {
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
    	finish();
    }
    
	@Override
	protected void onResume() {
		Log.i(TAG,"onResume:");
		super.onResume();
		// Register for system notifications 
		mCameraLostReceiver.register(this);
	}

	@Override
	protected void onPause() {
		Log.i(TAG,"onPause:");
		mCameraLostReceiver.unregister(this);
		super.onPause();
	}
	
    public static class ApplicationPreferenceFragment extends  PreferenceFragment {
    	private final String TAG = ApplicationPreferenceFragment.class.getSimpleName();

    	@Override
    	public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		Log.i(TAG,"onCreate:");
            addPreferencesFromResource(R.xml.pref_setup_camera);
    	}

        @Override
        public boolean onPreferenceTreeClick(
                PreferenceScreen inPreferenceScreen, Preference inPreference) {
        	final String theKey = inPreference.getKey();
        	Intent theIntent;
        	if(theKey.equals("change_password")) {
        		theIntent = new Intent(getActivity(), SetupPasswordActivity.class);
        		CameraAddressInfo theAddress = getArguments().getParcelable(EXTRA_ADDRESS);
        		theIntent.putExtra(SetupPasswordActivity.EXTRA_ADDRESS, theAddress);
        		startActivity(theIntent);
        	}
            return true;
        }
    }

}
