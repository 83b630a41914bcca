package jp.co.dradania.exilimconnectnext.golf.view.activity;

import static jp.co.dradania.exilimconnectnext.golf.GolfTestUtil.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothTestApp;
import jp.co.dradania.exilimconnectnext.app.GolfTestRunner;
import jp.co.dradania.exilimconnectnext.ble.mt.MTDecoder;
import jp.co.dradania.exilimconnectnext.ble.mt.WaistAngleData;
import jp.co.dradania.exilimconnectnext.camera.CameraTestUtil;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.exilim_analyzer.ExilimAnaLyzerLauncher;
import jp.co.dradania.exilimconnectnext.golf.GolfTestUtil;
import jp.co.dradania.exilimconnectnext.ui.CalibrationInfomationActivity;
import jp.co.dradania.exilimconnectnext.ui.ChooseMtModeActivity;
import jp.co.dradania.exilimconnectnext.ui.MTCameraConnectActivity;
import jp.co.dradania.exilimconnectnext.ui.MTMultiViewActivity;
import jp.co.dradania.exilimconnectnext.ui.MainActivity;
import standin.ble.StandInMtSensor;
import standin.wifi.StandInWiFiCamera;

/**
 * GOLF: measuring without a camera. The sensor detects the address and the swing, hands over its
 * waist points and swing data; the screen stores them, builds the BVH and the swing parameters,
 * exports mtn/swg/rel files and shows the result pages.
 */
@RunWith(GolfTestRunner.class)
@Config(application = BluetoothTestApp.class)
public class MTMeasureActivityTest {
    /**
     * Each action and extra faked below is this prefix plus a name, the form in which
     * BluetoothLeClient's broadcasts reach the screen.
     */
    private static final String BLE_CLIENT_PREFIX = "jp.co.dradania.exilimconnect.app.BluetoothLeClient.";
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    private App mApp;
    private final List<DataSource> mSounds = new ArrayList<>();
    private File mDir;

    /**
     * The machine's zone, saved by afternoon and set back by clock.
     */
    private static TimeZone sTimeZone;

    /** The phone's clock shows an afternoon hour (15, or 16 once the hour turns); the machine's zone is back after the class. */
    @BeforeClass
    public static void afternoon() {
        sTimeZone = TimeZone.getDefault();
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset in hours is ((15 - hour + 36) % 24) - 12, which stays between -12 and 11; the
        // +36 keeps the dividend positive, so % never goes negative. UTC hour 10: 41 % 24 = 17,
        // minus 12 is +5, and 10 + 5 = 15. UTC hour 20: 31 % 24 = 7, minus 12 is -5, so 15 again.
        // If the UTC hour turns before a test reads the clock, the local hour is 16.
        TimeZone.setDefault(new SimpleTimeZone(((15 - hour + 36) % 24 - 12) * 3600000, "afternoon"));
    }

    @AfterClass
    public static void clock() {
        TimeZone.setDefault(sTimeZone);
    }

