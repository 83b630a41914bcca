/*
 * Drives the measurement settings screen under Robolectric by tapping its preferences and picking
 * entries in the dialogs they open, then reads the choices back through AppPreferences. click
 * finds a preference by key on the fragment's screen and taps it. choose adds the pick from the
 * list dialog that the tap opened, then drains the main looper so the queued work runs before the
 * next step.
 */
package jp.co.dradania.exilimconnectnext.golf.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.golf.MTGolfConstant;

/** Measurement settings: what the user picks is read back by AppPreferences, as MTMeasureActivity reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MTMeasureSettingActivityTest {

    private static void click(PreferenceFragment fragment, String key) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (key.equals(screen.getPreference(i).getKey())) {
                // The screen takes the row position for both the position and the id. A key that
                // matches no row taps nothing, and each duplicate would be tapped.
                screen.onItemClick(null, null, i, i);
            }
        }
    }

    private static void choose(PreferenceFragment fragment, String key, int index) {
        click(fragment, key);
        // The preference must open a list dialog, because the latest dialog is taken to be the one
        // this tap just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, index, index);
        // the list posts its dismiss to the dialog's window, which Robolectric doesn't lay out
        dialog.dismiss();
        // Runs the messages still queued on the main looper, so the preference has taken the pick
        // before the caller goes on.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choicesAreSavedUnderTheKeysThatTheMeasureScreenReads() {
        // setup() runs the activity through create, start and resume, so its fragment is attached
        // before the test looks for it.
        MTMeasureSettingActivity activity = Robolectric.buildActivity(MTMeasureSettingActivity.class,
                new Intent().putExtra(MTMeasureActivity.EXTRA_SWITCH_MODE, (byte) 7)).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);

        // Each index is a position in the dialog's list. Club entry 7 must read back as CLUB_7I,
        // gender entry 2 as FEMALE, and age entry 0 as 10.
        choose(fragment, "measure_select_club_type", 7);
        choose(fragment, "measure_select_gender", 2);
        choose(fragment, "measure_select_age", 0);
        choose(fragment, "measure_select_display", 4);
        // A text preference opens an edit dialog instead of a list, so its text is set directly
        // and then committed with the positive button.
        click(fragment, "measure_select_tag");
        ((EditTextPreference) fragment.findPreference("measure_select_tag")).getEditText().setText("range");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Each of the two preferences gets one tap, after which save_bvh must read false and lefty
        // true.
        click(fragment, "measure_save_bvh");
        click(fragment, "GOLF_LEFTY");
        activity.finish();

        // Height is never chosen, so the check for 170 reads whatever the preference yields
        // without a choice.
        Context context = activity;
        assertEquals(MTGolfConstant.ClubType.CLUB_7I, AppPreferences.getMeasureSelectClubType(context));
        assertEquals(MTGolfConstant.Gender.FEMALE, AppPreferences.getMeasureSelectGender(context));
        assertEquals(10, AppPreferences.getMeasureSelectAge(context));
        assertEquals(170, AppPreferences.getMeasureSelectHeight(context));
        assertEquals(4, AppPreferences.getMeasureSelectedDisplay(context));
        assertEquals("range", AppPreferences.getMeasureSelectTag(context));
        assertFalse(AppPreferences.getMeasureSaveBvh(context));
        assertTrue(AppPreferences.getLefty(context));
        // The club row's summary must show the chosen club's setting string.
        assertEquals(MTGolfConstant.ClubType.CLUB_7I.getSettingItemString(context),
                fragment.findPreference("measure_select_club_type").getSummary());
    }
}
