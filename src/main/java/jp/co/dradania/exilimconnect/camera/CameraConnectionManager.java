/*
 * Keeps the connection state for one camera service. connectToCamera sets the service on RemoteApp
 * and runs setup, which fetches and caches the API version, camera name and icon. It then checks
 * the app mode and connects, which starts the HTTP server, a once-a-second heartbeat and a wake
 * lock. Disconnecting clears that cache at once, but the service disconnect runs on a separate
 * thread after an optional delay; a later connectToCamera can cancel that pending disconnect and
 * waits for the thread before going on. The series and feature checks read the cached API version
 * and the TXT record keys TYP and MDL, which both the notification listener and connectToCamera
 * refresh.
 */
package jp.co.dradania.exilimconnect.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.exilimconnect.app.RemoteApp;
import jp.co.dradania.exilimconnect.util.Util;

/**
 * このクラスは、カメラとの接続に関連したカメラサービスの管理を行います.<br>
 * 接続のステータス、カメラのプロパティ、カメラとのハートビートの管理等も行います.<br>
*/
public class CameraConnectionManager {

	private static final String TAG = "CameraConnectionManager";

	/**
	 * Golf アプリ用の接続モデルを示す文字列
	 */
	private static final String APP_NAME_FOR_CONNECT_GOLF = "Golf";
	/**
	 * カメラAPIバージョン2.0.0を表す文字列
	 */
	private static final String CAMERA_API_VERSION_200 = "2.0.0";
	/**
	 * カメラAPIバージョン3.0.0を表す文字列
	 */
	private static final String CAMERA_API_VERSION_300 = "3.0.0";
	/**
	 * カメラAPIバージョン4.0.0を表す文字列
	 */
	private static final String CAMERA_API_VERSION_400 = "4.0.0";
	/**
	 * カメラAPIバージョン5.0.0を表す文字列
	 */
	private static final String CAMERA_API_VERSION_500 = "5.0.0";
	/**
	 * カメラAPIバージョン1.0.0を表す文字列
	 */
	private static final String CAMERA_API_VERSION_100 = "1.0.0";
	/**
	 * カメラAPIバージョン1.1.0を表す文字列
	 */
	private static final String CAMERA_API_VERSION_110 = "1.1.0";
	/**
	 * カメラAPIバージョン1.1.1を表す文字列
	 */
	private static final String CAMERA_API_VERSION_111 = "1.1.1";
	/**
	 * カメラAPIバージョン1.1.2を表す文字列
	 */
	private static final String CAMERA_API_VERSION_112 = "1.1.2";
	/**
	 * カメラシリーズEXを表す文字列
	 */
	private static final String CAMERA_SERIES_NAME_EX  = "EX";
	/**
	 * カメラシリーズZRを表す文字列
	 */
	private static final String CAMERA_SERIES_NAME_ZR  = "ZR";
	/**
	 * カメラシリーズEPを表す文字列
	 */
	private static final String CAMERA_SERIES_NAME_EP  = "EP";
	/**
	 * カメラシリーズTRを表す文字列
	 */
	private static final String CAMERA_SERIES_NAME_TR  = "TR";
	/**
	 * カメラシリーズFRを表す文字列
	 */
	private static final String CAMERA_SERIES_NAME_FR  = "FR";
	/**
	 * カメラシリーズFCを表す文字列
	 */
	private static final String CAMERA_SERIES_NAME_FC  = "FC";
	/**
	 * カメラモデル EX100PROを表す文字列
	 */
	private static final String CAMERA_NICKNAME_EX100PRO  = "EX100PRO";
	/**
	 * カメラモデル TR50を表す文字列
	 */
	private static final String CAMERA_NICKNAME_TR50  = "TR50";
	/**
	 * カメラモデル ZR50を表す文字列
	 */
	private static final String CAMERA_NICKNAME_ZR50  = "ZR50";
	/**
	 * カメラモデル ZR850を表す文字列
	 */
	private static final String CAMERA_NICKNAME_ZR850  = "ZR850";

	/**
	 * Started only by connect on success, and stopped by disconnect or by a canceled disconnect
	 * thread.
	 */
	private HeartBeat mHeartBeat = new HeartBeat();	// カメラとのハートビートを維持するためのオブジェクト.

