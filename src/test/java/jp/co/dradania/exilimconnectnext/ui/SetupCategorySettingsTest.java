/*
 * Checks, under Robolectric with a bare Application, that choices on the camera and MT category
 * screens come back from AppPreferences as the matching enum. The camera test starts
 * SetupCategoryCameraActivity, drains the main looper, and finds its PreferenceFragment. It picks
 * one size through the real list dialog, then sets every entry value of seven lists directly and
 * compares each with its getter. The MT test skips the UI and writes each string-array value
 * straight into the default shared preferences.
 */
package jp.co.dradania.exilimconnectnext.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.ToIntFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.camera.params.PictSize;
import jp.co.dradania.exilimconnectnext.mt.params.RTColor;
import jp.co.dradania.exilimconnectnext.mt.params.RTMode;

/** The category screens store each choice as the value that AppPreferences reads back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SetupCategorySettingsTest {

    @Test
    public void cameraCategoryChoicesAreWhatAppPreferencesReads() {
        Activity activity = Robolectric.buildActivity(SetupCategoryCameraActivity.class).setup().get();
        // Runs work the activity posted while starting, such as a pending fragment commit, before
        // the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The settings fragment must sit in the content view; the cast fails the test if anything
        // else is there.
        PreferenceFragment fragment =
                (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();

        // As a user picks it: tap the entry, then "3264×2448 (4:3)" in its dialog.
        ListPreference pictSize = (ListPreference) fragment.findPreference(AppPreferences.KEY_PICT_SIZE);
        // Finds the entry's index in the screen's flattened root adapter, which is the position
        // onItemClick expects.
        int position = 0;
        while (screen.getRootAdapter().getItem(position) != pictSize) {
            position++;
        }
        // A null parent and view are enough for PreferenceScreen to dispatch the tap, which opens
        // the ListPreference dialog.
        screen.onItemClick(null, null, position, 0);
        // The dialog's window attaches on the next frame; the list's dismissal is posted to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Item 4 is the fifth row of the dialog, which the next assertion expects to be
        // SIZE_3264_2448.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        // Lets the posted dismissal and the saving of the value run before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PictSize.SIZE_3264_2448, AppPreferences.getPictSize(activity));

        // Every entry of every list reads back as the enum with that code.
        Map<String, ToIntFunction<Context>> readers = new HashMap<>();
        // Each getter's enum is reduced to its int code, so all seven lists can share one
        // ToIntFunction map keyed by preference key.
        readers.put(AppPreferences.KEY_PICT_SIZE, c -> AppPreferences.getPictSize(c).intValue());
        readers.put(AppPreferences.KEY_ISO_SENSITIVITY_LIMIT, c -> AppPreferences.getISOSensitivityLimit(c).intValue());
        readers.put(AppPreferences.KEY_VIBRATION_REDUCTION, c -> AppPreferences.getVibrationReduction(c).intValue());
        readers.put(AppPreferences.KEY_LONG_LEGS, c -> AppPreferences.getLongLegs(c).intValue());
        readers.put(AppPreferences.KEY_TRANSFER_SIZE, c -> AppPreferences.getTransferSize(c).intValue());
        readers.put(AppPreferences.KEY_SLEEP_TIME, c -> AppPreferences.getSleepTime(c).intValue());
        readers.put(AppPreferences.KEY_CAMERA_VOLUME, c -> AppPreferences.getCameraVolume(c).intValue());
        // HashMap order is arbitrary, which does not matter because each list is checked on its
        // own.
        for (Map.Entry<String, ToIntFunction<Context>> reader : readers.entrySet()) {
            ListPreference list = (ListPreference) fragment.findPreference(reader.getKey());
            for (CharSequence value : list.getEntryValues()) {
                // setValue writes to the shared preferences, so the getter sees the value at once
                // without a dialog.
                list.setValue(value.toString());
                // The key is the failure message, naming the list whose value read back as a
                // different code.
                assertEquals(reader.getKey(), Integer.parseInt(value.toString()),
                        reader.getValue().applyAsInt(activity));
            }
        }
    }

    @Test
    public void mtCategoryListsHoldEachRealTimeModeAndColour() {
        Context context = RuntimeEnvironment.getApplication();
        String[] modes = context.getResources().getStringArray(R.array.category_mt_rt_mode_values);
        // Equal lengths catch a value missing from the array, or an enum constant added without
        // one.
        assertEquals(RTMode.values().length, modes.length);
        for (String mode : modes) {
            // commit() writes synchronously, so the getter on the next line already sees the
            // value.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(AppPreferences.KEY_GOLF_RT_MODE, mode).commit();
            assertEquals(Integer.parseInt(mode), AppPreferences.getRTMode(context).jsonValue());
        }
        String[] colours = context.getResources().getStringArray(R.array.category_mt_rt_color_values);
        assertEquals(RTColor.values().length, colours.length);
        for (String colour : colours) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(AppPreferences.KEY_RT_COLOR, colour).commit();
            assertEquals(Integer.parseInt(colour), AppPreferences.getRTColor(context).jsonValue());
        }
    }
}
