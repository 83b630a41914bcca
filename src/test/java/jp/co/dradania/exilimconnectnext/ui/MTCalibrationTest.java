/*
 * Walks the golf sensor through its calibration screens and checks where each step leads and which
 * calibration bits the sensor and the stored status end up with. The helper next takes the intent
 * a screen started, checks its class and builds that screen, so each test follows the flow one
 * screen at a time as the app hands over. Time moves in two ways: idle runs the main looper for a
 * number of milliseconds, and CameraTestUtil.await waits until a condition holds. The App read in
 * setUp is the one the sensor is paired with and whose preferences the assertions read.
 */
package jp.co.dradania.exilimconnectnext.ui;

import static jp.co.dradania.exilimconnectnext.golf.GolfTestUtil.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothTestApp;
import jp.co.dradania.exilimconnectnext.app.GolfTestRunner;
import jp.co.dradania.exilimconnectnext.camera.CameraTestUtil;
import jp.co.dradania.exilimconnectnext.golf.GolfTestUtil;
import jp.co.dradania.exilimconnectnext.golf.view.activity.MTMeasureActivity;
import standin.ble.StandInMtSensor;

/**
 * GOLF: the mode choice checks the sensor's calibration; the calibration screens calibrate it step
 * by step (geomagnetism, then the sensor) and lead to the real-time view; failures and timeouts
 * offer a retry.
 */
@RunWith(GolfTestRunner.class)
@Config(application = BluetoothTestApp.class)
public class MTCalibrationTest {
    /**
     * The application under test, read again before each test; the sensor is paired with it and
     * the calibration status checks read its preferences.
     */
    private App mApp;

    @Before
    public void setUp() {
        mApp = (App) RuntimeEnvironment.getApplication();
    }

    /**
     * Pops the next intent that from's shadow recorded, fails if it targets another class, and
     * builds that screen through setup (create, start, resume), so the caller gets the screen as
     * shown; with nothing started the intent is null and the call throws.
     */
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * Text of the alert dialog shown most recently, which the failure and timeout cases compare
     * with string resources.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void uncalibratedSensorIsCalibratedThenItsWaistTurnsTheBox() throws Exception {
        // Paired with false, the sensor is expected to be uncalibrated: the choice screen then
        // stores status 0, which the next step waits for.
        StandInMtSensor sensor = GolfTestUtil.pairedSensor(mApp, false);
        ChooseMtModeActivity choice = Robolectric.buildActivity(ChooseMtModeActivity.class).setup().get();
        CameraTestUtil.await(() -> AppPreferences.getCalibrationStatus(mApp) == 0);
        // With status 0 the real-time button does not open the live view but the calibration
        // information screen first.
        choice.findViewById(R.id.realTimeModeButton).performClick();

        CalibrationInfomationActivity info = next(choice, CalibrationInfomationActivity.class);
        // The information screen goes on by itself after about 2 s; idling the looper for 2000 ms
        // runs that delayed step.
        idle(2000);
        GeomagnetismCalibrationActivity geomagnetism = next(info, GeomagnetismCalibrationActivity.class);
        CameraTestUtil.await(geomagnetism::isFinishing);
        // Bits are 4 after the geomagnetism step and 5 after the sensor step, and the same 5 is
        // then stored as the app's calibration status.
        assertEquals(4, sensor.getCalibrationBits());
        Calibration1Activity calibration = next(geomagnetism, Calibration1Activity.class);
        CameraTestUtil.await(calibration::isFinishing);
        assertEquals(5, sensor.getCalibrationBits());
        assertEquals(5, AppPreferences.getCalibrationStatus(mApp));

        // With calibration done, the sensor is switched to mode 1, the real-time mode, before any
        // pose reaches the screen.
        MTRemoteCaptureActivity live = next(calibration, MTRemoteCaptureActivity.class);
        CameraTestUtil.await(() -> sensor.getMode() == 1);
        // Pose 30, -20, 5 must show up within 300 ms of looper time as the box's next rotation
        // about X, Y and Z, each within 0.01.
        sensor.setPose(30, -20, 5);
        idle(300);
        // The box view is a private field of the 3D tool, so reflection reads it and then its
        // pending rotations.
        Object box = ReflectionHelpers.getField(live.findViewById(R.id.box3DTool), "boxView");
        assertEquals(30f, (float) ReflectionHelpers.getField(box, "newRotationX"), 0.01f);
        assertEquals(-20f, (float) ReflectionHelpers.getField(box, "newRotationY"), 0.01f);
        assertEquals(5f, (float) ReflectionHelpers.getField(box, "newRotationZ"), 0.01f);
        assertEquals(android.view.View.VISIBLE, live.findViewById(R.id.box3DTool).getVisibility());
    }

