/*
 * Runs the main screen on a start.Phone booted for each test: launch, press by label, run for some
 * milliseconds, and read the top screen or its text description. Static helpers build a returning
 * user's phone, a Wi-Fi camera found through the setting and a BLE pairing, and read icons and
 * texts; MainActivityCamerasTest calls them too. Instance wrappers keep the phone and cameras in
 * fields so tearDown shuts them all down. The tests cover a camera whose API version is rejected,
 * the job behind each button, the Wi-Fi progress and Wi-Fi switched off.
 */
package jp.co.dradania.exilimconnectnext.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.AnimationDrawable;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.ble.BleDevice;
import jp.co.dradania.exilimconnectnext.camera.CameraTestUtil;
import standin.ble.StandInCamera;
import standin.wifi.StandInWiFiCamera;
import start.Phone;
import start.WifiP2pService;

/**
 * The main screen: a camera that the app cannot support, and the jobs that its buttons open (the
 * cameras that it shows: MainActivityCamerasTest).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = WifiP2pService.class)
public class MainActivityTest {
    /** The SSID of the stand-in Wi-Fi camera's own network: its name. */
    static final String CAMERA_NAME = "STAND-IN EX100";

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Every camera made through the instance camera(phone), each stopped in tearDown.
     */
    private final List<StandInWiFiCamera> mCameras = new ArrayList<>();
    /**
     * Set by returningUser so tearDown shuts the phone down; stays null if a test never boots one.
     */
    private Phone mPhone;

    @After
    public void tearDown() {
        if (mPhone != null) {
            mPhone.shutdown();
        }
        for (StandInWiFiCamera camera : mCameras) {
            camera.stop();
        }
    }

    /** A phone whose user has accepted the terms, seen the introduction and allowed the permissions. */
    Phone returningUser(String ssid, boolean wifiOn) {
        return mPhone = returningUserPhone(ssid, wifiOn);
    }

    /**
     * Boots the phone on the given SSID with Wi-Fi on or off, then stores the acceptances and
     * grants the permissions before any screen is launched.
     */
    static Phone returningUserPhone(String ssid, boolean wifiOn) {
        Phone phone = Phone.boot(ssid, wifiOn, null);
        AppPreferences.setTermsOfUseAccepted(true, phone.getApp());
        AppPreferences.setIntroductionAccepted(true, phone.getApp());
        shadowOf(phone.getApp()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        return phone;
    }

    /** The stand-in Wi-Fi camera, waiting for the phone's request; the app finds it through the setting. */
    StandInWiFiCamera camera(Phone phone) throws Exception {
        // Kept so tearDown can stop it.
        StandInWiFiCamera camera = camera(phone, mTemp);
        mCameras.add(camera);
        return camera;
    }

    static StandInWiFiCamera camera(Phone phone, TemporaryFolder temp) throws Exception {
        // Each camera gets a folder of its own; REQUEST is also the mode that tests set again
        // after the phone has chosen one.
        StandInWiFiCamera camera = CameraTestUtil.cameraAtSetting(phone.getApp(), temp.newFolder(), 1);
        camera.setAppMode("REQUEST");
        return camera;
    }

    /** Pairs a camera as the pairing screens do, once it has been found by a scan. */
    static void pair(Phone phone, StandInCamera camera) {
        camera.powerOn();
        // 500 ms of looper time lets the scan see the powered camera before the app connects to
        // it.
        phone.run(500);
        ((App) phone.getApp()).connectToBleDevice(BleDevice.fromScanRecord(camera.getDevice(), new byte[0], -60), null, true);
        // At most 15 s of wall time, with the phone run 100 ms each round.
        long end = System.currentTimeMillis() + 15000;
        // Done when the camera is paired and the app holds an SSID for each paired address: with
        // two cameras, two of each.
        while (!camera.isPaired() || ((App) phone.getApp()).getSSIDList().size() < ((App) phone.getApp()).getBleAddressList().size()) {
            assertTrue("pairing timed out", System.currentTimeMillis() < end);
            phone.run(100);
        }
        // Runs the phone 1 s more after pairing before the caller looks at the screen.
        phone.run(1000);
    }

    /**
     * Looks the id up in the whole content view; for ids that repeat across rows, pass the row as
     * container.
     */
    static String icon(Phone phone, int id) {
        return icon(phone, android.R.id.content, id);
    }

    static String icon(Phone phone, int container, int id) {
        ImageView view = phone.top().findViewById(container).findViewById(id);
        // The drawable's resource entry name, from the resource id Robolectric records for a
        // drawable loaded from resources.
        return phone.getApp().getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    static String text(Phone phone, int id) {
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    @Test
    public void aCameraThatTheAppCannotSupportBlinksAndOpensNothing() throws Exception {
        Phone phone = returningUser(CAMERA_NAME, true);
        // API version 1.0.0 is one the app rejects, so it shows the can't-support message instead
        // of connecting.
        camera(phone).setApiVersion("1.0.0");
        phone.launch();
        phone.waitFor(phone.getApp().getString(R.string.can_t_support_this_camera));
        // Look in opens nothing here: the main screen stays on top and a dialog appears.
        phone.press("Look in camera");
        assertTrue(phone.top() instanceof MainActivity);
        phone.waitFor("[dialog]");
        phone.press("OK");
        // on the next return to the main screen its camera blinks
        phone.press("Settings");
        phone.press("back");
        phone.run(500);
        ImageView icon = phone.top().findViewById(R.id.connection_status_1).findViewById(R.id.image_camera);
        assertEquals("cant_support_camera_animation", icon(phone, R.id.connection_status_1, R.id.image_camera));
        // The icon is a running animation drawable, not a still image.
        assertTrue(((AnimationDrawable) icon.getDrawable()).isRunning());
    }

    @Test
    public void buttonsOpenTheirJobs() throws Exception {
        Phone phone = returningUser(CAMERA_NAME, true);
        StandInWiFiCamera camera = camera(phone);
        phone.launch();
        phone.run(2000);

        // Remote capture goes through the connection screen to live view, which it asks of the
        // camera with app_mode LIVEVIEW.
        phone.press("Remote capture");
        assertTrue(phone.top() instanceof CameraConnectActivity);
        phone.waitFor(RemoteCaptureActivity.class.getSimpleName());
        assertEquals("LIVEVIEW", camera.lastRequest("setAppMode").optString("app_mode"));
        camera.setAppMode("REQUEST");   // the camera waits again once the phone has left
        phone.press("back");
        phone.run(2000);
        assertTrue(phone.screen(), phone.top() instanceof MainActivity);

        // Look in does the same with WEBSERVER and lands in the multi view.
        phone.press("Look in camera");
        assertTrue(phone.top() instanceof CameraConnectActivity);
        phone.waitFor(MultiViewActivity.class.getSimpleName());
        assertEquals("WEBSERVER", camera.lastRequest("setAppMode").optString("app_mode"));
        camera.setAppMode("REQUEST");
        // Up to three backs, stopping as soon as the main screen is on top.
        for (int i = 0; i < 3 && !(phone.top() instanceof MainActivity); i++) {
            phone.press("back");
        }

        // Each row pairs a button's label with text the screen must show after it: a screen's
        // class name, a message about a missing app, or [dialog].
        String[][] jobs = {
                { "Pairing", PairingActivity.class.getSimpleName() },
                { "Settings", SettingActivity.class.getSimpleName() },
                { "Album", phone.getApp().getString(R.string.exilim_album_app_needed) },
                { "SCENE", phone.getApp().getString(R.string.scene_app_needed) },
                { "Wi-Fi Direct", "[dialog]" },
        };
        for (String[] job : jobs) {
            phone.press(job[0]);
            assertTrue(job[0] + ": " + phone.screen(), phone.screen().contains(job[1]));
            // Dialogs close with Cancel and screens with back, and the main screen must be on top
            // again.
            phone.press(phone.screen().contains("[dialog]") ? "Cancel" : "back");
            assertTrue(job[0] + ": " + phone.screen(), phone.top() instanceof MainActivity);
        }
    }

    @Test
    public void theClosedWiFiProgressLeavesNothingForBackToUndo() {
        Phone phone = returningUser("home", true);
        phone.launch();
        phone.run(2000);
        phone.press("Look in camera");
        // The Wi-Fi button opens the Wi-Fi progress, which back then closes.
        phone.press("buttonWiFi");
        phone.press("back");
        // on the home network the app waits for its camera, which doesn't answer: the progress gives way to the alert
        phone.run(16000);
        assertTrue(phone.screen(), phone.top() instanceof CameraConnectActivity && phone.screen().contains("[dialog]"));
        // Android's Back pops this stack before it leaves a screen (Robolectric's Back just finishes it)
        assertEquals(0, phone.top().getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void withWifiOffTheCameraButtonsLeadToTheWifiSettings() {
        Phone phone = returningUser(null, false);
        phone.launch();
        phone.run(2000);
        phone.press("Look in camera");
        // With Wi-Fi off, Look in offers the Wi-Fi settings; pressing that leaves the settings
        // action in the screen description.
        phone.press(phone.getApp().getString(R.string.to_wi_fi_settings));
        assertTrue(phone.screen(), phone.screen().contains(Settings.ACTION_WIFI_SETTINGS));
    }
}
