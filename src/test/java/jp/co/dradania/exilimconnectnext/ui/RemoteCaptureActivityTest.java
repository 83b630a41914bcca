package jp.co.dradania.exilimconnectnext.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.CameraTestUtil;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.camera.params.ParamId;
import standin.wifi.StandInWiFiCamera;

/**
 * The remote-capture screen against the stand-in camera, reached as the home screen reaches it:
 * the app connects in LIVEVIEW mode and the screen opens with the camera's address.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteCaptureActivityTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private App mApp;
    private StandInWiFiCamera mCamera;
    private CameraManager mManager;
    /**
     * Controller of the activity currently open, plain or full screen. It is null once a test has
     * destroyed that activity itself.
     */
    private ActivityController<? extends RemoteCaptureActivity> mController;

    @Before
    public void setUp() throws Exception {
        ConnectedStandInCamera connected = new ConnectedStandInCamera(mTemp.getRoot(), 1, AppMode.LIVEVIEW, "live", "");
        mApp = connected.app;
        mCamera = connected.camera;
        mManager = connected.manager;
    }

    @After
    public void tearDown() {
        // Skipped when the test already ended the activity, so its lifecycle is not run a second
        // time.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        mManager.cleanup();
        mCamera.stop();
    }

    private RemoteCaptureActivity open(Intent intent) {
        // The intent's component decides which class Robolectric builds. This matters because the
        // plain and full-screen screens start each other through intents the app builds.
        boolean full = intent.getComponent().getClassName().equals(FullScreenRemoteCaptureActivity.class.getName());
        mController = full ? Robolectric.buildActivity(FullScreenRemoteCaptureActivity.class, intent).setup()
                : Robolectric.buildActivity(RemoteCaptureActivity.class, intent).setup();
        RemoteCaptureActivity activity = mController.get();
        // Both conditions are what the tests rely on: a decoded frame in the live view and a
        // shutter that can be pressed. Each reopening waits on them again.
        await(() -> ((ImageView) activity.findViewById(R.id.liveView)).getDrawable() instanceof BitmapDrawable
                && activity.findViewById(R.id.shutterButton).isEnabled());
        return activity;
    }

    private RemoteCaptureActivity openFirst() {
        Intent intent = new Intent(mApp, RemoteCaptureActivity.class);
        // Uses the address from the connected manager, as the home screen would, with FIRST set to
        // true. The settings and full-screen tests reopen with intents the app builds instead.
        intent.putExtra("ADDRESS", mManager.getCameraAddressInfo());
        intent.putExtra("FIRST", true);
        return open(intent);
    }

    /**
     * Turns an interrupt into a test failure, so the lambdas in the tests need no throws clause.
     */
    private static void await(BooleanSupplier condition) {
        try {
            CameraTestUtil.await(condition);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(RemoteCaptureActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void liveViewShowsTheCameraFramesAndTheShutterTakesAStill() {
        RemoteCaptureActivity activity = openFirst();
        assertEquals(320, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.liveView)).getDrawable()).getBitmap().getWidth());
        assertEquals(320f / 240f, activity.mThroughRect.width() / activity.mThroughRect.height(), 0.01f);

        activity.findViewById(R.id.shutterButton).performClick();
        await(() -> mCamera.lastRequest("shutter") != null);
        // Shooting sends action 1. The countdown test later expects action 0 for a cancel.
        assertEquals(1, mCamera.lastRequest("shutter").optInt("action"));
        // The camera reports the new image; its thumbnail becomes the latest-image button, after each shot.
        ImageView recent = activity.findViewById(R.id.recentButton);
        await(() -> recent.isEnabled() && recent.getDrawable() != null);
        // Kept for a comparison by reference: the second shot must put a new bitmap object into
        // the button.
        Bitmap first = ((BitmapDrawable) recent.getDrawable()).getBitmap();
        activity.findViewById(R.id.shutterButton).performClick();
        await(() -> ((BitmapDrawable) recent.getDrawable()).getBitmap() != first);
        assertTrue(new File(mTemp.getRoot(), "camera/CIMG0002.JPG").isFile());
    }

    @Test
    public void copyEachShotCopiesTheStillWithoutTheRecentButton() {
        // Set before opening, so the setting is already in place when the screen starts.
        AppPreferences.setAutoCopyAfterShutter(mApp, true);
        RemoteCaptureActivity activity = openFirst();
        activity.findViewById(R.id.shutterButton).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.last_image_saved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The still is fetched from the camera with getImage. The latest-image button stays
        // enabled but is not shown in this mode.
        assertNotNull(mCamera.lastRequest("getImage"));
        assertTrue(activity.findViewById(R.id.recentButton).isEnabled());
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.recentButton).getVisibility());
    }

    @Test
    public void golfGuidesFollowTheCameraSettings() {
        // Set on the camera before the screen opens, so the screen receives them while it
        // connects.
        mCamera.setGolfSetting(ParamId.GOLF_GUIDE, true);
        mCamera.setGolfSetting(ParamId.GOLF_LEFTY, true);
        RemoteCaptureActivity activity = openFirst();
        GuideView guide = activity.findViewById(R.id.guideView);
        // The guide view's flags are private and set asynchronously. The test waits on one flag,
        // then reads the others by reflection.
        await(() -> ReflectionHelpers.<Boolean>getField(guide, "mIsHumanFormGuideVisibility"));
        assertTrue(ReflectionHelpers.<Boolean>getField(guide, "mIsLineGuideVisibility"));
        assertTrue(ReflectionHelpers.<Boolean>getField(guide, "mIsLefty"));
        // Mirroring was not set on the camera, so it stays off.
        assertFalse(ReflectionHelpers.<Boolean>getField(guide, "mIsMirror"));
        // The guide setting also lands in the app's preferences, while trim stays off.
        assertTrue(AppPreferences.getGuide(mApp) && !AppPreferences.getTrim(mApp));
    }

    @Test
    public void movieStartsAndStops() {
        RemoteCaptureActivity activity = openFirst();
        // Switching to movie sends camMode with mode 1 and relabels the shutter.
        activity.findViewById(R.id.stillMovieSwitch).performClick();
        await(() -> text(activity, R.id.shutterButton).equals(activity.getString(R.string.remote_start_movie)));
        assertEquals(1, mCamera.lastRequest("camMode").optInt("mode"));

        activity.findViewById(R.id.shutterButton).performClick();
        await(() -> text(activity, R.id.shutterButton).equals(activity.getString(R.string.remote_stop_movie)));
        // The shutter alternates: the first press sends only startRecMovie, the next sends
        // endRecMovie.
        assertNotNull(mCamera.lastRequest("startRecMovie"));
        assertNull(mCamera.lastRequest("endRecMovie"));

        activity.findViewById(R.id.shutterButton).performClick();
        await(() -> text(activity, R.id.shutterButton).equals(activity.getString(R.string.remote_start_movie)));
        assertNotNull(mCamera.lastRequest("endRecMovie"));
    }

    @Test
    public void selfTimerCountsDownWhatTheCameraStarts() throws Exception {
        RemoteCaptureActivity activity = openFirst();
        Button timer = activity.findViewById(R.id.selfTimerButton);
        // One press selects the 2-second delay and sends it to the camera as the timer request.
        timer.performClick();
        await(() -> timer.getText().toString().equals(activity.getString(R.string.fmt_remote_self_timer, 2)));
        assertEquals(2, mCamera.lastRequest("timer").optInt("delay"));

        TextView countDown = activity.findViewById(R.id.countDownTextView);
        // The camera starts a 3-second countdown on its side, and the screen shows it and counts
        // it down on the main looper.
        mCamera.startShutter(3);
        await(() -> countDown.getVisibility() == View.VISIBLE);
        assertEquals("3", countDown.getText().toString());
        // Advancing the main looper by 1000 ms moves the display from 3 to 2. Another 2000 ms
        // reaches 0 and hides it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("2", countDown.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.GONE, countDown.getVisibility());

        // During a countdown the shutter cancels the shot.
        mCamera.startShutter(10);
        await(() -> countDown.getVisibility() == View.VISIBLE);
        // The shutter stays enabled during a countdown so that it can cancel the shot.
        assertTrue(activity.findViewById(R.id.shutterButton).isEnabled());
        activity.findViewById(R.id.shutterButton).performClick();
        await(() -> countDown.getVisibility() == View.GONE);
        assertEquals(0, mCamera.lastRequest("shutter").optInt("action"));
    }

    @Test
    public void settingsOpenForTheCameraAndComeBackToTheSameSession() {
        RemoteCaptureActivity activity = openFirst();
        // The settings menu item starts the live-view settings screen.
        shadowOf(activity).clickMenuItem(R.id.setting);
        Intent toSetting = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveViewSettingActivity.class.getName(), toSetting.getComponent().getClassName());
        // Destroying remote capture here must leave the connection up, because the settings screen
        // works on the same session.
        mController.pause().stop().destroy();
        mController = null;
        assertTrue(mManager.isConnected());

        LiveViewSettingActivity setting = Robolectric.buildActivity(LiveViewSettingActivity.class, toSetting).setup().get();
        // Program auto (not a burst mode): the burst settings are off, the copy switch is on.
        android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment)
                setting.getFragmentManager().findFragmentById(android.R.id.content);
        // In program auto the burst-shot limit is disabled and the copy-after-shutter switch is
        // enabled.
        assertFalse(fragment.findPreference("max_cs_shots").isEnabled());
        assertTrue(fragment.findPreference("auto_copy_after_shutter").isEnabled());
        // Back from settings starts remote capture again, with the same camera address, rather
        // than only finishing.
        setting.onBackPressed();
        Intent back = shadowOf(setting).getNextStartedActivity();
        assertEquals(mManager.getCameraAddressInfo(), back.getParcelableExtra("ADDRESS"));
        // open() waiting again for a frame and an enabled shutter shows that live view resumed on
        // the same session.
        open(back);
    }

    @Test
    public void fullScreenAndBackKeepTheSessionAndTheStates() {
        RemoteCaptureActivity normal = openFirst();
        // The full-screen button hands over to the full-screen class and finishes this one,
        // sending the shutter's state as SHUTTER.
        normal.findViewById(R.id.fullScreenButton).performClick();
        Intent toFull = shadowOf(normal).getNextStartedActivity();
        assertEquals(FullScreenRemoteCaptureActivity.class.getName(), toFull.getComponent().getClassName());
        assertTrue(normal.isFinishing());
        assertNotNull(toFull.getParcelableExtra("SHUTTER"));
        mController.pause().stop().destroy();
        // The hand-over ends live view but not the session.
        assertTrue(mManager.isConnected());
        // No disconnect request reached the camera during the hand-over.
        assertNull(mCamera.lastRequest("disconnect"));

        RemoteCaptureActivity full = open(toFull);
        // Only the shutter and the way back show over the full-screen live view.
        assertEquals(View.INVISIBLE, full.findViewById(R.id.selfTimerButton).getVisibility());
        assertEquals(View.VISIBLE, full.findViewById(R.id.fullScreenButton).getVisibility());
        full.findViewById(R.id.fullScreenButton).performClick();
        Intent back = shadowOf(full).getNextStartedActivity();
        assertEquals(RemoteCaptureActivity.class.getName(), back.getComponent().getClassName());
        // The default given here is true, and an absent extra would return it. A false result
        // therefore shows the screen put IS_MOVIE as false, meaning still mode.
        assertFalse(back.getBooleanExtra("IS_MOVIE", true));
        // The shutter state comes back enabled after the round trip.
        assertTrue(((UpdateState) back.getParcelableExtra("SHUTTER")).isEnabled());
        mController.pause().stop().destroy();
        assertTrue(mManager.isConnected());
        RemoteCaptureActivity again = open(back);
        // The reopened screen's mask and guides get the frame's area as the first one's did.
        await(() -> again.mThroughRect != null
                && again.mThroughRect.equals(ReflectionHelpers.getField(again.findViewById(R.id.maskView), "mThroughRect"))
                && again.mThroughRect.equals(ReflectionHelpers.getField(again.findViewById(R.id.guideView), "mThroughRect")));
    }

    @Test
    public void leavingTheScreenEndsLiveViewAndTheSession() {
        openFirst();
        // Pausing alone finishes the screen and sets off the end of live view and of the session.
        mController.pause();
        assertTrue(mController.get().isFinishing());
        await(() -> mCamera.lastRequest("disconnect") != null);
        assertNotNull(mCamera.lastRequest("endLive"));
        // The manager drops its remote-capture manager and reports no connection.
        assertNull(mManager.getRemoteCaptureManager());
        assertFalse(mManager.isConnected());
        // Stop and destroy are done here and mController is cleared, so tearDown does not repeat
        // them.
        mController.stop().destroy();
        mController = null;
    }

    @Test
    public void lookInAsksTheCameraForItsWebModeAndLeaves() {
        RemoteCaptureActivity activity = openFirst();
        // Look-in asks the camera for WEBSERVER app mode, then closes the screen.
        activity.findViewById(R.id.lookInButton).performClick();
        await(activity::isFinishing);
        assertEquals("WEBSERVER", mCamera.lastRequest("setAppMode").optString("app_mode"));
        mController.pause().stop().destroy();
        mController = null;
        // The disconnect is awaited after the screen has been destroyed.
        await(() -> mCamera.lastRequest("disconnect") != null);
    }

    @Test
    public void cameraThatShootsOrEndsTheSessionItself() throws Exception {
        RemoteCaptureActivity activity = openFirst();
        // A zero-second shot started by the camera: the shutter is disabled while it runs, and no
        // countdown is shown.
        mCamera.startShutter(0);
        await(() -> !activity.findViewById(R.id.shutterButton).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.countDownTextView).getVisibility());

        // When the camera ends the session itself, the screen closes.
        mCamera.terminate();
        await(activity::isFinishing);
    }

    @Test
    public void cameraThatGoesAwayClosesTheScreen() {
        RemoteCaptureActivity activity = openFirst();
        mCamera.stop();
        await(activity::isFinishing);
    }
}
