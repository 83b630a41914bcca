/*
 * Runs the app's main screen: it shows the paired BLE cameras and the Wi-Fi SSIDs, starts the
 * connect, remote, album and pairing flows, and follows image-push progress through two
 * content-provider loaders. onCreate binds the buttons and starts the loaders. onResume registers
 * three broadcast receivers, checks the terms and introduction screens, then after a 1.5 s delay
 * searches for a camera and asks for storage and then location permission; onPause undoes all of
 * this. "PHASE" broadcasts go to receiveConnectionSeqenceMessage and then to receiveConnectionOk,
 * which opens a camera screen or records the push transfer type. In the normal app,
 * updateCameraConnectionLayout picks mCurrentLayoutConnectionStatus, and the SSID, icon and
 * drawable helpers read it, so it must run before them.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.Manifest;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushPhaseProvider;
import jp.co.dradania.exilimconnectnext.camera.ImagePushProvider;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.camera.params.CameraApiVersion;
import jp.co.dradania.exilimconnectnext.camera.params.ConnectedCameraAppMode;
import jp.co.dradania.exilimconnectnext.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimconnectnext.exilim_album.ExilimAlbumLauncher;
import jp.co.dradania.exilimconnectnext.exilim_analyzer.ExilimAnaLyzerLauncher;
import jp.co.dradania.exilimconnectnext.runtimepermission.ActivityWithPermissionUtil;
import jp.co.dradania.exilimconnectnext.runtimepermission.PermissionUtil;
import jp.co.dradania.exilimconnectnext.scene.SceneLauncher;
import jp.co.dradania.exilimconnectnext.snapstory.SnapStoryNotificationMgr;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BleUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.DelayedTask;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;

/**
 * Acts as the click listener for every id in VIEW_IDS and as the loader callback for the
 * image-progress cursor and the push-phase cursor.
 */
