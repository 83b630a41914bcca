/*
 * Runs under GolfTestRunner with BluetoothTestApp, against a paired StandInMtSensor. The first
 * test opens the MT category settings and follows mt_setup to MTSetupActivity with the sensor's
 * address. It waits for the values read from the sensor to show, then changes the volume and the
 * auto power-off switch, and polls the sensor until the new values arrive. The second test follows
 * the lesson entry of the app settings to LessonActivity and checks the golf lesson URL in its
 * WebView. fragment and tap are the shared steps: looking up the settings fragment after idling,
 * and tapping a preference by its row.
 */
package jp.co.dradania.exilimconnectnext.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.BluetoothTestApp;
import jp.co.dradania.exilimconnectnext.app.GolfTestRunner;
import jp.co.dradania.exilimconnectnext.camera.CameraTestUtil;
import jp.co.dradania.exilimconnectnext.golf.GolfTestUtil;
import jp.co.dradania.exilimconnectnext.golf.view.activity.LessonActivity;
import standin.ble.StandInMtSensor;

/**
 * GOLF settings: the sensor's own settings, opened from the MT category settings (read from the
 * sensor and written back); the lesson page from the app settings.
 */
@RunWith(GolfTestRunner.class)
@Config(application = BluetoothTestApp.class)
public class GolfSettingsTest {

    private static PreferenceFragment fragment(Activity activity) {
        // Idles first so the activity's fragment has been attached before it is looked up.
        GolfTestUtil.idle(10);
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * A tap calls onItemClick with the preference's position in the root adapter; a key that is
     * not on the screen taps nothing.
     */
    private static void tap(PreferenceFragment fragment, String key) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == fragment.findPreference(key)) {
                screen.onItemClick(null, null, i, 0);
            }
        }
    }

    @Test
    public void sensorSettingsAreReadAndWrittenBack() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        StandInMtSensor sensor = GolfTestUtil.pairedSensor(app, false);
        // Battery level 60 is shown below as the ico_remote_battery7 icon.
        sensor.setBatteryLevel(60);
        Activity category = Robolectric.buildActivity(SetupCategoryMTActivity.class).setup().get();
        tap(fragment(category), "mt_setup");
        Intent intent = shadowOf(category).getNextStartedActivity();
        // The setup screen learns which sensor to talk to from EXTRA_ADDRESS.
        assertEquals(GolfTestUtil.SENSOR, intent.getStringExtra(MTSetupActivity.EXTRA_ADDRESS));

        PreferenceFragment setup = fragment(Robolectric.buildActivity(MTSetupActivity.class, intent).setup().get());
        Preference version = setup.findPreference("mt_version");
        // The version is read from the sensor after the screen opens, so the test polls until the
        // summary reads 1.00.
        CameraTestUtil.await(() -> "1.00".equals(String.valueOf(version.getSummary())));
        assertEquals(R.drawable.ico_remote_battery7, shadowOf(setup.findPreference("mt_battery").getIcon()).getCreatedFromResId());
        SwitchPreference apo = (SwitchPreference) setup.findPreference("mt_switch_apo");
        // As read from the sensor: auto power-off is on at 15 minutes, and the volume is High.
        assertTrue(apo.isChecked());
        assertEquals("15 minutes", String.valueOf(setup.findPreference("mt_apo").getSummary()));
        assertEquals("High", String.valueOf(setup.findPreference("mt_volume").getSummary()));

        ((ListPreference) setup.findPreference("mt_volume")).setValue("0");
        CameraTestUtil.await(() -> sensor.getVolumeLevel() == 0);
        // Turning the auto power-off switch off writes a time of 0 to the sensor.
        tap(setup, "mt_switch_apo");
        CameraTestUtil.await(() -> sensor.getAutoPowerOffTime() == 0);
    }

    @Test
    public void lessonPageOpensFromTheSettings() {
        App app = (App) RuntimeEnvironment.getApplication();
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The golf settings list the lesson entry, which the biz settings leave out.
        tap(fragment(settings), "lesson");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(LessonActivity.class.getName(), intent.getComponent().getClassName());
        Activity lesson = Robolectric.buildActivity(LessonActivity.class, intent).setup().get();
        // The lesson page loads the golf lesson URL from resources.
        assertEquals(app.getString(R.string.lesson_url_golf), shadowOf((WebView) lesson.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
