/*
 * Shows the phone's current date and time, refreshed every second, and sends that time to the
 * camera when the button is pressed. A Handler drives the clock: onPause removes its callbacks and
 * drops it, and onResume creates a new one and restarts the clock, so the clock ticks only while
 * the screen is visible. The camera request completes asynchronously, and the screen closes as
 * soon as the camera answers, whatever the result. A camera-lost receiver is active while the
 * screen is resumed.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.Calendar;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

/**
 * Sets the camera's clock to the phone's. Intent data ADDRESS: the camera's CameraAddressInfo.
 */
public class SetupDateTimeActivity extends Activity implements View.OnClickListener {
	private static final String TAG = SetupDateTimeActivity.class.getSimpleName();
	public static final String EXTRA_ADDRESS = "ADDRESS";
	
	private TextView mCurrentDateTime;
	private Button mExecButton;
	private App mApplicationContext;
	private CameraManager mCameraManager;
	
	/**
	 * Clock refresh interval in milliseconds, so the display changes once per second.
	 */
	static final int DELAY = 1000;
	private BroadcastReceiverWithFilter mCameraLostReceiver;

	/**
	 * Non-null from construction until onPause; onResume tests for null to know whether the clock
	 * must be restarted.
	 */
	Handler _handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_datetime);
		
		mApplicationContext = App.getApp(this);
		// Null without an address or a camera for it; nothing is sent then.
		mCameraManager = mApplicationContext.cameraManagerFromAddress(getIntent().getParcelableExtra(EXTRA_ADDRESS));
		
		mCurrentDateTime = (TextView) findViewById(R.id.setup_datetime_value);
		mExecButton = (Button) findViewById(R.id.setup_datetime_exec);
		mExecButton.setOnClickListener(this);
		
		startClock();
		
		// Closes this screen and returns to MainActivity when the camera or the Wi-Fi is lost.
		mCameraLostReceiver = new CameraLostReceiverReturnToTop(this);
	}
	
	private void startClock() {
		// Updates once at once, then the runnable posts itself again every DELAY ms until the
		// handler's callbacks are removed.
		updateDateTime();
		_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateDateTime();
				_handler.postDelayed(this, DELAY);
			}
		}, DELAY);
	}
	
	@Override
	protected void onPause() {
		if (_handler != null) {
			// A null token removes every pending callback and message on this handler, which stops
			// the clock.
			_handler.removeCallbacksAndMessages(null);
			_handler = null;
		}
		mCameraLostReceiver.unregister(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i(TAG,"onResume:");
		super.onResume();
		// After onCreate the handler is still set, so the first onResume does not start a second
		// clock.
		if (_handler == null) {
			// Restarts the clock that onPause stopped.
			_handler = new Handler();
			startClock();
		}
		mCameraLostReceiver.register(this);
	}
	
	@Override
	public void onBackPressed(){
		finish();
	}
	
    @Override
    public void onClick(View inView) {
    	// Only the exec button sends the time.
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
    	// Display format with slashes in the date part; the string sent to the camera uses colons
    	// instead.
    	String theDate = ""+DateFormat.format( "yyyy/MM/dd kk:mm:ss" , Calendar.getInstance()); 
    	mCurrentDateTime.setText(theDate);
    	Log.i(TAG,"update DateTime"+theDate);
    }
    
    private void setDateTimeToCamera() {
    	// Takes the time at the moment of the press, with colons separating the date fields as
    	// well.
    	final String theDate  = ""+DateFormat.format("yyyy:MM:dd kk:mm:ss" , Calendar.getInstance());
    	Log.i(TAG,"setDateTime: "+theDate);
    	// With no manager, nothing is sent and the screen stays open.
    	if(mCameraManager==null)
    	{
    		Log.e(TAG, "cameraManager is null");
    		return;
    	}
    	mCameraManager.getApi().setDateTime(theDate, new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception error) {
            	
            	//ret -1:Fail
            	int ret = (HttpURLConnectionResponse.isOK(response) && json != null) ? json.optInt("resp", -1000) : -1000;
                // Only -1 is logged as a failure, but both branches finish, so any answer, -1000
                // included, closes the screen.
                if(-1 == ret){
                	runOnUiThread(new Runnable() {
                		@Override
                		public void run() {
                			Log.w(TAG, "Alert: setDateTime fail: "+ theDate);
    	                	// The screen closes after a failure without showing an alert.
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
