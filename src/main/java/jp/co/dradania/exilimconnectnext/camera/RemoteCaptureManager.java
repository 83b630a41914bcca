package jp.co.dradania.exilimconnectnext.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.camera.RemoteCaptureUIController.UIType;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ImageFileInfo;
import jp.co.dradania.exilimconnectnext.camera.params.ParamId;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;
import jp.co.dradania.exilimconnectnext.camera.params.SelfTimer;
import jp.co.dradania.exilimconnectnext.camera.params.ShutterAction;
import jp.co.dradania.exilimconnectnext.camera.params.ZoomSpeed;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;

/**
 * Live view and remote shutter of one session. It owns the RemoteCaptureUIController and keeps
 * the RemoteCaptureProvider rows that the remote-capture screen shows:
 * <ul>
 * <li>SHUTTER: enabled while a shot can be taken; int value 1 while a movie records.</li>
 * <li>STILL_MOVIE_MODE: int value 1 for movie. REC_MODE: RecMode json value, string the mode
 * name (hidden for TR cameras). SELFTIMER: delay in seconds. FLASH: flash value. ZOOM: zoom
 * position.</li>
 * <li>COUNTDOWN: shown while the camera counts down, int value the seconds.</li>
 * <li>WAIT_MESSAGE: shown while the camera is busy, int value its message code (1 processing,
 * 2 recording, 3 processing image).</li>
 * <li>RECENT: enabled when the camera has a latest image; string value the path of its
 * thumbnail.</li>
 * <li>THROUGH, THROUGH_MASK: string value "WIDTHxHEIGHT" of the live-view frame.</li>
 * <li>LINE_GUIDE, HUMAN_FORM_GUIDE: shown when the guide setting is on.</li>
 * <li>HOME_AS_UP, SETTING, FULL_SCREEN, LOOKIN: enabled once live view runs.</li>
 * </ul>
 * Frames arrive as one JPEG per UDP datagram and go to the LiveViewListener.
 */
public class RemoteCaptureManager {
    private static final String TAG = RemoteCaptureManager.class.getSimpleName();
    private static final int FRAME_RATE = 30;
    private static final int LIVE_VIEW_PORT = 54321;
    private static final int LIVE_VIEW_PORT_FOR_GOLF = 54323;
    private static final int STATUS_INTERVAL_MSECS = 1000;
    private static final int LIVEVIEW_TYPE_STILL = 2;
    private static final String LATEST_JPG_NAME = "latest.jpg";
    private static final String LATEST_MOV_NAME = "latest.mov";

    /**
     * Receives the live view, on the receiver's thread.
     */
    public interface LiveViewListener {
        void onLiveViewFrame(Bitmap frame);

        /** The frame size changed, for the first frame too. */
        void onLiveViewFrameAspectRatioChanged(Rect frameSize);
    }

    private final CameraManager mCameraManager;
    private final Context mContext;
    private final RemoteCaptureUIController mUIController;
    private final boolean mIsFirst;
    private LiveViewListener mLiveViewListener;
    private LiveViewReceiver mLiveViewReceiver;
    private Timer mStatusTimer;
    private final Rect mFrameSize = new Rect();

    private volatile boolean mNeedDisconnect;
    private volatile boolean mMovieSelected;
    private volatile boolean mRecording;
    private volatile boolean mLastShotIsMovie;
    private volatile boolean mShutterBusy;
    private volatile boolean mCaptureEnabled = true;
    private volatile boolean mHasLatestThumbnail;
    private File mRecentThumbnail;
    private volatile int mDelay;

    RemoteCaptureManager(CameraManager cameraManager, boolean isFirst) {
        mCameraManager = cameraManager;
        mContext = cameraManager.getContext();
        mIsFirst = isFirst;
        mUIController = new RemoteCaptureUIController(mContext);
        mUIController.prepareRecords();
    }

    public void setLiveViewListener(LiveViewListener listener) {
        mLiveViewListener = listener;
    }

    /**
     * Whether endLive also ends the session.
     */
    public void setNeedDisconnect(boolean needDisconnect) {
        mNeedDisconnect = needDisconnect;
    }

    public boolean isMovieSelected() {
        return mMovieSelected;
    }