public class MainActivity extends ActivityWithPermissionUtil implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Request codes for startActivityForResult, sorted in onActivityResult. Results for pairing,
     * settings and device selection match no case there, so returning from those screens does
     * nothing extra.
     */
    private static final int REQUEST_CODE_RECEIVE_PHOTO = 1;
    private static final int REQUEST_CODE_MULTI_VIEW = 2;
    private static final int REQUEST_CODE_LIVE = 3;
    private static final int REQUEST_CODE_PAIRING = 4;
    private static final int REQUEST_CODE_SETTING = 5;
    private static final int REQUEST_CODE_ALBUM_SETTING = 6;
    private static final int REQUEST_CODE_USEPOLICY = 7;
    private static final int REQUEST_CODE_WIFI_SETTING = 8;
    private static final int REQUEST_CODE_SELECT_DEVICE = 9;
    /**
     * Used by startMTCameraConnectActivity. Its result sets both back-from-activity flags so the
     * next resume and the next connection-ok broadcast are each skipped once.
     */
    public static final int REQUEST_CODE_CAMERA_CONNECT = 10;

    /**
     * Buttons that get this activity as click listener and are enabled or disabled together by
     * setEnableToViews. Ids missing from the layout are skipped through null checks in both
     * places.
     */
    final int[] VIEW_IDS = {
            R.id.button_look_in,
            R.id.button_pairing,
            R.id.button_remote,
            R.id.button_status,
            R.id.button_scene,
            R.id.button_snap_story,
            R.id.button_get_image,
            R.id.button_setting,
            R.id.button_setting_41,
            R.id.button_wifi_direct
    };

    /**
     * Hidden once in onCreate without a null check, so each id must exist in the layout. The
     * message label is one of them, so it stays hidden until updateMessageLabel is given text.
     */
    final int[] HIDE_VIEW_IDS = {
            R.id.text_layoutinfo,
            R.id.res_layoutinfo,
            R.id.mesage_label
    };

    private static final String TAG = MainActivity.class.getSimpleName();
    private App mApp;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts update the screen only
     * while it is in the foreground.
     */
    private BroadcastReceiverWithFilter mBleStatusReceiver = new BleStatusReceiver();
    private BroadcastReceiverWithFilter mCameraExistenceReceiver = new CameraExistenceReceiver();
    private BroadcastReceiverWithFilter mConnectionSeqenceReceiver = new ConnectionSeqenceReceiver();

    private TextView mMessageLabel;

    /**
     * Non-null while a push connection is known. AUTO blocks both connect launchers and makes the
     * receive button show the copying HUD. It is cleared when the phase loader reports COMPLETE.
     */
    private ImagePushTransferType mTransferType;
    /**
     * The latest camera address, taken from a PHASE broadcast or from a connected camera manager.
     * It is passed to the receive and settings screens and may still be null when they open.
     */
    private CameraAddressInfo mAddress;

    /**
     * Non-null only while the copying HUD is shown. showCopyingHud creates it once and
     * dismissCopyingHud clears it.
     */
    private CopyingHudFragment mCopyingHud;
    private ImageButton mButtonGetImage;
    /**
     * Used both to start the loaders and to tell their callbacks apart.
     */
    private static final int LOADER_ID_IMAGES = 0;
    private static final int LOADER_ID_PHASE = 1;
    private TranslateAnimation mReceivePhotoAnime;

    private void setTransferType(ImagePushTransferType v) {
        mTransferType = v;
    }

    //カメラの状態確認用
    private View mLayoutConnectionStatus;
    /**
     * Three alternative status layouts for one, two or three camera slots. They are looked up only
     * when the app is not the golf app, and the methods that use them run only when it is neither
     * golf nor biz.
     */
    private View mLayoutConnectionStatus2;
    private View mLayoutConnectionStatus3;
    /**
     * The visible status layout chosen by updateCameraConnectionLayout. Other helpers compare it
     * with equals to pick view ids and drawables.
     */
    private View mCurrentLayoutConnectionStatus;

    /**
     * Fetched again from the current layout by updateCameraSSID on each update. updateCameraIcon
     * reads their text afterwards, so the SSID update must come first.
     */
    private TextView mTextSSID, mTextSSID2, mTextSSID3;
    private ImageView mImageCamera, mImageCamera2, mImageCamera3;

    /**
     * Looked up from the activity in onCreate, then replaced with the per-layout icons in
     * updateParingIcon or the MT-specific icons in updateParingIconForMT.
     */
    private ImageView mIconPairing, mIconPairing2;

    /**
     * Set on return from the MT connect flow, or when the previous activity was an MT screen.
     * startToSearchCameraIfNeed clears it and skips replaying the connected camera's screen once.
     */
    private boolean mIsBackActivityForResume = false;
    /**
     * Set on return from the MT connect flow. In golf or biz, the next message-5 broadcast clears
     * it and is otherwise ignored.
     */
    private boolean mIsBackActivityConnectReceiver = false;

    /**
     * The SSID the phone was on when message 2 reported an unsupported camera. It is recorded only
     * in the normal app and drives the "can't support" animation and the layout choice.
     */
    private String mCantSupportCameraSSID;

    /**
     * Set when the use-policy screen returns unaccepted. The next onResume then finishes the
     * activity instead of showing the policy again.
     */
    private boolean mNotConfirmed;
    /**
     * True while a permission request or its follow-up dialog is in progress. onResume reads it so
     * that a resume caused by the permission dialog itself does not start another request.
     */
    private boolean mIsRequestingPermissions = false;

    /**
     * Delay in milliseconds before the deferred resume work runs.
     */
    private static final int RESUME_DELAY = 1500;
    private DelayedTask mDelayedResume = new DelayedTask();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        setContentView(R.layout.activity_main);

        // The intent's data URI is only logged; it is not used otherwise.
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            Log.i(TAG, "Uri: \"" + uri + "\"");
        }

        mApp = App.getApp(this);

        for (int id : HIDE_VIEW_IDS) {
            findViewById(id).setVisibility(View.GONE);
        }

        // Only the normal and biz apps use the one-, two- and three-slot status layouts.
        if (!mApp.isGolfApp()) {
            mLayoutConnectionStatus = findViewById(R.id.connection_status_1);
            mLayoutConnectionStatus2 = findViewById(R.id.connection_status_2);
            mLayoutConnectionStatus3 = findViewById(R.id.connection_status_3);
        }

        mIconPairing = (ImageView) findViewById(R.id.icon_pairing);
        mIconPairing2 = (ImageView) findViewById(R.id.icon_pairing2);

        mImageCamera = (ImageView) findViewById(R.id.image_camera);

        mButtonGetImage = (ImageButton) findViewById(R.id.button_get_image);
        mMessageLabel = (TextView) findViewById(R.id.mesage_label);

        // Ids missing from this layout are skipped by the null check in setOnClickListener.
        for (int id : VIEW_IDS) {
            setOnClickListener(id);
        }
        // The second pairing icon and the receive button start hidden. startReceivePhotoAnime only
        // acts when the button is GONE, so this initial state lets the first push phase show and
        // animate it.
        mIconPairing2.setVisibility(View.GONE);
        mButtonGetImage.setVisibility(View.GONE);
        setGetImageButtonVisibility(false);

        // Chooses between the snap-story button with the alternate settings button and the plain
        // settings button.
        setupSnapStoryIconVisibility();

        // Both loaders report to onLoadFinished. A CursorLoader delivers again when the provider
        // notifies a change on its URI, so push progress reaches the screen without polling.
        getLoaderManager().initLoader(LOADER_ID_IMAGES, null, this);
        getLoaderManager().initLoader(LOADER_ID_PHASE, null, this);
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");

        // The app is told it will terminate before the delayed kill is posted.
        mApp.willTerminate();

        //待機中のスレッドからプロセスを切る
        HandlerUtil.postOnMainLooper(() -> android.os.Process.killProcess(android.os.Process.myPid()), 2000);
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The buttons stay disabled while Wi-Fi is connected until the delayed resume task enables
        // them, which blocks taps during the first 1.5 s.
        if(mApp.isWiFiConnected()) {
            setEnableToViews(false);
        } else {
            setEnableToViews(true);
        }

        Log.i(TAG, "onResume");

        mBleStatusReceiver.register(this);
        mCameraExistenceReceiver.register(this);
        mConnectionSeqenceReceiver.register(this);

        // Resets the MT finish state each time this screen comes back to the front.
        mApp.setMTFinishState(false);

        // Checked in order: terms of use first, then the introduction (skipped for the biz app),
        // then the normal resume. If the user has already declined the terms, the activity
        // finishes instead of asking again.
        if (!AppPreferences.getTermsOfUseAccepted(this)) {
            if (mNotConfirmed) {
                finish();
                return;
            }
            Intent intent = intentWithClass(UsePolicyActivity.class);
            startActivityForResult(intent, REQUEST_CODE_USEPOLICY);
        } else if (!AppPreferences.getIntroductionAccepted(this) && !mApp.isBizApp()) {
            Intent intent = intentWithClass(Introduction.class);
            // Opens the introduction in its opening mode. Because startActivity is used without a
            // result, nothing here records acceptance.
            intent.putExtra("IsOpeningMode", true);
            startActivity(intent);
        } else {
            mApp.onResumeOnMainActivity();

            // Captured before the delay. A resume that happens because the permission dialog
            // closed sees the flag set and skips asking again, which prevents a request loop.
            final boolean isCommandFromCamera = !mIsRequestingPermissions;

            // onPause cancels this task, so if the user leaves within 1500 ms none of the search,
            // enabling or permission steps run.
            mDelayedResume.start(() -> {
                mApp.willResume();

                GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_b02_1);
                startToSearchCameraIfNeed();

                // Enabling is posted to the main looper so the view change happens on the UI
                // thread, wherever the delayed task runs.
                HandlerUtil.postOnMainLooper(() -> setEnableToViews(true));

                if (isCommandFromCamera) {
                    // Storage is asked once per process, tracked by a flag on App, and location is
                    // always asked after storage. The location step also runs on its own when
                    // storage was already checked.
                    if (!mApp.didCheckPermissionForStorageAccessJustAfterStarting()) {
                        checkPermissionForStorageAccess(() -> {
                            checkPermissionForLocation();
                        });
                    } else {
                        checkPermissionForLocation();
                    }
                }
            }, RESUME_DELAY);
            // The normal app runs the layout step first, then the SSID texts and then the pairing
            // icons, because the later steps read mCurrentLayoutConnectionStatus and the text
            // views set by the earlier ones.
            if (!isGolfOrBiz()) {
                //カメラの台数にあわせてレイアウト表示
                updateCameraConnectionLayout();

                updateCameraSSID();

                //ペアリングアイコンの表示
                updateParingIcon();
            }

            // Outside golf and biz this reads mTextSSID, so it must follow updateCameraSSID.
            updateCameraIcon();

            if (isGolfOrBiz()) {
                updateCameraAndMTSSID();
                updateParingIconForMT();
            }
        }
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");

        // The receive-button animation is stopped and the button hidden, so a push still running
        // while away is shown again by the next loader result.
        stopReceivePhotoAnime();

        // Stops the deferred resume work if it has not run yet.
        mDelayedResume.cancelStart();

        mBleStatusReceiver.unregister(this);
        mCameraExistenceReceiver.unregister(this);
        mConnectionSeqenceReceiver.unregister(this);

        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_scene:
                SceneLauncher.launchWithReferer(this, "casio_exc_top", null);
                break;
            case R.id.button_look_in:
                // Look-in needs Wi-Fi enabled. The BLE camera address comes from
                // showSelectBleDeviceAlert, which may pass null.
                if (mApp.isWifiEnabled()) {
                    showSelectBleDeviceAlert(R.string.look_in_camera_s_photo, (address) -> {
                        // Golf app: a golf camera whose API version is below VERSION_800 counts as
                        // unsupported, which skips the MT route.
                        if (mApp.isGolfApp()) {
                            boolean isConnectedTracker = false;
                            boolean isSupportedCamera = true;
                            CameraManager cameraManager = mApp.firstCameraManager();
                            if (cameraManager != null && cameraManager.isGolfCamera()) {
                                if (cameraManager.getApiVersion().compareTo(CameraApiVersion.VERSION_800) < 0) {
                                    isSupportedCamera = false;
                                }
                            }

                            // The first connected MT address decides the route and the loop
                            // breaks. With no camera manager and no paired camera, the flag is
                            // reset so the plain camera connect below runs instead, as it does
                            // without BLE, where there is no MT address list.
                            for (String trackerAddress : mApp.getMTBleAddressList() != null ? mApp.getMTBleAddressList() : Collections.<String>emptyList()) {
                                if (mApp.getConnectionStateForMT(trackerAddress) == BluetoothLeClient.ConnectionState.CONNECTED && isSupportedCamera) {
                                    isConnectedTracker = true;

                                    if (cameraManager != null || (mApp.getBleAddressList() != null && mApp.getBleAddressList().size() >= 1)) {
                                        // WIFI_MODE 1 with the address is sent when the selected
                                        // camera's BLE link is connected, and that device is
                                        // woken. Otherwise 0 and no address are sent.
                                        if (mApp.getConnectionState(address) == BluetoothLeClient.ConnectionState.CONNECTED) {
                                            startMTCameraConnectActivity(AppMode.WEBSERVER, 1, address);
                                        } else {
                                            startMTCameraConnectActivity(AppMode.WEBSERVER, 0, null);
                                        }
                                    } else {
                                        isConnectedTracker = false;
                                    }

                                    break;
                                }
                            }

                            if (isConnectedTracker) {
                                return;
                            }
                        }

                        // Plain route: the same BLE check picks WIFI_MODE 1 with the address, or 0
                        // without it.
                        if (mApp.getConnectionState(address) == BluetoothLeClient.ConnectionState.CONNECTED) {
                            startCameraConnectActivity(AppMode.WEBSERVER, 1, address);
                        } else {
                            startCameraConnectActivity(AppMode.WEBSERVER, 0, null);
                        }
                    });
                } else {
                    showWiFiOffAlert();
                }
                break;
            case R.id.button_remote:
                if (mApp.isWifiEnabled()) {
                    if (mApp.isGolfApp()) {
                        boolean isConnected = false;
                        boolean isSupportedCamera = true;
                        // address and addressMT start as empty strings, so the connection-state
                        // lookups get "" when nothing is paired. Only the first paired camera and
                        // the first MT are considered.
                        String address = "";

                        CameraManager cameraManager = mApp.firstCameraManager();
                        if (cameraManager != null && cameraManager.isGolfCamera()) {
                            if (cameraManager.getApiVersion().compareTo(CameraApiVersion.VERSION_800) < 0) {
                                isSupportedCamera = false;
                            }
                        }

                        String addressMT = "";
                        if (mApp.getMTBleAddressList() != null && mApp.getMTBleAddressList().size() > 0) {
                            addressMT = mApp.getMTBleAddressList().get(0);
                        }

                        if (mApp.getBleAddressList() != null && mApp.getBleAddressList().size() > 0) {
                            address = mApp.getBleAddressList().get(0);
                        }

                        // Both the first camera and the first MT are BLE-connected and the camera
                        // is supported, so the MT live-view flow starts. The break after it skips
                        // the selection dialog below.
                        if (mApp.getConnectionState(address) == BluetoothLeClient.ConnectionState.CONNECTED
                                && mApp.getConnectionStateForMT(addressMT) == BluetoothLeClient.ConnectionState.CONNECTED && isSupportedCamera)
                        {
                            if (cameraManager != null || (mApp.getBleAddressList() != null && mApp.getBleAddressList().size() >= 1)) {
                                if (mApp.getConnectionState(address) == BluetoothLeClient.ConnectionState.CONNECTED) {
                                    startMTCameraConnectActivity(AppMode.LIVEVIEW, 1, address);
                                    isConnected = true;
                                }
                                if (!isConnected) {
                                    startMTCameraConnectActivity(AppMode.LIVEVIEW, 0, null);
                                }
                            } else {
                                // The MT connect screen opens without mode extras and without a
                                // result, so the back flags are not set on return.
                                Intent intent = new Intent(this, MTCameraConnectActivity.class);
                                startActivity(intent);
                            }
                            break;
                        }

                        // Only the MT is connected. If a camera is listed and Wi-Fi is connected,
                        // MT live view starts without a BLE address; otherwise the MT connect
                        // screen opens plainly.
                        if (mApp.getConnectionStateForMT(addressMT) == BluetoothLeClient.ConnectionState.CONNECTED) {
                            boolean isUniAndroidRemote = !mApp.isCameraListEmpty() && mApp.isWiFiConnected();

                            if (isUniAndroidRemote) {
                                startMTCameraConnectActivity(AppMode.LIVEVIEW, 0, null);
                            } else {
                                Intent intent = new Intent(this, MTCameraConnectActivity.class);
                                startActivity(intent);
                            }
                            break;
                        }
                    }

                    // Reached in the normal and biz apps, and in the golf app when neither MT
                    // branch above ended the click.
                    showSelectBleDeviceAlert(R.string.live_view, (address) -> {
                        if (mApp.getConnectionState(address) == BluetoothLeClient.ConnectionState.CONNECTED) {
                            // Golf and biz start live view at once. The normal app first shows a
                            // remote-capture warning whose OK starts it; cancel does nothing.
                            if ((mApp.isGolfApp() || mApp.isBizApp())) {
                                startCameraConnectActivity(AppMode.LIVEVIEW, 1, address);
                            } else {
                                AlertUtil.showAlert(this, 0, R.string.operation_history_live_view, R.string.start_remote_capture_warning, R.string.ok, R.string.cancel, (dialog, which) -> startCameraConnectActivity(AppMode.LIVEVIEW, 1, address));
                            }
                        } else {
                            startCameraConnectActivity(AppMode.LIVEVIEW, 0, null);
                        }
                    });
                } else {
                    showWiFiOffAlert();
                }
                break;
            case R.id.button_status:
                // The status button opens the scene launcher in biz, the analyzer in golf, and the
                // album otherwise.
                if (mApp.isBizApp()) {
                    SceneLauncher.launchWithReferer(this, "casio_exc_top", null);
                } else {
                    if (mApp.isGolfApp()) {
                        ExilimAnaLyzerLauncher.launch(this, null);
                    } else {
                        ExilimAlbumLauncher.launch(this, null);
                    }
                }
                break;
            case R.id.button_pairing:
                // Pairing needs Wi-Fi enabled, except in the golf app, which reaches device
                // selection with Wi-Fi off. Both paths check BLE support by OS version and then by
                // hardware.
                if (mApp.isWifiEnabled()) {
                    if (BleUtil.isAvalableWithOSVersion()) {
                        if (BleUtil.isAvalableWithHardware(this)){
                            if (mApp.isGolfApp()) {
                                Intent intent = intentWithClass(SelectToDeviceActivity.class);
                                startActivityForResult(intent, REQUEST_CODE_SELECT_DEVICE);
                            } else {
                                Intent intent = intentWithClass(PairingActivity.class);
                                startActivityForResult(intent, REQUEST_CODE_PAIRING);
                            }
                        } else {
                            AlertUtil.errorAlert(this, R.string.hardware_not_support_bluetooth_le);
                        }
                    } else {
                        AlertUtil.errorAlert(this, R.string.os_not_support_bluetooth_le);
                    }
                } else if (mApp.isGolfApp()) {
                    if (BleUtil.isAvalableWithOSVersion()) {
                        if (BleUtil.isAvalableWithHardware(this)){
                            Intent intent = intentWithClass(SelectToDeviceActivity.class);
                            startActivityForResult(intent, REQUEST_CODE_SELECT_DEVICE);
                        } else {
                            AlertUtil.errorAlert(this, R.string.hardware_not_support_bluetooth_le);
                        }
                    } else {
                        AlertUtil.errorAlert(this, R.string.os_not_support_bluetooth_le);
                    }
                } else {
                    showWiFiOffAlert();
                }
                break;
            case R.id.button_get_image:
                // AUTO transfers show the copying HUD, whose progress comes from the image loader.
                // Other types open the receive screen with the current address. A null type is
                // only logged.
                if (mTransferType != null) {
                    if (mTransferType == ImagePushTransferType.AUTO) {
                        showCopyingHud();
                    } else {
                        Intent intent = intentWithClass(ReceivePhotoActivity.class);
                        intent.putExtra("ADDRESS", mAddress);
                        startActivityForResult(intent, REQUEST_CODE_RECEIVE_PHOTO);
                    }
                } else {
                    Log.w(TAG, "TransferType is null, but image-push button is appear");
                }
                break;
            case R.id.button_setting:
            // Only one of the two settings buttons is visible at a time (see
            // setupSnapStoryIconVisibility); both open the same screen.
            case R.id.button_setting_41:
                Intent intent = intentWithClass(SettingActivity.class);
                intent.putExtra("ADDRESS", mAddress);
                startActivityForResult(intent, REQUEST_CODE_SETTING);
                break;
            case R.id.button_snap_story:
                SnapStoryNotificationMgr.launch(this, null);
                break;
            case R.id.button_wifi_direct:
                // Shows the Wi-Fi P2P device list as a fragment on top of this screen.
                WifiP2pDevicesFragment fragment = WifiP2pDevicesFragment.newInstance();
                fragment.show(this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        switch (requestCode) {
            case REQUEST_CODE_RECEIVE_PHOTO:
            case REQUEST_CODE_MULTI_VIEW:
            case REQUEST_CODE_LIVE:
                // After the receive, multi-view or live screens, the Bonjour service restarts 2000
                // ms later; after Wi-Fi settings it restarts at once.
                HandlerUtil.postOnMainLooper(() -> mApp.reSrartBonjourServiceIfWiFiConnected(), 2000);
                break;
            case REQUEST_CODE_WIFI_SETTING:
                mApp.reSrartBonjourServiceIfWiFiConnected();
                break;
            case REQUEST_CODE_CAMERA_CONNECT:
                // Back from the MT connect flow: the next automatic screen replay and the next
                // connection-ok broadcast are each skipped once.
                mIsBackActivityForResume = true;
                mIsBackActivityConnectReceiver = true;
                break;
            case REQUEST_CODE_USEPOLICY:
                // Declining only sets mNotConfirmed, and onResume then finishes the activity.
                // Accepting logs install and notification status and stores the logged pairing
                // count, using 0 when the name list is null.
                if (!AppPreferences.getTermsOfUseAccepted(this)) {
                    Log.i(TAG, "Terms of use not accepted. finish this activity.");
                    mNotConfirmed = true;
                } else {
                    GoogleAnalyticsSender.logOtherAppInstallStatus();
                    GoogleAnalyticsSender.logNotificationStatus(true);

                    List<String> paringList = mApp.getBleDisplayNameList();
                    AppPreferences.setParingCount(GoogleAnalyticsSender.logParingCount(paringList != null ? paringList.size() : 0), this);
                }
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The image loader sorts rows by ui_index ascending; the phase loader is unsorted because
        // only its first row is read. Unknown ids return null.
        switch (id) {
            case LOADER_ID_IMAGES:
                return new CursorLoader(this, ImagePushProvider.ImagePushProviderColumns.CONTENT_URI, null, null, null, "ui_index ASC");
            case LOADER_ID_PHASE:
                return new CursorLoader(this, ImagePushPhaseProvider.ImagePushPhaseProviderColumns.CONTENT_URI, null, null, null, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_ID_IMAGES:
                // Only the first image row is read, to drive the HUD progress. An empty cursor is
                // logged and ignored.
                if (cursor.moveToFirst()) {
                    onImagePushEachImagePhaseChanged(ImagePushManager.Phase.fromInt(cursor.getInt(cursor.getColumnIndex("phase"))), cursor);
                } else {
                    Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + loader.getId() + ")");
                }
                break;
            case LOADER_ID_PHASE:
                if (cursor.moveToFirst()) {
                    // The first row holds the overall phase and an error code; the phase always
                    // goes to onImagePushPhaseChanged.
                    ImagePushManager.Phase phase = ImagePushManager.Phase.fromInt(cursor.getInt(cursor.getColumnIndex("phase")));
                    ImagePushManager.Error errorCode = ImagePushManager.Error.fromInt(cursor.getInt(cursor.getColumnIndex("error_code")));

                    onImagePushPhaseChanged(phase, cursor);

                    // An error alert is shown only when a COMPLETE phase carries
                    // DOWNLOAD_THUMBNAIL_FAILED. The error code is formatted into the message with
                    // its string form.
                    if (phase.equals(ImagePushManager.Phase.COMPLETE) && errorCode.equals(ImagePushManager.Error.DOWNLOAD_THUMBNAIL_FAILED)) {

                        MainActivity act = this;

                        HandlerUtil.postOnMainLooper(() -> AlertUtil.errorAlert(act, getString(R.string.error), String.format(getString(R.string.fmt_web_api_error), errorCode)));
                    }
                } else {
                    Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + loader.getId() + ")");
                }
                break;
        }
    }

    /**
     * No cursor is kept outside onLoadFinished, so there is nothing to release when a loader
     * resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    // ImagePhaseChangedのChangeHandler
    private void onImagePushPhaseChanged(ImagePushManager.Phase phase, Cursor cursor) {
        // Any phase other than COMPLETE shows the bouncing receive button. COMPLETE stops it,
        // closes the HUD, searches again for a camera, and clears the transfer type so the connect
        // launchers are no longer blocked.
        if(phase != ImagePushManager.Phase.COMPLETE) {
            startReceivePhotoAnime();
        } else {
            stopReceivePhotoAnime();
            HandlerUtil.postOnMainLooper(() -> {
                dismissCopyingHud();
                startToSearchCameraIfNeed();
            });
            setTransferType(null);
        }
    }

    // ImageProgressChangedのChangeHandler
    private void onImagePushEachImagePhaseChanged(ImagePushManager.Phase phase, Cursor cursor) {
        // getColumnIndex returns -1 when the cursor has no "length" column; in that case the
        // progress is left unchanged.
        int newIndex = cursor.getColumnIndex("length");
        if(newIndex != -1) {
            long length = cursor.getLong(newIndex);
            long totalLength = cursor.getLong(cursor.getColumnIndex("total_length"));
            setProgressForCopyingHud(length, totalLength);
        }
    }

    private boolean isGolfOrBiz() {
        return mApp.isGolfApp() || mApp.isBizApp();
    }

    /**
     * No camera manager: Bonjour restarts. In the normal app a connected manager replays its
     * connection-ok handling, and otherwise Bonjour restarts. Golf and biz first check the
     * back-from-activity flag.
     */
    private void startToSearchCameraIfNeed() {
        Log.d(TAG, "startToSearchCameraIfNeed");

        CameraManager cameraManager = mApp.firstCameraManager();
        if (cameraManager != null) {
            if (isGolfOrBiz()) {
                // Coming back from an MT connect, mode or multi-view screen counts as a return.
                // The stored name is cleared so it counts only once.
                if ((mApp.getPrevActivity() != null) &&
                        (mApp.getPrevActivity().equals(MTCameraConnectActivity.class.getSimpleName())
                                || mApp.getPrevActivity().equals(ChooseMtModeActivity.class.getSimpleName())
                                || mApp.getPrevActivity().equals(MTMultiViewActivity.class.getSimpleName())))
                {
                    mIsBackActivityForResume = true;
                    mApp.setPrevActivity(null);
                }

                // The flag is consumed here: the connected camera's screen is not reopened, and
                // Bonjour restarts only if the camera is no longer connected.
                if (mIsBackActivityForResume) {
                    mIsBackActivityForResume = false;
                    if (!cameraManager.isConnected()) {
                        mApp.reSrartBonjourServiceIfWiFiConnected();
                    }
                } else {
                    boolean isSimulated = simulateReceiveConnectionOk(cameraManager);
                    if (!isSimulated) {
                        mApp.reSrartBonjourServiceIfWiFiConnected();
                    }
                }
            }
            else {
                boolean isSimulated = simulateReceiveConnectionOk(cameraManager);
                if (!isSimulated) {
                    mApp.reSrartBonjourServiceIfWiFiConnected();
                }
            }
        }
        else {
            mApp.reSrartBonjourServiceIfWiFiConnected();
        }
    }

    /**
     * Returns true only when the manager is connected. It then stores the manager's address and
     * transfer type and runs the same handling as a message-5 broadcast.
     */
    private boolean simulateReceiveConnectionOk(CameraManager manager) {
        boolean simulated = false;
        if (manager != null && manager.isConnected()) {
            mAddress = manager.getCameraAddressInfo();
            setTransferType(manager.getTransferType());

            ConnectedCameraAppMode connectedCameraAppMode = manager.getMode();
            receiveConnectionOk(mAddress, connectedCameraAppMode, mTransferType);

            simulated = true;
        }
        return simulated;
    }

    // カメラ接続後の処理
    private void receiveConnectionOk(CameraAddressInfo address, ConnectedCameraAppMode cameraAppMode, ImagePushTransferType imageTransferType) {
        // LIVE opens remote capture and WEB opens multi-view, both marked FIRST with the address.
        // PUSH only records the transfer type; the receive button appears when the phase loader
        // reports progress.
        switch (cameraAppMode) {
            case LIVE:
                Intent r = intentWithClass(RemoteCaptureActivity.class);
                r.putExtra("ADDRESS", address);
                r.putExtra("FIRST", true);
                startActivityForResult(r, REQUEST_CODE_LIVE);
                break;
            case WEB:
                final int requestCode = REQUEST_CODE_MULTI_VIEW;
                Intent v;

                // The golf app uses the MT multi-view screen while an MT is connected.
                if (mApp.isGolfApp() && mApp.isConnectMT()) {
                    v = intentWithClass(MTMultiViewActivity.class);
                    v.putExtra("ADDRESS", address);
                    v.putExtra("FIRST", true);
                }
                else {
                    v = intentWithClass(MultiViewActivity.class);
                    v.putExtra("ADDRESS", address);
                    v.putExtra("FIRST", true);
                }
                startActivityForResult(v, requestCode);
                break;
            case PUSH:
                setTransferType(imageTransferType);
                break;
        }
    }

    private void receiveConnectionSeqenceMessage(int message, Intent intent) {
        // An address in the broadcast replaces mAddress; a missing one keeps the previous value.
        CameraAddressInfo address = intent.getParcelableExtra("ADDRESS");
        String predecessor;

        if(address != null) {
            mAddress = address;
        }

        // Message codes come from the MESSAGE extra. Other values, including the default 0 when
        // the extra is missing, are ignored.
        switch (message) {
            case 1:
                updateMessageLabel(null);
                break;
            case 2:
                updateMessageLabel(getString(R.string.can_t_support_this_camera));

                // The SSID is recorded only in the normal app; golf and biz show the message
                // without the per-camera animation.
                if (mApp.isNormalApp()) {
                    mCantSupportCameraSSID = mApp.getConnectedSSID();
                }
                break;
            case 5:
                // Golf or biz, just after the MT connect flow returned: this one broadcast is
                // swallowed and the flag cleared, so the camera screen is not opened twice.
                if (isGolfOrBiz() && mIsBackActivityConnectReceiver) {
                    mIsBackActivityConnectReceiver = false;
                }
                else {
                    ConnectedCameraAppMode cameraAppMode = (ConnectedCameraAppMode) intent.getSerializableExtra("MODE");
                    setTransferType((ImagePushTransferType) intent.getSerializableExtra("TRANSFER_TYPE"));

                    receiveConnectionOk(mAddress, cameraAppMode, mTransferType);
                    updateMessageLabel(null);
                }
                break;
            case 6:
                predecessor = intent.getStringExtra("PREDECESSOR");
                if (predecessor != null) {
                    // The predecessor's name is put into the "using camera" format string. Without
                    // it, the label is hidden.
                    updateMessageLabel(String.format(getString(R.string.xx_using_camera), predecessor));
                } else {
                    updateMessageLabel(null);
                }
                break;
        }
    }

    // コピー中HUDの表示
    private void showCopyingHud() {
        // The HUD is created only when none is showing, so repeated taps do not stack dialogs.
        // Golf cameras get no cancel button.
        if (mCopyingHud == null) {
            mCopyingHud = CopyingHudFragment.newInstance()
                    .setTitle(R.string.auto_transfer)
                    .setMessage(R.string.receiving_images_from_the_camera)
                    .show(this);

            if (mAddress != null) {
                CameraManager cameraManager = mApp.cameraManagerFromAddress(mAddress);
                if (cameraManager != null && cameraManager.isGolfCamera()) {
                    mCopyingHud.setHasCancelButton(false);
                }
            }

            // The listener looks up the camera manager from mAddress at the moment it is clicked,
            // and cancels the image push only if one is found.
            mCopyingHud.setOnCancelButtonListener((fragment) -> {
                if (mAddress != null) {
                    CameraManager cameraManager1 = mApp.cameraManagerFromAddress(mAddress);
                    if (cameraManager1 != null) {
                        cameraManager1.cancelImagePush();
                    }
                }
            });
        }
    }

    // コピー中HUDの表示プログレス
    private void setProgressForCopyingHud(long length, long totalLength) {
        if (mCopyingHud != null) {
            // The cast to float keeps the division from truncating. For example, 512 of 2048 bytes
            // gives 512 / 2048.0 * 100 = 25.
            mCopyingHud.setProgress(length / (float) totalLength * 100);
        }
    }

    // コピー中HUDの破棄
    private void dismissCopyingHud() {
        if (mCopyingHud != null) {
            // Clearing the field lets the next AUTO tap create a fresh HUD.
            mCopyingHud.dismiss();
            mCopyingHud = null;
        }
    }

    // 画像受信ボタンアニメーション開始
    private void startReceivePhotoAnime() {
        // Runs only while the button is hidden, so repeated non-complete phases do not restart the
        // bounce. The animation moves the button 20 px up over 400 ms and back, forever.
        if (mButtonGetImage.getVisibility() == View.GONE) {
            mButtonGetImage.setVisibility(View.VISIBLE);
            mReceivePhotoAnime = new TranslateAnimation(0, 0, 0, -20);
            mReceivePhotoAnime.setDuration(400);
            mReceivePhotoAnime.setRepeatCount(Animation.INFINITE);
            mReceivePhotoAnime.setRepeatMode(Animation.REVERSE);
            mReceivePhotoAnime.setFillAfter(true);
            mReceivePhotoAnime.setInterpolator(new AccelerateDecelerateInterpolator());
            mButtonGetImage.startAnimation(mReceivePhotoAnime);
        }
    }

    // 画像受信ボタンアニメーションストップ
    private void stopReceivePhotoAnime() {
        if (mButtonGetImage.getVisibility() == View.VISIBLE) {
            // A running bounce is replaced by a zero-length, single-run animation without fill, so
            // the button drops back to its rest position. The repeat-count check keeps this from
            // running twice.
            if (mReceivePhotoAnime != null && mReceivePhotoAnime.getRepeatCount() != 0) {
                mReceivePhotoAnime.setDuration(0);
                mReceivePhotoAnime.setRepeatCount(0);
                mReceivePhotoAnime.setFillAfter(false);
                mReceivePhotoAnime.setInterpolator(new CycleInterpolator(0.0f));
                mButtonGetImage.startAnimation(mReceivePhotoAnime);
            }
            mButtonGetImage.setVisibility(View.GONE);
        }
    }

    // 画像受信ボタンの表示／非表示
    private void setGetImageButtonVisibility(boolean show) {
        mButtonGetImage.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    //カメラの台数にあわせてレイアウト表示
    private void updateCameraConnectionLayout() {
        // Hides all three layouts, then shows one. For example, with two paired cameras and the
        // phone on an unpaired connected camera, layout 3 is shown; with one paired camera in that
        // case, layout 2; with no or null pairings, layout 1.
        String ssid = mApp.getConnectedSSID();

        //初期化
        mLayoutConnectionStatus.setVisibility(View.GONE);
        mLayoutConnectionStatus2.setVisibility(View.GONE);
        mLayoutConnectionStatus3.setVisibility(View.GONE);

        // The message is cleared only when the phone is on an SSID other than the one recorded as
        // unsupported.
        if (ssid != null && !ssid.equals(mCantSupportCameraSSID)) {
            updateMessageLabel(null);
        }

        if (mApp.getBleAddressList() != null && mApp.getBleAddressList().size() > 1) {
            mCurrentLayoutConnectionStatus = isConnectedCameraNotPairing() ? mLayoutConnectionStatus3 : mLayoutConnectionStatus2;
        } else if (mApp.getBleAddressList() != null && mApp.getBleAddressList().size() == 1) {
            mCurrentLayoutConnectionStatus = isConnectedCameraNotPairing() ? mLayoutConnectionStatus2 : mLayoutConnectionStatus;
        } else {
            mCurrentLayoutConnectionStatus = mLayoutConnectionStatus;
        }

        mCurrentLayoutConnectionStatus.setVisibility(View.VISIBLE);
    }

    //ペアリング中とWebAPIに対応出来ないのカメラがある状態を判定
    private boolean isConnectedCameraNotPairing() {
        // True when the current SSID is not one of the paired SSIDs and is either the first
        // manager's camera name or the recorded unsupported SSID. A null SSID gives false.
        String ssid = mApp.getConnectedSSID();

        boolean isContainPairing = false;

        List<String> ssidList = mApp.getSSIDList();
        for (String s : ssidList) {
            if (s.equals(ssid)) {
                isContainPairing = true;
                break;
            }
        }

        return ssid != null &&
                !isContainPairing &&
                (mApp.firstCameraManager() != null && mApp.firstCameraManager().getCamName().equals(ssid) ||
                        (ssid.equals(mCantSupportCameraSSID)));
    }

    /**
     * Fills the slot texts for the current layout. Layout 1 takes the first paired SSID, or the
     * current SSID when nothing is paired and a manager exists. Layout 2 takes the first two
     * paired SSIDs or the current one. Layout 3 takes two paired SSIDs plus the current one.
     */
    private void updateCameraSSID() {
        List<String> ssidList = mApp.getSSIDList();

        if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus)) {
            String ssid = mApp.getConnectedSSID();
            mTextSSID = (TextView) mCurrentLayoutConnectionStatus.findViewById(R.id.text_ssid);

            if (ssidList != null && !ssidList.isEmpty()) {
                mTextSSID.setText(ssidList.get(0));
            } else {
                mTextSSID.setText(ssid != null && mApp.firstCameraManager() != null ? ssid : "");
            }
            // The single-slot text stays invisible but keeps its value, because updateCameraIcon
            // compares it with the current SSID.
            mTextSSID.setVisibility(View.INVISIBLE);
        } else if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus2)) {
            mTextSSID = (TextView) mCurrentLayoutConnectionStatus.findViewById(R.id.text_ssid_2a);
            mTextSSID.setText(ssidList != null && !ssidList.isEmpty() ? ssidList.get(0) : "");

            mTextSSID2 = (TextView) mCurrentLayoutConnectionStatus.findViewById(R.id.text_ssid_2b);
            mTextSSID2.setText(ssidList.size() > 1 ? ssidList.get(1) : mApp.getConnectedSSID());
        } else if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus3)) {
            mTextSSID = (TextView) mCurrentLayoutConnectionStatus.findViewById(R.id.text_ssid_3a);
            mTextSSID.setText(ssidList != null && !ssidList.isEmpty() ? ssidList.get(0) : "");

            mTextSSID2 = (TextView) mCurrentLayoutConnectionStatus.findViewById(R.id.text_ssid_3b);
            mTextSSID2.setText(ssidList.size() > 1 ? ssidList.get(1) : mApp.getConnectedSSID());

            mTextSSID3 = (TextView) mCurrentLayoutConnectionStatus.findViewById(R.id.text_ssid_3c);
            mTextSSID3.setText(mApp.getConnectedSSID());
        }
    }

    /**
     * Runs only when an MT is paired. The camera text takes the first paired SSID, else the
     * current SSID when a manager exists; the MT text takes the first MT SSID.
     */
    private void updateCameraAndMTSSID() {
        if (mApp.hasPairingMT()) {
            List<String> ssidListCamera = mApp.getSSIDList();
            List<String> ssidListMT = mApp.getMTSSIDList();
            TextView textSSIDCamera = findViewById(R.id.text_ssid_2a_mt);
            TextView textSSIDMT = findViewById(R.id.text_ssid_2b_mt);

            String ssidCamera = mApp.getConnectedSSID();

            if (ssidListCamera != null && !ssidListCamera.isEmpty()) {
                textSSIDCamera.setText(ssidListCamera.get(0));
            } else {
                textSSIDCamera.setText(ssidCamera != null && mApp.firstCameraManager() != null ? ssidCamera : "");
            }

            textSSIDMT.setText(ssidListMT.get(0));
        }
    }

    /**
     * Golf and biz show the MT or plain icon row depending on MT pairing; the camera is on when a
     * camera is listed and Wi-Fi is connected. The normal app sets every slot off first, then
     * marks the slot whose text matches the current SSID.
     */
    private void updateCameraIcon() {
        if (isGolfOrBiz()) {
            LinearLayout layout = findViewById(R.id.icon_pairing_layout);
            LinearLayout layout2a = findViewById(R.id.icon_pairing_layout_2a);

            if (mApp.hasPairingMT()) {
                layout.setVisibility(View.GONE);
                layout2a.setVisibility(View.VISIBLE);

                mImageCamera = findViewById(R.id.image_camera_2a_mt);
                if (!mApp.isCameraListEmpty() && mApp.isWiFiConnected()) {
                    mImageCamera.setImageResource(R.drawable.ico_top_camera_on);
                } else {
                    mImageCamera.setImageResource(R.drawable.ico_top_camera_off);
                }
            } else {
                layout.setVisibility(View.VISIBLE);
                layout2a.setVisibility(View.GONE);

                mImageCamera = findViewById(R.id.image_camera);
                if (!mApp.isCameraListEmpty() && mApp.isWiFiConnected()) {
                    mImageCamera.setImageResource(R.drawable.ico_top_camera_on);
                } else {
                    mImageCamera.setImageResource(R.drawable.ico_top_camera_off);
                }
            }
        }
        else {
            String ssid = mApp.getConnectedSSID();

            if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus)) {
                mImageCamera = (ImageView) mCurrentLayoutConnectionStatus.findViewById(R.id.image_camera);

                setCameraIconImageFromConnectionLayout(mImageCamera, false, mTextSSID);

                // With no current SSID, every slot stays in its off or unsupported state.
                if ((ssid == null) || ssid.isEmpty())
                    return;

                if (ssid.contentEquals(mTextSSID.getText())) {
                    setCameraIconImageFromConnectionLayout(mImageCamera, true, mTextSSID);
                }
            } else if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus2)) {
                mImageCamera = (ImageView) mCurrentLayoutConnectionStatus.findViewById(R.id.image_camera_2a);
                mImageCamera2 = (ImageView) mCurrentLayoutConnectionStatus.findViewById(R.id.image_camera_2b);

                setCameraIconImageFromConnectionLayout(mImageCamera, false, mTextSSID);
                setCameraIconImageFromConnectionLayout(mImageCamera2, false, mTextSSID2);

                if ((ssid == null) || ssid.isEmpty())
                    return;

                if (ssid.equals(mTextSSID.getText())) {
                    setCameraIconImageFromConnectionLayout(mImageCamera, true, mTextSSID);
                } else if (ssid.equals(mTextSSID2.getText()) || (ssid != null && mApp.firstCameraManager() != null)) {
                    setCameraIconImageFromConnectionLayout(mImageCamera2, true, mTextSSID2);
                }
            } else if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus3)) {
                mImageCamera = (ImageView) mCurrentLayoutConnectionStatus.findViewById(R.id.image_camera_3a);
                mImageCamera2 = (ImageView) mCurrentLayoutConnectionStatus.findViewById(R.id.image_camera_3b);
                mImageCamera3 = (ImageView) mCurrentLayoutConnectionStatus.findViewById(R.id.image_camera_3c);

                setCameraIconImageFromConnectionLayout(mImageCamera, false, mTextSSID);
                setCameraIconImageFromConnectionLayout(mImageCamera2, false, mTextSSID2);
                // In layout 3 the third slot always holds the current SSID, so it is drawn as
                // connected.
                setCameraIconImageFromConnectionLayout(mImageCamera3, true, mTextSSID3);
            }
        }
    }

    private void updateParingIcon() {
        List<String> pairingAddressList = mApp.getBleAddressList();

        // Only the normal app switches to the icons of the current layout; biz keeps the icons
        // from onCreate.
        if (mApp.isNormalApp()) {
            if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus)) {
                mIconPairing = (ImageView) mCurrentLayoutConnectionStatus.findViewById(R.id.icon_pairing);
            } else if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus2)) {
                mIconPairing = (ImageView) mCurrentLayoutConnectionStatus.findViewById(R.id.icon_pairing_2a);
                mIconPairing2 = (ImageView) mCurrentLayoutConnectionStatus.findViewById(R.id.icon_pairing_2b);
            } else if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus3)) {
                mIconPairing = (ImageView) mCurrentLayoutConnectionStatus.findViewById(R.id.icon_pairing_3a);
                mIconPairing2 = (ImageView) mCurrentLayoutConnectionStatus.findViewById(R.id.icon_pairing_3b);
            }
        }

        if (pairingAddressList != null) {
            int c = 0;
            // The second icon is shown only with two or more paired addresses. Every address after
            // the first sets the second icon, so with three addresses it shows the third one's
            // state.
            mIconPairing2.setVisibility(pairingAddressList.size() > 1 ? View.VISIBLE : View.GONE);
            if (pairingAddressList.size() > 0) {
                for (String address : pairingAddressList) {
                    BluetoothLeClient.ConnectionState connectionState = mApp.getConnectionState(address);
                    int resID = resIDFromConnectionState(connectionState);
                    if (c == 0) {
                        mIconPairing.setImageResource(resID);
                    } else {
                        mIconPairing2.setImageResource(resID);
                    }
                    c++;
                }
            } else {
                // NOT_PAIRING matches no case in resIDFromConnectionState, so the icon becomes
                // transparent.
                int resID = resIDFromConnectionState(BluetoothLeClient.ConnectionState.NOT_PAIRING);
                mIconPairing.setImageResource(resID);
            }
        } else {
            int resID = resIDFromConnectionState(BluetoothLeClient.ConnectionState.NOT_PAIRING);
            mIconPairing.setImageResource(resID);
        }
    }

    private void updateParingIconForMT() {
        List<String> pairingAddressListCamera = mApp.getBleAddressList();
        List<String> pairingAddressListMT = mApp.getMTBleAddressList();

        boolean isPairing = mApp.hasPairingMT();
        if (isPairing) {
            // MT paired: the tracker icon follows the first MT's BLE state. Each camera address
            // then sets the same pairing icon in turn, so the last address's state is the one
            // shown.
            if (pairingAddressListMT != null && pairingAddressListMT.size() >= 1) {
                ImageView imageMT = findViewById(R.id.icon_mt);
                BluetoothLeClient.ConnectionState connectionState2 = mApp.getConnectionStateForMT(mApp.getMTBleAddressList().get(0));
                if (connectionState2 == BluetoothLeClient.ConnectionState.CONNECTED) {
                    imageMT.setImageResource(R.drawable.ico_top_tracker_on);
                } else {
                    imageMT.setImageResource(R.drawable.ico_top_tracker_off);
                }

                mIconPairing = findViewById(R.id.icon_pairing_2a_mt);

                if (pairingAddressListCamera != null) {
                    if (pairingAddressListCamera.size() > 0) {
                        for (String address : pairingAddressListCamera) {
                            BluetoothLeClient.ConnectionState connectionState = mApp.getConnectionState(address);
                            int resID = resIDFromConnectionState(connectionState);
                            mIconPairing.setImageResource(resID);
                        }
                    } else {
                        int resID = resIDFromConnectionState(BluetoothLeClient.ConnectionState.NOT_PAIRING);
                        mIconPairing.setImageResource(resID);
                    }
                }
            }
        }
        else {
            mIconPairing = findViewById(R.id.icon_pairing);

            if (pairingAddressListCamera != null) {
                // Without an MT, the second icon appears for two or more cameras, except in biz,
                // which always hides it.
                mIconPairing2.setVisibility(pairingAddressListCamera.size() > 1 ? View.VISIBLE : View.GONE);

                if (mApp.isBizApp()) {
                    mIconPairing2.setVisibility(View.GONE);
                }

                int c = 0;

                if (pairingAddressListCamera.size() > 0) {
                    for (String address : pairingAddressListCamera) {
                        BluetoothLeClient.ConnectionState connectionState = mApp.getConnectionState(address);
                        int resID = resIDFromConnectionState(connectionState);
                        if (c == 0) {
                            mIconPairing.setImageResource(resID);
                            // The first icon is forced to "off" when the phone is on a camera that
                            // is not among the paired ones, whatever its BLE state.
                            if (isConnectedCameraNotPairing()) {
                                mIconPairing.setImageResource(R.drawable.ico_top_pairing_off);
                            }
                        } else {
                            mIconPairing2.setImageResource(resID);
                        }
                        c++;
                    }
                } else {
                    int resID = resIDFromConnectionState(BluetoothLeClient.ConnectionState.NOT_PAIRING);
                    mIconPairing.setImageResource(resID);
                }
            } else {
                int resID = resIDFromConnectionState(BluetoothLeClient.ConnectionState.NOT_PAIRING);
                mIconPairing.setImageResource(resID);
            }
        }
    }

    //メッセージの表示／非表示
    private void updateMessageLabel(CharSequence message) {
        // A null message hides the label but leaves its old text in place.
        if (message != null) {
            mMessageLabel.setVisibility(View.VISIBLE);
            mMessageLabel.setText(message);
        } else {
            mMessageLabel.setVisibility(View.GONE);
        }
    }

    private void setEnableToViews(boolean enabled) {
        for (int id : VIEW_IDS) {
            View v = findViewById(id);
            if (v != null) {
                v.setEnabled(enabled);
            }
        }
    }

    /**
     * Compares the label's text only, whatever its visibility. The visible variant below also
     * requires the label to be shown.
     */
    private boolean isMessageDisplayedCantSupportThisCamera() {
        String cantSupportThisCamera = getString(R.string.can_t_support_this_camera);
        return cantSupportThisCamera.contentEquals(mMessageLabel.getText());
    }

    private boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private boolean isVisibleMessageDisplayedCantSupportThisCamera() {
        return isMessageDisplayedCantSupportThisCamera() && isVisible(mMessageLabel);
    }

    /**
     * Missing views are ignored. false maps to GONE, not INVISIBLE, so hidden buttons free their
     * space.
     */
    private void setVisibilityByID(int id, boolean visible) {
        View view = findViewById(id);
        if (view != null) {
            int visibility;
            if (visible) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }

            view.setVisibility(visibility);
        }
    }

    // BLE接続状態からリソースIDを取得
    private int resIDFromConnectionState(BluetoothLeClient.ConnectionState connectionState) {
        // Only DEVICE_OFF and CONNECTED get an image; every other state stays transparent. Golf
        // and biz use fixed drawables, while the normal app picks one to match the slot layout.
        int resID = android.R.color.transparent;
        switch (connectionState) {
            case DEVICE_OFF:
                if (isGolfOrBiz()) {
                    resID = R.drawable.ico_top_pairing_off;
                } else {
                    resID = pairingIconResIDFromConnectionLayout(false);
                }
                break;
            case CONNECTED:
                if (isGolfOrBiz()) {
                    resID = R.drawable.ico_top_pairing;
                } else {
                    resID = pairingIconResIDFromConnectionLayout(true);
                }
                break;
        }
        return resID;
    }

    /**
     * Picks the on or off pairing drawable for the two-slot, three-slot or single-slot layout;
     * anything other than layouts 2 and 3 uses the single-slot drawables.
     */
    private int pairingIconResIDFromConnectionLayout(boolean connected) {
        int resID;

        if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus2)) {
            resID = connected ? R.drawable.ico_top_pairing_2_on : R.drawable.ico_top_pairing_2_off;
        } else if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus3)) {
            resID = connected ? R.drawable.ico_top_pairing_3_on : R.drawable.ico_top_pairing_3_off;
        } else {
            resID = connected ? R.drawable.ico_top_pairing_on : R.drawable.ico_top_pairing_off;
        }

        return resID;
    }

    //カメラ状態からリソースIDを取得
    private void setCameraIconImageFromConnectionLayout(ImageView imageID, boolean connected, TextView textSSID) {
        // The unsupported-camera check comes first and overrides on or off. In layout 3 the third
        // slot uses the 3s drawables and the other slots use 3b.
        int resID = 0;

        String ssid = textSSID.getText().toString();
        if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus2)) {
            if (isCantSupportCameraSSID(ssid)) {
                resID = R.drawable.cant_support_camera_animation_2;
            } else if (connected) {
                resID = R.drawable.ico_top_camera_2_on;
            } else {
                resID = R.drawable.ico_top_camera_2_off;
            }
        } else if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus3)) {
            if (imageID.equals(mImageCamera3)) {
                if (isCantSupportCameraSSID(ssid)) {
                    resID = R.drawable.cant_support_camera_animation_3s;
                } else if (connected) {
                    resID = R.drawable.ico_top_camera_3s_on;
                } else {
                    resID = R.drawable.ico_top_camera_3s_off;
                }
            } else {
                if (isCantSupportCameraSSID(ssid)) {
                    resID = R.drawable.cant_support_camera_animation_3b;
                } else if (connected) {
                    resID = R.drawable.ico_top_camera_3b_on;
                } else {
                    resID = R.drawable.ico_top_camera_3b_off;
                }
            }
        } else {
            if (isCantSupportCameraSSID(ssid)) {
                resID = R.drawable.cant_support_camera_animation;
            } else if (connected) {
                resID = R.drawable.ico_top_camera_on;
            } else {
                resID = R.drawable.ico_top_camera_off;
            }
        }

        imageID.setImageResource(resID);

        // An AnimationDrawable does not play until start() is called, so the unsupported-camera
        // frames are started here.
        if (resID == R.drawable.cant_support_camera_animation ||
                resID == R.drawable.cant_support_camera_animation_2 ||
                resID == R.drawable.cant_support_camera_animation_3s ||
                resID == R.drawable.cant_support_camera_animation_3b) {

            // The cast requires these four resources to load as AnimationDrawable.
            AnimationDrawable cantSupportCameraAnimation = (AnimationDrawable) imageID.getDrawable();
            cantSupportCameraAnimation.start();
        }
    }

    private void setupSnapStoryIconVisibility() {
        // When SnapStory is shown, its button and setting_41 appear and the plain settings button
        // hides; otherwise the reverse.
        boolean visible = SnapStoryNotificationMgr.isShow(this, mApp);

        setVisibilityByID(R.id.button_snap_story, visible);
        setVisibilityByID(R.id.button_setting_41, visible);
        setVisibilityByID(R.id.button_setting, !visible);
    }

    //画像受信のCan_t supportアニメーション判別
    private boolean isCantSupportCameraSSID(String ssid) {
        // True only while the unsupported message is visible, and either no camera is paired and
        // the slot text is blank, or the slot text equals the recorded SSID. Example: with SSID
        // "X" recorded and the message visible, a slot reading "X" animates.
        return (isVisibleMessageDisplayedCantSupportThisCamera() &&
                (((mApp.getBleAddressList() != null && mApp.getBleAddressList().size() == 0) &&
                        (ssid == null || ssid.isEmpty())) ||
                        (ssid != null && !ssid.isEmpty() && ssid.equals(mCantSupportCameraSSID))));
    }

    // カメラ接続画面に遷移
    private void startCameraConnectActivity(AppMode appMode, int connectedBleFlag, String addressBle) {
        // Refuses to start while an AUTO push runs or while the unsupported text is set. Otherwise
        // it wakes the BLE camera if an address was given, saves the mode, and opens the connect
        // screen without a result, unlike the MT variant.
        if (mTransferType != null) {
            if (mTransferType == ImagePushTransferType.AUTO) {
                Log.w(TAG, "startCameraConnectActivity: transferType is \"" + mTransferType + "\"");
                return;
            }
        }

        if (isMessageDisplayedCantSupportThisCamera()) {
            AlertUtil.errorAlert(this, R.string.can_t_support_this_camera);
            return;
        }

        if (addressBle != null) {
            mApp.wakeupBleDevice(addressBle, 0);
        }

        mApp.startToConnectOrSaveAppMode(appMode);

        Intent intent = new Intent(MainActivity.this, CameraConnectActivity.class);
        intent.putExtra("APP_MODE", appMode);
        intent.putExtra("WIFI_MODE", connectedBleFlag);
        startActivity(intent);
    }

    /**
     * Same checks as startCameraConnectActivity, but it opens the MT connect screen for a result
     * so REQUEST_CODE_CAMERA_CONNECT sets the back flags.
     */
    private void startMTCameraConnectActivity(AppMode appMode, int connectedBleFlag, String addressCameraBle) {
        if (mTransferType != null) {
            if (mTransferType == ImagePushTransferType.AUTO) {
                Log.w(TAG, "startMTCameraConnectActivity: transferType is \"" + mTransferType + "\"");
                return;
            }
        }

        if (isMessageDisplayedCantSupportThisCamera()) {
            AlertUtil.errorAlert(this, R.string.can_t_support_this_camera);
            return;
        }

        if (addressCameraBle != null) {
            mApp.wakeupBleDevice(addressCameraBle, 0);
        }

        mApp.startToConnectOrSaveAppMode(appMode);

        Intent intent = new Intent(MainActivity.this, MTCameraConnectActivity.class);
        intent.putExtra("APP_MODE", appMode);
        intent.putExtra("WIFI_MODE", connectedBleFlag);
        startActivityForResult(intent, REQUEST_CODE_CAMERA_CONNECT);
    }

    // デバイス選択画面表示
    private void showSelectBleDeviceAlert(int resId, DeviceSelectHandler handler) {
        // A null handler is ignored. A null name list, or a connected camera that is not paired,
        // passes null. One or no names pass the first BLE-connected address or null. More names
        // open a picker that passes the chosen address.
        if (handler == null) return;

        List<String> deviceNameList = mApp.getBleDisplayNameList();

        if(deviceNameList == null || isConnectedCameraNotPairing()) {
            handler.onDeviceSelected(null);
        } else if(deviceNameList.size() <= 1) {
            String target = null;
            for(String address : mApp.getBleAddressList()) {
                if(mApp.getConnectionState(address) == BluetoothLeClient.ConnectionState.CONNECTED) {
                    target = address;
                    break;
                }
            }
            handler.onDeviceSelected(target);
        } else {
            // The analytics screen depends on which button asked: look-in or live view.
            GoogleAnalyticsSender.sendGAScreen((resId == R.string.look_in_camera_s_photo) ? R.string.ga_screen_d01_1 : R.string.ga_screen_e01_1);
            SelectPairingCameraFragment.newInstance()
                    .setTitle(resId)
                    .setMessage(R.string.pairing_cameras_select_camera)
                    .setHasCancelButton(false)
                    .setOnItemSelectListener((fragment, address) -> {
                        handler.onDeviceSelected(address);
                        fragment.dismiss();
                    })
                    .show(this);
        }
    }

    // デバイス選択アラート
    public interface DeviceSelectHandler {
        /**
         * Receives the chosen BLE address, or null when none is connected or selectable.
         */
        void onDeviceSelected(String address);
    }

    // WiFiメッセージアラートOFF表示
    private void showWiFiOffAlert() {
        // Only a positive button is given. It opens Wi-Fi settings with REQUEST_CODE_WIFI_SETTING,
        // and the return restarts Bonjour.
        AlertUtil.showAlert(this, 0, R.string.wi_fi_is_off, R.string.to_connect_to_the_camera_turn_the_smartphone_s_wi_fi_on, R.string.to_wi_fi_settings, 0, (dialog, which) -> {
            mApp.showWifiSetting(this, REQUEST_CODE_WIFI_SETTING);
        });
    }

    // 位置情報付加権限リクエスト
    private void checkPermissionForLocation() {
        Log.i(TAG, "checkPermissionForLocation");
        // The flag stays set until the request settles or the user dismisses the follow-up dialog.
        mIsRequestingPermissions = true;

        requestPermissionAndRun(Manifest.permission.ACCESS_COARSE_LOCATION, (results) -> {
            if (results == null || results.isEmpty()) {
                return; // maybe something illegal
            }

            PermissionUtil.RequestedPermission r = results.get(0);
            switch (r.result) {
                case ALREADY_GRANTED:
                case REQUESTED_AND_GRANTED:
                    mIsRequestingPermissions = false;
                    break;
                case REQUESTED_AND_DENIED:
                    // After a denial, "allow" asks again by calling this method once more; cancel
                    // just ends the flow.
                    showErrorDialogForAccessLocationInfoToRegisterCamera((dialog, which) -> checkPermissionForLocation(), (dialog, which) -> mIsRequestingPermissions = false);
                    break;
                case REQUESTED_AND_NOT_REREQUESTABLE:
                case NOT_REQUESTABLE:
                    // When the system will not show the request again, "allow" opens the app's OS
                    // settings page instead.
                    showErrorDialogForAccessLocationInfoToRegisterCamera((dialog, which) -> {
                        mIsRequestingPermissions = false;
                        PermissionUtil.startOsSettingsActivity(this);
                    }, (dialog, which) -> mIsRequestingPermissions = false);
                    break;
                default:
                    break;
            }
        });
    }

    // ストレージアクセス権限リクエスト
    private void checkPermissionForStorageAccess(Runnable runnableOnUserAllowed) {
        Log.i(TAG, "checkPermissionForStorageAccess");
        // Every outcome except NOT_REQUESTABLE, denial included, marks storage as checked and goes
        // on to the next step, which is the location request.
        mIsRequestingPermissions = true;

        requestPermissionAndRun(Manifest.permission.WRITE_EXTERNAL_STORAGE, (results) -> {
            if (results == null || results.isEmpty()) {
                return; // maybe something illegal
            }

            PermissionUtil.RequestedPermission r = results.get(0);
            switch (r.result) {
                case ALREADY_GRANTED:
                case REQUESTED_AND_GRANTED:
                case REQUESTED_AND_DENIED:
                case REQUESTED_AND_NOT_REREQUESTABLE:
                    mApp.setDidCheckPermissionForStorageAccessJustAfterStarting(true);
                    // Posted so the next permission request starts after this callback has
                    // returned.
                    HandlerUtil.postOnMainLooper(() -> {
                        mIsRequestingPermissions = false;
                        runnableOnUserAllowed.run();
                    });
                    break;
                // NOT_REQUESTABLE shows an alert. "Allow" opens OS settings without going on to
                // location; cancel marks storage checked and goes on.
                case NOT_REQUESTABLE:
                    AlertDialogFragment fragment = AlertDialogFragment.newInstance();
                    fragment.setMessage(R.string.storage_access_is_not_allowed);
                    fragment.setPositiveButton(R.string.allow);
                    fragment.setNegativeButton(R.string.cancel);
                    fragment.setPositiveButtonListener((dialog, which) -> {
                        mIsRequestingPermissions = false;
                        PermissionUtil.startOsSettingsActivity(this);
                    });
                    fragment.setNegativeButtonListener((dialog, which) -> {
                        mApp.setDidCheckPermissionForStorageAccessJustAfterStarting(true);
                        HandlerUtil.postOnMainLooper(() -> {
                            mIsRequestingPermissions = false;
                            runnableOnUserAllowed.run();
                        });
                    });
                    fragment.showAlert(this);
                    break;
            }
        });
    }

    // 位置情報アクセスエラーアラート
    private void showErrorDialogForAccessLocationInfoToRegisterCamera(DialogInterface.OnClickListener onConfirmListener, DialogInterface.OnClickListener onCancelListener) {
        // Builds a titled error dialog whose positive and negative buttons run the listeners given
        // by the caller.
        AlertDialogFragment fragment = AlertDialogFragment.newInstance();
        fragment.setTitle(R.string.error);
        fragment.setMessage(R.string.camera_registration_requires_acquisition_of_location_info);
        fragment.setPositiveButton(R.string.allow);
        fragment.setNegativeButton(R.string.cancel);
        fragment.setPositiveButtonListener(onConfirmListener);
        fragment.setNegativeButtonListener(onCancelListener);
        fragment.showAlert(this);
    }

    private void setOnClickListener(int viewID) {
        View v = findViewById(viewID);
        if (v != null) {
            v.setOnClickListener(this);
        }
    }

    private Intent intentWithClass(Class<?> clazz) {
        return new Intent(this, clazz);
    }

    /**
     * Handles only the "PHASE" action. A missing MESSAGE extra reads as 0, which
     * receiveConnectionSeqenceMessage ignores.
     */
    private class ConnectionSeqenceReceiver extends BroadcastReceiverWithFilter {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != null) {
                switch (action) {
                    case "PHASE":
                        int message = intent.getIntExtra("MESSAGE", 0);
                        receiveConnectionSeqenceMessage(message, intent);
                        break;
                }
            }
        }

        @Override
        public IntentFilter filter() {
            return new IntentFilter("PHASE");
        }
    }

    /**
     * Redraws the layout, SSID texts and camera icons when a camera is resolved or lost, when the
     * network state changes, or when a command comes from the camera.
     */
    private class CameraExistenceReceiver extends BroadcastReceiverWithFilter {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The normal app refreshes the layout before the SSID texts, because updateCameraIcon
            // below reads both.
            if (!isGolfOrBiz()) {
                //カメラの台数にあわせてレイアウト表示
                updateCameraConnectionLayout();

                //SSIDの表示
                updateCameraSSID();
            }

            //カメラアイコン
            updateCameraIcon();

            if (isGolfOrBiz()) {
                updateCameraAndMTSSID();
            }
        }

        @Override
        public IntentFilter filter() {
            return filterWithActions(
                    "CAMERA_RESOLVED",
                    "CAMERA_LOST",
                    "jp.co.dradania.exilimconnect.servic.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED",
                    "COMMAND_FROM_CAMERA");
        }
    }

    /**
     * BLE connection and credential events redraw the pairing icons and SSID texts; the camera
     * icons are left unchanged here.
     */
    private class BleStatusReceiver extends BroadcastReceiverWithFilter {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (isGolfOrBiz()) {
                updateCameraAndMTSSID();
                updateParingIconForMT();
            } else{
                //カメラの台数にあわせてレイアウト表示
                updateCameraConnectionLayout();

                //SSIDの表示
                updateCameraSSID();

                //ペアリングアイコンの表示
                updateParingIcon();
            }
        }

        @Override
        public IntentFilter filter() {
            return filterWithActions(
                    "jp.co.dradania.exilimconnect.ble.ACTION_GATT_DISCONNECTED",
                    "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD",
                    "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_NO_SSID_AND_PASSWORD",
                    "jp.co.dradania.exilimconnect.app.BluetoothLeClient.SERVICE_CONNECTED",
                    "jp.co.dradania.exilimconnect.app.BluetoothLeClient.SERVICE_DISCONNECTED",
                    "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DEVICE_CONNECTED",
                    "jp.co.dradania.exilimconnect.app.BluetoothLeClient.CANCEL_CONNECT");
        }
    }
}
