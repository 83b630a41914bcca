/*
 * Lets the user work a connected camera through its live view and controls. onCreate finds the
 * camera from the ADDRESS extra, starts the session, builds the views and the mode selector, and
 * replays the SHUTTER and RECENT states passed in by the previous screen. Taps send commands to
 * RemoteCaptureManager; the camera's answers come back as changed rows, which the observer turns
 * into refreshUI calls, and only rows that differ from the mUIStates cache reach updateEachUI.
 * Live view starts 500 ms after resume, and size changes of the frames or the view recompute the
 * frame area for the hook. onPause ends the live view and, unless the screen is handing over or
 * rotating, the session.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushManager;
import jp.co.dradania.exilimconnectnext.camera.RemoteCaptureManager;
import jp.co.dradania.exilimconnectnext.camera.RemoteCaptureProvider.RemoteCaptureProviderColumns;
import jp.co.dradania.exilimconnectnext.camera.RemoteCaptureUIController.UIType;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;
import jp.co.dradania.exilimconnectnext.camera.params.SelfTimer;
import jp.co.dradania.exilimconnectnext.camera.params.ZoomSpeed;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimconnectnext.ui.mode_selector_params.ModeSelectorParams;

/**
 * リモート撮影画面。カメラのライブビューを表示し、シャッター・動画・セルフタイマー・フラッシュ・撮影モード・
 * ズーム・最新画像の取り込みを操作する。
 * <p>
 * The camera side is RemoteCaptureManager. It keeps one RemoteCaptureProvider row per UIType, and
 * this screen observes those rows and hands each changed one to updateEachUI, which subclasses
 * (full screen, MT) filter. Frames come through RemoteCaptureManager.LiveViewListener.
 */
public class RemoteCaptureActivity extends FragmentActivity implements RemoteCaptureManager.LiveViewListener {
    /**
     * Tag for the log line about copy results.
     */
    private static final String TAG = RemoteCaptureActivity.class.getSimpleName();

    /** ライブビュー開始までの待ち時間 (the camera has answered the previous screen's endLive by then) */
    private static final long START_LIVE_DELAY_MSECS = 500;
    /**
     * Each tick subtracts one from mCountDown, so the displayed number counts down in seconds.
     */
    private static final long COUNTDOWN_INTERVAL_MSECS = 1000;
    /** セルフタイマーボタンで切り替える値 */
    private static final SelfTimer[] SELF_TIMER_CYCLE = {SelfTimer.OFF, SelfTimer.ON_2SEC, SelfTimer.ON_10SEC};
    /** フラッシュ値: 0 off, 1 auto, 2 on, 3 red-eye reduction */
    private static final int FLASH_VALUES = 4;

    protected App mApp;
    /**
     * Null when no ADDRESS was passed or no manager matches it; mRemoteCaptureManager is then null
     * too, and setUpViews attaches no control listeners.
     */
    protected CameraManager mCameraManager;
    protected RemoteCaptureManager mRemoteCaptureManager;
    /** false while handing over to another remote-capture screen: onPause then keeps the session. */
    protected boolean mNeedDisconnect = true;
    /**
     * Latest SHUTTER state, first taken from the intent and then from each SHUTTER row; it is
     * passed to the next screen and decides whether the shutter is enabled.
     */
    protected UpdateState mPrevShutterState;
    protected UpdateState mPrevRecentState;
    /** The rec mode handed to the other screen as "WideCameraRecMode". */
    protected RecMode mRecModeForIntent;
    protected int mScreenOrientationLandscape;
    /** ライブビューの表示領域 */
    protected RectF mThroughRect;

    /**
     * All UI work queued from observers, frames, the copy callback, the countdown and the delayed
     * start runs on the main looper through this handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Last state applied per UIType. It is cleared on every resume, so all rows are applied again.
     */
    private final Map<UIType, UpdateState> mUIStates = new EnumMap<>(UIType.class);
    /**
     * Size of the last frame; it stays empty until the first frame arrives, and
     * notifyFrameGeometry does nothing while it is empty.
     */
    private final Rect mPreviewSize = new Rect();
    private CameraLostReceiver mCameraLostReceiver;
    private ContentObserver mUIObserver;

    private ImageView mLiveView;
    private MaskView mMaskView;
    private GuideView mGuideView;
    private TextView mCountDownView;
    private TextView mWaitMessageView;
    private Button mShutterButton;
    private CompoundButton mStillMovieSwitch;
    private Button mSelfTimerButton;
    private Button mFlashButton;
    private ImageButton mRecModeButton;
    private ModeSelectorButton mRecModeSelector;
    private ImageButton mRecentButton;
    private GetRecentThumbnailView mThumbnailView;
    private ProgressBar mProgressBar;

