/*
 * Full-screen variant of the remote capture screen that reuses RemoteCaptureActivity and changes
 * only its layout, its controls and how it exits. Leaving full-screen mode starts the regular
 * RemoteCaptureActivity with the camera address, the movie flag, the record mode and any saved
 * shutter and recent states, then finishes this activity. It also turns the screen to follow the
 * live view aspect ratio, and it filters which controls the base class may show.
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

/**
 * フル画面でリモート撮影を行う画面。
 *
 */
public class FullScreenRemoteCaptureActivity extends RemoteCaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, because a window feature has to be set before any
        // content is placed in the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    /**
     * フル画面モード終了ボタンタップ時。
     */
    @Override
    protected void onClickFullScreenButton(View view) {
        // Cleared before this activity finishes, together with the handoff to the regular screen.
        mNeedDisconnect = false;
        Intent intent = new Intent(this, RemoteCaptureActivity.class);
        // These extras carry the current connection and mode over to the regular screen; the
        // shutter and recent states are added only when they were saved.
        intent.putExtra("ADDRESS", mCameraManager.getCameraAddressInfo());
        intent.putExtra("IS_MOVIE", mRemoteCaptureManager.isMovieSelected());
        intent.putExtra("WideCameraRecMode", mRecModeForIntent);

        if (null != mPrevShutterState) {
            intent.putExtra("SHUTTER", mPrevShutterState);
        }

        if (null != mPrevRecentState) {
            intent.putExtra("RECENT", mPrevRecentState);
        }

        startActivity(intent);
        finish();
    }

    /**
     * ライブビューのアスペクト比が変更された時。
     */
    @Override
    protected void onLiveviewFrameAspectRatioChanged(Rect previewSize, RectF frameSize) {
        // アスペクト比に合わせて画面を回転させる
        int newScreenOrientation = (previewSize.width() > previewSize.height()) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // A preview wider than it is tall selects landscape, and anything else selects portrait,
        // so a square preview gives portrait; 640x480 gives landscape. The orientation is changed
        // only when it differs, with mNeedDisconnect cleared first.
        if(newScreenOrientation != getRequestedOrientation()) {
            mNeedDisconnect = false;
            setRequestedOrientation(newScreenOrientation);
        }

        // 画面の向きの変化を検知
        if (mScreenOrientationLandscape != getRequestedOrientation()) {
            mScreenOrientationLandscape = getRequestedOrientation();

            Intent intent = new Intent(this, RemoteCaptureActivity.class);

            if (null != mPrevShutterState) {
                intent.putExtra("SHUTTER", mPrevShutterState);
            }
            if (null != mPrevRecentState) {
                intent.putExtra("RECENT", mPrevRecentState);
            }
        }
        // Keeps a copy of the frame rectangle, then has the manager refresh the UI for the new
        // ratio.
        mThroughRect = new RectF(frameSize);
        mRemoteCaptureManager.updateUIForFrameAspectRatioChanged();
    }

    /**
     * UIの更新処理（同期）。
     *
     * @param uiType    更新対象の UI 変数種別
     * @param visible 表示
     * @param enable    使用可否フラグ (enable の場合は true)
     * @param text      UI に表示するテキスト文字列
     * @param iconId    アイコンのリソース ID
     */
    @Override
    protected void updateEachUI(final RemoteCaptureUIController.UIType uiType, final boolean visible, final boolean enable, final String text,
                                final int iconId) {
        // Updates for remaining shots and record time are dropped, the listed types pass through
        // unchanged, and every other type is forwarded with visible forced to false.
        switch (uiType) {
            case POSSIBLE_SHOTS:   // 残りカウントは非表示のまま更新しない。
            case POSSIBLE_REC_TIME:
                break;

            case PAST:
            case SHUTTER:
            case FULL_SCREEN:       // フル画面モード
            case MOTION_SHUTTER:
            case LINE_GUIDE:        // 撮影アシスト表示/非表示
            case HUMAN_FORM_GUIDE:
            case COUNTDOWN:         // ﾀｲﾏｰ
            case THROUGH:
            case THROUGH_MASK:      // マスク描画枠
            case LONG_LEGS:
                super.updateEachUI(uiType, visible, enable, text, iconId);
                break;

            default:
                super.updateEachUI(uiType, /* visible */ false, enable, text, iconId);
                break;
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_full_screen_remote_capture;
    }

    @Override
    protected boolean isFullScreenMode() {
        return true;
    }
}
