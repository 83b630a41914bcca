/*
 * Retries CameraConnectionManager.connectToCamera for one camera every 3000 ms on a Timer and
 * passes each result to a Callback. A code of -1 goes to onBusy, 0 to onConnected, any other code
 * to onFail, and a rejected app mode to onAppMode. Busy, failed and mode results leave the timer
 * running, so attempts repeat; only success, stop or pause cancel it. pause keeps the target so
 * that resume can start again.
 */
package jp.co.dradania.exilimconnect.camera;

import android.util.Log;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.exilimconnect.app.RemoteApp;

public class CameraConnectionTry {

	private static final String TAG = "CameraConnectionTry";

	private static final int TRY_CONNECTION_INTERVAL_MSECS =  3000;	// カメラ接続処理の試行間隔(msec).

	private RemoteApp mApplicationContext;
	private Callback mCallback;

	private String mName;
	private String mAddress;
	private int mPort;
	private HashMap<String, String> mInfo;
	private Timer mTimer;
	private boolean mIsPaused = false;
	/**
	 * Volatile because it is set on the Timer thread during an attempt and read by start on other
	 * threads.
	 */
	volatile boolean mIsConnecting;

	public CameraConnectionTry(RemoteApp inApplicationContext, Callback inCallback) {
		mApplicationContext = inApplicationContext;
		mCallback = inCallback;
	}

	public void start(String inName, String inAddress, int inPort, HashMap<String, String> inInfo) {
		start(inName, inAddress, inPort, inInfo, 0);
	}

	public synchronized void start(final String inName, final String inAddress, final int inPort, final HashMap<String, String> inInfo, int inDelay) {
		if (mTimer != null) {
			Log.i(TAG, "start: Already Trying.");
			return;
		}
		if (mIsConnecting) {
            Log.i(TAG, "start: Now Connecting.");
			return;
		}
		// This only logs; the retry timer is still scheduled.
		if (mApplicationContext.getCameraConnectionManager().isConnected()) {
			// 既に接続している.
			Log.i(TAG, "start: Already Connected.");
		}

		mIsPaused = false;

		mName = inName;
		mAddress = inAddress;
		mPort = inPort;
		mInfo = inInfo;

		mTimer = new Timer();
		// Attempts run on the Timer thread with the captured arguments rather than the fields,
		// first after inDelay ms.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				tryConnect(inName, inAddress, inPort, inInfo);
			}
		}, inDelay, TRY_CONNECTION_INTERVAL_MSECS);
	}

	public synchronized void stop() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	public synchronized void pause() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;

			mIsPaused = true;
		}
	}

	public synchronized void resume() {
		if (mIsPaused) {
			mIsPaused = false;
			// Restarts with no delay, using the target saved by the last start.
			start(mName, mAddress, mPort, mInfo);
		}
	}
	public synchronized boolean isTrying() {
		return mTimer != null;
	}

	private void tryConnect(String inName, String inAddress, int inPort, final HashMap<String, String> inInfo) {
		// connectToCamera calls its callback before it returns, so the flag stays set for the
		// whole attempt, callback included.
		mIsConnecting = true;
		mApplicationContext.getCameraConnectionManager().connectToCamera(
			inName, inAddress, inPort, inInfo, new CameraConnectionManager.ConnectCallback() {
				@Override
				public void onResult(CameraConnectionManager.ResultType inResultType, String inParam1, String inParam2, int inResult) {
					switch (inResultType) {
					case TRY_CONNECT:
						switch (inResult) {
						case -1:	// ビジー
							if (mCallback != null) {
								mCallback.onBusy(inParam1);
							}
							break;
						case 0:	// 接続成功
							// Cancelling the Timer from inside its own task lets this run finish
							// and prevents any further attempts.
							stop();

							if (mCallback != null) {
								mCallback.onConnected(inParam1, inParam2);
							}
							break;
						default:
							if (mCallback != null) {
								mCallback.onFail(inResult);
							}
							break;
						}
						break;
					case APP_MODE:
						if (mCallback != null) {
							mCallback.onAppMode(inParam1);
						}
						break;
					}
				}
			}
		);
		mIsConnecting = false;
	}

	public interface Callback {
		void onBusy(String inCameraAppMode);
		void onAppMode(String inCameraAppMode);
		void onConnected(String inConnectedMode, String inConnectedType);
		void onFail(int errorCode);
	}
}
