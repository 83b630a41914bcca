package jp.co.dradania.exilimconnectnext.ui;

import static jp.co.dradania.exilimconnectnext.camera.CameraTestUtil.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.CameraTestUtil;
import jp.co.dradania.exilimconnectnext.camera.ImagePushManager.Phase;
import jp.co.dradania.exilimconnectnext.camera.ImagePushProvider.ImagePushProviderColumns;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.media.TestMov;
import jp.co.dradania.exilimconnectnext.service.MovTranscodeService;

/** Images that the camera pushes, on the receive screen, for each way a push ends. */
@RunWith(RobolectricTestRunner.class)
public class ReceivePhotoActivityTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private ConnectedStandInCamera mCamera;
    private ReceivePhotoActivity mActivity;

    private void receive(String transferType) throws Exception {
        // The tests that push everything (startPush with null names) see three files, the count
        // passed here.
        mCamera = new ConnectedStandInCamera(mTemp.getRoot(), 3, AppMode.NONE, "push", transferType);
        // setup() takes the activity through create, start and resume, so the screen is up before
        // the camera starts the push.
        mActivity = Robolectric.buildActivity(ReceivePhotoActivity.class, mCamera.intent(ReceivePhotoActivity.class))
                .setup().get();
    }

    @After
    public void tearDown() {
        mCamera.close();
    }

    /**
     * Compared by the tests with fmt_image_push_complete filled in with the number of files
     * received.
     */
    private String status() {
        return ((TextView) mActivity.findViewById(R.id.connectionStatusTextView)).getText().toString();
    }

    /** The label under each thumbnail: the file's name once copied. */
    private List<String> titles() {
        GridView grid = mActivity.findViewById(R.id.imageGridView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.titleView)).getText().toString());
        }
        return titles;
    }

    /**
     * Received copies go to the "EXILIM Connect" folder of Robolectric's external storage. The
     * camera's own files stay under the temporary folder.
     */
    private static File received(String name) {
        return new File(Environment.getExternalStorageDirectory(), "EXILIM Connect/" + name);
    }

    @Test
    public void userSelectShowsEachImageThenOffersTheActions() throws Exception {
        receive("usersel");
        mCamera.camera.startPush(Arrays.asList("IMG_1.JPG", "IMG_2.JPG"), false);
        // The panel appears only once the push has ended, so its arrival is the cue to assert.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // Two names were pushed, so the count is 2, and each thumbnail is titled with its file
        // name.
        assertEquals(mActivity.getString(R.string.fmt_image_push_complete, 2), status());
        assertEquals(Arrays.asList("IMG_1.JPG", "IMG_2.JPG"), titles());
        assertTrue(received("IMG_2.JPG").isFile());
        ShadowAlertDialog panel = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(mActivity.getString(R.string.transfer_complete), panel.getTitle().toString());
        // Item 2 is the send-to-other-apps action, which is clicked below.
        assertEquals(mActivity.getString(R.string.send_to_sns), panel.getItems()[2].toString());

        // Send to another app: a chooser for both images; the camera's Wi-Fi goes off.
        panel.clickOnItem(2);
        // The chooser is checked only after the camera has received the Wi-Fi off request.
        await(() -> mCamera.camera.lastRequest("wifiOff") != null);
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        // The chooser wraps the share intent in EXTRA_INTENT. The share intent carries one stream
        // per received image, 2 here.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void silentTransferShowsTheNoticeThenLeaves() throws Exception {
        receive("silent");
        // With null names the camera pushes all of its images, three here.
        mCamera.camera.startPush(null, false);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // In silent mode the notice is a plain message rather than an action list, so the message
        // is compared instead of the title.
        assertEquals(mActivity.getString(R.string.transfer_complete),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(mActivity.getString(R.string.fmt_image_push_complete, 3), status());
        // Nothing is clicked: the screen leaves on its own after the notice.
        await(() -> mActivity.isFinishing());
    }

    @Test
    public void cancelInTheMiddleOfAFileKeepsTheFilesBefore() throws Exception {
        receive("usersel");
        // ui_index counts from 0, so this matches the report of the second file in progress. The
        // push halts with IMG_1 done and IMG_2 started.
        ConnectedStandInCamera.Hold hold = new ConnectedStandInCamera.Hold(ImagePushProviderColumns.CONTENT_URI,
                "ui_index=1 AND phase=" + Phase.IMAGE_PROGRESS.intValue());
        mCamera.camera.startPush(null, false);
        hold.awaitReached();
        // Cancel is pressed while the push is held; release then lets the push run into the
        // cancellation.
        shadowOf(mActivity).clickMenuItem(R.id.cancelButton);
        hold.release();
        await(() -> mActivity.getString(R.string.fmt_image_push_complete, 1).equals(status()));

        String canceled = mActivity.getString(R.string.canceled);
        // Both the file in progress and the file never started are labelled as cancelled.
        assertEquals(Arrays.asList("IMG_1.JPG", canceled, canceled), titles());
        assertTrue(received("IMG_1.JPG").isFile());
        // The partly copied IMG_2 is not left in the received folder.
        assertFalse(received("IMG_2.JPG").exists());
        assertEquals(Cause.CANCEL.intValue(), mCamera.camera.lastRequest("endPush").getInt("cause"));
        // Unlike a stop from the camera, a cancel from the phone keeps the screen open.
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void cameraThatStopsThePushEndsTheScreen() throws Exception {
        receive("usersel");
        // This matches the first in-progress report, so no file has completed when the camera's
        // stop arrives. That is why the status below shows 0.
        ConnectedStandInCamera.Hold hold = new ConnectedStandInCamera.Hold(ImagePushProviderColumns.CONTENT_URI,
                "phase=" + Phase.IMAGE_PROGRESS.intValue());
        mCamera.camera.startPush(null, false);
        hold.awaitReached();
        // Collects each broadcast of a command from the camera, so the test can tell when the stop
        // has been taken in.
        List<Intent> commands = CameraTestUtil.listen(mCamera.app, CameraManager.ACTION_COMMAND_FROM_CAMERA);
        mCamera.camera.stopPush(0);
        // the phone answers the camera before it acts on the command: the push goes on once it has
        await(() -> !commands.isEmpty());
        // Releasing only after the broadcast ensures the stop is handled before any file can
        // complete.
        hold.release();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.operation_cancelled), shadowOf(alert).getMessage().toString());
        assertEquals(mActivity.getString(R.string.fmt_image_push_complete, 0), status());
        // Confirming the dialog is what closes the screen.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> mActivity.isFinishing());
    }

    @Test
    public void aMovIsConvertedBeforeTheActionsAreOffered() throws Exception {
        receive("usersel");
        // Puts a MOV in the camera's storage under the temporary folder, for the camera to push.
        TestMov.write(new File(mTemp.getRoot(), "camera/CIMG0001.MOV"), new byte[2 * 68], 2, 44100);
        // Registers a 320x240 AVC video track for the path the received copy will have, so the
        // extractor finds a video track there.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(received("CIMG0001.MOV").getPath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), new byte[TestMov.VIDEO_SAMPLE_SIZE]);
        mCamera.camera.startPush(Arrays.asList("CIMG0001.MOV"), false);

        // TranscodeManager asks for MovTranscodeService, which Robolectric leaves to the test
        await(() -> shadowOf(mCamera.app).peekNextStartedService() != null);
        // The actions are held back while the movie is still being converted.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Runs the requested service by hand: create, then one start command with flags 0 and
        // start id 1.
        Robolectric.buildService(MovTranscodeService.class, shadowOf(mCamera.app).getNextStartedService()).create().startCommand(0, 1);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(Arrays.asList("CIMG0001.MOV"), titles());   // converted: no longer "Converting movie"
        // After conversion an MP4 replaces the MOV in the received folder, while the grid keeps
        // the original name.
        assertTrue(received("CIMG0001.mp4").isFile());
        assertFalse(received("CIMG0001.MOV").exists());
    }
}
