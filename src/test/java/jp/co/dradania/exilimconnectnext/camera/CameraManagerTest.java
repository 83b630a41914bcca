package jp.co.dradania.exilimconnectnext.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.nsd.NsdServiceInfo;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.camera.LookInProvider.LookInProviderColumns;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.camera.params.CameraApiVersion;
import jp.co.dradania.exilimconnectnext.camera.params.ConnectedCameraAppMode;
import jp.co.dradania.exilimconnectnext.camera.params.ImagePushTransferType;
import standin.wifi.StandInWiFiCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
    /**
     * The two outcomes examineExistence broadcasts: RESOLVED when something answered at the
     * address, LOST when nothing did.
     */
    private static final String RESOLVED = "jp.co.dradania.exilimconnect.app.BonjourClient.ACTION_SERVICE_RESOLVED";
    private static final String LOST = "jp.co.dradania.exilimconnect.app.BonjourClient.ACTION_SERVICE_LOST";

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private App mApp;
    private StandInWiFiCamera mCamera;
    private CameraListManager mList;

    @Before
    public void setUp() throws Exception {
        mApp = (App) RuntimeEnvironment.getApplication();
        mCamera = new StandInWiFiCamera(CameraTestUtil.imageFolder(mTemp.getRoot(), 2), 0);
        mList = new CameraListManager(mApp);
    }

    @After
    public void tearDown() {
        mList.clear();
        mCamera.stop();
    }

    /** examineExistence at the stand-in's address, as App does, and the manager App makes of it. */
    private CameraManager find(int port) throws Exception {
        // Listening before the probe means a fast answer cannot be missed; only the first
        // broadcast is used.
        List<Intent> found = CameraTestUtil.listen(mApp, RESOLVED, LOST);
        CameraManager.examineExistence(mApp, "_remote-view._tcp", "SA10G-XXXXXX", "127.0.0.1", port, null);
        CameraTestUtil.await(() -> !found.isEmpty());
        Intent intent = found.get(0);
        assertEquals(RESOLVED, intent.getAction());
        CameraAddressInfo info = CameraAddressInfo.createFromNsdServiceInfo(
                (NsdServiceInfo) intent.getParcelableExtra("jp.co.dradania.exilimconnect.app.BonjourClient.EXTRA_SERVICE_INFO"),
                (Map<String, String>) intent.getSerializableExtra("jp.co.dradania.exilimconnect.app.BonjourClient.EXTRA_ATTRIBUTE"));
        // The manager is then fetched from the list by the same info.
        mList.addCameraManagerIfNeed(info, null, "EXILIM Connect");
        return mList.findWithCameraAddressInfo(info);
    }

    /**
     * Waits for at least one phase and returns the newest, which is the state the manager reached
     * last.
     */
    private static Intent awaitPhase(List<Intent> phases) throws Exception {
        CameraTestUtil.await(() -> !phases.isEmpty());
        return phases.get(phases.size() - 1);
    }

    @Test
    public void findsConnectsAndIsTerminatedByTheCamera() throws Exception {
        mCamera.setModel("FR", "KX1507");
        CameraManager manager = find(mCamera.getPort());
        assertTrue(manager.isCameraSeriesFR() && manager.isKx1507Camera() && !manager.isGolfCamera());
        assertEquals(CameraApiVersion.VERSION_800, manager.getApiVersion());

        List<Intent> phases = CameraTestUtil.listen(mApp, CameraManager.ACTION_PHASE);
        List<Intent> commands = CameraTestUtil.listen(mApp, CameraManager.ACTION_COMMAND_FROM_CAMERA);
        // The camera's connect answer, push with auto transfer, comes back in the CONNECTED phase
        // as PUSH mode and AUTO transfer type, together with the address the manager was found at.
        mCamera.setConnectAnswer("push", "auto");
        manager.startConnect(AppMode.NONE);
        Intent phase = awaitPhase(phases);
        assertEquals(CameraManager.PHASE_CONNECTED, phase.getIntExtra("MESSAGE", 0));
        assertEquals(ConnectedCameraAppMode.PUSH, phase.getSerializableExtra("MODE"));
        assertEquals(ImagePushTransferType.AUTO, phase.getSerializableExtra("TRANSFER_TYPE"));
        assertEquals(manager.getCameraAddressInfo(), phase.getParcelableExtra("ADDRESS"));
        assertTrue(manager.isConnected() && mList.existsConnectedCamera());
        assertEquals("STAND-IN KX1507", manager.getCamName());

        // A terminate from the camera reaches the app as a TERMINATE command broadcast and leaves
        // the manager disconnected.
        mCamera.terminate();
        CameraTestUtil.await(() -> !commands.isEmpty());
        assertEquals(CameraManager.Command.TERMINATE, commands.get(0).getSerializableExtra("COMMAND"));
        assertFalse(manager.isConnected());
    }

    @Test
    public void rejectsAnUnsupportedApiVersion() throws Exception {
        // API version 2.0.0 gives PHASE_NOT_SUPPORTED, and the manager then stops connecting
        // without any cancelConnect.
        mCamera.setApiVersion("2.0.0");
        CameraManager manager = find(mCamera.getPort());
        List<Intent> phases = CameraTestUtil.listen(mApp, CameraManager.ACTION_PHASE);
        manager.startConnect(AppMode.LIVEVIEW);
        assertEquals(CameraManager.PHASE_NOT_SUPPORTED, awaitPhase(phases).getIntExtra("MESSAGE", 0));
        CameraTestUtil.await(() -> !manager.isConnecting());
        assertFalse(manager.isConnected());
    }

    @Test
    public void reportsTheOtherPhoneOfABusyCamera() throws Exception {
        // A busy camera names the phone that holds it in PREDECESSOR. The manager keeps connecting
        // but has sent no heartBeat.
        mCamera.setBusy("Pixel 7");
        CameraManager manager = find(mCamera.getPort());
        List<Intent> phases = CameraTestUtil.listen(mApp, CameraManager.ACTION_PHASE);
        manager.startConnect(AppMode.LIVEVIEW);
        Intent phase = awaitPhase(phases);
        assertEquals(CameraManager.PHASE_BUSY, phase.getIntExtra("MESSAGE", 0));
        assertEquals("Pixel 7", phase.getStringExtra("PREDECESSOR"));
        assertTrue(manager.isConnecting());
        assertNull(mCamera.lastRequest("heartBeat"));
    }

    @Test
    public void reportsNoCameraWhereNothingAnswers() throws Exception {
        int port;
        // Binding port 0 takes a free port, and closing the socket leaves that port unused, so
        // nothing answers there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<Intent> found = CameraTestUtil.listen(mApp, RESOLVED, LOST);
        CameraManager.examineExistence(mApp, "_remote-view._tcp", "SA10G-XXXXXX", "127.0.0.1", port, null);
        CameraTestUtil.await(() -> !found.isEmpty());
        // No answer gives LOST, which still carries the service name that was probed.
        assertEquals(LOST, found.get(0).getAction());
        NsdServiceInfo info = found.get(0).getParcelableExtra("jp.co.dradania.exilimconnect.app.BonjourClient.EXTRA_SERVICE_INFO");
        assertEquals("SA10G-XXXXXX", info.getServiceName());
    }

    @Test
    public void cancelEndsTheSequenceBeforeItConnects() throws Exception {
        // With the camera in app mode FREE, the manager reports isAppModeFree while it is still
        // connecting, so the cancel below lands in the middle of the sequence.
        mCamera.setAppMode("FREE");
        CameraManager manager = find(mCamera.getPort());
        List<Intent> phases = CameraTestUtil.listen(mApp, CameraManager.ACTION_PHASE);
        manager.startConnect(AppMode.LIVEVIEW);
        CameraTestUtil.await(manager::isAppModeFree);
        assertTrue(manager.isConnecting());
        // cancelConnect only reserves the cancel. isCancelled turns true only after the camera has
        // been switched to LIVEVIEW.
        manager.cancelConnect();
        assertTrue(manager.isReserveCancel());
        mCamera.setAppMode("LIVEVIEW");
        CameraTestUtil.await(manager::isCancelled);
        // Sleeping one retry interval plus 500 ms of real time lets any later attempt happen. None
        // does: there is no phase, and no connect request reached the camera.
        Thread.sleep(CameraManager.TRY_CONNECTION_INTERVAL_MSECS + 500);
        assertFalse(manager.isConnecting() || manager.isConnected());
        assertTrue(phases.isEmpty());
        assertNull(mCamera.lastRequest("connect"));
    }

    @Test
    public void addressInfoSurvivesAParcel() {
        CameraAddressInfo info = new CameraAddressInfo("SA10G-XXXXXX", "_remote-view._tcp", "127.0.0.1", 80,
                Map.of("TYP", "TR", "MDL", "TR50"));
        Parcel parcel = Parcel.obtain();
        // The data position has to be rewound to 0, because createFromParcel reads from the
        // current position and writing left it at the end.
        info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CameraAddressInfo copy = CameraAddressInfo.CREATOR.createFromParcel(parcel);
        assertEquals(info, copy);
        assertEquals(info.hashCode(), copy.hashCode());
        assertEquals("TR50", copy.getAttribute("MDL"));
        // The manager added for the original is found from the parceled copy, so list lookups
        // match on equal address info, not on the same object.
        mList.addCameraManagerIfNeed(info, null, "EXILIM Connect");
        assertNotNull(mList.cameraManagerListFromCameraAddressList(List.of(copy)).get(0));
    }

    /** The camera's image list that LookInManager keeps: a row's URI updates, deletes and reads that row alone. */
    @Test
    public void lookInRowUrisReachTheirRowOnly() {
        CameraTestUtil.assertRowUrisReachTheirRowOnly(mApp.getContentResolver(), LookInProviderColumns.CONTENT_URI,
                LookInProviderColumns.UI_INDEX);
    }
}