	private RemoteApp mApplicationContext;

	/**
	 * Null means not yet fetched: setup fills it, and connectToCamera and disconnectFromCamera
	 * reset it to null. Every version-based check returns false while it is null.
	 */
	private String mApiVersion;			// カメラサービスのAPIバージョン.
	private String mCamName;			// カメラの名前.
	private Bitmap mCamIcon;			// カメラのアイコン.
	private String mAppMode;			// カメラのモード.

	private String mConnectedName;		// 接続中のカメラのサービス名.
	private String mConnectedAddress;	// 接続中のカメラのサービスアドレス.
	private int    mConnectedPort;		// 接続中のカメラのポート番号.
	private HashMap<String, String> mConnectedInfo; // 接続中のカメラのTXTレコード.

	/**
	 * Becomes true only after the service connect returns 0. It becomes false at the start of
	 * disconnectFromCamera, before the background disconnect has run.
	 */
	private boolean mConnected;			// カメラ接続状態を示すステータス.

	private String mConnectedMode;		// 接続中のカメラのモード.
	private String mConnectedType;		// 接続中のカメラが処理可能なファイルタイプ.
	/**
	 * Series and model taken from the TXT record keys TYP and MDL. They are written by the
	 * notification listener and by connectToCamera, and cleared when the service is lost.
	 */
	private String mCameraSeries;
	private String mCameraNickName;

    /**
     * Volatile because the disconnect thread reads it after its delay, while connectToCamera may
     * set it from another thread. True makes a pending disconnect skip the service disconnect.
     */
    private volatile boolean  mIsDisconnectCanceled;
    /**
     * Assigned by disconnectFromCamera and set back to null by the thread itself when it finishes.
     * connectToCamera joins it so that its cleanup completes before the new service is set.
     */
    private Thread mDisconnectThread = null;

    /**
	 * コンストラクタ.
	 * @param inApplicationContext	Application Context.
	 */
	public CameraConnectionManager(RemoteApp inApplicationContext) {
		mApplicationContext = inApplicationContext;

        // Field initializers run before this body, so mNotificationListener is already built when
        // it is registered here.
        mApplicationContext.addNotificationListener(mNotificationListener);
	}

	/**
	 * カメラに接続中か否か.
	 * @return {@code true} 接続中の場合
	 */
	public boolean isConnected() {
		return mConnected;
	}

	private RemoteApp.NotificationListener mNotificationListener = new RemoteApp.NotificationListener() {
		@Override
		public void onServiceFound(String inName, String inAddress, int inPort, HashMap<String, String> inInfo) {
			Log.i(TAG, "Service found: \"" + inName + "\" (" + inAddress + ":" + inPort + ")");
			// inInfo must be non-null here because get is called on it directly. A missing key
			// leaves the field null.
			mCameraSeries = inInfo.get("TYP");
            mCameraNickName = inInfo.get("MDL");
			Log.i(TAG, "CameraSeries: \"" + mCameraSeries + "\", CameraNickName: \"" + mCameraNickName + "\" via onServiceFound");
		}

		@Override
		public void onServiceLost() {
			Log.i(TAG, "Service lost");
			mCameraSeries = null;
			mCameraNickName = null;
		}
	};

