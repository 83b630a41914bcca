package jp.co.dradania.exilimconnectnext.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.dradania.exilimconnectnext.camera.ImagePushManager.Error;
import jp.co.dradania.exilimconnectnext.camera.ImagePushManager.Phase;
import jp.co.dradania.exilimconnectnext.camera.ImagePushPhaseProvider.ImagePushPhaseProviderColumns;
import jp.co.dradania.exilimconnectnext.camera.ImagePushProvider.ImagePushProviderColumns;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ImageFileInfo;
import jp.co.dradania.exilimconnectnext.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimconnectnext.service.MovTranscodeService;
import standin.wifi.StandInWiFiCamera;

@RunWith(RobolectricTestRunner.class)
public class ImagePushManagerTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private App mApp;
    private StandInWiFiCamera mCamera;
    private File mFolder;
    private CameraManager mManager;

    @Before
    public void setUp() throws Exception {
        mApp = (App) RuntimeEnvironment.getApplication();
        mFolder = CameraTestUtil.imageFolder(mTemp.getRoot(), 3);
        mCamera = new StandInWiFiCamera(mFolder, 0);
        mManager = new CameraManager(mApp, new CameraAddressInfo("SA10G-XXXXXX", "_remote-view._tcp", "127.0.0.1",
                mCamera.getPort(), Map.of()), null, "EXILIM Connect");
    }

    @After
    public void tearDown() {
        mManager.cleanup();
        mCamera.stop();
    }

    private Cursor query(Uri uri) {
        Cursor cursor = mApp.getContentResolver().query(uri, null, null, null, "_id ASC");
        assertNotNull(cursor);
        return cursor;
    }

    private int phaseRow(String column) {
        try (Cursor cursor = query(ImagePushPhaseProviderColumns.CONTENT_URI)) {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow(column)) : -100;
        }
    }

    private void awaitComplete() throws InterruptedException {
        CameraTestUtil.await(() -> phaseRow(ImagePushPhaseProviderColumns.PHASE) == Phase.COMPLETE.intValue());
    }

    @Test
    public void receivesWhatTheCameraPushes() throws Exception {
        ExifInterface exif = new ExifInterface(new File(mFolder, "IMG_1.JPG").getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2020:01:02 03:04:05");
        exif.saveAttributes();
        Location location = new Location("gps");
        location.setLatitude(35.5);
        location.setLongitude(139.25);
        location.setSpeed(10f);
        location.setBearing(90f);
        location.setAltitude(12.5);
        mApp.getGeoTagMgr().insert(1577934245L, location);
        Files.write(new File(mFolder, "MOV_1.MOV").toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});

        List<Intent> phases = CameraTestUtil.listen(mApp, CameraManager.ACTION_PHASE);
        mCamera.setConnectAnswer("push", "usersel");
        mManager.startConnect(AppMode.NONE);
        CameraTestUtil.await(mManager::isConnected);
        mCamera.startPush(Arrays.asList("IMG_1.JPG", "IMG_2.JPG", "MOV_1.MOV"), false);
        awaitComplete();

        assertEquals(3, phaseRow(ImagePushPhaseProviderColumns.NUM_OF_IMAGES_IN_COPYING));
        assertEquals(Cause.NORMAL.intValue(), phaseRow(ImagePushPhaseProviderColumns.CANCELLED));
        assertEquals(Error.SUCCEEDED.intValue(), phaseRow(ImagePushPhaseProviderColumns.ERROR_CODE));
        assertEquals(1, phaseRow(ImagePushPhaseProviderColumns.IS_EXISTS_FILES_GEO_TAG_SAVED));
        try (Cursor rows = query(ImagePushProviderColumns.CONTENT_URI)) {
            assertEquals(3, rows.getCount());
            while (rows.moveToNext()) {
                assertEquals(Phase.IMAGE_CLOSE.intValue(), rows.getInt(rows.getColumnIndexOrThrow("phase")));
                assertNotNull(rows.getBlob(rows.getColumnIndexOrThrow("Thumbnail")));
                File file = new File(rows.getString(rows.getColumnIndexOrThrow("file_path")));
                assertEquals("EXILIM Connect", file.getParentFile().getName());
                if (!file.getName().equals("IMG_1.JPG")) { // IMG_1 got its geotag
                    assertEquals(new File(mFolder, file.getName()).length(), file.length());
                }
            }
        }
        Intent transcode = Shadows.shadowOf(mApp).getNextStartedService();
        while (!MovTranscodeService.class.getName().equals(transcode.getComponent().getClassName())) {
            transcode = Shadows.shadowOf(mApp).getNextStartedService();
        }
        File received = new File(transcode.getStringExtra("PATH")).getParentFile();
        assertEquals("MOV_1.MOV", new File(transcode.getStringExtra("PATH")).getName());
        ExifInterface geotag = new ExifInterface(new File(received, "IMG_1.JPG").getPath());
        assertNotNull(geotag.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals(12.5, geotag.getAltitude(0), 0.01);
        // 10 m/s in km/h, the bearing from true north, and the GPS version
        assertEquals(36.0, geotag.getAttributeDouble(ExifInterface.TAG_GPS_SPEED, 0), 0.01);
        assertEquals("T", geotag.getAttribute(ExifInterface.TAG_GPS_TRACK_REF));
        assertEquals("\u0002\u0002\u0000\u0000", geotag.getAttribute(ExifInterface.TAG_GPS_VERSION_ID));
        assertEquals("usersel", phaseRowString());
        assertEquals(0, mCamera.lastRequest("endPush").getInt("cause"));
        assertEquals(2, mCamera.lastRequest("progressPush").getInt("type"));
        assertFalse(mManager.isInImagePush());
    }

    private String phaseRowString() {
        try (Cursor cursor = query(ImagePushPhaseProviderColumns.CONTENT_URI)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow("transfer_type"));
        }
    }

    @Test
    public void aPushThatTheCameraStopsLeavesTheRestUncopied() throws Exception {
        ImagePushManager push = new ImagePushManager(mManager, ImagePushTransferType.AUTO, true);
        mManager.startImagePush(push, null, null);
        push.cancel(Cause.STOP_BY_CAMERA);
        awaitComplete();
        assertTrue(Cause.fromInt(phaseRow(ImagePushPhaseProviderColumns.CANCELLED)).isStopByCamera());
        assertEquals(0, phaseRow(ImagePushPhaseProviderColumns.NUM_OF_IMAGES_IN_COPYING));
        try (Cursor rows = query(ImagePushProviderColumns.CONTENT_URI)) {
            assertEquals(3, rows.getCount());
            while (rows.moveToNext()) {
                assertTrue(Phase.fromInt(rows.getInt(rows.getColumnIndexOrThrow("phase"))).isCanceled());
            }
        }
        assertNull(mCamera.lastRequest("endPush"));
    }

    @Test
    public void aFailedImageEndsTheRunAsCancelled() throws Exception {
        mManager.startImagePush(new ImagePushManager(mManager), null,
                Arrays.asList(new ImageFileInfo("IMG_1.JPG"), new ImageFileInfo("GONE.JPG"), new ImageFileInfo("IMG_2.JPG")));
        awaitComplete();
        assertEquals(1, phaseRow(ImagePushPhaseProviderColumns.NUM_OF_IMAGES_IN_COPYING));
        assertEquals(3, phaseRow(ImagePushPhaseProviderColumns.NUM_OF_IMAGES_TO_RECEIVE));
        assertEquals(Cause.CANCEL.intValue(), phaseRow(ImagePushPhaseProviderColumns.CANCELLED));
        assertEquals(Error.DOWNLOAD_THUMBNAIL_FAILED, Error.fromInt(phaseRow(ImagePushPhaseProviderColumns.ERROR_CODE)));
        assertNull(mCamera.lastRequest("endPush"));
    }

    @Test
    public void codesRoundTripThroughTheTables() {
        ImagePushManager push = new ImagePushManager(mManager);
        push.insertPhase(Phase.PREPARE_START, ImagePushTransferType.ONE_TIME_SHARE);
        push.insert(0, Phase.START, "IMG_1.JPG");
        Phase[] phases = Phase.values();
        Cause[] causes = Cause.values();
        Error[] errors = Error.values();
        for (int i = 0; i < phases.length; i++) {
            push.updatePhaseWithNumOfImages(phases[i], 1, 2, causes[i % causes.length], errors[i % errors.length]);
            push.update(0, phases[i], 1, 2);
            assertEquals(phases[i], Phase.fromInt(phaseRow(ImagePushPhaseProviderColumns.PHASE)));
            assertEquals(causes[i % causes.length], Cause.fromInt(phaseRow(ImagePushPhaseProviderColumns.CANCELLED)));
            assertEquals(errors[i % errors.length], Error.fromInt(phaseRow(ImagePushPhaseProviderColumns.ERROR_CODE)));
            try (Cursor row = query(ImagePushProviderColumns.CONTENT_URI)) {
                row.moveToFirst();
                assertEquals(phases[i], Phase.fromInt(row.getInt(row.getColumnIndexOrThrow("phase"))));
            }
        }
        assertEquals(ImagePushTransferType.ONE_TIME_SHARE, ImagePushTransferType.fromString(phaseRowString()));
    }

    /** The pushed images and the push phase: a row's URI updates, deletes and reads that row alone. */
    @Test
    public void imageAndPhaseRowUrisReachTheirRowOnly() {
        CameraTestUtil.assertRowUrisReachTheirRowOnly(mApp.getContentResolver(), ImagePushProviderColumns.CONTENT_URI,
                ImagePushProviderColumns.UI_INDEX);
        CameraTestUtil.assertRowUrisReachTheirRowOnly(mApp.getContentResolver(), ImagePushPhaseProviderColumns.CONTENT_URI,
                ImagePushPhaseProviderColumns.ERROR_CODE);
    }
}
