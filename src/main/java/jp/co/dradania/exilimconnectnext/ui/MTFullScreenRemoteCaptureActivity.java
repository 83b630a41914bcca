/*
 * Full-screen variant of the remote capture screen: it hides the title bar, reports full-screen
 * mode, uses its own layout and turns the screen to match the live view frame's aspect. Tapping
 * the full-screen button passes the current capture state as intent extras to the normal capture
 * screen and finishes this one. UI updates let a fixed set of capture controls through unchanged,
 * skip the remaining-shots and recording-time ones, and force every other control hidden.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.RemoteCaptureUIController;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;

public class MTFullScreenRemoteCaptureActivity extends MTRemoteCaptureActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this has to run ahead
		// of super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean isFullScreenMode() {
		return true;
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.activity_mt_full_screen_remote_capture;
	}

	@Override
	protected void onClickFullScreenButton(View view) {

		// Cleared so that finishing this screen to switch to the normal one keeps the camera
		// connection, as in the rotation case below.
		mNeedDisconnect = false;

		// 通常画面へ遷移
		Intent intent = new Intent(this, MTRemoteCaptureActivity.class);
		// Each piece of state goes into an extra so the normal screen can continue from where this
		// one left off; the null checks below leave out extras whose source object is not
		// available.
		intent.putExtra("SWITCH_MODE", mSwitchMode);
		if (null != mCameraManager) {
			intent.putExtra("ADDRESS", mCameraManager.getCameraAddressInfo());
		}
		if (null != mRemoteCaptureManager) {
			intent.putExtra("IS_MOVIE", mRemoteCaptureManager.isMovieSelected());
		}
		if (null != mPrevShutterState) {
			intent.putExtra("SHUTTER", mPrevShutterState);
		}
		if (null != mPrevRecentState) {
			intent.putExtra("RECENT", mPrevRecentState);
		}
		intent.putExtra("SWING_DATA_TRANSFER_REQUEST_SUCCEED", mIsSwingDataTransferRequestSucceed);
		intent.putExtra("INSERTED_SWING_DATA", mIsInsertedSwingData);
		intent.putExtra("SWING_DATA_TRANSFER_REQUEST_TIME", mSwingDataTransferReqTime);
		intent.putExtra("SWING_DATA_LENGTH", mSwingDataLength);
		intent.putExtra("RECENT_ENABLED", mIsRecentEnabled);

		startActivity(intent);
		finish();
	}

	@Override
	protected void onLiveviewFrameAspectRatioChanged(Rect requestedSize, RectF throughAreaRect) {
		int reqOrientation;
		// For example, a 1920x1080 frame requests landscape, while a square 1080x1080 frame falls
		// to portrait because equal sides are not wider.
		if (requestedSize.width() > requestedSize.height()) {
			// 画角の幅が高さより大きいなら横向き
			reqOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else {
			// 画角の幅が高さ以下なら縦向き
			reqOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}

		// The orientation is only requested when it differs, so a frame change with the same
		// aspect does not rotate the screen.
		if (reqOrientation != getRequestedOrientation()) {
			mNeedDisconnect = false; // 画面回転時にカメラとの接続状態を継続させる
			setRequestedOrientation(reqOrientation);
		}

		if (mScreenOrientationLandscape != getRequestedOrientation()) {
			mScreenOrientationLandscape = getRequestedOrientation();

			Intent intent = new Intent(this, MTRemoteCaptureActivity.class);
			if (null != mPrevShutterState) {
				intent.putExtra("SHUTTER", mPrevShutterState);
			}
			if (null != mPrevRecentState) {
				intent.putExtra("RECENT", mPrevRecentState);
			}
		}

		// The through-area rectangle is copied rather than kept as the caller's instance.
		mThroughRect = new RectF(throughAreaRect);
		mRemoteCaptureManager.updateUIForFrameAspectRatioChanged();
		// Posted to the main looper rather than called directly, so setBox3DViewUI runs on the
		// main thread in a later message, after this callback returns.
		HandlerUtil.postOnMainLooper(new Runnable() {
			@Override
			public void run() {
				setBox3DViewUI();
			}
		});
	}

	@Override
	protected void updateEachUI(RemoteCaptureUIController.UIType type, boolean isShown, boolean isEnabled, String captionText, int iconId) {
		// For example, SHUTTER is passed on as given, POSSIBLE_SHOTS is left untouched, and any
		// other type is hidden even when isShown is true.
		switch (type) {
			// 指定どおりに更新
			case THROUGH:
			case SHUTTER:
			case PAST:
			case FULL_SCREEN:
			case MOTION_SHUTTER:
			case COUNTDOWN:
			case LINE_GUIDE:
			case HUMAN_FORM_GUIDE:
				super.updateEachUI(type, isShown, isEnabled, captionText, iconId);
				break;

			// フルスクリーンモードでは更新しない
			case POSSIBLE_SHOTS:
			case POSSIBLE_REC_TIME:
				break;

			// それ以外は非表示で更新
			default:
				super.updateEachUI(type, false, isEnabled, captionText, iconId);
				break;
		}
	}
}
