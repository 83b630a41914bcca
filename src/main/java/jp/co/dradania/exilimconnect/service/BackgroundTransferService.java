/*
 * Runs one automatic image transfer per start request on the IntentService worker thread, and
 * reports on it only through broadcasts. A caller starts it through startServiceFromContextWrapper
 * and may pass a command string. onHandleIntent broadcasts a start message, runs execTask, then
 * broadcasts an end message. execTask builds an ImageDownloader whose callbacks go to the inner
 * PresentationHandler. That handler turns each callback into an ACTION_STATUS broadcast, tagged
 * with a PHASE_ constant in EXTRA_PHASE and carrying the extras for that phase.
 */
package jp.co.dradania.exilimconnect.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

import jp.co.dradania.exilimconnect.app.RemoteApp;
import jp.co.dradania.exilimconnect.camera.ImageDownloader;

public class BackgroundTransferService extends IntentService {

	private static final String TAG = BackgroundTransferService.class.getSimpleName();

	private Handler mHandler;

	/**
	 * Private: only startServiceFromContextWrapper writes this extra and only onHandleIntent reads
	 * it, and the value "auto" switches on automatic sorting in execTask.
	 */
	private static final String EXTRA_COMMAND = "EXTRA_COMMAND";
	/**
	 * Extras on outgoing broadcasts: EXTRA_MESSAGE rides on ACTION_MESSAGE, the rest on
	 * ACTION_STATUS according to the EXTRA_PHASE value.
	 */
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	public static final String EXTRA_PHASE = "EXTRA_PHASE";
	public static final String EXTRA_NUMIMAGES = "EXTRA_NUMIMAGES";
	public static final String EXTRA_IMAGE = "EXTRA_IMAGE";
	public static final String EXTRA_RESULT = "EXTRA_RESULT";
	public static final String EXTRA_NUM_IMAGES_WAS_SUCCEEDED = "EXTRA_NUM_IMAGES_WAS_SUCCEEDED";
	public static final String EXTRA_PROGRESS_MAX = "EXTRA_PROGRESS_MAX";
	public static final String EXTRA_PROGRESS = "EXTRA_PROGRESS";
	public static final String EXTRA_COUNT = "EXTRA_COUNT";

	public static final String ACTION_MESSAGE = "ACTION_MESSAGE";
	public static final String ACTION_STATUS = "ACTION_STATUS";

	/**
	 * Values of EXTRA_PHASE; each PresentationHandler callback sends one of PHASE_ADD through
	 * PHASE_END, and no shown code sends PHASE_NONE.
	 */
	public static final int PHASE_NONE = 0;
	public static final int PHASE_ADD = 1;
	public static final int PHASE_START = 2;
	public static final int PHASE_FILE_START = 3;
	public static final int PHASE_UPDATE = 4;
	public static final int PHASE_FILE_END = 5;
	public static final int PHASE_END = 6;

	static public final int DefaultNextIntervalSec = 60;

	public BackgroundTransferService() {
		// IntentService needs a name for its worker thread, so TAG is used; the Handler is bound
		// to the thread that constructs the service.
		super(TAG);
		mHandler = new Handler();
	}

