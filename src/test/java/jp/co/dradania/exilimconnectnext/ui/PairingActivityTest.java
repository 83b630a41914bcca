package jp.co.dradania.exilimconnectnext.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.BluetoothTestApp;
import jp.co.dradania.exilimconnectnext.app.WiFiSwitchManager;
import jp.co.dradania.exilimconnectnext.ble.BleScanService;
import jp.co.dradania.exilimconnectnext.ble.CameraGattAttributes;
import jp.co.dradania.exilimconnectnext.camera.CameraTestUtil;
import standin.ble.StandInCamera;
import standin.ble.StandInMtSensor;
import standin.wifi.StandInWiFiCamera;

/** Pairing a camera: the scan list, the camera to replace, the connection and the Wi-Fi switch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BluetoothTestApp.class)
public class PairingActivityTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    /**
     * The application object, typed as App, that is shared by every screen and service in the
     * test; pairing state is read from it.
     */
    private final App mApp = (App) RuntimeEnvironment.getApplication();

    /** Opens the pairing screen; its scan starts 1.5 s later, in BleScanService (which Robolectric does not start). */
    private PairingActivity scan() throws InterruptedException {
        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class).setup().get();
        // A one-element array lets the lambda store the intent it found, which it could not do
        // with a local variable.
        Intent[] start = new Intent[1];
        // getNextStartedService removes each intent it returns, so the loop passes over other
        // started services until BleScanService's intent comes up.
        CameraTestUtil.await(() -> (start[0] = shadowOf(mApp).getNextStartedService()) != null
                && start[0].getComponent().getClassName().equals(BleScanService.class.getName()));
        Robolectric.buildService(BleScanService.class, start[0]).create().startCommand(0, 1);
        return pairing;
    }

    private static ListView list(PairingActivity pairing) throws InterruptedException {
        ListView list = pairing.findViewById(R.id.camerasListView);
        // Waits for the first scan result, since the scan runs on its own schedule.
        CameraTestUtil.await(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    private ConnectToCameraViaBleActivity connect(Activity pairing) {
        // Choosing a camera finishes the pairing screen, and its next started activity is the
        // connection screen, which is built from that intent.
        assertTrue(pairing.isFinishing());
        return Robolectric.buildActivity(ConnectToCameraViaBleActivity.class, shadowOf(pairing).getNextStartedActivity()).setup().get();
    }

    /** Waits for the notification chain that the camera's connection started to end, so that none of it reaches a later test. */
    private static void awaitNotifications(StandInCamera camera) throws InterruptedException {
        CameraTestUtil.await(() -> camera.isNotificationEnabled(CameraGattAttributes.NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME));
        // Runs what is still posted on the main looper, so nothing of this camera is left over for
        // the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pairsTheChosenCameraAndSwitchesTheWiFiToIt() throws Exception {
        // A sensor is powered on beside the camera; the list count of 1 below shows that it is not
        // offered.
        new StandInMtSensor("00:11:22:33:44:66", "CMT-01").powerOn();
        StandInCamera camera = new StandInCamera("00:11:22:33:44:55", "EX-ZR1", "EXZR1-ssid", "secret");
        camera.powerOn();
        PairingActivity pairing = scan();
        ListView list = list(pairing);
        assertEquals(1, list.getAdapter().getCount());
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.bleDeviceNameTextview);
        // The camera advertised as EX-ZR1 is listed as ZR1.
        assertEquals("ZR1", name.getText().toString());

        list.performItemClick(null, 0, 0);
        ConnectToCameraViaBleActivity connect = connect(pairing);
        // Listening starts before the Wi-Fi scan is shown, so the broadcast that follows is
        // captured.
        List<Intent> switched = CameraTestUtil.listen(mApp, WiFiSwitchManager.ACTION_WIFI_AP_SCANNED);
        // The connection runs on its own, so the test waits until the app holds a pairing camera.
        CameraTestUtil.await(mApp::hasPairingCamera);
        assertTrue(camera.isPaired());
        assertEquals(Arrays.asList("ZR1"), mApp.getBleDisplayNameList());
        assertEquals(connect.getString(R.string.bluetooth_connection_successful),
                ((TextView) connect.findViewById(R.id.paringTitleTextView)).getText().toString());

        // Once the camera's SSID appears in a Wi-Fi scan, the app switches to it: one broadcast, a
        // network added and that network enabled.
        BluetoothTestApp.showInWiFiScan(mApp, "EXZR1-ssid");
        assertEquals(1, switched.size());
        assertEquals(connect.getString(R.string.connecting_title),
                ((TextView) connect.findViewById(R.id.paringTitleTextView)).getText().toString());
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        // WifiConfiguration keeps an SSID in double quotes, hence the quoted form.
        assertEquals("\"EXZR1-ssid\"", joined.SSID);
        assertEquals(joined.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        // On the camera's Wi-Fi the app finds the camera, and the pairing is complete.
        StandInWiFiCamera wifiCamera = CameraTestUtil.cameraAtSetting(mApp, mTemp.getRoot(), 1);
        // Marks the app as resuming and reports a connected network, which makes it look for the
        // camera on Wi-Fi.
        mApp.willResume();
        mApp.sendBroadcast(new Intent(App.ACTION_NETWORK_STATE_CHANGED).putExtra(App.EXTRA_IS_CONNECTED, true));
        CameraTestUtil.await(() -> connect.getString(R.string.pairing_completed).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // under the name that the camera tells
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("STAND-IN EX100"));
        // Stops the Wi-Fi camera before the notification wait.
        wifiCamera.stop();
        awaitNotifications(camera);
    }

    @Test
    public void onTheCamerasWiFiAlreadyThePairingCompletesThere() throws Exception {
        // the phone on the camera's network, where the app has found the camera
        StandInWiFiCamera wifiCamera = CameraTestUtil.cameraAtSetting(mApp, mTemp.getRoot(), 1);
        // A WifiInfo on the camera's SSID plus a COMPLETED supplicant state put the phone on the
        // camera's network before pairing starts.
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("EXZR1-ssid");
        shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(joined);
        mApp.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
        mApp.willResume();
        mApp.sendBroadcast(new Intent(App.ACTION_NETWORK_STATE_CHANGED).putExtra(App.EXTRA_IS_CONNECTED, true));
        // The camera is found before the scan, so the pairing completes with no Wi-Fi switch.
        CameraTestUtil.await(() -> !mApp.isCameraListEmpty());

        StandInCamera camera = new StandInCamera("00:11:22:33:44:88", "EX-ZR1", "EXZR1-ssid", "secret");
        camera.powerOn();
        PairingActivity pairing = scan();
        list(pairing).performItemClick(null, 0, 0);
        ConnectToCameraViaBleActivity connect = connect(pairing);
        // The completion dialog comes straight after connecting, without the switching steps of
        // the first test.
        CameraTestUtil.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && connect.getString(R.string.pairing_completed).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("STAND-IN EX100"));
        wifiCamera.stop();
        awaitNotifications(camera);
    }

    @Test
    public void withTwoPairedCamerasTheNewOneReplacesTheOnePicked() throws Exception {
        // Two cameras paired beforehand fill the app's list, so picking the third leads to the
        // replacement picker below.
        BluetoothTestApp.pair(mApp, new StandInCamera("00:11:22:33:44:01", "EX-ZR1", "EXZR1-ssid", "one"));
        BluetoothTestApp.pair(mApp, new StandInCamera("00:11:22:33:44:02", "EX-ZR2", "EXZR2-ssid", "two"));
        StandInCamera camera = new StandInCamera("00:11:22:33:44:03", "TR-M1", "TRM1-ssid", "three");
        camera.powerOn();
        PairingActivity pairing = scan();
        ListView list = list(pairing);
        assertEquals(1, list.getAdapter().getCount());   // the paired ones are not offered

        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) pairing.getFragmentManager().findFragmentByTag("SelectPairingCameraFragment");
        ListView paired = picker.getDialog().findViewById(R.id.camerasListView);
        // The picker lists the paired cameras in the app's display-name order, so the index found
        // here selects ZR1 in it.
        int zr1 = mApp.getBleDisplayNameList().indexOf("ZR1");
        assertEquals("ZR1", paired.getAdapter().getItem(zr1));
        paired.performItemClick(null, zr1, 0);
        connect(pairing);
        // After the replacement the app still holds two addresses, and the new camera's address is
        // among them.
        CameraTestUtil.await(() -> mApp.getBleAddressList().size() == 2 && mApp.getBleAddressList().contains("00:11:22:33:44:03"));
        // Sets ignore the order of the names; TR-M1 keeps its full name, while EX-ZR2 shows as
        // ZR2.
        assertEquals(new HashSet<>(Arrays.asList("ZR2", "TR-M1")), new HashSet<>(mApp.getBleDisplayNameList()));
        awaitNotifications(camera);
    }

    @Test
    public void withBluetoothOffItAsksToTurnItOnAndClosesIfRefused() throws Exception {
        // With the adapter off, scan() still finds BleScanService started, and the screen then
        // asks for Bluetooth to be enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PairingActivity pairing = scan();
        CameraTestUtil.await(() -> shadowOf(pairing).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(pairing).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Refusing the request closes the screen.
        shadowOf(pairing).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(pairing.isFinishing());
    }
}
