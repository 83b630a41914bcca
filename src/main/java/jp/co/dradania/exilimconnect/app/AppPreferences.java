/*
 * Persists the app's settings and state in the application's default SharedPreferences through
 * static getters and setters that share one set of key constants. Each public accessor delegates
 * to a private typed helper. Each helper looks up the default preferences from the given Context,
 * and each write commits synchronously. Numeric camera settings are stored as strings and parsed
 * on read. The list of known peripherals is flattened into a count key plus four indexed string
 * keys per entry.
 */
package jp.co.dradania.exilimconnect.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class AppPreferences {

	/**
	 * Removes every key in the default preferences, including any not listed in this class, so all
	 * getters fall back to their defaults afterwards.
	 */
	public static void reset(Context inContext) {
		SharedPreferences.Editor theEditor = editPreferences(inContext);
		theEditor.clear().commit();
	}

	public static boolean getTermsOfUseAccepted(Context context) {
		return getBoolean(KEY_TERMS_OF_USE_ACCEPTED, false, context);
	}
	public static void setTermsOfUseAccepted(boolean state, Context context) {
		setBoolean(KEY_TERMS_OF_USE_ACCEPTED, state, context);
	}
	
	/**
	 * Tells "never answered" apart from "answered false", which getQuestionnairesAccepted cannot
	 * do because it returns false in both cases.
	 */
	public static boolean isExistsKey_GetQuestionnairesAccepted(Context context) {
		return isExistsKey(KEY_QUESTIONAIRES_ACCEPTED, context);
	}
	
	public static boolean getQuestionnairesAccepted(Context context) {
		return getBoolean(KEY_QUESTIONAIRES_ACCEPTED, false, context);
	}
	
	public static void setQuestionnairesAccepted(boolean state, Context context) {
		setBoolean(KEY_QUESTIONAIRES_ACCEPTED, state, context);
	}

    public static boolean getIntroductionAccepted(Context context) {
        return getBoolean(KEY_INTRODUCTION_ACCEPTED, false, context);
    }

    public static void setIntroductionAccepted(boolean state, Context context) {
        setBoolean(KEY_INTRODUCTION_ACCEPTED, state, context);
    }

	/**
	 * Rebuilds the list from the count key and the indexed keys that setBleDeviceInfos wrote; with
	 * no stored count the result is an empty list.
	 */
	public static List<PeripheralInfo> getBleDeviceInfos(Context inContext) {
		int theSize = getInt(KEY_PERIPHERALINFO_SIZE, 0, inContext);
		ArrayList<PeripheralInfo> thePeripheralInfos = new ArrayList<PeripheralInfo>(theSize);
		
		// Each field key is its prefix with the index appended, so entry 2's name is read from
		// "PeripheralInfo_Name2".
		for (int i = 0; i < theSize; i++) {
			// An absent indexed key yields an empty string rather than null for that field.
			PeripheralInfo theInfo = new PeripheralInfo(
					getString(KEY_PERIPHERALINFO_DEVICEADDRESS + i, "", inContext),
					getString(KEY_PERIPHERALINFO_NAME + i, "", inContext),
					getString(KEY_PERIPHERALINFO_SSID + i, "", inContext),
					getString(KEY_PERIPHERALINFO_PASSWORD + i, "", inContext));
			thePeripheralInfos.add(theInfo);
		}
		
		return thePeripheralInfos;
	}
	
	/**
	 * Each indexed key is committed on its own, so a list of n entries causes 4n + 1 separate
	 * commits.
	 */
	public static void setBleDeviceInfos(List<PeripheralInfo> inList, Context inContext) {
		// A null list leaves the stored count and entries unchanged.
		if (null != inList) {
			// Keys with an index at or above the new count stay in storage, but getBleDeviceInfos
			// stops at the count and never reads them.
			setInt(KEY_PERIPHERALINFO_SIZE, inList.size(), inContext);

			int i = 0;
			for (PeripheralInfo theInfo : inList) {
				setString(KEY_PERIPHERALINFO_DEVICEADDRESS + i, theInfo.getDeviceAddress(), inContext);
				setString(KEY_PERIPHERALINFO_NAME + i, theInfo.getName(), inContext);
				setString(KEY_PERIPHERALINFO_SSID + i, theInfo.getSSID(), inContext);
				setString(KEY_PERIPHERALINFO_PASSWORD + i, theInfo.getPassword(), inContext);
				i++;
			}
		}
	}
	
	/**
	 * Only the count is reset, which is enough to make getBleDeviceInfos return an empty list.
	 */
	public static void clearBleDeviceInfos(Context inContext) {
		setInt(KEY_PERIPHERALINFO_SIZE, 0, inContext);
	}
	
	public static long getSelectedAlbumID(Context context) {
		// Returns -1 when no album has been selected.
		return getLong(KEY_SELECTED_ALBUM_ID, -1, context);
	}
	public static void setSelectedAlbumID(long inValue, Context context) {
		setLong(KEY_SELECTED_ALBUM_ID, inValue, context);
	}

    /**
     * This class only reads this key, and it counts as true until a false value is stored.
     */
    public static boolean getIsLaunchSceneApplication(Context context) {
        return getBoolean(KEY_IS_LAUNCH_SCENE_APP, true, context);
    }

	public static boolean getAutoSortingToSceneAlbumID(Context context) {
		return getBoolean(KEY_AUTO_SORTING_TO_SCENE_ALBUM, false, context);
	}
	public static void setAutoSortingToSceneAlbumID(boolean inValue, Context context) {
		setBoolean(KEY_AUTO_SORTING_TO_SCENE_ALBUM, inValue, context);
	}

	public static int getHighSpeedCsFps(Context context) {
		// Default 1 applies only when the key is absent; a stored value is parsed as written.
		return getIntFromString(KEY_HIGH_SPEED_CS_FPS, 1, context);
	}
	public static void setHighSpeedCsFps(int inValue, Context context) {
		setStringFromInt(KEY_HIGH_SPEED_CS_FPS, inValue, context);
	}

	public static int getMaxCsShots(Context context) {
		return getIntFromString(KEY_MAX_CS_SHOTS, 4, context);
	}
	public static void setMaxCsShots(int inValue, Context context) {
		setStringFromInt(KEY_MAX_CS_SHOTS, inValue, context);
	}

	public static int getPreRecordCsShots(Context context) {
		return getIntFromString(KEY_PRE_RECORD_CS_SHOTS, 1, context);
	}
	public static void setPreRecordCsShots(int inValue, Context context) {
		setStringFromInt(KEY_PRE_RECORD_CS_SHOTS, inValue, context);
	}

	public static boolean getPreRecordCsShotsFR(Context context) {
		return getBoolean(KEY_PRE_RECORD_CS_SHOTS_FR, false, context);
	}
	public static void setPreRecordCsShotsFR(boolean inValue, Context context) {
		setBoolean(KEY_PRE_RECORD_CS_SHOTS_FR, inValue, context);
	}

	public static boolean getEmbedGeoTag(Context context) {
		return getBoolean(KEY_EMBED_GEOTAG, false, context);
	}

    public static int getIntervalShotInterval(Context context) {
        // Both interval-shot getters return -1 when nothing has been stored.
        return getIntFromString(KEY_INTERVAL_SHOT_INTERVAL, -1, context);
    }
    public static void setIntervalShotInterval(int inValue, Context context) {
        setStringFromInt(KEY_INTERVAL_SHOT_INTERVAL, inValue, context);
    }

    public static int getIntervalShotPattern(Context context) {
        return getIntFromString(KEY_INTERVAL_SHOT_PATTERN, -1, context);
    }
    public static void setIntervalShotPattern(int inValue, Context context) {
        setStringFromInt(KEY_INTERVAL_SHOT_PATTERN, inValue, context);
    }

    public static boolean getAutoCopyAfterShutter(Context context) {
        return getBoolean(KEY_AUTO_COPY_AFTER_SHUTTER, false, context);
    }
    /**
     * Unlike the other setters, this one takes the Context first.
     */
    public static void setAutoCopyAfterShutter(Context inContext, boolean inValue) {
        setBoolean(KEY_AUTO_COPY_AFTER_SHUTTER, inValue, inContext);
    }


	private static String getString(String inKey, String inDefaultValue, Context context) {
		SharedPreferences prefs = getPreferences(context);
		return prefs.getString(inKey, inDefaultValue);
	}
	/**
	 * commit() writes synchronously on the calling thread, so the value is on disk before the
	 * setter returns.
	 */
	private static void setString(String inKey, String inString, Context context) {
		SharedPreferences.Editor prefs = editPreferences(context);
		prefs.putString(inKey, inString);
		prefs.commit();
	}
	
	/**
	 * The default is turned into a string and parsed back, so an absent key yields inDefaultValue.
	 * A stored string that is not a decimal integer makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	private static int getIntFromString(String inKey, int inDefaultValue, Context inContext) {
		return Integer.parseInt(getString(
				inKey,
				String.valueOf(inDefaultValue),
				inContext));
	}
	private static void setStringFromInt(String inKey, int inValue, Context inContext) {
		setString(inKey, String.valueOf(inValue), inContext);
	}
	
	private static int getInt(String inKey, int inDefaultValue, Context inContext) {
		SharedPreferences thePreferences = getPreferences(inContext);
		return thePreferences.getInt(inKey, inDefaultValue);
	}
	private static void setInt(String inKey, int inValue, Context context) {
		SharedPreferences.Editor prefs = editPreferences(context);
		prefs.putInt(inKey, inValue);
		prefs.commit();
	}
	
	private static long getLong(String inKey, long inDefaultValue, Context inContext) {
		SharedPreferences thePreferences = getPreferences(inContext);
		return thePreferences.getLong(inKey, inDefaultValue);
	}
	private static void setLong(String inKey, long inValue, Context context) {
		SharedPreferences.Editor prefs = editPreferences(context);
		prefs.putLong(inKey, inValue);
		prefs.commit();
	}

	private static boolean getBoolean(String key, boolean defaultValue, Context context) {
		SharedPreferences prefs = getPreferences(context);
		return prefs.getBoolean(key, defaultValue);
	}
	private static void setBoolean(String key, boolean state, Context context) {
		SharedPreferences.Editor prefs = editPreferences(context);
		prefs.putBoolean(key, state);
		prefs.commit();
	}
	
	/**
	 * True if the key holds a value of any type, including false.
	 */
	private static boolean isExistsKey(String key, Context context) {
		SharedPreferences prefs = getPreferences(context);
		return prefs.contains(key);
	}
	
	/**
	 * Each call fetches the default preferences for the given Context, so every helper reads and
	 * writes the same store.
	 */
	private static SharedPreferences getPreferences(Context inContext) {
		return PreferenceManager.getDefaultSharedPreferences(inContext);
	}

	private static SharedPreferences.Editor editPreferences(Context context) {
		return getPreferences(context).edit();
	}

	private static final String KEY_TERMS_OF_USE_ACCEPTED = "terms of use accepted";
	private static final String KEY_QUESTIONAIRES_ACCEPTED = "questionnaires accepted";
	private static final String KEY_INTRODUCTION_ACCEPTED = "introduction accepted";
	private static final String KEY_PERIPHERALINFO_SIZE = "PeripheralInfo size";
	private static final String KEY_PERIPHERALINFO_DEVICEADDRESS = "PeripheralInfo_DeviceAddress";
	private static final String KEY_PERIPHERALINFO_NAME = "PeripheralInfo_Name";
	private static final String KEY_PERIPHERALINFO_SSID = "PeripheralInfo_SSID";
	private static final String KEY_PERIPHERALINFO_PASSWORD = "PeripheralInfo_Password";
	private static final String KEY_SELECTED_ALBUM_ID = "SelectedAlbumID";
    public static final String KEY_IS_LAUNCH_SCENE_APP = "launch scene application";
	private static final String KEY_AUTO_SORTING_TO_SCENE_ALBUM = "AutoSortingToSceneAlbum";
	public static final String KEY_HIGH_SPEED_CS_FPS = "high_speed_cs_fps";
	public static final String KEY_MAX_CS_SHOTS = "max_cs_shots";
	public static final String KEY_PRE_RECORD_CS_SHOTS = "pre_record_cs_shots";
	public static final String KEY_PRE_RECORD_CS_SHOTS_FR = "pre_record_cs_shots_fr";
	public static final String KEY_EMBED_GEOTAG = "embed_geotag";
	public static final String KEY_INTERVAL_SHOT_INTERVAL = "interval_shot_interval";
	public static final String KEY_INTERVAL_SHOT_PATTERN = "interval_shot_pattern";
    public static final String KEY_AUTO_COPY_AFTER_SHUTTER = "auto_copy_after_shutter";

}
