/*
 * Waits for the phone's Wi-Fi link to a camera. Once a camera is connected, it opens the live-view
 * or multi-view screen and closes itself. onCreate reads the requested app mode and Wi-Fi mode
 * from the intent to set the title and instructions. onResume registers a broadcast receiver, and
 * skips ahead if the application's first camera manager already reports a connection. The receiver
 * reacts to a connection phase broadcast by stopping the shared connection timer and starting the
 * camera screen. Returning from Wi-Fi settings shows a spinner and arms that timer for 15 seconds;
 * on timeout an alert offers the settings again or finishes the activity when dismissed.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ConnectedCameraAppMode;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.ProgressDialogFragment;

/**
 * Activity that waits for the Wi-Fi connection to the camera.
 */
public class CameraConnectActivity extends Activity implements View.OnClickListener {
    /** Class log tag */
    private static final String TAG = CameraConnectActivity.class.getSimpleName();

    /**
     * Intent extra keys set by callers: a serialized AppMode and one of the WIFI_MODE_* ints.
     */
    public static final String EXTRA_APP_MODE = "APP_MODE";
    public static final String EXTRA_WIFI_MODE = "WIFI_MODE";
    
    /**
     * WIFI_MODE_BY_WIFI is the default when the extra is absent. Any other value shows the
     * connecting-to-Wi-Fi message and skips the timer after returning from Wi-Fi settings.
     */
    public static final int WIFI_MODE_BY_WIFI = 0;
    public static final int WIFI_MODE_WAKEUP_BY_BLE = 1;

    /**
     * 15 * 1000 = 15000 ms, the delay given to the connection timer before the failure alert
     * appears.
     */
    private static final int WIFI_CONNECTION_TIMEOUT_MSEC = 15 * 1000;
    
    /**
     * Request code passed when opening Wi-Fi settings and matched in onActivityResult.
     */
    private static final int ACTIVITY_WIFI_SETTING = 1;
    
    /** For access to application's method. */
    private App mApplicationContext;
    
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
     * activity is in the foreground.
     */
    private BroadcastReceiverWithFilter mReceiver = new MyReceiver();
    
    private int mWifiMode = WIFI_MODE_BY_WIFI;
    
    /**
     * Lets the second BLE wakeup go out once per activity instance, on the first
     * notification-state broadcast only.
     */
    private boolean mIsSendBleNotify = true;
    
    /** True from the alert's Wi-Fi settings button until their result arrives. */
    private boolean mIsWifiSettingShown;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");

        setContentView(R.layout.activity_camera_connect);
        
        // Get instance of application.
        mApplicationContext = App.getApp(this);
        
        findViewById(R.id.buttonWiFi).setOnClickListener(this);
        
        Intent intent = getIntent();
        if (intent != null) {
            // appMode is null if the extra is missing; every comparison below then falls to its
            // non-matching branch.
            AppMode appMode = (AppMode)intent.getSerializableExtra(EXTRA_APP_MODE);
            mWifiMode = intent.getIntExtra(EXTRA_WIFI_MODE, WIFI_MODE_BY_WIFI);
            
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(appMode == AppMode.LIVEVIEW ? R.string.live_view
                        : R.string.look_in_camera_s_photo);
            }
            
            TextView wifiMessageTextView = (TextView) findViewById(R.id.wifiMessageTextView);            
            // Golf and Biz app variants get a generic connecting message whatever the app mode;
            // other variants get mode-specific instructions.
            if (mWifiMode == WIFI_MODE_BY_WIFI) {
                if (appMode == AppMode.WEBSERVER) {
                    if (mApplicationContext.isGolfApp() || mApplicationContext.isBizApp())
                        wifiMessageTextView.setText(R.string.connecting_to_camera_message);
                    else
                        wifiMessageTextView.setText(R.string.fmt_waiting_wi_fi_message);
                }
                else {
                    if (mApplicationContext.isGolfApp() || mApplicationContext.isBizApp())
                        wifiMessageTextView.setText(R.string.connecting_to_camera_message);
                    else
                        wifiMessageTextView.setText(R.string.start_up_the_camera_s_shoot_with_phone_function_and_make_a_wi_fi_connection_with_the_access_point_that_appears_on_the_screen);
                }
                
            }
            else {
                wifiMessageTextView.setText(R.string.connecting_to_wi_fi_message);
            }
            
