/*
 * Drives the app's start path through Phone, which boots the app, launches it, waits for labels,
 * presses them and answers permission dialogs. Each test boots one Phone and keeps it in mPhone so
 * tearDown can shut it down. returningUser marks the terms and the introduction as accepted before
 * launch, so a test begins at the permission requests. The tests cover a full first start,
 * declining the terms, and the two ways a denied permission leads to the OS app-details settings.
 */
package jp.co.dradania.exilimconnectnext.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import start.Phone;

/**
 * The start: App, the splash, the main screen, and on a first start the terms of use, the
 * introduction and the permission requests, as the phone runs them from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {
    /**
     * The main screen asks for these two in this order: storage first, then location.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;

    private Phone mPhone;

    @After
    public void tearDown() {
        // Every test must have booted a Phone first, or mPhone is null here.
        mPhone.shutdown();
    }

    private Phone firstStart() {
        // Assigning mPhone here is what lets tearDown find the phone to shut down.
        return mPhone = Phone.boot(null, true, null);
    }

    /** A phone whose user has accepted the terms and seen the introduction. */
    private Phone returningUser() {
        Phone phone = firstStart();
        // The flags are set after boot but before launch, so the launch goes straight past the
        // terms and the introduction.
        AppPreferences.setTermsOfUseAccepted(true, phone.getApp());
        AppPreferences.setIntroductionAccepted(true, phone.getApp());
        return phone;
    }

    @Test
    public void firstStartGoesThroughTheTermsTheIntroductionAndThePermissions() {
        Phone phone = firstStart();
        App app = (App) phone.getApp();
        phone.launch();
        assertTrue(phone.top() instanceof SplashActivity);
        phone.waitFor("Agree");
        assertTrue(phone.top() instanceof UsePolicyActivity);

        phone.press("Agree");
        assertTrue(AppPreferences.getTermsOfUseAccepted(app));
        assertTrue(phone.top() instanceof Introduction);
        phone.press("Next");    // the welcome note
        // Three more pages follow the welcome note; the last page must be showing before Done can
        // be pressed.
        phone.press("Next");
        phone.press("Next");
        phone.press("Next");
        phone.waitFor("EXILIM ALBUM");
        phone.press("Done");
        assertTrue(AppPreferences.getIntroductionAccepted(app));
        assertTrue(phone.top() instanceof MainActivity);

        // Each request is the system dialog, answered with Phone.ALLOW.
        phone.waitFor(STORAGE);
        phone.press(Phone.ALLOW);
        phone.waitFor(LOCATION);
        phone.press(Phone.ALLOW);
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(LOCATION));
        assertTrue(app.didShowMainActivity());
        // With both permissions granted, the pairing button on the main screen is enabled.
        assertTrue(phone.top().findViewById(jp.co.dradania.exilimconnectnext.R.id.button_pairing).isEnabled());
        // asked once: a later return to the main screen asks for nothing
        phone.press("Settings");
        phone.press("back");
        // Running three seconds gives any second permission request time to appear; the main
        // screen still being on top shows that none did.
        phone.run(3000);
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    public void decliningTheTermsClosesTheApp() {
        Phone phone = firstStart();
        phone.launch();
        phone.press("Decline");
        // Time is run so the closing can finish before isClosed is checked.
        phone.run(500);
        assertTrue(phone.isClosed());
        // Declining stores neither acceptance, so the next start shows the terms again.
        assertFalse(AppPreferences.getTermsOfUseAccepted(phone.getApp()));
        assertFalse(AppPreferences.getIntroductionAccepted(phone.getApp()));
    }

    @Test
    public void storageDeniedForGoodEarlierOffersTheOsSettings() {
        Phone phone = returningUser();
        // With storage already denied for good, the launch shows the app's own storage
        // explanation, and its Allow opens the app-details settings for this package instead of a
        // system request.
        phone.deniedForGood(STORAGE);
        phone.launch();
        phone.waitFor("Storage");
        phone.press("Allow");
        // The screen text is the failure message, showing what was on top instead.
        assertTrue(phone.screen(), phone.screen().contains(Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
        assertTrue(phone.screen().contains("package:" + phone.getApp().getPackageName()));
        // back from the settings: asked again (Android answers), Cancel goes on to the location
        phone.press("back");
        phone.press("Cancel");
        phone.waitFor(LOCATION);
    }

    @Test
    public void locationDeniedTwiceOffersTheOsSettings() {
        Phone phone = returningUser();
        phone.launch();
        phone.press(Phone.ALLOW);
        phone.waitFor(LOCATION);
        // A plain denial leads to the app's explanation and a new system request; only after
        // don't-ask-again does its Allow go to the settings.
        phone.press(Phone.DENY);
        // the app explains and asks again
        phone.waitFor("location");
        phone.press("Allow");
        phone.waitFor(LOCATION);
        phone.press(Phone.DONT_ASK_AGAIN);
        phone.waitFor("location");
        phone.press("Allow");
        assertTrue(phone.screen(), phone.screen().contains(Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
    }
}
