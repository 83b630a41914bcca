package jp.co.dradania.exilimconnectnext.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.dradania.exilimconnectnext.camera.RemoteCaptureProvider.RemoteCaptureProviderColumns;
import jp.co.dradania.exilimconnectnext.camera.RemoteCaptureUIController.UIType;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import standin.wifi.StandInWiFiCamera;

@RunWith(RobolectricTestRunner.class)
public class RemoteCaptureManagerTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private App mApp;
    private StandInWiFiCamera mCamera;
    private CameraManager mManager;
    private RemoteCaptureManager mRemote;
    /**
     * The list and the volatile field are written by the live view listener and polled by await,
     * so the test sees what the callbacks stored whichever thread runs them.
     */
    private final List<Rect> mSizes = new CopyOnWriteArrayList<>();
    private volatile Bitmap mFrame;

    @Before
    public void setUp() throws Exception {
        mApp = (App) RuntimeEnvironment.getApplication();
        mCamera = new StandInWiFiCamera(CameraTestUtil.imageFolder(mTemp.getRoot(), 2), 0);
        mManager = new CameraManager(mApp, new CameraAddressInfo("SA10G-XXXXXX", "_remote-view._tcp", "127.0.0.1",
                mCamera.getPort(), Map.of()), null, "EXILIM Connect");
        // Remote capture starts only after await has seen the connection, and its manager is taken
        // from the CameraManager after that start.
        mManager.startConnect(AppMode.LIVEVIEW);
        CameraTestUtil.await(mManager::isConnected);
        mManager.startRemoteCapture(true);
        mRemote = mManager.getRemoteCaptureManager();
        mRemote.setLiveViewListener(new RemoteCaptureManager.LiveViewListener() {
            @Override
            public void onLiveViewFrame(Bitmap frame) {
                mFrame = frame;
            }

            @Override
            public void onLiveViewFrameAspectRatioChanged(Rect frameSize) {
                mSizes.add(frameSize);
            }
        });
        mRemote.startLive();
        // Index 0 of row is visibility, so this waits for the THROUGH row to be shown as well as
        // for a first frame.
        CameraTestUtil.await(() -> mFrame != null && row(UIType.THROUGH)[0] == 1);
    }

    @After
    public void tearDown() {
        mManager.cleanup();
        mCamera.stop();
    }

    /** visibility, enabled, int value of the row */
    private int[] row(UIType type) {
        try (Cursor c = mApp.getContentResolver().query(RemoteCaptureProviderColumns.CONTENT_URI, null,
                "type=" + type.intValue(), null, null)) {
            c.moveToFirst();
            return new int[]{c.getInt(c.getColumnIndexOrThrow("visibility")), c.getInt(c.getColumnIndexOrThrow("enabled")),
                    c.getInt(c.getColumnIndexOrThrow("int_value"))};
        }
    }

    /**
     * Same lookup as row, but returns the value column as text: a file path for RECENT, the frame
     * size for THROUGH.
     */
    private String value(UIType type) {
        try (Cursor c = mApp.getContentResolver().query(RemoteCaptureProviderColumns.CONTENT_URI, null,
                "type=" + type.intValue(), null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow("value"));
        }
    }

    @Test
    public void liveViewShowsTheCameraAndEndsTheSession() throws Exception {
        assertEquals(new Rect(0, 0, 320, 240), mSizes.get(0));
        assertEquals(1, mSizes.size());
        // This call writes the size into the THROUGH row as width x height; index 1 of the SHUTTER
        // row then shows the shutter enabled.
        mRemote.updateUIForFrameAspectRatioChanged();
        assertEquals("320x240", value(UIType.THROUGH));
        assertEquals(1, row(UIType.SHUTTER)[1]);

        // setNeedDisconnect comes before endLive so that ending live view also disconnects; the
        // wait needs both the dropped connection and the camera's disconnect request, and endLive
        // must have reached the camera as well.
        mRemote.setNeedDisconnect(true);
        mRemote.endLive();
        CameraTestUtil.await(() -> !mManager.isConnected() && mCamera.lastRequest("disconnect") != null);
        assertTrue(mCamera.lastRequest("endLive") != null);
    }

    @Test
    public void shutterWaitsForTheCameraAndOffersTheRecentImage() throws Exception {
        // shutter disables the SHUTTER row at once, checked without waiting; the row is enabled
        // again only together with the RECENT row, and the camera's shutter request carried action
        // 1.
        mRemote.shutter();
        assertEquals(0, row(UIType.SHUTTER)[1]);
        CameraTestUtil.await(() -> row(UIType.SHUTTER)[1] == 1 && row(UIType.RECENT)[1] == 1);
        assertEquals(1, mCamera.lastRequest("shutter").getInt("action"));
        // The RECENT row's value is the path of the received image, which must not be empty.
        assertTrue(new File(value(UIType.RECENT)).length() > 0);

        // Here the camera starts the shutter itself, with 10, which the screen puts into the
        // COUNTDOWN row's int value.
        mCamera.startShutter(10);
        // the countdown shows and the shutter button is disabled (two rows, written one after the other)
        CameraTestUtil.await(() -> row(UIType.COUNTDOWN)[0] == 1 && row(UIType.SHUTTER)[1] == 0);
        assertEquals(10, row(UIType.COUNTDOWN)[2]);
    }

    /** The live view's UI rows: a row's URI updates, deletes and reads that row alone. */
    @Test
    public void uiRowUrisReachTheirRowOnly() {
        // The TYPE column receives the inserted values 9007 and 9008.
        CameraTestUtil.assertRowUrisReachTheirRowOnly(mApp.getContentResolver(), RemoteCaptureProviderColumns.CONTENT_URI,
                RemoteCaptureProviderColumns.TYPE);
    }
}
