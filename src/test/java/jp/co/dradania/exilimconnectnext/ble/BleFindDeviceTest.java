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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.ble.StandInCamera;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleFindDeviceTest {
    /**
     * One {Boolean isFound, BluetoothDevice device} pair per callback; JUnit makes a new instance
     * for each test, so the list starts empty each time.
     */
    private final List<Object[]> mResults = new ArrayList<>();

    private void scan(BleFindDevice finder, String address, long millis) {
        finder.scanStart(address, (isFound, device) -> mResults.add(new Object[]{isFound, device}));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void setBluetooth(boolean enabled) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
    }

    @Test
    public void bluetoothOffReportsNotFoundThenOnFindsTheTargetOnce() {
        setBluetooth(false);
        BleFindDevice finder = new BleFindDevice(RuntimeEnvironment.getApplication());
        new StandInCamera("00:11:22:33:44:55", "EX-ZR1", "ssid", "pw").powerOn();
        new StandInCamera("00:11:22:33:44:77", "EX-ZR2", "ssid2", "pw2").powerOn();
        // With Bluetooth off, the finder still calls back once within 3100 ms, with not found.
        scan(finder, "00:11:22:33:44:77", 3100);
        assertEquals(1, mResults.size());
        assertFalse((Boolean) mResults.get(0)[0]);

        setBluetooth(true);
        // The same finder is reused after Bluetooth comes on; it finds the second camera by its
        // address and calls back once, so the count goes from 1 to 2 and no higher.
        scan(finder, "00:11:22:33:44:77", 4000);
        assertEquals(2, mResults.size());
        assertTrue((Boolean) mResults.get(1)[0]);
        assertEquals("EX-ZR2", ((BluetoothDevice) mResults.get(1)[1]).getName());
    }

    @Test
    public void missingDeviceReportsNotFoundAtTheTimeoutOrOnStop() {
        setBluetooth(true);
        new StandInCamera("00:11:22:33:44:55", "EX-ZR1", "ssid", "pw").powerOn();
        BleFindDevice finder = new BleFindDevice(RuntimeEnvironment.getApplication());
        // The timeout falls between 2900 and 3100 ms: nothing is reported at 2900 ms, and one
        // not-found result with a null device has arrived by 3100 ms.
        scan(finder, "00:11:22:33:44:99", 2900);
        assertTrue(mResults.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, mResults.size());
        assertFalse((Boolean) mResults.get(0)[0]);
        assertNull(mResults.get(0)[1]);

        scan(finder, "00:11:22:33:44:99", 100);
        // Stopping reports not found for the running scan. The second stop and the 4000 ms that
        // pass the timeout add no callback, so the count is exactly 2.
        finder.scanStop();
        finder.scanStop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(2, mResults.size());
        assertFalse((Boolean) mResults.get(1)[0]);
    }
}
