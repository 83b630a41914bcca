/*
 * Drives BluetoothLeClient through App against mSensor, which answers as a paired MT sensor. The
 * @Before method pairs it; each step then sends a command or read through App and waits for the
 * broadcast BluetoothLeClient makes from the reply. mReceived collects every listed action for the
 * whole test. command() and the status step clear it first, so an await's count starts from that
 * point. The first test covers calibration, real time, one-shot swing retrieval, a low-battery
 * alert and the settings reads; the second covers a read from a switched-off sensor.
 */
package jp.co.dradania.exilimconnectnext.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.ble.mt.MTDecoder;
import jp.co.dradania.exilimconnectnext.ble.mt.MTGattAttributes;
import jp.co.dradania.exilimconnectnext.ble.mt.WaistAngleData;
import jp.co.dradania.exilimconnectnext.camera.CameraTestUtil;
import jp.co.dradania.exilimconnectnext.ui.LicenseInfoActivity;
import standin.ble.StandInMtSensor;

/** The golf app and the MT sensor: its notifications and reads, decoded and broadcast by BluetoothLeClient. */
@RunWith(GolfTestRunner.class)
@Config(application = BluetoothTestApp.class)
public class BluetoothLeClientMtTest {
    /**
     * The address of mSensor, used in App's calls and checked in the broadcasts' EXTRA_ADDRESS.
     */
    private static final String MT = "00:11:22:33:44:66";
    private final App mApp = (App) RuntimeEnvironment.getApplication();
    private final StandInMtSensor mSensor = new StandInMtSensor(MT, "CMT-01");
    /**
     * The receiver is registered when the test object is built, so it catches broadcasts from
     * pairing on.
     */
    private final List<Intent> mReceived = CameraTestUtil.listen(mApp, BluetoothLeClient.ACTION_DID_RECEIVE_MT_GOLF_EVENT,
            BluetoothLeClient.ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT, BluetoothLeClient.ACTION_DID_RECEIVE_CALIBRATION_STATUS,
            BluetoothLeClient.ACTION_DID_RECEIVE_WAIST_ANGLE_REALTIME_DATA, BluetoothLeClient.ACTION_DID_RECEIVE_WAIST_ANGLE_POINT_DATA,
            BluetoothLeClient.ACTION_DID_RECEIVE_SWING_DATA, BluetoothLeClient.ACTION_DID_RECEIVE_MT_STATUS,
            BluetoothLeClient.ACTION_DID_RECEIVE_MT_BATTERY_LEVEL, BluetoothLeClient.ACTION_DID_RECEIVE_MT_VERSION,
            BluetoothLeClient.ACTION_DID_RECEIVE_MT_APO, BluetoothLeClient.ACTION_DID_RECEIVE_MT_VOLUME_LEVEL,
            BluetoothLeClient.ACTION_ERROR);

    /** Pairs the sensor as the MT pairing screen does; each of its notifications is turned on 0.5 s apart. */
    @Before
    public void pairTheSensor() throws InterruptedException {
        // GolfTestRunner runs the class as the golf app, and this confirms it.
        assertTrue(mApp.isGolfApp());
        mApp.connectToBleDeviceForMT(BluetoothTestApp.found(mSensor), null, true);
        // Waits until the sensor sees its MT_STATUS notification turned on before checking the
        // connection state.
        CameraTestUtil.await(() -> mSensor.isNotificationEnabled(MTGattAttributes.MT_STATUS));
        assertEquals(BluetoothLeClient.ConnectionState.CONNECTED, mApp.getConnectionStateForMT(MT));
    }

    private List<Intent> all(String action) {
        // Keeps arrival order, so index n - 1 in await is the n-th broadcast of that action.
        return mReceived.stream().filter(i -> i.getAction().equals(action)).collect(Collectors.toList());
    }

    /** Waits for the n-th broadcast of the action (from 1) since the last command. */
    private Intent await(String action, int n) throws InterruptedException {
        // Polls until n broadcasts of the action have come in; a shorter list keeps it waiting.
        CameraTestUtil.await(() -> all(action).size() >= n);
        return all(action).get(n - 1);
    }

