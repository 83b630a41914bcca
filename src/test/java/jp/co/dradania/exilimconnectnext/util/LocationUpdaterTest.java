/*
 * Checks LocationUpdater against Robolectric's shadow LocationManager. Its setting check follows
 * the system location switch, and start begins with no valid fix. A simulated GPS fix delivered on
 * the main looper becomes the current location, and stop makes it invalid again.
 */
package jp.co.dradania.exilimconnectnext.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationUpdaterTest {

    @Test
    public void followsTheLocationSettingAndKeepsTheLatestFix() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        LocationUpdater updater = new LocationUpdater(app);

        // The same updater sees both states, so isEnableLocationSetting must read the live setting
        // on each call.
        shadowOf(locationManager).setLocationEnabled(false);
        assertFalse(updater.isEnableLocationSetting());
        shadowOf(locationManager).setLocationEnabled(true);
        assertTrue(updater.isEnableLocationSetting());

        updater.start();
        assertFalse(updater.isLocationValid());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.68);
        fix.setLongitude(139.76);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // The fix reaches the updater's listener through the main looper, which must be idled
        // before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(updater.isLocationValid());
        assertEquals(35.68, updater.getLocation().getLatitude(), 1e-9);

        updater.stop();
        // After stop, the kept fix no longer counts as valid.
        assertFalse(updater.isLocationValid());
    }
}
