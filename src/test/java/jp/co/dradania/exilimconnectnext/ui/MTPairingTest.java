package jp.co.dradania.exilimconnectnext.ui;

import static jp.co.dradania.exilimconnectnext.golf.GolfTestUtil.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.dradania.exilimconnectnext.FlavorTestRunner;
import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.ble.BleDevice;
import jp.co.dradania.exilimconnectnext.camera.CameraTestUtil;
import jp.co.dradania.exilimconnectnext.golf.GolfTestUtil;
import standin.ble.StandInCamera;
import standin.ble.StandInMtSensor;

/** GOLF: pairing the MT sensor (only sensors named CMT… are listed), then its status alerts. */
@RunWith(FlavorTestRunner.class)
@FlavorTestRunner.Flavor("GOLF")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MTPairingTest {

    @Test
    public void sensorIsPairedFromTheDeviceChoiceAndItsStatusIsAlerted() throws Exception {
        App app = FlavorTestRunner.startApp();
        StandInMtSensor sensor = new StandInMtSensor(GolfTestUtil.SENSOR, "CMT-01");
        sensor.powerOn();
        new StandInCamera("00:11:22:33:44:55", "EX-ZR1", "ssid", "pw").powerOn();
        Map<String, ServiceController<?>> services = new HashMap<>();

        Activity choice = Robolectric.buildActivity(SelectToDeviceActivity.class).setup().get();
        choice.findViewById(R.id.toMtButton).performClick();
        Intent toPairing = shadowOf(choice).getNextStartedActivity();
        MTPairingActivity pairing = Robolectric.buildActivity(MTPairingActivity.class, toPairing).setup().get();
        CameraTestUtil.await(app::isBleScanStarted);
        GolfTestUtil.runServices(app, services);
        ListView list = pairing.findViewById(R.id.camerasListView);
        CameraTestUtil.await(() -> list.getAdapter().getCount() > 0);
        idle(500);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);

        Intent toConnect = shadowOf(pairing).getNextStartedActivity();
        assertEquals(ConnectToMTViaBleActivity.class.getName(), toConnect.getComponent().getClassName());
        assertEquals("CMT-01", ((BleDevice) toConnect.getParcelableExtra("SELECTED_BLE_DEVICE")).getDevice().getName());
        assertTrue(pairing.isFinishing());
        pairing.onPause();
        GolfTestUtil.runServices(app, services);
        Activity connect = Robolectric.buildActivity(ConnectToMTViaBleActivity.class, toConnect).setup().get();
        CameraTestUtil.await(() -> connect.isFinishing() && GolfTestUtil.isListening(app, sensor));
        assertEquals(Collections.singletonList(GolfTestUtil.SENSOR), app.getMTBleAddressList());

        assertTrue(sensor.notifyStatus(1));
        idle(10);
        assertEquals(app.getString(R.string.mt_over_heat_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
