/*
 * Checks that NetworkStateCheckerService broadcasts whether Wi-Fi, or a Wi-Fi Direct group, is
 * connected: once when started and again on each change. The test collects the EXTRA_IS_CONNECTED
 * flag of each broadcast. It switches the network in the shadow ConnectivityManager and waits
 * through await for the matching broadcast before the next switch. The expected flags are true,
 * false, true.
 */
package jp.co.dradania.exilimconnectnext.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkStateCheckerServiceTest {

    @Test
    public void reportsTheWifiOrWifiDirectStateAtStartAndOnChange() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<Boolean> states = new CopyOnWriteArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent.getBooleanExtra(NetworkStateCheckerService.EXTRA_IS_CONNECTED, false));
            }
        }, new IntentFilter(NetworkStateCheckerService.ACTION_NETWORK_STATE_CHANGED));
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // Wi-Fi is the active network when the service starts, so its first broadcast says
        // connected.
        ServiceController<NetworkStateCheckerService> service = Robolectric.buildService(NetworkStateCheckerService.class).create().startCommand(0, 1);
        await(states, 1);
        // Mobile becomes the active network, so the next broadcast says not connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        await(states, 2);
        // a Wi-Fi Direct group formed counts as Wi-Fi
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED));
        await(states, 3);
        // The service is destroyed before the final check, so no further broadcast can be added to
        // the list.
        service.destroy();
        assertEquals(List.of(true, false, true), states);
    }

    private static void await(List<Boolean> states, int n) throws InterruptedException {
        // Idles the main looper 50 ms at a time and sleeps 20 ms, until n states have arrived or
        // 200 turns have passed. It does not fail on timeout, so a missing broadcast shows up only
        // in the final assertEquals.
        for (int i = 0; states.size() < n && i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
