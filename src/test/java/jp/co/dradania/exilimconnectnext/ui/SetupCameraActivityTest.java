package jp.co.dradania.exilimconnectnext.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothTestApp;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.CameraTestUtil;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import standin.ble.StandInCamera;
import standin.wifi.StandInWiFiCamera;

/**
 * The camera setup screen of an FR camera that is paired over Bluetooth and, on the phone's Wi-Fi,
 * shows its setup menu (app mode FREE): the auto-transfer switch and the date and time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BluetoothTestApp.class)
public class SetupCameraActivityTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    private final App mApp = (App) RuntimeEnvironment.getApplication();
    private StandInWiFiCamera mCamera;
    private CameraManager mManager;
    private SetupCameraActivity mActivity;
    private PreferenceFragment mFragment;

    @Before
    public void openTheSetupScreen() throws Exception {
        mCamera = new StandInWiFiCamera(mTemp.getRoot(), 0);
        mCamera.setModel("FR", "FR100");
        mCamera.setAppMode("FREE");
        mCamera.setAutoTransfer(true);
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString(AppPreferences.KEY_CAMERA_ADDRESS, "127.0.0.1")
                .putString(AppPreferences.KEY_CAMERA_PORT, String.valueOf(mCamera.getPort())).commit();
        mApp.sendBroadcast(new Intent(App.ACTION_NETWORK_STATE_CHANGED).putExtra(App.EXTRA_IS_CONNECTED, true));
        mApp.startToConnectOrSaveAppMode(AppMode.NONE);
        CameraTestUtil.await(() -> mApp.firstCameraManager() != null && mApp.firstCameraManager().isAppModeFree());
        mManager = mApp.firstCameraManager();
        BluetoothTestApp.pair(mApp, new StandInCamera("00:11:22:33:44:55", "FR100", "FR100-ssid", "secret"));

        Intent intent = new Intent(mApp, SetupCameraActivity.class).putExtra("ADDRESS", mManager.getCameraAddressInfo());
        mActivity = Robolectric.buildActivity(SetupCameraActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        mFragment = (PreferenceFragment) mActivity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @After
    public void close() {
        mManager.cleanup();
        mCamera.stop();
    }

    /** Taps the entry as a user does. */
    private void click(String key) {
        Preference preference = mFragment.findPreference(key);
        PreferenceScreen screen = mFragment.getPreferenceScreen();
        int position = 0;
        while (screen.getRootAdapter().getItem(position) != preference) {
            position++;
        }
        screen.onItemClick(null, null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAutoTransferSwitchShowsAndChangesTheCamerasSetting() throws Exception {
        SwitchPreference autoTransfer = (SwitchPreference) mFragment.findPreference("change_auto_transfer_mode");
        CameraTestUtil.await(autoTransfer::isChecked);
        assertTrue(autoTransfer.isEnabled());

        click("change_auto_transfer_mode");
        CameraTestUtil.await(() -> !mCamera.isAutoTransfer());
        click("change_auto_transfer_mode");
        CameraTestUtil.await(mCamera::isAutoTransfer);
    }

    @Test
    public void theDateAndTimeReachTheCamera() throws Exception {
        click("change_datetime");
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(mManager.getCameraAddressInfo(), next.getParcelableExtra("ADDRESS"));
        SetupDateTimeActivity dateTime = Robolectric.buildActivity(SetupDateTimeActivity.class, next).setup().get();

        dateTime.findViewById(R.id.setup_datetime_exec).performClick();
        CameraTestUtil.await(dateTime::isFinishing);
        assertEquals(System.currentTimeMillis(), mCamera.getDateTime().getTime(), 3000);
    }
}
