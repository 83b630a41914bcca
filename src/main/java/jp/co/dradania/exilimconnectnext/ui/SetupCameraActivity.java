/*
 * A camera-side settings screen for one camera, chosen by the CameraAddressInfo passed in the
 * ADDRESS extra. The activity stores the App in a static field for its static fragment and hands
 * the address to the fragment as an argument. While resumed, it listens for loss of the camera or
 * of the Wi-Fi. The fragment chooses the FR layout or the standard one, reads the camera's
 * auto-transfer setting into a switch in the background and sends the user's changes back. It
 * reverts the switch when the camera refuses or gives no reply. Taps on the password and date-time
 * entries open those screens with the same address.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.MenuItem;

import org.json.JSONObject;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

/**
 * カメラ側の設定メニュー。
 */
public class SetupCameraActivity extends PreferenceActivity {
    private final static String TAG = SetupCameraActivity.class.getSimpleName();
	/** Intent data ADDRESS: the camera's CameraAddressInfo, passed on to the setup screens */
	public static final String EXTRA_ADDRESS = "ADDRESS";
	/**
	 * Static so the static fragment can reach the app; set in onCreate.
	 */
	private static App mApplicationContext = null;


	/**
	 * Closes this screen and returns to MainActivity, after a network error alert, when the
	 * camera or the Wi-Fi is lost.
	 */
	private BroadcastReceiverWithFilter mCameraLostReceiver;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate because fragments restored after recreation are created inside
		// super.onCreate and read this field.
		mApplicationContext = App.getApp(this);
		super.onCreate(savedInstanceState);
		// Built once here; registered only between onResume and onPause.
		mCameraLostReceiver = new CameraLostReceiverReturnToTop(this);
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i(TAG,"onPostCreate:");
        // The address may be null; the screens then send nothing.
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_ADDRESS, getIntent().getParcelableExtra(EXTRA_ADDRESS));
        Fragment fragment = new ApplicationPreferenceFragment();
        fragment.setArguments(args);
        // replace, so a fragment restored from saved state is swapped for a fresh one with the
        // current arguments.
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
    	// Back always finishes the activity directly.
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
		// Unregistered before super.onPause, matching the register call in onResume.
		mCameraLostReceiver.unregister(this);
		super.onPause();
	}
	
    public static class ApplicationPreferenceFragment extends  PreferenceFragment {
    	private final String TAG = ApplicationPreferenceFragment.class.getSimpleName();
    	private CameraManager mCameraManager;

    	@Override
    	public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		Log.i(TAG,"onCreate:");
            // Without an address there is no camera manager, and every camera request below is
            // skipped.
            CameraAddressInfo theAddress = getArguments().getParcelable(EXTRA_ADDRESS);
            mCameraManager = (theAddress != null) ? mApplicationContext.cameraManagerFromAddress(theAddress) : null;
            // FRモデル判定
            boolean isFR = mCameraManager != null && mCameraManager.isCameraSeriesFR();
            // The FR layout is used only when the camera is FR series and also has a setup menu; a
            // missing manager leads to the standard layout.
            boolean enableSetupCameraMenu = (isFR
                    && mCameraManager.hasCameraSetupMenu());
            if (enableSetupCameraMenu) {
                // FRモデル用の画面を表示する
                Log.i(TAG, "FR type");
                addPreferencesFromResource(R.xml.pref_fr_setup_camera);
            } else {
                // それ以外のモデル用の画面を表示する
                Log.i(TAG, "not FR type");
                addPreferencesFromResource(R.xml.pref_setup_camera);
            }

            // Both layouts must define this key, because the cast and the listener call below rely
            // on it.
            SwitchPreference sp = (SwitchPreference) findPreference("change_auto_transfer_mode");
            // The camera's answer arrives later and sets the switch with setChecked, which does
            // not call the change listener, so the value read is not sent back.
            getAutoTransferFromCamera();
            sp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference inPreference, Object inNewValue) {
                    String value = inNewValue.toString();
                    // A SwitchPreference passes its new state as a boxed Boolean, which for true
                    // is the cached Boolean.TRUE, so this reference test yields the new state.
                    boolean on = (inNewValue == Boolean.valueOf(true)) ?  true :false;

                    setAutoTransferToCamera(on);

                    // true lets the switch show the new value at once; if the camera then refuses,
                    // the completion handler reverts it.
                    return true;
                }
            });
            
            // 変更可能かどうか
            boolean wifiEnable = (mCameraManager != null && mCameraManager.isConnecting()
            		&& mApplicationContext.isWiFiConnected());
            boolean enableCameraSetup = mCameraManager != null && mCameraManager.hasCameraSetupMenu();
            // Checked only once, at creation. The switch is editable only while a connection
            // attempt is running, the network is connected, the camera has a setup menu, a camera
            // is paired and its Bluetooth is connected. Anything else disables it.
            if (wifiEnable && enableCameraSetup && mApplicationContext.hasPairingCamera() &&
            		mApplicationContext.getConnectionState(mApplicationContext.getBleAddressList().get(0)) == BluetoothLeClient.ConnectionState.CONNECTED) {
            	// get(0) is reached only after hasPairingCamera is true, because of the &&; the
            	// first address in the list is the one whose Bluetooth state is checked.
            	sp.setEnabled(true);
            	Log.i(TAG, "==== OK enable ====");
            }
            else {
            	sp.setEnabled(false);
            	Log.i(TAG, "==== OK disable ====");
            }
    	}
    	
        private void getAutoTransferFromCamera(){
            Log.i(TAG,  "getAutoTransferFromCamera");
            // The camera answers on a worker thread; the activity is taken now, while attached.
            final Activity activity = getActivity();
            if(mCameraManager==null)
            {
                Log.e(TAG, "cameraManager is null");
                return;
            }
            mCameraManager.getApi().getAutoTransfer(new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception error) {
                    // For example {"resp":1} checks the switch and {"resp":0} clears it; a failed
                    // request, a missing body or a missing key gives -1000 and is ignored.
                    final int isAutoTransfer = resp(response, json);
                    // Only 0 and 1 are valid answers. On any other value, or on a null manager,
                    // the switch keeps the state loaded from preferences.
                    if(isAutoTransfer!=0 && isAutoTransfer!=1){
                        Log.e(TAG, "getAutoTransferFromCamera fail");
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // The switch is looked up again on the UI thread instead of
                                    // being captured.
                                    SwitchPreference sp =  (SwitchPreference) findPreference("change_auto_transfer_mode");
                                    sp.setChecked( (isAutoTransfer ==1) ?  true :false);
                                }
                            });
                }
            });

        }

        private void  setAutoTransferToCamera(final boolean on){
            Log.i(TAG, "setAutoTransferToCamera:"+on);
            final Activity activity = getActivity();
            // With no manager, nothing is sent and the switch keeps the value the user
            // just chose.
            if (mCameraManager == null) {
                Log.e(TAG, "cameraManager is null");
                return;
            }
            mCameraManager.getApi().setAutoTransfer(on, new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception error) {
                    int result = resp(response, json);
                    // -1: the camera refused (busy); -1000: no reply. The switch goes back to the camera's state.
                    if (result == -1 || result == -1000) {
                    	// Any other code, 0 for example, leaves the switch on the user's choice.
                    	// The revert uses setChecked, which does not call the change listener, so
                    	// nothing is sent again.
                    	activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                SwitchPreference sp =  (SwitchPreference) findPreference("change_auto_transfer_mode");
                                sp.setChecked(!on);
                            }
                        });
                    }

                }
            });
        }

        /** The camera's "resp" code; -1000 when it gave none. */
        private static int resp(HttpURLConnectionResponse response, JSONObject json) {
            // optInt also returns -1000 when "resp" is absent or not numeric; a response that is
            // not OK gives -1000 even when a body is present.
            return (HttpURLConnectionResponse.isOK(response) && json != null) ? json.optInt("resp", -1000) : -1000;
        }

        @Override
        public boolean onPreferenceTreeClick(
                PreferenceScreen inPreferenceScreen, Preference inPreference) {
        	final String theKey = inPreference.getKey();
        	Intent theIntent;
        	// The address is read again from the arguments and passed on, null included.
        	CameraAddressInfo theAddress = getArguments().getParcelable(EXTRA_ADDRESS);
        	if(theKey.equals("change_password")) {
        		theIntent = new Intent(getActivity(), SetupPasswordActivity.class);
        		theIntent.putExtra(SetupPasswordActivity.EXTRA_ADDRESS, theAddress);
        		startActivity(theIntent);
        	}
        	// The two tests are independent, but the keys differ, so at most one screen opens per
        	// tap.
        	if(theKey.equals("change_datetime")) {
        		theIntent = new Intent(getActivity(), SetupDateTimeActivity.class);
        		theIntent.putExtra(SetupDateTimeActivity.EXTRA_ADDRESS, theAddress);
        		startActivity(theIntent);
        	}
            // Every click is reported handled, whatever its key.
            return true;
        }
    }

}
