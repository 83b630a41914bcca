/*
 * Drives one camera's session over HTTP, from discovery probe to disconnect. startConnect
 * schedules tryConnect on a timer thread, which asks the camera for its API version, name and app
 * mode with blocking calls; once the mode allows, it runs connect. connect opens a local command
 * server, sends the connect request and, on acceptance, stops the try timer and starts a
 * one-second heartbeat timer. Repeated unanswered tries or heartbeats lead to onLost, which runs
 * cleanup and hands this object to the Host; commands arriving on the server are routed to the
 * push and remote-capture managers and rebroadcast. Flags read across the timer threads are
 * volatile, while the timers and the sub-managers are swapped under this object's lock.
 */
package jp.co.dradania.exilimconnectnext.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.exilimconnectnext.app.GeoTagMgr;
import jp.co.dradania.exilimconnectnext.app.OperationHistoryMgr;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.camera.params.CameraApiVersion;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ConnectedCameraAppMode;
import jp.co.dradania.exilimconnectnext.camera.params.ImageFileInfo;
import jp.co.dradania.exilimconnectnext.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimconnectnext.scene.SceneAlbumApi;

/**
 * One camera found on the Wi-Fi network: its connection sequence, the heartbeat that keeps the
 * session, the server for the commands that the camera sends to the phone, and the push, look-in
 * and remote-capture managers of the session. It reports through local broadcasts: "PHASE"
 * (MESSAGE 1 try failed, 2 camera not supported, 5 connected with MODE and TRANSFER_TYPE, 6 camera
 * used by another phone with PREDECESSOR; ADDRESS always), "CONNECTION_STATUS_CHANGED" and
 * "COMMAND_FROM_CAMERA" (COMMAND). A camera that stops answering is handed to the application's
 * removeCameraManager.
 */
public class CameraManager {
    private static final String TAG = CameraManager.class.getSimpleName();

    public static final String ACTION_PHASE = "PHASE";
    public static final String ACTION_CONNECTION_STATUS_CHANGED = "CONNECTION_STATUS_CHANGED";
    public static final String ACTION_COMMAND_FROM_CAMERA = "COMMAND_FROM_CAMERA";
    public static final String EXTRA_MESSAGE = "MESSAGE";
    public static final String EXTRA_ADDRESS = "ADDRESS";
    public static final String EXTRA_MODE = "MODE";
    public static final String EXTRA_TRANSFER_TYPE = "TRANSFER_TYPE";
    public static final String EXTRA_PREDECESSOR = "PREDECESSOR";
    public static final String EXTRA_COMMAND = "COMMAND";

    /**
     * Only examineExistence builds intents with these action and extra names, so its probe result
     * has the shape of a service-discovery result; nothing else in this class sends them.
     */
    private static final String ACTION_SERVICE_RESOLVED = "jp.co.dradania.exilimconnect.app.BonjourClient.ACTION_SERVICE_RESOLVED";
    private static final String ACTION_SERVICE_LOST = "jp.co.dradania.exilimconnect.app.BonjourClient.ACTION_SERVICE_LOST";
    private static final String EXTRA_SERVICE_INFO = "jp.co.dradania.exilimconnect.app.BonjourClient.EXTRA_SERVICE_INFO";
    private static final String EXTRA_ATTRIBUTE = "jp.co.dradania.exilimconnect.app.BonjourClient.EXTRA_ATTRIBUTE";

    /**
     * Values of EXTRA_MESSAGE in ACTION_PHASE broadcasts; phaseIntent attaches each one together
     * with the camera's address info.
     */
    static final int PHASE_FAILED = 1;
    static final int PHASE_NOT_SUPPORTED = 2;
    static final int PHASE_CONNECTED = 5;
    static final int PHASE_BUSY = 6;

    /** Interval of connection tries, and the wait before an unanswered probe is reported lost. */
    static final int TRY_CONNECTION_INTERVAL_MSECS = 3000;
    /**
     * The heartbeat fires every 1000 ms; with MAX_ERROR_COUNT at 4, the fourth failed beat in a
     * row, at least three seconds after the first, ends the session.
     */
    private static final int HEARTBEAT_INTERVAL_MSECS = 1000;
    /**
     * Passed unchanged to every heartBeat request.
     */
    private static final int HEARTBEAT_RATE = 30;
    /** Consecutive unanswered requests after which the camera counts as gone. */
    private static final int MAX_ERROR_COUNT = 4;
    /**
     * Port of the command server that the camera calls back on; the golf port is used when the
     * Host reports isGolfApp, and the chosen port is sent in the connect request.
     */
    private static final int PHONE_SERVER_PORT = 8080;
    private static final int PHONE_SERVER_PORT_FOR_GOLF = 8082;
    /**
     * The connect answer's resp value that connect treats as busy, broadcasting PHASE_BUSY with
     * the answer's name field as PREDECESSOR; every other non-zero value gives PHASE_FAILED.
     */
    private static final int RESP_BUSY = -1;

