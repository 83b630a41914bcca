/*
 * Intermediate calibration screen that, two seconds after each resume, routes to geomagnetic
 * calibration, the first calibration step or the live view, based on the calibration status stored
 * in AppPreferences. While the screen is resumed, a local broadcast receiver keeps that stored
 * status up to date from calibration-status events. onPause unregisters the receiver and clears
 * mToNextRunnable, which cancels any pending route, because the posted runnable acts only while it
 * is still the current one.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;

public class CalibrationInfomationActivity extends MTCommonActivity {

	private static final String TAG = CalibrationInfomationActivity.class.getSimpleName();
	private BroadcastReceiver mMTGolfEventReceiver;
	private Runnable mToNextRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.activity_calibration_infomation);
		// Created once here, then registered in onResume and unregistered in onPause.
		mMTGolfEventReceiver = new MTGolfEventReceiver(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Broadcastイベント
		IntentFilter filter;
		filter = new IntentFilter("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_CALIBRATION_STATUS");
		LocalBroadcastManager.getInstance(this).registerReceiver((mMTGolfEventReceiver), filter);
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_m02_1);

		// A new runnable is created on each resume; an earlier one still queued finds a different
		// mToNextRunnable and returns.
		mToNextRunnable = new Runnable() {
			@Override
			public void run() {
				if (mToNextRunnable != this) {
					return;
				}
				mToNextRunnable = null;
				// Routes only when the app reports no foreground activity or reports this class's
				// simple name, so nothing happens if another screen has come forward during the
				// delay.
				if (mApp.getForegroundActivity() != null) {
					if (mApp.getForegroundActivity().equals(CalibrationInfomationActivity.class.getSimpleName())) {
						toNextView();
					}
				} else {
					toNextView();
				}
			}
		};
		// Runs after 2000 ms on the main looper; a status event received in that window is stored
		// before toNextView() reads it.
		HandlerUtil.postOnMainLooper(mToNextRunnable, 2000);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Returning to this screen finishes it when the app's getMTFinishState() is true.
		if (mApp.getMTFinishState()) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMTGolfEventReceiver);
		// Clearing this cancels the pending route without removing the runnable from the handler.
		mToNextRunnable = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * 次の画面へ進む
	 */
	private void toNextView() {
		// キャリブレーションの状態を見て次のActivityへ進む
		int calibrationStatus = AppPreferences.getCalibrationStatus(this);
		Log.d(TAG, "toNextView calibration status=" + calibrationStatus);
		// Bit value 4 is tested first and bit value 1 second: status 5 reaches the live view,
		// status 1 goes to geomagnetic calibration, and status 4 goes to Calibration1Activity.
		if ((calibrationStatus & 4) == 0) {
			// 地磁気未キャリブレーション
			Intent intent = new Intent(this, GeomagnetismCalibrationActivity.class);
			// mSwitchMode is passed on under the SWITCH_MODE key to whichever calibration screen
			// is started.
			intent.putExtra("SWITCH_MODE", mSwitchMode);
			startActivity(intent);
		} else {
			if ((calibrationStatus & 1) == 0) {
				// キャリブレーション未完了
				final Intent intent = new Intent(this, Calibration1Activity.class);
				intent.putExtra("SWITCH_MODE", mSwitchMode);
				startActivity(intent);
			} else {
				// キャリブレーション済みの場合はライブビューへ
				toLiveView();
			}
		}
	}

	/**
	 * MT Golfのイベントを受け取るBroadcastReceiver
	 */
	private class MTGolfEventReceiver extends BroadcastReceiver {
		Activity mAct;

		public MTGolfEventReceiver(Activity activity) {
			this.mAct = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
				case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_CALIBRATION_STATUS":
					// A missing extra defaults to 0, which the routing treats as neither bit set.
					int calibrationStatus = intent.getIntExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.CALIBRATION_STATUS", 0);
					// The status is only stored here; toNextView() reads it when the delayed
					// runnable fires.
					AppPreferences.setCalibrationStatus(calibrationStatus, mAct);
					Log.d(TAG, "calibration status=" + calibrationStatus);
					break;
				default:
					Log.w(TAG, "Unknown action: \"" + action + "\"");
			}
		}
	}
}
