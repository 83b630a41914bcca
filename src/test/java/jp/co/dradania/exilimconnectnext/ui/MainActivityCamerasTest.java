package jp.co.dradania.exilimconnectnext.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import standin.ble.StandInCamera;
import standin.wifi.StandInWiFiCamera;
import start.Phone;

/**
 * The main screen with one, two and three cameras: their SSIDs and connection icons. (A class of
 * its own: the app keeps trying to join the paired cameras' Wi-Fi, which would outlast the test.)
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityCamerasTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private Phone mPhone;
    private StandInWiFiCamera mCamera;

    @After
    public void tearDown() {
        mPhone.shutdown();
        if (mCamera != null) {
            mCamera.stop();
        }
    }

    @Test
    public void showsOneTwoAndThreeCamerasWithTheirSsidsAndIcons() throws Exception {
        Phone phone = mPhone = MainActivityTest.returningUserPhone(null, true);
        MainActivityTest.pair(phone, new StandInCamera("00:11:22:33:44:01", "EX-CAM1", "CAM1-WIFI", "11111111"));
        phone.launch();
        phone.run(2000);
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.connection_status_1).getVisibility());
        assertEquals("ico_top_pairing_on", MainActivityTest.icon(phone, R.id.connection_status_1, R.id.icon_pairing));
        assertEquals("ico_top_camera_off", MainActivityTest.icon(phone, R.id.connection_status_1, R.id.image_camera));

        // a second camera, paired while the pairing screen is open: both SSIDs with their Bluetooth icons
        phone.press("Pairing");
        MainActivityTest.pair(phone, new StandInCamera("00:11:22:33:44:02", "EX-CAM2", "CAM2-WIFI", "22222222"));
        phone.press("back");
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.connection_status_2).getVisibility());
        assertEquals(View.GONE, phone.top().findViewById(R.id.connection_status_1).getVisibility());
        List<String> ssids = new ArrayList<>(List.of(MainActivityTest.text(phone, R.id.text_ssid_2a), MainActivityTest.text(phone, R.id.text_ssid_2b)));
        assertTrue(ssids.toString(), ssids.containsAll(List.of("CAM1-WIFI", "CAM2-WIFI")));
        assertEquals("ico_top_pairing_2_on", MainActivityTest.icon(phone, R.id.icon_pairing_2a));
        assertEquals("ico_top_pairing_2_on", MainActivityTest.icon(phone, R.id.icon_pairing_2b));
        assertEquals("ico_top_camera_2_off", MainActivityTest.icon(phone, R.id.image_camera_2a));

        // and the phone on the Wi-Fi of a third camera, not paired: back on the main screen, a third row
        mCamera = MainActivityTest.camera(phone, mTemp);
        phone.wifi(true, MainActivityTest.CAMERA_NAME);
        phone.run(6000);
        phone.press("Settings");
        phone.press("back");
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.connection_status_3).getVisibility());
        assertEquals(MainActivityTest.CAMERA_NAME, MainActivityTest.text(phone, R.id.text_ssid_3c));
        assertEquals("ico_top_camera_3s_on", MainActivityTest.icon(phone, R.id.image_camera_3c));
        assertEquals("ico_top_camera_3b_off", MainActivityTest.icon(phone, R.id.image_camera_3a));
    }

}
