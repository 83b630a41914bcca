/*
 * Connects the device's Wi-Fi to a named access point and tracks which Wi-Fi network is connected.
 * switchToAp stores the target SSID and password, registers a scan receiver and starts a scan.
 * Each batch of results is searched for that SSID, rescanning until it appears; connectAp is then
 * called and a local broadcast reports the SSID and error code. Supplicant, network-state and
 * Wi-Fi Direct broadcasts update a lock-guarded connected SSID and, on API 21+, replace a network
 * request whose callback binds the process to the network that becomes available. onCreate
 * registers these receivers and the first request, and onTerminate undoes them.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.NetworkUtil;
import jp.co.dradania.exilimconnectnext.util.WiFiUtil;

public class WiFiSwitchManager {
    private static final String TAG = WiFiSwitchManager.class.getSimpleName();

    private Context mContext;
    private WifiManager mWifiManager;

    private BroadcastReceiverWithFilter mWiFiScanReceiver;
    private BroadcastReceiverWithFilter mNetworkStateChangedReceiver;
    private BroadcastReceiverWithFilter mWifiP2pManagerReceiver;



    /**
     * True from the moment switchToAp starts a scan until the target is found or onTerminate runs;
     * it keeps the scan receiver from being registered twice.
     */
    private boolean mIsWiFiScanning;
    /**
     * Read by onScanResultsAvailable on every result batch, so a switchToAp call during a running
     * scan changes the target that scan is looking for.
     */
    private String mSSID;
    private String mPassword;

    /**
     * Empty at start and after a disconnect. It is written only by setWifiSSID and clrWifiSSID
     * under the write lock and read by getWifiSSID under the read lock.
     */
    private String mConnectedSSID = "";
    private ReentrantReadWriteLock mConnectedSSIDLock = new ReentrantReadWriteLock();

    /**
     * Local broadcast sent once the target AP has been found; EXTRA_ERROR carries the int returned
     * by connectAp.
     */
    public static final String ACTION_WIFI_AP_SCANNED = "WIFI_AP_SCANNED";
    public static final String EXTRA_SSID = "SSID";
    public static final String EXTRA_ERROR = "ERROR";

    /**
     * Assigned only when setProcessDefaultNetwork succeeds in RequestNetworkCallback.onAvailable,
     * so it is null until the first successful binding.
     */
    private Network mNetwork;

    public WiFiSwitchManager(Context context) {
        mContext = context;
        mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        mWiFiScanReceiver = new WiFiScanReceiver();
        mNetworkStateChangedReceiver = new NetworkStateChangedReceiver();
        mWifiP2pManagerReceiver = new WifiP2pManagerReceiver();
    }

    private Context getContext() {
        return mContext;
    }
    public Network getNetwork() {
        return mNetwork;
    }

    /**
     * The scan receiver is not registered here. switchToAp registers it for each scan, and it is
     * unregistered once the target is found, or at onTerminate.
     */
    public void onCreate() {
        mNetworkStateChangedReceiver.registerFormal(getContext());
        mWifiP2pManagerReceiver.register(getContext());
        // WiFiDirectManager is created here, and onTerminate reaches it through instance(), so
        // onTerminate depends on onCreate having run first.
        WiFiDirectManager.create(getContext()).onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mRequestNetworkCallback = new RequestNetworkCallback();
            // This first request's callback is stored in mRequestNetworkCallback; every later
            // request replaces it, after the old one has been unregistered.
            NetworkUtil.requestNetwork(getContext(), mRequestNetworkCallback);

        }
    }

    public void onTerminate() {
        mNetworkStateChangedReceiver.unregisterFormal(getContext());
        mWifiP2pManagerReceiver.unregister(getContext());
        WiFiDirectManager.instance().onTerminate();
        // The scan receiver is registered only while a scan is running, so it is unregistered only
        // when the flag shows one is active.
        if (mIsWiFiScanning) {
            mWiFiScanReceiver.unregisterFormal(getContext());
            mIsWiFiScanning = false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            unregisterRequestNetworkCallback();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void unregisterRequestNetworkCallback() {
        // The null check plus the reset below make repeated calls harmless.
        // unregisterNetworkCallback throws IllegalArgumentException for a callback that is not
        // registered, which is caught here.
        if (mRequestNetworkCallback != null) {
            try {
                ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(mRequestNetworkCallback);
                Log.v(TAG, "Did unregisterNetworkCallback");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            mRequestNetworkCallback = null;
        }
    }

    public void switchToAp(String ssid, String password) {
        mSSID = ssid;
        mPassword = password;

        // A second call while scanning only replaces the target SSID and password; it does not
        // register the receiver or start another scan.
        if (!mIsWiFiScanning) {
            mIsWiFiScanning = true;

            Log.v(TAG, "Will start scan for SSID: \"" + ssid + "\"");
            WiFiUtil.waitWifiEnabled(mWifiManager);
            mWiFiScanReceiver.registerFormal(getContext());
            mWifiManager.startScan();
        } else {
            Log.w(TAG, "Scan started for SSID: \"" + ssid + "\"");
        }
    }

    public boolean deleteAp(String ssid) {
        return WiFiUtil.deleteAp(mWifiManager, ssid);
    }

    /**
     * Queries the system on each call, unlike getWifiSSID, which returns the cached value.
     * setWifiSSID treats a null result as not yet known.
     */
    public String getConnectedSSID() {
        return WiFiUtil.getConnectedSSID(
                (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE),
                mWifiManager
        );
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    private void onWiFiDirectManager(WiFiDirectManager.Message message, Intent intent) {
        switch (message) {
            case CONNECTION_CHANGES: {
                // Only a CONNECTION_CHANGES message carrying network info leads to any action;
                // other messages fall through to the default case.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

                if(networkInfo != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The old process binding is cleared first so that traffic is not pinned
                        // to the previous network while the new request is pending.
                        if (ConnectivityManager.getProcessDefaultNetwork() != null) {
                            ConnectivityManager.setProcessDefaultNetwork(null);
                            Log.v(TAG, "Did setProcessDefaultNetwork(null)");
                        }
                        // Drop the previous network request so a new one can be made
                        unregisterRequestNetworkCallback();
                    }

                    // The P2P path passes 6 and the station broadcast path passes 13;
                    // didChnagedNetworkState forwards this value unchanged to
                    // NetworkUtil.requestIfNetwork.
                    didChnagedNetworkState(networkInfo, 6);
                }
                break;
            }
            default:
                break;
        }
    }

    private class NetworkStateChangedReceiver extends BroadcastReceiverWithFilter {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                // Supplicant state drives the cached SSID on both connect and disconnect.
                // Network-state events only act on connect.
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION: {
                    SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    if (supplicantState != null) {
                        didChnagedSupplicantState(supplicantState);
                    }
                    break;
                }
                case WifiManager.NETWORK_STATE_CHANGED_ACTION: {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if(networkInfo != null) {
                        didChnagedNetworkState(networkInfo, 13);
                    }
                    break;
                }
                default:
                    Log.w(TAG, "Unknown action: \"" + action + "\"");
                    break;
            }
        }

        @Override
        public IntentFilter filter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            return filter;
        }
    }

    /**
     * Only COMPLETED sets the cached SSID and only DISCONNECTED clears it; all other supplicant
     * states leave it unchanged.
     */
    private void didChnagedSupplicantState(SupplicantState supplicantState) {
        if (supplicantState == SupplicantState.COMPLETED) {
            Log.v(TAG, "SUPPLICANT_STATE_CHANGED ---> Connected");

            setWifiSSID();
        } else if (supplicantState == SupplicantState.DISCONNECTED) {
            Log.v(TAG, "SUPPLICANT_STATE_CHANGED ---> Disconnected");

            clrWifiSSID();
        }
    }


    private void didChnagedNetworkState(NetworkInfo networkInfo,int type) {

        // Network types other than these two names are ignored. Events that are not connected
        // states are only logged, so disconnects reach the cache only through the supplicant path.
        if (networkInfo.getTypeName().equals("WIFI") || networkInfo.getTypeName().equals("WIFI_P2P")) {

            Log.v(TAG, "NETWORK_STATE_CHANGED: " + networkInfo.getDetailedState() + ", \"" + networkInfo.getExtraInfo() + "\"");
            if (networkInfo.isConnected()) {
                Log.d(TAG, "NETWORK_STATE_CHANGED --> Connected " + networkInfo);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Each connected event unregisters and replaces mRequestNetworkCallback. The
                    // newest one is the callback that the P2P path unregisters.
                    unregisterRequestNetworkCallback();
                    mRequestNetworkCallback = new RequestNetworkCallback();
                    NetworkUtil.requestIfNetwork(getContext(), type, mRequestNetworkCallback);
                }
                setWifiSSID();
            }
        }
    }

    private class WiFiScanReceiver extends BroadcastReceiverWithFilter {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered only during a scan; each results broadcast either finishes the search or
            // starts another scan.
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                onScanResultsAvailable();
            }
        }

        @Override
        public IntentFilter filter() {
            return new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        }
    }

    private class WifiP2pManagerReceiver extends BroadcastReceiverWithFilter {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                // WiFiDirectManager messages arrive under this action with the Message enum in the
                // serializable "MESSAGE" extra.
                case "WIFI_DIRECT_MANAGER": {
                    WiFiDirectManager.Message message = (WiFiDirectManager.Message)intent.getSerializableExtra("MESSAGE");
                    onWiFiDirectManager(message, intent);
                    break;
                }
                default: {
                    Log.w(TAG, "Unknown action: \"" + action + "\"");
                    break;
                }
            }
        }

        @Override
        public IntentFilter filter() {
            return filterWithActions("WIFI_DIRECT_MANAGER");
        }
    }

    private void onScanResultsAvailable() {
        // The target is read once per batch, so every comparison in this pass uses the same SSID.
        String targetSSID = mSSID;

        String targetBSSID = null;
        // The first result whose SSID matches exactly wins. If several BSSIDs share the SSID, the
        // one listed earliest is used.
        for (ScanResult scanResult : mWifiManager.getScanResults()) {
            Log.v(TAG, "\"" + scanResult.SSID + "\" (" + scanResult.BSSID + ")");
            if (targetSSID.equals(scanResult.SSID)) {
                // Found target AP.
                targetBSSID = scanResult.BSSID;
                break;
            }
        }

        // If there is no match, a new scan is started and the receiver stays registered, so the
        // search repeats on every results broadcast until a match appears or onTerminate runs.
        if (targetBSSID != null) {
            // Connects to the specific BSSID found in the scan; the int result is passed to
            // listeners unchanged rather than checked here.
            int error = new WiFiUtil(mWifiManager).connectAp(targetBSSID, targetSSID, mPassword, 2, getContext());


            // The scan ends after the connect attempt whether it reports an error or not, so a
            // failed attempt needs a new switchToAp call.
            mWiFiScanReceiver.unregisterFormal(getContext());
            mIsWiFiScanning = false;

            Intent sendIntent = new Intent(ACTION_WIFI_AP_SCANNED);
            sendIntent.putExtra(EXTRA_SSID, targetSSID);
            sendIntent.putExtra(EXTRA_ERROR, error);
            sendLocalBroadcast(sendIntent);
        } else {
            // Did not find target AP...
            mWifiManager.startScan();
        }
    }

    private void clrWifiSSID() {
        Lock lock = mConnectedSSIDLock.writeLock();
        try {
            lock.lock();
            mConnectedSSID = "";
            Log.i(TAG, "[SSID] Clear");
        } finally {
            lock.unlock();
        }
    }

    private void setWifiSSID() {
        // The lookup runs outside the lock. A null result keeps the previously cached SSID instead
        // of overwriting it.
        String tmp = getConnectedSSID();
        if(tmp == null) {
            Log.v(TAG, "[SSID] sill null..");
        } else {
            Lock lock = mConnectedSSIDLock.writeLock();
            try {
                lock.lock();
                mConnectedSSID = tmp;
                Log.i(TAG, "[SSID] Set=\"" + mConnectedSSID + "\"");
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Returns the cached SSID, or "" if nothing has been connected or the last supplicant state
     * was DISCONNECTED.
     */
    public String getWifiSSID() {
        Lock lock = mConnectedSSIDLock.readLock();
        try {
            lock.lock();
            return mConnectedSSID;
        } finally {
            lock.unlock();
        }
    }

    private void sendLocalBroadcast(Intent intent) {
        // LocalBroadcastManager delivers only to receivers registered with it in this app's
        // process.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    //
    // NetworkCallback
    //

    private RequestNetworkCallback mRequestNetworkCallback;

    /**
     * Binds the whole process to each network it is told is available; there is only one live
     * instance at a time, held in mRequestNetworkCallback.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    class RequestNetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Log.v(TAG, "onAvailable(" + network + ")");

            // If the process is already bound to this network, it is not bound again and mNetwork
            // is left as it is.
            Network defaultNetwork = ConnectivityManager.getProcessDefaultNetwork();
            if (defaultNetwork != null && defaultNetwork.equals(network)) {
                // Already set default network.
            } else {
                // setProcessDefaultNetwork routes all of the process's new sockets over this
                // network; mNetwork follows only when the call reports success.
                if (ConnectivityManager.setProcessDefaultNetwork(network)) {
                    mNetwork = network;
                    Log.d(TAG, "Success setProcessDefaultNetwork(" + network + ")");
                } else {
                    Log.w(TAG, "Fail setProcessDefaultNetwork(" + network + ")");
                }
            }
        }

        @Override
        public void onLost(Network network) {
            // Only logs: the process binding and mNetwork stay as they were until another network
            // becomes available or the P2P path clears the binding.
            Log.v(TAG, "onLost(" + network + ")");
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            Log.v(TAG, "onCapabilitiesChanged(" + network + ", " + networkCapabilities + ")");
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
            Log.v(TAG, "onLinkPropertiesChanged(" + network + ", " + linkProperties + ")");
        }
    }
}