    @Before
    public void setUp() {
        mApp = (App) RuntimeEnvironment.getApplication();
        // Each data source the screen prepares is counted in mSounds; each reports a 200 ms length
        // and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            mSounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(200, 0);
        });
        // The export directory comes from the screen's static DIR_PATH, read by reflection.
        mDir = new File((String) ReflectionHelpers.getStaticField(MTMeasureActivity.class, "DIR_PATH"));
        AppPreferences.setMeasureSelectedDisplay(mApp, 1);
        // Files left by an earlier test are removed, so the counts of mtn and swg files start at
        // zero; listFiles gives null when the directory does not exist, and the loop condition
        // covers that.
        File[] old = mDir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // A missing view gives an empty string, so an await on a text keeps polling instead of
        // throwing.
        return view != null ? view.getText().toString() : "";
    }

    private String file(String prefix, String stamp, String extension) throws Exception {
        return new String(Files.readAllBytes(new File(mDir, prefix + stamp + extension).toPath()), StandardCharsets.UTF_8);
    }

    private static long value(String xml, String tag) {
        // Only the first element with that tag and a digits-only body counts; the whole XML
        // becomes the failure message.
        Matcher m = Pattern.compile("<" + tag + ">(\\d+)</" + tag + ">").matcher(xml);
        assertTrue(xml, m.find());
        return Long.parseLong(m.group(1));
    }

    /** The measured swing: files named after the transfer request, their contents, the result page. */
    private String swingAndCheckExport(StandInMtSensor sensor, Activity measure, String handedness) throws Exception {
        // sensor.swing is polled until it returns true; the top rotation reading -45 marks the
        // result as shown.
        CameraTestUtil.await(sensor::swing);
        CameraTestUtil.await(() -> text(measure, R.id.text_view_top_rotation).equals("-45"));
        // Two sounds have been prepared by the time the result shows.
        assertEquals(2, mSounds.size());
        String[] names = mDir.list((d, name) -> name.startsWith("mtn"));
        assertEquals(1, names.length);
        // The BVH name carries a 14-digit stamp, and the swg and rel files are looked up with the
        // same stamp, which ties the three files to one transfer.
        Matcher bvh = Pattern.compile("mtn(\\d{14})\\.bvh").matcher(names[0]);
        assertTrue(bvh.matches());
        String stamp = bvh.group(1);
        assertTrue(file("mtn", stamp, ".bvh").startsWith("HIERARCHY\nROOT Waist"));
        String sync = file("swg", stamp, ".xml");
        assertTrue(sync, sync.contains("<bvhFileName>mtn" + stamp + ".bvh</bvhFileName>"));
        // the swing points in order; the top after a second still and a second back (200 Hz frames)
        long previous = -1;
        // Starting from -1 lets the first point be zero; each later point must be strictly greater
        // than the one before it.
        for (String point : new String[]{"bvhOffsetTimeUs", "addressTimeUs", "topTimeUs", "downTimeUs", "impactTimeUs", "followTimeUs"}) {
            assertTrue(sync, value(sync, point) > previous);
            previous = value(sync, point);
        }
        // The 5000 µs tolerance is one frame at 200 Hz (1 s / 200).
        assertEquals(1995000, value(sync, "topTimeUs"), 5000);
        String rel = file("rel", stamp, ".xml");
        // The rel file names the other two files by their full paths in mDir.
        assertTrue(rel, rel.contains("<bvhFilePath>" + new File(mDir, "mtn" + stamp + ".bvh") + "</bvhFilePath>"));
        assertTrue(rel, rel.contains("<swgFilePath>" + new File(mDir, "swg" + stamp + ".xml") + "</swgFilePath>"));
        assertTrue(rel, rel.contains("<Handedness>" + handedness + "</Handedness>"));
        return rel;
    }

    @Test
    public void oneShotWithoutCameraMeasuresExportsAndShowsTheSwing() throws Exception {
        StandInMtSensor sensor = GolfTestUtil.pairedSensor(mApp, true);
        ChooseMtModeActivity choice = Robolectric.buildActivity(ChooseMtModeActivity.class).setup().get();
        // The choice screen's calibration status has to reach 5 before the one-shot button is
        // pressed.
        CameraTestUtil.await(() -> AppPreferences.getCalibrationStatus(mApp) == 5);
        choice.findViewById(R.id.oneShotModeButton).performClick();
        Intent intent = shadowOf(choice).getNextStartedActivity();
        assertEquals(MTMeasureActivity.class.getName(), intent.getComponent().getClassName());
        // The SWITCH_MODE byte 7 passed to the measure screen is the mode the sensor reports
        // afterwards, which is awaited below.
        assertEquals(7, intent.getByteExtra("SWITCH_MODE", (byte) 0));

        Activity measure = Robolectric.buildActivity(MTMeasureActivity.class, intent).setup().get();
        CameraTestUtil.await(() -> sensor.getMode() == 7);
        String rel = swingAndCheckExport(sensor, measure, "righty");
        // With no settings changed, the rel file carries male, 40 and the tag non.
        assertTrue(rel, rel.contains("<Gender>male</Gender>") && rel.contains("<Age>40</Age>") && rel.contains("<Tag>non</Tag>"));
        // The date ends with the local hour, which is 15 or 16 because of the zone set in
        // afternoon.
        assertTrue(text(measure, R.id.text_view_date_time), text(measure, R.id.text_view_date_time).matches("\\d{4}\\.\\d\\d\\.\\d\\d 1[56]:\\d\\d"));
        // One shot restarts measuring; the next swing, turned further and faster, shows on every page: the rhythm page too
        measure.findViewById(R.id.buttonOneShot).performClick();
        // The sensor's mode going back to 0 shows that measuring restarted before the second swing
        // of -60 and 200.
        CameraTestUtil.await(() -> sensor.getMode() == 0);
        CameraTestUtil.await(() -> sensor.swing(-60, 200));
        CameraTestUtil.await(() -> text(measure, R.id.text_view_top_rotation).equals("-60"));
        String[] syncs = mDir.list((d, name) -> name.startsWith("swg"));
        // Every name is "swg" plus a fixed-length stamp, so sorted order is stamp order and index
        // 1 is the second swing; substring(3, 17) cuts out the 14 digits after "swg".
        Arrays.sort(syncs);
        String sync = file("swg", syncs[1].substring(3, 17), ".xml");
        ((TabLayout) measure.findViewById(R.id.tab_layout)).getTabAt(3).select();
        // The looper has to run after the tab is selected before the rhythm text is read.
        idle(10);
        // The rhythm text is (impact - top) in µs divided by 1e6, with two decimals: a gap of
        // 350000 µs shows as "0.35".
        assertEquals(new DecimalFormat("0.00").format((value(sync, "impactTimeUs") - value(sync, "topTimeUs")) / 1e6),
                text(measure, R.id.text_view_swing_rhythm_top_front));

        // the analyzer app, once installed, opens from its button
        Intent analyzer = ReflectionHelpers.callStaticMethod(ExilimAnaLyzerLauncher.class, "getLaunchIntent");
        // A ResolveInfo registered for the launcher's intent lets the package manager find the
        // analyzer, as if it were installed.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "jp.co.dradania.exilimanalyzerforgolf";
        app.activityInfo.name = "Viewer";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(analyzer, app);
        measure.findViewById(R.id.buttonAnalyzer).performClick();
        // The started activity carries the same data as the launcher's intent.
        assertEquals(analyzer.getData(), shadowOf(measure).getNextStartedActivity().getData());
    }

    @Test
    public void lookInTurnsTheCameraToItsWebModeForTheMtLookIn() throws Exception {
        GolfTestUtil.pairedSensor(mApp, true);
        StandInWiFiCamera camera = CameraTestUtil.cameraAtSetting(mApp, mTemp.getRoot(), 1);
        camera.setAppMode("REQUEST");
        Activity measure = Robolectric.buildActivity(MTMeasureActivity.class, new Intent().putExtra("SWITCH_MODE", (byte) 7)).setup().get();
        measure.findViewById(R.id.buttonLookIn).performClick();
        Intent intent = shadowOf(measure).getNextStartedActivity();
        assertEquals(MTCameraConnectActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(AppMode.WEBSERVER, intent.getSerializableExtra(MTCameraConnectActivity.EXTRA_APP_MODE));

        Activity connect = Robolectric.buildActivity(MTCameraConnectActivity.class, intent).setup().get();
        // The connect screen starts its next activity only after talking to the camera, so the
        // test waits for that start.
        CameraTestUtil.await(() -> shadowOf(connect).peekNextStartedActivity() != null);
        assertEquals(MTMultiViewActivity.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
        assertEquals("WEBSERVER", camera.lastRequest("setAppMode").optString("app_mode"));
        // No @After covers these, so the manager made by the connect screen is cleaned up first,
        // then the camera is stopped.
        mApp.firstCameraManager().cleanup();
        camera.stop();
    }

    @Test
    public void menuSettingsReachTheSensorAndCalibrationRestarts() throws Exception {
        StandInMtSensor sensor = GolfTestUtil.pairedSensor(mApp, true);
        ActivityController<MTMeasureActivity> controller = Robolectric.buildActivity(MTMeasureActivity.class,
                new Intent().putExtra("SWITCH_MODE", (byte) 7)).setup();
        MTMeasureActivity measure = controller.get();
        CameraTestUtil.await(() -> sensor.getMode() == 7);

        assertTrue(shadowOf(measure).clickMenuItem(R.id.setting));
        Intent settings = shadowOf(measure).getNextStartedActivity();
        assertEquals(MTMeasureSettingActivity.class.getName(), settings.getComponent().getClassName());
        // Pausing and stopping stands for the settings screen covering this one; the preferences
        // change while it is hidden, and the OK result followed by restart and resume has to bring
        // left-handedness to the sensor and put it back in mode 7.
        controller.pause().stop();
        assertFalse(measure.isFinishing());
        AppPreferences.setLefty(true, mApp);
        AppPreferences.setMeasureSelectTag(mApp, "range");
        shadowOf(measure).receiveResult(settings, Activity.RESULT_OK, null);
        controller.restart().resume();
        CameraTestUtil.await(() -> sensor.isLeftHanded() && sensor.getMode() == 7);
        // The export after the settings change names the lefty and the range tag.
        String rel = swingAndCheckExport(sensor, measure, "lefty");
        assertTrue(rel, rel.contains("<Tag>range</Tag>"));

        assertTrue(shadowOf(measure).clickMenuItem(R.id.calibration));
        Intent calibration = shadowOf(measure).getNextStartedActivity();
        assertEquals(CalibrationInfomationActivity.class.getName(), calibration.getComponent().getClassName());
        // Opening calibration sets the stored calibration status to 4, below the 5 that the choice
        // screen waited for.
        assertEquals(4, AppPreferences.getCalibrationStatus(mApp));
    }

    @Test
    public void uncalibratedSensorLeavesAndIncompleteSwingDataIsRejected() throws Exception {
        GolfTestUtil.pairedSensor(mApp, false);
        // Without calibration the measure screen finishes itself; the test waits for isFinishing.
        ActivityController<MTMeasureActivity> refused = Robolectric.buildActivity(MTMeasureActivity.class, new Intent().putExtra("SWITCH_MODE", (byte) 7)).setup();
        CameraTestUtil.await(refused.get()::isFinishing);
        refused.pause().stop().destroy();   // as Android ends a finishing screen

        // chunks as BluetoothLeClient hands them on: 40 of the 60 announced bytes arrive
        Activity measure = Robolectric.buildActivity(MTMeasureActivity.class, new Intent().putExtra("SWITCH_MODE", (byte) 7)).setup().get();
        // Broadcasts are sent synchronously, so the receivers have run before the next line.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(mApp);
        // A single waist point, flagged as both a point and the last one.
        broadcasts.sendBroadcastSync(new Intent(BLE_CLIENT_PREFIX + "DID_RECEIVE_WAIST_ANGLE_POINT_DATA")
                .putExtra(BLE_CLIENT_PREFIX + "WAIST_ANGLE", new WaistAngleData(4, 30, 90, 0)).putExtra(BLE_CLIENT_PREFIX + "WAIST_ANGLE_FLAG", (byte) (MTDecoder.FLAG_POINT | MTDecoder.FLAG_LAST)));
        // The first chunk announces 60 bytes through FLAG_HAS_LENGTH, and the second is flagged
        // last, so only 40 bytes arrive.
        broadcasts.sendBroadcastSync(new Intent(BLE_CLIENT_PREFIX + "DID_RECEIVE_SWING_DATA").putExtra(BLE_CLIENT_PREFIX + "SWING_DATA", new byte[20])
                .putExtra(BLE_CLIENT_PREFIX + "SWING_DATA_FLAG", MTDecoder.FLAG_HAS_LENGTH).putExtra(BLE_CLIENT_PREFIX + "EXTRA_SWING_DATA_LENGTH", 60));
        broadcasts.sendBroadcastSync(new Intent(BLE_CLIENT_PREFIX + "DID_RECEIVE_SWING_DATA").putExtra(BLE_CLIENT_PREFIX + "SWING_DATA", new byte[20])
                .putExtra(BLE_CLIENT_PREFIX + "SWING_DATA_FLAG", MTDecoder.FLAG_LAST));
        // The short swing data ends in an alert with the invalid-length message.
        CameraTestUtil.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(mApp.getString(R.string.swing_data_was_invalid_data_length),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Nothing was exported; list() is only called once exists() shows the directory is there.
        assertFalse(mDir.exists() && mDir.list().length > 0);
        // the sensor answers the transfer request that the waist data started with a swing of its own, whose export is
        // refused too: its alert comes before the next step's
        CameraTestUtil.await(() -> ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog
                && mApp.getString(R.string.swing_data_was_invalid_data_length).equals(shadowOf((AlertDialog) dialog).getMessage().toString())).count() == 2);

        // a refused transfer request is an error that returns to the top
        broadcasts.sendBroadcastSync(new Intent(BLE_CLIENT_PREFIX + "DID_RECEIVE_MT_GOLF_CONTROL_POINT")
                .putExtra(BLE_CLIENT_PREFIX + "REQUEST_COMMAND_ID", (byte) 4).putExtra(BLE_CLIENT_PREFIX + "RESPONSE_VALUE", 2));
        // Running the looper lets the error alert appear.
        idle(10);
        assertEquals(mApp.getString(R.string.error_occurred), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Confirming the alert is what sends the screen back to MainActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(MainActivity.class.getName(), shadowOf(measure).getNextStartedActivity().getComponent().getClassName());
    }
}
