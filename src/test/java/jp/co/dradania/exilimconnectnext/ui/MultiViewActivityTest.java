/*
 * Exercises the web-mode image list against a ConnectedStandInCamera that each test builds fresh
 * and closes afterwards. open() starts a screen with the camera's intent and waits until the grid
 * shows its three images newest first, with thumbnails, so position 0 is IMG_3.JPG, 1 is IMG_2.JPG
 * and 2 is IMG_1.JPG. select() enters selection mode and taps positions. Copies land in the EXILIM
 * Connect folder of external storage and end in a panel of follow-up actions.
 */
package jp.co.dradania.exilimconnectnext.ui;

import static jp.co.dradania.exilimconnectnext.camera.CameraTestUtil.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.ImagePushManager.Phase;
import jp.co.dradania.exilimconnectnext.camera.ImagePushProvider.ImagePushProviderColumns;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;

/** The camera's images in its web mode: listed with thumbnails, selected, protected, copied. */
@RunWith(RobolectricTestRunner.class)
public class MultiViewActivityTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private ConnectedStandInCamera mCamera;
    private Activity mActivity;
    private GridView mGrid;

    @Before
    public void setUp() throws Exception {
        mCamera = new ConnectedStandInCamera(mTemp.getRoot(), 3, AppMode.NONE, "web", "");
    }

    @After
    public void tearDown() {
        mCamera.close();
    }

    private void open(Class<? extends Activity> screen) throws Exception {
        mActivity = Robolectric.buildActivity(screen, mCamera.intent(screen)).setup().get();
        mGrid = mActivity.findViewById(R.id.thumbnailsGridView);
        // Newest first, each with its thumbnail.
        await(() -> mGrid.getChildCount() == 3 && "IMG_3.JPG".equals(name(0)) && "IMG_1.JPG".equals(name(2))
                && thumbnail(0) != null && thumbnail(2) != null);
    }

    private String name(int position) {
        return ((MultiViewActivity.ImageItem) mGrid.getItemAtPosition(position)).key;
    }

    private Object thumbnail(int position) {
        // The drawable stays null until the thumbnail has loaded.
        return ((ImageView) mGrid.getChildAt(position).findViewById(R.id.imageView)).getDrawable();
    }

    private void select(int... positions) {
        // The select menu item switches the grid to selection mode, where taps toggle items
        // instead of opening them.
        shadowOf(mActivity).clickMenuItem(R.id.select);
        for (int position : positions) {
            mGrid.performItemClick(mGrid.getChildAt(position), position, position);
        }
        // The title counts the selected items, which proves that every tap registered.
        assertEquals(mActivity.getString(R.string.xx_item_selected, positions.length), mActivity.getActionBar().getTitle());
    }

    private File received(String name) {
        return new File(Environment.getExternalStorageDirectory(), "EXILIM Connect/" + name);
    }

    private void copyAndAwaitThePanel(int... positions) throws Exception {
        select(positions);
        mActivity.findViewById(R.id.copyImageFromPhone).performClick();
        // The panel appears only once the copy has ended, so the received files can be checked
        // right after.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    private boolean protectIconShown(int position) {
        return mGrid.getChildAt(position).findViewById(R.id.protectIcon).getVisibility() == View.VISIBLE;
    }

    @Test
    public void protectTogglesTheFlagThatTheListShows() throws Exception {
        open(MTMultiViewActivity.class);
        // The golf variant names itself to the top screen, which then opens it only once.
        assertEquals("MTMultiViewActivity", mCamera.app.getPrevActivity());

        // Positions 0 and 2 are IMG_3.JPG and IMG_1.JPG.
        select(0, 2);
        mActivity.findViewById(R.id.protectImageOnPhone).performClick();
        await(() -> protectIconShown(0) && protectIconShown(2));
        assertTrue(mCamera.camera.isProtected("IMG_3.JPG") && mCamera.camera.isProtected("IMG_1.JPG"));
        assertTrue(!protectIconShown(1) && !mCamera.camera.isProtected("IMG_2.JPG"));

        // Protected files are unprotected the same way.
        await(() -> mActivity.getString(R.string.look_in_camera_s_photo).equals(mActivity.getActionBar().getTitle()));
        select(0);
        mActivity.findViewById(R.id.protectImageOnPhone).performClick();
        await(() -> !protectIconShown(0));
        assertTrue(!mCamera.camera.isProtected("IMG_3.JPG") && mCamera.camera.isProtected("IMG_1.JPG"));
    }

    @Test
    public void protectWithNothingSelectedEndsAtOnce() throws Exception {
        open(MultiViewActivity.class);
        View protect = mActivity.findViewById(R.id.protectImageOnPhone);
        assertTrue(protect.isEnabled());
        protect.performClick();
        // With nothing selected, the progress text hides and the button is enabled again.
        await(() -> mActivity.findViewById(R.id.textPhoneCopy).getVisibility() == View.GONE && protect.isEnabled());
    }

    @Test
    public void copiesTheSelectionToThePhone() throws Exception {
        open(MultiViewActivity.class);
        // Only position 1, IMG_2.JPG, is selected; the assertion below checks that IMG_3.JPG was
        // not copied.
        copyAndAwaitThePanel(1);

        assertTrue(received("IMG_2.JPG").isFile());
        assertTrue(!received("IMG_3.JPG").exists());
        // The actions after the copy; cancel keeps the screen and the camera's session.
        ShadowAlertDialog panel = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(mActivity.getString(R.string.cancel), panel.getItems()[3].toString());
        panel.clickOnItem(3);
        await(() -> mActivity.getString(R.string.look_in_camera_s_photo).equals(mActivity.getActionBar().getTitle()));
        // Cancel leaves the activity running and the camera connected.
        assertTrue(!mActivity.isFinishing() && mCamera.manager.isConnected());
    }

    @Test
    public void cancelInTheMiddleKeepsTheFilesBeforeAndTheScreen() throws Exception {
        open(MultiViewActivity.class);
        select(0, 1);
        // Registered before the copy starts, the hold stops it at the image-progress row for
        // ui_index 1. With positions 0 and 1 selected, that is the second image, IMG_2.JPG.
        ConnectedStandInCamera.Hold hold = new ConnectedStandInCamera.Hold(ImagePushProviderColumns.CONTENT_URI,
                "ui_index=1 AND phase=" + Phase.IMAGE_PROGRESS.intValue());
        mActivity.findViewById(R.id.copyImageFromPhone).performClick();
        hold.awaitReached();
        // The cancel is tapped while the copy is held; release then lets the copy run on.
        mActivity.findViewById(R.id.textPhoneCopy).performClick();
        hold.release();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals(mActivity.getString(R.string.operation_cancelled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The first image finished before the hold and is kept; the second was never written.
        assertTrue(received("IMG_3.JPG").isFile() && !received("IMG_2.JPG").exists());
        await(() -> mActivity.getString(R.string.look_in_camera_s_photo).equals(mActivity.getActionBar().getTitle()));
        assertTrue(!mActivity.isFinishing() && mCamera.manager.isConnected());
    }

    @Test
    public void sendingTheCopyOpensTheChooserAndLeavesTheCamera() throws Exception {
        open(MultiViewActivity.class);
        copyAndAwaitThePanel(1);

        ShadowAlertDialog panel = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(mActivity.getString(R.string.send_to_sns), panel.getItems()[2].toString());
        // Item 2 shares the copy and ends the camera session, which the camera sees as a wifiOff
        // request.
        panel.clickOnItem(2);
        // the ended look-in empties the grid under its last layout
        await(() -> mCamera.camera.lastRequest("wifiOff") != null && mGrid.getAdapter().isEmpty());
        // The started activity is a chooser whose EXTRA_INTENT carries the send intent for the
        // copied file.
        Intent send = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("IMG_2.JPG", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
