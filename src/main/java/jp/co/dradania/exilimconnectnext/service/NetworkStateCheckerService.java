/*
 * Polls Wi-Fi state on a Timer thread and broadcasts only when the state changes. onStartCommand
 * starts the timer once, and the timer calls check on each tick. check compares isWifiConnected
 * with the cached mConnected and, when the two differ, sends a broadcast limited to this package.
 * onDestroy cancels the timer, and a later start creates a new one with the cache cleared.
 */
package jp.co.dradania.exilimconnectnext.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Checks once a second whether the phone is connected to a Wi-Fi network (or group), and sends
 * ACTION_NETWORK_STATE_CHANGED (global) with EXTRA_IS_CONNECTED at start and on each change.
 */
public class NetworkStateCheckerService extends Service {
    /**
     * The "servic" spelling is what the receivers match.
     */
    public static final String ACTION_NETWORK_STATE_CHANGED =
            "jp.co.dradania.exilimconnect.servic.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED";
    public static final String EXTRA_IS_CONNECTED =
            "jp.co.dradania.exilimconnect.servic.NetworkStateCheckerService.extra.IS_CONNECTED";

    private static final String TAG = NetworkStateCheckerService.class.getSimpleName();
    /**
     * The period in ms; the first check runs at once because the schedule delay is 0.
     */
    private static final int CHECK_INTERVAL = 1000;

    private Timer mTimer;
    /**
     * Null means nothing has been broadcast yet, so the first check after the timer starts always
     * broadcasts.
     */
    private Boolean mConnected;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // Repeated start requests reuse the running timer, so only one check loop exists and the
        // cache is not reset.
        if (mTimer == null) {
            mConnected = null;
            mTimer = new Timer(TAG);
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    check();
                }
            }, 0, CHECK_INTERVAL);
        }
        // After the process is killed, the system restarts the service with a null intent, which
        // this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        if (mTimer != null) {
            // Stops further ticks; a check already running may still finish and broadcast.
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void check() {
        boolean connected = isWifiConnected(this);
        // Runs only on the timer thread, which is the only place mConnected is read or written
        // after the timer starts.
        if (mConnected == null || connected != mConnected) {
            mConnected = connected;
            Log.d(TAG, "isConnected=" + connected);
            Intent intent = new Intent(ACTION_NETWORK_STATE_CHANGED);
            intent.putExtra(EXTRA_IS_CONNECTED, connected);
            // Limits delivery to receivers in this app.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    /**
     * Wi-Fi on, and the active network connected and of type WIFI, or a Wi-Fi Direct group formed
     * (WiFiSwitchManager takes WIFI_P2P as Wi-Fi).
     */
    static boolean isWifiConnected(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With the Wi-Fi radio off, the result is false even if a Wi-Fi Direct group exists,
        // because P2P is not checked.
        if (wifiManager == null || wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (cm != null) ? cm.getActiveNetworkInfo() : null;
        NetworkInfo p2p = (cm != null) ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P) : null;
        // For example, Wi-Fi enabled with the active network on mobile data but a P2P group
        // connected still returns true.
        return (network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI) || (p2p != null && p2p.isConnected());
    }
}
