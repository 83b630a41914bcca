/*
 * Drives the capture screen that joins the camera's live view and the golf sensor, in one-shot
 * mode from the mode choice and in real-time mode started directly. Before each test the sensor is
 * paired calibrated and a camera is connected in live-view mode; after it, the camera manager is
 * cleaned up and the camera stopped. The one-shot test follows a swing from the sensor to the
 * camera's shutter and to the files written to the export folder. The real-time test sets two
 * fields by hand and follows them to the full screen and back, checking the box and the switch
 * mode on each screen.
 */
package jp.co.dradania.exilimconnectnext.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothTestApp;
import jp.co.dradania.exilimconnectnext.app.GolfTestRunner;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.CameraTestUtil;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.golf.GolfTestUtil;
import standin.ble.StandInMtSensor;
import standin.wifi.StandInWiFiCamera;

/**
 * GOLF: the camera's live view with the sensor, reached through the camera connection screen and
 * the mode choice: a one-shot swing is captured by the camera and exported; the full-screen
 * screen hands the sensor's state over and back.
 */
@RunWith(GolfTestRunner.class)
@Config(application = BluetoothTestApp.class)
public class MTRemoteCaptureActivityTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private App mApp;
    private StandInWiFiCamera mCamera;
    private StandInMtSensor mSensor;
    private CameraManager mManager;

    @Before
    public void setUp() throws Exception {
        mApp = (App) RuntimeEnvironment.getApplication();
        // Every media source the player gets reports 200 ms of length and prepares with no delay,
        // since MediaInfo takes the duration and then the preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Paired with true, the sensor is expected to be calibrated: the mode choice ends with
        // status 5.
        mSensor = GolfTestUtil.pairedSensor(mApp, true);
        // The camera is connected in live-view mode; its camera and manager are kept for the tests
        // and for tearDown.
        ConnectedStandInCamera connected = new ConnectedStandInCamera(mTemp.getRoot(), 1, AppMode.LIVEVIEW, "live", "");
        mCamera = connected.camera;
        mManager = connected.manager;
    }

    @After
    public void tearDown() {
        // The manager is cleaned up before the camera it talks to is stopped.
        mManager.cleanup();
        mCamera.stop();
    }

    private static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * A frame counts as shown once the image view holds a BitmapDrawable and the screen has set
     * mThroughRect; the normal and full screens are both checked this way.
     */
    private static void awaitLiveView(MTRemoteCaptureActivity activity) throws InterruptedException {
        CameraTestUtil.await(() -> ((ImageView) activity.findViewById(R.id.liveView)).getDrawable() instanceof BitmapDrawable
                && activity.mThroughRect != null);
    }

    @Test
    public void cameraConnectionLeadsToOneShotCaptureOfTheSwing() throws Exception {
        android.app.Activity connect = Robolectric.buildActivity(MTCameraConnectActivity.class,
                new Intent().putExtra("APP_MODE", AppMode.LIVEVIEW)).setup().get();
        ChooseMtModeActivity choice = next(connect, ChooseMtModeActivity.class);
        CameraTestUtil.await(() -> AppPreferences.getCalibrationStatus(mApp) == 5);
        choice.findViewById(R.id.oneShotModeButton).performClick();
        MTRemoteCaptureActivity capture = next(choice, MTRemoteCaptureActivity.class);
        // The one-shot button sets switch mode 2, in which the 3D box stays hidden.
        assertEquals(2, capture.mSwitchMode);
        awaitLiveView(capture);
        assertEquals(View.INVISIBLE, capture.findViewById(R.id.box3DTool).getVisibility());

        TextView status = capture.findViewById(R.id.mtStatusMessageTextView);
        // Polls until the sensor is in mode 2 and accepts a swing; swing is tried again while it
        // returns false.
        CameraTestUtil.await(() -> mSensor.getMode() == 2 && mSensor.swing());
        CameraTestUtil.await(() -> status.getText().toString().equals(mApp.getString(R.string.message_analysis_swing)));
        // The swing makes the app send a shutter request to the camera.
        CameraTestUtil.await(() -> mCamera.lastRequest("shutter") != null);
        File dir = new File((String) ReflectionHelpers.getStaticField(MTRemoteCaptureActivity.class, "DIR_PATH"));
        // Three files, prefixed mtn, swg and rel, share one stamp: characters 3 to 16 of the rel
        // file's name, the 14 after its prefix, so a name rel + S + .xml yields S for the other
        // two names.
        CameraTestUtil.await(() -> dir.list() != null && dir.list().length == 3);
        String stamp = dir.list((d, name) -> name.startsWith("rel"))[0].substring(3, 17);
        for (String name : new String[]{"mtn" + stamp + ".bvh", "swg" + stamp + ".xml", "rel" + stamp + ".xml"}) {
            // each file is listed once it is made, and written after
            File file = new File(dir, name);
            CameraTestUtil.await(() -> file.length() > 0);
        }
        // Both flags set and a length of 7448 show the swing data was inserted and its transfer
        // request succeeded.
        assertTrue(capture.mIsInsertedSwingData && capture.mIsSwingDataTransferRequestSucceed);
        assertEquals(7448, capture.mSwingDataLength);
        // the sensor measures again: the next address
        CameraTestUtil.await(() -> status.getText().toString().equals(mApp.getString(R.string.calibration_address)));
    }

    @Test
    public void realTimeStateGoesToFullScreenAndBack() throws Exception {
        // Starts the capture screen directly in mode 1 with the camera's address and FIRST set,
        // skipping the connection screens.
        Intent intent = new Intent(mApp, MTRemoteCaptureActivity.class).putExtra("SWITCH_MODE", (byte) 1)
                .putExtra("ADDRESS", mManager.getCameraAddressInfo()).putExtra("FIRST", true);
        MTRemoteCaptureActivity capture = Robolectric.buildActivity(MTRemoteCaptureActivity.class, intent).setup().get();
        awaitLiveView(capture);
        CameraTestUtil.await(() -> mSensor.getMode() == 1 && capture.findViewById(R.id.fullScreenButton).isEnabled());
        assertEquals(View.VISIBLE, capture.findViewById(R.id.box3DTool).getVisibility());
        // Set by hand so the test can check that they are carried over: the request time to the
        // full screen, the length back again.
        capture.mSwingDataTransferReqTime = 1700000000123L;
        capture.mSwingDataLength = 7448;

        capture.findViewById(R.id.fullScreenButton).performClick();
        MTFullScreenRemoteCaptureActivity full = next(capture, MTFullScreenRemoteCaptureActivity.class);
        assertEquals(1, full.mSwitchMode);
        assertEquals(Long.valueOf(1700000000123L), full.mSwingDataTransferReqTime);
        // The full screen holds its own camera manager, whose live view is awaited next.
        assertNotNull(full.mCameraManager);
        awaitLiveView(full);
        assertEquals(View.VISIBLE, full.findViewById(R.id.box3DTool).getVisibility());

        full.findViewById(R.id.fullScreenButton).performClick();
        MTRemoteCaptureActivity back = next(full, MTRemoteCaptureActivity.class);
        assertEquals(7448, back.mSwingDataLength);
        assertEquals(1, back.mSwitchMode);
    }
}