	/**
	 * カメラとの接続処理を行います.<br>
	 * 接続成功・失敗後にコールバックが呼び出されます.<br>
	 * <br>
	 * @param inName		接続するカメラのサービス名.
	 * @param inAddress		接続するカメラのサービスアドレス.
	 * @param inPort		接続するカメラのポート番号.
	 * @param inInfo		接続するカメラのTXTレコード.
	 * @param inCallback	接続成否を返すコールバック.
	 */
	public void connectToCamera(String inName, String inAddress, int inPort, HashMap<String, String> inInfo, final ConnectCallback inCallback) {

		Log.d(TAG, "Will connect:");

		// This only logs and the call goes on. If setup and the mode check pass, the later
		// mConnected branch reports the stored mode and type without connecting again.
		if (mConnected) {
			// すでに接続済み.
			Log.w(TAG, "connect: already connected.");
		}
        // A disconnect thread still in its delay will now skip the service disconnect and only
        // release the wake lock, heartbeat and HTTP server.
        cancelDisconnect();

		// 接続を開始.
		mConnectedName    = inName;
		mConnectedAddress = inAddress;
		mConnectedPort    = inPort;
		mConnectedInfo    = inInfo;

		// Waits for any pending disconnect thread, so its cleanup (which stops the heartbeat and
		// HTTP server) has finished before the new service is set below.
		if (mDisconnectThread != null) {
			try {
				mDisconnectThread.join();
			} catch (Exception e) {
				Log.e(TAG, "mDisconnectThread.join failed. " + e);
			}
		}

		// サービスをセット.
		mApplicationContext.setCameraService(inName, inAddress, inPort);
		// サービスの情報を初期化.
		setApiVersion(null);
		setCamName(null);
		setCamIcon(null);
		setAppMode(null);

		// 接続処理のセットアップ.
		if (!setup(inAddress)) {

			// セットアップに失敗した場合は、サービスをアンセットして、
			// 失敗を通知して処理を終了.
			mApplicationContext.unsetCameraService();
			if (inCallback != null) {
				// -1000 is the same code onError receives when a service reply is missing; the
				// attempt ends here without connecting.
				inCallback.onResult(ResultType.TRY_CONNECT, null, null, -1000);
			}

			Log.i(TAG, "connect: setup failed.");
		}
		else if (!tryGetAppMode()) {

			// appModeの取得に失敗した場合は、失敗を通知して処理を終了.
			if (inCallback != null) {
				// The mode passed is either null, when the service gave none, or one of the two
				// values tryGetAppMode rejects, FREE or REQUEST.
				inCallback.onResult(ResultType.APP_MODE, getAppMode(), null, -1000);
			}
		}
		else {
			mCameraSeries = inInfo.get("TYP");
			mCameraNickName = inInfo.get("MDL");
			Log.i(TAG, "CameraSeries: \"" + mCameraSeries + "\", CameraNickName: \"" + mCameraNickName + "\"");

			if (mConnected) {

				// すでに接続している場合は、接続成功を通知して処理を終了.
				if (inCallback != null) {
					inCallback.onResult(ResultType.TRY_CONNECT, mConnectedMode, mConnectedType, 0);
				}

				Log.i(TAG, "re-connected mode=" + mConnectedMode + " type=" + mConnectedType);
			}
			else {
				// カメラをConnectする.
				String[] outParams = new String[2];
				// Only the Golf app passes an app name; other apps pass null. outParams receives
				// the mode in index 0 and the file type in index 1.
				int errorCode = connect(mApplicationContext.isGolfApp() ? APP_NAME_FOR_CONNECT_GOLF : null, outParams);

				if (errorCode == 0) {
					mConnected = true;
					mConnectedMode = outParams[0];
					mConnectedType = outParams[1];

					Log.i(TAG, "connected mode=" + mConnectedMode + " type=" + mConnectedType);
				}

				// 接続結果を通知.
				if (inCallback != null) {
					// The raw error code is passed through: CameraConnectionTry treats -1 as busy,
					// 0 as success and anything else as failure.
					inCallback.onResult(ResultType.TRY_CONNECT, outParams[0], outParams[1], errorCode);
				}

				Log.i(TAG, "connected. result=" + errorCode);
			}
		}
	}

    /**
     * This only sets the flag. A disconnect thread checks it once, after its delay, so a cancel
     * after that check has no effect.
     */
    public void cancelDisconnect() {
        mIsDisconnectCanceled = true;
    }

