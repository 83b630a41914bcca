package jp.co.dradania.exilimconnect.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jmdns.ServiceInfo;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.bleservice.BleDevice;
import jp.co.dradania.exilimconnect.bleservice.BleFindDevice;
import jp.co.dradania.exilimconnect.bleservice.BleScanService;
import jp.co.dradania.exilimconnect.bleservice.BluetoothLeService;
import jp.co.dradania.exilimconnect.bleservice.CameraGattAttributes;
import jp.co.dradania.exilimconnect.camera.CameraConnectionManager;
import jp.co.dradania.exilimconnect.camera.CameraConnectionTry;
import jp.co.dradania.exilimconnect.camera.CameraService;
import jp.co.dradania.exilimconnect.camera.CameraServiceDiscoverer;
import jp.co.dradania.exilimconnect.camera.ImageDownloader;
import jp.co.dradania.exilimconnect.camera.liveview.LiveViewManager;
import jp.co.dradania.exilimconnect.util.AlertDialogFragment;
import jp.co.dradania.exilimconnect.util.BleUtil;
import jp.co.dradania.exilimconnect.util.ByteArrayUtil;
import jp.co.dradania.exilimconnect.util.LocationUpdater;
import jp.co.dradania.exilimconnect.util.NetworkStateChecker;
import jp.co.dradania.exilimconnect.util.PackageInfoUtil;
import jp.co.dradania.exilimconnect.util.ProgressDialogFragment;
import jp.co.dradania.exilimconnect.util.SceneAlbumApi;
import jp.co.dradania.exilimconnect.util.Util;
import jp.co.dradania.exilimconnect.util.WiFiUtil;

/**
 * アプリケーション。
 */
@SuppressLint("NewApi")
public class RemoteApp extends Application
{
	/** クラス名表示用 */
	static final String TAG = RemoteApp.class.getSimpleName();
	
	/**
	 * Compared with getPackageName() in onCreate to set mIsGolfApp, which makes setCameraService
	 * use service port 8082 instead of 8080.
	 */
	private static final String GOLF_APP_PACKAGE_NAME = "jp.co.dradania.exilimremoteforgolf";
	
	/** セグメント分割して書き込むアルバムURLのバイト数 */
	private static final int ALBUM_URL_SEGMENT_MAX_BYTES = 18;
	
	/** BLE Service UUID: WIFI_CONNECTION */
	public static final UUID UUID_SERVICE_WIFI_CONNECTION =
		UUID.fromString(CameraGattAttributes.SERVICE_WIFI_CONNECTION);

	/** BLE Service UUID: APP_EXECUTION */
	public static final UUID UUID_SERVICE_APP_EXECUTION =
		UUID.fromString(CameraGattAttributes.SERVICE_APP_EXECUTION);

	/** BLE Service UUID: GENERIC_ACCESS */
	public static final UUID UUID_SERVICE_GENERIC_ACCESS =
		UUID.fromString(CameraGattAttributes.SERVICE_GENERIC_ACCESS);
	
	/** BLE Service UUID: ONE_TIME_SHARE */
	public static final UUID UUID_SERVICE_ONE_TIME_SHARE =
		UUID.fromString(CameraGattAttributes.SERVICE_ONE_TIME_SHARE);

	/** BLE Service UUID: NOTIFY_GET_LOCATION */
	public static final UUID UUID_SERVICE_NOTIFY_GET_LOCATION =
		UUID.fromString(CameraGattAttributes.SERVICE_NOTIFY_GET_LOCATION);

	/** BLE Service UUID: WIFI_CONNECTION/WIFI_SSID */
	public static final UUID UUID_WIFI_SSID =
		UUID.fromString(CameraGattAttributes.WIFI_SSID);

	/** BLE Service UUID: WIFI_CONNECTION/WIFI_PASSWORD */
	public static final UUID UUID_WIFI_PASSWORD =
		UUID.fromString(CameraGattAttributes.WIFI_PASSWORD);

	/** BLE Service UUID: WIFI_CONNECTION/CONNECTION_REQUEST_BY_SERVER */
	public static final UUID UUID_CONNECTION_REQUEST_BY_SERVER =
		UUID.fromString(CameraGattAttributes.CONNECTION_REQUEST_BY_SERVER);

	/** BLE Service UUID: WIFI_CONNECTION/CONNECTION_REQUEST_BY_CLIENT */
	public static final UUID UUID_CONNECTION_REQUEST_BY_CLIENT =
		UUID.fromString(CameraGattAttributes.CONNECTION_REQUEST_BY_CLIENT);

	/** BLE Service UUID: APP_EXECUTION/APP1_EXECUTION_REQUEST */
	public static final UUID UUID_APP1_EXECUTION_REQUEST =
		UUID.fromString(CameraGattAttributes.APP1_EXECUTION_REQUEST);
	
	/** BLE Service UUID: APP_EXECUTION/APP1_EXECUTION */
	public static final UUID UUID_APP1_EXECUTION =
		UUID.fromString(CameraGattAttributes.APP1_EXECUTION);
	
	/** BLE Service UUID: APP_EXECUTION/APP2_EXECUTION_REQUEST */
	public static final UUID UUID_APP2_EXECUTION_REQUEST =
		UUID.fromString(CameraGattAttributes.APP2_EXECUTION_REQUEST);
	
	/** BLE Service UUID: APP_EXECUTION/APP2_EXECUTION */
	public static final UUID UUID_APP2_EXECUTION =
		UUID.fromString(CameraGattAttributes.APP2_EXECUTION);

	/** BLE Service UUID: ONE_TIME_SHARE/ALBUM_NAME */
	public static final UUID UUID_ONE_TIME_SHARE_ALBUM_NAME =
		UUID.fromString(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_NAME);

	/** BLE Service UUID: ONE_TIME_SHARE/ALBUM_URL */
	public static final UUID UUID_ONE_TIME_SHARE_ALBUM_URL =
		UUID.fromString(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_URL);

	/** BLE Service UUID: ONE_TIME_SHARE/ALBUM_URL_SIZE */
	public static final UUID UUID_ONE_TIME_SHARE_ALBUM_URL_SIZE =
		UUID.fromString(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_URL_SIZE);

	/** BLE Service UUID: NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME */
	public static final UUID UUID_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME =
		UUID.fromString(CameraGattAttributes.NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME);

	/** BLE Service UUID: GENERIC_ACCESS/DEVICE_NAME */
	public static final UUID UUID_DEVICE_NAME =
		UUID.fromString(CameraGattAttributes.GENERIC_ACCESS_DEVICE_NAME);
	
	/** Characteristicへのアクセス遅延時間[msec] */
	private static final int READ_CHARRACTERISTIC_DELAY_MSEC = 250;
	
	/** GEOタグ情報の最大保持数 */
	private static final int GEO_TAG_LIST_COUNT_MAX = 10000;
	
	/** AP切り替え要求するリトライ回数 */
	private static final int SWITCH_AP_TRY_COUNT = 5;
	
	/**
	 * 通知イベントに関するインタフェース。
	 */
	public static class NotificationListener
	{
		/** ネットワーク接続中にコールされる */
		public void onNetworkConnected() {}
		
		/** ネットワーク切断中にコールされる */
		public void onNetworkDisconnected() {}
		
		/** カメラサービスを見つけたときにコールされる */
		public void onServiceFound(String name, String address, int port, HashMap<String, String> inInfo) {}
		
		/** カメラサービスを見失ったときにコールされる */
		public void onServiceLost() {}

		/** カメラサービスを検査したときにコールされる */
		public void didCheckConnectableService(ServiceInfo inServiceInfo, boolean isConnectable) {}
		
		/** BLEスキャンサービスのスキャン状態を受け取ったときにコールされる */
		public void onBleStatus(int inStatus) {}
		
		/** BLEスキャンサービスのスキャン結果を受け取ったときにコールされる */
		public void onBleScan(Parcelable[] inBleDevices) {}
		
		/** BLE接続サービスの各BLEアクションを受け取ったときにコールされる */
		public void onBleConnection(String inActon) {}
		
		/** カメラから終了モード要求時にコールされる */
		public void onTerminate() {}
		
		/** カメラからシャッター開始要求時にコールされる */
		public void onStartShutter(int inCountdown) {}

		/** カメラからシャッター停止要求時にコールされる */
		public void onStopShutter(int cause) {}

		/** カメラから録画停止要求時にコールされる */
		public void onStopRecMovie(int cause) {}
		
		/** カメラから画像転送開始要求時にコールされる */
		public boolean onStartPush(List<String> fileNames, boolean isSingleTransfer) {return false;}
		
		/** カメラから画像転送停止要求時にコールされる */
		public void onStopPush(int cause) {}
		
		/** カメラから異常終了時にコールされる */
		public void onError(String command, int result) {}
		
		/** カメラから切断要求時にコールされる */
		public void onDisconnect(int cause) {}
		
		/** カメラ接続に成功した際にコールされる */
		public void onTryConnected(String inMode, String inType) {}
		
		/** カメラ接続がビジー状態の際にコールされる */
		public void onTryBusy(String inNameOther) {}
		
		/** カメラ接続に失敗した際にコールされる */
		public void onTryFail(int inResult) {}
		
		/** カメラ接続がアプリ起動モード状態の際にコールされる */
		public void onTryAppMode(String inAppMode) {}
		
		/** カメラ接続用のAPの検出時にコールされる */
		public void onCameraAPScanned(String inSSID) {}
	}
	
	/**
	 * Every access, including add, remove and each notify loop, synchronizes on this list, and
	 * callbacks run while the lock is held. A listener must not add or remove listeners from
	 * inside a callback on the same thread, because the reentrant lock would let the ArrayList
	 * change under the running iterator.
	 */
	private List<NotificationListener> mNotificationListeners = new ArrayList<NotificationListener>();
	
	/**
	 * Created and started in onCreate; its connection changes drive
	 * notifyConnected/notifyDisconnected, and addNotificationListener queries it so a new listener
	 * learns the current state at once.
	 */
	private NetworkStateChecker mNetworkStateChecker;
	/**
	 * Started by the app's own listener when the network connects and stopped when it disconnects
	 * or while an access-point switch is being retried.
	 */
	private CameraServiceDiscoverer mCameraServiceDiscoverer;
	/**
	 * Created after the discoverer in onCreate; until it exists, isConnectableService treats every
	 * service as connectable and sends no check notification.
	 */
	private CameraConnectionManager mCameraConnectionManager;
	private LocationUpdater mLocationUpdater;
	private WakeLockManager mWakeLockManager;
	private SceneAlbumApi mSceneAlbumApi;
	private OperationHistoryMgr mOperationHistoryMgr;
	/**
	 * Only created when isSupportOneTimeShareApp is true, so getGeoTagMgr can return null and
	 * callers such as didReceiveImageCaptureTime check for it.
	 */
	private GeoTagMgr mGeoTagMgr;
	/**
	 * Starts true and is flipped by the screen on/off broadcasts registered in onCreate.
	 */
	private boolean mIsScreenOn = true;
	
	/**
	 * The 80 second BLE watchdog armed by wakeupBleConnectionTimer and cancelled by
	 * cancelBleConnectionTimer or a GATT disconnect.
	 */
	private Timer mBleTimeoutTimer;
	/**
	 * Non-null only while the BLE connection service is bound; getConnectionState reports -1 while
	 * it is null.
	 */
	private BluetoothLeService mBluetoothLeService;
	private ServiceConnection mServiceConnection;
	/**
	 * Set by connectToBleDevice together with the name below, and written into the saved
	 * PeripheralInfo once pairing has read the SSID and password.
	 */
	private String mTargetBleDeviceAddress;
	private String mTargetBleDeviceName;
	/**
	 * Makes startConnectToPeripheral run one attempt at a time; every retry path clears it before
	 * calling startConnectToPeripheral again, and the timeout task only acts while it is still
	 * set.
	 */
	private boolean mIsTryConnectBle = false;
	/**
	 * Filled from the GATT reads during pairing, or from the saved PeripheralInfo on reconnection;
	 * switchToCameraAp, the scan receiver and isUnderCameraWiFi compare against it.
	 */
	private String mSSIDString;
	private String mPasswordString;
	/**
	 * Computed once in onCreate by checkUpgrade and only read afterwards through isUpgrade.
	 */
	private boolean mIsUpgrade;
	private boolean mIsGolfApp;
	private boolean mIsMainActivityOn = false;
	private boolean mIsAutoTransfer;
	private boolean mIsNetworkConnected;
	/**
	 * In-memory copy of the saved pairing infos, loaded only when BLE is available, so it stays
	 * null otherwise; addSavedPeripheralInfo keeps at most one entry in it.
	 */
	private HashSet<PeripheralInfo> mPeripheralInfos;
	
	/**
	 * Tracks whether mBleScanServiceReceiver is registered, so start and stop register and
	 * unregister it exactly once each.
	 */
	private boolean mIsBleScanServiceStarted;
	private BleScanServiceReceiver mBleScanServiceReceiver = new BleScanServiceReceiver();
	private BleConnectionServiceReceiver mBleConnectionServiceReceiver = new BleConnectionServiceReceiver();
	/**
	 * Registered only for the length of one album URL transfer, from writeSceneAlbumWebUri until
	 * the last segment has been scheduled.
	 */
	private BleSegmentedWriteReceiver mBleSegmentedWriteReceiver = new BleSegmentedWriteReceiver();
	
