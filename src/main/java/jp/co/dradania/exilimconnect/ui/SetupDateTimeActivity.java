package jp.co.dradania.exilimconnect.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.app.RemoteApp;
import jp.co.dradania.exilimconnect.camera.CameraService;
import jp.co.dradania.exilimconnect.util.Util;

public class SetupDateTimeActivity extends Activity implements View.OnClickListener {
	private static final String TAG = SetupDateTimeActivity.class.getSimpleName();
	
	private TextView mCurrentDateTime;
	private Button mExecButton;
	private RemoteApp mApplicationContext;
	
	/**
	 * Milliseconds. The on-screen clock refreshes once per second.
	 */
	static final int DELAY = 1000;
	private RemoteApp.NotificationListener mNotificationListener;

	Handler _handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_datetime);
		
		mApplicationContext = (RemoteApp) getApplicationContext();
		
		mCurrentDateTime = (TextView) findViewById(R.id.setup_datetime_value);
		mExecButton = (Button) findViewById(R.id.setup_datetime_exec);
		mExecButton.setOnClickListener(this);
		
		updateDateTime();
		// The runnable reposts itself every DELAY ms. It keeps ticking until onPause removes all
		// callbacks.
		_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateDateTime();
				_handler.postDelayed(this, DELAY);
			}
		}, DELAY);
		
		// Listener for system notifications 
		mNotificationListener = new RemoteApp.NotificationListener() {
			
			@Override
			public void onServiceLost() {
				Log.d(TAG, "Service lost");

				mApplicationContext.showAlert(SetupDateTimeActivity.this, 0, R.string.network_error, R.string.fail_to_connect_via_wi_fi, R.string.ok, 0,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface inDialog, int inWhich) {
							Intent theIntent = new Intent(SetupDateTimeActivity.this, MainActivity.class);
							theIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(theIntent);
							finish();
						}
					});				
			}
		};
	}
	
	@Override
	protected void onPause() {
		if (_handler != null) {
			// Stops the self-reposting clock so it does not keep updating views after this screen
			// is paused.
			_handler.removeCallbacksAndMessages(null);
			_handler = null;
		}
		mApplicationContext.removeNotificationListener(mNotificationListener);
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i(TAG,"onResume:");
		super.onResume();
		mApplicationContext.addNotificationListener(mNotificationListener);
	}
	
	@Override
	public void onBackPressed(){
		finish();
	}
	
    @Override
    public void onClick(View inView) {
    	if(inView == mExecButton) {
    		setDateTimeToCamera();
    	}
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
    
    private void updateDateTime() {
    	// The display uses slashes in the date part. The camera format below uses colons.
    	String theDate = ""+DateFormat.format( "yyyy/MM/dd kk:mm:ss" , Calendar.getInstance()); 
    	mCurrentDateTime.setText(theDate);
    	Log.i(TAG,"update DateTime"+theDate);
    }
    
    private void setDateTimeToCamera() {
    	// Takes a fresh time when the button is pressed, not the string currently on screen. The
    	// date parts are colon-separated, as yyyy:MM:dd.
    	final String theDate  = ""+DateFormat.format("yyyy:MM:dd kk:mm:ss" , Calendar.getInstance());
    	Log.i(TAG,"setDateTime: "+theDate);
    	Util.startAndjoin(new Thread() {
            @Override
            public void run() {
            	
            	CameraService cameraService = mApplicationContext.getCameraService();
                // With no service, nothing is sent and the screen stays open.
                if(cameraService==null)
                {
                    Log.e(TAG, "cameraService is null");
                    return;
                }
                
            	//ret -1:Fail
            	int ret = cameraService.setDateTime(theDate);
                // Success and failure both close the screen. A failure is only logged and shown to
                // no one. finish() is posted to the UI thread because this code runs on a worker
                // thread.
                if(-1 == ret){
                	runOnUiThread(new Runnable() {
                		@Override
                		public void run() {
                			Log.w(TAG, "Alert: setDateTime fail: "+ theDate);
    	                	finish();
                		}
                	});
                	return;
                }
                runOnUiThread(new Runnable() {
                	@Override
                	public void run() {
    	                finish();
                	}
                });
            }
    	});
    }
}
