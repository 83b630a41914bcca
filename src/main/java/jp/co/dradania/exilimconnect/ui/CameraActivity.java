/*
 * Base class for screens that talk to the camera, tying the Activity lifecycle to shared RemoteApp
 * state. onResume registers the subclass's notification listener, cancels any scheduled disconnect
 * and reattaches a running image download. onPause undoes this, and once the activity is finishing
 * it detaches the download and disconnects, unless mKeepConnect is set. With no download running,
 * pausing finishes the activity unless mPreventFinishOnPause is set. The inner
 * NotificationListener finishes on network loss and turns command errors into error alerts,
 * disconnecting for errors outside the ignored set.
 */
package jp.co.dradania.exilimconnect.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import jp.co.dradania.exilimconnect.app.RemoteApp;
import jp.co.dradania.exilimconnect.camera.ImageDownloader;

abstract public class CameraActivity extends Activity {

/**
 * When true, a disconnecting error calls errorOccured on the download and keeps the activity open
 * through the later network-disconnect event; when false, the download is cancelled instead.
 */
private static boolean GIVE_PRIORITY_ERROR_ALERT = false; // エラーアラートを優先させるか

	static private final String TAG = "CameraActivity";
	static private final long DISCONNECT_DELAY = 1000L;

	/**
	 * アプリケーション本体です。
	 */
	protected RemoteApp mApplicationContext;

	/**
	 * Subclasses set this with setNotificationListener, and it has to be set before onResume,
	 * where it is registered.
	 */
	private RemoteApp.NotificationListener mNotificationListener;
	protected boolean mPaused;
	protected boolean mPreventFinishOnPause;
	protected boolean mKeepConnect = false; //接続維持
	protected boolean mIgnoreNetworkDisconnected;
	protected boolean mSetFinishOnImageDownloadDoneOnBackPressed;

	/*****************************************************************************
	 * 閉じる
	 *****************************************************************************/

	@Override
	public void finish() {

		Log.i(TAG, "finish:");


		super.finish();
	}