    /**
	 * カメラとの接続を切断.<br>
	 * 正常切断
	 */
	public void disconnectFromCamera() {
		// Uses cause 0 and no delay; the service call still runs on the background thread.
		disconnectFromCameraWithDelay(0);
	}
	public void disconnectFromCameraWithDelay(long inDelayMsec) {
		disconnectFromCamera(0, inDelayMsec);
	}
	private void disconnectFromCamera(final int cause, final long inDelayMsec) {

		Log.d(TAG, "Will disconnect: cause=" + cause + ", delay=" + inDelayMsec);

		if (!mConnected)
		{
			// すでに切断されているので何もせずに戻る.
			Log.w(TAG, "disconnect: already disconnected.");
		}
		else
		{
			// 切断を開始.
			mConnected = false;
            // Reset so that a cancel left over from an earlier cycle does not stop this
            // disconnect; a cancelDisconnect during inDelayMsec still can.
            mIsDisconnectCanceled = false;

			// サービスの情報をクリア.
			setApiVersion(null);
			setCamName(null);
			setCamIcon(null);
			setAppMode(null);

			// Runs on its own thread so the caller never waits for the delay or for the service
			// disconnect.
			mDisconnectThread = new Thread() {
			    @Override
				public void run() {
			        if (inDelayMsec > 0) {
			        	Util.sleep(inDelayMsec);
			        }
                    // If not canceled, it does a full disconnect and then tells the app the cause.
                    // If canceled, the service is not unset, and only the wake lock, heartbeat and
                    // HTTP server are stopped before connectToCamera sets the service again.
                    if (!mIsDisconnectCanceled) {
    			        disconnect(cause);
                        mDisconnectThread = null;
                        Log.i(TAG, "disconnected.");

                        mApplicationContext.onDisconnect(cause);
                    } else {
                        mApplicationContext.getWakeLockManager().release();
                        mHeartBeat.stop();
                        CameraService theService = mApplicationContext.getCameraService();
                        if (theService != null) {
                            theService.stopHttpServer();
                        }
                        mDisconnectThread = null;
                    }
			    }
			};
			mDisconnectThread.start();
		}
	}

	/**
	 * 接続中のカメラのサービス名を返します.<br>
	 */
	public String getConnectedName() {
		return mConnectedName;
	}

	/**
	 * 接続中のカメラのサービスアドレスを返します.<br>
	 */
	public String getConnectedAddress() {
		return mConnectedAddress;
	}

	/**
	 * 接続中のカメラのポート番号を返します.<br>
	 */
	public int getConnectedPort() {
		return mConnectedPort;
	}

	/**
	 * 接続中のカメラのTXTレコードを返します.<br>
	 */
	public HashMap<String, String> getConnectedInfo() {
		return mConnectedInfo;
	}

	/**
	 * カメラの名前を返します.<br>
	 */
	public String getName() {
		return getCamName();
	}
	/**
	 * カメラのアイコンを返します.<br>
	 */
	public Bitmap getIcon() {
		return getCamIcon();
	}

	/**
	 * 接続したカメラの機能モードを返します.<br>
	 */
	public String getConnectedMode() {
		return mConnectedMode;
	}

	/**
	 * 接続中のカメラが処理可能なファイルタイプを返します.<br>
	 * @return ファイルタイプ.
	 */
	public String getConnectedType() {
		return mConnectedType;
	}

	/**
	 * カメラのタイプがTRシリーズか否か
	 */
	public boolean isCameraSeriesTR() {
		if (getApiVersion() != null) {
			if (getApiVersion().equals(CAMERA_API_VERSION_100)) {
				// API Version 1.0.0は TRシリーズとして扱う
				return true;
			}
			else {
				// For any version other than 1.0.0, a missing TYP value gives false.
				return mCameraSeries != null ? mCameraSeries.equals(CAMERA_SERIES_NAME_TR) : false;
			}
		}
		return false;
	}

	/**
	 * カメラのタイプがEX/ZR/EP/FCシリーズか否か
	 */
	public boolean isCameraSeriesEXorZR() {
		// Example: with version 3.0.0, TYP EX gives true and TYP TR gives false. TYP FR or no TYP
		// falls through to the version test, which is true only for 1.1.0, so the result is false.
		if (getApiVersion() != null && !getApiVersion().equals(CAMERA_API_VERSION_100) ) {
			if (mCameraSeries != null) {
				if (mCameraSeries.equals(CAMERA_SERIES_NAME_EX) ||
						mCameraSeries.equals(CAMERA_SERIES_NAME_ZR) ||
						mCameraSeries.equals(CAMERA_SERIES_NAME_EP) ||
						mCameraSeries.equals(CAMERA_SERIES_NAME_FC)) {
					return true;
				} else if (mCameraSeries.equals(CAMERA_SERIES_NAME_TR)) {
					return false;
				}
			}
			return getApiVersion().equals(CAMERA_API_VERSION_110);
		}
		return false;
	}

