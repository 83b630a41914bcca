/*
 * Checks App's camera jobs over BluetoothLeClient against mCamera, which answers as the paired
 * camera. The cases are mutual wake-up and the Wi-Fi switch, geotags matched to capture times, a
 * shared album made from a name the camera sends, a pairing reset, and a camera that goes off and
 * comes back. Each test pairs through BluetoothTestApp.pair and drives the camera or App. It then
 * polls broadcasts, camera counters or App state with CameraTestUtil.await, or runs the main
 * looper through Robolectric's shadows.
 */
package jp.co.dradania.exilimconnectnext.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jp.co.dradania.exilimconnectnext.ble.CameraGattAttributes;
import jp.co.dradania.exilimconnectnext.camera.CameraTestUtil;
import jp.co.dradania.exilimconnectnext.scene.SceneAlbumApi;
import standin.ble.StandInCamera;
import standin.scene.SceneAlbumProvider;

/** The paired camera's Bluetooth jobs, through BluetoothLeClient as App joins it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BluetoothTestApp.class)
public class BluetoothLeClientTest {
    private static final String CAMERA = "00:11:22:33:44:55";
    private final App mApp = (App) RuntimeEnvironment.getApplication();
    /**
     * The SSID given here is the network the tests later put into the Wi-Fi scan.
     */
    private final StandInCamera mCamera = new StandInCamera(CAMERA, "EX-ZR1", "EXZR1-ssid", "secret");

    private WifiManager wifi() {
        // Robolectric's WifiManager, whose saved networks the reset test inspects.
        return (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void theCameraAndThePhoneWakeEachOther() throws Exception {
        // Listening starts before pairing, so the first scan's broadcast is counted.
        List<Intent> switched = CameraTestUtil.listen(mApp, WiFiSwitchManager.ACTION_WIFI_AP_SCANNED);
        BluetoothTestApp.pair(mApp, mCamera);
        BluetoothTestApp.showInWiFiScan(mApp, "EXZR1-ssid");
        assertEquals(1, switched.size());

        // The home screen wakes the camera's Wi-Fi; the camera, once awake, asks the phone to join it.
        mCamera.setOnWakeRequest(() -> {
            // Only the first wake request makes the camera ask for a connection; the phone's
            // answering wake, the second, does not start another round.
            if (mCamera.getWakeRequests() == 1) {
                mCamera.requestConnection();
            }
        });
        // Passes 0 as the second argument, as every wake call in these tests does.
        mApp.wakeupBleDevice(CAMERA, 0);
        // The phone answers with a wake-up of its own, keeps awake and switches to the camera's Wi-Fi.
        CameraTestUtil.await(() -> mCamera.getWakeRequests() == 2 && ShadowPowerManager.getLatestWakeLock() != null
                && ShadowPowerManager.getLatestWakeLock().isHeld());
        // By now the camera has had two wake requests, the app's and the phone's answer, and the
        // latest wake lock is held; this second scan must switch to the camera.
        BluetoothTestApp.showInWiFiScan(mApp, "EXZR1-ssid");
        assertEquals(2, switched.size());
        assertEquals("EXZR1-ssid", switched.get(1).getStringExtra(WiFiSwitchManager.EXTRA_SSID));
        // An error extra of 0 marks the switch as successful; -1 would mean the extra was missing.
        assertEquals(0, switched.get(1).getIntExtra(WiFiSwitchManager.EXTRA_ERROR, -1));
    }

    @Test
    public void theCapturedImagesGetTheCurrentLocation() throws Exception {
        LocationManager locationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        // Location is enabled on the shadow before the updater is started.
        shadowOf(locationManager).setLocationEnabled(true);
        BluetoothTestApp.pair(mApp, mCamera);
        // Geotags turned on in the settings, which start the location updates.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean(AppPreferences.KEY_EMBED_GEOTAG, true).commit();
        mApp.getLocationUpdater().start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.68);
        fix.setLongitude(139.76);
        fix.setTime(System.currentTimeMillis());
        // Delivers this location to the listeners registered by start.
        shadowOf(locationManager).simulateLocation(fix);

        assertTrue(mCamera.notifyCaptureTime(1_700_000_000L));
        // The lookup is polled until the capture time sent above has a stored location.
        CameraTestUtil.await(() -> mApp.getGeoTagMgr().getLocationWithImageCaptureTime(1_700_000_000L) != null);
        Location tag = mApp.getGeoTagMgr().getLocationWithImageCaptureTime(1_700_000_000L);
        // The stored location is the one simulated above, matched to the nearest 1e-9 degree.
        assertEquals(35.68, tag.getLatitude(), 1e-9);
        assertEquals(139.76, tag.getLongitude(), 1e-9);
    }

    /** On a phone set to Arabic, whose numbers have their own digits, the capture time is still found. */
    @Test
    public void theCaptureTimeIsFoundOnAPhoneInArabic() {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("ar"));
        try {
            mApp.getGeoTagMgr().insert(1_700_000_000L, new Location(LocationManager.GPS_PROVIDER));
            // The lookup with the same number must find the entry inserted under the Arabic
            // locale.
            assertNotNull(mApp.getGeoTagMgr().getLocationWithImageCaptureTime(1_700_000_000L));
        } finally {
            // Restores the default locale so later tests run under the one they started with.
            Locale.setDefault(before);
        }
    }

    @Test
    public void oneTimeShareMakesASharedSceneAlbumAndWritesItsUrlBack() throws Exception {
        // Registers SceneAlbumProvider under its authority for the album calls below.
        Robolectric.setupContentProvider(SceneAlbumProvider.class, SceneAlbumProvider.AUTHORITY);
        BluetoothTestApp.pair(mApp, mCamera);

        assertTrue(mCamera.sendAlbumName("07", "Trip to the sea"));
        // -1 means no album yet; the wait ends once one has been made for the name.
        CameraTestUtil.await(() -> mApp.getSceneAlbumIdForOneTimeShare() != -1L);
        SceneAlbumApi.Album album = mApp.getSceneAlbumApi().getAlbum(mApp.getSceneAlbumIdForOneTimeShare());
        assertEquals("Trip to the sea", album.name);
        assertEquals(SceneAlbumApi.ALBUM_TYPE_OPEN_SHARE, album.type);
        // The URL written back starts with the "07" sent with the name, followed by the album's
        // webAlbumUrl.
        CameraTestUtil.await(() -> mCamera.getAlbumUrl().equals("07" + album.webAlbumUrl));
    }

    /** As the settings screen resets the pairing, once confirmed. */
    @Test
    public void resetPairingForgetsTheCameraAndItsWiFi() throws Exception {
        // Geotags, location, a saved Wi-Fi entry and running updates are all set up so that the
        // reset has each of them to undo.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean(AppPreferences.KEY_EMBED_GEOTAG, true).commit();
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        BluetoothTestApp.pair(mApp, mCamera);
        BluetoothTestApp.showInWiFiScan(mApp, "EXZR1-ssid");
        mApp.getLocationUpdater().start();
        List<Intent> deleted = CameraTestUtil.listen(mApp, BluetoothLeClient.ACTION_DELETE_PERIPHERAL_INFO);

        mApp.unpairWithCamera(CAMERA);
        // Runs the main-thread work queued by unpairWithCamera before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, deleted.size());
        assertFalse(mApp.hasPairingCamera());
        assertTrue(mApp.getBleAddressList().isEmpty());
        assertEquals(BluetoothLeClient.ConnectionState.NOT_PAIRING, mApp.getConnectionState(CAMERA));
        // No saved network may still name the camera's SSID.
        for (WifiConfiguration config : wifi().getConfiguredNetworks()) {
            assertFalse(config.SSID.contains("EXZR1-ssid"));
        }
        assertFalse(mApp.getLocationUpdater().isLocationEnable());
    }

    @Test
    public void aCameraSwitchedOffIsNotFoundAndCannotBeWokenUntilItIsBack() throws Exception {
        List<Intent> errors = CameraTestUtil.listen(mApp, BluetoothLeClient.ACTION_ERROR);
        BluetoothTestApp.pair(mApp, mCamera);
        mCamera.powerOff();
        // With the camera off, the app reports DEVICE_OFF.
        CameraTestUtil.await(() -> mApp.getConnectionState(CAMERA) == BluetoothLeClient.ConnectionState.DEVICE_OFF);
        // The app looks for it (a scan of 3 s) and does not find it.
        Thread.sleep(600);
        // Advances the main looper's clock 3.1 s, just past the 3 s scan, so the scan ends without
        // finding the camera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        mApp.wakeupBleDevice(CAMERA, 0);
        CameraTestUtil.await(() -> !errors.isEmpty());
        // The wake fails as ACTION_ERROR with the Wi-Fi connection service UUID, and the camera
        // receives no wake request.
        assertEquals(UUID.fromString(CameraGattAttributes.SERVICE_WIFI_CONNECTION),
                errors.get(0).getSerializableExtra(BluetoothLeClient.EXTRA_CHARACTERISTIC_UUID));
        assertEquals(0, mCamera.getWakeRequests());

        // Switched on again, the next scan finds it and it is connected as a paired camera.
        mCamera.powerOn();
        // The wait also needs the capture-time notification turned on again, not only CONNECTED,
        // before the next wake.
        CameraTestUtil.await(() -> mApp.getConnectionState(CAMERA) == BluetoothLeClient.ConnectionState.CONNECTED
                && mCamera.isNotificationEnabled(CameraGattAttributes.NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME));
        mApp.wakeupBleDevice(CAMERA, 0);
        // The same call now reaches the camera: exactly one wake request.
        CameraTestUtil.await(() -> mCamera.getWakeRequests() == 1);
    }
}
