package jp.co.dradania.exilimconnectnext.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.ConnectionStatusProvider;
import jp.co.dradania.exilimconnectnext.app.GeoTagProvider.GeoTagColumns;
import jp.co.dradania.exilimconnectnext.app.OperationHistoryProvider.OperationHistoryColumns;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraTestUtil;
import standin.ble.StandInCamera;
import standin.scene.SceneAlbumProvider;
import standin.wifi.StandInWiFiCamera;
import start.Phone;

/**
 * The settings screen, reached from the main screen: where each item leads, the geotag switch,
 * pairing reset with the status and history, the camera setup (password, auto transfer, clock), and
 * the reset of the settings.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingActivityTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private Phone mPhone;
    /**
     * Set only by the camera-setup tests; tearDown checks it for null.
     */
    private StandInWiFiCamera mCamera;

    @After
    public void tearDown() {
        mPhone.shutdown();
        if (mCamera != null) {
            mCamera.stop();
        }
    }

    /**
     * ssid goes straight to returningUserPhone. run(2000) lets the main screen settle before
     * Settings is pressed.
     */
    private Phone settings(String ssid) {
        mPhone = MainActivityTest.returningUserPhone(ssid, true);
        mPhone.launch();
        mPhone.run(2000);
        mPhone.press("Settings");
        return mPhone;
    }

    @Test
    public void itemsOpenTheirScreens() {
        Phone phone = settings(null);
        assertTrue(phone.screen(), phone.screen().contains("[About EXILIM Connect] | [Version 4.2.12]"));
        // Each pair is an item's label and text the screen must then contain. That text is an
        // activity's simple name or, for album sorting without the album app, the dialog's text.
        String[][] items = {
                { "Status and history", StatusActivity.class.getSimpleName() },
                { "Introduction", Introduction.class.getSimpleName() },
                { "How to use", OperationsGuideActivity.class.getSimpleName() },
                { "Terms of use", UsePolicyActivity.class.getSimpleName() },
                { "Privacy policy", PrivacyPolicyActivity.class.getSimpleName() },
                { "Open-source licences", LicenseInfoActivity.class.getSimpleName() },
                { "Camera settings", SetupCategoryCameraActivity.class.getSimpleName() },
                { "Sensor settings", SetupCategoryMTActivity.class.getSimpleName() },
                { "Golf lesson", "LessonActivity" },
                { "Stored locations", GeoTagListActivity.class.getSimpleName() },
                { "Files", MediaBrowserActivity.class.getSimpleName() },
                { "Album sorting", "Album app needed" },
        };
        for (String[] item : items) {
            phone.press(item[0]);
            assertTrue(item[0] + ": " + phone.screen(), phone.screen().contains(item[1]));
            // A dialog is left with Cancel and a screen with the back key. Either way, the
            // settings screen must be back on top.
            phone.press(phone.screen().contains("[dialog]") ? "Cancel" : "back");
            assertTrue(item[0] + ": " + phone.screen(), phone.top() instanceof SettingActivity);
        }
        // the introduction is browsed (Back, no Next), the accepted terms ask nothing
        phone.press("Introduction");
        // Opened from settings, the introduction shows no Next button and the terms show no Agree
        // button.
        assertFalse(phone.screen().contains("Next"));
        phone.press("Back");
        phone.press("Terms of use");
        assertFalse(phone.screen().contains("Agree"));
        phone.press("back");
        phone.press("Files");
        // The files screen opens on the "EXILIM Connect" folder.
        assertTrue(phone.top().getIntent().getStringExtra("PATH").endsWith("/EXILIM Connect"));
        // on a first start the folder is made before its list is read
        assertTrue(new File(phone.top().getIntent().getStringExtra("PATH")).isDirectory());
        // its Up arrow returns to the settings
        phone.press("up");
        assertTrue(phone.screen(), phone.top() instanceof SettingActivity);
        // with the album app on the phone, its albums to sort into
        SceneAlbumProvider.install(phone.getApp());
        // With the album provider installed, the same item opens the album settings instead of the
        // dialog.
        phone.press("Album sorting");
        assertTrue(phone.screen(), phone.top() instanceof AlbumSettingActivity);
    }

    @Test
    public void geotagSwitchPairingResetAndTheHistory() {
        mPhone = MainActivityTest.returningUserPhone(null, true);
        App app = (App) mPhone.getApp();
        // Paired before launch, so the geotag switch is turned on with a paired camera.
        MainActivityTest.pair(mPhone, new StandInCamera("00:11:22:33:44:01", "EX-CAM1", "CAM1-WIFI", "11111111"));
        mPhone.launch();
        mPhone.run(2000);
        mPhone.press("Settings");

        // on with a paired camera: the phone's location is taken for the geotags
        mPhone.press("Add location to images");
        assertTrue(mPhone.screen().contains("Add location to images / (on)"));
        assertTrue(AppPreferences.getEmbedGeoTag(app));
        // Builds a fresh GPS fix stamped with the current time. run(500) then lets it reach the
        // app's location updater.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.68);
        here.setLongitude(139.76);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        mPhone.run(500);
        assertTrue(app.getLocationUpdater().isLocationValid());

        // pairing reset: the camera is no longer paired, and no location is taken any more
        mPhone.press("Reset pairing");
        // Confirms the reset in its dialog.
        mPhone.press("Reset");
        assertTrue(app.getBleAddressList().isEmpty());
        // With no camera paired, the location updater no longer holds a valid fix.
        assertFalse(app.getLocationUpdater().isLocationValid());

        // the pairing is in the history, which can be deleted
        mPhone.press("Status and history");
        // The history is filled asynchronously, so the test waits for the pairing entry to appear.
        mPhone.waitFor("Paired");
        mPhone.press("Delete history");
        // Confirms the deletion. run(500) lets the list refresh before the test checks that the
        // entry is gone.
        mPhone.press("Delete");
        mPhone.run(500);
        assertFalse(mPhone.screen(), mPhone.screen().contains("Paired"));
    }

    /** The status follows the phone's Wi-Fi: once the phone has left its network, it shows none. */
    @Test
    public void theStatusShowsTheWiFiLeft() {
        Phone phone = settings("HOME-WIFI");
        // The phone leaves its network after settings has opened, so the status must follow the
        // change.
        phone.outOfRange("HOME-WIFI");
        phone.press("Status and history");
        // Waits for the status to show its Wi-Fi row, which must no longer name the old network.
        phone.waitFor("Wi-Fi");
        assertFalse(phone.screen(), phone.screen().contains("HOME-WIFI"));
    }

    /**
     * The camera's user starts remote capture on the camera and the app on its Wi-Fi opens it; then
     * the camera turns to its setup, and the phone's user leaves remote capture for the camera setup.
     */
    private void cameraSetup() {
        // In LIVEVIEW mode, launching the app opens remote capture for this camera.
        mCamera.setAppMode("LIVEVIEW");
        mPhone.launch();
        mPhone.waitFor(RemoteCaptureActivity.class.getSimpleName());
        // The camera moves to FREE mode, then back leaves remote capture.
        mCamera.setAppMode("FREE");
        mPhone.press("back");
        // the app is connected again, to the camera in its setup
        App app = (App) mPhone.getApp();
        // Polls for up to 15 s of wall time, running the phone 100 ms at a time. It stops when the
        // first camera manager exists, is connecting and sees the camera in FREE mode.
        long end = System.currentTimeMillis() + 15000;
        while (app.firstCameraManager() == null || !app.firstCameraManager().isConnecting() || !app.firstCameraManager().isAppModeFree()) {
            assertTrue("the camera's setup was not reached", System.currentTimeMillis() < end);
            mPhone.run(100);
        }
        mPhone.press("Settings");
        mPhone.press("Camera setup");
    }

    @Test
    public void cameraSetupChangesTheCameraPassword() throws Exception {
        // The phone's Wi-Fi is the camera's network, named by MainActivityTest.CAMERA_NAME.
        mPhone = MainActivityTest.returningUserPhone(MainActivityTest.CAMERA_NAME, true);
        mCamera = MainActivityTest.camera(mPhone, mTemp);
        cameraSetup();
        mPhone.press("Change Wi-Fi password");
        // A four-character password brings up a dialog instead of going to the camera. Only the
        // eight-character retry is sent, and the app then returns to the main screen.
        mPhone.type("setup_password_edit", "1234");
        mPhone.press("Done");
        mPhone.waitFor("[dialog]");
        mPhone.press("OK");
        mPhone.type("setup_password_edit", "12345678");
        mPhone.press("Done");
        mPhone.waitFor(MainActivity.class.getSimpleName());
        assertEquals("12345678", mCamera.lastRequest("setWiFiPassword").optString("password"));
    }

    @Test
    public void cameraSetupOfAPairedFrCameraSwitchesAutoTransferAndSetsTheClock() throws Exception {
        mPhone = MainActivityTest.returningUserPhone("FR100-WIFI", true);
        mCamera = MainActivityTest.camera(mPhone, mTemp);
        // An FR camera with auto transfer on, also paired over Bluetooth under the same Wi-Fi name
        // the phone is on.
        mCamera.setModel("FR", "FR100");
        mCamera.setAutoTransfer(true);
        MainActivityTest.pair(mPhone, new StandInCamera("00:11:22:33:44:02", "FR100", "FR100-WIFI", "22222222"));
        cameraSetup();
        // the switch shows the camera's setting and changes it
        mPhone.waitFor("Auto transfer / (on)");
        // Pressing the switch turns auto transfer off on the camera itself.
        mPhone.press("Auto transfer");
        CameraTestUtil.await(() -> !mCamera.isAutoTransfer());
        mPhone.press("Date and time");
        mPhone.press("Set the camera to this time");
        mPhone.waitFor(SetupCameraActivity.class.getSimpleName());
        // The camera's clock must be within 5 s of the phone's.
        assertEquals(System.currentTimeMillis(), mCamera.getDateTime().getTime(), 5000);
    }

    @Test
    public void theCameraSetupComesBackAfterItsProcessWasKilled() throws Exception {
        mPhone = MainActivityTest.returningUserPhone(null, true);
        Intent intent = new Intent(mPhone.getApp(), SetupCameraActivity.class).putExtra(SetupCameraActivity.EXTRA_ADDRESS,
                new CameraAddressInfo("EX100-CAMERA", "_remote-view._tcp", "127.0.0.1", 80, Map.of()));
        Bundle saved = new Bundle();
        // Built once only to capture its saved state.
        Robolectric.buildActivity(SetupCameraActivity.class, intent).setup().saveInstanceState(saved);
        // a new process: the screen's static fields start empty
        Field app = SetupCameraActivity.class.getDeclaredField("mApplicationContext");
        app.setAccessible(true);
        // A static field, so null is passed as the target. Clearing it mimics a fresh process in
        // which the saved state is restored.
        app.set(null, null);
        // The test passes if restoring from the saved state throws nothing.
        Robolectric.buildActivity(SetupCameraActivity.class, intent).setup(saved);
    }

    @Test
    public void theDateAndTimeClockTicksAgainAfterAPause() {
        mPhone = MainActivityTest.returningUserPhone(null, true);
        ActivityController<SetupDateTimeActivity> screen = Robolectric.buildActivity(SetupDateTimeActivity.class).setup();
        // Pause followed by resume is the case under test.
        screen.pause().resume();
        TextView clock = screen.get().findViewById(R.id.setup_datetime_value);
        // Cleared so that any new text can only come from a tick after the resume.
        clock.setText("");
        // Runs the main looper one DELAY forward, by which point a running clock has refilled the
        // text.
        ShadowLooper.idleMainLooper(SetupDateTimeActivity.DELAY, TimeUnit.MILLISECONDS);
        assertFalse(clock.getText().toString().isEmpty());
    }

    @Test
    public void resetSettingsForgetsTheChoices() {
        Phone phone = settings(null);
        phone.press("Add location to images");
        // Besides the geotag switch turned on above, a sleep time is written straight into the
        // default preferences.
        PreferenceManager.getDefaultSharedPreferences(phone.getApp()).edit().putString(AppPreferences.KEY_SLEEP_TIME, "3").commit();
        phone.press("Reset settings");
        // Confirms the reset. Both the switch and the written key must be gone afterwards.
        phone.press("OK");
        assertFalse(AppPreferences.getEmbedGeoTag(phone.getApp()));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(phone.getApp()).contains(AppPreferences.KEY_SLEEP_TIME));
    }

    /** The status, the history and the stored locations: a row's URI updates, deletes and reads that row alone. */
    @Test
    public void statusHistoryAndLocationRowUrisReachTheirRowOnly() {
        mPhone = MainActivityTest.returningUserPhone(null, true);
        ContentResolver resolver = mPhone.getApp().getContentResolver();
        // For each provider, the helper checks row URIs against its table, using the named column
        // for the update.
        CameraTestUtil.assertRowUrisReachTheirRowOnly(resolver, ConnectionStatusProvider.Columns.CONTENT_URI,
                ConnectionStatusProvider.Columns.TYPE);
        CameraTestUtil.assertRowUrisReachTheirRowOnly(resolver, OperationHistoryColumns.CONTENT_URI,
                OperationHistoryColumns.NUM_OF_IMAGES);
        CameraTestUtil.assertRowUrisReachTheirRowOnly(resolver, GeoTagColumns.CONTENT_URI, GeoTagColumns.LATITUDE);
    }
}
