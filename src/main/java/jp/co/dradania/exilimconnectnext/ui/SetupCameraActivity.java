package jp.co.dradania.exilimconnect.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.MenuItem;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.app.RemoteApp;
import jp.co.dradania.exilimconnect.camera.CameraService;
import jp.co.dradania.exilimconnect.util.Util;

/**
 * カメラ側の設定メニュー。
 */
public class SetupCameraActivity extends PreferenceActivity {
    private final static String TAG = SetupCameraActivity.class.getSimpleName();
	/**
	 * Static so the static fragment can read it. The fragment is added in onPostCreate, after
	 * onCreate has set this field.
	 */
	private static RemoteApp mApplicationContext = null;


	/**
	 * アプリ状態の変化を通知されるリスナー
	 */
	private RemoteApp.NotificationListener mNotificationListener;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplicationContext = (RemoteApp) getApplicationContext();

		// 通知リスナーを記憶し、後にActivityのライフサイクルに合わせてリスナーを適切に追加・解除する
		mNotificationListener = new RemoteApp.NotificationListener() {

			@Override
			public void onServiceLost() {
				Log.d(TAG, "Service lost");

				mApplicationContext.showAlert(SetupCameraActivity.this, 0, R.string.network_error, R.string.fail_to_connect_via_wi_fi, R.string.ok, 0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface inDialog, int inWhich) {
							Intent theIntent = new Intent(SetupCameraActivity.this, MainActivity.class);
							// CLEAR_TOP returns to the existing MainActivity and pops every
							// activity above it. finish() also closes this one.
							theIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(theIntent);
							finish();
						}
					});
			}
		};
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i(TAG,"onPostCreate:");
        getFragmentManager().beginTransaction().replace(android.R.id.content, new ApplicationPreferenceFragment()).commit();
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
		mApplicationContext.addNotificationListener(mNotificationListener);
	}

	@Override
	protected void onPause() {
		Log.i(TAG,"onPause:");
		mApplicationContext.removeNotificationListener(mNotificationListener);
		super.onPause();
	}
	
    public static class ApplicationPreferenceFragment extends  PreferenceFragment {
    	private final String TAG = ApplicationPreferenceFragment.class.getSimpleName();

    	@Override
    	public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		Log.i(TAG,"onCreate:");
            // FRモデル判定
            boolean isFR = mApplicationContext.getCameraConnectionManager().isCameraSeriesFR();
            boolean enableSetupCameraMenu = (isFR
                    && mApplicationContext.getCameraConnectionManager().hasCameraSetupMenu());
            // FR-series cameras with a setup menu get pref_fr_setup_camera. Every other camera
            // gets pref_setup_camera. Both layouts must define change_auto_transfer_mode, because
            // sp is used below without a null check.
            if (enableSetupCameraMenu) {
                // FRモデル用の画面を表示する
                Log.i(TAG, "FR type");
                addPreferencesFromResource(R.xml.pref_fr_setup_camera);
            } else {
                // それ以外のモデル用の画面を表示する
                Log.i(TAG, "not FR type");
                addPreferencesFromResource(R.xml.pref_setup_camera);
            }

            SwitchPreference sp = (SwitchPreference) findPreference("change_auto_transfer_mode");
            // Loads the camera's current auto-transfer setting into the switch. This runs before
            // the change listener is attached, so loading the value does not send it back to the
            // camera.
            getAutoTransferFromCamera();
            sp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference inPreference, Object inNewValue) {
                    String value = inNewValue.toString();
                    boolean on = (inNewValue == Boolean.valueOf(true)) ?  true :false;

                    setAutoTransferToCamera(on);

                    // Accepts the new value at once, before the camera has answered.
                    return true;
                }
            });
            
            // 変更可能かどうか
            boolean wifiEnable = (mApplicationContext.CameraConnectionTryIsTrying() 
            		&& mApplicationContext.getIsNetworkConnected());
            boolean enableCameraSetup = mApplicationContext.getCameraConnectionManager().hasCameraSetupMenu();
            // Checked only once, at creation. The switch is editable only while a connection
            // attempt is running, the network is connected, the camera has a setup menu, a camera
            // is paired and the connection state is 2. Anything else disables it.
            if (wifiEnable && enableCameraSetup && mApplicationContext.hasPairingCamera() &&
            		mApplicationContext.getConnectionState() == 2) {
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
            Util.startAndjoin(new Thread() {
                @Override
                public void run() {
                    CameraService cameraService = mApplicationContext.getCameraService();
                    if(cameraService==null)
                    {
                        Log.e(TAG, "cameraService is null");
                        return;
                    }

                    final int isAutoTransfer = cameraService.getAutoTransfer();
                    // Only 0 and 1 are valid answers. On any other value, or on a null service,
                    // the switch keeps the state loaded from preferences.
                    if(isAutoTransfer!=0 && isAutoTransfer!=1){
                        Log.e(TAG, "getAutoTransferFromCamera fail");
                        return;
                    }

                    // The switch is changed on the UI thread because this code runs on a worker
                    // thread.
                    getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    SwitchPreference sp =  (SwitchPreference) findPreference("change_auto_transfer_mode");
                                    // 1 means checked and 0 means unchecked.
                                    sp.setChecked( (isAutoTransfer ==1) ?  true :false);
                                }
                            });
                }
            });

        }

        private void  setAutoTransferToCamera(final boolean on){
            Log.i(TAG, "setAutoTransferToCamera:"+on);
            Util.startAndjoin(new Thread() {
                @Override
                public void run() {
                    CameraService cameraService = mApplicationContext.getCameraService();
                    // With no service, nothing is sent and the switch keeps the value the user
                    // just chose.
                    if (cameraService == null) {
                        Log.e(TAG, "cameraService is null");
                        return;
                    }
                    
                    int result = cameraService.setAutoTransfer(on);
                    if (result == -1) {
                    	getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                SwitchPreference sp =  (SwitchPreference) findPreference("change_auto_transfer_mode");
                                sp.setChecked(on);
                            }
                        });
                    }

                }
            });
        }

        @Override
        public boolean onPreferenceTreeClick(
                PreferenceScreen inPreferenceScreen, Preference inPreference) {
        	final String theKey = inPreference.getKey();
        	Intent theIntent;
        	if(theKey.equals("change_password")) {
        		theIntent = new Intent(getActivity(), SetupPasswordActivity.class);
        		startActivity(theIntent);
        	}
        	// This is a separate if, not else-if. The keys differ, so at most one screen opens.
        	if(theKey.equals("change_datetime")) {
        		theIntent = new Intent(getActivity(), SetupDateTimeActivity.class);
        		startActivity(theIntent);
        	}
            return true;
        }
    }

}