	/**
	 * Holds the delayed 7 second rescan scheduled when a find scan misses the saved device;
	 * stopConnectToPeripheral cancels it.
	 */
	private Util.DelayedTask mBleFindWakeup;
	/**
	 * Only created when BLE is supported by both OS and hardware, so startConnectToPeripheral does
	 * nothing while it is null.
	 */
	private BleFindDevice mBleFindDevice;
	
	private String mRequestMode;
	/**
	 * The GATT services below are cached from ACTION_GATT_SERVICES_DISCOVERED; this one is also
	 * cleared on ACTION_GATT_CONNECTED so that no stale service is written before discovery
	 * finishes.
	 */
	private BluetoothGattService mWiFiConnectionService;
	private BluetoothGattService mAppExecutionService;
	private BluetoothGattService mOneTimeShareService;
	private BluetoothGattService mNotifyGetLocationService;
	private boolean mWakeupRequestBleDevice;
	
	/**
	 * Replaced on each startSearchCameraInBackground call, which stops the previous instance
	 * first.
	 */
	private BackgroundTransferManager mBackgroundTransferManager;
	
	private CameraService mCameraService;
	private LiveViewManager mLiveViewManager;
	private ImageDownloader.Handler<?> mImageDownloadHandler;
	/**
	 * Created in onCreate; its callbacks forward to the notifyTry methods, with the extra SSID
	 * check for automatic push connections.
	 */
	private CameraConnectionTry mCameraConnectionTry;
	
	/**
	 * The error alert currently on screen; while it is non-null, showErrorAlert shows nothing new.
	 */
	private Dialog mAlertDialog;
	/**
	 * Post-incremented by getNotificationId, so each posted notification gets a new id starting at
	 * 1 and earlier ones are not replaced.
	 */
	private int mNotificationId = 1;
	private WifiManager mWifiManager;
	/**
	 * True while mWiFiScanReceiver is registered, so a second switchToCameraAp call during a scan
	 * does not register it twice.
	 */
	private boolean mIsWiFiScanning;
	/**
	 * A start-push request that no listener handled is kept here, together with the file names and
	 * the background flag below, and replayed by addNotificationListener when a new listener
	 * arrives.
	 */
	private boolean mHasUnhandledStartPush;
	private List<String> mStartPushFilenames;
	private boolean mIsBackgroundTransfer;
	/**
	 * Only ever holds a non-null string: it starts empty, clrWifiSSID sets it empty and
	 * setWifiSSID writes only non-null values; all reads and writes go through the lock below
	 * because broadcasts and other threads both touch it.
	 */
	private String mConnectedSSID = ""; // 接続しているWi-Fi SSID
	private ReentrantReadWriteLock mConnectedSSIDLock = new ReentrantReadWriteLock();
	/**
	 * Remaining access-point switch retries: set to SWITCH_AP_TRY_COUNT by the public
	 * switchToCameraAp, decremented each time the network connects on a different SSID, and reset
	 * to 0 when the right SSID is reached.
	 */
	private int mSwitchApTryCount = 0;
	private Util.DelayedTask mConnectionTimer = new Util.DelayedTask();
	private boolean mLiveViewIsFirst = true;
	private int mLiveViewRecMode = 0;
	private boolean mLiveViewIsMovie = false;
	private int mLiveViewSelfTimer = 0;
	/**
	 * Request ID plus album URL still being written in segments, with the next byte offset kept in
	 * the field below; null when no transfer is running.
	 */
	private String mAlbumURL;
	private int mIndexOfAlbumURL;
	/**
	 * Set to -1 in onCreate to mean no one-time-share album yet; createSceneAlbumIdForOneTimeShare
	 * stores the created album's ID.
	 */
	private long mSceneAlbumIdForOneTimeShare;
	/**
	 * Command and result of a temperature alert, result -9, kept so restoreAlertIfNeed can raise
	 * it again; result 0 means nothing is stored.
	 */
	private String mAlertCommmandToRestore;
	private int mAlertResultToRestore;
	private int mMultiViewFirstPosition = 0;
	
