/*
 * Takes the golf sensor from the splash screen through the device choice and pairing to the home
 * screen's alerts and remote button, and checks a phone without Bluetooth LE on a camera in web
 * mode. Screens are built one by one from the intents that next checks, with the home screen held
 * in an ActivityController so it can be stopped and brought back around pairing. NoBluetoothLeApp
 * prepares the static broadcast manager and the process list before App's own setup runs, and the
 * second test selects it through Config. Services the app starts are run through
 * GolfTestUtil.runServices, with the same map passed to each call.
 */
package jp.co.dradania.exilimconnectnext.ui;

import static jp.co.dradania.exilimconnectnext.golf.GolfTestUtil.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Process;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothTestApp;
import jp.co.dradania.exilimconnectnext.app.GolfTestRunner;
import jp.co.dradania.exilimconnectnext.ble.BleDevice;
import jp.co.dradania.exilimconnectnext.camera.CameraTestUtil;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.golf.GolfTestUtil;
import standin.ble.StandInCamera;
import standin.ble.StandInMtSensor;

/**
 * GOLF, from the launcher: the sensor is paired from the device choice (only sensors named CMT…
 * are listed), its status is alerted, and the remote button leads to the mode choice. Without
 * Bluetooth LE, a camera in its web mode and the look-in button open the plain look-in.
 */
@RunWith(GolfTestRunner.class)
@Config(application = BluetoothTestApp.class)
public class MTPairingTest {
    /**
     * A new folder for each test; the test without Bluetooth LE gives it to the connected camera.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** App on a phone without Bluetooth LE, in the process that App sets itself up in. */
    public static class NoBluetoothLeApp extends App {
        @Override
        public void onCreate() {
            // Clears the LocalBroadcastManager singleton, so the next getInstance builds one for
            // this application instead of reusing the one kept in the static field.
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            // Lists the current pid under that process name; this must be in place before
            // super.onCreate, which runs App's own setup.
            shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                    new ActivityManager.RunningAppProcessInfo("jp.co.dradania.exilimconnect", Process.myPid(), null)));
            super.onCreate();
        }
    }

    /**
     * Returns only the checked intent, not a built screen, so the caller builds the screen with
     * the controller and lifecycle it needs.
     */
    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void sensorIsPairedFromTheStartAndLeadsToTheModeChoice() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Terms, introduction and permissions are settled first, so the splash screen leads to the
        // main screen without their prompts.
        AppPreferences.setTermsOfUseAccepted(true, app);
        AppPreferences.setIntroductionAccepted(true, app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A sensor named CMT-01 and a camera named EX-ZR1 both power on, so the scan sees two
        // devices while the list must still hold one.
        StandInMtSensor sensor = new StandInMtSensor(GolfTestUtil.SENSOR, "CMT-01");
        sensor.powerOn();
        new StandInCamera("00:11:22:33:44:55", "EX-ZR1", "ssid", "pw").powerOn();
        Map<String, ServiceController<?>> services = new HashMap<>();

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 1100 ms of looper time lets the splash screen's delayed start of the main screen run.
        idle(1100);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, next(splash, MainActivity.class)).setup();
        MainActivity main = home.get();
        main.findViewById(R.id.button_pairing).performClick();
        // The home screen is paused and stopped as it would be behind the next screens, then
        // restarted and resumed once the connect screen is gone, so it can show the sensor's
        // alert.
        home.pause().stop();
        Activity choice = Robolectric.buildActivity(SelectToDeviceActivity.class, next(main, SelectToDeviceActivity.class)).setup().get();
        choice.findViewById(R.id.toMtButton).performClick();
        MTPairingActivity pairing = Robolectric.buildActivity(MTPairingActivity.class, next(choice, MTPairingActivity.class)).setup().get();
        // Services are run only once the scan has started.
        CameraTestUtil.await(app::isBleScanStarted);
        GolfTestUtil.runServices(app, services);
        ListView list = pairing.findViewById(R.id.camerasListView);
        CameraTestUtil.await(() -> list.getAdapter().getCount() > 0);
        // 500 ms more lets further scan results in, so the count of one shows the camera was left
        // out.
        idle(500);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);

        Intent toConnect = next(pairing, ConnectToMTViaBleActivity.class);
        // The chosen device travels as a parcelable BleDevice under SELECTED_BLE_DEVICE.
        assertEquals("CMT-01", ((BleDevice) toConnect.getParcelableExtra("SELECTED_BLE_DEVICE")).getDevice().getName());
        assertTrue(pairing.isFinishing());
        // The finishing pairing screen is paused by hand before services run again and the connect
        // screen is built.
        pairing.onPause();
        GolfTestUtil.runServices(app, services);
        ActivityController<ConnectToMTViaBleActivity> connect = Robolectric.buildActivity(ConnectToMTViaBleActivity.class, toConnect).setup();
        // Both must hold: the connect screen finishing alone does not show that the app already
        // listens to the sensor.
        CameraTestUtil.await(() -> connect.get().isFinishing() && GolfTestUtil.isListening(app, sensor));
        assertEquals(Collections.singletonList(GolfTestUtil.SENSOR), app.getMTBleAddressList());
        // back on the home screen
        connect.pause().stop().destroy();
        home.restart().resume();

        // notifyStatus returns true once the status has gone out; status 1 appears on the resumed
        // home screen as the overheat alert.
        assertTrue(sensor.notifyStatus(1));
        idle(10);
        assertEquals(app.getString(R.string.mt_over_heat_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // without a camera, the remote button goes through the camera connection to the mode choice
        main.findViewById(R.id.button_remote).performClick();
        Activity cameraConnect = Robolectric.buildActivity(MTCameraConnectActivity.class, next(main, MTCameraConnectActivity.class)).setup().get();
        // Only the start of the mode choice is checked; that screen is not built.
        next(cameraConnect, ChooseMtModeActivity.class);
    }

    @Test
    @Config(application = NoBluetoothLeApp.class)
    public void withoutBluetoothLeACameraInWebModeOpensTheLookIn() throws Exception {
        ConnectedStandInCamera camera = new ConnectedStandInCamera(mTemp.getRoot(), 1, AppMode.NONE, "web", "");
        try {
            AppPreferences.setTermsOfUseAccepted(true, camera.app);
            AppPreferences.setIntroductionAccepted(true, camera.app);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The main screen opens the look-in on its own, so the test waits until it has started
            // some screen before checking which.
            CameraTestUtil.await(() -> shadowOf(main).peekNextStartedActivity() != null);
            next(main, MultiViewActivity.class);
            // the look-in button, too, goes through the plain camera connection
            main.findViewById(R.id.button_look_in).performClick();
            next(main, CameraConnectActivity.class);
        } finally {
            // Closed in finally, so the camera is shut down even when an assertion fails.
            camera.close();
        }
    }
}
