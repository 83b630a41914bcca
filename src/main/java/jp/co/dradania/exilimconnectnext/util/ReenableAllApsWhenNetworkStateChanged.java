package jp.co.dradania.exilimconnectnext.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * WiFiUtil.connectAp enables the chosen AP with disableOthers=true. Once the phone is connected
 * again, this turns the other saved APs back on (WiFiUtil.enableAllAp), one time only.
 */
public class ReenableAllApsWhenNetworkStateChanged extends BroadcastReceiver {
    private static final String TAG = ReenableAllApsWhenNetworkStateChanged.class.getSimpleName();

    private static ReenableAllApsWhenNetworkStateChanged sScheduled;

    public static synchronized void schedule(Context inContext) {
        Context appContext = inContext.getApplicationContext();
        if (sScheduled == null) {
            sScheduled = new ReenableAllApsWhenNetworkStateChanged();
            appContext.registerReceiver(sScheduled, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }
    }

    @Override
    public void onReceive(Context inContext, Intent inIntent) {
        // The sticky state that comes with the registration is not a change.
        if (isInitialStickyBroadcast()) {
            return;
        }
        NetworkInfo theNetworkInfo = inIntent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (theNetworkInfo != null && theNetworkInfo.isConnected()) {
            Log.d(TAG, "Re-enable all APs");
            synchronized (ReenableAllApsWhenNetworkStateChanged.class) {
                inContext.getApplicationContext().unregisterReceiver(this);
                sScheduled = null;
            }
            WiFiUtil.enableAllAp((WifiManager) inContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        }
    }
}
