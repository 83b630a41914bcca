/*
 * Exercises WiFiUtil.connectAp against Robolectric's shadow WifiManager. A saved home network with
 * priority 7 is added first. Connecting to the camera AP must save it with its SSID and key quoted
 * and with priority 8, one above home's. It must then be enabled with the others disabled. A
 * CONNECTED network-state broadcast then makes WiFiUtil enable the network again without disabling
 * the rest, and a failing addNetwork makes connectAp return a non-zero code.
 */
package jp.co.dradania.exilimconnectnext.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WiFiUtilTest {

    @Test
    public void connectApSelectsTheCameraApThenReenablesTheOthersOrReturnsAnErrorCode() {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        // Plain-text SSIDs are stored in double quotes, the WifiConfiguration convention the
        // lookup below also uses.
        home.SSID = "\"home\"";
        home.priority = 7;
        wifiManager.addNetwork(home);

        assertEquals(0, new WiFiUtil(wifiManager).connectAp("aa:bb:cc:dd:ee:ff", "EXZR1-ssid", "secret", WiFiUtil.SECURITY_WPA, context));
        WifiConfiguration camera = null;
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            if (config.SSID.equals("\"EXZR1-ssid\"")) camera = config;
        }
        assertEquals("\"secret\"", camera.preSharedKey);
        assertEquals(8, camera.priority);
        // The last enable call targets the camera's network id; a true second value means the
        // others were disabled with it.
        assertEquals(camera.networkId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
        assertTrue(shadowOf(wifiManager).getLastEnabledNetwork().second);

        // Once connected, the other saved APs are enabled again (without disabling the rest).
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        // The broadcast reaches WiFiUtil's receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // False is the disable-others flag of the enable call made after the connection.
        assertFalse(shadowOf(wifiManager).getLastEnabledNetwork().second);

        shadowOf(wifiManager).setAddNetworkFailure();
        // With addNetwork failing, any non-zero code passes; this call passes a null BSSID.
        assertNotEquals(0, new WiFiUtil(wifiManager).connectAp(null, "other", "pw", WiFiUtil.SECURITY_WPA, context));
    }
}
