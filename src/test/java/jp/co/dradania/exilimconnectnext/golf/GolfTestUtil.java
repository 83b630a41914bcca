package jp.co.dradania.exilimconnectnext.golf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Map;

import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.BluetoothTestApp;
import jp.co.dradania.exilimconnectnext.ble.mt.MTGattAttributes;
import jp.co.dradania.exilimconnectnext.camera.CameraTestUtil;
import standin.ble.StandInMtSensor;

/** Helpers of the golf tests: the sensor paired and calibrated through the app, started services. */
public class GolfTestUtil {
    public static final String SENSOR = "00:11:22:33:44:66";
    private static final String[] NOTIFIED = {MTGattAttributes.MT_GOLF_CONTROL_POINT, MTGattAttributes.MT_GOLF_EVENT,
            MTGattAttributes.CALIBRATION_STATUS, MTGattAttributes.WAIST_ANGLE, MTGattAttributes.SWING_DATA, MTGattAttributes.MT_STATUS};

    /** Runs the main looper's clock ahead. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** True once the app is connected to the sensor and listens to all it notifies. */
    public static boolean isListening(App app, StandInMtSensor sensor) {
        for (String characteristic : NOTIFIED) {
            if (!sensor.isNotificationEnabled(characteristic)) {
                return false;
            }
        }
        return app.getConnectionStateForMT(sensor.getAddress()) == BluetoothLeClient.ConnectionState.CONNECTED;
    }

    /** A sensor switched on and paired as the pairing screens do; calibrated through the control point if asked. */
    public static StandInMtSensor pairedSensor(App app, boolean calibrated) throws InterruptedException {
        StandInMtSensor sensor = new StandInMtSensor(SENSOR, "CMT-01");
        app.connectToBleDeviceForMT(BluetoothTestApp.found(sensor), null, true);
        CameraTestUtil.await(() -> isListening(app, sensor));
        if (calibrated) {
            for (byte mode : new byte[]{5, 3}) {
                app.writeMTGolfControlPoint(SENSOR, (byte) 1, mode, 0);
                idle(1500);
            }
            app.writeMTGolfControlPoint(SENSOR, (byte) 1, (byte) 0, 0);
            idle(100);
        }
        return sensor;
    }

    /** Runs the services that the app started since, as Android would: one instance per class. */
    @SuppressWarnings("unchecked")
    public static void runServices(Application app, Map<String, ServiceController<?>> running) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }
}