            // The screen is reported as multi only for WEBSERVER; every other mode, including
            // null, is reported as remote.
            GoogleAnalyticsSender.sendGAScreen(appMode == AppMode.WEBSERVER ? 
                    R.string.ga_screen_d03_1_multi_android :
                    R.string.ga_screen_d03_1_remote_android);
        }
    }
    
    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        
        // Clears the application's mode before leaving, as the home button does.
        mApplicationContext.setAppMode(AppMode.NONE);
        super.onBackPressed();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        Log.i(TAG, "onResume");
        
        mReceiver.register(this);
        
        // The spinner is kept only while the connection timer is running; otherwise any leftover
        // progress dialog is closed.
        if (!mApplicationContext.getConnectionTimer().wasStarted())
            dismissConnectingProgressDialog();
        
        // Covers a connection that completed while the activity was paused, when the receiver was
        // unregistered and a PHASE broadcast could not be handled.
        CameraManager firstCameraManager = mApplicationContext.firstCameraManager();
        if (firstCameraManager != null && firstCameraManager.isConnected()) {
            simulateStartCameraActivity(firstCameraManager);
        }
    }
    
    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        // Cancelling here keeps the timeout from showing the failure alert over a paused activity.
        mApplicationContext.getConnectionTimer().cancelStart();
        mReceiver.unregister(this);
        super.onPause();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
        // The action bar's home button acts like back: it clears the app mode and finishes.
        case android.R.id.home:
            mApplicationContext.setAppMode(AppMode.NONE);
            finish();
            retValue = true;
            break;
        default:
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }
    
    private class MyReceiver extends BroadcastReceiverWithFilter {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
            case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC":
                if (mIsSendBleNotify) {
                    Log.d(TAG, "Will send 2nd wakeupBleDevice");
                    
                    String address = intent.getStringExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.ADDRESS");
                    
                    // Sends the wakeup again to the device address carried by the broadcast, then
                    // clears the flag so later broadcasts are ignored.
                    mApplicationContext.wakeupBleDevice(address, 100);
                    mIsSendBleNotify = false;
                }
                break;
            case "PHASE":
                int message = intent.getIntExtra("MESSAGE", 0);
                switch (message) {
                // Only this message value is handled; it carries the camera's address info and
                // mode, and other values fall through.
                case 5:
                    final CameraAddressInfo theAddress = (CameraAddressInfo)intent.getParcelableExtra("ADDRESS");
                    final ConnectedCameraAppMode theMode = (ConnectedCameraAppMode)intent.getSerializableExtra("MODE");
                    
                    // The Wi-Fi timeout is stopped first, so the failure alert cannot appear after
                    // the camera has connected.
                    mApplicationContext.getConnectionTimer().cancelStart();
                    dismissConnectingProgressDialog();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startCameraActivity(theMode, theAddress);
                        }
                    });
                    break;
                }
                break;
            }
        }

        @Override
        public IntentFilter filter() {
            // Only these two actions reach onReceive.
            return filterWithActions("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC",
                                     "PHASE");
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        
        switch (requestCode) {
        case ACTIVITY_WIFI_SETTING:
            // Clearing the flag means a later dismissal of the failure alert will finish the
            // activity again.
            mIsWifiSettingShown = false;
            if (mWifiMode == WIFI_MODE_BY_WIFI) {
                String SSID = mApplicationContext.getConnectedSSID();
                // Only a non-empty SSID counts as joined to a network; otherwise no spinner or
                // timer starts and the user stays on this screen.
                if (SSID != null && 0 != SSID.compareTo("")) {
                    // WiFi Connecting
                    showConnectingProgressDialog(SSID);
                    Log.i(TAG, "Wifi connection timer.");
                    // Cancelling before starting means a second return from settings restarts the
                    // 15-second window instead of leaving an older timer running.
                    mApplicationContext.getConnectionTimer().cancelStart();
                    mApplicationContext.getConnectionTimer().start(new Runnable() {
                        @Override
                        public void run() {
                            // The timer callback's dialog work is posted with runOnUiThread so it
                            // runs on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(TAG, "Wifi connection timer timeout!");
                                    dismissConnectingProgressDialog();
                                    showWiFiAlert();
                                }
                            });
                        }
                    }, WIFI_CONNECTION_TIMEOUT_MSEC);
                }
                else {
                    Log.i(TAG, "[SSID] is null");
                }
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.buttonWiFi:
            showWifiSetting();
            break;
        }
    }
    
    /**
     * Starts the camera screen from an already-connected manager's mode and address, the same
     * route a PHASE broadcast takes.
     */
    private void simulateStartCameraActivity(CameraManager cameraManager) {
        Log.i(TAG, "simulateStartCameraActivity(" + cameraManager + ")");
        
        startCameraActivity(cameraManager.getMode(), cameraManager.getCameraAddressInfo());
    }
    
    /**
     * LIVE opens RemoteCaptureActivity and WEB opens MultiViewActivity, each with the address and
     * FIRST=true, then this activity finishes. PUSH does nothing and leaves this screen open.
     */
    private void startCameraActivity(final ConnectedCameraAppMode inMode, CameraAddressInfo inAddress) {
        switch (inMode) {
        case LIVE:
            final Intent intentLive = new Intent(CameraConnectActivity.this, RemoteCaptureActivity.class);
            intentLive.putExtra("ADDRESS", inAddress);
            intentLive.putExtra("FIRST", true);
            startActivity(intentLive);
            finish();
            break;
        
        case WEB:
            final Intent intentWeb = new Intent(CameraConnectActivity.this, MultiViewActivity.class);
            intentWeb.putExtra("ADDRESS", inAddress);
            intentWeb.putExtra("FIRST", true);
            startActivity(intentWeb);
            finish();
            break;
            
        case PUSH:
            break;
            
        // For any other mode, the camera at that address is disconnected if a manager exists, then
        // an error naming the mode is shown while this activity stays open.
        default:
            Log.w(TAG, "\"" + inMode.getString() + "\" is unknown mode.");
            
            CameraManager theCM = mApplicationContext.cameraManagerFromAddress(inAddress);
            if (theCM != null)
                theCM.disconnect(Cause.NORMAL, null);
            
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    AlertUtil.errorAlert(CameraConnectActivity.this, 
                            getString(R.string.can_t_support_this_camera) + " (\"" + inMode.getString() + "\" is unknown mode)");
                }
            });
            break;
        }
    }
    
    // ===========================================================================
    // Alert
    // ===========================================================================
    /**
     * Display the Alert.
     */
    private void showWiFiAlert() {
        // Display the Alert.
        AlertDialogFragment dialog = AlertDialogFragment.newInstance();
        dialog.setTitle(R.string.connection_failed);
        dialog.setMessage(R.string.fail_to_connect_via_wi_fi);
        dialog.setPositiveButton(R.string.to_wi_fi_settings);
        dialog.setPositiveButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set before opening settings, so the dismissal that follows this button press
                // does not finish the activity.
                mIsWifiSettingShown = true;
                showWifiSetting();
            }
        });
        // Dismissing the alert finishes this activity, unless its button opened the Wi-Fi settings.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mIsWifiSettingShown) {
                    finish();
                }
            }
        });
        dialog.showAlert(this);
    }
    
    /**
     * Display the SettingWifi.
     */
    private void showWifiSetting() {
        // The result comes back to onActivityResult with ACTIVITY_WIFI_SETTING.
        mApplicationContext.showWifiSetting(this, ACTIVITY_WIFI_SETTING);
    }
    
    /**
     * Display the connecting Progress.
     * @param inSsid SSID
     */
    private void showConnectingProgressDialog(String inSsid) {
        // The SSID fills the format string's placeholder, and no cancel listener is attached.
        new ProgressDialogFragment.Builder()
            .setMessage(String.format(getString(R.string.fmt_connecting_wi_fi), inSsid))
            .setProgressStyle(ProgressDialog.STYLE_SPINNER)
            .setOnCancelListener(null)
            .show(this);    
    }
    
    /**
     * Hide the connecting Progress.
     */
    private void dismissConnectingProgressDialog() {
        // Called from onResume, on connection and on timeout, so it may run when no spinner is
        // showing.
        ProgressDialogFragment.dismissIfExists(this);
    }
}