    /**
     * The size of the last live-view frame; empty before the first one.
     */
    public synchronized Rect getFrameSize() {
        return new Rect(mFrameSize);
    }

    /**
     * Starts live view: the continuous-shot parameters (first session, not TR), the camera's
     * settings, the frames and the status poll.
     */
    public synchronized void startLive() {
        if (mLiveViewReceiver != null) {
            return;
        }
        CameraManager.Host host = mCameraManager.getHost();
        try {
            mLiveViewReceiver = new LiveViewReceiver((host != null && host.isGolfApp()) ? LIVE_VIEW_PORT_FOR_GOLF : LIVE_VIEW_PORT,
                    new LiveViewReceiver.Listener() {
                        @Override
                        public void onFrame(Bitmap frame) {
                            onLiveViewFrame(frame);
                        }
                    });
        } catch (SocketException e) {
            Log.e(TAG, "The live view receiver did not start. " + e);
            return;
        }
        final int port = mLiveViewReceiver.getPort();
        mStatusTimer = new Timer(TAG);
        mStatusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                setUpCamera(port);
            }
        }, 0);
        mStatusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                pollStatus();
            }
        }, STATUS_INTERVAL_MSECS, STATUS_INTERVAL_MSECS);
    }

    private void setUpCamera(int port) {
        CameraApi api = mCameraManager.getSyncApi();
        if (mIsFirst && !mCameraManager.isCameraSeriesTR()) {
            api.contParam(AppPreferences.getHighSpeedCsFps(mContext), AppPreferences.getMaxCsShots(mContext),
                    AppPreferences.getPreRecordCsShots(mContext), null);
        }
        CameraApi.Result result = new CameraApi.Result();
        api.camSetting(result);
        JSONObject setting = result.ok() ? result.json : new JSONObject();
        boolean showModes = !mCameraManager.isCameraSeriesTR();
        RecMode recMode = RecMode.fromJson(setting.optInt("rec-mode"));
        mDelay = setting.optInt("delay");
        mUIController.update(UIType.REC_MODE, showModes, true, recMode.recModeString(), recMode.jsonValue());
        mUIController.update(UIType.STILL_MOVIE_MODE, showModes, true, mMovieSelected ? 1 : 0);
        mUIController.update(UIType.SELFTIMER, true, true, mDelay);
        mUIController.update(UIType.FLASH, true, true, setting.optInt("flash"));
        mUIController.update(UIType.ZOOM, true, true, setting.optInt("zoom"));
        mUIController.update(UIType.RECENT, setting.optInt("liveview-type") != LIVEVIEW_TYPE_STILL, false, 0);
        // The golf settings: each preference is named after the camera's parameter (ParamId), which the
        // camera reports under its code; one that it does not report keeps its value.
        String lefty = String.valueOf(ParamId.GOLF_LEFTY.intValue()), guide = String.valueOf(ParamId.GOLF_GUIDE.intValue());
        String mirror = String.valueOf(ParamId.GOLF_MIRROR.intValue()), trim = String.valueOf(ParamId.GOLF_TRIM.intValue());
        if (setting.has(lefty)) {
            AppPreferences.setLefty(setting.optInt(lefty) != 0, mContext);
        }
        if (setting.has(guide)) {
            AppPreferences.setGuide(setting.optInt(guide) != 0, mContext);
        }
        if (setting.has(mirror)) {
            AppPreferences.setMirror(setting.optInt(mirror) != 0, mContext);
        }
        if (setting.has(trim)) {
            AppPreferences.setTrim(setting.optInt(trim) != 0, mContext);
        }
        // The guides over the live view follow the guide setting (drawn for the golf modes).
        mUIController.update(UIType.LINE_GUIDE, AppPreferences.getGuide(mContext), true, 0);
        mUIController.update(UIType.HUMAN_FORM_GUIDE, AppPreferences.getGuide(mContext), true, 0);
        updateShutter();
        result = new CameraApi.Result();
        api.startLive(FRAME_RATE, port, result);
        if (!result.ok()) {
            Log.e(TAG, "startLive failed. " + result.error);
            return;
        }
        for (UIType type : new UIType[]{UIType.HOME_AS_UP, UIType.SETTING, UIType.FULL_SCREEN, UIType.LOOKIN, UIType.THROUGH}) {
            mUIController.updateVisibilityAndEnabled(type, true, true);
        }
    }

    private void pollStatus() {
        CameraApi.Result result = new CameraApi.Result();
        mCameraManager.getSyncApi().camStatus(result);
        if (!result.ok()) {
            return;
        }
        JSONObject status = result.json;
        boolean latestThumb = status.optInt("latest-thumb") != 0;
        boolean latestImage = status.optInt("latest-image") != 0;
        boolean contDone = status.optInt("cont-done") != 0;
        int waitMessage = status.optInt("wait-msg");
        mCaptureEnabled = status.optInt("captureEnable", 1) == 1;
        mDelay = status.optInt("delay");
        if (mShutterBusy && (latestImage || contDone)) {
            mShutterBusy = false;
        }
        mUIController.update(UIType.ZOOM, true, true, status.optInt("zoom"));
        mUIController.update(UIType.SELFTIMER, true, true, mDelay);
        mUIController.update(UIType.FLASH, true, true, status.optInt("flash"));
        mUIController.update(UIType.WAIT_MESSAGE, waitMessage != 0, true, waitMessage);
        // Fetched when the camera comes to have a latest thumbnail, and again after each shot
        // (which clears mHasLatestThumbnail).
        if (!latestThumb) {
            mHasLatestThumbnail = false;
        } else if (!mHasLatestThumbnail) {
            mHasLatestThumbnail = true;
            fetchRecentThumbnail();
        }
        mUIController.updateEnabled(UIType.RECENT, latestThumb && latestImage && !contDone && waitMessage == 0 && !mShutterBusy);
        updateShutter();
    }

    private void fetchRecentThumbnail() {
        CameraApi.Result result = new CameraApi.Result();
        mCameraManager.getSyncApi().getThumbnail(LATEST_JPG_NAME, result);
        if (HttpURLConnectionResponse.isOK(result.response)) {
            // A new file each time: the screens reload the thumbnail when its path changes.
            File file = new File(mContext.getCacheDir(), "recent_thumbnail_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(result.response.getBody());
                mUIController.updateStringValue(UIType.RECENT, file.getPath());
                if (mRecentThumbnail != null) {
                    mRecentThumbnail.delete();
                }
                mRecentThumbnail = file;
            } catch (IOException e) {
                Log.e(TAG, "The recent thumbnail was not saved. " + e);
            }
        }
    }

    private void updateShutter() {
        mUIController.update(UIType.SHUTTER, true, mRecording || (mCaptureEnabled && !mShutterBusy), mRecording ? 1 : 0);
    }

    private void onLiveViewFrame(Bitmap frame) {
        Rect size = new Rect(0, 0, frame.getWidth(), frame.getHeight());
        boolean changed;
        synchronized (this) {
            changed = !size.equals(mFrameSize);
            mFrameSize.set(size);
        }
        LiveViewListener listener = mLiveViewListener;
        if (listener != null) {
            if (changed) {
                listener.onLiveViewFrameAspectRatioChanged(size);
            }
            listener.onLiveViewFrame(frame);
        }
    }

    /**
     * Rewrites the rows that depend on the frame size.
     */
    public void updateUIForFrameAspectRatioChanged() {
        Rect size = getFrameSize();
        String value = size.width() + "x" + size.height();
        mUIController.update(UIType.THROUGH, true, true, value, 0);
        mUIController.update(UIType.THROUGH_MASK, true, true, value, 0);
    }

    /**
     * Ends live view; with setNeedDisconnect(true) the session ends as well.
     */
    public void endLive() {
        stop();
        mCameraManager.getApi().endLive(new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception error) {
                if (mNeedDisconnect) {
                    mCameraManager.disconnect(Cause.NORMAL, null);
                }
            }
        });
    }

    /**
     * Stops frames and polling without telling the camera.
     */
    synchronized void stop() {
        if (mStatusTimer != null) {
            mStatusTimer.cancel();
            mStatusTimer = null;
        }
        if (mLiveViewReceiver != null) {
            mLiveViewReceiver.stop();
            mLiveViewReceiver = null;
        }
    }

    // Controls

    /**
     * The shutter button: a still shot, or start or stop of a movie.
     */
    public void shutter() {
        CameraApi api = mCameraManager.getApi();
        if (mMovieSelected) {
            final boolean start = !mRecording;
            JsonHttpURLConnectionTask.CompletionHandler handler = new CommandHandler() {
                @Override
                void onSuccess(JSONObject json) {
                    mRecording = start;
                    mLastShotIsMovie = true;
                    updateShutter();
                }
            };
            if (start) {
                api.startRecMovie(handler);
            } else {
                api.endRecMovie(handler);
            }
        } else {
            mShutterBusy = true;
            mLastShotIsMovie = false;
            mUIController.updateEnabled(UIType.RECENT, false);
            updateShutter();
            api.shutter(ShutterAction.EXECUTE.jsonValue(), new CommandHandler() {
                @Override
                void onSuccess(JSONObject json) {
                    mHasLatestThumbnail = false;
                }

                @Override
                void onFailure() {
                    mShutterBusy = false;
                    updateShutter();
                }
            });
        }
    }

    /**
     * Cancels a self-timer shot.
     */
    public void cancelShutter() {
        mCameraManager.getApi().shutter(ShutterAction.CANCEL.jsonValue(), new CommandHandler() {
            @Override
            void onSuccess(JSONObject json) {
                onStopShutterByCamera(0);
            }
        });
    }

    public void selectMovie(final boolean movie) {
        mCameraManager.getApi().camMode(movie ? 1 : 0, new CommandHandler() {
            @Override
            void onSuccess(JSONObject json) {
                mMovieSelected = movie;
                mUIController.update(UIType.STILL_MOVIE_MODE, !mCameraManager.isCameraSeriesTR(), true, movie ? 1 : 0);
            }
        });
    }

    public void setRecMode(final RecMode recMode) {
        mCameraManager.getApi().recMode(recMode.recModeString(), new CommandHandler() {
            @Override
            void onSuccess(JSONObject json) {
                mUIController.update(UIType.REC_MODE, true, true, recMode.recModeString(), recMode.jsonValue());
            }
        });
    }

    public void setSelfTimer(final SelfTimer selfTimer) {
        mCameraManager.getApi().timer(selfTimer.jsonValue(), new CommandHandler() {
            @Override
            void onSuccess(JSONObject json) {
                mDelay = selfTimer.jsonValue();
                mUIController.update(UIType.SELFTIMER, true, true, mDelay);
            }
        });
    }

    public void setFlash(final int flash) {
        mCameraManager.getApi().flash(flash, new CommandHandler() {
            @Override
            void onSuccess(JSONObject json) {
                mUIController.update(UIType.FLASH, true, true, flash);
            }
        });
    }

    /**
     * Starts zooming at that speed; ZoomSpeed.STOP stops.
     */
    public void zoom(ZoomSpeed speed) {
        mCameraManager.getApi().zoom(speed.jsonValue(), null);
    }

    /**
     * Copies the camera's latest shot (latest.mov after a movie) to the phone.
     */
    public void copyRecentImage(ImagePushManager.Client client) {
        String name = mLastShotIsMovie ? LATEST_MOV_NAME : LATEST_JPG_NAME;
        mCameraManager.startImagePush(new ImagePushManager(mCameraManager), client,
                Collections.singletonList(new ImageFileInfo(name)));
    }

    // Commands from the camera

    void onStartShutterByCamera(int countdown) {
        mShutterBusy = true;
        mUIController.update(UIType.COUNTDOWN, countdown > 0, true, countdown);
        updateShutter();
    }

    void onStopShutterByCamera(int cause) {
        mShutterBusy = false;
        mHasLatestThumbnail = false;
        mUIController.updateVisibility(UIType.COUNTDOWN, false);
        updateShutter();
    }

    void onStopRecMovieByCamera(int cause) {
        mRecording = false;
        updateShutter();
    }

    /**
     * Runs onSuccess for an answer with "resp" 0, onFailure otherwise.
     */
    private abstract static class CommandHandler implements JsonHttpURLConnectionTask.CompletionHandler {
        @Override
        public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception error) {
            if (HttpURLConnectionResponse.isOK(response) && json != null && json.optInt("resp", -1000) == 0) {
                onSuccess(json);
            } else {
                Log.w(TAG, "command failed: " + response + " " + json + " " + error);
                onFailure();
            }
        }

        void onSuccess(JSONObject json) {
        }

        void onFailure() {
        }
    }
}