	@Override
	public void onCreate ()
	{
		Log.i(TAG, "onCreate:");
		super.onCreate();
		
		// Reads the preferences once; see checkUpgrade for how the result is decided.
		mIsUpgrade = checkUpgrade();
		
		// アプリ種別を確認
		String thePckageName = getPackageName();
		mIsGolfApp = thePckageName.equals(GOLF_APP_PACKAGE_NAME);
		Log.i(TAG, "PackageName: " + thePckageName +  ", isGOLF=" + mIsGolfApp);

		// Builds a one-line device description for the log; HARDWARE and SERIAL are only added
		// from API levels 8 and 9, where those Build fields exist.
		String info = "";
		info += " BOARD=" + Build.BOARD;
		info += " BRAND=" + Build.BRAND;
		info += " DEVICE=" + Build.DEVICE;
		if (Build.VERSION.SDK_INT >= 8) {
			info += " HARDWARE=" + Build.HARDWARE;
		}
		info += " HOST=" + Build.HOST;
		info += " ID=" + Build.ID;
		info += " MANUFACTURER=" + Build.MANUFACTURER;
		info += " MODEL=" + Build.MODEL;
		info += " PRODUCT=" + Build.PRODUCT;
		if (Build.VERSION.SDK_INT >= 9) {
			info += " SERIAL=" + Build.SERIAL;
		}
		info += " TYPE=" + Build.TYPE;
		info += " USER=" + Build.USER;
		Log.i(TAG, "Info" + info);
		
		// 一時共有アルバム作成用IDの初期化
		setSceneAlbumIdForOneTimeShare(-1);
		
		// Shared by the scan receiver, the access-point helpers and isWifiEnabled.
		mWifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
		
		// Started right away, because addNotificationListener at the end of onCreate queries it
		// for the current state.
		mNetworkStateChecker = new NetworkStateChecker(this) {
			@Override
			protected void onConnectionChanged(boolean connected) {
				if (connected)
					notifyConnected();
				else
					notifyDisconnected();
			}			
		};
		mNetworkStateChecker.start();
		
		// Must exist before the final addNotificationListener call, which may call notifyService
		// on it when the network is already connected.
		mCameraServiceDiscoverer = new CameraServiceDiscoverer(this) {
			@Override
			protected void onServiceFound(String name, String address, int port, HashMap<String, String> inInfo) {
				Log.i(TAG, "onServiceFound(\"" + name + "\", " + address + ", " + port + ", " + inInfo + ")");
				notifyServiceFound(name, address, port, inInfo);
			}
			
			@Override
			protected void onServiceLost() {
				Log.i(TAG, "onServiceLost()");
				notifyServiceLost();
			}
			
			@Override
			protected boolean isConnectableService(ServiceInfo inServiceInfo) {
				
				boolean isConnectable;
				
				// While the manager is not yet created this returns true without calling
				// notifyDidCheckConnectableService; once it exists, the "TYP" property of the
				// service decides.
				if(mCameraConnectionManager != null) {
					// 接続可能なシリーズか調べる
					String theTYP = inServiceInfo.getPropertyString("TYP");
					isConnectable = mCameraConnectionManager.isConnectableSeries(theTYP);
					notifyDidCheckConnectableService(inServiceInfo, isConnectable);
				}
				else {
					isConnectable = true;
				}
				
				return isConnectable;
			}
		};
		
		// Created after the discoverer, so any service checked before this point passes.
		mCameraConnectionManager = new CameraConnectionManager(this);
		
		// スクリーンONOFFとWi-Fi状態の検出
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Keeps the cached SSID current: supplicant COMPLETED and a connected WIFI network-state
		// broadcast both refresh it from the system, so whichever arrives first fills it, and
		// supplicant DISCONNECTED clears it.
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					Log.d(TAG, "screen off.");
					mIsScreenOn = false;
				}
				else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					Log.d(TAG, "screen on.");
					mIsScreenOn = true;
				}
				else if(intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
					// どのAPにつないだかの情報を取得
					SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
					if(supplicantState == SupplicantState.COMPLETED) {
						Log.d(TAG, "[SSID] SUPPLICANTSTATE ---> Connected");
						setWifiSSID();
					}
					else if(supplicantState == SupplicantState.DISCONNECTED) {
						Log.d(TAG, "[SSID] SUPPLICANTSTATE ---> Disconnected");
						clrWifiSSID();
					}
				}
				else if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					// ネットワークの接続状態の情報を取得
					NetworkInfo theNetworkInfo = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					// Only Wi-Fi network info is used here; other network types leave the cached
					// SSID alone.
					if(theNetworkInfo != null && theNetworkInfo.getTypeName().equals("WIFI")) {
						Log.v(TAG, "[SSID] NETWORK_STATE_CHANGED_ACTION: " + theNetworkInfo.getDetailedState() + ", \"" + theNetworkInfo.getExtraInfo() + "\"");
						// 接続されたことを確認
						if(theNetworkInfo.isConnected()) {
							Log.d(TAG, "[SSID] NETWORK_STATE_CHANGED_ACTION ---> Connected");
							setWifiSSID();
						}
					}
				}
			}
		}, filter);
		
		// 位置情報取得
		mLocationUpdater = new LocationUpdater(this);
		
		// WakeLock管理
		mWakeLockManager = new WakeLockManager(this);
		
		// Scene Album API
		if(SceneAlbumApi.isAvailable()) {
			// Only created when the API reports itself available, so getSceneAlbumApi can return
			// null.
			mSceneAlbumApi = new SceneAlbumApi(this);
		}
		
		// 操作ログ管理
		mOperationHistoryMgr = new OperationHistoryMgr(this, 10);
		
		// ペアリング可能なバージョンなら
		if (BleUtil.isAvalableWithOSVersion() && BleUtil.isAvalableWithHardware(this)) {

			// Loads the saved pairing and binds the BLE service; when BLE is unsupported,
			// mServiceConnection, mPeripheralInfos and mBleFindDevice stay null and the bind,
			// unbind, hasPairingCamera and find paths fall through.
			setupConnectionForBleConnectionService();
			
			// BleDeviceFound
			mBleFindDevice = new BleFindDevice(this);
		}
		
		// hasPairingCamera below depends on the pairing infos loaded by the BLE setup above, so
		// that block has to come first.
		if(isSupportOneTimeShareApp()) {
			// ImageGPSTag管理
			mGeoTagMgr = new GeoTagMgr(this, GEO_TAG_LIST_COUNT_MAX);
			
			// ペアリングしている、かつ、位置情報を使用するオプションの場合のみ
			if(hasPairingCamera() && AppPreferences.getEmbedGeoTag(this)) {
				// 書き込む位置情報の更新
				getLocationUpdater().start();
			}
		}
		
		// Connection-try results are forwarded to listeners, except that an automatic push
		// connection is only reported when the Wi-Fi SSID matches the paired one.
		mCameraConnectionTry = new CameraConnectionTry(this, new CameraConnectionTry.Callback() {
			@Override
			public void onFail(int inResult) {
				notifyTryOnFail(inResult);
			}
			
			@Override
			public void onConnected(String inMode, String inType) {
				// For mode "push" with type "auto", a mismatch between the current SSID and the
				// paired SSID disconnects from the camera and listeners never hear of the
				// connection; every other mode and type is reported directly.
				if(inMode.equals("push") && inType.equals("auto")) {
					// Wi-Fi接続先AP=BLEペアリング時に取得したAPを確認する
					if(!checkBleAndWiFi()) {
						// 異なる場合には切断する
						Log.i(TAG, "CameraConnectionTry.onConnected: checkBleAndWiFi false.");
						getCameraConnectionManager().disconnectFromCamera();
					}
					else {
						notifyTryOnConnected(inMode, inType);
					}
				}
				else {
					notifyTryOnConnected(inMode, inType);
				}
			}
			
			@Override
			public void onBusy(String inNameOther) {
				notifyTryOnBusy(inNameOther);
			}
			
			@Override
			public void onAppMode(String inAppMode) {
				notifyTryOnAppMode(inAppMode);
			}
		});
		
		// Created here, before any bound-service callback can reach startConnectToPeripheral;
		// those callbacks arrive on the main thread after onCreate returns.
		mBleFindWakeup = new Util.DelayedTask();
		
		// The app's own listener is registered last, so the immediate onNetworkConnected or
		// onNetworkDisconnected call made by addNotificationListener sees every field already set.
		addNotificationListener(new NotificationListener() {
			
			// ネットワークへ接続されたことを検出
			@Override
			public void onNetworkConnected() {
				
				// Retry of the access-point switch: switchToCameraAp sets the count to 5. Each
				// connect on a different SSID stops discovery, schedules another switch after 1 s
				// and decrements it, so after five mismatches the count is 0 and the next connect
				// starts discovery whatever the SSID. Reaching the right SSID resets the count to
				// 0.
				if(mSwitchApTryCount > 0) {
					String theCurrentSSID = getConnectedWifiSSID();
					String theConnectingSSID = getSSIDString();
					String theConnectingPassword = getPasswordString();
					if(theCurrentSSID == null || !theCurrentSSID.equals(theConnectingSSID)) {
						Log.i(TAG, "switchToCameraAp retry. ConnectingSSID=\"" + theConnectingSSID + "\", CurrentSSID=\"" + theCurrentSSID + "\"");
						
						getCameraServiceDiscoverer().stop(false);
						Timer theTimer = new Timer();
						theTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								switchToCameraAp(theConnectingSSID, theConnectingPassword);
							}
						}, 1000);
						mSwitchApTryCount--;
						return;
					}

					mSwitchApTryCount = 0;
				}
				
				// Discovery starts, and the connected flag is set, only when no switch retry is
				// pending; the location restart is posted to the main thread rather than run on
				// the notifying thread.
				getCameraServiceDiscoverer().start();
				mIsNetworkConnected = true;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						getLocationUpdater().reStart();
					}
				});
			}
			
			// ネットワークからの切断を検出
			@Override
			public void onNetworkDisconnected() {
				// 接続トライを停止する
				CameraConnectionTryStop();
				// A lost network ends any connection attempt and discovery, since the camera
				// service cannot be reached without it.
				getCameraServiceDiscoverer().stop(false);
				mIsNetworkConnected = false;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						getLocationUpdater().reStart();
					}
				});
			}
			
			// カメラサービスを失ったことを検出
			@Override
			public void onServiceLost() {
				// Re-enables every configured access point once the camera service is gone.
				Log.i(TAG, "onServiceLost: enableAllAp()");
				WiFiUtil.enableAllAp(mWifiManager);
			}
			
			// 画像転送中断通知を受信
			@Override
			public void onStopPush(int cause) {
				// Only a download that is serving an image push is cancelled; other downloads keep
				// running.
				if(mImageDownloadHandler != null) {
					if(mImageDownloadHandler.forImagePush()) {
						mImageDownloadHandler.cancel(true, false);
					}
				}
			}
			
			// BLE接続処理中の処理
			@Override
			public void onBleConnection(String inAction) {
				didBleConnection(inAction);
			}
			
			// 切断された後にカメラとの再接続を試行する
			@Override
			public void onDisconnect(int cause) {
				// After the camera disconnects, a reconnection to the last connected camera is
				// tried 250 ms later on a timer thread, while the access points are re-enabled at
				// once.
				Timer theTimer = new Timer();
				theTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						// ターゲットカメラとの再接続を試行
						connectionTryTargetCamera();
					}
				}, 250);
				
				
				// アクセスポイントを有効に戻す
				Log.i(TAG, "onDisconnect: enableAllAp()");
				WiFiUtil.enableAllAp(mWifiManager);
			}
		}); 
	}
	
	@Override
	public void onTerminate ()
	{
		Log.i(TAG, "onTerminate:");

		// Unbinding is a no-op when BLE was never set up.
		unbindBleConnectionService();
		
		// 位置情報取得
		getLocationUpdater().stop();
		
		super.onTerminate();
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		Log.i(TAG, "onLowMemory:");
	}
	
	/**
	 * Entry points for other classes to fan an error or a disconnect out to all listeners.
	 */
	public void onError(String command, int result) {
		notifyError(command, result);
	}
	
	public void onDisconnect(int cause) {
		notifyDisconnect(cause);
	}
	
	///////////////////////////////////////////////////////////////
	// MainActivity画面

	public void setIsMainActivityOn(boolean inIsOn)
	{
		mIsMainActivityOn = inIsOn;
	}
	
	public boolean getIsMainActivityOn()
	{
		return mIsMainActivityOn;
	}
	
	///////////////////////////////////////////////////////////////
	// オートトランスファー設定
	
	public void setIsAutoTransferOn(boolean inIsOn)
	{
		Log.i(TAG, "setIsAutoTransferOn:" + inIsOn);
		mIsAutoTransfer = inIsOn;
	}
	
	public boolean getIsAutoTransferOn()
	{
		return mIsAutoTransfer;
	}
	
	public boolean getIsNetworkConnected()
	{
		return mIsNetworkConnected;
	}
	
	///////////////////////////////////////////////////////////////
	// 通知関連
	
	public int getNotificationId() {
		// Returns the current ID and then increments it, so IDs are 1, 2, 3 and so on.
		return mNotificationId++;
	}
	
	/**
	 * Raises a stored temperature alert again through notifyError, once, and then clears the store
	 * so a second call does nothing.
	 */
	public void restoreAlertIfNeed() {
		Log.d(TAG, "restoreAlertIfNeed(Commmand=" + mAlertCommmandToRestore + ", Result=" + mAlertResultToRestore + ")");
		if (mAlertCommmandToRestore != null && mAlertResultToRestore != 0) {
			notifyError(mAlertCommmandToRestore, mAlertResultToRestore);
			mAlertCommmandToRestore = null;
			mAlertResultToRestore = 0;
		}
	}

	/**
	 * Shows at most one dialog at a time. Any call made while no dialog is up first clears the
	 * stored alert, even for results that end up showing nothing. Results -1003, -1002, -9, -8, -5
	 * and -4 each get a message, and every other result returns without a dialog. Only -9 is
	 * stored again for restoreAlertIfNeed, and it gets the alert title instead of the error title.
	 */
	public void showErrorAlert(final String command, final int result, final Activity activity, final Runnable onDismissAction) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mAlertDialog != null) {
					Log.i(TAG, "ErrorAlert shown.");
					return;
				}
				mAlertCommmandToRestore = null;
				mAlertResultToRestore = 0;
				String theTitle = activity.getString(R.string.error);
				String theMessage;
				switch (result) {
					
				case -1003: // 未知のモード
					theMessage = getString(R.string.can_t_support_this_camera) + " (\"" + command + "\" is unknown mode)";
					break;
					
				case -1002: // サポート外のカメラ
					theMessage = getString(R.string.can_t_support_this_camera);
					break;
					
				case -9: // 本体温度異常
					mAlertCommmandToRestore = command;
					mAlertResultToRestore = result;
					theTitle = getString(R.string.alert);
					theMessage = getString(R.string.please_wait_for_the_temperature_of_the_camera_to_cool_down);
					break;

				case -8: // フラッシュ充電失敗
					theMessage = getString(R.string.fail_to_flash);
					break;
					
				case -5:
				case -4:
					theMessage = getString(R.string.cant_take_a_picture_confirm_camera);
					break;
					
				default:
					return;
				}
				Log.w(TAG, "Alert: " + theTitle + ", " + theMessage);
						
				// show() returns the dialog, so the dismiss listener is attached after it is
				// already on screen.
				mAlertDialog = new AlertDialog.Builder(activity)
					.setTitle(theTitle)
					.setMessage(theMessage)
					.setNeutralButton(R.string.ok, null)
					.show();
				mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// The field is only cleared if it still refers to this dialog, so
						// dismissing an older dialog cannot clear a newer one.
						if (dialog == mAlertDialog)
							mAlertDialog = null;
						if (onDismissAction != null)
							onDismissAction.run();
					}
				});
			}
		});
	}

	/**
	 * Clears the field directly as well, so a new alert can be shown before the dismiss callback
	 * runs.
	 */
	public void dismissErrorAlert() {
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	}
	
	public ProgressDialogFragment.Builder progressDialog() {
		return new ProgressDialogFragment.Builder();
	}
	
	@SuppressLint("NewApi")
	public void postNotification(String inTitle, String inText) {
		// Each call posts a separate notification, because getNotificationId gives a new ID every
		// time.
		Notification.Builder theBuilder = new Notification.Builder(this)
		.setWhen(System.currentTimeMillis())
		.setTicker(inTitle)
		.setSmallIcon(R.drawable.app)
		.setContentTitle(inTitle)
		.setContentText(inText);
		Notification theNotification;
		// build() exists from API 16; older levels use getNotification().
		if (Build.VERSION.SDK_INT >= 16)
			theNotification = theBuilder.build();
		else
			theNotification = theBuilder.getNotification();

		NotificationManager theNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		theNotificationManager.notify(getNotificationId(), theNotification);
	}

	/**
	 * The new listener is given the current network state at once, outside the list lock, and only
	 * that listener gets the call. When connected, the discoverer is also asked to report services
	 * it has already found again. A start-push request that no listener handled is then replayed,
	 * and it stays pending if it is still unhandled.
	 */
	public void addNotificationListener(NotificationListener listener)
	{
		synchronized (mNotificationListeners) {
			mNotificationListeners.add(listener);
		}
		if (mNetworkStateChecker.isConnected()) {
			listener.onNetworkConnected();
			// 既に発見しているサービスをリスナーに再通知する
			mCameraServiceDiscoverer.notifyService();
		}
		else
		{
			listener.onNetworkDisconnected();
		}
		// 未通知の場合自動転送開始リクエストをここで通知
		if (mHasUnhandledStartPush) {
			if (notifyStartPush(mStartPushFilenames, mIsBackgroundTransfer)) {
				mHasUnhandledStartPush = false;
				mStartPushFilenames = null;
			}
		}
	}
	
	public void removeNotificationListener(NotificationListener listener)
	{
		synchronized (mNotificationListeners) {
			mNotificationListeners.remove(listener);
		}
	}
	
	public NetworkStateChecker getNetworkStateChecker()
	{
		return mNetworkStateChecker;
	}
	
	public CameraServiceDiscoverer getCameraServiceDiscoverer()
	{
		return mCameraServiceDiscoverer;
	}
	
	public CameraConnectionManager getCameraConnectionManager()
	{
		return mCameraConnectionManager;
	}
	
	public LocationUpdater getLocationUpdater()
	{
		return mLocationUpdater;
	}
	
	public WakeLockManager getWakeLockManager()
	{
		return mWakeLockManager;
	}
	
	public SceneAlbumApi getSceneAlbumApi()
	{
		return mSceneAlbumApi;
	}
	
	public OperationHistoryMgr getOperationHistoryMgr()
	{
		return mOperationHistoryMgr;
	}
	
	public GeoTagMgr getGeoTagMgr()
	{
		return mGeoTagMgr;
	}
	
	public boolean getIsScreenOn()
	{
		return mIsScreenOn;
	}
	
	public Util.DelayedTask getConnectionTimer()
	{
		return mConnectionTimer;
	}
	
	public boolean getLiveViewIsFirst()
	{
		return mLiveViewIsFirst;
	}
	
	public void setLiveViewIsFirst(boolean inIsFirst)
	{
		mLiveViewIsFirst = inIsFirst;
	}
	
	public void setLiveViewRecMode(int inRecMode)
	{
		mLiveViewRecMode = inRecMode;
	}
	
	public int getLiveViewRecMode()
	{
		return mLiveViewRecMode;
	}
	
	public void setLiveViewIsMovie(boolean inIsMovie)
	{
		mLiveViewIsMovie = inIsMovie;
	}
	
	public boolean getLiveViewIsMovie()
	{
		return mLiveViewIsMovie;
	}
	
	public void setLiveViewSelfTimer(int inDelay)
	{
		mLiveViewSelfTimer = inDelay;
	}
	
	public int getLiveViewSelfTimer()
	{
		return mLiveViewSelfTimer;
	}
	
	/** 一時共有アルバムのIDを扱う */
	public long getSceneAlbumIdForOneTimeShare(){
		return mSceneAlbumIdForOneTimeShare;
	}
	
	public void setSceneAlbumIdForOneTimeShare(long inValue){
		mSceneAlbumIdForOneTimeShare = inValue;
	}
	
	///////////////////////////////////////////////////////////////
	// BleScanService起動/停止

	/**
	 * BLEスキャンが実行中か否かを返す。
	 * @return BLEスキャンが実行中の場合はtrue
	 */
	public boolean getIsBleScanServiceStarted()
	{
		return mIsBleScanServiceStarted;
	}
	
	/**
	 * Scanning is turned on by sending the service a start command with "scanState" true; the
	 * receiver for device and status broadcasts is registered alongside, and stopBleScanService
	 * undoes both.
	 */
	public void startBleScanService()
	{
		if (getIsBleScanServiceStarted() == false) {
			Log.i(TAG, "startBleScanService");
			Intent theIntent = new Intent(this, BleScanService.class);
			theIntent.putExtra("scanState", true);
			startService(theIntent);
			
			IntentFilter theFilter = new IntentFilter("jp.co.dradania.exilimconnect.blescanservice.action.DEVICE_DETECTED");
			theFilter.addAction("jp.co.dradania.exilimconnect.blescanservice.action.BLE_STATUS");
			registerReceiver(mBleScanServiceReceiver, theFilter);
			
			mIsBleScanServiceStarted = true;
		}
		else {
			Log.w(TAG, "BleScanService already started.");
		}
	}
	
	public void stopBleScanService()
	{
		if (getIsBleScanServiceStarted()) {
			Log.i(TAG, "stopBleScanService");
			unregisterReceiver(mBleScanServiceReceiver);
			Intent theIntent = new Intent(this, BleScanService.class);
			theIntent.putExtra("scanState", false);
			// Stopping is sent through startService with "scanState" false rather than
			// stopService, so the service itself receives the request.
			startService(theIntent);
			mIsBleScanServiceStarted = false;
		}
		else {
			Log.w(TAG, "BleScanService already stopped.");
		}
	}
	
	/**
	 * Turns the scan service's broadcasts into onBleScan and onBleStatus calls; a status broadcast
	 * without the extra reports 0.
	 */
	protected class BleScanServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context inContext, Intent inIntent)
		{
			String theAction = inIntent.getAction();
            if (theAction.equals("jp.co.dradania.exilimconnect.blescanservice.action.DEVICE_DETECTED")) {
                // デバイス検出の場合
                Parcelable[] theParcelables = inIntent.getParcelableArrayExtra("arrayBleDevices");
                notifyBleScan(theParcelables);
            } else if (theAction.equals("jp.co.dradania.exilimconnect.blescanservice.action.BLE_STATUS")) {
                // BLEステータス取得の場合
                int theStatus = inIntent.getIntExtra("jp.co.dradania.exilimconnect.blescanservice.extra.BLE_STATUS", 0);
                notifyBleStatus(theStatus);
            }
		}
	}
	
	///////////////////////////////////////////////////////////////
	// BLE接続サービス
	
	private void setupConnectionForBleConnectionService()
	{
		loadSavedPeripheralInfos();
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName inName, IBinder inService) {
				Log.i(TAG, "onServiceConnected");
				BluetoothLeService.LocalBinder theBinder = (BluetoothLeService.LocalBinder)inService;
				mBluetoothLeService = theBinder.getService();
				mBluetoothLeService.initialize();
				registerReceiverForBleConnectionService();
				notifyBleConnection("ServiceConnected");
				startConnectToPeripheral();
			}
			
			@Override
			public void onServiceDisconnected(ComponentName inName) {
				Log.i(TAG, "onServiceDisconnected");
				mBluetoothLeService = null;
				unregisterReceiverForBleConnectionService();
				notifyBleConnection("ServiceDisconnected");
			}
		};
		bindBleConnectionService();
	}
	
	/**
	 * ACTION_DID_WRITE_CHARACTERISTIC is also in the segmented-write receiver's filter, so while
	 * an album URL is being written both receivers get each write confirmation.
	 */
	private void registerReceiverForBleConnectionService()
	{
		IntentFilter theFilter = new IntentFilter("jp.co.dradania.exilimconnect.bluetooth.le.ACTION_GATT_CONNECTED");
		theFilter.addAction("jp.co.dradania.exilimconnect.bluetooth.le.ACTION_GATT_DISCONNECTED");
		theFilter.addAction("jp.co.dradania.exilimconnect.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		theFilter.addAction("jp.co.dradania.exilimconnect.bluetooth.le.ACTION_DATA_AVAILABLE");
		theFilter.addAction("jp.co.dradania.exilimconnect.bluetooth.le.ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC");
		theFilter.addAction("jp.co.dradania.exilimconnect.bluetooth.le.ACTION_DID_WRITE_CHARACTERISTIC");
		registerReceiver(mBleConnectionServiceReceiver, theFilter);
	}
	
	private void unregisterReceiverForBleConnectionService()
	{
		unregisterReceiver(mBleConnectionServiceReceiver);
	}
	
	private void startBleConnectionService()
	{
		startService(new Intent(this, BluetoothLeService.class));
	}
	
	private void stopBleConnectionService()
	{
		stopService(new Intent(this, BluetoothLeService.class));
	}
	
	/**
	 * Does nothing unless BLE setup created the service connection; BIND_AUTO_CREATE starts the
	 * service if it is not running.
	 */
	public void bindBleConnectionService()
	{
		if (mServiceConnection != null) {
			Intent theIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
			bindService(theIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	public void unbindBleConnectionService()
	{
		if (mServiceConnection != null) {
			unbindService(mServiceConnection);
		}
	}
	
	///////////////////////////////////////////////////////////////
	// BleDeviceFound
	
	public String getBleRequestMode()
	{
		return mRequestMode;
	}
	
	public void setBleRequestMode(String inValue)
	{
		Log.v(TAG, "setBleRequestMode(" + inValue + ")");
		mRequestMode = inValue;
	}
	
	public String getSSIDString()
	{
		return mSSIDString;
	}
	
	public String getPasswordString()
	{
		return mPasswordString;
	}
	
	public void setSSDIString(String inSSID)
	{
		mSSIDString = inSSID;
	}
	
	public void setPasswordString(String inPassword)
	{
		mPasswordString = inPassword;
	}
	
	/**
	 * True only when both SSIDs are known and equal; before pairing or reconnection has filled the
	 * target SSID it is false.
	 */
	public boolean isUnderCameraWiFi()
	{
		boolean theResult;
		
		String theCurrentSSID = getConnectedWifiSSID();
		String theConnectingSSID = getSSIDString();
		if (theCurrentSSID != null && theConnectingSSID != null) {
			theResult = theCurrentSSID.equals(theConnectingSSID);
		}
		else {
			theResult = false;
		}
		return theResult;
	}
	
	private void clrWifiSSID() {
		ReentrantReadWriteLock.WriteLock w = mConnectedSSIDLock.writeLock();
		try {
			w.lock();
			mConnectedSSID = "";
			Log.i(TAG, "[SSID] Clear");
		} finally {
			w.unlock();
		}
	}
	/**
	 * A null SSID from the system leaves the cached value unchanged rather than clearing it.
	 */
	private void setWifiSSID() {
		String ssid = WiFiUtil.getConnectedSSID(
				(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE),
				(WifiManager)getSystemService(WIFI_SERVICE));
		if (ssid != null) {
			ReentrantReadWriteLock.WriteLock w = mConnectedSSIDLock.writeLock();
			try {
				w.lock();
				mConnectedSSID = ssid;
				Log.i(TAG, "[SSID] Set=\"" + ssid + "\""); 
			} finally {
				w.unlock();
			}
		}
	}
	private String getWifiSSID() {
		ReentrantReadWriteLock.ReadLock r = mConnectedSSIDLock.readLock();
		try {
			r.lock();
			return mConnectedSSID;
		} finally {
			r.unlock();
		}
	}
	
	/**
	 * Each public call restarts the retry budget at SWITCH_AP_TRY_COUNT before the first switch.
	 */
	public void switchToCameraAp()
	{
		Log.v(TAG, "switchToCameraAp()");
		mSwitchApTryCount = SWITCH_AP_TRY_COUNT;
		switchToCameraAp(getSSIDString(), getPasswordString());
	}
	
	/**
	 * Only one scan runs at a time; waitWifiEnabled is called before the scan-results receiver is
	 * registered and the scan is started.
	 */
	private void switchToCameraAp(String inSSID, String inPassword)
	{
		if(!mIsWiFiScanning) {
			mIsWiFiScanning = true;
			Log.v(TAG, "Will start scan in switchToCameraAp(\"" + inSSID + "\")");
			WiFiUtil.waitWifiEnabled(mWifiManager);
			registerReceiver(mWiFiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			mWifiManager.startScan();
		}
	}
	
	/**
	 * Takes the BSSID of the first scan result whose SSID exactly equals the target SSID. When one
	 * is found, it connects with the stored password, unregisters itself, clears the scanning flag
	 * and tells listeners. With no match it starts another scan and stays registered, with no
	 * limit on the number of rescans.
	 */
	private BroadcastReceiver mWiFiScanReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context inContext, Intent inIntent) {
			if(inIntent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				String theSSID = getSSIDString();
				String theBSSID = null;
				List<ScanResult> theResults = mWifiManager.getScanResults();
				for(ScanResult theScanResult: theResults) {
					Log.v(TAG, "ScanResult SSID: \"" + theScanResult.SSID + "\", BSSID: " + theScanResult.BSSID);
					if(theSSID.equals(theScanResult.SSID)) {
						theBSSID = theScanResult.BSSID;
						break;
					}
				}
				if(theBSSID != null) {
					WiFiUtil theWiFiUtil = new WiFiUtil(mWifiManager);
					
					// 接続を試みる
					theWiFiUtil.connectAp(theBSSID, theSSID, getPasswordString(), 2, RemoteApp.this);
					unregisterReceiver(mWiFiScanReceiver);
					mIsWiFiScanning = false;
					notifyCameraAPScanned(theSSID);
				}
				else {
					// 再試行
					mWifiManager.startScan();
				}
			}
		}
	};
	
	/**
	 * WiFi接続先のSSIDを返す。
	 * @return WiFi接続先のSSID
	 */
	public String getConnectedWifiSSID()
	{
		String theWiFiSsid = "";

		// 接続されたWiFiのSSIDを取得
		// ブロードキャストで情報が取得できなかった場合は再取得する
		int theTryCount = 3;
		int i;
		for(i = 0; i < theTryCount; i++) {
			theWiFiSsid = getWifiSSID();
			if(!theWiFiSsid.equals("") && !theWiFiSsid.equals("0x") && !theWiFiSsid.equals("unknown ssid")) {
				break;
			}
			if(i + 1 < theTryCount) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					// DO NOTHING
				}
				setWifiSSID();
			}
		}
		if (i == theTryCount) {
			Log.w(TAG, "[SSID] invalid [" + theWiFiSsid + "]");
		}
		return theWiFiSsid;
	}
	
	///////////////////////////////////////////////////////////////
	// BackgroundSearchCamera
	
	public void startSearchCameraInBackground()
	{
		if (mBackgroundTransferManager != null) {
			mBackgroundTransferManager.stop();
		}
		
		mBackgroundTransferManager = new BackgroundTransferManager(this);
		mBackgroundTransferManager.start();
	}
	
	public boolean isActiveSearchCameraInBackground()
	{
		return (mBackgroundTransferManager != null && mBackgroundTransferManager.isActive());
	}

	/**
	 * Only the first saved pairing is used. The find scan looks for its address, and the found
	 * device is only connected when its advertised name ends with a space. Any other name stops
	 * the attempt and deletes the pairing. If the scan misses, a retry is scheduled 7 s later
	 * while the attempt flag is still set. Nothing happens without a find helper.
	 */
	public void startConnectToPeripheral() {
		if (!mIsTryConnectBle) {
			mIsTryConnectBle = true;
		} else {
			// 既にトライ中
			return;
		}
		if (getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			Log.i(TAG, "startConnectToPeripheral already connected.");
			return;
		}
		List<PeripheralInfo> thePeripheralInfos = AppPreferences.getBleDeviceInfos(this);
		if (thePeripheralInfos.size() <= 0) {
			// ペアリング情報なし
			return;
		}

		final PeripheralInfo thePeripheralInfo = thePeripheralInfos.get(0);
		if (mBleFindDevice != null) {
			mBleFindDevice.scanStart(
					thePeripheralInfo.getDeviceAddress(), 
					new BleFindDevice.Callback() {
						/**
						 * DeviceAddressでスキャンした結果を返す。
						 * @param inIsFound Device Addressが一致すればtrue
						 * @param inBluetoothDevice 一致したBLEデバイス
						 */
						@Override
						public void onResult(boolean inIsFound,
								BluetoothDevice inBluetoothDevice) {
							if (inIsFound) {
								String theName = inBluetoothDevice.getName();
								// デバイス名の末尾が半角スペースの場合のみ接続する
								if (theName != null && theName.endsWith(" ")) {
									// Short pause between the end of the find scan and the GATT
									// connect.
									Util.sleep(50);
									Log.d(TAG, "startConnectToPeripheral: scan find and connect to \"" + theName + "\".");
									connectToBleDevice(thePeripheralInfo, false/*isPairingMode*/);
								} else {
									Log.w(TAG, "startConnectToPeripheral: Will disconnect. scan getName(\"" + theName + "\" is invalid.");
									stopConnectToPeripheral(true);
									notifyBleConnection("Cancel connect");
								}
							} else {
								if (mIsTryConnectBle) {
									// ターゲットBLEデバイスが見つからなかった場合は、再スキャンをwakeup
									Log.d(TAG, "startConnectToPeripheral: scan timeout and retry.");
									// The retry clears the flag first, because
									// startConnectToPeripheral returns early while it is set.
									mBleFindWakeup.start(new Runnable() {
										@Override
										public void run() {
											mIsTryConnectBle = false;
											startConnectToPeripheral(); // retry
										}
									}, 7000);
								} else {
									Log.d(TAG, "startConnectToPeripheral: scan timeout.");
								}
							}
						}
			});
		}
	}
	/**
	 * Cancels a pending rescan, the find scan and the GATT link, but only while an attempt is
	 * running. Deleting info removes the camera's Wi-Fi access point and the saved pairing even
	 * when no attempt was running.
	 */
	public void stopConnectToPeripheral(boolean inDeleteInfo) {
		if (mIsTryConnectBle) {
			mIsTryConnectBle = false;
			mBleFindWakeup.cancelStart();
			if (mBleFindDevice != null)
				mBleFindDevice.scanStop();
			disconnectFromBleDevice();
		}
		if (inDeleteInfo) {
			deletePeripheralAP(); // Wi-FiのAPを削除し、ペアリング情報を消す
			clearSavedPeripheralInfos();
		}
	}
	
	///////////////////////////////////////////////////////////////
	// Connect to Peripherals
	
	private void loadSavedPeripheralInfos()
	{
		// Duplicate entries from the preferences collapse into one according to PeripheralInfo
		// equality.
		mPeripheralInfos = new HashSet<PeripheralInfo>(AppPreferences.getBleDeviceInfos(this));
		for(PeripheralInfo theInfo: mPeripheralInfos) {
			Log.i(TAG, "Loaded " + theInfo);
		}
	}
	
	/**
	 * Replaces any existing pairing, so at most one camera is remembered, and writes the list back
	 * to the preferences; null is ignored.
	 */
	public void addSavedPeripheralInfo(PeripheralInfo inInfo)
	{
		if (inInfo != null) {
			// 最大１つのカメラのみ保持する
			mPeripheralInfos.clear();
			mPeripheralInfos.add(inInfo);
			
			// リストを保存
			ArrayList<PeripheralInfo> theList = new ArrayList<PeripheralInfo>(mPeripheralInfos.size());
			theList.addAll(mPeripheralInfos);
			AppPreferences.setBleDeviceInfos(theList, this);
		}
	}
	
	/**
	 * Writes the in-memory pairing set back to the preferences, for example after a password
	 * change.
	 */
	public void savePeripheralInfo()
	{
		Log.i(TAG, "save peripheral info");
		// リストを保存
		ArrayList<PeripheralInfo> theList = new ArrayList<PeripheralInfo>(mPeripheralInfos.size());
		theList.addAll(mPeripheralInfos);
		AppPreferences.setBleDeviceInfos(theList, this);	
	}
	
	
	
	/**
	 * Reads the saved pairing from the preferences, not from the in-memory set, and removes its
	 * access point only when the SSID is non-empty.
	 */
	public void deletePeripheralAP(){
		List<PeripheralInfo> thePeripheralInfos = AppPreferences.getBleDeviceInfos(this);
		if (thePeripheralInfos.size() > 0) {
			String theSSID = thePeripheralInfos.get(0).getSSID();
			if (theSSID != null && !theSSID.isEmpty()) {
				if (WiFiUtil.deleteAp(mWifiManager, theSSID)) {
					Log.i(TAG, "deletePeripheralAP: " + theSSID);
				}
			}
		}
	}
	
	
	/**
	 * Clears both the preferences and, when it exists, the in-memory set.
	 */
	public void clearSavedPeripheralInfos()
	{
		AppPreferences.clearBleDeviceInfos(this);
		if (mPeripheralInfos != null)
			mPeripheralInfos.clear();
    }
	
	///////////////////////////////////////////////////////////////
	// hasPairingCamera ペアリングしているカメラが存在する場合にtrue

	public boolean hasPairingCamera() {
		return (mPeripheralInfos != null && !mPeripheralInfos.isEmpty());
	}
	
	/**
	 * ペアリングしているカメラのパスワードを更新する。
	 */
	public void updatePeripheralPassword(String inPassword)
	{
		Log.i(TAG, "updatePeripheralPassword()");
		deletePeripheralAP();
		setPasswordString(inPassword);
		if (mPeripheralInfos != null && mPeripheralInfos.size() > 0) {
			// 先頭のペアリング情報のみ更新する
			Iterator<PeripheralInfo> theIterator = mPeripheralInfos.iterator();
			if (theIterator.hasNext()) {
				PeripheralInfo thePeripheralInfo = theIterator.next();
				thePeripheralInfo.setPassword(inPassword);
				savePeripheralInfo();
			}
		}
	}
	
	///////////////////////////////////////////////////////////////
	// pairing endpoint
	
	public void connectToBleDevice(BleDevice inBleDevice, boolean inPairingMode)
	{
		connectToBleDevice(inBleDevice.getDeviceAddress(), inBleDevice.getDevice().getName(), inPairingMode);
	}
	
	public void connectToBleDevice(PeripheralInfo inBleDevice, boolean inPairingMode)
	{
		connectToBleDevice(inBleDevice.getDeviceAddress(), inBleDevice.getName(), inPairingMode);
	}
	
	/**
	 * The target and the pairing mode are recorded even when the service is not bound, but the 80
	 * s watchdog is armed and the GATT connect posted to the main thread only when it is bound.
	 * The pairing mode later decides which DEVICE_NAME form is accepted.
	 */
	public void connectToBleDevice(final String inAddress, final String inName, boolean inPairingMode)
	{
		mTargetBleDeviceAddress = inAddress;
		mTargetBleDeviceName = inName;
		mIsPairingMode = inPairingMode;
		if (mBluetoothLeService != null) {
			wakeupBleConnectionTimer("connectToBleDevice");
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mBluetoothLeService.connect(inAddress);
				}
			});
		}
	}
	
	public void disconnectFromBleDevice()
	{
		if (mBluetoothLeService != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mBluetoothLeService.disconnectAndClose();
				}
			});
		}
	}
	
	/**
	 * The request mode is stored before the write, and the write is only attempted once the Wi-Fi
	 * connection service has been discovered.
	 */
	public void wakeupBleDeviceFromPhone(String inRequestMode)
	{
		Log.d(TAG, "wakeupBleDeviceFromPhone(" + inRequestMode + ")");
		setBleRequestMode(inRequestMode);
		if (mWiFiConnectionService != null) {
			mWakeupRequestBleDevice = true;
			wakeupBleDevice(0);
		}
	}
	
	/**
	 * Writes the single byte 0x01 to CONNECTION_REQUEST_BY_CLIENT without a write response, after
	 * the given delay; nothing is written before service discovery.
	 */
	public void wakeupBleDevice(int inDelay)
	{
		Log.d(TAG, "wakeupBleDevice(" + inDelay + ")");
		if (mWiFiConnectionService != null) {
			byte[] theValue = new byte[1];
			theValue[0] = 0x01;
			writeCharacteristicDelayed(
					mWiFiConnectionService.getCharacteristic(UUID_CONNECTION_REQUEST_BY_CLIENT),
					theValue, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, inDelay);
		}
	}
	
	/**
	 * Starts a segmented write: the receiver is registered, the request ID is prefixed to the URI,
	 * the offset is reset, an MTU of 64 is requested, and the URI length is written to
	 * ALBUM_URL_SIZE. Its write confirmation then triggers the first segment. The size byte is the
	 * URI's char count, without the request ID, cast to a byte.
	 */
	private void writeSceneAlbumWebUri(String inRequestID, String inUri, int inDelay) {
		Log.d(TAG, "writeSceneAlbumWebUri(" + inRequestID + ", " + inUri + " (" + inUri.length() + "byte), " + inDelay + ")");
		if (mOneTimeShareService != null) {
			IntentFilter theFilter = new IntentFilter("jp.co.dradania.exilimconnect.bluetooth.le.ACTION_DID_WRITE_CHARACTERISTIC");
			registerReceiver(mBleSegmentedWriteReceiver, theFilter);
			
			mAlbumURL = inRequestID + inUri;
			mIndexOfAlbumURL = 0;
			mBluetoothLeService.requestMtu(64);
			
			byte[] theValue = new byte[1];
			theValue[0] = (byte)inUri.length();
			writeCharacteristicDelayed(
				mOneTimeShareService.getCharacteristic(UUID_ONE_TIME_SHARE_ALBUM_URL_SIZE),
				theValue, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, inDelay);
		}
	}
	
	public int getConnectionState()
	{
		return mBluetoothLeService == null ?
				-1 : mBluetoothLeService.getConnectionState();
	}
	
	public String getTargetBleDeviceName()
	{
		return mTargetBleDeviceName;
	}
	
	/**
	 * Each write confirmation for ALBUM_URL_SIZE or ALBUM_URL sends the next URL segment, so
	 * segments go out one at a time and only after the previous write has finished.
	 */
	protected class BleSegmentedWriteReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context inContext, Intent inIntent)
        {
			final String theAction = inIntent.getAction();
			switch (theAction) {
				case "jp.co.dradania.exilimconnect.bluetooth.le.ACTION_DID_WRITE_CHARACTERISTIC":
					UUID theUUID = (UUID)inIntent.getSerializableExtra("jp.co.dradania.exilimconnect.bluetooth.le.EXTRA_DATA_UUID");
					if (theUUID.equals(UUID_ONE_TIME_SHARE_ALBUM_URL_SIZE)) {
						Log.d(TAG, "Did write: ALBUM_URL_SIZE");
						
						// アルバムURLの最初のセグメント
						writeNextSegmentOfAlbumURL();
					}
					else if (theUUID.equals(UUID_ONE_TIME_SHARE_ALBUM_URL)) {
						Log.d(TAG, "Did write: ALBUM_URL");
						
						// アルバムURLの次のセグメント
						writeNextSegmentOfAlbumURL();
					}
					break;
				default:
					break;
			}
        }
	}
	
	/**
	 * Drives the GATT side of pairing and reconnection. Each action is first passed to listeners,
	 * which also reaches didBleConnection through the app's own listener. Discovery caches the
	 * services and starts the DEVICE_NAME read; data broadcasts advance the pairing or reconnect
	 * steps. Notification-state confirmations enable the next notification in a fixed order.
	 */
	protected class BleConnectionServiceReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context inContext, Intent inIntent)
        {
			final String theAction = inIntent.getAction();
			switch (theAction) {
				case "jp.co.dradania.exilimconnect.bluetooth.le.ACTION_GATT_CONNECTED":
					Log.d(TAG, "GATT　CONNECTED");
					notifyBleConnection(theAction);
					// Cleared on each new GATT connection, so wake-up writes are skipped until
					// this connection's services have been discovered.
					mWiFiConnectionService = null;
					break;
				case "jp.co.dradania.exilimconnect.bluetooth.le.ACTION_GATT_DISCONNECTED":
					Log.d(TAG, "GATT　DISCONNECTED");
					notifyBleConnection(theAction);
					break;
				case "jp.co.dradania.exilimconnect.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED":
					Log.d(TAG, "GATT　SERVICES_DISCOVERED");
					notifyBleConnection(theAction);
					java.util.List<BluetoothGattService> theServices =
						mBluetoothLeService.getSupportedGattServices();
					if (theServices != null) {
						for (BluetoothGattService theService: theServices) {
							if (theService.getUuid().equals(UUID_SERVICE_WIFI_CONNECTION)) {
								Log.v(TAG, "Service: " + theService.getUuid().toString());
								mWiFiConnectionService = theService;
								for (BluetoothGattCharacteristic theCharacteristic: theService.getCharacteristics()) {
									Log.v(TAG, "Characteristic: " + theCharacteristic.getUuid().toString());
									// The DEVICE_NAME read is started when that characteristic is
									// listed under the WIFI_CONNECTION service, 250 ms after
									// discovery.
									if (theCharacteristic.getUuid().equals(UUID_DEVICE_NAME)) {
										readCharacteristicDelayed(theCharacteristic, READ_CHARRACTERISTIC_DELAY_MSEC);
									}									
								}
							}
							else if (theService.getUuid().equals(UUID_SERVICE_APP_EXECUTION)) {
								Log.v(TAG, "Service: " + theService.getUuid().toString());
								mAppExecutionService = theService;
								for (BluetoothGattCharacteristic theCharacteristic: theService.getCharacteristics()) {
									Log.v(TAG, "Characteristic: " + theCharacteristic.getUuid().toString());
								}
							}
							else if (theService.getUuid().equals(UUID_SERVICE_ONE_TIME_SHARE)) {
								Log.v(TAG, "Service: " + theService.getUuid().toString());
								mOneTimeShareService = theService;
								for (BluetoothGattCharacteristic theCharacteristic: theService.getCharacteristics()) {
									Log.v(TAG, "Characteristic: " + theCharacteristic.getUuid().toString());
								}
							}
							else if (theService.getUuid().equals(UUID_SERVICE_NOTIFY_GET_LOCATION)) {
								Log.v(TAG, "Service: " + theService.getUuid().toString());
								mNotifyGetLocationService = theService;
								for (BluetoothGattCharacteristic theCharacteristic: theService.getCharacteristics()) {
									Log.v(TAG, "Characteristic: " + theCharacteristic.getUuid().toString());
								}
							}
							else if (theService.getUuid().equals(UUID_SERVICE_GENERIC_ACCESS)) {
								Log.v(TAG, "Service: " + theService.getUuid().toString());
								for (BluetoothGattCharacteristic theCharacteristic: theService.getCharacteristics()) {
									Log.v(TAG, "Characteristic: " + theCharacteristic.getUuid().toString());
								}
							}
							else {
								Log.w(TAG, "Service: " + theService.getUuid().toString());
								for (BluetoothGattCharacteristic theCharacteristic: theService.getCharacteristics()) {
									Log.w(TAG, "Characteristic: " + theCharacteristic.getUuid().toString());
								}
							}
						}
					}
					break;
				case "jp.co.dradania.exilimconnect.bluetooth.le.ACTION_DATA_AVAILABLE":
					notifyBleConnection(theAction);
					UUID theUUID = (UUID)inIntent.getSerializableExtra("jp.co.dradania.exilimconnect.bluetooth.le.EXTRA_DATA_UUID");
					byte[] theData = inIntent.getByteArrayExtra("jp.co.dradania.exilimconnect.bluetooth.le.EXTRA_DATA");
					if (theUUID.equals(UUID_DEVICE_NAME)) {
						String theName = null;
						if (theData != null) {
							theName = new String(theData);
							Log.i(TAG, "Characteristic DEVICE_NAME is : \"" + theName + "\"");
						}
						else {
							Log.i(TAG, "Characteristic DEVICE_NAME is null: " + theUUID.toString());
						}
						// The trailing space must not match the pairing mode: pairing needs a name
						// without one, reconnection a name with one. Example: pairing with "CAM"
						// gives true != false, so the SSID is read next. Reconnecting with "CAM "
						// gives false != true, so "Device Connected" is sent. Pairing with "CAM "
						// or a null name falls to the cancel branch.
						if (theName != null && mIsPairingMode != theName.endsWith(" ")) {
							if (mIsPairingMode) {
								readCharacteristicDelayed(
									mWiFiConnectionService.getCharacteristic(UUID_WIFI_SSID),
									READ_CHARRACTERISTIC_DELAY_MSEC);
							} else {
								notifyBleConnection("Device Connected");
								if (mWiFiConnectionService != null) {
									setCharacteristicNotificationDelayed(
										mWiFiConnectionService.getCharacteristic(UUID_CONNECTION_REQUEST_BY_SERVER),
										true/*enable*/, READ_CHARRACTERISTIC_DELAY_MSEC);
								}
							}
						} else {
							Log.w(TAG, "Will disconnect. Characteristic DEVICE_NAME is invalid.");
							// 少し時間をあけてから接続を中止する
							Util.DelayedTask theTask = new Util.DelayedTask();
							theTask.start(new Runnable() {
								@Override
								public void run() {
									stopConnectToPeripheral(true/*inDeleteInfo*/);
									notifyBleConnection("Cancel connect");
								}
							}, 250);
						}
					}
					else if (theUUID.equals(UUID_WIFI_SSID)) {
						if (theData != null) {
							mSSIDString = new String(theData);
						}
						else {
							Log.i(TAG, "Characteristic value is null: " + theUUID.toString());
						}
						readCharacteristicDelayed(
							mWiFiConnectionService.getCharacteristic(UUID_WIFI_PASSWORD),
							READ_CHARRACTERISTIC_DELAY_MSEC);
					}
					else if (theUUID.equals(UUID_WIFI_PASSWORD)) {
						if (theData != null) {
							mPasswordString = new String(theData);
						}
						else {
							Log.i(TAG, "Characteristic value is null: " + theUUID.toString());
						}
						// With both values present the pairing is saved before notifications are
						// enabled; without them only listeners are told. Both branches go on to
						// enable CONNECTION_REQUEST_BY_SERVER notifications.
						if (mSSIDString != null && mPasswordString != null) {
							notifyBleConnection("SSID and Password");
							
							// ペアリング情報を保存
							PeripheralInfo theInfo = new PeripheralInfo(
									mTargetBleDeviceAddress, mTargetBleDeviceName, mSSIDString, mPasswordString);
							addSavedPeripheralInfo(theInfo);
							
							if (mWiFiConnectionService != null) {
								setCharacteristicNotificationDelayed(
									mWiFiConnectionService.getCharacteristic(UUID_CONNECTION_REQUEST_BY_SERVER),
									true/*enable*/, READ_CHARRACTERISTIC_DELAY_MSEC);
							}
						}
						else {
							notifyBleConnection("NO SSID and Password");
							
							if (mWiFiConnectionService != null) {
								setCharacteristicNotificationDelayed(
									mWiFiConnectionService.getCharacteristic(UUID_CONNECTION_REQUEST_BY_SERVER),
									true/*enable*/, READ_CHARRACTERISTIC_DELAY_MSEC);
							}
						}
					}
					else if (theUUID.equals(UUID_CONNECTION_REQUEST_BY_SERVER)) {
						Log.i(TAG, "DidUpdateValueForCharacteristic (" + CameraGattAttributes.lookup(theUUID.toString(), "") + ")");
						// A notification from the camera on this characteristic starts the
						// background search for the camera.
						notifyBleConnection("Connection request by server");
						startSearchCameraInBackground();
					}
					else if (theUUID.equals(UUID_APP1_EXECUTION)) {
						Log.i(TAG, "DidUpdateValueForCharacteristic (" + CameraGattAttributes.lookup(theUUID.toString(), "") + ")");
						notifyBleConnection("App1 execution commes");
					}
					else if (theUUID.equals(UUID_ONE_TIME_SHARE_ALBUM_NAME)) {
						if (isSupportOneTimeShareApp() && theData != null) {
							Log.v(TAG, "ONE_TIME_SHARE_ALBUM_NAME: " + theData.length + "byte");
							String theString = new String(theData, Charset.forName("UTF-8"));
							if (theString != null) {
								String theRequestID = theString.substring(0, 2);	// 先頭2文字はリクエストID
								theString = theString.substring(2);
								
								createSceneAlbumIdForOneTimeShare(theRequestID, theString);
							}
						}
					}
					else if (theUUID.equals(UUID_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME)) {
						// The capture time is the first 8 bytes read as a big-endian long; getLong
						// needs at least 8 bytes.
						if (isSupportOneTimeShareApp() && theData != null) {
							ByteBuffer theBuf = ByteBuffer.wrap(theData);
							long theValue = theBuf.order(ByteOrder.BIG_ENDIAN).getLong();
							Log.v(TAG, "IMAGE_CAPTURE_TIME: \""
									+ ByteArrayUtil.getHexStringFromBytes(theData)
									+ "\""
									+ " (" + theData.length + "byte) => int64: " + theValue);
							didReceiveImageCaptureTime(theValue);
						}
					}
					break;
				case "jp.co.dradania.exilimconnect.bluetooth.le.ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC":
					notifyBleConnection(theAction);
					theUUID = (UUID)inIntent.getSerializableExtra("jp.co.dradania.exilimconnect.bluetooth.le.EXTRA_DATA_UUID");
					// Notifications are enabled in this order: CONNECTION_REQUEST_BY_SERVER,
					// APP1_EXECUTION, ONE_TIME_SHARE_ALBUM_NAME,
					// NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME. Each one starts 250 ms after the
					// previous one is confirmed, and the chain stops at any service that was not
					// discovered.
					if (theUUID.equals(UUID_CONNECTION_REQUEST_BY_SERVER)) {
						if (mAppExecutionService != null) {
							setCharacteristicNotificationDelayed(
								mAppExecutionService.getCharacteristic(UUID_APP1_EXECUTION),
								true/*enable*/, READ_CHARRACTERISTIC_DELAY_MSEC);
						}
					}
					else if (theUUID.equals(UUID_APP1_EXECUTION)) {
						if (mOneTimeShareService != null) {
							setCharacteristicNotificationDelayed(
								mOneTimeShareService.getCharacteristic(UUID_ONE_TIME_SHARE_ALBUM_NAME),
								true/*enable*/, READ_CHARRACTERISTIC_DELAY_MSEC);
						}
					}
					else if (theUUID.equals(UUID_ONE_TIME_SHARE_ALBUM_NAME)) {
						if (mNotifyGetLocationService != null) {
							setCharacteristicNotificationDelayed(
								mNotifyGetLocationService.getCharacteristic(UUID_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME),
								true/*enable*/, READ_CHARRACTERISTIC_DELAY_MSEC);
						}
					}
					break;
					
				case "jp.co.dradania.exilimconnect.bluetooth.le.ACTION_DID_WRITE_CHARACTERISTIC":
					theUUID = (UUID)inIntent.getSerializableExtra("jp.co.dradania.exilimconnect.bluetooth.le.EXTRA_DATA_UUID");
					// Only write confirmations for the client connection request are passed on to
					// listeners here; album URL writes are handled by the segmented-write
					// receiver.
					if (theUUID.equals(UUID_CONNECTION_REQUEST_BY_CLIENT)) {
						notifyBleConnection(theAction);
					}					
					break;
					
				default:
					break;
			}
        }
	}
	
	/**
	 * Each call makes its own Timer; the read runs on that timer's thread, and the service field
	 * is read when the timer fires, not when it is scheduled.
	 */
	private void readCharacteristicDelayed(final BluetoothGattCharacteristic inCharacteristic, long inDelayMilliseconds)
	{
		Timer theTimer = new Timer();
		theTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				Log.v(TAG, "readCharacteristic: Service="+ inCharacteristic.getService().getUuid() + ", Characteristic=" + inCharacteristic.getUuid().toString());
				if (!mBluetoothLeService.readCharacteristic(inCharacteristic)) {
					Log.e(TAG, "readCharacteristic returns false.");
				}
			}
		}, inDelayMilliseconds);
	}
	
	/**
	 * Value and write type are set on the characteristic when the timer fires, just before the
	 * write. A null characteristic, for example one the service does not list, is logged and
	 * nothing is scheduled.
	 */
	private void writeCharacteristicDelayed(final BluetoothGattCharacteristic inCharacteristic, final byte[] inData, final int inWriteType, long inDelayMilliseconds)
	{
		if(inCharacteristic != null) {
			Timer theTimer = new Timer();
			theTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					inCharacteristic.setValue(inData);
					inCharacteristic.setWriteType(inWriteType);
					Log.v(TAG, "writeCharacteristic: Service="+ inCharacteristic.getService().getUuid() + ", Characteristic=" + inCharacteristic.getUuid().toString());
					if (!mBluetoothLeService.writeCharacteristic(inCharacteristic)) {
						Log.e(TAG, "writeCharacteristic returns false.");
					}
				}
			}, inDelayMilliseconds);
		}
		else {
			Log.w(TAG, "writeCharacteristicDelayed: Characteristic is null.");
		}
	}
	
	/**
	 * Same delayed pattern as the writes; a null characteristic ends the notification chain here,
	 * with only a warning.
	 */
	private void setCharacteristicNotificationDelayed(final BluetoothGattCharacteristic inCharacteristic,
			final boolean isEnabled, long inDelayMilliseconds)
	{
		if(inCharacteristic != null) {
			Timer theTimer = new Timer();
			theTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					mBluetoothLeService.setCharacteristicNotification(inCharacteristic, isEnabled);
				}
			}, inDelayMilliseconds);
		}
		else {
			Log.w(TAG, "setCharacteristicNotificationDelayed: Characteristic is null.");
		}
	}
	
	
	/**
	 * Set by connectToBleDevice, read by the DEVICE_NAME check and cleared once pairing or
	 * reconnection has succeeded.
	 */
	private boolean mIsPairingMode;
	
	/**
	 * Reached for every notifyBleConnection through the app's own listener. A GATT connect or
	 * service discovery re-arms the 80 s watchdog. A GATT disconnect holds a wake lock, cancels
	 * the watchdog and, if an attempt is running, closes the link and retries 500 ms later.
	 * Pairing and reconnection results end the watchdog and the pairing mode.
	 */
	private void didBleConnection(String inAction)
	{
		Log.d(TAG, "didBleConnection:" + inAction);
		if (inAction.equals("ServiceConnected")) {
		}
		else if (inAction.equals("jp.co.dradania.exilimconnect.bluetooth.le.ACTION_GATT_CONNECTED")) {
			wakeupBleConnectionTimer("ACTION_GATT_CONNECTED");
		}
		else if (inAction.equals("jp.co.dradania.exilimconnect.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
			getWakeLockManager().acquire();
			cancelBleConnectionTimer();
			if (mIsTryConnectBle) {
			    disconnectFromBleDevice();
				mIsTryConnectBle = false;
				Timer theTimer = new Timer();
				theTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						startConnectToPeripheral();
					}
				}, 500);
			}
		}
		else if (inAction.equals("jp.co.dradania.exilimconnect.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
			wakeupBleConnectionTimer("ACTION_GATT_SERVICES_DISCOVERED");
		}
		else if (inAction.equals("ServiceDisconnected")) {
			// NO ASSERT
		}
		else if (inAction.equals("SSID and Password")) {
			// Pairing is complete, so the phone switches to the camera's access point using the
			// SSID and password just read, and the operation is logged as "Paring".
			cancelBleConnectionTimer();
			// Connect for PAIRING
			mIsPairingMode = false;
			
			switchToCameraAp();
			getOperationHistoryMgr().addOperationHistory("Paring");
		}
		else if (inAction.equals("Device Connected") || inAction.equals("NO SSID and Password")) {
			// On reconnection the SSID and password come from the saved pairing instead of from
			// the camera.
			cancelBleConnectionTimer();
			mIsPairingMode = false;
			List<PeripheralInfo> thePeripheralInfos = AppPreferences.getBleDeviceInfos(this);
			if (thePeripheralInfos.size() > 0) {
				setSSDIString(thePeripheralInfos.get(0).getSSID());
				setPasswordString(thePeripheralInfos.get(0).getPassword());
			}
		}
		else if (inAction.equals("Connection request by server")) {
		}
	}
	
	/**
	 * Sends the next slice of at most 18 UTF-8 bytes, 100 ms later. Example: 32 bytes go out as
	 * 0..18, then 18..32; because 32 equals the length, the URL is cleared and the receiver
	 * unregistered, so the last write's confirmation sends nothing more. An exact multiple such as
	 * 36 ends after 0..18 and 18..36, with no empty extra segment.
	 */
	private void writeNextSegmentOfAlbumURL() {
		if (mAlbumURL != null) {
				byte[] theBytes = mAlbumURL.getBytes(Charset.forName("UTF-8"));
				int theRemainBytes = theBytes.length - mIndexOfAlbumURL;
				int theStart = mIndexOfAlbumURL;
				int theEnd = theStart + Math.min(theRemainBytes, ALBUM_URL_SEGMENT_MAX_BYTES);
				byte[] theSegment = Arrays.copyOfRange(theBytes, theStart, theEnd);
				mIndexOfAlbumURL = theEnd;
				Log.d(TAG, "Will write album URL: from=" + theStart + ", to=" + theEnd);
				writeCharacteristicDelayed(
						mOneTimeShareService.getCharacteristic(UUID_ONE_TIME_SHARE_ALBUM_URL),
						theSegment, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, 100);
				if (theEnd == theBytes.length) {
					mAlbumURL = null;
					unregisterReceiver(mBleSegmentedWriteReceiver);
				}
		}
	}
	
	/**
	 * Replaces any running watchdog with a new 80 s one; inState only labels the log. When it
	 * fires during an attempt, it closes the link, waits 500 ms, clears the attempt flag and
	 * starts a new attempt. If no attempt is running it does nothing.
	 */
	private void wakeupBleConnectionTimer(String inState) {
		
		if (mBleTimeoutTimer != null) {
			mBleTimeoutTimer.cancel();
			mBleTimeoutTimer = null;
		}
		class BleTimeoutTimerTask extends TimerTask {
			public void run() {
				if (mIsTryConnectBle) {
					Log.i(TAG, "didBleConnection: Wakeup connection timer timeout!"); 
					disconnectFromBleDevice();
					Util.sleep(500);
					mIsTryConnectBle = false;
					startConnectToPeripheral();
				}
			}
		};
		Log.i(TAG, inState + ": Wakeup connection timer."); 
		if (mBleTimeoutTimer != null) {
			mBleTimeoutTimer.cancel();
		}
		mBleTimeoutTimer = new Timer();
		mBleTimeoutTimer.schedule(new BleTimeoutTimerTask(), 80000);
	};
	
	private void cancelBleConnectionTimer() {
		if (mBleTimeoutTimer != null) {
			mBleTimeoutTimer.cancel();
			mBleTimeoutTimer = null;
		}
	}
	
	/**
	 * Needs a non-null API of version 2 or higher. An album is created from the name; -1 from
	 * addSharedAlbum means failure. Only when the album and its web URL can be read back is the
	 * URL written to the camera and the ID stored; the write itself starts 250 ms later. Every
	 * failure is only logged.
	 */
	private void createSceneAlbumIdForOneTimeShare(String inRequestID, String inAlbumName) {
		Log.d(TAG, "createSceneAlbumIdForOneTimeShare(" + inRequestID + ", " + inAlbumName + ")");
		final int THE_MIN_VERSION = 2;	// 必要なAPIバージョン
		
		SceneAlbumApi theApi = getSceneAlbumApi();
		if(theApi != null) {
			int theApiVersion = theApi.getVersion(this, 0);
			Log.d(TAG, "ApiVersion=" + theApiVersion);
			if(theApiVersion >= THE_MIN_VERSION) {
				
				long theID = theApi.addSharedAlbum(inAlbumName);
				if (theID != -1) {
					SceneAlbumApi.Album theAlbum = theApi.getAlbum(theID);
					if (theAlbum != null) {
						Log.d(TAG, "Album id=" + theID + ", webAlbumUrl=" + theAlbum.webAlbumUrl);
						if (theAlbum.webAlbumUrl != null) {
							writeSceneAlbumWebUri(inRequestID, theAlbum.webAlbumUrl, READ_CHARRACTERISTIC_DELAY_MSEC);
							setSceneAlbumIdForOneTimeShare(theID);
						}
						else {
							Log.e(TAG, "Album id=" + theID + ", webAlbumUrl is null.");
						}
					}
					else {
						Log.e(TAG, "Fail to get album (id=" + theID + ") info");
					}
				}
				else {
					Log.e(TAG, "Fail to create album (" + inAlbumName + ")");
				}
			}
			else {
				Log.e(TAG, "API Version is " + theApiVersion);
			}
		}
	}
	
	/**
	 * The capture time is paired with the current location only when location saving is on, the
	 * geo-tag manager exists and the location is valid; otherwise the time is dropped.
	 */
	private void didReceiveImageCaptureTime(long inValue) {
		if (isSaveMatchedLocation() && getGeoTagMgr() != null) {
			if (getLocationUpdater().isLocationValid()) {
				getGeoTagMgr().insert(inValue, getLocationUpdater().getLocation());
			}
			else {
				Log.w(TAG, "didReceiveImageCaptureTime(" + inValue + "): location is not valid.");
			}
		}
	}

	
	///////////////////////////////////////////////////////////////
	// その他プライベート
	
	private void cancelImageDownload() {
		if (mImageDownloadHandler != null) {
			mImageDownloadHandler.cancel(false, true);
		}
	}
	
	/**
	 * IPアドレスのバイト列を文字列にして返す。
	 */
	private String getAddressBytesStr(byte[] addressBytes) {
		String addressBytesStr = null;
		switch (addressBytes.length) {
			case 4:	// IPv4
				addressBytesStr = (addressBytes[0] & 0xff) + "." + (addressBytes[1] & 0xff) + "." + (addressBytes[2] & 0xff) + "." + (addressBytes[3] & 0xff);
				break;
			case 16:// IPv6
				addressBytesStr = (addressBytes[0] & 0xff) + ":" + (addressBytes[1] & 0xff) +
						":" + (addressBytes[2] & 0xff) + ":" + (addressBytes[3] & 0xff) + ":" +
						(addressBytes[4] & 0xff) + ":" + (addressBytes[5] & 0xff) + ":" +
						(addressBytes[6] & 0xff) + ":" + (addressBytes[7] & 0xff) + ":" +
						(addressBytes[8] & 0xff) + ":" + (addressBytes[9] & 0xff) + ":" +
						(addressBytes[10] & 0xff) + ":" + (addressBytes[11] & 0xff) + ":" +
						(addressBytes[12] & 0xff) + ":" + (addressBytes[13] & 0xff) + ":" +
						(addressBytes[14] & 0xff) + ":" + (addressBytes[15] & 0xff);
				break;
			default:
				break;
		}
		return addressBytesStr;
	}

	/**
	 * Each notify method calls every registered listener in registration order while holding the
	 * list lock.
	 */
	private void notifyConnected() {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener: mNotificationListeners) {
				listener.onNetworkConnected();
			}
		}
	}
	
	private void notifyDisconnected() {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener: mNotificationListeners) {
				listener.onNetworkDisconnected();
			}
		}
	}
	
	private void notifyServiceFound(String name, String address, int port, HashMap<String, String> inInfo) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener: mNotificationListeners) {
				listener.onServiceFound(name, address, port, inInfo);
			}
		}
	}
	
	private void notifyServiceLost() {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener: mNotificationListeners) {
				listener.onServiceLost();
			}
		}
	}

	private void notifyDidCheckConnectableService(ServiceInfo inInfo, boolean isConnectable) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener: mNotificationListeners) {
				listener.didCheckConnectableService(inInfo, isConnectable);
			}
		}
	}
	
	private void notifyBleStatus(int inStatus) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener: mNotificationListeners) {
				listener.onBleStatus(inStatus);
			}
		}
	}
	
	private void notifyBleScan(Parcelable[] inBleDevices) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener: mNotificationListeners) {
				listener.onBleScan(inBleDevices);
			}
		}
	}
	
	private void notifyBleConnection(String inAction) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener: mNotificationListeners) {
				listener.onBleConnection(inAction);
			}
		}
	}

	/**
	 * 終了モードへ遷移を通知する。
	 */
	private void notifyTerminate() {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener: mNotificationListeners) {
				listener.onTerminate();
			}
		}
	}

	/**
	 * シャッター開始を通知する
	 */
	private void notifyStartShutter(int inCountdown) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener: mNotificationListeners) {
				listener.onStartShutter(inCountdown);
			}
		}
	}

	/**
	 * シャッター停止を通知する
	 */
	private void notifyStopShutter(int cause) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener: mNotificationListeners) {
				listener.onStopShutter(cause);
			}
		}
	}

	/**
	 * 録画停止を通知する
	 */
	private void notifyStopRecMovie(int cause) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener: mNotificationListeners) {
				listener.onStopRecMovie(cause);
			}
		}
	}

	/**
	 * 画像転送開始を通知する。
	 * @return いずれかのリスナーが処理した場合はtrue
	 */
	private boolean notifyStartPush(List<String> fileNames, boolean isBackgroundTransfer) {
		// Every listener is called, even after one has returned true; the result is true if any of
		// them handled the request.
		boolean handled = false;
		synchronized (mNotificationListeners) {
			for (NotificationListener listener: mNotificationListeners) {
				if (listener.onStartPush(fileNames, isBackgroundTransfer))
					handled = true;
			}
		}
		return handled;
	}

	/**
	 * 画像転送停止を通知する
	 */
	private void notifyStopPush(int cause) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener: mNotificationListeners) {
				listener.onStopPush(cause);
			}
		}
	}

	/**
	 * エラーモードへ遷移を通知する。
	 */
	private void notifyError(String command, int result) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener: mNotificationListeners) {
				listener.onError(command, result);
			}
		}
	}

	/**
	 * 切断要求を検出時にコールする。
	 */
	private void notifyDisconnect(int cause) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener: mNotificationListeners) {
				listener.onDisconnect(cause);
			}
		}
	}
	
	/**
	 * 接続トライの異常を通知する。
	 */
	private void notifyTryOnFail(int inResult) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener: mNotificationListeners) {
				listener.onTryFail(inResult);
			}
		}
	}

	/**
	 * 接続トライの成功を通知する。
	 */
	private void notifyTryOnConnected(String inMode, String inType) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener: mNotificationListeners) {
				listener.onTryConnected(inMode, inType);
			}
		}
	}

	/**
	 * 接続トライのビジーを通知する。
	 */
	private void notifyTryOnBusy(String inNameOther) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener: mNotificationListeners) {
				listener.onTryBusy(inNameOther);
			}
		}
	}
	
	/**
	 * 接続トライのアプリ起動モードを通知する。
	 */
	private void notifyTryOnAppMode(String inAppMode) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener: mNotificationListeners) {
				listener.onTryAppMode(inAppMode);
			}
		}
	}

	/**
	 * カメラ接続用のSSIDを検出したことを通知する。
	 */
	private void notifyCameraAPScanned(String inSSID) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener: mNotificationListeners) {
				listener.onCameraAPScanned(inSSID);
			}
		}
	}
	
	/**
	 * アップグレードかどうかを判定する。
	 */
	private boolean checkUpgrade() {
		// True only when the terms of use were accepted and the questionnaire key does not exist
		// yet. Terms not accepted gives false, and the key being present gives false.
		boolean isUpgrade = false;
		if(AppPreferences.getTermsOfUseAccepted(this) == false) {
			// 何もしない
			isUpgrade = false;
		}
		else if(AppPreferences.isExistsKey_GetQuestionnairesAccepted(this) == true) {
			// 何もしない
			isUpgrade = false;
		}
		else {
			// アップグレード確認
			isUpgrade = true;
		}
		Log.d(TAG, "isUpgrade=" + isUpgrade);
		return isUpgrade;
	}
	
	/**
	 * ペアリング時のSSIDとWi-Fi接続先のSSIDが一致するか検査する。
	 * @return 一致する場合はtrue
	 */
	public boolean checkBleAndWiFi(){

		// Compares the SSID saved with the first pairing, read from the preferences, with the
		// current Wi-Fi SSID; it is false when there is no pairing or either SSID is null.
		boolean isConnected = false;
		
		// ペアリング情報取得
		List<PeripheralInfo> thePeripheralInfos = AppPreferences.getBleDeviceInfos(this);
		if (thePeripheralInfos.size() > 0) {
			// BLE情報とWi-Fi情報が有効か確認
			String theBleSSID = thePeripheralInfos.get(0).getSSID();
			String theSSID = getConnectedWifiSSID();
			if(theBleSSID != null && theSSID != null) {
				// 接続先を比較
				if(theSSID.equals(theBleSSID)) {
					isConnected = true;
				}
			}
		}
		
		return isConnected;
	}
	
	/**
	 * アップグレードチェックの結果
	 * @return true:アップグレードである false:アップグレードでない 
	 */
	public boolean isUpgrade() {
		return mIsUpgrade;
	}
	
	public boolean isGolfApp(){
		return mIsGolfApp;
	}

	/** ３.XX系アプリか */
	public boolean isSupportOneTimeShareApp() {
		// Re-reads the version name on each call; for example "3.0.1" counts and "2.9" does not.
		String AppVersion = PackageInfoUtil.getVersionName(this);
		return AppVersion.startsWith("3.");
	}
	
	/**
	 * Requires both the 3.x version check and the user's geo-tag embedding preference.
	 */
	public boolean isSaveMatchedLocation(){
		// ３.XX系
		return (isSupportOneTimeShareApp() && AppPreferences.getEmbedGeoTag(this));
	}
	
	/**
	 * Tries to reach the camera again with the name, address, port and info last recorded by the
	 * connection manager, with no delay.
	 */
	public void connectionTryTargetCamera(){
		// 再接続情報取得
		CameraConnectionManager theConnectionManager = getCameraConnectionManager();
		final String theName = theConnectionManager.getConnectedName();
		final String theAddress = theConnectionManager.getConnectedAddress();
		final int thePort = theConnectionManager.getConnectedPort();
		final HashMap<String, String> theInfo = theConnectionManager.getConnectedInfo();
		
		//　カメラとの再接続を試行
		CameraConnectionTryStart(theName, theAddress, thePort, theInfo);
	}
	
	/**
	 * カメラサービスを開始する。
	 */
	public void setCameraService(String name, String address, int port) {
		// The discovered port and a fixed service port, 8082 for the golf package and 8080
		// otherwise, are both passed to the service.
		int service_port = (isGolfApp()) ? 8082/*GOLF*/ : 8080;
		mCameraService = new CameraService(name, address, port, service_port) {
			@Override
			protected void onTerminate() {			
				notifyTerminate();
			}
			
			@Override
			protected void onStartShutter(int inCountdown) {
				notifyStartShutter(inCountdown);
			}
			
			@Override
			protected void onStopShutter(int cause) {
				notifyStopShutter(cause);
			}
			
			@Override
			protected void onStopRecMovie(int cause) {
				notifyStopRecMovie(cause);
			}
			
			@Override
			protected void onStartPush(List<String> fileNames, boolean isBackgroundTransfer) {
				// A new request first drops any earlier pending one. If no listener handles it, it
				// is kept so addNotificationListener can deliver it to a listener registered
				// later.
				mHasUnhandledStartPush = false;
				mStartPushFilenames = null;
				if (!notifyStartPush(fileNames, isBackgroundTransfer)) {
					mHasUnhandledStartPush = true;
					mStartPushFilenames = fileNames;
					mIsBackgroundTransfer = isBackgroundTransfer;
				}
			}
			
			@Override
			protected void onStopPush(int cause) {
				notifyStopPush(cause);				
			}
			
			@Override
			protected void onClosePush() {
				// Closing a push is reported to listeners as a stop with cause 0.
				notifyStopPush(0);
			}
		};
	}
	
	/**
	 * カメラサービスを終了する。
	 */
	public void unsetCameraService() {
		mCameraService = null;
	}
	
	/**
	 * カメラサービスのインスタンスを返す。
	 * @return　カメラサービスのインスタンス
	 */
	public CameraService getCameraService() {
		return mCameraService;
	}
	
	/**
	 * ライブビューマネージャをセットする。
	 * @param liveViewManager ライブビューマネージャ
	 */
	public void setLiveViewManager(LiveViewManager liveViewManager) {
		mLiveViewManager = liveViewManager;
	}

	/**
	 * ライブビューマネージャを返す。
	 * @return ライブビューマネージャ
	 */
	public LiveViewManager getLiveViewManager() {
		return mLiveViewManager;
	}

	/**
	 * イメージダウンロードハンドラをセットする。
	 * @param imageDownloadHandler イメージダウンロードハンドラ
	 */
	public void setImageDownloadHandler(ImageDownloader.Handler<?> imageDownloadHandler) {
		mImageDownloadHandler = imageDownloadHandler;
	}

	/**
	 * イメージダウンロードハンドラをアンセットする。
	 * @param imageDownloadHandler イメージダウンロードハンドラ
	 */
	public void unsetImageDownloadHandler(ImageDownloader.Handler<?> imageDownloadHandler) {
		// Only clears the handler if the caller still owns the current one, so an old downloader
		// cannot remove a newer handler.
		if (mImageDownloadHandler == imageDownloadHandler)
			mImageDownloadHandler = null;
	}

	/**
	 * イメージダウンロードハンドラを返す。
	 * @return イメージダウンロードハンドラ
	 */
	public ImageDownloader.Handler<?> getImageDownloadHandler() {
		return mImageDownloadHandler;
	}
	
	/**
	 * カメラへの接続トライを開始する。
	 */
	public void CameraConnectionTryStart(String inName, String inAddress, int inPort, HashMap<String, String> inInfo) {
					
		CameraConnectionTryStart(inName, inAddress, inPort, inInfo, 0);
	}
	
	/**
	 * カメラへの接続トライを開始する。
	 * @param inDelay 接続トライを開始するまでの遅延時間(msec)
	 */
	public void CameraConnectionTryStart(String inName, String inAddress, int inPort, HashMap<String, String> inInfo, int inDelay) {
		// Stop and start run under the try object's lock, so two concurrent restarts cannot
		// interleave; any running attempt is always stopped before the new one starts.
		if (mCameraConnectionTry != null) {
			synchronized (mCameraConnectionTry) {
				mCameraConnectionTry.stop();
				mCameraConnectionTry.start(inName, inAddress, inPort, inInfo, inDelay);
			}
		}
	}

	/**
	 * カメラへの接続トライを停止する。
	 */
	public void CameraConnectionTryStop() {
		if (mCameraConnectionTry != null) {
			synchronized (mCameraConnectionTry) {
				mCameraConnectionTry.stop();
			}
		}
	}
	
	/**
	 * カメラへの接続トライを一時停止する。
	 */
	public void CameraConnectionTryPause() {
		mCameraConnectionTry.pause();
	}

	/**
	 * カメラへの接続トライを再開する。
	 */
	public void CameraConnectionTryResume() {
		mCameraConnectionTry.resume();
	}

	/**
	 * カメラへの接続トライ中かどうか
	 */
	public boolean CameraConnectionTryIsTrying() {
		return mCameraConnectionTry.isTrying();
	}
	
	/**
	 * マルチビューでの表示開始番号をセット。
	 */
	public void setMultiViewFirstPosition(int inPosition){
		mMultiViewFirstPosition = inPosition;
	}
	
	/**
	 * マルチビューでの表示開始番号を取得。
	 */
	public int getMultiViewFirstPosition(){
		return mMultiViewFirstPosition;
	}
	
	public boolean isWifiEnabled() {
		return mWifiManager.isWifiEnabled();
	}
	
	/** 
	 * WIFI設定画面を表示する。
	 */
	public void showWifiSetting(Activity inActivity, int inRequestCode) {
		// Opens the system Wi-Fi settings for a result only when an activity can handle the
		// intent; otherwise an error alert is shown.
		Intent theIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		if(isFoundActivity(theIntent) == true) {
			inActivity.startActivityForResult(theIntent, inRequestCode);
		}
		else{
			errorAlert(inActivity, R.string.can_not_show_wi_fi_setting_panel_from_this_application);
		}
	}
	
	/**
	 * インテントに一致するアクティビティの存在有無
	 */
	public boolean isFoundActivity(Intent inIntent) {
		boolean isFound = false;
		PackageManager thePackageManager = getPackageManager();
		if (thePackageManager != null) {
			// Any activity resolving the intent counts; a null package manager gives false.
			List<ResolveInfo> theResovles =  thePackageManager.queryIntentActivities(inIntent, 0);
			if(theResovles.size() > 0) {
				isFound = true;
			}
		}
		return isFound;
	}
	
	/**
	 * エラーアラート表示
	 * @param inActivity 呼び出し元アクティビティ
	 * @param inMessageID メッセージ文字列リソースID
	 */
	public void errorAlert(Activity inActivity, int inMessageID) {
		// The error and warning helpers show no icon and an OK button and pass their listener, if
		// any, to OK; the info helpers add the info icon.
		errorAlert(inActivity, R.string.error, inMessageID);
	}
	
	/**
	 * エラーアラート表示
	 * @param inActivity 呼び出し元アクティビティ
	 * @param inTitleID タイトル文字列リソースID
	 * @param inMessageID メッセージ文字列リソースID
	 */
	public void errorAlert(@NonNull Activity inActivity, int inTitleID, int inMessageID) {
		showAlert(inActivity, 0, inTitleID, inMessageID, android.R.string.ok, 0, null);
	}
	
	/**
	 * 警告アラート表示
	 * @param inActivity 呼び出し元アクティビティ
	 * @param inMessageID メッセージ文字列リソースID
	 * <p>タイトルは"警告"が設定されます</p>
	 */
	public void warningAlert(Activity inActivity, int inMessageID) {
		warningAlert(inActivity, R.string.alert, inMessageID);
	}
	
	/**
	 * 警告アラート表示
	 * @param inActivity 呼び出し元アクティビティ
	 * @param inTitleID タイトル文字列リソースID
	 * @param inMessageID メッセージ文字列リソースID
	 */
	public void warningAlert(Activity inActivity, int inTitleID, int inMessageID) {
		warningAlert(inActivity, inTitleID, inMessageID, null);
	}

	/**
	 * 警告アラート表示
	 * @param inActivity 呼び出し元アクティビティ
	 * @param inTitleID タイトル文字列リソースID
	 * @param inMessageID メッセージ文字列リソースID
	 * @param inListener OKボタン押下時のリスナ
	 */
	public void warningAlert(Activity inActivity, int inTitleID, int inMessageID, DialogInterface.OnClickListener inListener) {
		showAlert(inActivity, 0, inTitleID, inMessageID, android.R.string.ok, 0, inListener);
	}

	/**
	 * 警告アラート表示
	 * @param inActivity 呼び出し元アクティビティ
	 * @param inTitle タイトル文字列
	 * @param inMessage メッセージ文字列
	 * @param inListener OKボタン押下時のリスナ
	 */
	public void warningAlert(Activity inActivity, CharSequence inTitle, CharSequence inMessage, DialogInterface.OnClickListener inListener) {
		showAlert(inActivity, 0, inTitle, inMessage, android.R.string.ok, 0, inListener);
	}

	/**
	 * アラート表示
	 * @param inActivity 呼び出し元アクティビティ
	 * @param inTitleID タイトル文字列リソースID
	 * @param inMessageID メッセージ文字列リソースID
	 */
	public void infoAlert(Activity inActivity, int inTitleID, int inMessageID) {
		infoAlert(inActivity, inTitleID, inMessageID, android.R.string.ok);
	}

	/**
	 * アラート表示
	 * @param inActivity 呼び出し元アクティビティ
	 * @param inTitleID タイトル文字列リソースID
	 * @param inMessageID メッセージ文字列リソースID
	 * @param inPositiveButtonStringResID +ボタンのラベル文字列リソースID
	 */
	public void infoAlert(Activity inActivity, int inTitleID, int inMessageID, int inPositiveButtonStringResID) {
		showAlert(inActivity, android.R.drawable.ic_dialog_info, inTitleID, inMessageID, inPositiveButtonStringResID, 0, null);
	}

	/**
	 * アラート表示
	 * @param inActivity 呼び出し元アクティビティ
	 * @param inMessage メッセージ文字列
	 */
	public void infoAlert(Activity inActivity, CharSequence inMessage) {
		showAlert(inActivity, android.R.drawable.ic_dialog_info, getString(R.string.alert), inMessage, android.R.string.ok, 0, null);
	}

	/**
	 * アラートを表示する。
	 * @param inActivity 呼び出し元アクティビティ
	 * @param inIconResId アイコンリソースID
	 * @param inTitleID タイトル文字列リソースID
	 * @param inMessageID メッセージ文字列リソースID
	 * @param inPositiveButtonTextResId +ボタンのテキストリソースID
	 * @param inNegativeButtonTextResId -ボタンのテキストリソースID
	 * @param inListener ボタンのリスナ
	 */
	public void showAlert(Activity inActivity, int inIconResId, int inTitleID, int inMessageID, int inPositiveButtonTextResId, int inNegativeButtonTextResId, DialogInterface.OnClickListener inListener) {
		// An icon, positive or negative button ID of 0 leaves that part out; title and message are
		// resource IDs, and the listener is attached to the positive button.
		AlertDialogFragment theAlertDialogFragment = AlertDialogFragment.newInstance();
		if (inIconResId != 0) theAlertDialogFragment.setIcon(inIconResId);
		theAlertDialogFragment.setTitle(inTitleID);
		theAlertDialogFragment.setMessage(inMessageID);
		if (inPositiveButtonTextResId != 0) theAlertDialogFragment.setPositiveButton(inPositiveButtonTextResId);
		if (inNegativeButtonTextResId != 0) theAlertDialogFragment.setNegativeButton(inNegativeButtonTextResId);
		theAlertDialogFragment.setPositiveButtonListener(inListener);
		theAlertDialogFragment.showAlert(inActivity);
	}

	/**
	 * アラートを表示する。
	 * @param inActivity 呼び出し元アクティビティ
	 * @param inIconResId アイコンリソースID
	 * @param inTitle タイトル文字列
	 * @param inMessage メッセージ文字列
	 * @param inPositiveButtonTextResId +ボタンのテキストリソースID
	 * @param inNegativeButtonTextResId -ボタンのテキストリソースID
	 * @param inListener ボタンのリスナ
	 */
	public void showAlert(Activity inActivity, int inIconResId, CharSequence inTitle, CharSequence inMessage, int inPositiveButtonTextResId, int inNegativeButtonTextResId, DialogInterface.OnClickListener inListener) {
		// Same as the resource-ID version, but the title and message are given as text.
		AlertDialogFragment theAlertDialogFragment = AlertDialogFragment.newInstance();
		if (inIconResId != 0) theAlertDialogFragment.setIcon(inIconResId);
		theAlertDialogFragment.setTitle(inTitle);
		theAlertDialogFragment.setMessageString(inMessage);
		if (inPositiveButtonTextResId != 0) theAlertDialogFragment.setPositiveButton(inPositiveButtonTextResId);
		if (inNegativeButtonTextResId != 0) theAlertDialogFragment.setNegativeButton(inNegativeButtonTextResId);
		theAlertDialogFragment.setPositiveButtonListener(inListener);
		theAlertDialogFragment.showAlert(inActivity);
	}
}