    private Intent command(int command, int param, String action) throws InterruptedException {
        // Clearing first lets await(..., 1) pick this command's response and not an older one.
        mReceived.clear();
        mApp.writeMTGolfControlPoint(MT, (byte) command, (byte) param, 0);
        Intent response = await(BluetoothLeClient.ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT, 1);
        // The response echoes the command ID, e.g. command 4 comes back as (byte) 4, which shows
        // it answers this write.
        assertEquals((byte) command, response.getByteExtra(BluetoothLeClient.EXTRA_REQUEST_COMMAND_ID, (byte) 0));
        // With no action the control-point response itself is returned, as for the refusal read by
        // its EXTRA_RESPONSE_VALUE.
        return action == null ? response : await(action, 1);
    }

    private static int event(Intent intent) {
        // Packs the ID and status into one number, e.g. ID 6 with status 0 gives 60; missing
        // extras give -1 * 10 + -1 = -11.
        return intent.getIntExtra(BluetoothLeClient.EXTRA_EVENT_ID, -1) * 10 + intent.getIntExtra(BluetoothLeClient.EXTRA_EVENT_STATUS, -1);
    }

    @Test
    public void theSensorsNotificationsAreDecodedAndBroadcast() throws Exception {
        // Measuring needs a calibrated sensor: refused, then geomagnetism and sensor calibrations.
        assertEquals(2, command(1, 1, null).getIntExtra(BluetoothLeClient.EXTRA_RESPONSE_VALUE, 0));
        // Command 1 with param 5 brings event 60 and then calibration status 4; with param 3,
        // below, event 30 and status 5.
        assertEquals(60, event(command(1, 5, BluetoothLeClient.ACTION_DID_RECEIVE_MT_GOLF_EVENT)));
        assertEquals(4, await(BluetoothLeClient.ACTION_DID_RECEIVE_CALIBRATION_STATUS, 1).getIntExtra(BluetoothLeClient.EXTRA_CALIBRATION_STATUS, 0));
        assertEquals(30, event(command(1, 3, BluetoothLeClient.ACTION_DID_RECEIVE_MT_GOLF_EVENT)));
        assertEquals(5, await(BluetoothLeClient.ACTION_DID_RECEIVE_CALIBRATION_STATUS, 1).getIntExtra(BluetoothLeClient.EXTRA_CALIBRATION_STATUS, 0));

        // Real time: the waist angles stream.
        mSensor.setPose(10.5f, -20f, 3.25f);
        // Once calibrated, the same command 1, 1 that was refused first now starts the stream; the
        // pose's middle value comes back as the rotation.
        WaistAngleData pose = (WaistAngleData) command(1, 1, BluetoothLeClient.ACTION_DID_RECEIVE_WAIST_ANGLE_REALTIME_DATA)
                .getSerializableExtra(BluetoothLeClient.EXTRA_WAIST_ANGLE);
        assertEquals(-20f, pose.getRotation(), 0.01f);

        // One shot: a swing is detected and analysed, then the five waist points and the swing data come in chunks.
        command(1, 2, null);
        command(2, 0, null);
        // swing() reports whether the sensor took the swing; events 10 and then 50 follow as the
        // first and second event broadcasts.
        assertTrue(mSensor.swing());
        assertEquals(10, event(await(BluetoothLeClient.ACTION_DID_RECEIVE_MT_GOLF_EVENT, 1)));
        assertEquals(50, event(await(BluetoothLeClient.ACTION_DID_RECEIVE_MT_GOLF_EVENT, 2)));
        // Command 4 with param 0 asks for the waist points, which come as five broadcasts, the
        // fifth flagged last.
        command(4, 0, null);
        Intent last = await(BluetoothLeClient.ACTION_DID_RECEIVE_WAIST_ANGLE_POINT_DATA, 5);
        assertTrue(MTDecoder.isLastData(last.getByteExtra(BluetoothLeClient.EXTRA_WAIST_ANGLE_FLAG, (byte) 0)));
        WaistAngleData point = (WaistAngleData) last.getSerializableExtra(BluetoothLeClient.EXTRA_WAIST_ANGLE);
        // Point indexes count from 0, so the fifth point is 4.
        assertEquals(4, point.getPointIndex());
        assertEquals(90f, point.getRotation(), 0.01f);
        // Command 4 with param 1 asks for the swing data, which comes in chunks until one carries
        // the last flag.
        command(4, 1, null);
        CameraTestUtil.await(() -> all(BluetoothLeClient.ACTION_DID_RECEIVE_SWING_DATA).stream()
                .anyMatch(i -> MTDecoder.isLastData(i.getByteExtra(BluetoothLeClient.EXTRA_SWING_DATA_FLAG, (byte) 0))));
        List<Intent> chunks = all(BluetoothLeClient.ACTION_DID_RECEIVE_SWING_DATA);
        // Only the first chunk gives the total length; all chunks, appended in arrival order, must
        // add up to it.
        int length = chunks.get(0).getIntExtra(BluetoothLeClient.EXTRA_SWING_DATA_LENGTH, 0);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Intent chunk : chunks) {
            data.write(chunk.getByteArrayExtra(BluetoothLeClient.EXTRA_SWING_DATA));
        }
        assertEquals(length, data.size());

