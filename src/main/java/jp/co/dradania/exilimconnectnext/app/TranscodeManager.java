/*
 * Starts MovTranscodeService for a MOV file and follows its progress through broadcasts.
 * transcode() records a Params entry keyed by the input path, then starts the service.
 * TranscodeWatchReceiver is registered in the constructor and unregistered by onTerminate(); it
 * routes the service's PROGRESS, COMPLETE and ERROR messages to the three handlers, which look up
 * that entry. Status-bar notifications are posted only when App reports that progress is not shown
 * explicitly. Completion and error drop the entry, so later progress or completion messages for
 * that path are ignored until it is transcoded again.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.service.MovTranscodeService;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

/**
 * MOVファイルのトランスコード状況を監視する。
 */
public class TranscodeManager {
	
	private static final String TAG = TranscodeManager.class.getSimpleName();
	
	private App mApplicationContext;
	
	/** トランスコードのパラメータ。Key=ファイルのフルパス, Value=パラメータ */
	private final HashMap<String, Params> mTranscodeParams = new HashMap<String, Params>();

	
	/**
	 * コンストラクター
	 */
	public TranscodeManager(Context context) {
		// The cast requires the application object to be an App.
		mApplicationContext = (App) context.getApplicationContext();
		// The field initializer that sets mReceiver to null runs before this constructor body, so
		// the receiver assigned here is the one that stays.
		mReceiver = new TranscodeWatchReceiver();
		mReceiver.registerFormal(mApplicationContext);
	}
	
	/** アプリ終了時のハンドラ */
	public void onTerminate() {
		if (mReceiver != null) {
			mReceiver.unregisterFormal(mApplicationContext);
			mReceiver = null;
		}
	}
	
	
	////////////////////////////////////////////////////////////////
	// トランスコード
	////////////////////////////////////////////////////////////////
	
	/**
	 * MOVファイルのトランスコードを{@link MovTranscodeService}で行う。
	 * @param inPath 入力のファイルパス
	 */
	public void transcode(final String inPath) {
		try {
			if (inPath != null) {
				Log.d(TAG, "transcode("+inPath+")");
				
				Params params = new Params();
				// The key is the exact path string, and the service must send back the same string
				// in PATH for the handlers to find this entry. A second call for the same path
				// replaces the entry and resets its start time.
				mTranscodeParams.put(inPath, params);
				
				Intent intent = new Intent(mApplicationContext, MovTranscodeService.class);
				intent.putExtra("PATH", inPath);
				intent.putExtra("DELETE_ORIGINAL_MOV", true);
				intent.putExtra("REGISTER_IMAGE_TO_GALLERY", true);
				// startService returns null when no matching service is found. That is only
				// logged, and the Params entry stays in the map.
				ComponentName cn = mApplicationContext.startService(intent);
				if (cn == null) {
					Log.e(TAG, "Fail to start service: "+intent);
				}
				
			} else {
				Log.w(TAG, "transcode() inPath is null");
			}
		} catch (Exception e) {
			// Any exception here is printed and swallowed, so callers never see a failure.
			e.printStackTrace();
		}
	}
	
	/**
	 * トランスコードの進捗ハンドラ。<br/>
	 * 
	 * <p>
	 * {@link App#isShowTranscodeProgressExplicitly()}が<code>false</code>の場合は、
	 * ファイル名を元にプログレス付きの通知を行う。
	 * </p>
	 * 
	 * @param inPath ファイル名
	 * @param progress 進捗。0.0～1.0
	 */
	private void onTranscodeProgress(String inPath, double progress) {
		Log.v(TAG, "onTranscodeProgress("+inPath+", "+progress+")");
		if (inPath != null) {
			Params params = mTranscodeParams.get(inPath);
			if (params != null) {
				// Example: a progress of 0.37 becomes (int)37.0 = 37 out of 100. The cast
				// truncates, so 0.999 shows as 99.
				params.mProgress = progress;
				
				// バックグランドでトランスコードなら、ステータスバーの通知を表示させておく。
				if (!mApplicationContext.isShowTranscodeProgressExplicitly()) {
					String message = mApplicationContext.getString(R.string.transcode_progress_title);
					// Only the file name, not the full path, is shown in the notification.
					String title = (new File(inPath)).getName();
					mApplicationContext.postNotificationWithProgress(message, title, 100, (int) (progress*100));
				}
			}
		}
	}

