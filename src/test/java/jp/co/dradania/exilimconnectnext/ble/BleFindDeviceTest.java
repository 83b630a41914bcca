package jp.co.dradania.exilimconnectnext.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.ble.StandInCamera;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleFindDeviceTest {
    private final List<Object[]> mResults = new ArrayList<>();

    private void scan(String address, long millis) {
        BleFindDevice finder = new BleFindDevice(RuntimeEnvironment.getApplication());
        finder.scanStart(address, (isFound, device) -> mResults.add(new Object[]{isFound, device}));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void findsTheAdvertisingTargetOnce() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new StandInCamera("00:11:22:33:44:55", "EX-ZR1", "ssid", "pw").powerOn();
        new StandInCamera("00:11:22:33:44:77", "EX-ZR2", "ssid2", "pw2").powerOn();
        scan("00:11:22:33:44:77", 4000);

        assertEquals(1, mResults.size());
        assertTrue((Boolean) mResults.get(0)[0]);
        assertEquals("EX-ZR2", ((BluetoothDevice) mResults.get(0)[1]).getName());
    }

    @Test
    public void missingDeviceOrBluetoothOffReportsNotFoundAfterTheTimeout() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new StandInCamera("00:11:22:33:44:55", "EX-ZR1", "ssid", "pw").powerOn();
        scan("00:11:22:33:44:99", 2900);
        assertTrue(mResults.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, mResults.size());
        assertFalse((Boolean) mResults.get(0)[0]);
        assertNull(mResults.get(0)[1]);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        scan("00:11:22:33:44:55", 3100);
        assertEquals(2, mResults.size());
        assertFalse((Boolean) mResults.get(1)[0]);
    }
}
