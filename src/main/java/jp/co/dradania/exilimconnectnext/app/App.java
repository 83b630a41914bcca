/*
 * Builds and owns the app-wide managers, but only in the main process, and routes device events
 * between them. A camera's Bluetooth LE broadcast carries an SSID and password, which leads to a
 * Wi-Fi switch or a camera search. The network-state receiver's Wi-Fi connected flag starts or
 * stops discovery. Discovery results become camera managers in CameraListManager, which are then
 * connected using the pending AppMode. Found and lost cameras and network changes are re-sent as
 * in-process broadcasts. Activity lifecycle callbacks track the foreground activity for
 * background-only work, and many public methods are null-guarded pass-throughs to the BLE client.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.ble.BleDevice;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraListManager;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushManager;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.mt.params.APO;
import jp.co.dradania.exilimconnectnext.mt.params.MTVolume;
import jp.co.dradania.exilimconnectnext.mt.params.RTColor;
import jp.co.dradania.exilimconnectnext.mt.params.RTMode;
import jp.co.dradania.exilimconnectnext.scene.SceneAlbumApi;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BleUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.DelayedTask;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;
import jp.co.dradania.exilimconnectnext.util.LocationUpdater;
import jp.co.dradania.exilimconnectnext.util.NotificationUtil;
import jp.co.dradania.exilimconnectnext.util.PackageInfoUtil;
import jp.co.dradania.exilimconnectnext.util.ToastUtil;

public class App extends MultiDexApplication implements CameraManager.Host {
    // Notification
    private static final int NOTIFICATION_ID_WITH_PROGRESS = 1;
    // Geo tag
    private static final int GEO_TAG_LIST_COUNT_MAX = 10000;

    private static final String TAG = App.class.getSimpleName();
    /**
     * Action and extra that NetworkStateCheckerReceiver switches on and reads;
     * broadcastNetworkStateChangd reuses both names when it re-sends the state in-process.
     */
    public static final String EXTRA_IS_CONNECTED = "jp.co.dradania.exilimconnect.servic.NetworkStateCheckerService.extra.IS_CONNECTED";
    public static final String ACTION_NETWORK_STATE_CHANGED = "jp.co.dradania.exilimconnect.servic.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED";
    /**
     * Extra key and actions for broadcastCameraAddressInfo: RESOLVED is sent when a camera is
     * found or reused on the current network, LOST when a camera manager is removed.
     */
    public static final String EXTRA_CAMERA_ADDRESS_INFO = "CAMERA_ADDRESS_INFO";
    public static final String ACTION_CAMERA_RESOLVED = "CAMERA_RESOLVED";
    public static final String ACTION_CAMERA_LOST = "CAMERA_LOST";

    /**
     * The same service type goes to BonjourClient and to CameraManager.examineExistence, so both
     * discovery paths look for one service.
     */
    private static final String CAMERA_SERVICE_TYPE = "_remote-view._tcp";
    /**
     * Passed as the second argument to AppPreferences.getCameraAddress and getCameraPort in
     * startBonjourService, together with the next constant.
     */
    private static final String CAMERA_IP = "192.168.100.2";
    private static final int CAMERA_PORT = 80;
    /**
     * Connected-SSID value that getConnectedSSID turns into null outside the golf app, so callers
     * see it as "no SSID".
     */
    private static final String UNDECODED_SSID = "0x";

    /**
     * One of three album names; onServiceResolved picks one by app type and hands it to
     * CameraListManager when it adds a camera manager.
     */
    public static final String ALBUM_NAME_FOR_GOLF = "EXILIM Connect for GOLF";
    private static final String ALBUM_NAME_FOR_BIZ = "EXILIM Connect for Biz";
    private static final String ALBUM_NAME = "EXILIM Connect";

    private static final boolean USE_BONJOUR = false;
    private static final boolean USE_HTTPS = false;

    /**
     * Stays null when BLE was unavailable in onCreate, and again after willTerminate. Public
     * pass-throughs therefore check for null, and code that calls it after hasPairingCamera relies
     * on that method returning false when it is null.
     */
    private BluetoothLeClient mBluetoothLeClient;

    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;
    /**
     * Set to true by the first onResumeOnMainActivity; nothing in this class sets it back to
     * false.
     */
    private boolean mDidShowMainActivity;

    /**
     * Created eagerly and handed out by getConnectionTimer; this class never schedules on it.
     */
    private DelayedTask mConnectionTimer = new DelayedTask();
    /**
     * Last Wi-Fi connection flag taken from the network-state broadcast; it is false until the
     * first broadcast arrives, so reSrartBonjourServiceIfWiFiConnected does nothing before then.
     */
    private boolean mIsConnected;

    /**
     * Next id for postNotification, incremented after each post so plain notifications stack
     * instead of replacing each other; starting at 2 keeps them clear of the progress
     * notification's id 1.
     */
    private int mNotificationId = 2;

    private GeoTagMgr mGeoTagMgr;
    private LocationMonitor mLocationMonitor;
    private LocationUpdater mLocationUpdater;
    private WakeLockManager mWakeLockManager;
    private OperationHistoryMgr mOperationHistoryMgr;
    private CameraListManager mCameraListManager;
    private TranscodeManager mTranscodeManager;
    private WiFiSwitchManager mWiFiSwitchManager;
    private ConnectionStatusMgr mConnectionStatusMgr;
    private BleScanClient mBleScanClient;
    private BroadcastReceiverWithFilter mBLEActionReceiver;
    private BroadcastReceiverWithFilter mMTBLEActionReceiver;
    private SceneAlbumApi mSceneAlbumApi;
    /**
     * -1 means no one-time-share album; createSceneAlbumIdForOneTimeShare stores an id only after
     * the album's web URL has been written to the device.
     */
    private long mSceneAlbumIdForOneTimeShare = -1L;

    private NetworkStateCheckerClient mNetworkStateCheckerClient;
    /**
     * Mode waiting for the next connection. startToConnect passes it to the camera manager and
     * resets it to NONE only when a manager was actually given.
     */
    private AppMode mAppMode = AppMode.NONE;
    /**
     * Simple class names and the instance kept by the lifecycle callbacks; a non-null
     * mAppForegroundActivity is how this class decides the app is in the foreground.
     */
    private String mForegroundActivity = null;
    private String mBackgroundActivity = null;
    private String mPrevActivity = null;
    private Activity mAppForegroundActivity = null;
    private String mMTRemoteReturnActivity = null;
    private boolean mFinishFlag = false;
    private BonjourClient mBonjourClient;
    private BroadcastReceiverWithFilter mBonjourReceiver;
    private AppType mAppType;
    /**
     * Plain flag set and read by callers through its accessor pair; this class never changes it
     * itself.
     */
    private boolean mDidCheckPermissionForStorageAccessJustAfterStarting = false;

    /**
     * Returns the value registered in AndroidManifest.xml in a "<meta-data
     * android:name="{@param inKey}" android:value="xxx"></meta-data>" declaration
     *
     * @param inContext Context of application
     * @param inKey     name of tag in "<meta-data>" declaration
     * @return value in "<meta-data>" declaration
     */
    private static String getMetaValue(final Context inContext, final String inKey) {
        String value = null;

        // parameter check
        if ((null != inContext) && (null != inKey)) {
            // Any failure while reading the package's metadata is swallowed, so the method returns
            // null rather than throwing; it also returns null when there is no metadata bundle or
            // no such key, and the value is logged either way.
            try {
                final PackageManager packageManager = inContext.getPackageManager();
                final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                        inContext.getPackageName(), PackageManager.GET_META_DATA);
                final Bundle metaData = (null != applicationInfo) ? applicationInfo.metaData : null;
                if (null != metaData) {
                    value = metaData.getString(inKey);
                }
            } catch (final Exception e) {
            }
            Log.d(TAG, "\"" + inKey + "\": \"" + value + "\"");
        }
        return value;
    }

    /**
     * Scans the running processes for the entry whose pid matches this process and returns its
     * name, or null when the system returns no list or nothing matches.
     */
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> processesInfoList =
                manager.getRunningAppProcesses();
        if (processesInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processesInfoList) {
                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            }
        }

        return null;
    }

    public static App getApp(ContextWrapper inContext) {
        // The cast holds only because this class is the application object, so any
        // ContextWrapper's application context is this instance.
        return (App) inContext.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This Application object is set up only in the app's main process.
        final String processName = getProcessName(getApplicationContext());

        // Instances created in a secondary process stop here with every manager left null, so in
        // those processes the getters return null and the pass-throughs that touch managers fail
        // or do nothing.
        if (processName.equals("jp.co.dradania.exilimconnect")) {
            Log.i(TAG, " ");
            Log.i(TAG, " ");
            Log.i(TAG, "onCreate");
        } else {
            Log.w(TAG, "onCreate from \"" + processName + "\"");
            return;
        }

        // Analytics is set up before anything else so the notification-status log near the end of
        // onCreate has a sender.
        GoogleAnalyticsSender.initialize(this);

        // The app type comes from the package name. It has to be set before the BLE block below,
        // because isGolfApp and isBizApp read it.
        mAppType = AppType.fromString(getPackageName());

        mWiFiSwitchManager = new WiFiSwitchManager(this);

        // BLE objects exist only when both the OS version and the hardware support BLE. Otherwise
        // all four BLE fields stay null, pass-throughs do nothing, list getters return null, and
        // state getters report NOT_PAIRING.
        if (BleUtil.isAvalableWithOSVersion() && BleUtil.isAvalableWithHardware(this)) {
            mBLEActionReceiver = new BLEActionReceiver();
            mBLEActionReceiver.register(this);
            // The MT status receiver is golf-only; willTerminate unregisters it under the same
            // condition.
            if (isGolfApp()) {
                mMTBLEActionReceiver = new MTBLEActionReceiver(this);
                mMTBLEActionReceiver.register(this);
            }
            mBleScanClient = new BleScanClient(this);
            mBluetoothLeClient = new BluetoothLeClient(this);
        }

        mCameraListManager = new CameraListManager(this);
        // The receiver given here gets the Wi-Fi state changes that start and stop camera
        // discovery; the checker itself is started later, by willResume.
        mNetworkStateCheckerClient = new NetworkStateCheckerClient(this,
                new NetworkStateCheckerReceiver());
        mBonjourClient = new BonjourClient(this, CAMERA_SERVICE_TYPE);

        // Only the biz app gets a LocationMonitor, so getLocationMonitor returns null in the other
        // app types.
        if (isBizApp()) {
            mLocationMonitor = new LocationMonitor(this);
        }
        mLocationUpdater = new LocationUpdater(this);
        mWakeLockManager = new WakeLockManager(this);
        mTranscodeManager = new TranscodeManager(this);

        mGeoTagMgr = new GeoTagMgr(this, GEO_TAG_LIST_COUNT_MAX);

        if (SceneAlbumApi.isAvailable()) {
            mSceneAlbumApi = new SceneAlbumApi(this);
        }

        mOperationHistoryMgr = new OperationHistoryMgr(this, 10);
        mConnectionStatusMgr = new ConnectionStatusMgr(this);

        // The BLE client's own onCreate runs only after every manager above exists, because its
        // callbacks may reach them through this App.
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.onCreate();
        }

        if (mWiFiSwitchManager != null) {
            mWiFiSwitchManager.onCreate();
        }

        // Mirrors the stop condition in unpairWithCamera: location updates run only outside the
        // golf app, with a paired camera and geo-tagging enabled. Without BLE, hasPairingCamera is
        // false, so this never starts.
        if (!isGolfApp() && hasPairingCamera() && AppPreferences.getEmbedGeoTag(this)) {
            // Start LocationUpdater to update Location.
            getLocationUpdater().start();
        }

        // Remove pushed images left over from before
        ImagePushManager.removeAll(App.this);

        // Started last among the managers; willTerminate stops it and clears the field.
        mConnectionStatusMgr.start();

        GoogleAnalyticsSender.logNotificationStatus(false);

        // Only onActivityStarted and onActivityPaused change state. Because a pause clears the
        // foreground fields, getAppForegroundActivity is null from an activity's pause until the
        // next activity start.
        mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // When activity A opens B, A pauses first and then B starts, so the fields end as
                // foreground B with the background name cleared.
                mForegroundActivity = activity.getClass().getSimpleName();
                mBackgroundActivity = null;
                mAppForegroundActivity = activity;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Clearing the foreground instance here is what lets onCompleteImagePush and the
                // MT status alert treat the app as being in the background.
                mForegroundActivity = null;
                mBackgroundActivity = activity.getClass().getSimpleName();
                mAppForegroundActivity = null;
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };

        // Registered only in the main process, because other processes returned earlier in
        // onCreate.
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }

    @Override
    public void onTerminate() {
        // Same main-process test as onCreate, so teardown runs only where the managers were built.
        // Android calls onTerminate only in emulated process environments, so willTerminate is
        // also a public method.
        final String processName = getProcessName(getApplicationContext());
        if (!processName.equals("jp.co.dradania.exilimconnect")) {
            super.onTerminate();
            return;
        }

        Log.d(TAG, "onTerminate");
        willTerminate();

        super.onTerminate();
    }

    public String getForegroundActivity() {
        return mForegroundActivity;
    }

    public String getBackgroundActivity() {
        return mBackgroundActivity;
    }

    public Activity getAppForegroundActivity() {
        return mAppForegroundActivity;
    }

    public GeoTagMgr getGeoTagMgr() {
        return mGeoTagMgr;
    }

    public SceneAlbumApi getSceneAlbumApi() {
        return mSceneAlbumApi;
    }

    public OperationHistoryMgr getOperationHistoryMgr() {
        return mOperationHistoryMgr;
    }

    public LocationMonitor getLocationMonitor() {
        return mLocationMonitor;
    }

    public LocationUpdater getLocationUpdater() {
        return mLocationUpdater;
    }

    public boolean isEnableLocationSetting() {
        // Delegates with no null check; mLocationUpdater is always built in the main process and
        // is never cleared by willTerminate.
        return mLocationUpdater.isEnableLocationSetting();
    }

    public DelayedTask getConnectionTimer() {
        return mConnectionTimer;
    }

    /**
     * App type
     *
     * @return App type
     */
    public AppType getAppType() {
        return mAppType;
    }

    /**
     * Normal version
     *
     * @return Normal version or not
     */
    public boolean isNormalApp() {
        // These three checks compare the type fixed in onCreate; in a secondary process mAppType
        // is null and all three return false.
        return (getAppType() == AppType.NORMAL);
    }

    /**
     * Golf version
     *
     * @return Golf version or not
     */
    public boolean isGolfApp() {
        return (getAppType() == AppType.GOLF);
    }

    /**
     * Biz version
     *
     * @return Biz version or not
     */
    public boolean isBizApp() {
        return (getAppType() == AppType.BIZ);
    }

    public long getSceneAlbumIdForOneTimeShare() {
        return mSceneAlbumIdForOneTimeShare;
    }

    public void setSceneAlbumIdForOneTimeShare(long inOneTimeShareSceneAlbumId) {
        mSceneAlbumIdForOneTimeShare = inOneTimeShareSceneAlbumId;
    }

    private AppMode getAppMode() {
        return mAppMode;
    }

    public void setAppMode(final AppMode inAppMode) {
        // The mode is only stored here; startToConnect, startToConnectOrSaveAppMode and
        // onServiceResolved later pass it to a camera manager.
        Log.i(TAG, "setAppMode(" + inAppMode + ")");
        this.mAppMode = inAppMode;
    }

    public boolean isWifiEnabled() {
        // No null check: after willTerminate clears mWiFiSwitchManager, this call throws.
        return mWiFiSwitchManager.isWifiEnabled();
    }

    public boolean isWiFiConnected() {
        // Reflects the last network-state broadcast, not a live query.
        return mIsConnected;
    }

    public boolean isBleScanStarted() {
        // False without BLE support, because then no scan client exists.
        return (mBleScanClient != null && mBleScanClient.isStarted());
    }

    public boolean isUnderCameraWiFi() {

        // With no camera manager at all the phone is never treated as being on camera Wi-Fi,
        // whatever SSID is connected.
        if (isCameraListEmpty()) {
            return false;
        }

        // With a paired camera, the BLE client decides whether the connected SSID belongs to one
        // of its cameras. Without pairing, any non-null SSID counts: connected to SSID "X" with
        // one camera manager present gives true, and a null SSID gives false.
        if (hasPairingCamera()) {
            return mBluetoothLeClient.isExistsWithSSID(getConnectedSSID());
        } else {
            return getConnectedSSID() != null;
        }
    }

    public boolean isUnderPairingCameraWiFi() {
        if (isCameraListEmpty()) {
            return false;
        }

        // Unlike isUnderCameraWiFi, an unpaired setup always gives false here, even when a camera
        // manager exists on the current SSID.
        if (hasPairingCamera()) {
            return mBluetoothLeClient.isExistsWithSSID(getConnectedSSID());
        } else {
            return false;
        }
    }

    public String getConnectedSSID() {
        // The golf app returns the raw SSID. The other types map the undecoded placeholder value
        // to null, so that value looks the same as being disconnected.
        if (isGolfApp()) {
            return mWiFiSwitchManager.getConnectedSSID();
        } else {
            final String ssid = mWiFiSwitchManager.getConnectedSSID();
            return (ssid != null && ssid.equals(UNDECODED_SSID)) ? null : mWiFiSwitchManager.getConnectedSSID();
        }
    }

    /**
     * Shows the Wi-Fi setting panel; the result is delivered to onActivityResult in "inActivity" with "inRequestCode"
     *
     * @param inActivity   Activity who call this method
     * @param inRequestCode Request Code for result callback
     */
    public void showWifiSetting(final Activity inActivity, final int inRequestCode) {
        // Discovery is stopped before leaving for the settings panel. It starts again on a later
        // network-state change or through reSrartBonjourServiceIfWiFiConnected.
        stopBonjourService();

        final Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // The intent is launched only when some activity resolves it; otherwise the user sees an
        // error alert instead of the launch failing.
        if (PackageInfoUtil.isFoundActivity(this, wifiSettingsIntent)) {
            inActivity.startActivityForResult(wifiSettingsIntent, inRequestCode);
        } else {
            AlertUtil.errorAlert(inActivity,
                    R.string.can_not_show_wi_fi_setting_panel_from_this_application);
        }

    }

    public void showGPSSetting(final Activity inActivity, final int inRequestCode) {
        // Same pattern as showWifiSetting, with the location settings action and the default
        // category added; the result comes back to inActivity under inRequestCode.
        final Intent gpsOptionsIntent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        gpsOptionsIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (PackageInfoUtil.isFoundActivity(this,
                gpsOptionsIntent)) {
            inActivity.startActivityForResult(gpsOptionsIntent, inRequestCode);
        } else {
            AlertUtil
                    .errorAlert(
                            inActivity,
                            R.string.can_not_show_wi_fi_setting_panel_from_this_application);
        }

    }

    public void postNotification(String inTitle, String inText) {
        // Every call posts a new notification under a fresh id, and earlier ones stay visible.
        NotificationUtil.postNotification(this, R.drawable.app_statusbar, R.drawable.app, inTitle, inText, mNotificationId++);
    }

    public void postNotificationWithProgress(String inTitle, String inText, int inCount, int inProgress) {
        // Every call reuses the single progress id, so inCount and inProgress update one
        // notification in place.
        NotificationUtil.postNotificationWithProgress(this, R.drawable.app_statusbar, R.drawable.app, inTitle, inText, inCount, inProgress, NOTIFICATION_ID_WITH_PROGRESS);
    }

    public void cancelNotificationWithProgress() {
        NotificationUtil.cancel(this, NOTIFICATION_ID_WITH_PROGRESS);
    }

    public void acquireWakeLock() {
        // Both wake-lock calls go straight to WakeLockManager. willTerminate releases the lock,
        // and the connection request path in BLEActionReceiver acquires it.
        mWakeLockManager.acquire();
    }

    public void releaseWakeLock() {
        mWakeLockManager.release();
    }

    public void onResumeOnMainActivity() {
        Log.d(TAG, "onResumeOnMainActivity: mDidShowMainActivity = " + mDidShowMainActivity);
        // Only the first call changes anything; later calls just log the current value.
        if (!mDidShowMainActivity) {
            mDidShowMainActivity = true;
        }
    }

    public boolean didShowMainActivity() {
        return mDidShowMainActivity;
    }

    public void willResume() {
        // Discovery depends on the network-state broadcasts this service sends, and onCreate does
        // not start the service, so camera discovery begins only after willResume is called.
        startNetworkStateCheckerService();
    }

    /**
     * Terminate Application. Clean up this application.
     */
    public void willTerminate() {
        // BLE action receiver
        if (mBLEActionReceiver != null) {
            // Each component is shut down and its field set to null, so a second willTerminate
            // skips it and later pass-throughs see null and do nothing.
            mBLEActionReceiver.unregister(this);
            mBLEActionReceiver = null;
        }

        // BluetoothLeClient
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.onTerminate();
            mBluetoothLeClient = null;
        }

        // WiFiSwitchManager
        if (mWiFiSwitchManager != null) {
            mWiFiSwitchManager.onTerminate();
            mWiFiSwitchManager = null;
        }

        if (mConnectionStatusMgr != null) {
            mConnectionStatusMgr.stop();
            mConnectionStatusMgr = null;
        }

        if (null != mTranscodeManager) {
            mTranscodeManager.onTerminate();
            mTranscodeManager = null;
        }
        // Unregistered only under the same golf check used when it was registered in onCreate.
        if (isGolfApp() && mMTBLEActionReceiver != null) {
            mMTBLEActionReceiver.unregister(this);
            mMTBLEActionReceiver = null;
        }

        // These four steps run on every call, even a repeated one; they use mBonjourClient,
        // mNetworkStateCheckerClient and mLocationUpdater, which are never cleared.
        stopBonjourService();
        stopNetworkStateCheckerService();
        getLocationUpdater().stop();

        releaseWakeLock();
    }

    /**
     * Only acts when no activity is in the foreground. It then waits one second on the main looper
     * and restarts discovery only if the last network state was connected.
     */
    public void onCompleteImagePush() {
        // App is in background when ImagePush is terminated.
        if (getAppForegroundActivity() == null) {
            HandlerUtil.postOnMainLooper(new Runnable() {
                @Override
                public void run() {
                    reSrartBonjourServiceIfWiFiConnected();
                }
            }, 1000L);
        }
    }

    public void transcode(String inPathToInFile) {
        // Ignored once willTerminate has cleared the transcode manager.
        if (mTranscodeManager != null) {
            mTranscodeManager.transcode(inPathToInFile);
        }
    }

    /**
     * Start scanning BLE devices.
     */
    public void startBleScan() {
        // Both scan calls do nothing when BLE was unavailable at startup or after termination.
        if (mBleScanClient != null) {
            mBleScanClient.start();
        }
    }

    public void stopBleScan() {
        if (mBleScanClient != null) {
            mBleScanClient.stop();
        }
    }

    public boolean hasPairingCamera() {
        // False without a BLE client, which lets callers such as isUnderCameraWiFi and
        // updatePeripheralPassword call mBluetoothLeClient after this check without a null check.
        return mBluetoothLeClient != null && mBluetoothLeClient.hasPairingCamera();
    }

    public List<String> getBleAddressList() {
        // Null, not an empty list, when there is no BLE client; callers such as isConnectMT must
        // handle null.
        return (mBluetoothLeClient != null) ? mBluetoothLeClient.getAddressList() : null;
    }

    public List<String> getBleDisplayNameList() {
        return (mBluetoothLeClient != null) ? mBluetoothLeClient.getDisplayNameList() : null;
    }

    public BluetoothLeClient.ConnectionState getConnectionState(final String inAddress) {
        // Without a BLE client every address reports NOT_PAIRING.
        return (mBluetoothLeClient != null) ? mBluetoothLeClient.getConnectionState(inAddress) : BluetoothLeClient.ConnectionState.NOT_PAIRING;
    }

    public void connectToBleDevice(final BleDevice inBleDevice, final String inDisplayName,
                                   boolean inSkipComfirmation) {
        if (mBluetoothLeClient != null) {
            // The camera and MT connect methods both end up in this same BLE client call.
            mBluetoothLeClient.connectToBleDevice(inBleDevice, inDisplayName, inSkipComfirmation);
        }
    }

    public void disconnectFromBleDevice(final String inAddress) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.disconnectFromBleDevice(inAddress);
        }
    }

    public void stopConnectToPeripheral(final String inAddress, final boolean deletePairingInfo) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.stopConnectToPeripheral(inAddress, deletePairingInfo);
        }
    }

    public void wakeupBleDevice(final String inAddress, int inTimeout) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.wakeupBleDevice(inAddress, inTimeout);
        }
    }

    public void unpairWithCamera(final String inAddress) {
        Log.i(TAG, "unpairWithCamera(" + inAddress + ")");

        // A null address is ignored. Otherwise pairing info is deleted, and once no paired camera
        // remains, auto-sorting to the scene album is turned off and location updates stop if
        // geo-tagging is on, matching the start condition in onCreate.
        if (inAddress != null) {
            stopConnectToPeripheral(inAddress, true);

            if (!hasPairingCamera()) {
                // Stop channel sorting when no camera is paired.
                AppPreferences.setAutoSortingToSceneAlbumID(false, this);

                // Stop Location update when no camera is paired.
                if (AppPreferences.getEmbedGeoTag(this)) {
                    getLocationUpdater().stop();
                }
            }
        }
    }

    /**
     * Get SSID List. The list is empty if there is no camera to be paired.
     *
     * @return SSID list
     */
    public List<String> getSSIDList() {
        // One entry per stored peripheral, in stored order, giving an empty list when nothing is
        // stored; it reads preferences, not the BLE client, so it works without BLE.
        List<String> ssidList = new ArrayList<>();
        List<PeripheralInfo> peripheralInfoList = AppPreferences.getBleDeviceInfos(this);
        if (peripheralInfoList.size() > 0) {
            for (PeripheralInfo bleDeviceInfo : peripheralInfoList) {
                ssidList.add(bleDeviceInfo.getSSID());
            }
        }

        return ssidList;
    }

    /**
     * Delete the Wi-Fi AP of the camera to be paired.
     */
    public void deletePeripheralAP() {
        // Only the first stored peripheral's SSID is used. A null or empty SSID, or a cleared
        // Wi-Fi manager, skips the delete, and the log line appears only when deleteAp reports
        // success.
        List<PeripheralInfo> peripheralInfoList = AppPreferences.getBleDeviceInfos(this);
        if (peripheralInfoList.size() > 0) {
            String ssid = peripheralInfoList.get(0).getSSID();

            if (ssid != null && !ssid.isEmpty()) {
                if (mWiFiSwitchManager != null) {
                    if (mWiFiSwitchManager.deleteAp(ssid)) {
                        Log.i(TAG, "deletePeripheralAP: " + ssid);
                    }
                }
            }
        }
    }

    /**
     * Update the password for the Wi-Fi of a camera to be paired.
     *
     * @param inNewPassword New Password
     */
    public void updatePeripheralPassword(String inNewPassword) {
        // The AP entry is deleted first, and then the new password goes to the first stored
        // peripheral whose display name equals the connected SSID. If nothing matches, or the SSID
        // is null, no password is written.
        Log.i(TAG, "updatePassword()");

        // Delete current Wi-Fi AP info. of camera
        deletePeripheralAP();

        // Search pairing info in Preferences.
        String ssid = getConnectedSSID();

        List<PeripheralInfo> peripheralInfoList = AppPreferences.getBleDeviceInfos(this);
        // Only returns early on null; an empty list just means the loop finds no match.
        if (peripheralInfoList == null) {
            return;
        }

        for (PeripheralInfo bleDeviceInfo : peripheralInfoList) {
            if (bleDeviceInfo.getDisplayName().equals(ssid)) {
                mBluetoothLeClient.updatePeripheralPassword(bleDeviceInfo.getDeviceAddress(),
                        inNewPassword);
                break;
            }
        }
    }

    public void reSrartBonjourServiceIfWiFiConnected() {
        Log.d(TAG, "reSrartBonjourServiceIfWiFiConnected: isWiFiConnected=" + isWiFiConnected());

        // Starts discovery only when the last network broadcast reported Wi-Fi connected.
        if (isWiFiConnected()) {
            startBonjourService();
        }
    }

    // Camera Manager

    /**
     * CameraManager
     *
     * @param inCameraAddressInfo
     * @return CameraManager Nullable.
     */
    public CameraManager cameraManagerFromAddress(final CameraAddressInfo inCameraAddressInfo) {
        // Wraps the single address in a list so it can reuse the list lookup, and returns the
        // first match or null when CameraListManager finds none.
        final List<CameraAddressInfo> list = new ArrayList<>(Arrays.asList(inCameraAddressInfo));
        final List<CameraManager> managerList = cameraManagerList(list);
        return (managerList != null && !managerList.isEmpty()) ? managerList.get(0) : null;
    }

    public void removeCameraManager(final CameraManager inCameraManager) {
        // Removal runs 150 ms later on the main looper. The address info is read before removal so
        // the LOST broadcast can still carry it; a null manager or null address info skips the
        // broadcast.
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                if (inCameraManager != null) {
                    CameraAddressInfo cameraAddressInfo = inCameraManager.getCameraAddressInfo();
                    mCameraListManager.removeCameraManager(inCameraManager);
                    if (cameraAddressInfo != null) {
                        broadcastCameraAddressInfo(ACTION_CAMERA_LOST, cameraAddressInfo);
                    }
                }
            }
        }, 150L);
    }

    public boolean isCameraListEmpty() {
        // Both isUnderCameraWiFi and isUnderPairingCameraWiFi return false early when this is
        // true.
        return mCameraListManager.isEmpty();
    }

    /**
     * Determine if we should scan with specific SSID
     *
     * @param inSSID SSID
     * @return true: Should scan, No existence of any connected camera or existence of same SSID
     * camera false: No need to scan
     */
    public boolean shouldScanWithSSID(final String inSSID) {
        Log.v(TAG, "shouldScanWithSSID(" + inSSID + ")");
        // Traced with current SSID "A": "A" gives true, "B" gives false while a camera is
        // connected and true when none is, and null always gives true.
        if (inSSID != null) {
            Log.v(TAG, "shouldScanWithSSID: Current SSID = " + mWiFiSwitchManager.getWifiSSID());
            if (inSSID.equals(mWiFiSwitchManager.getWifiSSID())) {
                Log.v(TAG, "shouldScanWithSSID: will return true");
                return true;
            }
            Log.v(TAG, "shouldScanWithSSID: !mCameraListManager.existsConnectedCamera()="
                    + !mCameraListManager.existsConnectedCamera());
            return !mCameraListManager.existsConnectedCamera();
        } else {
            Log.v(TAG, "shouldScanWithSSID: will return true (inSSID is null)");
            return true;
        }
    }

    public CameraManager firstCameraManager() {
        return mCameraListManager.firstCameraManager();
    }

    public List<CameraManager> cameraManagerList(List<CameraAddressInfo> inCameraAddressInfoList) {
        return mCameraListManager.cameraManagerListFromCameraAddressList(inCameraAddressInfoList);
    }

    public void startToConnectOrSaveAppMode(final AppMode inAppMode) {
        Log.i(TAG, "startToConnectOrSaveAppMode(" + inAppMode + ")");
        // The mode is saved before any checks, so even when nothing proceeds it waits for a later
        // startToConnect, such as the one in onServiceResolved.
        setAppMode(inAppMode);
        CameraManager cameraManager = firstCameraManager();
        String connectedSSID = getConnectedSSID();
        // Proceeds when no camera is paired, when the phone is on camera Wi-Fi, or when the
        // connected SSID equals the first camera manager's camera name.
        boolean proceed = !hasPairingCamera() || isUnderCameraWiFi() || (connectedSSID != null && cameraManager != null && connectedSSID.equals(cameraManager.getCamName()));
        if (proceed) {
            // With no camera managers yet, discovery starts and the saved mode is applied when a
            // camera resolves; an already connected manager is left as it is.
            if (mCameraListManager.isEmpty()) {
                startBonjourService();
            } else if (cameraManager != null) {
                if (cameraManager.isConnected()) {
                    Log.w(TAG, "CameraManager already exixst " + cameraManager);
                } else {
                    startToConnect(firstCameraManager());
                }
            }
        }
    }

    private void startToConnect(CameraManager inCameraManager) {
        // A null manager leaves the pending mode in place, so the next resolved camera still gets
        // it.
        if (startConnect(inCameraManager, getAppMode())) {
            setAppMode(AppMode.NONE);
        }
    }

    private boolean startConnect(final CameraManager inCameraManager, final AppMode inAppMode) {
        Log.d(TAG, "startConnect(" + inCameraManager + ", \"" + inAppMode + "\")");
        // True only when a manager was given and asked to connect, which is when startToConnect
        // clears the pending mode.
        if (inCameraManager != null) {
            inCameraManager.startConnect(inAppMode);
            return true;
        }
        return false;
    }

    private void switchToApOrSearchCamera(final String inSSID, final String inPassword) {
        Log.d(TAG, "switchToApOrSearchCamera(" + inSSID + ")");

        // A request for a different SSID is dropped, with a debug toast, while the first camera is
        // in LIVEVIEW or WEBSERVER mode. Switching networks would otherwise cut into that camera's
        // session.
        if (!inSSID.equals(mWiFiSwitchManager.getWifiSSID())) {
            CameraManager cameraManager = mCameraListManager.firstCameraManager();
            if (cameraManager != null && (cameraManager.getAppMode().equals(AppMode.LIVEVIEW) || cameraManager.getAppMode().equals(AppMode.WEBSERVER))) {
                ToastUtil.debug(App.this, "wakeup\u901a\u77e5\u3092\u7121\u8996\u3057\u307e\u3057\u305f\u3002");
                return;
            }
        }

        // After a real switch the old camera managers are cleared, and new ones come from
        // discovery on the new network. When already on that AP, existing managers are reused: an
        // empty list starts discovery, and otherwise the first camera is announced again and
        // connected if it isn't already.
        if (switchToAp(inSSID, inPassword)) {
            // Clear old cameras while switching AP
            mCameraListManager.clear();
        } else {
            if (mCameraListManager.isEmpty()) {
                startBonjourService();
            } else {
                CameraManager cameraManager = firstCameraManager();
                if (cameraManager != null) {
                    // The camera found on this network counts as resolved, as a newly found one.
                    broadcastCameraAddressInfo(ACTION_CAMERA_RESOLVED, cameraManager.getCameraAddressInfo());
                    if (cameraManager.isConnected()) {
                        Log.w(TAG, "CameraManager already exixst " + cameraManager);
                    } else {
                        startToConnect(firstCameraManager());
                    }
                }
            }
        }
    }

    private boolean switchToAp(String inSsid, String inNetworkKey) {
        Log.d(TAG, "switchToAp: " + inSsid);
        // Returns true only when the Wi-Fi manager was asked to switch. It returns false, with a
        // debug toast, when already on that SSID, and false when the manager has been cleared.
        if (mWiFiSwitchManager != null) {
            String currentSSID = mWiFiSwitchManager.getWifiSSID();

            Log.i(TAG, "CurrentSSID=\"" + currentSSID + "\"");
            if (!inSsid.equals(currentSSID)) {
                mWiFiSwitchManager.switchToAp(inSsid, inNetworkKey);
                return true;
            } else {
                Log.d(TAG, "Already in \"" + currentSSID + "\"");
                ToastUtil.debug(this, String.format("\u3059\u3067\u306b%s\u306eAP\u306b\u63a5\u7d9a\u6e08\u307f\u3067\u3059\u3002", currentSSID));
            }
        }
        return false;
    }

    private void didReceiveImageCaptureTime(long inImageCaptureTime) {
        // Stores the capture time paired with the current location only when the updater reports a
        // valid location; otherwise it just logs, so that capture gets no geo tag.
        if (getGeoTagMgr() != null) {
            if (getLocationUpdater().isLocationValid()) {
                getGeoTagMgr().insert(inImageCaptureTime, getLocationUpdater().getLocation());
            } else {
                Log.w(TAG, "didReceiveImageCaptureTime(" + inImageCaptureTime + "): location is not valid.");
            }
        }
    }

    private void createSceneAlbumIdForOneTimeShare(String inAddress, String inRequestID, final String inAlbumName) {
        Log.d(TAG, "createSceneAlbumIdForOneTimeShare(" + inAddress + ", " + inRequestID + ", " + inAlbumName + ")");

        final SceneAlbumApi sceneAlbumApi = getSceneAlbumApi();

        // Nothing is sent back unless the scene album API exists (created only when available) and
        // reports version 2 or higher.
        if (sceneAlbumApi != null) {
            final int apiVersion = sceneAlbumApi.getVersion(App.this, 0);
            Log.d(TAG, "ApiVersion=" + apiVersion);

            if (apiVersion >= 2) {
                // An id of -1 means the shared album could not be created. The album must then be
                // readable and have a web URL before the URL is written to the requesting device
                // with its request id. The id is stored for one-time sharing only after that write
                // call.
                final long albumId = sceneAlbumApi.addSharedAlbum(inAlbumName);
                if (albumId != -1L) {
                    final SceneAlbumApi.Album album = sceneAlbumApi.getAlbum(albumId);
                    if (album != null) {
                        Log.d(TAG, "Album id=" + albumId + ", webAlbumUrl=" + album.webAlbumUrl);
                        if (album.webAlbumUrl != null) {
                            mBluetoothLeClient.writeSceneAlbumWebUri(inAddress, inRequestID, album.webAlbumUrl, 200);
                            setSceneAlbumIdForOneTimeShare(albumId);
                        } else {
                            Log.e(TAG, "Album id=" + albumId + ", webAlbumUrl is null.");
                        }
                    } else {
                        Log.e(TAG, "Fail to get album (id=" + albumId + ") info");
                    }
                } else {
                    Log.e(TAG, "Fail to create album (" + inAlbumName + ")");
                }
            } else {
                Log.e(TAG, "API Version is " + apiVersion);
            }
        }
    }

    private void onServiceResolved(NsdServiceInfo serviceInfo, Map<String, String> attribute) {
        // A null result from createFromNsdServiceInfo ignores the event. Otherwise RESOLVED is
        // broadcast before the manager is added, the manager is looked up again by address, and a
        // connection starts with the pending mode.
        CameraAddressInfo cameraAddressInfo = CameraAddressInfo.createFromNsdServiceInfo(serviceInfo, attribute);
        if (cameraAddressInfo != null) {
            broadcastCameraAddressInfo(ACTION_CAMERA_RESOLVED, cameraAddressInfo);

            String albumName;
            if (isGolfApp()) {
                albumName = ALBUM_NAME_FOR_GOLF;
            } else if (isBizApp()) {
                albumName = ALBUM_NAME_FOR_BIZ;
            } else {
                albumName = ALBUM_NAME;
            }

            // The album name follows the app type, golf before biz before the default, and the
            // current Wi-Fi network is passed along when the switch manager still exists.
            mCameraListManager.addCameraManagerIfNeed(cameraAddressInfo, (mWiFiSwitchManager != null) ? mWiFiSwitchManager.getNetwork() : null, albumName);
            CameraManager cameraManager = mCameraListManager.findWithCameraAddressInfo(cameraAddressInfo);

            startToConnect(cameraManager);
        }
    }

    private void onServiceLost(NsdServiceInfo serviceInfo) {
        // A LOST broadcast goes out only when a camera manager with this service name was actually
        // removed.
        CameraAddressInfo cameraAddressInfo = mCameraListManager.removeCameraManagerIfNeed(serviceInfo.getServiceName());
        if (cameraAddressInfo != null) {
            broadcastCameraAddressInfo(ACTION_CAMERA_LOST, cameraAddressInfo);
        }
    }

    private class NetworkStateCheckerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_NETWORK_STATE_CHANGED:
                    // A missing extra counts as disconnected. Disconnecting cancels any connection
                    // sequence, drops every camera manager and stops discovery.
                    mIsConnected = intent.getBooleanExtra(EXTRA_IS_CONNECTED, false);
                    Log.d(TAG, "NetworkStateChecker isConnected=" + isWiFiConnected());

                    if (isWiFiConnected()) {
                        startBonjourService();
                    } else {
                        mCameraListManager.cancelCameraConnectionSequence();
                        mCameraListManager.clear();

                        stopBonjourService();
                    }

                    // Re-sent in-process with mIsConnected just updated, so listeners see the same
                    // value the logic above acted on.
                    broadcastNetworkStateChangd();

                    // The location restart is posted to the main looper and skipped in the golf
                    // app, matching the geo-tag handling in onCreate.
                    HandlerUtil.postOnMainLooper(new Runnable() {
                        @Override
                        public void run() {
                            if (!isGolfApp()) {
                                App.this.getLocationUpdater().reStart();
                            }
                        }
                    });
                    break;

                default:
                    Log.w(TAG, "Unknown action=" + action);
                    break;
            }
        }
    }

    private class BLEActionReceiver extends BroadcastReceiverWithFilter {
        @Override
        public void onReceive(Context context, final Intent inIntent) {
            final String action = inIntent.getAction();
            switch (action) {
                // Credentials received over BLE trigger a Wi-Fi switch or a camera search, and the
                // pairing is recorded in the operation history.
                case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD": {
                    final String ssid = inIntent.getStringExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.SSID");
                    final String password = inIntent.getStringExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.PASSWORD");
                    switchToApOrSearchCamera(ssid, password);
                    getOperationHistoryMgr().addOperationHistory("Paring");
                }
                break;

                case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_NO_SSID_AND_PASSWORD": {
                    Log.i(TAG, "onReceive(" + action + ")");
                }
                break;

                case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DEVICE_CONNECTED": {
                    Log.i(TAG, "onReceive(" + action + ")");
                }
                break;

                // The device is first woken with a timeout of 250. One second later, on the main
                // looper, a wake lock is taken and the SSID and password are read from the
                // captured intent to switch networks.
                case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.CONNECTION_REQUEST_BY_SERVER": {
                    String address = inIntent.getStringExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.ADDRESS");

                    wakeupBleDevice(address, 250);

                    HandlerUtil.postOnMainLooper(new Runnable() {
                        @Override
                        public void run() {
                            acquireWakeLock();
                            final String ssid = inIntent.getStringExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.SSID");
                            final String password = inIntent.getStringExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.PASSWORD");
                            switchToApOrSearchCamera(ssid, password);
                        }
                    }, 1000L);
                }
                break;

                case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.RECEIVE_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIM": {
                    // A missing capture time is read as 0 and still passed on to the geo-tag
                    // lookup.
                    final long captureTime = inIntent.getLongExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.IMAGE_CAPTURE_TIME", 0L);
                    didReceiveImageCaptureTime(captureTime);
                }
                break;

                case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.RECEIVE_ONE_TIME_SHARE_ALBUM_NAME": {
                    final String requestID = inIntent.getStringExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.REQUEST_ID");
                    final String albumName = inIntent.getStringExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.ALBUM_NAME");
                    final String address = inIntent.getStringExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.ADDRESS");

                    // The address and request id are needed so the album URL can be written back
                    // to the device that asked.
                    createSceneAlbumIdForOneTimeShare(address, requestID, albumName);
                }
                break;

                case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.ERROR": {
                    // A fatal BLE error is reported only as a debug toast; no state is reset here.
                    ToastUtil.debug(App.this,
                            "Bluetooth Smart\u3067\u6df1\u523b\u306a\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u30ab\u30e1\u30e9\u306e\u96fb\u6e90\u3092\u30aa\u30f3\u306b\u3057\u3066\u304b\u3089\u3001\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002");
                }
                break;

                case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.TIMEOUT": {
                    final String message = inIntent.getStringExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.MESSAGE");
                    ToastUtil.debug(App.this, message);
                    break;
                }

                default: {
                    Log.w(TAG, "Unknown action=" + action);
                    break;
                }
            }
        }

        @Override
        public IntentFilter filter() {
            // Lists the actions that the registration made in onCreate subscribes to.
            return filterWithActions("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD",
                    "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_NO_SSID_AND_PASSWORD",
                    "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DEVICE_CONNECTED",
                    "jp.co.dradania.exilimconnect.app.BluetoothLeClient.CONNECTION_REQUEST_BY_SERVER",
                    "jp.co.dradania.exilimconnect.app.BluetoothLeClient.RECEIVE_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIM",
                    "jp.co.dradania.exilimconnect.app.BluetoothLeClient.RECEIVE_ONE_TIME_SHARE_ALBUM_NAME",
                    "jp.co.dradania.exilimconnect.app.BluetoothLeClient.ERROR");
        }
    }

    private void startNetworkStateCheckerService() {
        // The start and stop helpers wrap the client created in onCreate; willResume starts it and
        // willTerminate stops it.
        mNetworkStateCheckerClient.start();
    }

    private void stopNetworkStateCheckerService() {
        mNetworkStateCheckerClient.stop();
    }

    private void startBonjourService() {
        // The null check registers the receiver only once, however often discovery is started.
        // Each call still repeats the existence check against the configured camera address and
        // port on the current network.
        if (mBonjourReceiver == null) {
            mBonjourReceiver = new BonjourReceiver();
            mBonjourReceiver.register(this);
        }

        CameraManager.examineExistence(this, CAMERA_SERVICE_TYPE, "SA10G-XXXXXX", AppPreferences.getCameraAddress(this, CAMERA_IP), AppPreferences.getCameraPort(this, CAMERA_PORT), (mWiFiSwitchManager != null) ? mWiFiSwitchManager.getNetwork() : null);
    }

    private void stopBonjourService() {
        // Repeated calls only stop the client again; the receiver is unregistered once and the
        // field is cleared so the next start registers a new one.
        mBonjourClient.stop();
        if (mBonjourReceiver != null) {
            mBonjourReceiver.unregister(this);
            mBonjourReceiver = null;
        }
    }

    private void broadcastCameraAddressInfo(String inAction, CameraAddressInfo inCameraAddressInfo) {
        Intent intent = new Intent(inAction);
        intent.putExtra(EXTRA_CAMERA_ADDRESS_INFO, inCameraAddressInfo);
        // Local broadcasts stay inside this process, so only this app's components receive the
        // camera and network events.
        sendLocalBroadcast(intent);
    }

    private void broadcastNetworkStateChangd() {
        Intent intent = new Intent(ACTION_NETWORK_STATE_CHANGED);
        intent.putExtra(EXTRA_IS_CONNECTED, isWiFiConnected());
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent inIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(inIntent);
    }

    private class BonjourReceiver extends BroadcastReceiverWithFilter {
        @Override
        public void onReceive(Context context, final Intent inIntent) {
            String action = inIntent.getAction();
            NsdServiceInfo serviceInfo = inIntent.getParcelableExtra("jp.co.dradania.exilimconnect.app.BonjourClient.EXTRA_SERVICE_INFO");
            // Unchecked cast of the serialized attribute map, which createFromNsdServiceInfo reads
            // together with the service info.
            Map<String, String> attribute = (Map<String, String>) inIntent.getSerializableExtra("jp.co.dradania.exilimconnect.app.BonjourClient.EXTRA_ATTRIBUTE");

            switch (action) {
                case "jp.co.dradania.exilimconnect.app.BonjourClient.ACTION_SERVICE_RESOLVED":
                    // After a resolution discovery stops, unregistering this receiver from inside
                    // its own onReceive. A loss removes the camera and starts discovery again.
                    onServiceResolved(serviceInfo, attribute);
                    stopBonjourService();
                    break;
                case "jp.co.dradania.exilimconnect.app.BonjourClient.ACTION_SERVICE_LOST":
                    onServiceLost(serviceInfo);
                    startBonjourService();
                    break;
                default:
                    Log.w(TAG, "Unknown action=" + action);
            }
        }

        @Override
        public IntentFilter filter() {
            return filterWithActions(
                    "jp.co.dradania.exilimconnect.app.BonjourClient.ACTION_SERVICE_RESOLVED",
                    "jp.co.dradania.exilimconnect.app.BonjourClient.ACTION_SERVICE_LOST"
            );
        }
    }

    public BluetoothLeClient.ConnectionState getConnectionStateForMT(final String inAddress) {
        // MT counterparts of the camera BLE methods: NOT_PAIRING, false or null without a BLE
        // client.
        return (mBluetoothLeClient != null) ? mBluetoothLeClient.getConnectionStateForMT(inAddress) : BluetoothLeClient.ConnectionState.NOT_PAIRING;
    }

    public boolean hasPairingMT() {
        return mBluetoothLeClient != null && mBluetoothLeClient.hasPairingMT();
    }

    public void connectToBleDeviceForMT(final BleDevice inBleDevice, final String inDisplayName, boolean inSkipComfirmation) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.connectToBleDevice(inBleDevice, inDisplayName, inSkipComfirmation);
        }
    }

    public List<String> getMTBleAddressList() {
        return (mBluetoothLeClient != null) ? mBluetoothLeClient.getMTAddressList() : null;
    }

    public List<String> getMTBleDisplayNameList() {
        return (mBluetoothLeClient != null) ? mBluetoothLeClient.getMTDisplayNameList() : null;
    }

    public void stopConnectToPeripheralForMT(final String inAddress, final boolean deletePairingInfo) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.stopConnectToPeripheralForMT(inAddress, deletePairingInfo);
        }
    }

    public void unpairWithMT(final String inAddress) {
        Log.i(TAG, "unpairWithMT(" + inAddress + ")");

        if (inAddress != null) {
            // A null address is ignored; unlike unpairWithCamera, no preferences or location
            // updates change here.
            stopConnectToPeripheralForMT(inAddress, true);
        }
    }

    /**
     * Get MTSSID List. The list is empty if there is no device to be paired.
     *
     * @return MTSSID list
     */
    public List<String> getMTSSIDList() {
        // Uses each stored MT peripheral's display name, not an SSID, and returns an empty list
        // when nothing is stored.
        List<String> mtSsidList = new ArrayList<>();
        List<PeripheralInfoForMT> peripheralInfoList = AppPreferences.getMTBleDeviceInfos(this);
        if (peripheralInfoList.size() > 0) {
            for (PeripheralInfoForMT bleDeviceInfo : peripheralInfoList) {
                mtSsidList.add(bleDeviceInfo.getDisplayName());
            }
        }

        return mtSsidList;
    }

    public boolean isConnectMT() {
        List<String> ble_address = getMTBleAddressList();
        boolean is_connect = false;

        // True if any MT address is connected. The loop checks every address without stopping
        // early. Without BLE there is no address list, and no MT is connected.
        if (ble_address != null) {
            for (String address : ble_address) {
                // For example, states NOT_PAIRING then CONNECTED give true, an empty list gives
                // false.
                if (getConnectionStateForMT(address) == BluetoothLeClient.ConnectionState.CONNECTED) {
                    is_connect = true;
                }
            }
        }
        return is_connect;
    }

    public void writeMTGolfControlPoint(final String inAddress, byte controlPoint, long inDelayMsec) {
        // This and the following MT read and write methods forward the address and delay
        // unchanged, and do nothing when no BLE client exists.
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.writeMTGolfControlPoint(inAddress, controlPoint, inDelayMsec);
        }
    }

    public void writeMTGolfControlPoint(final String inAddress, byte controlPoint, byte param, long inDelayMsec) {
        if (mBluetoothLeClient != null) {
            // Overload that adds one parameter byte after the control point; the client decides
            // how both are sent.
            mBluetoothLeClient.writeMTGolfControlPoint(inAddress, controlPoint, param, inDelayMsec);
        }
    }

    public void writeMTGolfConfiguration(final String inAddress, boolean inIsLeft, long inDelayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.writeMTGolfConfiguration(inAddress, inIsLeft, inDelayMsec);
        }
    }

    public void writeWLANSSID(final String inAddress, String newSsidForMT, long inDelayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.writeWLANSSID(inAddress, newSsidForMT, inDelayMsec);
        }
    }

    public void writeWLANPassword(final String inAddress, String newPasswordForMT, long inDelayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.writeWLANPassword(inAddress, newPasswordForMT, inDelayMsec);
        }
    }

    public void writeMTTime(final String inAddress, Date inDate, long inDelayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.writeMTTime(inAddress, inDate, inDelayMsec);
        }
    }

    public void writeVolumeLevel(final String inAddress, MTVolume inLevel, long inDelayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.writeVolumeLevel(inAddress, inLevel, inDelayMsec);
        }
    }

    public void readVolumeLevel(final String inAddress, long inDelayMsec) {
        // Read methods return nothing here; whatever they read is handled inside the BLE client.
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.readVolumeLevel(inAddress, inDelayMsec);
        }
    }
    public void writeAPO(final String inAddress, APO apo, long inDelayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.writeAPO(inAddress, apo, inDelayMsec);
        }
    }

    public void readAPO(final String inAddress, long inDelayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.readAPO(inAddress, inDelayMsec);
        }
    }

    public void readBatteryLevel(final String inAddress, long inDelayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.readBatteryLevel(inAddress, inDelayMsec);
        }
    }

    public void readCalibrationStatus (final String inAddress, long inDelayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.readCalibrationStatus(inAddress, inDelayMsec);
        }
    }
    public void readMTVersion (final String inAddress, long inDelayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.readMTVersion(inAddress, inDelayMsec);
        }
    }

    /**
     * Try to forcefully connect
     *
     * @param inAddress Address
     */
    public void tryConnectBleForMT(String inAddress) {
        if (mBluetoothLeClient != null) {
            // Does nothing without a BLE client, like the other MT pass-throughs.
            mBluetoothLeClient.tryConnectBleForMT(inAddress);
        }
    }

    private class MTBLEActionReceiver extends BroadcastReceiverWithFilter {
        /**
         * Keeps an explicit App reference even though the inner class could reach App.this; only
         * getAppForegroundActivity is called through it.
         */
        App mApp;

        private MTBLEActionReceiver(App inApp) {
            mApp = inApp;
        }

        @Override
        public void onReceive(Context context, final Intent inIntent) {
            final String action = inIntent.getAction();
            switch (action) {

                case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_STATUS":
                    // A missing status extra reads as 0 and shows the low-battery alert. Status 1
                    // shows the overheat alert, and other values are ignored.
                    final int mt_status = inIntent.getIntExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.MT_STATUS", 0);
                    // The alert is shown only when an activity is in the foreground.
                    Activity activity = mApp.getAppForegroundActivity();
                    // With no activity in the foreground the status is dropped, because an alert
                    // needs an activity to attach to.
                    if (activity != null) {
                        switch (mt_status) {
                            case 0:
                                AlertUtil.errorAlert(activity, R.string.mt_low_bnattery_message);
                                break;

                            case 1:
                                AlertUtil.errorAlert(activity, R.string.mt_over_heat_message);
                                break;
                        }
                    }
                    break;

                default:
                    Log.w(TAG, "Unknown action=" + action);
                    break;
            }
        }

        @Override
        public IntentFilter filter() {
            // Any action without its own case, including ERROR, goes to the default branch and is
            // only logged.
            return filterWithActions("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_STATUS", "jp.co.dradania.exilimconnect.app.BluetoothLeClient.ERROR");
        }
    }

    public void clearPreferenceInfos() {
        // Clear Preference infos
        AppPreferences.setMirror(true, this);
        AppPreferences.setRTColor(RTColor.RT_WHITE_COLOR, this);
        AppPreferences.setRTMode(RTMode.GOLF_RT_F, this);
    }

    public String getPrevActivity() {
        return mPrevActivity;
    }

    public void setPrevActivity(String mmPrevActivity) {
        // Plain stored value for callers; this class never reads it itself.
        this.mPrevActivity = mmPrevActivity;
    }

    public boolean getMTFinishState() {
        return mFinishFlag;
    }

    public void setMTFinishState(boolean mFinFlag) {
        // The MT finish flag is only stored and returned here; callers give it meaning.
        this.mFinishFlag = mFinFlag;
    }

    /**
     * Whether the storage access permission was checked just after starting the application
     *
     * @return Result
     */
    public boolean didCheckPermissionForStorageAccessJustAfterStarting() {
        return mDidCheckPermissionForStorageAccessJustAfterStarting;
    }

    public void setDidCheckPermissionForStorageAccessJustAfterStarting(boolean value) {
        mDidCheckPermissionForStorageAccessJustAfterStarting = value;
    }

    public boolean isShowTranscodeProgressExplicitly() {
        // Both of these settings are fixed at true for every app type.
        return true;
    }

    public boolean isReturnToTopWhenPause() {
        return true;
    }
}
