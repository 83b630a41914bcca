/*
 * Checks connectivity and asks the system for a Wi-Fi network with a given capability.
 * isNetworkAvailable looks only at the active network, while requestIfNetwork first confirms that
 * some usable network exists and then files the request through the private requestNetwork, whose
 * outcome reaches the caller only through the supplied callback.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

@SuppressWarnings("unused")
public class NetworkUtil {
    private static final String TAG = NetworkUtil.class.getSimpleName();

    /**
     * ネットワーク状態のチェック
     *
     * @return true=使用可能, false=使用不可
     */
    public static boolean isNetworkAvailable(Context context) {
        // A missing ConnectivityManager or no active network both count as unavailable.
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager != null) {
            NetworkInfo mNetwork = mConnectivityManager.getActiveNetworkInfo();
            if (mNetwork != null && mNetwork.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 利用可能なネットワークがあれば切り替え
     *
     * @return true=使用可能, false=使用不可
     */
    public static boolean requestIfNetwork(Context context, int capability, ConnectivityManager.NetworkCallback callback) {
        // Below API 21 no request is made and false is returned.
        if (Build.VERSION.SDK_INT >= 21) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netWorkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            Log.d(TAG, "requestNetwork: NetworkInfo=" + netWorkInfo);

            // When Wi-Fi info is missing or unavailable, the first connected network of any type
            // is taken instead.
            if (netWorkInfo == null || !netWorkInfo.isAvailable()) {
                // 接続済みのネットワークを探す
                Network[] allNetworks = connectivityManager.getAllNetworks();
                for (Network network : allNetworks) {
                    NetworkInfo info = connectivityManager.getNetworkInfo(network);
                    Log.d(TAG, "getAllNetworks: NetworkInfo=" + info);
                    if (info != null && info.isConnected()) {
                        netWorkInfo = info;
                        break;
                    }
                }
            }

            // True means only that the request was filed; the network arrives later, if at all,
            // through the callback. The request still asks for Wi-Fi transport even when the
            // network found above is of another type.
            if (netWorkInfo != null && netWorkInfo.isAvailable()) {
                requestNetwork(context, capability, callback);
                return true;
            }
            Log.w(TAG, "NetworkInfo is null or not available" + netWorkInfo);
        }
        return false;
    }

    /**
     * ネットワークを切り替え
     */
    public static void requestNetwork(Context context, ConnectivityManager.NetworkCallback callback) {
        // Uses NET_CAPABILITY_NOT_RESTRICTED as the default capability.
        requestNetwork(context, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, callback);
    }

    /**
     * ネットワークを切り替え
     */
    private static void requestNetwork(Context context, int capability, ConnectivityManager.NetworkCallback callback) {
        if (Build.VERSION.SDK_INT >= 21) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
                Log.d(TAG, "Will requestNetwork(capability:" + capability + ")");
                // The request needs both the given capability and Wi-Fi transport, so only Wi-Fi
                // networks with that capability can satisfy it.
                requestBuilder.addCapability(capability);
                requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                NetworkRequest request = requestBuilder.build();
                connectivityManager.requestNetwork(request, callback);
            } catch (Exception e) {
                // Exceptions are printed and swallowed, so on failure the callback is never
                // invoked and callers cannot tell.
                e.printStackTrace();
            }
        }
    }
}
