package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Android's Wi-Fi Direct service for a phone under Robolectric (whose shadow leaves peer discovery
 * out): discovery finds the devices around (none unless a stand-in says it is there, with
 * around()) and says so as Android does, with WIFI_P2P_PEERS_CHANGED_ACTION and the peer list.
 * Connecting to one of them forms a group with it as the group owner on this machine (127.0.0.1)
 * and tells the apps with WIFI_P2P_CONNECTION_CHANGED_ACTION. Use with
 * @Config(shadows = WifiP2pService.class).
 */
@Implements(WifiP2pManager.class)
public class WifiP2pService extends ShadowWifiP2pManager {
    private static final int P2P_NET_ID = 7;
    private static final List<WifiP2pDevice> sAround = new ArrayList<>();

    /** A Wi-Fi Direct device (a camera) around the phone, with its name and address. */
    public static void around(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.primaryDeviceType = "4-0050F204-1";  // WPS category 4: camera
        device.status = WifiP2pDevice.AVAILABLE;
        sAround.add(device);
    }

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        sAround.clear();
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (listener != null) {
                listener.onSuccess();
            }
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        });
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        WifiP2pDeviceList peers = new WifiP2pDeviceList(new ArrayList<>(sAround));
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(peers));
    }

    @Override
    @Implementation
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        WifiP2pDevice peer = null;
        for (WifiP2pDevice device : sAround) {
            peer = device.deviceAddress.equals(config.deviceAddress) ? device : peer;
        }
        final WifiP2pDevice owner = peer;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (owner == null) {
                listener.onFailure(WifiP2pManager.ERROR);
                return;
            }
            listener.onSuccess();
            owner.status = WifiP2pDevice.CONNECTED;
            WifiP2pInfo info = new WifiP2pInfo();
            info.groupFormed = true;
            info.groupOwnerAddress = InetAddress.getLoopbackAddress();
            setConnectionInfo(channel, info);
            NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, true);
            ReflectionHelpers.setField(network, "mTypeName", "WIFI_P2P");
            // the group is a connected Wi-Fi network that reaches the peer
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network group = ShadowNetwork.newInstance(P2P_NET_ID);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P);
            shadowOf(cm).addNetwork(group, network);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P, network);
            shadowOf(cm).setNetworkCapabilities(group, capabilities);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                    .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        });
    }
}
