package jp.co.dradania.exilimconnectnext.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.CameraTestUtil;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.camera.params.ConnectedCameraAppMode;
import standin.wifi.StandInWiFiCamera;

/**
 * The app on the camera's Wi-Fi: it finds the camera at the address that the preferences give,
 * connects in the mode asked for while it was finding it, and drops the camera when it goes away.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraDiscoveryTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void findsConnectsAndLosesTheCamera() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        StandInWiFiCamera camera = CameraTestUtil.cameraAtSetting(app, mTemp.getRoot(), 1);
        camera.setAppMode("REQUEST");
        List<Intent> phases = CameraTestUtil.listen(app, "PHASE");
        List<Intent> lost = CameraTestUtil.listen(app, App.ACTION_CAMERA_LOST);

        app.willResume();
        Intent connected = new Intent(App.ACTION_NETWORK_STATE_CHANGED).putExtra(App.EXTRA_IS_CONNECTED, true);
        app.sendBroadcast(connected);
        CameraTestUtil.await(() -> app.firstCameraManager() != null && app.firstCameraManager().isConnecting());
        // The mode pressed while the camera is being found stays when the camera resolves again.
        app.startToConnectOrSaveAppMode(AppMode.WEBSERVER);
        app.sendBroadcast(connected);
        CameraTestUtil.await(() -> !phases.isEmpty());
        assertEquals(5, phases.get(0).getIntExtra("MESSAGE", 0));
        assertEquals(ConnectedCameraAppMode.WEB, phases.get(0).getSerializableExtra("MODE"));
        CameraManager manager = app.firstCameraManager();
        assertTrue(manager.isConnected());
        assertEquals(camera.getPort(), manager.getCameraAddressInfo().getPort());

        camera.stop();
        CameraTestUtil.await(() -> !lost.isEmpty());
        assertEquals(manager.getCameraAddressInfo(), (CameraAddressInfo) lost.get(0).getParcelableExtra(App.EXTRA_CAMERA_ADDRESS_INFO));
        assertTrue(app.isCameraListEmpty());
    }
}
