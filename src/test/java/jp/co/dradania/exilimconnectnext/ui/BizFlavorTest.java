/*
 * Runs under BizTestRunner, where the app reports itself as the biz app, with BluetoothTestApp as
 * the application. The first test starts MainActivity with the terms already accepted, and takes
 * every started intent to show that none opens Introduction. The second opens SettingActivity's
 * preference fragment and taps the geotag switch and the operations guide, each found by its row
 * in the root adapter. It then checks that the guide's WebView loads the biz manual URL.
 */
package jp.co.dradania.exilimconnectnext.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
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
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BizTestRunner;
import jp.co.dradania.exilimconnectnext.app.BluetoothTestApp;
import jp.co.dradania.exilimconnectnext.golf.GolfTestUtil;

/**
 * BIZ: the first start without the introduction; the settings of the biz flavor (pref_biz_setting) with the geotag switch, which asks Google
 * location services through LocationMonitor; the biz manual page.
 */
@RunWith(BizTestRunner.class)
@Config(application = BluetoothTestApp.class)
public class BizFlavorTest {

    @Test
    public void theFirstStartGoesOnFromTheTermsWithoutTheIntroduction() {
        App app = (App) RuntimeEnvironment.getApplication();
        // Accepting the terms first lets MainActivity go on past the terms screen.
        AppPreferences.setTermsOfUseAccepted(true, app);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles so that MainActivity's queued start-up steps run before the started activities are
        // read.
        GolfTestUtil.idle(2000);
        // Takes each started intent in turn until none is left; an intent without a component
        // compares as null, which also passes.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals(Introduction.class.getName(), next.getComponent() != null ? next.getComponent().getClassName() : null);
        }
    }

    @Test
    public void bizSettingsAskForLocationAndOpenTheBizManual() {
        App app = (App) RuntimeEnvironment.getApplication();
        // The biz app has a LocationMonitor, which the geotag switch goes through.
        assertTrue(app.isBizApp());
        assertNotNull(app.getLocationMonitor());
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        GolfTestUtil.idle(10);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The biz settings have no lesson entry, while the golf settings do.
        assertNull(fragment.findPreference("lesson"));
        PreferenceScreen screen = fragment.getPreferenceScreen();
        SwitchPreference geotag = (SwitchPreference) fragment.findPreference("embed_geotag");
        // A preference is tapped by finding its row in the screen's root adapter and calling
        // onItemClick with that position, as a tap in the list would.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == geotag) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        // Idles so the location settings check started by the tap can finish.
        GolfTestUtil.idle(100);
        // without Google Play services on the phone the location settings check asks nothing; the choice stays
        assertTrue(geotag.isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("embed_geotag", false));

        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == fragment.findPreference("operations_guide")) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        // Robolectric records the started intent without launching it, so the guide activity is
        // built from that intent here.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(OperationsGuideActivity.class.getName(), intent.getComponent().getClassName());
        Activity guide = Robolectric.buildActivity(OperationsGuideActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.manual_url_biz), shadowOf((WebView) guide.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
