package jp.co.dradania.exilimconnectnext.ui;

import static jp.co.dradania.exilimconnectnext.camera.CameraTestUtil.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.camera.ImagePushManager.Phase;
import jp.co.dradania.exilimconnectnext.camera.ImagePushProvider.ImagePushProviderColumns;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;

/** An automatic transfer runs under the top screen's copying HUD, which can cancel it. */
@RunWith(RobolectricTestRunner.class)
public class CopyingHudTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private ConnectedStandInCamera mCamera;

    @After
    public void tearDown() {
        mCamera.close();
    }

    private static CopyingHudFragment hud(MainActivity activity) {
        // The HUD is found by its fragment tag; the lookup gives null while the HUD is not shown.
        return (CopyingHudFragment) activity.getFragmentManager().findFragmentByTag("CopyingHudFragment");
    }

    @Test
    public void autoTransferShowsTheHudWhoseCancelStopsIt() throws Exception {
        AppPreferences.setTermsOfUseAccepted(true, RuntimeEnvironment.getApplication());
        AppPreferences.setIntroductionAccepted(true, RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mCamera = new ConnectedStandInCamera(mTemp.getRoot(), 3, AppMode.NONE, "push", "auto");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The top screen settles 1.5 s after it resumes: it takes over the connected camera's
        // transfer type, then checks the storage permission.
        await(mCamera.app::didCheckPermissionForStorageAccessJustAfterStarting);
        // Registered before the push starts, so the first image-progress row is caught.
        ConnectedStandInCamera.Hold hold = new ConnectedStandInCamera.Hold(ImagePushProviderColumns.CONTENT_URI,
                "phase=" + Phase.IMAGE_PROGRESS.intValue());
        mCamera.camera.startPush(null, true);
        // The push thread is now blocked inside Hold, so the transfer stays mid-image while the
        // screen is checked.
        hold.awaitReached();

        View getImage = activity.findViewById(R.id.button_get_image);
        // The button shows and enables only once the transfer is under way, so it is polled.
        await(() -> getImage.getVisibility() == View.VISIBLE && getImage.isEnabled());
        getImage.performClick();
        await(() -> hud(activity) != null && hud(activity).getDialog() != null);
        Dialog dialog = hud(activity).getDialog();
        assertEquals(activity.getString(R.string.auto_transfer), ((TextView) dialog.findViewById(R.id.title)).getText().toString());

        // Cancel is pressed while the push is still held, so the transfer cannot finish before the
        // cancel.
        dialog.findViewById(R.id.cancelButton).performClick();
        // Releasing lets the push thread go on and end the push with the cancel.
        hold.release();
        await(() -> mCamera.camera.lastRequest("endPush") != null);
        // The endPush request carries the integer of Cause.CANCEL as its cause.
        assertEquals(Cause.CANCEL.intValue(), mCamera.camera.lastRequest("endPush").getInt("cause"));
        await(() -> hud(activity) == null);
    }
}