        // A low battery, told by the sensor, is shown on the screen in front.
        Robolectric.buildActivity(LicenseInfoActivity.class).setup();
        // Cleared so the status await below sees only the notification sent next.
        mReceived.clear();
        assertTrue(mSensor.notifyStatus(0));
        assertEquals(0, await(BluetoothLeClient.ACTION_DID_RECEIVE_MT_STATUS, 1).getIntExtra(BluetoothLeClient.EXTRA_MT_STATUS, -1));
        // Runs the pending main-thread work, so the dialog the status causes is shown before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog appears over the LicenseInfoActivity started above.
        assertEquals(mApp.getString(R.string.mt_low_bnattery_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The settings screen reads the sensor's settings, battery and version.
        mSensor.setBatteryLevel(42);
        mApp.readAPO(MT, 0);
        // mSensor answers the APO read with the single byte 15.
        assertArrayEquals(new byte[]{15}, await(BluetoothLeClient.ACTION_DID_RECEIVE_MT_APO, 1).getByteArrayExtra(BluetoothLeClient.EXTRA_MT_APO));
        // These three reads go out back to back; each await filters by its own action, so their
        // order of arrival does not matter.
        mApp.readVolumeLevel(MT, 0);
        mApp.readBatteryLevel(MT, 0);
        mApp.readMTVersion(MT, 0);
        // 42 is the level set above, returned as one byte.
        assertArrayEquals(new byte[]{42}, await(BluetoothLeClient.ACTION_DID_RECEIVE_MT_BATTERY_LEVEL, 1).getByteArrayExtra(BluetoothLeClient.EXTRA_BATTERY_LEVEL));
        assertArrayEquals(new byte[]{1}, await(BluetoothLeClient.ACTION_DID_RECEIVE_MT_VOLUME_LEVEL, 1).getByteArrayExtra(BluetoothLeClient.EXTRA_MT_VOLUME_LEVEL));
        // The version bytes, read in the platform charset, give the text "1.00".
        assertEquals("1.00", new String(await(BluetoothLeClient.ACTION_DID_RECEIVE_MT_VERSION, 1).getByteArrayExtra(BluetoothLeClient.EXTRA_MT_VERSION)));
    }

    @Test
    public void aReadFromASensorSwitchedOffFails() throws Exception {
        mSensor.powerOff();
        CameraTestUtil.await(() -> mApp.getConnectionStateForMT(MT) == BluetoothLeClient.ConnectionState.DEVICE_OFF);
        // Runs the main-thread work queued by the disconnect before the read is sent.
        shadowOf(Looper.getMainLooper()).idle();
        mReceived.clear();
        mApp.readCalibrationStatus(MT, 0);
        // The failed read arrives as ACTION_ERROR carrying the MT golf service UUID and the
        // sensor's address.
        Intent error = await(BluetoothLeClient.ACTION_ERROR, 1);
        assertEquals(UUID.fromString(MTGattAttributes.SERVICE_MT_GOLF), error.getSerializableExtra(BluetoothLeClient.EXTRA_CHARACTERISTIC_UUID));
        assertEquals(MT, error.getStringExtra(BluetoothLeClient.EXTRA_ADDRESS));
    }
}
