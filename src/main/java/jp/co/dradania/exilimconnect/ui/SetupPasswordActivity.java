/*
 * Lets the user type a numeric password and send it to the camera as its Wi-Fi password from the
 * options menu. The input must be exactly eight characters. It is then sent on a new thread
 * through the camera service; a result of 0 updates the peripheral's password and returns to the
 * main screen, and any other result shows a warning. A notification listener, active only between
 * onResume and onPause, shows a network alert when the service is lost and returns to the main
 * screen once it is dismissed.
 */
package jp.co.dradania.exilimconnect.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.app.RemoteApp;
import jp.co.dradania.exilimconnect.camera.CameraService;
import jp.co.dradania.exilimconnect.util.Util;

public class SetupPasswordActivity extends Activity {
	
	private static final String TAG = SetupPasswordActivity.class.getSimpleName();
	
	private RemoteApp mApplicationContext;
	private EditText mPassword;
	/**
	 * アプリ状態の変化を通知されるリスナー
	 */
	private RemoteApp.NotificationListener mNotificationListener;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_password);
		
		mApplicationContext = (RemoteApp) getApplicationContext();		
		mPassword = (EditText) findViewById(R.id.setup_password_edit);
		// The number class with the password variation gives a numeric keyboard with masked input;
		// the length is checked separately in checkPassword.
		mPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);	
				// 通知リスナーを記憶し、後にActivityのライフサイクルに合わせてリスナーを適切に追加・解除する
		mNotificationListener = new RemoteApp.NotificationListener() {

			@Override
			public void onServiceLost() {
				Log.d(TAG, "Service lost");

				// Shows a Wi-Fi connection failure alert whose OK button leads back to the main
				// screen.
				mApplicationContext.showAlert(SetupPasswordActivity.this, 0, R.string.network_error, R.string.fail_to_connect_via_wi_fi, R.string.ok, 0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface inDialog, int inWhich) {
							returnToTop();
						}
					});
			}
		};
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	Log.i(TAG,"--onCreateOptionsMenu--");
        getMenuInflater().inflate(R.menu.setup_password, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	protected void onPause() {
		Log.i(TAG,"onPause:");
		// Removed before super.onPause, so a service loss is not reported to a screen that is
		// leaving the foreground.
		mApplicationContext.removeNotificationListener(mNotificationListener);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		Log.i(TAG,"onResume:");
		super.onResume();
		// Added after super.onResume and paired with the removal in onPause.
		mApplicationContext.addNotificationListener(mNotificationListener);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
            	finish();
            	Log.i(TAG,"--home--");
                ret = true;
                break;
            // The item is reported handled even when the password fails the check and nothing is
            // sent.
            case R.id.send_password:
            	Log.i(TAG,"--send_password--");
            	String password = mPassword.getText().toString();
            	if(checkPassword(password)) {
            		setPasswordToCamera(password);
            	}
            	break;
            default:
            	ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
	
	private boolean checkPassword(String inPassword) {
		Log.i(TAG,"checkPassword:("+inPassword.length()+")");
		boolean ret = true;
		// Only the length is checked: "1234567" (7 characters) shows the password policy warning
		// and returns false, while "12345678" passes.
		if (inPassword.length() != 8) {
			mApplicationContext.warningAlert(SetupPasswordActivity.this, R.string.setup_password, R.string.password_policy);
			ret = false;
		}
		return ret;
	}
	
	private void setPasswordToCamera(final String inPassword) {
		Log.i(TAG,"setPasswordToCamera");
    	// The camera call runs on this new thread; every UI step goes back through runOnUiThread.
    	new Thread() {
            @Override
            public void run() {
                CameraService cameraService = mApplicationContext.getCameraService();
                // Without a camera service the thread just ends; nothing is shown to the user.
                if(cameraService == null )
                {
                    Log.e(TAG, "cameraService is null");
                    return;
                }
                
            	//ret 0:Success
            	int ret = cameraService.setWiFiPassword(inPassword);
                // Any nonzero result counts as a failure. A warning is shown, and the screen stays
                // open for another try.
                if(0 != ret){
                	// The warning must be shown on the UI thread; the screen stays open, so the
                	// user can retry.
                	runOnUiThread(new Runnable() {
                		public void run() {
                			Log.w(TAG, "Alert: setWiFiPassword fail");
                			mApplicationContext.warningAlert(SetupPasswordActivity.this, R.string.setup_password, R.string.network_error);
                		}
                });
                } else {
                	//ペリフェラルのパスワードを更新
                	mApplicationContext.updatePeripheralPassword(inPassword);
                    
        	        // トップ画面に戻る
    	            runOnUiThread(new Runnable() {
                		// Posted only after the peripheral password has been updated on the worker
                		// thread.
                		public void run() {
    	        			returnToTop();
                		}
                	});
                }
            	return;
                
            }
    	}.start();
	}
	
	/**
	 * 起動時のAcitivityへ遷移する
	 */
	private void returnToTop(){
    	// With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
    	// activities above it are closed; finish also ends this screen in case it is not among
    	// them.
    	Intent theIntent = new Intent(SetupPasswordActivity.this, MainActivity.class);
		theIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(theIntent);
		finish();
	}
}
