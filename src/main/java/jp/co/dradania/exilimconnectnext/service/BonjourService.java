/*
 * Runs DNS-SD discovery through NsdManager as a started service and reports each event as a
 * broadcast. Clients send an intent whose EXTRA_COMMAND is CMD_START, together with
 * EXTRA_SERVICE_TYPE, or CMD_STOP, and onStartCommand dispatches it to start or stop. Each found
 * service is broadcast and then resolved at once. Resolved, lost and failure events are broadcast
 * as well, carrying either the NsdServiceInfo or the service type and error code. A single
 * discovery listener and the mIsDiscoveryStarted flag are shared by the commands and the
 * callbacks, so start refuses a second discovery while one is pending or running.
 */
package jp.co.dradania.exilimconnectnext.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;
import android.util.Log;

/**
 * Bonjourを取り扱うサービス
 */
public class BonjourService extends Service {

    /**
     * Broadcast actions; receivers must filter on these exact string values.
     */
    public static final String ACTION_SERVICE_FOUND 
        = "jp.co.dradania.exilimconnect.service.BonjourService.SERVICE_FOUND";

    public static final String ACTION_SERVICE_RESOLVED = 
        "jp.co.dradania.exilimconnect.service.BonjourService.SERVICE_RESOLVED";

    public static final String ACTION_SERVICE_LOST 
        = "jp.co.dradania.exilimconnect.service.BonjourService.SERVICE_LOST";

    public static final String ACTION_RESOLVE_FAILED = 
        "jp.co.dradania.exilimconnect.service.BonjourService.RESOLVE_FAILED";

    public static final String ACTION_START_DISCOVERY_FAILED = 
        "jp.co.dradania.exilimconnect.service.BonjourService.START_DISCOVERY_FAILE";

    public static final String ACTION_STOP_DISCOVERY_FAILED = 
        "jp.co.dradania.exilimconnect.service.BonjourService.STOP_DISCOVERY_FAILED";

    /**
     * EXTRA_COMMAND and EXTRA_SERVICE_TYPE arrive with commands. EXTRA_SERVICE_TYPE also goes out
     * with failure broadcasts together with EXTRA_ERROR_CODE, and EXTRA_SERVICE_INFO carries the
     * NsdServiceInfo on found, resolved and lost broadcasts.
     */
    public static final String EXTRA_COMMAND = 
        "jp.co.dradania.exilimconnect.service.BonjourService.COMMAND";

    public static final String EXTRA_SERVICE_TYPE 
        = "jp.co.dradania.exilimconnect.service.BonjourService.SERVICE_TYPE";

    public static final String EXTRA_SERVICE_INFO = 
        "jp.co.dradania.exilimconnect.service.BonjourService.SERVICE_INFO";

    public static final String EXTRA_ERROR_CODE = 
        "jp.co.dradania.exilimconnect.service.BonjourService.ERROR_CODE";

    /**
     * Values for EXTRA_COMMAND; a missing extra reads as 0 and is only logged as unknown.
     */
    public static final int CMD_START = 1;
    public static final int CMD_STOP = 2;

    private static final String TAG = BonjourService.class.getSimpleName();
    
    /**
     * Null before onCreate, after onDestroy, or when the system service is unavailable, and each
     * use checks it first.
     */
    private NsdManager mNsdManager = null;
    /**
     * Set when start is requested and otherwise changed only by the discovery callbacks, not when
     * stop is requested. Between discoverServices and onDiscoveryStarted it is already true.
     */
    private Boolean mIsDiscoveryStarted = false;