	/**
	 * カメラのタイプがFRシリーズか否か
	 */
	public boolean isCameraSeriesFR() {
		if (getApiVersion() != null && mCameraSeries != null) {
			return mCameraSeries.equals(CAMERA_SERIES_NAME_FR);
		}
		return false;
	}

	/**
	 * カメラのタイプが接続可能か否か
	 */
	 public boolean isConnectableSeries(String inTYP) {
	 	if (mApplicationContext.isGolfApp()) {	// Golf AppはFCシリーズに制限。その他はFCシリーズ以外を対象。
	 		return (inTYP != null) ? inTYP.equals(CAMERA_SERIES_NAME_FC) : false;
	 	} else {
	 		// Outside the Golf app, a null series counts as connectable.
	 		return (inTYP != null) ? !inTYP.equals(CAMERA_SERIES_NAME_FC) : true;
	 	}
	 }

	/**
	 * 削除/プロテクトのAPIが有効か調べます。<br>
	 * 有効条件は「カメラサービスが繋がっていること」「API4.0以上であること」<br>
	 * @return {@code true} API4.0以上と判定
	 */
	public boolean hasDeleteAndProtectAtBrowser() {

		String theVersion = getApiVersion();
		// Compares packed values: 5.0.0 packs to 500 and passes against 400, while 3.0.0 packs to
		// 300 and fails.
		return theVersion != null && intValueFromApiVersion(theVersion) >= intValueFromApiVersion(CAMERA_API_VERSION_400);
	}

	/**
	 * カメラセットアップメニューが有効か
	 *
	 * @return {@code true} API4.0以上と判定
	 */
	public boolean hasCameraSetupMenu() {
		String ver = getApiVersion();
		// Same threshold as hasDeleteAndProtectAtBrowser, so both features switch on together.
		return ver != null && intValueFromApiVersion(ver) >= intValueFromApiVersion(CAMERA_API_VERSION_400);
	}

	/**
	 * カメラサービスのAPIバージョンを保持.
	 */
	private String getApiVersion() {
		return mApiVersion;
	}
	/**
	 * カメラサービスのAPIバージョンをセット.
	 */
	private void setApiVersion(String inApiVersion) {
		mApiVersion = inApiVersion;
	}
	/**
	 * カメラの名前を保持.
	 */
	private String getCamName() {
		return mCamName;
	}
	/**
	 * カメラの名前をセット.
	 */
	private void setCamName(String inCamName) {
		mCamName = inCamName;
	}
	/**
	 * カメラのアイコンを保持.
	 */
	private Bitmap getCamIcon() {
		return mCamIcon;
	}
	/**
	 * カメラのアイコンをセット.
	 */
	private void setCamIcon(Bitmap inCamIcon) {
		mCamIcon = inCamIcon;
	}
	/**
	 * カメラのモードを保持.
	 */
	private String getAppMode() {
		return mAppMode;
	}
	/**
	 * カメラのモードをセット.
	 */
	private void setAppMode(String inAppMode) {
		mAppMode = inAppMode;
	}

