/*
 * Shows live-view capture settings as a preference screen whose layout and enabled items depend on
 * the camera series, rec mode and movie flag passed in the intent. The activity copies those
 * extras, plus the stored auto-copy-after-shutter value, into the fragment's arguments. The
 * fragment picks the TR, FR or default preference XML and enables or restricts each setting. While
 * resumed, it keeps summaries in step with shared-preference changes. When the rec mode forbids
 * auto copy, the switch is turned off on screen, and the stored value is set back to true when the
 * fragment pauses.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;

public class LiveViewSettingActivity extends Activity {

	/**
	 * Argument key for the stored auto-copy value; the fragment needs it to know whether it must
	 * switch the setting off and later restore it.
	 */
	private static final String AUTO_COPY_AFTER_SHUTTER = "AutoCopyAfterShutter";
	private ActionBar mActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle theBundle = new Bundle();
		Intent theIntent = getIntent();
		// With no intent the bundle stays empty, so the fragment's getInt and getBoolean reads
		// fall back to 0 and false.
		if (theIntent != null) {
			theBundle.putBoolean("IS_MOVIE", theIntent.getBooleanExtra("IS_MOVIE", false));
			theBundle.putInt("REC_MODE", theIntent.getIntExtra("REC_MODE", 0));
			theBundle.putBoolean("isCameraSeriesTR", theIntent.getBooleanExtra("isCameraSeriesTR", false));
			theBundle.putBoolean("isCameraSeriesFR", theIntent.getBooleanExtra("isCameraSeriesFR", false));
			theBundle.putBoolean(AUTO_COPY_AFTER_SHUTTER, AppPreferences.getAutoCopyAfterShutter(this));
		}

		CustomPreferenceFragment theFragment = new LiveViewSettingActivity.CustomPreferenceFragment();
		theFragment.setArguments(theBundle);
		// Replacing android.R.id.content makes the fragment the activity's whole content, with no
		// layout file.
		getFragmentManager().beginTransaction().replace(android.R.id.content, theFragment).commit();

		mActionBar = getActionBar();
		// Shows the up arrow, whose home item is handled in onOptionsItemSelected.
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem inItem) {
		boolean theIsDone = false;
		switch (inItem.getItemId()) {
		case android.R.id.home:
			backToLiveView();
			theIsDone = true;
			break;
		default:
			theIsDone = super.onOptionsItemSelected(inItem);
		}
		return theIsDone;
	}
	
	@Override
	public void onBackPressed() {
		backToLiveView();
	}
	
	/**
	 * Back and up both start RemoteCaptureActivity explicitly, for the same camera, and then
	 * finish, instead of returning to whatever lies underneath.
	 */
	private void backToLiveView() {
		Intent theIntent = new Intent(this, RemoteCaptureActivity.class);
		Parcelable theAddress = getIntent().getParcelableExtra("ADDRESS");
		theIntent.putExtra("ADDRESS", theAddress);
		startActivity(theIntent);
		finish();
	}
	
	public static class CustomPreferenceFragment extends PreferenceFragment {
		/**
		 * Set when onCreate unchecks auto copy only because the rec mode forbids it; onPause then
		 * writes true back through AppPreferences.
		 */
		private boolean mIsNeedRestoreAutoCopyAfterShutter;
		
		/**
		 * Registered only between onResume and onPause. It refreshes the summary for whichever key
		 * changed; findPreference returns null for keys not on this screen, and setSummary ignores
		 * null.
		 */
		private SharedPreferences.OnSharedPreferenceChangeListener mOnPreferenceChangeListenter = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences inSharedPreferences, String inKey) {
				setSummary(findPreference(inKey));
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Bundle theArguments = getArguments();
			int theRecMode = theArguments.getInt("REC_MODE");
			boolean isMovie = theArguments.getBoolean("IS_MOVIE");
			boolean isCameraTR = theArguments.getBoolean("isCameraSeriesTR");
			boolean isCameraFR = theArguments.getBoolean("isCameraSeriesFR");
			// RecMode classifies the numeric rec mode; values 11 and 12 are matched directly to
			// set isIntelligent and isObservation.
			boolean isRecModeMulti = RecMode.fromJson(theRecMode).isMulti();
			boolean isRecModeInterval = RecMode.fromJson(theRecMode).isInterval();
			boolean isIntelligent = (theRecMode == 11) ? true : false;
			boolean isObservation = (theRecMode == 12) ? true : false;
			boolean isAutoCopyAfterShutter = theArguments.getBoolean(AUTO_COPY_AFTER_SHUTTER);

			int thePreferencesResId = R.xml.pref_liveview;
			// TR takes precedence when both series flags are set. A given XML may lack some keys,
			// hence the null checks below.
			if (isCameraTR) {
				thePreferencesResId = R.xml.pref_liveview_tr;
			} else if (isCameraFR) {
				thePreferencesResId = R.xml.pref_liveview_fr;
			}
			addPreferencesFromResource(thePreferencesResId);

			ListPreference theHighSpeedCsFpsPref = (ListPreference) findPreference("high_speed_cs_fps");
			if (theHighSpeedCsFpsPref != null) {
				// Burst frame-rate and shot-count settings are editable only in a multi rec mode
				// and never on FR cameras, which also get their own choice lists.
				theHighSpeedCsFpsPref.setEnabled(isRecModeMulti && !isCameraFR);
				if (isCameraFR) {
					theHighSpeedCsFpsPref.setEntries(R.array.high_speed_cs_fps_names_fr);
					theHighSpeedCsFpsPref.setEntryValues(R.array.high_speed_cs_fps_values_fr);
				}
			}
			
			ListPreference theMaxCsShotsPref = (ListPreference) findPreference("max_cs_shots");
			if (theMaxCsShotsPref != null) {
				theMaxCsShotsPref.setEnabled(isRecModeMulti && !isCameraFR);
				if (isCameraFR) {
					theMaxCsShotsPref.setEntries(R.array.max_cs_shots_names_fr);
					theMaxCsShotsPref.setEntryValues(R.array.max_cs_shots_values_fr);
				}
			}

			Preference thePreRecordCsShotsPref = findPreference("pre_record_cs_shots");
			// The FR layout uses a different key for this setting, so the second key is tried when
			// the first is missing.
			if (thePreRecordCsShotsPref == null) {
				thePreRecordCsShotsPref = findPreference("pre_record_cs_shots_fr");
			}
			if (thePreRecordCsShotsPref != null) {
				thePreRecordCsShotsPref.setEnabled(isRecModeMulti);
			}

			ListPreference theIntervalPref = (ListPreference) findPreference("interval_shot_interval");
			if (theIntervalPref != null) {
				// Interval is editable only in an interval rec mode that is not observation;
				// observation gets its own choice list.
				theIntervalPref.setEnabled(isRecModeInterval && !isObservation);
				if (isObservation) {
					theIntervalPref.setEntries(R.array.interval_shot_interval_names_observation);
					theIntervalPref.setEntryValues(R.array.interval_shot_interval_values_observation);
				}
				// For rec mode 11 the 5 second choice is blocked inside the list dialog each time
				// it is clicked open.
				if (isIntelligent) {
					final boolean isIntelligentLimited = isIntelligent;
					theIntervalPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference inPreference) {
							final ListPreference theListPreference = (ListPreference)inPreference;
							AlertDialog theDialog = (AlertDialog) theListPreference.getDialog();
							ListView theListView = theDialog.getListView();
							// Kept so that allowed picks still reach the dialog's own item
							// handling.
							final AdapterView.OnItemClickListener theOrgItemClickListener = theListView.getOnItemClickListener();
							theListView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener(){
								public void onChildViewRemoved(View inParent, View inChild) {								}
								// Runs as rows are attached; the row whose text equals the 5
								// second string is disabled and made unclickable.
								public void onChildViewAdded(View inParent, View inChild) {
									CheckedTextView theCheckedTextView = (CheckedTextView) inChild;
									if (isIntelligentLimited) {
										if (theCheckedTextView.getText().equals(getString(R.string.interval_shot_interval_5sec))) {
											inChild.setEnabled(false);
											inChild.setClickable(false);
										}
									}
								}});

							theListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> inParent, View inView, int inPosition, long inId) {
									CheckedTextView theCheckedTextView = (CheckedTextView) inView;
									if (isIntelligentLimited) {
										// A tap on the blocked row returns without calling the
										// original listener, so that choice is not applied.
										if (theCheckedTextView.getText().equals(getString(R.string.interval_shot_interval_5sec))) {
											return;
										}
									}
									theOrgItemClickListener.onItemClick(inParent, inView, inPosition, inId);
								}
							});

							// Returning false does not mark the click as consumed.
							return false;
						}
					});

				}
			}

			// Pattern is editable in any interval rec mode; under observation, the row matching
			// interval_shot_pattern_1 is blocked in its dialog the same way.
			ListPreference thePatternPref = (ListPreference) findPreference("interval_shot_pattern");
			if (thePatternPref != null) {
				thePatternPref.setEnabled(isRecModeInterval);
				final boolean isObservationLimited = isObservation;
				thePatternPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference inPreference) {
						final ListPreference theListPreference = (ListPreference)inPreference;

						AlertDialog theDialog = (AlertDialog) theListPreference.getDialog();
						ListView theListView = theDialog.getListView();
						
						final AdapterView.OnItemClickListener theOrgItemClickListener = theListView.getOnItemClickListener();
						theListView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener(){
							public void onChildViewRemoved(View inParent, View inChild) {								}
							public void onChildViewAdded(View inParent, View inChild) {
								CheckedTextView theCheckedTextView = (CheckedTextView) inChild;
								if (isObservationLimited) {
									if (theCheckedTextView.getText().equals(getString(R.string.interval_shot_pattern_1))) {
										inChild.setEnabled(false);
										inChild.setClickable(false);
									}
								}
							}});

						theListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> inParent, View inView, int inPosition, long inId) {
								CheckedTextView theCheckedTextView = (CheckedTextView) inView;
								if (isObservationLimited) {
									if (theCheckedTextView.getText().equals(getString(R.string.interval_shot_pattern_1))) {
										return;
									}
								}
								theOrgItemClickListener.onItemClick(inParent, inView, inPosition, inId);
							}
						});

						return false;
					}
				});
			}
			
			// Auto copy is allowed only outside interval, multi and movie modes; for example,
			// IS_MOVIE true gives false here even in a single-shot rec mode.
			boolean isAutoCopyEnabled = (!isRecModeInterval && !isRecModeMulti && !isMovie) ? true : false;
			SwitchPreference theAutoCopyAfterShutter = (SwitchPreference) findPreference("auto_copy_after_shutter");
			if (theAutoCopyAfterShutter != null) {
				theAutoCopyAfterShutter.setEnabled(isAutoCopyEnabled);
				
				// setChecked also persists the value, so the flag records that a stored true must
				// be put back. If it was already off, nothing needs restoring.
				if (isAutoCopyEnabled == false && isAutoCopyAfterShutter == true) {
					theAutoCopyAfterShutter.setChecked(false);
					mIsNeedRestoreAutoCopyAfterShutter = true;
				}
			}
			
			// Fills in summaries after all adjustments, so list summaries show the current
			// entries.
			summaryView();
		}
		
		@Override
		public void onResume() {
			super.onResume();
			
			SharedPreferences theSharedPreferences = getPreferenceScreen().getSharedPreferences();
			theSharedPreferences.registerOnSharedPreferenceChangeListener(mOnPreferenceChangeListenter);
		}
		
		@Override
		public void onPause() {
			super.onPause();
			
			SharedPreferences theSharedPreferences = getPreferenceScreen().getSharedPreferences();
			theSharedPreferences.unregisterOnSharedPreferenceChangeListener(mOnPreferenceChangeListenter);
			
			// While the flag is set, every pause writes true back, though the switch on screen
			// stays unchecked.
			if (mIsNeedRestoreAutoCopyAfterShutter) {
				SwitchPreference theAutoCopyAfterShutter = (SwitchPreference) findPreference("auto_copy_after_shutter");
				if (theAutoCopyAfterShutter != null) {
					AppPreferences.setAutoCopyAfterShutter(getActivity(), true);
				}
			}
		}

		private void summaryView() {
			PreferenceScreen thePreferenceScreen = getPreferenceScreen();
			Preference thePreference;
			// Only preferences without a summary from the XML get one; categories are walked
			// through loopOnCategory.
			for (int i=0; i<thePreferenceScreen.getPreferenceCount(); i++) {
				thePreference = thePreferenceScreen.getPreference(i);
				if (thePreference instanceof PreferenceCategory) {
					PreferenceCategory theChildCategory = (PreferenceCategory) thePreference;
					loopOnCategory(theChildCategory);
				} else {
					if (thePreference.getSummary() == null) {
						setSummary(thePreference);
					}
				}
			}
		}
		
		/**
		 * Same walk as summaryView one level down, recursing into nested categories.
		 */
		private void loopOnCategory(PreferenceCategory inCategory) {
			Preference thePreference;
			for (int i=0; i<inCategory.getPreferenceCount(); i++) {
				thePreference = inCategory.getPreference(i);
				if (thePreference instanceof PreferenceCategory) {
					PreferenceCategory theChildCategory = (PreferenceCategory) thePreference;
					loopOnCategory(theChildCategory);
				} else {
					if (thePreference.getSummary() == null) {
						setSummary(thePreference);
					}
				}
			}
		}
		
		private void setSummary(Preference inPreference) {
			if (inPreference == null) {
				return;
			}
			// A preference without a key has no stored value to show.
			String theKey = inPreference.hasKey() ? inPreference.getKey() : null;
			
			if (theKey == null) {
				// Keyが無ければ何もしない
				return;
			}

			if (inPreference instanceof ListPreference) {
				ListPreference theListPreference = (ListPreference) inPreference;
				// A list shows the label of its selected entry, which is null when the stored
				// value matches no entry.
				theListPreference.setSummary(theListPreference.getEntry());
			} else if (inPreference instanceof CheckBoxPreference || inPreference instanceof SwitchPreference) {
				// 特に何もしない
			} else {
				// Any other keyed preference shows its stored string from the default shared
				// preferences, or nothing when none is stored.
				SharedPreferences theSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				inPreference.setSummary(theSharedPreferences.getString(inPreference.getKey(), null));	
			}
			
		}

	}

}