	/**
	 * トランスコード終了時のハンドラ
	 * @param inPath 入力のファイル名
	 * @param outPath 出力のファイル名
	 * @param duration MOVファイルの再生時間。[msec]
	 */
	private void onTranscodeComplete(String inPath, String outPath, long duration) {
		Log.v(TAG, "onTranscodeComplete("+inPath+", "+outPath+")");
		
		if (inPath != null && outPath != null) {
			Params params = mTranscodeParams.get(inPath);
			if (params != null) {
				// Measured from the Params creation in transcode(), so service start-up time is
				// included. The value is only logged.
				long elapsed = System.currentTimeMillis() - params.mTranscodeStartAt;
				Log.v(TAG, "Duration: "+duration+"[msec], elapsed="+elapsed+"[msec]");
				
				// バックグランドでトランスコードなら、完了通知を出力する。
				if (!mApplicationContext.isShowTranscodeProgressExplicitly()) {
					String mes = mApplicationContext.getString(R.string.change_to_xx_complete);
					// The output file's name is inserted into the format string resource.
					mes = String.format(mes, (new File(outPath)).getName());
					mApplicationContext.postNotification(mes, null);

					// 進捗通知を消す
					mApplicationContext.cancelNotificationWithProgress();
				}
				
				// Removing the entry ends tracking for this path.
				mTranscodeParams.remove(inPath);
			}
		}
	}
	
	/**
	 * トランスコード中にエラー発生時のハンドラ。<br/>
	 * エラー通知を出し、進捗通知を消す。
	 * @param inPath トランスコード対象のファイル名
	 * @param errMessage エラーメッセージ
	 */
	private void onTranscodeError(String inPath, String errMessage) {
		Log.w(TAG, "onTranscodeError("+inPath+", "+errMessage+")");
		
		// Unlike the progress and completion handlers, this posts the notification and the
		// analytics screen even when no Params entry exists for the path.
		String message = String.format("%s (%s)", 
				mApplicationContext.getString(R.string.transcode_error_title),
				(new File(inPath)).getName());
		mApplicationContext.postNotification(message, errMessage);
		
		// 進捗通知を消す
		mApplicationContext.cancelNotificationWithProgress();
		
		// エラー画面の表示を送信
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_b02_15);
		
		Params params = mTranscodeParams.get(inPath);
		if (params != null) {
			mTranscodeParams.remove(inPath);
		}
	}
	
	
	////////////////////////////////////////////////////////////////
	// 
	////////////////////////////////////////////////////////////////
	
	/**
	 * トランスコード1件分のパラメータ
	 */
	private static class Params {
		/** トランスコード成功時にトランスコード時間を計測するための開始時刻 */
		public long mTranscodeStartAt;

		/** 進捗率 */
		public double mProgress;
		
		/**
		 * デフォルトコンストラクター
		 */
		public Params() {
			// The start time is taken when the entry is created in transcode().
			mTranscodeStartAt = System.currentTimeMillis();
		}
	}
	
	/** トランスコード監視レシーバー */
	private BroadcastReceiverWithFilter mReceiver = null;

	/**
	 * {@link MovTranscodeService}からのトランスコード通知を受け取る
	 */
	private class TranscodeWatchReceiver extends BroadcastReceiverWithFilter {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
			case "jp.co.dradania.exilimconnect.MovTranscodeService.TRANSCODE":
				String inPath = intent.getStringExtra("PATH");
				String message = intent.getStringExtra("MESSAGE");
				// Messages other than the three handled here are ignored silently.
				switch (message) {
				case "PROGRESS":
					// A missing PROGRESS extra reads as 0.0.
					double rate = intent.getDoubleExtra("PROGRESS", 0.0);
					onTranscodeProgress(inPath, rate);
					
					break;

				case "COMPLETE":
					long duration = intent.getLongExtra("DURATION", 0);
					String outPath = intent.getStringExtra("DST_PATH");
					onTranscodeComplete(inPath, outPath, duration);

					break;
					
				case "ERROR":
					String error = intent.getStringExtra("ERROR");
					onTranscodeError(inPath, error);

					break;
				}
				break;
				
			default:
				Log.w(TAG, "Unknown action: \""+action+"\"");
				break;
			}
		}

		@Override
		public IntentFilter filter() {
			// Only this single action reaches onReceive, so the default branch only logs.
			return filterWithActions("jp.co.dradania.exilimconnect.MovTranscodeService.TRANSCODE");
		}
	}
}