    /**
     * Compared exactly with the series attribute of the address info by isCameraSeriesTR,
     * isCameraSeriesFR and isGolfCamera.
     */
    private static final String SERIES_TR = "TR";
    private static final String SERIES_FR = "FR";
    private static final String SERIES_GOLF = "FC";
    /**
     * Compared exactly with the model attribute by isWideCamera, isKx1504Camera and
     * isKx1507Camera.
     */
    private static final String MODEL_WIDE = "FR200";
    private static final String MODEL_KX1504 = "KX1504";
    private static final String MODEL_KX1507 = "KX1507";

    /**
     * Commands that the camera sends to the phone, broadcast as "COMMAND_FROM_CAMERA".
     */
    public enum Command {
        TERMINATE("terminate"),
        START_SHUTTER("startShutter"),
        STOP_SHUTTER("stopShutter"),
        STOP_REC_MOVIE("stopRecMovie"),
        START_PUSH("startPush"),
        STOP_PUSH("stopPush"),
        CLOSE_PUSH("closePush");

        private final String mPath;

        Command(String path) {
            mPath = path;
        }

        /**
         * Exact, case-sensitive match on the request path; an unknown path gives null, which
         * onCommandFromCamera only logs.
         */
        static Command fromPath(String path) {
            for (Command value : values()) {
                if (value.mPath.equals(path)) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * Called with the HTTP response, the parsed JSON and any exception of a camera request; all
     * three are null when disconnect finds no session.
     */
    public interface CompletionHandler {
        void onCompletion(CameraManager manager, HttpURLConnectionResponse response, JSONObject data, Exception error);
    }

    /**
     * What the camera layer needs from the application; App implements it.
     */
    public interface Host {
        void removeCameraManager(CameraManager inCameraManager);

        void onCompleteImagePush();

        boolean isGolfApp();

        GeoTagMgr getGeoTagMgr();

        OperationHistoryMgr getOperationHistoryMgr();

        SceneAlbumApi getSceneAlbumApi();

        long getSceneAlbumIdForOneTimeShare();

        void setSceneAlbumIdForOneTimeShare(long inOneTimeShareSceneAlbumId);

        void transcode(String inPathToInFile);
    }

    private final Context mContext;
    private final CameraAddressInfo mAddressInfo;
    private final String mAlbumName;
    /**
     * Non-blocking API whose requests answer through callbacks; used here by disconnect and
     * wifiOff.
     */
    private final CameraApi mApi;
    /**
     * Blocking API, built with the last flag set, whose calls fill a CameraApi.Result before
     * returning; the try and heartbeat timer tasks read each Result right after the call.
     */
    private final CameraApi mSyncApi;

    /**
     * True from the connect acceptance until endSession; volatile because the timer threads and
     * callers read it without the lock.
     */
    private volatile boolean mConnected;
    /**
     * mReserveCancel asks a running sequence to stop at its next check; mCancelled tells callers
     * that it did.
     */
    private volatile boolean mReserveCancel;
    private volatile boolean mCancelled;
    /**
     * Non-null exactly while a connection sequence runs; created and cleared only under this
     * object's lock.
     */
    private Timer mConnectionTimer;
    private Timer mHeartBeatTimer;
    /**
     * Unanswered tries in a row; reset on each answer and by each new sequence in startConnect.
     */
    private int mTransportErrorCount;
    /**
     * Failed heartbeats in a row, reset by each good beat and by startHeartBeat.
     */
    private int mHeartBeatErrorCount;
    /**
     * Non-null from a successful startCommandServer until stopCommandServer; a later try reuses
     * it.
     */
    private CameraCommandServer mCommandServer;

    /**
     * The mode to ask for when the camera reports REQUEST; set by startConnect.
     */
    private volatile AppMode mRequestedAppMode = AppMode.NONE;
    /**
     * The camera's last reported app mode; tryConnect broadcasts a status change whenever it
     * differs.
     */
    private volatile AppMode mAppMode = AppMode.NONE;
    /**
     * Set from the connect answer and cleared only by clearConnectionManager.
     */
    private volatile ConnectedCameraAppMode mMode;
    private volatile ImagePushTransferType mTransferType;
    private volatile CameraApiVersion mApiVersion;
    private volatile String mCamName;

    /**
     * At most one of each per camera; they are replaced under this object's lock and stopped
     * outside it.
     */
    private ImagePushManager mImagePushManager;
    private RemoteCaptureManager mRemoteCaptureManager;
    private LookInManager mLookInManager;

    CameraManager(Context context, CameraAddressInfo addressInfo, Network network, String albumName) {
        mContext = context;
        mAddressInfo = addressInfo;
        mAlbumName = albumName;
        // Both APIs share the address, port and network; only the last flag differs.
        mApi = new CameraApi(addressInfo.getAddress(), addressInfo.getPort(), network, false);
        mSyncApi = new CameraApi(addressInfo.getAddress(), addressInfo.getPort(), network, true);
        // Starts from the version that discovery advertised, possibly null; tryConnect overwrites
        // it with the camera's own answer.
        mApiVersion = CameraApiVersion.fromString(addressInfo.getAttribute(CameraAddressInfo.ATTRIBUTE_API_VERSION));
        // the name that discovery gave, until the camera tells its own
        mCamName = addressInfo.getCameraName();
    }

    /**
     * Probes for a camera at ip:port with getApiVersion. An answer is reported as BonjourClient's
     * local ACTION_SERVICE_RESOLVED, with the camera's other answer fields (series "TYP", model
     * "MDL") and its version ("API") as attributes, and under the camera's own name (getCamName)
     * where it tells it, as Bonjour names a camera; no answer is reported as ACTION_SERVICE_LOST
     * after TRY_CONNECTION_INTERVAL_MSECS, so that the caller's next probe follows at that pace.
     */
    public static void examineExistence(final Context ctx, String serviceType, String serviceName, final String ip, final int port, final Network network) {
        // Starts from the caller's service name; the camera's own name replaces it below when it
        // answers.
        final NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(serviceName);
        serviceInfo.setServiceType(serviceType);
        serviceInfo.setPort(port);
        new JsonHttpURLConnectionTask(CameraApi.url(ip, port, "getApiVersion"), null, CameraApi.TIMEOUT, network)
                .execute(new JsonHttpURLConnectionTask.CompletionHandler() {
                    @Override
                    public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception error) {
                        // The intent starts as ACTION_SERVICE_LOST; only an OK answer with a JSON
                        // body switches it, and then only if the address parses.
                        final Intent intent = new Intent(ACTION_SERVICE_LOST);
                        HashMap<String, String> attributes = new HashMap<>();
                        if (HttpURLConnectionResponse.isOK(response) && json != null) {
                            try {
                                serviceInfo.setHost(InetAddress.getByName(ip));
                                intent.setAction(ACTION_SERVICE_RESOLVED);
                                CameraApi.Result name = new CameraApi.Result();
                                // A blocking getCamName through a new synchronous API on the same
                                // network; if it fails, the caller's service name stays.
                                new CameraApi(ip, port, network, true).getCamName(name);
                                if (name.ok()) {
                                    // optString falls back to the caller's name when the answer
                                    // has no resp field.
                                    serviceInfo.setServiceName(name.json.optString("resp", serviceName));
                                }
                            } catch (Exception e) {
                                // A bad address leaves the action at lost, yet the attributes
                                // below are still collected.
                                Log.w(TAG, "examineExistence: bad address " + ip + ". " + e);
                            }
                            // Copies only string-valued fields: resp becomes the API-version
                            // attribute and every other key keeps its name, so an answer with
                            // string fields resp, TYP and MDL yields three attributes, the first
                            // under ATTRIBUTE_API_VERSION.
                            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                                String key = keys.next();
                                if (json.opt(key) instanceof String) {
                                    attributes.put(key.equals("resp") ? CameraAddressInfo.ATTRIBUTE_API_VERSION : key, json.optString(key));
                                }
                            }
                        }
                        intent.putExtra(EXTRA_SERVICE_INFO, serviceInfo);
                        intent.putExtra(EXTRA_ATTRIBUTE, attributes);
                        Log.d(TAG, "examineExistence(" + ip + ":" + port + "): " + intent.getAction() + " " + attributes);
                        // A resolved result is sent at once; a lost one waits
                        // TRY_CONNECTION_INTERVAL_MSECS, 3000 ms.
                        long delay = intent.getAction().equals(ACTION_SERVICE_RESOLVED) ? 0 : TRY_CONNECTION_INTERVAL_MSECS;
                        // The delay goes through a main-looper Handler, so no timer is needed and
                        // the send happens on the main thread.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                            }
                        }, delay);
                    }
                });
    }

    public CameraAddressInfo getCameraAddressInfo() {
        return mAddressInfo;
    }

    Context getContext() {
        return mContext;
    }

    String getAlbumName() {
        return mAlbumName;
    }

    Host getHost() {
        // Null when the application object does not implement Host; every caller in this class
        // checks for that.
        Context app = mContext.getApplicationContext();
        return (app instanceof Host) ? (Host) app : null;
    }

    /**
     * The asynchronous command API of this camera.
     */
    public CameraApi getApi() {
        return mApi;
    }

    CameraApi getSyncApi() {
        return mSyncApi;
    }

    // Connection state

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * True while the connection sequence is trying, which it keeps doing while the camera's app
     * mode is FREE or REQUEST, or another phone uses the camera.
     */
    public synchronized boolean isConnecting() {
        return mConnectionTimer != null;
    }

    public AppMode getAppMode() {
        return mAppMode;
    }

    public boolean isAppModeFree() {
        return mAppMode == AppMode.FREE;
    }

    /**
     * The mode that the camera reported when it accepted the connection; null before that.
     */
    public ConnectedCameraAppMode getMode() {
        return mMode;
    }

    public ImagePushTransferType getTransferType() {
        return mTransferType;
    }

    /**
     * An unknown version counts as the oldest one.
     */
    public CameraApiVersion getApiVersion() {
        // For example, a manager whose version was neither advertised in a known form nor read
        // from the camera reports values()[0], the first declared constant.
        return (mApiVersion != null) ? mApiVersion : CameraApiVersion.values()[0];
    }

    public String getCamName() {
        return mCamName;
    }

    public boolean hasCameraSetupMenu() {
        // Unlike getApiVersion, an unknown version gives false here rather than counting as the
        // oldest.
        return mApiVersion != null && mApiVersion.compareTo(CameraApiVersion.VERSION_400) >= 0;
    }

    public boolean isGolfCamera() {
        // The series and model checks read the discovery attributes, not the connect answer, so
        // they work before connecting.
        return SERIES_GOLF.equals(mAddressInfo.getAttribute(CameraAddressInfo.ATTRIBUTE_SERIES));
    }

    public boolean isCameraSeriesTR() {
        return SERIES_TR.equals(mAddressInfo.getAttribute(CameraAddressInfo.ATTRIBUTE_SERIES));
    }

    public boolean isCameraSeriesFR() {
        return SERIES_FR.equals(mAddressInfo.getAttribute(CameraAddressInfo.ATTRIBUTE_SERIES));
    }

    public boolean isWideCamera() {
        return MODEL_WIDE.equals(mAddressInfo.getAttribute(CameraAddressInfo.ATTRIBUTE_MODEL));
    }

    public boolean isKx1504Camera() {
        return MODEL_KX1504.equals(mAddressInfo.getAttribute(CameraAddressInfo.ATTRIBUTE_MODEL));
    }

    public boolean isKx1507Camera() {
        return MODEL_KX1507.equals(mAddressInfo.getAttribute(CameraAddressInfo.ATTRIBUTE_MODEL));
    }

    // Connection sequence

    /**
     * Starts trying to connect, every TRY_CONNECTION_INTERVAL_MSECS until the camera accepts.
     * A camera in app mode REQUEST is asked for the given mode (LIVEVIEW or WEBSERVER) first;
     * a call without a mode keeps the mode of a sequence under way.
     */
    public synchronized void startConnect(AppMode inAppMode) {
        Log.d(TAG, "startConnect(" + inAppMode + ") " + mAddressInfo);
        // While no sequence runs, every call sets the requested mode, null becoming NONE; while
        // one runs, only a real mode replaces it. So startConnect(LIVEVIEW) followed by
        // startConnect(null) keeps LIVEVIEW, while startConnect(null) on an idle manager resets it
        // to NONE.
        if (mConnectionTimer == null || (inAppMode != null && inAppMode != AppMode.NONE)) {
            mRequestedAppMode = (inAppMode != null) ? inAppMode : AppMode.NONE;
        }
        // The mode above is recorded even when already connected, though nothing else happens
        // then.
        if (mConnected) {
            Log.w(TAG, "startConnect: already connected.");
            return;
        }
        // Clears an earlier cancel so that it does not stop this new sequence at its first check.
        mReserveCancel = false;
        mCancelled = false;
        // A second call while a sequence runs starts no second timer.
        if (mConnectionTimer == null) {
            mTransportErrorCount = 0;
            mConnectionTimer = new Timer(TAG);
            mConnectionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    tryConnect();
                }
            }, 0, TRY_CONNECTION_INTERVAL_MSECS);
            broadcastConnectionStatus();
        }
    }

    /**
     * Reserves the end of a running connection sequence; isCancelled turns true once it stopped.
     */
    public synchronized void cancelConnect() {
        Log.d(TAG, "cancelConnect");
        mReserveCancel = true;
        // With no sequence running there is nothing to stop, so the cancel is complete at once;
        // otherwise the timer task finishes it at its next check.
        if (mConnectionTimer == null) {
            mCancelled = true;
        }
    }

    public boolean isReserveCancel() {
        return mReserveCancel;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    private synchronized void stopConnectionTimer() {
        if (mConnectionTimer != null) {
            mConnectionTimer.cancel();
            mConnectionTimer = null;
        }
    }

    /**
     * Stops the sequence when a cancel is reserved.
     */
    private synchronized boolean stopIfCancelReserved() {
        // Runs on the try timer's thread, so cancelling the timer here stops later tries while the
        // current run returns through its caller.
        if (mReserveCancel) {
            stopConnectionTimer();
            mCancelled = true;
            broadcastConnectionStatus();
        }
        return mReserveCancel;
    }

    private void tryConnect() {
        if (stopIfCancelReserved()) {
            return;
        }
        CameraApi.Result result = new CameraApi.Result();
        mSyncApi.getApiVersion(result);
        // No reply at all counts toward the transport limit: with MAX_ERROR_COUNT 4, the first
        // three silent tries send PHASE_FAILED and the fourth, at least 9 s after the first, ends
        // in onLost.
        if (!result.answered()) {
            onTransportError();
            return;
        }
        // Any reply resets the count, so only consecutive silent tries add up; a reply with an
        // error sends PHASE_FAILED without counting.
        mTransportErrorCount = 0;
        if (!result.ok()) {
            sendPhase(PHASE_FAILED);
            return;
        }
        CameraApiVersion version = CameraApiVersion.fromString(result.json.optString("resp", null));
        // An unknown version ends the sequence for good: the timer stops and no further try runs
        // until startConnect is called again.
        if (version == null) {
            Log.w(TAG, "Camera api version \"" + result.json.optString("resp") + "\" is not supported.");
            stopConnectionTimer();
            broadcastConnectionStatus();
            sendPhase(PHASE_NOT_SUPPORTED);
            return;
        }
        mApiVersion = version;

        result = new CameraApi.Result();
        // Step two, the camera's name; a failed answer means the next tick starts over from the
        // version.
        mSyncApi.getCamName(result);
        if (!result.ok()) {
            sendPhase(PHASE_FAILED);
            return;
        }
        // Overwrites the discovery name; a missing resp field stores null.
        mCamName = result.json.optString("resp", null);

        result = new CameraApi.Result();
        // Step three, the app mode, which decides whether connect may run.
        mSyncApi.getAppMode(result);
        if (!result.ok()) {
            sendPhase(PHASE_FAILED);
            return;
        }
        AppMode appMode = AppMode.fromJson(result.json.optString("app_mode", null));
        // The new mode is stored before the broadcast, so receivers read it through getAppMode.
        if (appMode != mAppMode) {
            mAppMode = appMode;
            broadcastConnectionStatus();
        }
        if (appMode == AppMode.FREE || appMode == AppMode.REQUEST) {
            // The camera accepts no connection in these modes; the next try asks again.
            AppMode requested = mRequestedAppMode;
            // Only LIVEVIEW or WEBSERVER is asked for, without waiting on the answer; a later tick
            // reads the mode again and connects once the camera reports neither FREE nor REQUEST.
            if (appMode == AppMode.REQUEST && (requested == AppMode.LIVEVIEW || requested == AppMode.WEBSERVER)) {
                mSyncApi.setAppMode(requested.jsonValue(), null);
            }
            return;
        }
        // Checked again because a cancel may have come during the three blocking requests above.
        if (stopIfCancelReserved()) {
            return;
        }
        connect();
    }

    private void connect() {
        // A failed server start reports PHASE_FAILED and leaves the timer running, so the next
        // tick tries again.
        if (!startCommandServer()) {
            sendPhase(PHASE_FAILED);
            return;
        }
        Host host = getHost();
        CameraApi.Result result = new CameraApi.Result();
        // The request carries this device's name, the command server's port and, for the golf app
        // only, the string Golf.
        mSyncApi.connect(Build.DEVICE, mCommandServer.getPort(), (host != null && host.isGolfApp()) ? "Golf" : null, result);
        // A missing or non-OK answer, or one without resp, becomes -1000, which falls into
        // PHASE_FAILED; 0 means accepted.
        int resp = (HttpURLConnectionResponse.isOK(result.response) && result.json != null) ? result.json.optInt("resp", -1000) : -1000;
        if (resp != 0) {
            // The server is closed on every refusal and reopened by the next try; the timer keeps
            // running, so a busy camera is retried every 3000 ms.
            stopCommandServer();
            if (resp == RESP_BUSY) {
                Intent intent = phaseIntent(PHASE_BUSY);
                intent.putExtra(EXTRA_PREDECESSOR, result.json.optString("name", null));
                broadcast(intent);
            } else {
                sendPhase(PHASE_FAILED);
            }
            return;
        }
        // The timer check and its stop happen under the lock, so a concurrent cleanup or
        // clearConnectionManager cannot slip between them.
        synchronized (this) {
            if (mConnectionTimer == null) {
                // cleanup stopped the sequence while the camera was answering.
                mConnected = true;
                // disconnect sends its request only while mConnected is true, hence the flag set
                // just before, so the camera is told to end the session it just accepted.
                disconnect(Cause.NORMAL, null);
                return;
            }
            stopConnectionTimer();
        }
        mMode = ConnectedCameraAppMode.fromString(result.json.optString("mode"));
        mTransferType = ImagePushTransferType.fromString(result.json.optString("type"));
        // A cancel reserved during the connect request is honoured after acceptance: the session
        // is opened only to be closed, and only then does isCancelled turn true.
        if (mReserveCancel) {
            mConnected = true;
            disconnect(Cause.NORMAL, null);
            mCancelled = true;
            return;
        }
        // mConnected must be true before the heartbeat starts, as its task calls onLost only while
        // connected; the status broadcast goes out before PHASE_CONNECTED.
        mConnected = true;
        Log.i(TAG, "connected mode=" + mMode + " type=" + mTransferType);
        startHeartBeat();
        broadcastConnectionStatus();
        Intent intent = phaseIntent(PHASE_CONNECTED);
        intent.putExtra(EXTRA_MODE, mMode);
        intent.putExtra(EXTRA_TRANSFER_TYPE, mTransferType);
        broadcast(intent);
    }

    private void onTransportError() {
        // Example: the fourth consecutive silent try makes the count 4 and ends in onLost, whose
        // cleanup also stops the try timer.
        if (++mTransportErrorCount >= MAX_ERROR_COUNT) {
            onLost();
        } else {
            sendPhase(PHASE_FAILED);
        }
    }

    private boolean startCommandServer() {
        // Reuses a server left from an earlier try; a new one listens on 8082 for the golf app and
        // 8080 otherwise, and any exception while building it is reported as false.
        if (mCommandServer == null) {
            Host host = getHost();
            try {
                mCommandServer = new CameraCommandServer((host != null && host.isGolfApp()) ? PHONE_SERVER_PORT_FOR_GOLF : PHONE_SERVER_PORT,
                        new CameraCommandServer.Listener() {
                            @Override
                            public void onCommand(String command, JSONObject body) {
                                onCommandFromCamera(command, body);
                            }
                        });
            } catch (Exception e) {
                Log.e(TAG, "The command server did not start. " + e);
                return false;
            }
        }
        return true;
    }

    private void stopCommandServer() {
        if (mCommandServer != null) {
            mCommandServer.stop();
            mCommandServer = null;
        }
    }

    // Heartbeat

    private synchronized void startHeartBeat() {
        // A running heartbeat is never doubled.
        if (mHeartBeatTimer == null) {
            mHeartBeatErrorCount = 0;
            mHeartBeatTimer = new Timer(TAG + ".HeartBeat");
            mHeartBeatTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    CameraApi.Result result = new CameraApi.Result();
                    // Blocking request on the heartbeat thread, first at once and then at least
                    // 1000 ms after the previous start.
                    mSyncApi.heartBeat(HEARTBEAT_RATE, result);
                    if (result.ok()) {
                        mHeartBeatErrorCount = 0;
                    } else if (++mHeartBeatErrorCount >= MAX_ERROR_COUNT && mConnected) {
                        Log.e(TAG, "heartBeat failed " + mHeartBeatErrorCount + " times.");
                        onLost();
                    }
                }
            }, 0, HEARTBEAT_INTERVAL_MSECS);
        }
    }

    private synchronized void stopHeartBeat() {
        if (mHeartBeatTimer != null) {
            mHeartBeatTimer.cancel();
            mHeartBeatTimer = null;
        }
    }

    /**
     * The camera stopped answering: the session ends and the application drops this camera.
     */
    private void onLost() {
        Log.w(TAG, "lost " + mAddressInfo);
        // cleanup ends the session locally without sending a disconnect request; afterwards the
        // Host is handed this manager to drop.
        cleanup();
        Host host = getHost();
        if (host != null) {
            host.removeCameraManager(this);
        }
    }

    // Session end

    /**
     * Ends the session with the given cause. The handler gets the camera's answer, or only nulls
     * when there was no session.
     */
    public void disconnect(Cause cause, final CompletionHandler handler) {
        Log.d(TAG, "disconnect(" + cause + ")");
        // Without a session the handler is called at once, on the caller's thread, with three
        // nulls, and no request is sent.
        if (!mConnected) {
            if (handler != null) {
                handler.onCompletion(this, null, null, null);
            }
            return;
        }
        // The local session ends before the request, so the heartbeat and command server stop and
        // receivers see the status change without waiting for the camera.
        endSession();
        // cause.intValue is what the camera receives; the handler runs from the asynchronous API's
        // callback.
        mApi.disconnect(cause.intValue(), new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception error) {
                if (handler != null) {
                    handler.onCompletion(CameraManager.this, response, json, error);
                }
            }
        });
    }

    private void endSession() {
        // The status broadcast goes out only on a true-to-false change, so a second call, as
        // cleanup makes after disconnect, sends nothing more.
        boolean wasConnected = mConnected;
        mConnected = false;
        stopHeartBeat();
        stopCommandServer();
        if (wasConnected) {
            broadcastConnectionStatus();
        }
    }

    public void wifiOff(final CompletionHandler handler) {
        // Sent whatever the connection state; the handler gets the camera's answer through the
        // asynchronous API.
        mApi.wifiOff(new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception error) {
                if (handler != null) {
                    handler.onCompletion(CameraManager.this, response, json, error);
                }
            }
        });
    }

    /**
     * Forgets the mode and type of the last connection, so that a new sequence starts afresh.
     */
    public void clearConnectionManager() {
        // Leaves an open session and mConnected untouched; only the sequence and the remembered
        // modes go.
        stopConnectionTimer();
        mMode = null;
        mTransferType = null;
        mAppMode = AppMode.NONE;
    }

    /**
     * Stops everything of this camera: the sequence, the session, a push, live view and look-in.
     */
    public void cleanup() {
        // The sequence stops first, so no new try starts while the session ends; a try already
        // inside connect sees the missing timer and disconnects itself.
        stopConnectionTimer();
        endSession();
        mReserveCancel = false;
        // The sub-managers stop last; stopLookIn(false) keeps the loaded file list.
        cancelImagePush();
        stopRemoteCapture();
        stopLookIn(false);
    }

    // Camera to phone

    private void onCommandFromCamera(String path, JSONObject body) {
        Command command = Command.fromPath(path);
        Log.i(TAG, "command from camera: " + path + " " + body);
        // Unknown paths are only logged; they reach neither a manager nor the broadcast.
        if (command == null) {
            return;
        }
        // Read once, so a concurrent stopRemoteCapture cannot null it between the check and the
        // call.
        RemoteCaptureManager remoteCapture = mRemoteCaptureManager;
        switch (command) {
            case TERMINATE:
                // TERMINATE ends the session locally; no disconnect request goes back to the
                // camera.
                endSession();
                break;
            case START_SHUTTER:
                if (remoteCapture != null) {
                    // Missing countdown or cause fields read as 0 through optInt.
                    remoteCapture.onStartShutterByCamera(body.optInt("countdown"));
                }
                break;
            case STOP_SHUTTER:
                if (remoteCapture != null) {
                    remoteCapture.onStopShutterByCamera(body.optInt("cause"));
                }
                break;
            case STOP_REC_MOVIE:
                if (remoteCapture != null) {
                    remoteCapture.onStopRecMovieByCamera(body.optInt("cause"));
                }
                break;
            case START_PUSH:
                // The type agreed at connect wins; without one, background 1 gives AUTO and any
                // other value, a missing field included, USER_SELECT.
                ImagePushTransferType type = mTransferType;
                if (type == null) {
                    type = (body.optInt("background") == 1) ? ImagePushTransferType.AUTO : ImagePushTransferType.USER_SELECT;
                }
                // A camera-started push; startImagePush drops it when another run is going.
                startImagePush(new ImagePushManager(this, type, true), null, null);
                break;
            case STOP_PUSH:
            case CLOSE_PUSH:
                ImagePushManager push = mImagePushManager;
                if (push != null) {
                    // STOP_PUSH and CLOSE_PUSH both cancel with STOP_BY_CAMERA; with no run going
                    // they do nothing but the broadcast.
                    push.cancel(Cause.STOP_BY_CAMERA);
                }
                break;
        }
        // Broadcast after the handling above, so receivers already see the state it changed.
        Intent intent = new Intent(ACTION_COMMAND_FROM_CAMERA);
        intent.putExtra(EXTRA_COMMAND, command);
        broadcast(intent);
    }

    // Push

    /**
     * Runs a push (or a copy or protect run of the look-in screen) of this camera. files is null
     * for a push, whose list comes from the camera. Nothing starts while another run is going.
     */
    public void startImagePush(ImagePushManager manager, ImagePushManager.Client client, List<ImageFileInfo> files) {
        // The slot is claimed under the lock, so of two racing calls only one starts; start then
        // runs outside the lock.
        synchronized (this) {
            if (mImagePushManager != null) {
                Log.w(TAG, "startImagePush: a push is running.");
                return;
            }
            mImagePushManager = manager;
        }
        manager.start(client, files);
    }

    synchronized void onImagePushComplete(ImagePushManager manager) {
        // Compares identity, so a late completion of an old run cannot clear a newer one.
        if (mImagePushManager == manager) {
            mImagePushManager = null;
        }
    }

    public synchronized boolean isInImagePush() {
        return mImagePushManager != null;
    }

    public void cancelImagePush() {
        // Read once without the lock; the slot is cleared by onImagePushComplete, not here.
        ImagePushManager manager = mImagePushManager;
        if (manager != null) {
            manager.cancel(Cause.CANCEL);
        }
    }

    // Remote capture

    /**
     * Creates the remote-capture manager of this session; isFirst on a fresh connection, when the
     * camera's own settings are taken over.
     */
    public synchronized void startRemoteCapture(boolean isFirst) {
        // Later calls keep the existing manager and their isFirst has no effect.
        if (mRemoteCaptureManager == null) {
            mRemoteCaptureManager = new RemoteCaptureManager(this, isFirst);
        }
    }

    public RemoteCaptureManager getRemoteCaptureManager() {
        return mRemoteCaptureManager;
    }

    public void stopRemoteCapture() {
        RemoteCaptureManager manager;
        // Taken and cleared under the lock, stopped outside it, so a second call finds null and
        // nothing is stopped twice.
        synchronized (this) {
            manager = mRemoteCaptureManager;
            mRemoteCaptureManager = null;
        }
        if (manager != null) {
            manager.stop();
        }
    }

    // Look-in

    public synchronized LookInManager getLookInManager() {
        // Created lazily; after stopLookIn the next call builds a fresh one.
        if (mLookInManager == null) {
            mLookInManager = new LookInManager(this);
        }
        return mLookInManager;
    }

    /**
     * Stops loading the camera's file list; clear also empties the list.
     */
    public void stopLookIn(boolean clear) {
        LookInManager manager;
        synchronized (this) {
            manager = mLookInManager;
            mLookInManager = null;
        }
        if (manager != null) {
            manager.stop(clear);
        }
    }

    // Broadcasts

    private Intent phaseIntent(int message) {
        // Every phase broadcast carries the camera's address info, so receivers can tell cameras
        // apart.
        Intent intent = new Intent(ACTION_PHASE);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_ADDRESS, mAddressInfo);
        return intent;
    }

    private void sendPhase(int message) {
        broadcast(phaseIntent(message));
    }

    private void broadcastConnectionStatus() {
        broadcast(new Intent(ACTION_CONNECTION_STATUS_CHANGED));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public String toString() {
        return "CameraManager(" + mAddressInfo + ", connected=" + mConnected + ")";
    }
}