	/**
	 * バックボタンが押された
	 */
	@Override
	public void onBackPressed() {
		// cancelDownload returns true whenever a download handler exists, so Back then only
		// cancels the download and leaves the activity open.
		if (!cancelDownload()) {			//ダウンロード中ならキャンセルする
			super.onBackPressed();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Runs at garbage collection, as a last point to detach this activity from a download
		// handler that still refers to it.
		Log.i(TAG, "finalize:");

		ImageDownloader.Handler<?> theImageDownloader = mApplicationContext.getImageDownloadHandler();
		if (theImageDownloader != null) {
			theImageDownloader.unsetActivity(this);
		}

		super.finalize();
	}

	/*****************************************************************************
	 * 起動
	 *****************************************************************************/

	@Override
	protected void onCreate(Bundle inSavedInstanceState) {
		Log.i(TAG, "onCreate:");

		super.onCreate(inSavedInstanceState);

		mApplicationContext = (RemoteApp) getApplicationContext();
	}

	/*****************************************************************************
	 * 終了
	 *****************************************************************************/

	@Override
	protected void onDestroy() {

		Log.i(TAG, "onDestroy:");

		super.onDestroy();
	}

	/*****************************************************************************
	 * 開始
	 *****************************************************************************/

	@Override
	protected void onResume() {

		Log.i(TAG, "onResume:");
		super.onResume();

		// アプリケーションからの通知を受け取る
		mApplicationContext.addNotificationListener(mNotificationListener);

		//予約されている切断を解除
		mApplicationContext.getCameraConnectionManager().cancelDisconnect();

		//画像のダウンロード処理がある場合は、アクティビティに関連づけしなおす。
		ImageDownloader.Handler<?> theImageDownloader = mApplicationContext.getImageDownloadHandler();
		if (theImageDownloader != null) {
			theImageDownloader.resumeActivity(this);
		}

		// Cleared only after the listener, the disconnect cancel and the download are all set up
		// again.
		mPaused = false;
	}

	/*****************************************************************************
	 * 終了
	 *****************************************************************************/

	@Override
	protected void onPause() {

		Log.i(TAG, "onPause:");

		// Set before anything is detached, so mPaused is already true while this method runs.
		mPaused = true;

		//画像のダウンロード処理がある場合は、アクティビティとの関連づけを一時的に解除する。
		ImageDownloader.Handler<?> theImageDownloader = mApplicationContext.getImageDownloadHandler();
		if (theImageDownloader != null) {
			theImageDownloader.pauseActivity(this);
		}

		// 通知の受け取りを解除し、エラーアラートを閉じる
		mApplicationContext.removeNotificationListener(mNotificationListener);
		// Any error alert is closed when this screen leaves the foreground.
		mApplicationContext.dismissErrorAlert();

		super.onPause();

		//ダウンロード処理が無ければ、終了中でない限りfinishする
		if (theImageDownloader == null && !mPreventFinishOnPause && !isFinishing()) {
			// Runs only with no download, no mPreventFinishOnPause and no finish already under
			// way; after it, isFinishing is true, so the disconnect below follows in this same
			// pause.
			finish();
		}

		//アクティビティ終了時は接続を解除する
		if (isFinishing()) {

			if (theImageDownloader != null) {
				theImageDownloader.unsetActivity(this);
			}

			// With mKeepConnect true, the connection stays open and only a warning is logged.
			if (!mKeepConnect) {
				disconnect();

			} else {
				Log.w(TAG, "Keep connect");
			}


		}
	}

	public void disconnect() {
		mApplicationContext.getCameraConnectionManager().disconnectFromCamera();
	}

	/*****************************************************************************
	 *
	 * キャンセル
	 *
	 *****************************************************************************/

	/**
	 * 画像のダウンロード処理があればキャンセルします。
	 *
	 * @return ダウンロード処理があればtrueを返します。
	 */
	protected boolean cancelDownload() {

		// Returns true exactly when a download handler exists, whatever cancel then does with it.
		boolean theIsDoing = true;
		ImageDownloader.Handler<?> theImageDownloader = mApplicationContext.getImageDownloadHandler();
		if (theImageDownloader != null) {
			theImageDownloader.cancel(true, mSetFinishOnImageDownloadDoneOnBackPressed);
		} else {
			theIsDoing = false;
		}
		return theIsDoing;
	}

	/*****************************************************************************
	 *
	 * CameraActivity.NotificationListener
	 *
	 *****************************************************************************/

	protected void setNotificationListener(NotificationListener inNotificationListener) {
		mNotificationListener = inNotificationListener;
	}

	protected class NotificationListener extends RemoteApp.NotificationListener {

		private boolean mErrorOccured;
		private boolean mReceiveLiveErrorOccured;

		public void onNetworkDisconnected() {

			Log.i(TAG, "onNetworkDisconnected");

			// Discovery stops on network loss even when mIgnoreNetworkDisconnected keeps the
			// activity open.
			mApplicationContext.getCameraServiceDiscoverer().stop(false);

			//エラー通知を表示するだけのアクティビティはfinishさせない
			if (!mIgnoreNetworkDisconnected) {
				finish();
			}
		}


		//
		// コマンドでエラーが発生した時
		//
		@Override
		public void onError(String inCommand, int inError) {

			Log.d(TAG, "onError(" + inCommand + ", " + inError + ")");

			//終了中は何もしない
			if (isFinishing()) {
				return;
			}

			// ライブ受信のエラーと、エラーコード -4, -5, -8 では切断しない
			boolean theIsIgnoreCommand = false;
			boolean theDoDisconnect = false;
			// inCommand must not be null, or equals throws; for example, a "receiveLive" error or
			// code -5 is ignored, while code -3 from any other command disconnects.
			if (inCommand.equals("receiveLive") || inError == -4 || inError == -5 || inError == -8) {
				theIsIgnoreCommand = true;
			} else {
				theDoDisconnect = true;
			}

			// Ignored errors show at most one alert until it is dismissed, while disconnecting
			// errors show at most one for this listener's whole life, because mErrorOccured is
			// never reset.
			if (theIsIgnoreCommand) {
				//既にエラーアラートが出ていれば何もしない
				if (mReceiveLiveErrorOccured) {
					return;
				}
				mReceiveLiveErrorOccured = true;

			} else {
				//重複して警告アラートが出ないようにする
				if (mErrorOccured) {
					return;
				} else {
					mErrorOccured = true;
				}
			}

			if (theDoDisconnect) {

				ImageDownloader.Handler<?> theImageDownloader = mApplicationContext.getImageDownloadHandler();
				if (theImageDownloader != null) {

					if (GIVE_PRIORITY_ERROR_ALERT) {
						// errorOccured is used only when GIVE_PRIORITY_ERROR_ALERT is true;
						// otherwise cancel(false, false) stops the download.
						theImageDownloader.errorOccured();
					} else {
						theImageDownloader.cancel(false, false);
					}
				}

				//カメラとの接続を切断する
				disconnect();

				// Closes any alert already open before showErrorAlert below puts up the new one.
				mApplicationContext.dismissErrorAlert();

				if (GIVE_PRIORITY_ERROR_ALERT) {
					//切断イベントが発生してもfinishしないようにする
					mIgnoreNetworkDisconnected = true;
				}
			}
			//アラートを閉じた後、切断した場合はfinishする
			final boolean finalDoDisconnect = theDoDisconnect;
			mApplicationContext.showErrorAlert(inCommand, inError, CameraActivity.this,
													 new Runnable() {
														 public void run() {
															 // After the alert closes, ignored errors clear their
															 // flag so the next one can alert again, and
															 // disconnecting errors finish the activity.
															 if (!finalDoDisconnect) {
																mReceiveLiveErrorOccured = false;
															 } else {
																finish();
															 }
														 }
													 });
		}
	}
}