	/**
	 * Returns -1000 when no service is set. The HTTP server starts before the service connect and
	 * is stopped again on any nonzero code. On success it starts the heartbeat and takes the wake
	 * lock, both of which disconnect releases.
	 */
	private int connect(String inAppName, String[] out_param) {
		CameraService theService = mApplicationContext.getCameraService();
		if (theService == null) {
			return -1000;
		}

		theService.startHttpServer();

		Log.i(TAG, "connect()");

		int errorCode = theService.connect(inAppName, out_param);
		if (errorCode != 0) {
			theService.stopHttpServer();
			onError("connect", errorCode);
		}
		else {
			mHeartBeat.start();
			mApplicationContext.getWakeLockManager().acquire();

			theService.logInfo();

			Log.i(TAG, "ApiVersion: " + getApiVersion());
		}

		return errorCode;
	}
	private void disconnect(int cause) {
		// Releases what connect acquired, in reverse: the wake lock and heartbeat first, then the
		// service connection and its HTTP server.
		mApplicationContext.getWakeLockManager().release();
		mHeartBeat.stop();

		CameraService theService = mApplicationContext.getCameraService();
		if (theService != null){
			// The service is unset before its disconnect call, so a heartbeat tick running at the
			// same time sees no service and neither sends nor reports an error.
			mApplicationContext.unsetCameraService();

			Log.i(TAG, "disconnect(cause=" + cause + ")");

			int errorCode = theService.disconnect(cause);
			if (errorCode != 0) {
				Log.e(TAG, "disconnect failed. " + errorCode);
			}

			theService.stopHttpServer();
		}
	}
	/**
	 * Fetches only the values not already cached, in the order version, name, icon, and stops at
	 * the first failure. Each failure goes through onError, with -1002 for a version out of range
	 * and -1000 otherwise.
	 */
	private boolean setup(String inAddress) {
		CameraService theCameraService = mApplicationContext.getCameraService();
		if (theCameraService == null) {
			return false;
		}

		if (getApiVersion() == null) {

			// APIバージョンを取得.
			setApiVersion(theCameraService.getApiVersion());
			if (getApiVersion() == null) {
				onError("getApiVersion", -1000);
				return false;
			}

			// APIバージョンを確認.
			if (!checkApiVersion(getApiVersion())) {
				onError("getApiVersion", -1002);
				return false;
			}
		}

		if (getCamName() == null) {

			// カメラ名を取得.
			setCamName(theCameraService.getCamName());
			if (getCamName() == null) {
				onError("getCamName", -1000);
				return false;
			}
		}

		if (getCamIcon() == null) {

			// カメラアイコンを取得.
			byte iconBytes[] = theCameraService.getCamIcon();
			if (iconBytes == null) {
				onError("getCamIcon", -1000);
				return false;
			} else {
				try {
					// A null result from the decoder or an exception is treated like a missing
					// icon and fails setup.
					setCamIcon(BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length));
					if (getCamIcon() == null){
						Log.e(TAG, "BitmapFactory.decodeByteArray(iconBytes) returns null.");
					}
				}
				catch (Exception e) {
					Log.e(TAG, "BitmapFactory.decodeByteArray(iconBytes) failed. " + e);
					setCamIcon(null);
				}
				if (getCamIcon() == null) {
					onError("getCamIcon", -1000);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The mode is fetched fresh on every call. Null is reported as an error, FREE and REQUEST fail
	 * without an error report, and any other value lets the connection go on.
	 */
	private boolean tryGetAppMode() {

		CameraService theCameraService = mApplicationContext.getCameraService();
		if (theCameraService == null) {
			return false;
		}

		// モードを取得.
		setAppMode(theCameraService.getAppMode());
		if (getAppMode() == null) {
			onError("getAppMode", -1000);
			return false;
		}
		else if (getAppMode().equals("FREE") || getAppMode().equals("REQUEST")) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Accepts versions from 3.0.0 to 4.0.0 inclusive, or up to 5.0.0 when one-time share is
	 * supported. For example, 2.0.0 packs to 200 and is rejected, while 4.0.0 packs to 400 and
	 * passes.
	 */
	private boolean checkApiVersion(String inApiVersion) {
		String theMax = CAMERA_API_VERSION_400;
		if (mApplicationContext.isSupportOneTimeShareApp()) {
			theMax = CAMERA_API_VERSION_500;
		}
		final String theMin = CAMERA_API_VERSION_300;
		int theVersion = intValueFromApiVersion(inApiVersion);
		if (theVersion < intValueFromApiVersion(theMin) || theVersion > intValueFromApiVersion(theMax)) {
			Log.w(TAG, "Camera api version \"" + inApiVersion + "\" is older than \"" + theMin + "\" or newer than \"" + theMax + "\"");
			return false;
		}
		return true;
	}
	/**
	 * Reads the dotted parts from last to first and weights them by 1, 10, 100 and so on, so 1.1.2
	 * gives 2 + 10 + 100 = 112. A part that is not an integer makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private int intValueFromApiVersion(String inApiVersion) {
		int theVersion = 0;
		int theDigits  = 1;
		List<String> theList = Arrays.asList(inApiVersion.split("\\."));
		Collections.reverse(theList);
		for (String theString : theList) {
			theVersion += Integer.valueOf(theString) * theDigits;
			theDigits *= 10;
		}
		return theVersion;
	}


	/**
	 * カメラに接続されているローカルアドレスを取得.
	 */
	private InetAddress getLocalIpAddress(String remoteStrAddress) {

		// Returns null at once if the camera address cannot be resolved. Otherwise it returns the
		// first address on a non-loopback interface that Util.isSameNetwork places on the camera's
		// network, or else the Wi-Fi address from Util, which may be null.
		InetAddress remoteInetAddress;
		try {
			remoteInetAddress = InetAddress.getByName(remoteStrAddress);
		} catch (Exception e) {
			Log.e(TAG, "InetAddress.getByName(remoteAddress) failed. " + e);
			return null;
		}

		long[] remoteNumericIpAddress = new long[2];
		int remoteIpAddressBytesLength = Util.getNumericIpAddress(remoteInetAddress, remoteNumericIpAddress);

		Enumeration<NetworkInterface> intfs = null;
		try {
			intfs = NetworkInterface.getNetworkInterfaces();
		} catch (Exception e) {
			Log.e(TAG, "NetworkInterface.getNetworkInterfaces failed. " + e);
		}
		if (intfs != null) {
			while (intfs.hasMoreElements()) {
				NetworkInterface intf = intfs.nextElement();

				// isLoopback and getInterfaceAddresses exist from API level 9, so older platforms
				// skip every interface and fall back to the Wi-Fi address.
				if (Build.VERSION.SDK_INT < 9) {
					continue;
				}
				try {
					if (intf.isLoopback()) {
						continue;
					}
				} catch (Exception e) {
					Log.e(TAG, "intf.isLoopback failed. " + e);
					continue;
				}

				for (InterfaceAddress address : intf.getInterfaceAddresses()) {
					if (Util.isSameNetwork(address, remoteNumericIpAddress, remoteIpAddressBytesLength)) {
						return address.getAddress();
					}
				}
			}
		}
		InetAddress theAddress = Util.getWifiIpAddress(mApplicationContext);
		return theAddress != null ? theAddress : null;
	}

	private void onError(String inCommand, int inErrorCode) {
		// Errors are handed on to RemoteApp with the command name and code; this class takes no
		// further action on them.
		mApplicationContext.onError(inCommand, inErrorCode);
	}

	public enum ResultType {
		TRY_CONNECT,
		APP_MODE,
	}
	public interface ConnectCallback {
		/**
		 * For TRY_CONNECT, inParam1 and inParam2 are the mode and file type. For APP_MODE,
		 * inParam1 is the mode and inParam2 is null.
		 */
		void onResult(ResultType inResultType, String inParam1, String inParam2, int inResult);
	}

	private class HeartBeat {

		/** カメラとの接続が切れたかを判断するために、コネクションからのレスポンスを待つ時間(msec). */
		private static final int TIMEOUT = 15000;

		/**
		 * Failures are counted in a row and any success resets the count. The fourth consecutive
		 * failure triggers onError, and every further failure reports again until a beat succeeds.
		 */
		private static final int MAX_ERROR_COUNT = 4;

		private Timer mTimer;
		private int mErrorCount;

		public void start() {
			if (mTimer == null) {
				try {
					mTimer = new Timer();
					// Runs at once, then with a fixed 1000 ms delay between runs on the Timer's
					// single thread, so a beat that blocks for up to TIMEOUT postpones the next
					// one.
					mTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							taskMain();
						}
					}, 0, 1000);
				} catch (Exception e) {
					Log.e(TAG, "Timer.schedule failed. " + e);
				}
			}
		}

		public void stop() {
			// Cancel lets a beat already running finish; the next start creates a new Timer.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}

		private void taskMain() {
			CameraService theService = mApplicationContext.getCameraService();
			if (theService != null){
				int errorCode = theService.sendHeartBeat(TIMEOUT);
				if (errorCode != 0) {

					Log.e(TAG, "sendHeartBeat failed.");

					// 規定回数だけ失敗したら、エラーを通知する.
					mErrorCount++;
					// The service is checked again because disconnect may have unset it during the
					// long heartbeat call, and no error is reported in that case.
					if (mErrorCount >= MAX_ERROR_COUNT && mApplicationContext.getCameraService() != null) {
						onError("sendHeartBeat", errorCode);
					}
				}
				else {
					mErrorCount = 0;
				}
			}
		}
	}
}