	// バックグランド転送サービスが起動したら呼び出される
	@Override
	protected void onHandleIntent(Intent inIntent) {
		// A null intent is skipped entirely, so neither the start nor the end message is broadcast
		// for it.
		if (inIntent != null) {
			// execTask catches its own exceptions, so the end message is still broadcast after a
			// failed transfer; this outer catch only covers the broadcasting itself.
			try {
				String theCommand = inIntent.getStringExtra(EXTRA_COMMAND);
				Intent theMessage = intentWithMessage("自動転送を始めます。");
				sendMessage(theMessage);

				// Runs synchronously on the worker thread, and the end message is sent only once
				// it returns.
				execTask(theCommand);

				theMessage = intentWithMessage("自動転送が終わりました。");
				sendMessage(theMessage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static public void startServiceFromContextWrapper(ContextWrapper inContextWrapper, String inCommand) {
		// A null context does nothing; a null command sends the intent without EXTRA_COMMAND, so
		// execTask runs without auto-sorting.
		if (inContextWrapper != null) {

			Intent theIntent = new Intent(inContextWrapper.getBaseContext(), BackgroundTransferService.class);
			if (inCommand != null) {
				theIntent.putExtra(EXTRA_COMMAND, inCommand);
			}

			if (theIntent != null) {
				// startService returns null when the service component cannot be found, and that
				// is only logged here.
				ComponentName theComponentName = inContextWrapper.startService(theIntent);
				if (theComponentName != null) {
					Log.d(TAG, "Service did start: \"" + theComponentName.flattenToString() + "\"");
				} else {
					Log.e(TAG, "Fail to start service");
				}
			}
		}
	}

	private void execTask(String inCommand) {

		try {
			Log.d(TAG, "execTask(" + inCommand + ")");
			// The application object must be a RemoteApp; otherwise the cast throws and the catch
			// below just logs it.
			RemoteApp theRemoteApp = (RemoteApp) getApplicationContext();
			if (theRemoteApp != null) {

				// Only the exact string "auto" enables sorting; null or any other command gives
				// false.
				boolean doAutoSorting = "auto".equals(inCommand);
				// Downloader callbacks go to a fresh PresentationHandler, which rebroadcasts them;
				// the album id comes from the application.
				ImageDownloader theImageDownloader = new ImageDownloader(theRemoteApp, new PresentationHandler(), true, doAutoSorting, true, theRemoteApp.getSceneAlbumIdForOneTimeShare());
				List<String> theFileNames = null;
				List<ImageDownloader.Image> theImages = theImageDownloader.getImages(theFileNames, false);
				// registImages runs only when getImages returns a list; a null result ends the
				// task quietly.
				if (theImages != null) {
					theImageDownloader.registImages(theImages, this);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception caught in execTask" + e);
			e.printStackTrace();
		}
	}

	//******************************************************************************
	// ブロードキャストメッセージの作成と送信
	//******************************************************************************

	private Intent intentWithMessage(String inMessage) {
		// ACTION_MESSAGE carries text meant for display, while ACTION_STATUS from intentWithPhase
		// carries a phase number plus extras for that phase.
		return new Intent(ACTION_MESSAGE).putExtra(EXTRA_MESSAGE, inMessage);
	}

	private Intent intentWithPhase(int inPhase) {
		return new Intent(ACTION_STATUS).putExtra(EXTRA_PHASE, inPhase);
	}

	private void sendMessage(Intent inIntent) {
		// The intents name only an action, so receivers match them by the action string alone.
		getBaseContext().sendBroadcast(inIntent);
	}

	//******************************************************************************
	// PresentationHandlerの実装
	//******************************************************************************

	private class PresentationHandler implements ImageDownloader.PresentationHandler {

		//画像を追加
		@Override
		public void add(ImageDownloader.Image inImage) {
			Log.d(TAG, "PresentationHandler.add(" + inImage + ")");
			Intent theIntent = intentWithPhase(PHASE_ADD);
			// The Image object itself is put into the intent, so ImageDownloader.Image has to be a
			// type putExtra accepts.
			theIntent.putExtra(EXTRA_IMAGE, inImage);
			sendMessage(theIntent);
		}

		//転送の開始
		@Override
		public void start(int inNumImages) {
			Log.d(TAG, "PresentationHandler.start(" + inNumImages + ")");
			Intent theIntent = intentWithPhase(PHASE_START);
			theIntent.putExtra(EXTRA_NUMIMAGES, inNumImages);
			sendMessage(theIntent);
		}

		//1ファイル毎の転送の開始
		@Override
		public void start(ImageDownloader.Image inImage, int inCount) {
			Log.d(TAG, "PresentationHandler.start(" + inImage + ", count=" + inCount + ")");
			Intent theIntent = intentWithPhase(PHASE_FILE_START);
			theIntent.putExtra(EXTRA_IMAGE, inImage);
			// inCount is forwarded unchanged as EXTRA_COUNT; its starting value is decided by
			// ImageDownloader.
			theIntent.putExtra(EXTRA_COUNT, inCount);
			sendMessage(theIntent);
		}

		//転送の進捗
		@Override
		public void update(ImageDownloader.Image inImage) {
			// Sends only the progress and its maximum, not the image, so a receiver has to tie it
			// to the preceding PHASE_FILE_START.
			Intent theIntent = intentWithPhase(PHASE_UPDATE);
			theIntent.putExtra(EXTRA_PROGRESS, inImage.getProgress());
			theIntent.putExtra(EXTRA_PROGRESS_MAX, inImage.mProgressMax);
			sendMessage(theIntent);
		}

		//1ファイル毎の転送の終了
		@Override
		public void done(ImageDownloader.Image inImage) {
			Log.d(TAG, "PresentationHandler.done(" + inImage + ")");
			Intent theIntent = intentWithPhase(PHASE_FILE_END);
			theIntent.putExtra(EXTRA_IMAGE, inImage);
			sendMessage(theIntent);
		}

		//全体の転送の終了
		@Override
		public void done(int result, int numImagesWasSucceeded) {
			Log.d(TAG, "PresentationHandler.done(" + result + ", numImagesWasSucceeded=" + numImagesWasSucceeded + ")");
			Intent theIntent = intentWithPhase(PHASE_END);
			// result and the success count are forwarded as given; their meaning is defined by
			// ImageDownloader.
			theIntent.putExtra(EXTRA_RESULT, result);
			theIntent.putExtra(EXTRA_NUM_IMAGES_WAS_SUCCEEDED, numImagesWasSucceeded);
			sendMessage(theIntent);
		}

		@Override
		public boolean isCanceled() {
			//途中キャンセルは無いのでいつも false
			return false;
		}
	}

	private class DisplayToast implements Runnable{
		String mText;

		public DisplayToast(String text){
			mText = text;
		}

		public void run(){
			// Toast.makeText needs a thread with a Looper, so this Runnable has to run on one, for
			// example posted through a Handler.
			Toast.makeText(getApplicationContext(), mText, Toast.LENGTH_SHORT).show();
		}
	}
}