    /**
     * Seconds left in the self-timer, or 0. While above 0 the shutter button cancels instead of
     * shooting, and the settings item is disabled.
     */
    private int mCountDown;
    private boolean mMovieSelected;
    /**
     * Set from the SHUTTER row (int value 1). While set, back, the home arrow and the settings
     * item do nothing.
     */
    private boolean mRecording;
    /**
     * True from the start of a latest-image copy until its result is handled; RECENT rows and auto
     * copy check it.
     */
    private boolean mCopying;
    /** 撮影後に自動コピー: a single still was shot; its latest image is copied once the camera offers it. */
    private boolean mAutoCopy;

    private final Runnable mStartLive = new Runnable() {
        @Override
        public void run() {
            // The delayed start may fire while the screen is finishing, and it is skipped then.
            if (mRemoteCaptureManager != null && !isFinishing()) {
                mRemoteCaptureManager.startLive();
            }
        }
    };

    private final Runnable mCountDownTick = new Runnable() {
        @Override
        public void run() {
            // Example: a COUNTDOWN of 3 shows 3, then 2 and 1 one second apart, then 0, which
            // hides the view and stops the reposting.
            --mCountDown;
            showCountDown();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from the subclass hook and must be set before setUpViews looks up any
        // view.
        setContentView(getLayoutResID());
        mApp = App.getApp(this);
        mScreenOrientationLandscape = getRequestedOrientation();

        Intent intent = getIntent();
        // Without ADDRESS, no camera manager is created and the screen shows no camera controls.
        CameraAddressInfo address = intent.getParcelableExtra("ADDRESS");
        boolean isFirst = intent.getBooleanExtra("FIRST", false);
        mPrevShutterState = UpdateState.getUpdateStateFromExtra(intent, "SHUTTER", false);
        mPrevRecentState = UpdateState.getUpdateStateFromExtra(intent, "RECENT", false);
        mRecModeForIntent = (RecMode) intent.getSerializableExtra("WideCameraRecMode");
        if (address != null) {
            mCameraManager = mApp.cameraManagerFromAddress(address);
        }
        if (mCameraManager != null) {
            // The FIRST flag is passed to the session, and only a first start is added to the
            // operation history.
            mCameraManager.startRemoteCapture(isFirst);
            mRemoteCaptureManager = mCameraManager.getRemoteCaptureManager();
        }
        if (isFirst) {
            mApp.getOperationHistoryMgr().addOperationHistory("LiveView");
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The arrow stays hidden until a HOME_AS_UP row allows it.
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        setUpViews();
        setUpRecModeSelector();

        // The other screen's states show until the rows say otherwise.
        if (mPrevShutterState != null) {
            // These replays run before the observer exists; SHUTTER calls updateHomeAsUp, which
            // finds mUIStates empty and keeps the arrow hidden.
            updateEachUI(UIType.SHUTTER, mPrevShutterState.isVisibility(), mPrevShutterState.isEnabled(),
                    mPrevShutterState.getStringValue(), mPrevShutterState.getValue());
        }
        if (mPrevRecentState != null) {
            updateEachUI(UIType.RECENT, mPrevRecentState.isVisibility(), mPrevRecentState.isEnabled(),
                    mPrevRecentState.getStringValue(), mPrevRecentState.getValue());
        }
        // IS_MOVIE is sent to the camera only when it differs from the manager's current choice.
        if (mRemoteCaptureManager != null && intent.hasExtra("IS_MOVIE")
                && intent.getBooleanExtra("IS_MOVIE", false) != mRemoteCaptureManager.isMovieSelected()) {
            mRemoteCaptureManager.selectMovie(intent.getBooleanExtra("IS_MOVIE", false));
        }

        mCameraLostReceiver = new CameraLostReceiver(this);
        // The observer runs onChange on mHandler, so refreshUI always runs on the main thread.
        mUIObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                refreshUI();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCameraLostReceiver.register(this);
        // With true, changes to any row URI below CONTENT_URI are reported.
        getContentResolver().registerContentObserver(RemoteCaptureProviderColumns.CONTENT_URI, true, mUIObserver);
        // Clearing the cache makes refreshUI apply every row again, including rows that changed
        // while the screen was paused.
        mUIStates.clear();
        refreshUI();
        if (mRemoteCaptureManager != null) {
            mRemoteCaptureManager.setLiveViewListener(this);
            // The live view starts after START_LIVE_DELAY_MSECS; onPause removes the start if it
            // has not run yet.
            mHandler.postDelayed(mStartLive, START_LIVE_DELAY_MSECS);
        }
    }

    @Override
    protected void onPause() {
        mHandler.removeCallbacks(mStartLive);
        // Stops the ticks and zeroes the countdown; the COUNTDOWN row is applied again on the next
        // resume.
        stopCountDown();
        getContentResolver().unregisterContentObserver(mUIObserver);
        mCameraLostReceiver.unregister(this);
        if (mRecModeSelector != null) {
            mRecModeSelector.dismiss();
        }

        // A rotation recreates this screen, which goes on with the same session.
        boolean disconnect = mNeedDisconnect && !isChangingConfigurations();
        if (mRemoteCaptureManager != null) {
            mRemoteCaptureManager.setLiveViewListener(null);
            // The manager is told whether to disconnect before endLive is called.
            mRemoteCaptureManager.setNeedDisconnect(disconnect);
            mRemoteCaptureManager.endLive();
        }
        if (disconnect) {
            if (mCameraManager != null) {
                mCameraManager.stopRemoteCapture();
                mCameraManager.stopLookIn(true);
            }
            // When the app returns to the top on pause, the screen ends itself unless it is
            // already finishing.
            if (mApp.isReturnToTopWhenPause() && !isFinishing()) {
                finish();
            }
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.remote_capture, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        UpdateState setting = mUIStates.get(UIType.SETTING);
        MenuItem item = menu.findItem(R.id.setting);
        if (item != null) {
            item.setVisible(setting != null && setting.isVisibility());
            // Example: with the SETTING row enabled but a countdown at 2, the item shows but stays
            // disabled.
            item.setEnabled(setting != null && setting.isEnabled() && !mRecording && mCountDown == 0);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The tap is consumed even while recording, but the screen stays.
            if (!mRecording) {
                finish();
            }
            return true;
        }
        if (item.getItemId() == R.id.setting) {
            openSetting();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 撮影設定画面へ: it comes back to a new remote-capture screen of the same session.
     */
    private void openSetting() {
        // The session stays open, because the settings screen returns to a new capture screen; the
        // rec mode is sent as NONE's value when unknown.
        mNeedDisconnect = false;
        Intent intent = new Intent(this, LiveViewSettingActivity.class);
        intent.putExtra("ADDRESS", mCameraManager.getCameraAddressInfo());
        intent.putExtra("IS_MOVIE", mRemoteCaptureManager.isMovieSelected());
        intent.putExtra("REC_MODE", (mRecModeForIntent != null) ? mRecModeForIntent.jsonValue() : RecMode.NONE.jsonValue());
        intent.putExtra("isCameraSeriesTR", mCameraManager.isCameraSeriesTR());
        intent.putExtra("isCameraSeriesFR", mCameraManager.isCameraSeriesFR());
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // 録画中は戻らない
        if (!mRecording) {
            super.onBackPressed();
        }
    }

    // Subclass hooks

    protected int getLayoutResID() {
        return R.layout.activity_remote_capture;
    }

    protected boolean isFullScreenMode() {
        // Subclasses for full screen return true; the MT screen passes this to its box.
        return false;
    }

    /**
     * フル画面ボタンタップ時: フル画面の撮影画面へ引き継ぐ。
     */
    protected void onClickFullScreenButton(View view) {
        // Keeps the session open during the hand-over and passes the movie choice, the rec mode
        // and the replayed states on.
        mNeedDisconnect = false;
        Intent intent = new Intent(this, FullScreenRemoteCaptureActivity.class);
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
     * ライブビューの画角またはその表示領域が変わった時。
     *
     * @param previewSize the frame's size in pixels
     * @param frameSize   where the frame shows in the live view
     */
    protected void onLiveviewFrameAspectRatioChanged(Rect previewSize, RectF frameSize) {
        // Stored as a copy, which the mask, the guides and subclasses read later.
        mThroughRect = new RectF(frameSize);
        // The manager then rewrites its rows, which come back through the observer.
        mRemoteCaptureManager.updateUIForFrameAspectRatioChanged();
    }

    /**
     * UIの更新処理。One RemoteCaptureProvider row: its visibility, enabled flag, string value and
     * int value.
     */
    protected void updateEachUI(UIType uiType, boolean visible, boolean enable, String text, int iconId) {
        switch (uiType) {
            case SHUTTER:
                mPrevShutterState = new UpdateState(visible, enable, text, iconId);
                // An int value of 1 means a movie is recording; every other value means it is not.
                mRecording = (iconId == 1);
                setShown(mShutterButton, visible, enable);
                // Recomputed after setShown, because a running countdown keeps the shutter enabled
                // against the row's flag.
                updateShutterEnabled();
                updateShutterLabel();
                updateHomeAsUp();
                break;
            case STILL_MOVIE_MODE:
                mMovieSelected = (iconId == 1);
                setShown(mStillMovieSwitch, visible, enable);
                if (mStillMovieSwitch != null) {
                    mStillMovieSwitch.setChecked(mMovieSelected);
                }
                updateShutterLabel();
                break;
            case REC_MODE:
                setShown(mRecModeButton, visible, enable);
                // The int value is the rec mode's json value, which also moves the guide and the
                // selector.
                mRecModeForIntent = RecMode.fromJson(iconId);
                if (mGuideView != null) {
                    mGuideView.setRecMode(mRecModeForIntent);
                    mGuideView.invalidate();
                }
                // The selector is reset only for a real mode that differs from its current choice,
                // so an unchanged row leaves it alone.
                if (mRecModeSelector != null && mRecModeForIntent != RecMode.NONE
                        && mRecModeSelector.getSelectedValue() != iconId) {
                    mRecModeSelector.initModeSelectorWithValue(iconId);
                    mRecModeSelector.setValue(iconId);
                }
                break;
            case SELFTIMER:
                setShown(mSelfTimerButton, visible, enable);
                if (mSelfTimerButton != null) {
                    // Example: a value of 10 gives the formatted 10-second label and 0 gives the
                    // off label; the tag keeps the value for the click cycle.
                    mSelfTimerButton.setText((iconId > 0) ? getString(R.string.fmt_remote_self_timer, iconId)
                            : getString(R.string.remote_self_timer_off));
                    mSelfTimerButton.setTag(iconId);
                }
                break;
            case FLASH:
                setShown(mFlashButton, visible, enable);
                if (mFlashButton != null) {
                    // floorMod keeps the index within 0 to 3 for any value: 5 gives 1, and -1
                    // gives 3.
                    mFlashButton.setText(getResources().getStringArray(R.array.remote_flash_names)[Math.floorMod(iconId, FLASH_VALUES)]);
                    mFlashButton.setTag(iconId);
                }
                break;
            case ZOOM:
                setShown(findViewById(R.id.wideButton), visible, enable);
                setShown(findViewById(R.id.teleButton), visible, enable);
                break;
            case RECENT:
                mPrevRecentState = new UpdateState(visible, enable, text, iconId);
                // Hidden while each shot is copied by itself.
                setShown(mRecentButton, visible && !AppPreferences.getAutoCopyAfterShutter(this), enable && !mCopying);
                // The string value is a file path, and the image is decoded only when the path
                // changes.
                if (mRecentButton != null && text != null && !text.equals(mRecentButton.getTag())) {
                    mRecentButton.setTag(text);
                    mRecentButton.setImageBitmap(BitmapFactory.decodeFile(text));
                }
                // The flag is cleared before the copy, so one shot leads to one copy even if more
                // RECENT rows arrive.
                if (mAutoCopy && enable && !mCopying) {
                    mAutoCopy = false;
                    copyRecentImage();
                }
                break;
            case WAIT_MESSAGE:
                if (mWaitMessageView != null) {
                    // Example: a value of 2 shows recording_movie; 0, or any value of 4 and above,
                    // empties and hides the text.
                    int[] messages = {0, R.string.please_wait_a_moment_processing_image_in_camera,
                            R.string.recording_movie, R.string.processing_image};
                    boolean known = iconId > 0 && iconId < messages.length;
                    mWaitMessageView.setText(known ? getString(messages[iconId]) : "");
                    mWaitMessageView.setVisibility((visible && known) ? View.VISIBLE : View.GONE);
                }
                break;
            case COUNTDOWN:
                // A new countdown replaces any running one, starting again from the row's value.
                if (visible && iconId > 0) {
                    stopCountDown();
                    mCountDown = iconId;
                    showCountDown();
                } else {
                    stopCountDown();
                }
                break;
            case THROUGH:
                if (mLiveView != null) {
                    mLiveView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                }
                break;
            case THROUGH_MASK:
                if (mMaskView != null) {
                    // The frame area may still be null if no frame has arrived yet.
                    mMaskView.setThroughRect(mThroughRect);
                    mMaskView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                    mMaskView.invalidate();
                }
                if (mGuideView != null) {
                    mGuideView.setThroughRect(mThroughRect);
                    mGuideView.invalidate();
                }
                break;
            case LINE_GUIDE:
                if (mGuideView != null) {
                    mGuideView.setLineGuideVisibility(visible);
                    mGuideView.invalidate();
                }
                break;
            case HUMAN_FORM_GUIDE:
                if (mGuideView != null) {
                    mGuideView.setHumanFormGuideVisibility(visible);
                    // The camera's golf settings, which the session stores before it writes the guide rows.
                    mGuideView.setLefty(AppPreferences.getLefty(this));
                    mGuideView.setMirror(AppPreferences.getMirror(this));
                    mGuideView.invalidate();
                }
                break;
            case HOME_AS_UP:
                updateHomeAsUp();
                break;
            case SETTING:
                // onPrepareOptionsMenu reads the cached SETTING state, which refreshUI has already
                // stored.
                invalidateOptionsMenu();
                break;
            case FULL_SCREEN:
                setShown(findViewById(R.id.fullScreenButton), visible, enable);
                break;
            case LOOKIN:
                setShown(findViewById(R.id.lookInButton), visible, enable);
                break;
            default:
                break;
        }
    }

    // Live view (LiveViewListener, on the receiver's thread)

    @Override
    public void onLiveViewFrame(final Bitmap frame) {
        // Frames arrive on the receiver's thread, and the bitmap is set on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLiveView == null || isFinishing()) {
                    return;
                }
                mLiveView.setImageBitmap(frame);
                // Geometry is worked out again only when the size changes, for example from 640 x
                // 480 to 1280 x 720.
                if (frame.getWidth() != mPreviewSize.width() || frame.getHeight() != mPreviewSize.height()) {
                    mPreviewSize.set(0, 0, frame.getWidth(), frame.getHeight());
                    notifyFrameGeometry();
                }
            }
        });
    }

    @Override
    public void onLiveViewFrameAspectRatioChanged(Rect frameSize) {
        // onLiveViewFrame follows with the frame and compares the size itself, also for a screen
        // that joins a running live view.
    }

    /**
     * Works out where the frame shows in the live view (fit centre) and tells the hook.
     */
    private void notifyFrameGeometry() {
        // Runs before any frame, or on a screen without a camera, are ignored.
        if (mPreviewSize.isEmpty() || mRemoteCaptureManager == null) {
            return;
        }
        float viewWidth = mLiveView.getWidth();
        float viewHeight = mLiveView.getHeight();
        RectF frame = new RectF(0, 0, mPreviewSize.width(), mPreviewSize.height());
        // Before layout the view is 0 x 0, and the frame area stays the pixel rectangle at the
        // origin.
        if (viewWidth > 0 && viewHeight > 0) {
            // Example: a 1080 x 720 view and a 640 x 480 frame give scale min(1.6875, 1.5) = 1.5,
            // so 960 x 720 at left + 60 and top + 0.
            float scale = Math.min(viewWidth / mPreviewSize.width(), viewHeight / mPreviewSize.height());
            float width = mPreviewSize.width() * scale;
            float height = mPreviewSize.height() * scale;
            float left = mLiveView.getLeft() + (viewWidth - width) / 2;
            float top = mLiveView.getTop() + (viewHeight - height) / 2;
            frame.set(left, top, left + width, top + height);
        }
        // The hook's rewrite of the mask row keeps its value (the frame size): forgotten here, it
        // reaches the mask and the guides with the new area, also on a reopened screen.
        mUIStates.remove(UIType.THROUGH_MASK);
        // Subclasses override the hook; the base version stores the area and asks the manager for
        // new rows.
        onLiveviewFrameAspectRatioChanged(new Rect(mPreviewSize), frame);
    }

    // Views

    private void setUpViews() {
        mLiveView = findViewById(R.id.liveView);
        mMaskView = findViewById(R.id.maskView);
        mGuideView = findViewById(R.id.guideView);
        mCountDownView = findViewById(R.id.countDownTextView);
        mWaitMessageView = findViewById(R.id.waitMessageView);
        mShutterButton = findViewById(R.id.shutterButton);
        mStillMovieSwitch = findViewById(R.id.stillMovieSwitch);
        mSelfTimerButton = findViewById(R.id.selfTimerButton);
        mFlashButton = findViewById(R.id.flashButton);
        mRecModeButton = findViewById(R.id.recModeButton);
        mRecentButton = findViewById(R.id.recentButton);
        mThumbnailView = findViewById(R.id.thumbnailView);
        mProgressBar = findViewById(R.id.progressBar);

        if (mLiveView != null) {
            // Only size changes trigger the geometry; a view that only moves does not.
            mLiveView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                        notifyFrameGeometry();
                    }
                }
            });
        }
        // The overlays draw over the live view: their own surfaces stay transparent on top.
        for (SurfaceView overlay : new SurfaceView[]{mMaskView, mGuideView}) {
            if (overlay != null) {
                // The overlays are placed on top of the window with transparent surfaces, and
                // drawing is enabled for them.
                overlay.setZOrderOnTop(true);
                overlay.getHolder().setFormat(PixelFormat.TRANSPARENT);
                overlay.setWillNotDraw(false);
            }
        }
        if (mGuideView != null) {
            mGuideView.setRecMode(RecMode.NONE);
        }
        if (mThumbnailView != null) {
            // The thumbnail view is given the progress bar to use with it.
            mThumbnailView.mProgressBar = mProgressBar;
        }
        // The cache is still empty here, so the recent button starts disabled.
        showCopying(false);
        for (int id : new int[]{R.id.shutterButton, R.id.stillMovieSwitch, R.id.selfTimerButton, R.id.flashButton,
                R.id.wideButton, R.id.teleButton, R.id.recentButton, R.id.fullScreenButton, R.id.lookInButton}) {
            // Every control starts hidden and disabled until its row arrives.
            setShown(findViewById(id), false, false);
        }
        if (mCountDownView != null) {
            mCountDownView.setVisibility(View.GONE);
        }
        if (mWaitMessageView != null) {
            mWaitMessageView.setVisibility(View.GONE);
        }
        // Without a camera no control gets a listener.
        if (mRemoteCaptureManager == null) {
            return;
        }

        if (mShutterButton != null) {
            mShutterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap during a countdown cancels the shot instead of taking a new one.
                    if (mCountDown > 0) {
                        // セルフタイマー中はキャンセル
                        mRemoteCaptureManager.cancelShutter();
                    } else {
                        // Auto copy is armed only for a single still: the preference is on, movie
                        // is not selected, and the rec mode is unknown or neither interval nor
                        // multi.
                        mAutoCopy = AppPreferences.getAutoCopyAfterShutter(RemoteCaptureActivity.this) && !mMovieSelected
                                && (mRecModeForIntent == null || !(mRecModeForIntent.isInterval() || mRecModeForIntent.isMulti()));
                        mRemoteCaptureManager.shutter();
                    }
                }
            });
        }
        if (mStillMovieSwitch != null) {
            mStillMovieSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Rows set the switch too; only a change from the user goes to the camera.
                    if (isChecked != mMovieSelected) {
                        // The camera's answer arrives as a new STILL_MOVIE_MODE row, which sets
                        // mMovieSelected.
                        mRemoteCaptureManager.selectMovie(isChecked);
                    }
                }
            });
        }
        if (mSelfTimerButton != null) {
            mSelfTimerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the last SELFTIMER value. The click picks the entry after the
                    // one that matches it, wrapping from ON_10SEC to OFF; with a null or unmatched
                    // tag, next stays 0 (OFF).
                    Object delay = v.getTag();
                    int next = 0;
                    for (int i = 0; i < SELF_TIMER_CYCLE.length; i++) {
                        if (delay != null && SELF_TIMER_CYCLE[i].jsonValue() == (Integer) delay) {
                            next = (i + 1) % SELF_TIMER_CYCLE.length;
                        }
                    }
                    mRemoteCaptureManager.setSelfTimer(SELF_TIMER_CYCLE[next]);
                }
            });
        }
        if (mFlashButton != null) {
            mFlashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object flash = v.getTag();
                    // The value steps through 0 to 3: a tag of 1 sends 2, a tag of 3 sends 0, and
                    // a null tag sends 0.
                    mRemoteCaptureManager.setFlash((flash == null) ? 0 : ((Integer) flash + 1) % FLASH_VALUES);
                }
            });
        }
        setUpZoomButton(R.id.wideButton, ZoomSpeed.SLOWWIDE);
        setUpZoomButton(R.id.teleButton, ZoomSpeed.SLOWTELE);
        if (mRecentButton != null) {
            mRecentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyRecentImage();
                }
            });
        }
        View lookInButton = findViewById(R.id.lookInButton);
        if (lookInButton != null) {
            lookInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lookIn();
                }
            });
        }
        View fullScreenButton = findViewById(R.id.fullScreenButton);
        if (fullScreenButton != null) {
            fullScreenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickFullScreenButton(v);
                }
            });
        }
    }

    private void setUpZoomButton(int viewId, final ZoomSpeed speed) {
        View button = findViewById(viewId);
        if (button == null) {
            return;
        }
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Zoom runs while the button is held; release or cancel sends STOP.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setPressed(true);
                        mRemoteCaptureManager.zoom(speed);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setPressed(false);
                        mRemoteCaptureManager.zoom(ZoomSpeed.STOP);
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * 撮影モードのセレクタ: the camera series and model choose the parameters; a slot without a
     * mode of its own opens an inner selector (interval, make-up or golf).
     */
    private void setUpRecModeSelector() {
        // No selector is built without the button or a camera.
        if (mRecModeButton == null || mCameraManager == null) {
            return;
        }
        ModeSelectorParams params = ModeSelectorParams.RecMode(mCameraManager, mCameraManager.isGolfCamera());
        int[] viewIds = params.getViewIds();
        int[] values = params.getValues();
        ModeSelector[] inners = new ModeSelector[viewIds.length];
        ModeSelector.OnDismissListener listener = new ModeSelector.OnDismissListener() {
            @Override
            public boolean onDismiss(ModeSelector selector, int viewId) {
                int value = selector.getSelectedValue();
                // NO_VALUE makes the listener return false and send nothing.
                if (value == ModeSelector.NO_VALUE) {
                    return false;
                }
                RecMode recMode = RecMode.fromJson(value);
                mRemoteCaptureManager.setRecMode(recMode);
                // An interval mode also switches the camera back to stills when movie is selected.
                if (recMode.isInterval() && mRemoteCaptureManager.isMovieSelected()) {
                    mRemoteCaptureManager.selectMovie(false);
                }
                // A choice made in an inner selector also closes the outer one.
                if (selector != mRecModeSelector) {
                    mRecModeSelector.dismiss();
                }
                return true;
            }
        };
        for (int i = 0; i < viewIds.length; i++) {
            // Only slots without a value of their own get an inner selector; the rest stay null in
            // inners.
            if (values[i] != ModeSelector.NO_VALUE) {
                continue;
            }
            ModeSelectorParams inner = null;
            if (viewIds[i] == R.id.icon_interval_shot) {
                inner = ModeSelectorParams.Interval(mCameraManager);
            } else if (viewIds[i] == R.id.icon_hl_interval_auto) {
                inner = ModeSelectorParams.MakeUp();
            } else if (viewIds[i] == R.id.icon_program_golf) {
                inner = ModeSelectorParams.GolfBsMode(mCameraManager);
            }
            if (inner != null) {
                inners[i] = new ModeSelector(this, inner.getLayoutResID(), inner.getButtonBackgroundIds(), inner.getViewIds(),
                        inner.getClickableViewIds(), inner.getValues(), inner.getNormalDrawableResIDs(),
                        inner.getSelectedDrawableResIDs());
                inners[i].setOnDismissListener(listener);
            }
        }
        View parent = findViewById(R.id.settingBarInner);
        // The selector is anchored on the settings bar when the layout has one, otherwise on the
        // button.
        mRecModeSelector = new ModeSelectorButton(this, (parent != null) ? parent : mRecModeButton, mRecModeButton,
                params.getButtonBackgroundIds(), params.getLayoutResID(), viewIds, params.getClickableViewIds(), values,
                params.getNormalDrawableResIDs(), params.getSelectedDrawableResIDs(), inners);
        mRecModeSelector.setOnDismissListener(listener);
        // The selector starts on the rec mode passed from the previous screen, when there is one.
        if (mRecModeForIntent != null) {
            mRecModeSelector.initModeSelectorWithValue(mRecModeForIntent.jsonValue());
        }
    }

    // UI rows

    /**
     * Reads the rows and hands each one that changed to updateEachUI.
     */
    private void refreshUI() {
        // All rows are read on each change, because the observer does not say which row changed.
        Cursor cursor = getContentResolver().query(RemoteCaptureProviderColumns.CONTENT_URI, null, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                UIType type = UIType.fromInt(cursor.getInt(cursor.getColumnIndexOrThrow(RemoteCaptureProviderColumns.TYPE)));
                UpdateState state = new UpdateState(
                        cursor.getInt(cursor.getColumnIndexOrThrow(RemoteCaptureProviderColumns.VISIBILITY)) != 0,
                        cursor.getInt(cursor.getColumnIndexOrThrow(RemoteCaptureProviderColumns.ENABLED)) != 0,
                        cursor.getString(cursor.getColumnIndexOrThrow(RemoteCaptureProviderColumns.VALUE)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(RemoteCaptureProviderColumns.INT_VALUE)));
                // NONE rows and rows equal to the cached state are skipped.
                if (type == UIType.NONE || state.equals(mUIStates.get(type))) {
                    continue;
                }
                // The cache is updated before the view update, so the handlers that read mUIStates
                // (SETTING, HOME_AS_UP, RECENT) see the new row.
                mUIStates.put(type, state);
                updateEachUI(type, state.isVisibility(), state.isEnabled(), state.getStringValue(), state.getValue());
            }
        } finally {
            cursor.close();
        }
    }

    private static void setShown(View view, boolean visible, boolean enabled) {
        if (view != null) {
            // INVISIBLE keeps the view's space, so the layout does not shift when controls appear.
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            view.setEnabled(enabled);
        }
    }

    private void updateShutterLabel() {
        if (mShutterButton != null) {
            // Recording shows stop, a movie choice shows start movie, and any other case shows the
            // shutter label.
            mShutterButton.setText(mRecording ? R.string.remote_stop_movie
                    : mMovieSelected ? R.string.remote_start_movie : R.string.remote_shutter);
        }
    }

    /**
     * While the self-timer counts down, the shutter stays usable to cancel the shot.
     */
    private void updateShutterEnabled() {
        if (mShutterButton != null) {
            mShutterButton.setEnabled(mCountDown > 0 || (mPrevShutterState != null && mPrevShutterState.isEnabled()));
        }
    }

    private void updateHomeAsUp() {
        ActionBar actionBar = getActionBar();
        UpdateState homeAsUp = mUIStates.get(UIType.HOME_AS_UP);
        if (actionBar != null) {
            // 録画中は戻る矢印を出さない
            actionBar.setDisplayHomeAsUpEnabled(homeAsUp != null && homeAsUp.isVisibility() && !mRecording);
        }
        // The menu is rebuilt too, because the settings item depends on mRecording.
        invalidateOptionsMenu();
    }

    // Self-timer countdown

    private void showCountDown() {
        // Ticks are reposted only while time is left; at 0 the view is hidden.
        if (mCountDown > 0) {
            mHandler.postDelayed(mCountDownTick, COUNTDOWN_INTERVAL_MSECS);
        }
        if (mCountDownView != null) {
            mCountDownView.setText(Integer.toString(mCountDown));
            mCountDownView.setVisibility((mCountDown > 0) ? View.VISIBLE : View.GONE);
        }
        updateShutterEnabled();
    }

    private void stopCountDown() {
        // The pending tick is removed before zeroing, so no late tick can take the count below 0.
        mHandler.removeCallbacks(mCountDownTick);
        mCountDown = 0;
        showCountDown();
    }

    /**
     * Look In: the camera turns to its web-server mode and this screen ends the session
     * (onPause). The home screen then connects anew in that mode, and the camera's web mode
     * opens the look-in screen.
     */
    private void lookIn() {
        // The button stays shown but is disabled while the request runs.
        setShown(findViewById(R.id.lookInButton), true, false);
        mCameraManager.getApi().setAppMode(AppMode.WEBSERVER.jsonValue(), new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception error) {
                // The handler ignores the response and the error, so the app switches to the
                // web-server mode and this screen ends in either case.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mApp.startToConnectOrSaveAppMode(AppMode.WEBSERVER);
                        finish();
                    }
                });
            }
        });
    }

    // Latest image

    private void copyRecentImage() {
        // The thumbnail and progress bar show before the request is sent.
        showCopying(true);
        mRemoteCaptureManager.copyRecentImage(new ImagePushManager.Client() {
            @Override
            public void onImagePushComplete(ImagePushManager manager, final Cause cause, final ImagePushManager.Error error) {
                // The result arrives off the main thread and is handled on it.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onCopyRecentImageComplete(cause, error);
                    }
                });
            }
        });
    }

    private void onCopyRecentImageComplete(Cause cause, ImagePushManager.Error error) {
        Log.d(TAG, "copy of the latest image: " + cause + " " + error);
        showCopying(false);
        // A screen that is finishing only resets the copy views and shows no dialog.
        if (isFinishing()) {
            return;
        }
        int message;
        // Checked in order: a full storage, then any other error, then a cancel; only a success
        // without a cancel reports the image as saved.
        if (error == ImagePushManager.Error.STORAGE_FULL) {
            message = R.string.disk_full;
        } else if (error != ImagePushManager.Error.SUCCEEDED) {
            message = R.string.fail_to_save_last_image;
        } else if (cause == Cause.CANCEL) {
            message = R.string.cancel_to_save_last_image;
        } else {
            message = R.string.last_image_saved;
        }
        new AlertDialog.Builder(this).setMessage(message).setNeutralButton(R.string.ok, null).show();
    }

    /**
     * While the latest image is copied, its thumbnail covers the live view with a progress bar.
     */
    private void showCopying(boolean copying) {
        mCopying = copying;
        if (mThumbnailView != null) {
            if (copying && mRecentButton != null) {
                // The thumbnail shows the image currently on the recent button.
                mThumbnailView.setImageDrawable(mRecentButton.getDrawable());
            }
            mThumbnailView.setVisibility(copying ? View.VISIBLE : View.GONE);
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(copying ? View.VISIBLE : View.GONE);
        }
        if (mRecentButton != null) {
            UpdateState recent = mUIStates.get(UIType.RECENT);
            // After a copy the button is enabled again only when the cached RECENT row is enabled.
            mRecentButton.setEnabled(!copying && recent != null && recent.isEnabled());
        }
    }
}
