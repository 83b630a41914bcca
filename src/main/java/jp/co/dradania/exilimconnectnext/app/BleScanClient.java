/*
 * Starts and stops the BLE scan service by sending it an Intent whose boolean extra "scanState"
 * turns scanning on or off, and records in mIsStarted which of the two was last requested; the
 * flag reflects calls made through this client, not whether the service is actually running.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import jp.co.dradania.exilimconnectnext.ble.BleScanService;

public class BleScanClient {

    private static final String TAG = BleScanClient.class.getSimpleName();

    private Context mContext;
    private boolean mIsStarted;

    BleScanClient(Context context) {
        mContext = context;
    }

    boolean isStarted() {
        return mIsStarted;
    }

    public void start() {
        Log.d(TAG, "start");
        Intent serviceIntent = GetServiceIntent();
        serviceIntent.putExtra("scanState", true);
        getContext().startService(serviceIntent);

        // The filter is built but never registered
        IntentFilter fltr = new IntentFilter("jp.co.dradania.exilimconnect.blescanservice.action.DEVICE_DETECTED");
        fltr.addAction("jp.co.dradania.exilimconnect.blescanservice.action.BLE_STATUS");
        mIsStarted = true;
    }

    public void stop() {
        Log.d(TAG, "stop");
        Intent serviceIntent = GetServiceIntent();
        serviceIntent.putExtra("scanState", false);
        getContext().startService(serviceIntent);
        // Sends scanState false before stopService, so the service gets the stop request ahead of
        // being shut down.
        getContext().stopService(GetServiceIntent());
        mIsStarted = false;
    }

    private Intent GetServiceIntent() {
        // Built fresh on each call, so extras put on one Intent don't carry into the next.
        return new Intent(getContext().getApplicationContext(), BleScanService.class);
    }

    private Context getContext() {
        return mContext;
    }
}
