/*
 * Runs the app's home screen. On each resume it checks three entry screens in order: terms of use,
 * questionnaire and introduction. Only when all three have been passed does it wait 1.5 s,
 * register a notification listener on the RemoteApp application object and start the peripheral
 * connection. Button taps open pairing, album, camera connect, scene, received photos or settings,
 * after checking Wi-Fi and BLE support where needed. The listener gets network, service-discovery,
 * BLE and connection-attempt callbacks, and routes UI work through runOnUiThread. A successful
 * attempt opens live view, photo receiving or multi view, depending on its mode.
 */
package jp.co.dradania.exilimconnect.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.ServiceInfo;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.app.AppPreferences;
import jp.co.dradania.exilimconnect.app.RemoteApp;
import jp.co.dradania.exilimconnect.camera.CameraService;
import jp.co.dradania.exilimconnect.util.BleUtil;
import jp.co.dradania.exilimconnect.util.ProgressDialogFragment;
import jp.co.dradania.exilimconnect.util.SceneLauncher;
import jp.co.dradania.exilimconnect.util.Util;

/**
 * Every button registered in onCreate uses this activity as its listener, so one onClick handles
 * all of them by comparing the clicked view reference with each button field.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "MainActivity";

    /**
     * Request codes for startActivityForResult and showWifiSetting; onActivityResult switches on
     * them to tell a return from Wi-Fi settings apart from a return from the terms-of-use screen.
     */
    private static final int ACTIVITY_WIFI_SETTING = 1;
    private static final int ACTIVITY_USEPOLICY = 2;

    /**
     * Delay in milliseconds that mDelayedResume waits after onResume before registering the
     * listener and starting the peripheral connection.
     */
    private static final int RESUME_DELAY = 1500;
    /**
     * Holds the pending resume runnable so onPause can cancel it; if the activity pauses within
     * RESUME_DELAY of resuming, the listener is never added and no connection is started.
     */
    private Util.DelayedTask  mDelayedResume = new Util.DelayedTask();
    private RemoteApp mApplicationContext;

    private ImageButton mButtonPairing;
    private ImageButton mButtonStatus;
    private ImageButton mButtonLookIn;
    private ImageButton mButtonRemote;
    private ImageButton mButtonScene;
    private ImageButton mReceivePhoto;
    private TranslateAnimation mReceivePhotoAnime;
    private ImageButton mButtonSetting;

    private ImageView mIconCamera;
    private ImageView mIconPairing;
    private TextView mMessageLabel;
    /**
     * True from onCreate/onResume until onPause/onStop; startCameraActivity checks it so the
     * auto-transfer animation and dialog are shown only while this screen is visible.
     */
    private boolean   mIsForeground;
    /**
     * Set by onActivityResult when the terms were not accepted; the following onResume then
     * finishes the activity instead of opening the policy screen again.
     */
    private boolean   mNotConfirmed;

    /**
     * Static and false as written; when false, onCreate blanks the debug views and updateUiState
     * never writes to them.
     */
    private static boolean SHOW_DEBUG_INFO = false;
    private TextView  mTextDebugStat;
    private TextView  mTextDebugIp;
    /**
     * Flipped on each updateUiState call while debug info is shown, so " *" appears and disappears
     * and a repeated status string still shows a visible change.
     */
    private boolean   mDebugStatStrTick;
    /**
     * Last event text written by the listener callbacks; it appears on screen only when
     * SHOW_DEBUG_INFO is true.
     */
    private String    mDebugStatStr = "";

    /* 
     * called when activity is created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate:");
        mIsForeground = true;
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws when the
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mApplicationContext = (RemoteApp)getApplicationContext();

        setContentView(R.layout.activity_main);

        mButtonPairing = (ImageButton)this.findViewById(R.id.button_pairing);
        mButtonPairing.setOnClickListener(this);

        mButtonStatus = (ImageButton)this.findViewById(R.id.button_status);
        mButtonStatus.setOnClickListener(this);

        mButtonLookIn = (ImageButton)this.findViewById(R.id.button_look_in);
        mButtonLookIn.setOnClickListener(this);

        mButtonRemote = (ImageButton)this.findViewById(R.id.button_remote);
        mButtonRemote.setOnClickListener(this);

        mButtonScene = (ImageButton)this.findViewById(R.id.button_scene);
        mButtonScene.setOnClickListener(this);

        mReceivePhoto = (ImageButton)this.findViewById(R.id.button_get_image);
        mReceivePhoto.setOnClickListener(this);
        // The receive button starts hidden; startReceivePhotoAnime makes it visible and
        // stopReceivePhotoAnime hides it again.
        mReceivePhoto.setVisibility(View.GONE);
        
        mButtonSetting = (ImageButton)this.findViewById(R.id.button_setting);
        mButtonSetting.setOnClickListener(this);

        mIconCamera = (ImageView)this.findViewById(R.id.image_camera);
        mIconPairing = (ImageView)this.findViewById(R.id.icon_pairing);
        mMessageLabel = (TextView)this.findViewById(R.id.mesage_label);
        // Passing null hides the label; it only becomes visible when onTryBusy supplies a message
        // about another device using the camera.
        updateMessageLabel(null);

        mTextDebugStat = (TextView)this.findViewById(R.id.text_debugstat);
        mTextDebugIp = (TextView)this.findViewById(R.id.text_debugip);
        // The layout-info views are null-checked because findViewById returns null when the
        // inflated layout lacks those ids.
        if (!SHOW_DEBUG_INFO) {
            mTextDebugStat.setText("");
            mTextDebugIp.setText("");
            TextView theLayoutText = (TextView)this.findViewById(R.id.text_layoutinfo);
            if (theLayoutText != null) {
                theLayoutText.setText("");
            }
            ImageView theLayoutRes = (ImageView)this.findViewById(R.id.res_layoutinfo);
            if (theLayoutRes != null) {
                theLayoutRes.setVisibility(View.GONE);
            }
        }
    }

    /* 
     * called when activity is resumed
     */
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume:");
        mIsForeground = true;
        mApplicationContext.setIsMainActivityOn(true);
        super.onResume();

        // Reset on every resume so the next live view session is treated as the first one.
        mApplicationContext.setLiveViewIsFirst(true);

        // onPause stops the animation, so when auto transfer is still on and the camera connection
        // is up, the animation and progress dialog are restored here; when auto transfer is off,
        // any leftover dialog is dismissed; when it is on but disconnected, neither happens and
        // the state is only logged.
        if (mApplicationContext.getIsAutoTransferOn()) {
            if (mApplicationContext.getCameraConnectionManager().isConnected()) {
                startReceivePhotoAnime();
                showTransferProgressDialog();
            } else {
                Log.i(TAG, "getAutoTransferOn is true, but connection is closed.");
            }
        } else {
            hideTransferProgressDialog();
        }

        // Entry screens are checked in order: terms of use, then the questionnaire (skipped once
        // it has been shown), then the introduction. Each one launches its own activity, and
        // returning from it triggers onResume and this check again, so the connection starts only
        // after all three pass.
        if (!AppPreferences.getTermsOfUseAccepted(this)) {
            // onActivityResult runs before onResume when returning from the policy screen, so a
            // declined policy reaches this branch and closes the screen.
            if (mNotConfirmed) {
                /**
                 * Finish this activity if the policy was not accepted.
                 */
                finish();
            } else {
                showUsePolicy();
            }

        } else if ( !AppPreferences.getQuestionnairesAccepted(this) && !QuestionnairesActivity.isViewShownOnce() ){
            showQuestionnaires();
        
        } else if ( !AppPreferences.getIntroductionAccepted(this) ){
            showIntroduction();
        } else {
            // The listener is added inside the delayed runnable, which pairs with its removal in
            // onPause; the peripheral connection starts only after the listener is in place, so
            // its callbacks can be delivered here.
            mDelayedResume.start(new Runnable() {
                @Override
                public void run() {
                    mApplicationContext.addNotificationListener(mNotificationListener);
                    mApplicationContext.startConnectToPeripheral();
                }
            }, RESUME_DELAY);
            // Refreshes the icons right away, without waiting for the delayed connection start.
            updateUiState();
        }
    }

    /* 
     * called when activity is stopped
     */
    @Override
    protected void onStop() {
        Log.i(TAG, "onStop:");
        mApplicationContext.setIsMainActivityOn(false);
        mIsForeground = false;
        super.onStop();
    }

    /* 
     * called when activity is paused
     */
    @Override
    protected void onPause() {
        Log.i(TAG, "onPause:");
        mApplicationContext.setIsMainActivityOn(false);
        mIsForeground = false;
        // Cancelling here keeps the delayed runnable from adding the listener or starting a
        // connection after the screen has left the foreground.
        mDelayedResume.cancelStart();
        stopReceivePhotoAnime();
        // With the listener removed, callbacks such as onTryConnected cannot start camera screens
        // while another activity is on top.
        mApplicationContext.removeNotificationListener(mNotificationListener);
        super.onPause();
    }

    /*
     * called when option menu is created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, so the options menu stays empty even though it is allowed to show.
        return true;
    }

    /**
     * called when screen button is clicked
     */
    @Override
    public void onClick(View v) {
        // Pairing needs Wi-Fi enabled, then OS-level BLE support, then hardware BLE support, and
        // each failure shows its own alert. On success the background peripheral connection is
        // stopped before the pairing screen opens.
        if (v == mButtonPairing) {
            //Wi-Fi OFFでアラートを表示してWi-Fi設定画面へ誘導
            if (mApplicationContext.isWifiEnabled()) {

                //Ble未対応端末ならアラームを表示して機能を無効にする
                if (BleUtil.isAvalableWithOSVersion()) {
                    if ( BleUtil.isAvalableWithHardware(this) ) {
                        mApplicationContext.stopConnectToPeripheral(false);

                        Intent intent = new Intent(this, PairingActivity.class);
                        if (intent != null) {
                            startActivity(intent);
                        }

                    } else {
                        mApplicationContext.errorAlert(this, R.string.hardware_not_support_bluetooth_le);
                    }
                } else {
                    mApplicationContext.errorAlert(this, R.string.os_not_support_bluetooth_le);
                }
            } else {
                showWiFiOffAlert();
            }
        
        } else if (v == mButtonStatus) {
            // The status button opens the album settings only when SceneLauncher reports the app
            // as installed; otherwise it shows an install confirmation, tagged with its referer
            // string.
            if (SceneLauncher.isInstalled(this)) {
                startActivityWithClass(AlbumSettingActivity.class);
            } else {
                SceneLauncher.showConfirmInstallAlert(
                        true, this, "casio_exc_st", null, mApplicationContext.getNetworkStateChecker());
            }
        } else if (v == mButtonRemote || v == mButtonLookIn) {
            //Wi-Fi OFFでアラートを表示してWi-Fi設定画面へ誘導
            if (mApplicationContext.isWifiEnabled() == false) {
                showWiFiOffAlert();
            } else {
                // Remote maps to SelectMode 1 with request "LIVEVIEW", and Look In maps to
                // SelectMode 0 with "WEBSERVER"; both values are passed on to
                // CameraConnectActivity and the BLE layer.
                final int theMode = (v == mButtonRemote)? 1 : 0;
                final String theRequestMode = (v == mButtonRemote)? "LIVEVIEW" : "WEBSERVER";

                // A paired camera in connection state 2 takes the BLE wake-up path with WifiMode
                // 1. For example, Look In here wakes the device with "WEBSERVER" and opens
                // CameraConnectActivity with SelectMode 0 and WifiMode 1. Otherwise the request
                // mode is stored for onTryAppMode to send later, and WifiMode is 0.
                if (mApplicationContext.hasPairingCamera() && 
                        (mApplicationContext.getConnectionState() == 2)) {
                    if (v == mButtonRemote) {
                        //ペアリング済みカメラでリモート起動のみ、BLE経由のWake-UpをするかConfirm
                        showRemoteCaptureAlertAndCameraWakeup(theMode, theRequestMode);
                    } else {
                        mApplicationContext.wakeupBleDeviceFromPhone(theRequestMode);
                        startCameraConnectActivity(theMode, 1);
                    }

                } else {
                    mApplicationContext.setBleRequestMode(theRequestMode);
                    startCameraConnectActivity(theMode, 0);
                }
            }
        } else if (v == mButtonScene) {
            launcheScene();
        } else if (v == mReceivePhoto) {
            startActivityWithClass(ReceivePhotoActivity.class);
        } else if (v == mButtonSetting) {
            startActivityWithClass(SettingActivity.class);
        }
    }

    /**
     * ペアリング済みカメラ対象に、リモート撮影をするかConfirm
     */
    private void showRemoteCaptureAlertAndCameraWakeup(
            final int inMode, final String inRequestMode) {
        // The wake-up and the camera connect screen happen only on OK; Cancel has an empty
        // handler, so the dialog just closes and nothing else changes.
        new AlertDialog.Builder(this)
                .setTitle(R.string.operation_history_live_view)
                .setMessage(R.string.start_remote_capture_warning)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        mApplicationContext.wakeupBleDeviceFromPhone(inRequestMode);
                        startCameraConnectActivity(inMode, 1);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                    }
                })
                .show();
    }

    /*
     * called back button is clicked
     */
    @Override
    public void onBackPressed() {
        //BLEの接続を明示的に切断し、アプリのプロセスを終了する
        mApplicationContext.disconnectFromBleDevice();
        // Back does not just finish the activity: it disconnects BLE, calls the application's
        // onTerminate and then kills the whole process.
        mApplicationContext.onTerminate();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
        // The Wi-Fi settings result is only logged; the Wi-Fi state is checked again on the next
        // button tap.
        Log.v(TAG, "onActivityResult(" + inRequestCode + ", " + inResultCode + ", " + inData + ")");

        switch(inRequestCode) {
        case ACTIVITY_WIFI_SETTING:
            Log.v(TAG, "Return from Wi-Fi settings.");
            break;
        case ACTIVITY_USEPOLICY:
            // The stored preference is read rather than inResultCode, so acceptance counts only if
            // UsePolicyActivity saved it.
            if (!AppPreferences.getTermsOfUseAccepted(this)) {
                Log.i(TAG, "Terms of use not accepted. finish this activity.");
                mNotConfirmed = true;
            }
            break;
        }
    }

    ///////////////////////
    // View controll
    ///////////////////////
    private boolean isRunningReceivePhotoAnime() {
        // stopReceivePhotoAnime never sets the field back to null, so this returns true from the
        // first start onward.
        return (mReceivePhotoAnime != null);
    }

    /**
     * Camera animation to tell it is ready for receiving auto transferred images
     */
    private void startReceivePhotoAnime() {
        mReceivePhoto.setVisibility(View.VISIBLE);

        // The delta constructor works in pixels: the button moves up 20 px over 400 ms and then
        // reverses, repeating forever, so one up-and-down bounce takes 800 ms.
        mReceivePhotoAnime = new TranslateAnimation(0, 0, 0, -20); 
        mReceivePhotoAnime.setDuration(400);
        mReceivePhotoAnime.setRepeatCount(TranslateAnimation.INFINITE);
        mReceivePhotoAnime.setRepeatMode(TranslateAnimation.REVERSE);
        mReceivePhotoAnime.setFillAfter(true);
        mReceivePhotoAnime.setInterpolator(new AccelerateDecelerateInterpolator());
        mReceivePhoto.startAnimation(mReceivePhotoAnime);
    }

    /**
     * Stop running camera animation
     */
    private void stopReceivePhotoAnime() {
        // Posted to the UI thread because listener callbacks such as onStopPush and onDisconnect
        // may call this from other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The animation is restarted with zero duration, no repeats, no fill-after and
                // CycleInterpolator(0), whose output is sin(0)=0 for every input. The button
                // therefore snaps back to its rest position. The repeat-count check skips this
                // when the animation was already stopped.
                if ((mReceivePhotoAnime != null) && (mReceivePhotoAnime.getRepeatCount() != 0)) {
                    mReceivePhotoAnime.setDuration(0);
                    mReceivePhotoAnime.setRepeatCount(0);
                    mReceivePhotoAnime.setFillAfter(false);
                    mReceivePhotoAnime.setInterpolator(
                            new CycleInterpolator(0)
                    );
                    mReceivePhoto.startAnimation(mReceivePhotoAnime);
                }
                // The button is hidden whether or not an animation was running.
                mReceivePhoto.setVisibility(View.GONE);
            }            
        });
    }
    /**
     * Dispatches on the mode reported by onTryConnected: "live" opens live view, "push" handles
     * image transfer, "web" opens multi view. Any other mode disconnects the camera and shows
     * error -1003.
     */
    private void startCameraActivity(final String inMode, final String inType) {
        if (inMode.equals("live")) {
            startLiveViewActivity(true);

        } else if (inMode.equals("push")) {

            // For a non-auto push, the animation starts at once. Unless a background camera search
            // is already running, ReceivePhotoActivity opens after 800 ms, passing inType along.
            if (!inType.equals("auto")) {
                startReceivePhotoAnime();

                if (!mApplicationContext.isActiveSearchCameraInBackground()) {
                    //少し待ってから受信画面を開く
                    final Timer theTimer = new Timer();
                    theTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            startReceivePhoto(inType);
                            // The Timer is cancelled after its single run so its thread ends and
                            // does not fire again.
                            theTimer.cancel();
                        }
                    }, 800);
                }

            // auto受信に切り替え
            } else {
                // For auto push, the background search is started only if it is not already
                // running, and the animation and dialog are shown only while this screen is in the
                // foreground.
                if (!mApplicationContext.isActiveSearchCameraInBackground()) {
                    Log.i(TAG, "startSearchCameraInBackground()");
                    mApplicationContext.startSearchCameraInBackground();
                }

                if (mIsForeground) {
                    startReceivePhotoAnime();
                    showTransferProgressDialog();
                }
            }
        } else if (inMode.equals("web")) { // Multi view
            startActivityWithClass(MultiViewActivity.class);
        } else {
            Log.w(TAG, "\"" +inMode+ "\" is unknow mode.");
            mApplicationContext.getCameraConnectionManager().disconnectFromCamera();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mApplicationContext.showErrorAlert(inMode, -1003, MainActivity.this, null);
                }
            });
        }
    }

    
    private void showUsePolicy(){
        Intent theIntent = new Intent(MainActivity.this, UsePolicyActivity.class);

        if (theIntent != null) {
            // Started for a result so onActivityResult receives ACTIVITY_USEPOLICY and can record
            // a declined policy in mNotConfirmed.
            startActivityForResult(theIntent, ACTIVITY_USEPOLICY);
        }
    }

    private void showQuestionnaires(){
       startActivityWithClass(QuestionnairesActivity.class);
    }

    private void showIntroduction(){
        Intent theIntent = new Intent(MainActivity.this, Introduction.class);
        // IsOpeningMode=true is passed to the Introduction screen because this is the entry flow
        // rather than a later visit.
        theIntent.putExtra("IsOpeningMode", true);
        startActivity(theIntent);
    }

    private void startActivityWithClass(Class<?> inClass){
        Intent theIntent = new Intent(MainActivity.this, inClass);

        if (theIntent != null) {
            startActivity(theIntent);
        }
    }

    /***
     * Start activity for transferred images
     * @param type   push auto or default (push quick)
     */
    private void startReceivePhoto(String type) {

        Intent theIntent = new Intent(MainActivity.this, ReceivePhotoActivity.class);

        if (theIntent != null) {
            // The type extra carries the push type string from onTryConnected through to
            // ReceivePhotoActivity.
            theIntent.putExtra("type", type);
            startActivity(theIntent);
        }
    }

    /**
     * Start live view activity
     */
    private void startLiveViewActivity(boolean inIsFirst) {
        Intent theIntent = new Intent(MainActivity.this, LiveViewActivity.class);

        if (theIntent != null) {
            theIntent.putExtra("IsFirst", inIsFirst);
            startActivity(theIntent);
        }
    }

    /**
     * to search camera
     */
    private void startCameraConnectActivity(int inMode, int inWifiMode) {
        Intent theIntent = new Intent(MainActivity.this, CameraConnectActivity.class);

        if (theIntent != null) {
            // SelectMode and WifiMode carry the values chosen in onClick or in the remote-capture
            // confirmation.
            theIntent.putExtra("SelectMode", inMode);
            theIntent.putExtra("WifiMode", inWifiMode);
            startActivity(theIntent);
        }
    }

    /**
     * Launch Casio Scene
     */
    private void launcheScene() {
        SceneLauncher.launchWithReferer(this, "casio_exc_top", null, mApplicationContext.getNetworkStateChecker());
    }

    ///////////////////////
    // Notification
    ///////////////////////

    private RemoteApp.NotificationListener mNotificationListener = new RemoteApp.NotificationListener() {
        @Override
        public void onNetworkConnected() {
            mDebugStatStr = "Network Connected:";
            updateUiState();
        }

        @Override
        public void onNetworkDisconnected() {
            mDebugStatStr = "Network Disconnected:";
            updateUiState();
        }

        @Override
        public void onServiceFound(final String inName, final String inAddress, final int inPort, final HashMap<String,String> inInfo) {
            Log.i(TAG, "Service found: \"" + inName + "\" (" + inAddress + ":" + inPort + ")");
            mDebugStatStr = "Service found:" + inName + " (" + inAddress + ":" + inPort + ")";
            Util.getWifiIpAddress(mApplicationContext);
            // Both this runnable and the one posted by updateUiState run in the order queued, so
            // the connection attempt starts before the camera icon is refreshed and the icon
            // reflects the trying state.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "CameraConnectionTryStart to " + inName);
                    mApplicationContext.CameraConnectionTryStart(inName, inAddress, inPort, inInfo);
                }
            });

            updateUiState();
        }

        @Override
        public void onServiceLost() {
            // The attempt is stopped before the refresh, so CameraConnectionTryIsTrying is false
            // and the camera icon switches to off.
            mApplicationContext.CameraConnectionTryStop();
            mDebugStatStr = "Service lost:";
            updateUiState();
        }

        @Override
        public void onStopPush(int cause) {
            // finish - stop receiving auto transferred images
            MainActivity.this.hideTransferProgressDialog();
            stopReceivePhotoAnime();
        }

        @Override
        public void onDisconnect(int cause) {
            // Disconnected - stop receiving auto transferred images
            MainActivity.this.hideTransferProgressDialog();
            stopReceivePhotoAnime();
        }

        @Override
        public void didCheckConnectableService(ServiceInfo inServiceInfo, boolean isConnectable) {
            // The TYP property is only logged; only isConnectable decides whether error -1002 is
            // shown.
            String theTYP = inServiceInfo.getPropertyString("TYP");
            Log.d(TAG, "\"" +inServiceInfo.getName()+ "\" (series=" +theTYP+ "): connectable=" +isConnectable);
            if (!isConnectable) {
                mApplicationContext.showErrorAlert("isConnectableService", -1002, MainActivity.this, null);
            }
        }

        @Override
        public void onError(String inCommand, int inResult) {
            Log.w(TAG, "onError(command=" +inCommand+ ", result=" +inResult+ ")");
            // -1002 is the code reported for a non-connectable service, so the connection attempt
            // is also stopped before the alert is shown.
            if (inResult == -1002) { // isConnectableService failed
                mApplicationContext.CameraConnectionTryStop();
            }
            // The dismissal callback is empty, so closing the alert changes nothing else.
            mApplicationContext.showErrorAlert(inCommand, inResult, MainActivity.this, new Runnable() {
                @Override
                public void run() {
                    // ignore.
                }
            });
        }

        @Override
        public void onBleConnection(String inAction) {
            didBleConnection(inAction);
        }
        
        @Override
        public void onTryFail(int inResult) {
            Log.i(TAG, "tryfail. result=" + inResult);
            mDebugStatStr = "tryfail. result=" + inResult;
            // Hides any busy message left over from onTryBusy.
            updateMessageLabel(null);
            updateUiState();
        }

        @Override
        public void onTryConnected(final String inMode, final String inType) {
            Log.i(TAG, "connected. mode=" + inMode + ", type=" + inType);
            // The stored request mode is cleared once connected, so a later "REQUEST" app mode
            // does not send it again.
            mApplicationContext.setBleRequestMode(null);
            mDebugStatStr = "connected. mode=" + inMode + ", type=" + inType;
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Asks Android to rebuild the options menu.
                    invalidateOptionsMenu();
                    startCameraActivity(inMode, inType);
                    updateMessageLabel(null);
                    updateUiState();
                }
            });
        }

        @Override
        public void onTryBusy(String inNameOther) {
            Log.i(TAG, "Camera is busy: \"" + inNameOther + "\"");
            mDebugStatStr = "Camera is busy:" + inNameOther;
            // The message names the other device currently using the camera, formatted into the
            // xx_using_camera string.
            updateMessageLabel(String.format(getString(R.string.xx_using_camera), inNameOther));
            updateUiState();
        }

        @Override
        public void onTryAppMode(String inAppMode) {
            Log.i(TAG, "app_mode is still \"" + inAppMode + "\"");
            mDebugStatStr = "app_mode:" + inAppMode;
            updateUiState();

            // Only "REQUEST" triggers any action: the stored request mode is sent with setAppMode
            // and cleared only when the response is 0. A non-zero response keeps it for the next
            // "REQUEST" callback, and a null camera service leaves it unchanged.
            if (inAppMode == null) {
                //do nothing
            } else if (inAppMode.equals("REQUEST")) {
                CameraService cameraService = mApplicationContext.getCameraService();
                if (cameraService != null) {
                    String theRequestMode = mApplicationContext.getBleRequestMode();
                    if (theRequestMode != null) {
                        int theResp = cameraService.setAppMode(theRequestMode);
        
                        if (theResp == 0) {
                            mApplicationContext.setBleRequestMode(null);
                        }
                    } else {
                        Log.w(TAG, "app_mode is \"" +inAppMode+ "\", but requestMode is null.");
                    }
                }
            }
        }

    };

    ///////////////////////
    // SubRoutine
    ///////////////////////

    private void showWiFiOffAlert() {
        // The alert's positive button opens Wi-Fi settings with ACTIVITY_WIFI_SETTING, so
        // onActivityResult sees the return.
        mApplicationContext.showAlert(this, 0, R.string.wi_fi_is_off, R.string.to_connect_to_the_camera_turn_the_smartphone_s_wi_fi_on,
                R.string.to_wi_fi_settings, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface inDialog, int inWhich) {
                mApplicationContext.showWifiSetting(MainActivity.this, ACTIVITY_WIFI_SETTING);
            }
        });
    }

    /**
     * Show progress dialog to represent that it is receiving images with auto transfer
     */
    private void showTransferProgressDialog() {
        // The cancel listener is cleared, so cancelling the dialog triggers no extra action; the
        // dialog is shown on this activity.
        mApplicationContext.progressDialog()
                .setTitle(getString(R.string.auto_transfer))
                .setMessage(getString(R.string.receiving_images_from_the_camera))
                .setProgressStyle(ProgressDialog.STYLE_SPINNER)
                .setOnCancelListener(null)
                .show(MainActivity.this);
    }

    /**
     * Hide progress dialog to represent that it is receiving images with auto transfer
     */
    private void hideTransferProgressDialog() {
        // Safe to call when no dialog is showing, which is why onResume, onStopPush and
        // onDisconnect call it without checking first.
        ProgressDialogFragment.dismissIfExists(MainActivity.this);
    }

    
    /**
     * Update status icon
     **/
    private void updateUiState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The camera icon turns on only while a connection attempt is running and the
                // network is connected.
                if (mApplicationContext.CameraConnectionTryIsTrying() && mApplicationContext.getIsNetworkConnected()) {
                    mIconCamera.setImageResource(R.drawable.ico_top_camera_on);
                } else {
                    mIconCamera.setImageResource(R.drawable.ico_top_camera_off);
                }

                // The pairing icon has three states: on for a paired camera in connection state 2,
                // off for a paired camera in any other state, and transparent when no camera is
                // paired.
                if (mApplicationContext.hasPairingCamera()) {
                    if(mApplicationContext.getConnectionState() == 2) {
                        mIconPairing.setImageResource(R.drawable.ico_top_pairing);
                    } else {
                        mIconPairing.setImageResource(R.drawable.ico_top_pairing_off);
                    }
                } else {
                    mIconPairing.setImageResource(android.R.color.transparent);
                }


                if (SHOW_DEBUG_INFO) {
                    mTextDebugStat.setText(mDebugStatStr + (mDebugStatStrTick ? " *" : ""));
                    mDebugStatStrTick = !mDebugStatStrTick;

                    // The Wi-Fi address is looked up only in debug mode and appended after the
                    // SSID.
                    InetAddress inetAddress =  Util.getWifiIpAddress(mApplicationContext);

                    String theDebugIpStr = "SSID:" + mApplicationContext.getConnectedWifiSSID()
                            + inetAddress.toString();

                    mTextDebugIp.setText(theDebugIpStr);
                }

            }
        });
    }

    /**
     * A null argument hides the label and a non-null one shows the given text; the work is posted
     * to the UI thread because listener callbacks call this from other threads.
     */
    private void updateMessageLabel(final CharSequence inCharSequence) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (inCharSequence != null) {
                    mMessageLabel.setVisibility(View.VISIBLE);
                    mMessageLabel.setText(inCharSequence);
                } else {
                    mMessageLabel.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * BLE通信の各ステータスに応じて表示を更新する
     * @param inAction BLEのアクション
     */
    private void didBleConnection(final String inAction) {
        Log.d(TAG, "didBleConnection:" + inAction);

        // inAction must not be null, since equals is called on it. "ServiceConnected" and
        // unrecognised actions change nothing; the other listed actions refresh the icons, and
        // "Device Connected", "NO SSID and Password" and "Connection request by server" also
        // record the action as debug text.
        if (inAction.equals("ServiceConnected")) {
            //何もしない
        } else if (inAction.equals("jp.co.dradania.exilimconnect.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
            updateUiState();
        } else if (inAction.equals("ServiceDisconnected")) {
            updateUiState();
        } else if (inAction.equals("SSID and Password")) {
            updateUiState();
        } else if (inAction.equals("Device Connected") || inAction.equals("NO SSID and Password")) {
            mDebugStatStr = "BLE action:" + inAction;
            updateUiState();
        } else {
            if (inAction.equals("Connection request by server")) {
                mDebugStatStr = "BLE action:" + inAction;
                updateUiState();
            } else if (inAction.equals("Cancel connect")) {
                updateUiState();
            }
        }
    }

}