    @Test
    public void failedOrSilentCalibrationOffersARetry() throws Exception {
        StandInMtSensor sensor = GolfTestUtil.pairedSensor(mApp, false);
        // A moving sensor makes the geomagnetism step fail with status 1, which the error dialog
        // shows, and leaves the bits at 0.
        sensor.setMoving(true);
        Activity geomagnetism = Robolectric.buildActivity(GeomagnetismCalibrationActivity.class).setup().get();
        CameraTestUtil.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(mApp.getString(R.string.mt_calibration_error_status, 1), dialogMessage());
        assertEquals(0, sensor.getCalibrationBits());
        // The positive button retries: the failed screen finishes and starts a new geomagnetism
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(geomagnetism.isFinishing());
        Activity retry = next(geomagnetism, GeomagnetismCalibrationActivity.class);

        // the sensor gets nothing while the main looper stands still: the screen gives up after 12 s
        ShadowAlertDialog.reset();
        Thread.sleep(12500);
        // 12.5 s of sleep passes the 12 s limit by half a second; idling 10 ms then lets the
        // looper run, so the timeout alert gets shown.
        idle(10);
        assertEquals(mApp.getString(R.string.mt_calibration_error_timeout), dialogMessage());
        // The negative button gives up: the retry screen starts the main screen and the sensor
        // ends in mode 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        Intent top = shadowOf(retry).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), top.getComponent().getClassName());
        assertEquals(0, sensor.getMode());
    }

    @Test
    public void calibrationStatusBitsPickTheNextStep() {
        // Each pair is a stored calibration status and the screen the information screen must open
        // for it: 1 needs the geomagnetism step, 4 only the sensor step, and 5 goes straight to
        // measuring.
        Object[][] routes = {{1, GeomagnetismCalibrationActivity.class}, {4, Calibration1Activity.class},
                {5, MTMeasureActivity.class}};
        for (Object[] route : routes) {
            AppPreferences.setCalibrationStatus((Integer) route[0], mApp);
            Activity info = Robolectric.buildActivity(CalibrationInfomationActivity.class,
                    new Intent().putExtra("SWITCH_MODE", (byte) 2)).setup().get();
            idle(2000);
            Intent intent = shadowOf(info).getNextStartedActivity();
            // The status is the assertion's message, so a failure names the route that went wrong.
            assertEquals(String.valueOf(route[0]), ((Class<?>) route[1]).getName(), intent.getComponent().getClassName());
        }

        // paused and resumed within the 2 s, the screen still goes on only once
        ActivityController<CalibrationInfomationActivity> info = Robolectric.buildActivity(CalibrationInfomationActivity.class,
                new Intent().putExtra("SWITCH_MODE", (byte) 2)).setup();
        // Paused 1 s into the wait, resumed, then 2 s more: a step scheduled again on resume would
        // fire a second time within that span.
        idle(1000);
        info.pause().resume();
        idle(2000);
        List<String> started = new ArrayList<>();
        // Drains every started intent, so a duplicate start shows up as a second entry in the
        // list.
        for (Intent intent; (intent = shadowOf(info.get()).getNextStartedActivity()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        assertEquals(1, Collections.frequency(started, MTMeasureActivity.class.getName()));
    }
}