    /**
     * サービス検出のリスナ
     */
    private NsdManager.DiscoveryListener mDiscoveryListener = new NsdManager.DiscoveryListener() {

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.w(TAG, "startDiscoveryFailed(\"" + serviceType + "\", "
                    + errorCode + ")");
            // Clearing the flag lets a later CMD_START try again. The listener is then
            // unregistered, and the IllegalArgumentException thrown when it is not registered is
            // caught and logged.
            mIsDiscoveryStarted = false;
            if (mNsdManager != null) {
                broadcastFail(ACTION_START_DISCOVERY_FAILED, serviceType, errorCode);
                try {
                    mNsdManager.stopServiceDiscovery(this);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Discovery listener not registered", e);
                }
            } else {
                Log.e(TAG, "mNsdManager is null");
            }
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.w(TAG, "stopDiscoveryFailed(\"" + serviceType + "\", "
                    + errorCode + ")");
            if (mNsdManager != null) {
                // Broadcasts the failure and retries the stop with the same listener; the flag is
                // left as it was.
                broadcastFail(ACTION_STOP_DISCOVERY_FAILED, serviceType, errorCode);
                mNsdManager.stopServiceDiscovery(this);
            } else {
                Log.e(TAG, "mNsdManager is null");
            }
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            Log.v(TAG, "discoveryStarted(" + serviceType + ")");
            // Already true from start(); set again here when discovery actually begins.
            mIsDiscoveryStarted = true;
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Log.v(TAG, "discoveryStopped(" + serviceType + ")");
            // The flag is cleared here and not in stop(), so a CMD_START sent right after CMD_STOP
            // is ignored until this callback arrives.
            mIsDiscoveryStarted = false;
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            Log.v(TAG, "found(" + serviceInfo + ")");
            if (mNsdManager != null) {
                broadcastServiceInfo(ACTION_SERVICE_FOUND, serviceInfo);

                // 発見したサービスからさらに解決処理を開始する
                mNsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        Log.w(TAG, "resolveFailed(\"" + serviceInfo + "\", "
                                + errorCode + ")");
                        // This broadcast carries only the service type and the error code, not the
                        // whole NsdServiceInfo.
                        broadcastFail(ACTION_RESOLVE_FAILED, serviceInfo.getServiceType(), errorCode);
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        Log.v(TAG, "resolved(\"" + serviceInfo + ")");
                        broadcastServiceInfo(ACTION_SERVICE_RESOLVED, serviceInfo);
                    }
                });
            } else {
                Log.e(TAG, "mNsdManager is null");
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            Log.v(TAG, "lost(" + serviceInfo + ")");
            // Broadcast without checking mNsdManager, because no manager call is needed here.
            broadcastServiceInfo(ACTION_SERVICE_LOST, serviceInfo);
        }
    };

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        mNsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        if (mNsdManager == null) {
            Log.w(TAG, "Fail to get NsdManager");
        }
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        // Stops discovery before dropping the manager, because stop() does nothing once
        // mNsdManager is null.
        stop();
        mNsdManager = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand(" + intent + ", flags=" + flags + ", startId=" + startId + ")");
        // getIntExtra defaults to 0, which falls into the default branch.
        int command = intent.getIntExtra(EXTRA_COMMAND, 0);
        String serviceType = intent.getStringExtra(EXTRA_SERVICE_TYPE);
        switch(command) {
        case CMD_START:
            start(serviceType);
            break;
        case CMD_STOP:
            stop();
            break;
        default:
            Log.w(TAG, "Unknown command=" + command); 
            break;
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until another
        // command arrives, so discovery does not resume by itself.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; clients work only through start commands and broadcasts.
        return null;
    }

    /**
     * 指定したサービスの検出を開始する
     * 
     * @param serviceType 検出するサービスの識別子
     */
    private void start(final String serviceType) {
        if (mNsdManager != null) {
            // A second CMD_START while discovery is pending or running is only logged, even with a
            // different service type, because the one listener serves one discovery.
            if (mIsDiscoveryStarted == false) {
                mNsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD,
                        mDiscoveryListener);
                // Set at once rather than waiting for onDiscoveryStarted, so a repeated start in
                // between is rejected.
                mIsDiscoveryStarted = true;
            }
            else {
                Log.w(TAG, "Discover already started");
            }
        }
    }

    /**
     * 現在のサービス検出を停止する
     */
    private void stop() {
        if (mNsdManager != null) {
            // Skipped when the flag is false, for example after onStartDiscoveryFailed has already
            // unregistered the listener.
            if (mIsDiscoveryStarted) {
                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            }
            else {
                Log.w(TAG, "Discover already stopped");
            }
        }
    }

    /**
     * ブロードキャストメッセージでサービス情報を発行する
     * 
     * @param action 発行するブロードキャストメッセージのアクション
     * @param serviceInfo サービス情報
     */
    private void broadcastServiceInfo(String action, NsdServiceInfo serviceInfo) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_SERVICE_INFO, serviceInfo);
        // sendBroadcast delivers to every receiver registered for the action; the info travels as
        // a Parcelable extra.
        sendBroadcast(intent);
    }

    /**
     * サービスの取扱いにエラーが発生した場合のブロードキャストメッセージを発行する
     * 
     * @param action 発行するブロードキャストメッセージのアクション
     * @param serviceType サービスタイプ
     * @param errorCode エラーコード
     */
    private void broadcastFail(String action, String serviceType, int errorCode) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_SERVICE_TYPE, serviceType);
        intent.putExtra(EXTRA_ERROR_CODE, errorCode);
        sendBroadcast(intent);
    }
}
