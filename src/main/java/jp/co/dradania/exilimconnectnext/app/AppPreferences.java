/*
 * Keeps the app's settings and small pieces of state in the application's default
 * SharedPreferences, behind static getters and setters that each pair one fixed key with a type
 * and a default. Every accessor goes through the private wrappers near the end, which fetch the
 * preferences for the given Context on each call and commit each write on its own. Many numeric
 * settings are stored as decimal strings and converted with getIntFromString and setStringFromInt,
 * while others use native int, long or boolean entries, so a key must always be read with the same
 * helper family that writes it. Two lists of paired devices are flattened into a count key plus
 * one key per field with the index appended, and the push-notification accessors pick one of four
 * time or count keys from three flags.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnectnext.camera.params.AutoCopyAfterShooting;
import jp.co.dradania.exilimconnectnext.camera.params.ContParam;
import jp.co.dradania.exilimconnectnext.camera.params.ISOSensitivity;
import jp.co.dradania.exilimconnectnext.camera.params.LongLegs;
import jp.co.dradania.exilimconnectnext.camera.params.MovieImageQuality;
import jp.co.dradania.exilimconnectnext.camera.params.MovieQuality;
import jp.co.dradania.exilimconnectnext.camera.params.MovieRecTime;
import jp.co.dradania.exilimconnectnext.camera.params.PictSize;
import jp.co.dradania.exilimconnectnext.camera.params.SleepTime;
import jp.co.dradania.exilimconnectnext.camera.params.TransferSize;
import jp.co.dradania.exilimconnectnext.camera.params.VibrationReduction;
import jp.co.dradania.exilimconnectnext.camera.params.Volume;
import jp.co.dradania.exilimconnectnext.camera.params.Wsky_2Save;
import jp.co.dradania.exilimconnectnext.golf.MTGolfConstant;
import jp.co.dradania.exilimconnectnext.mt.params.APO;
import jp.co.dradania.exilimconnectnext.mt.params.MTVolume;
import jp.co.dradania.exilimconnectnext.mt.params.RTColor;
import jp.co.dradania.exilimconnectnext.mt.params.RTMode;

/**
 * Has no instance state: every field and method is static, and each call reaches storage only
 * through the Context passed in.
 */
public class AppPreferences {

    /**
     * Camera
     */
    public static final String KEY_HIGH_SPEED_CS_FPS = "high_speed_cs_fps";
    /**
     * The string values, not the constant names, are what gets stored; changing a value leaves
     * anything saved under the old string unread, and the getters fall back to their defaults.
     */
    public static final String KEY_MAX_CS_SHOTS = "max_cs_shots";
    public static final String KEY_PRE_RECORD_CS_SHOTS = "pre_record_cs_shots";
    public static final String KEY_PRE_RECORD_CS_SHOTS_FR = "pre_record_cs_shots_fr";
    public static final String KEY_EMBED_GEOTAG = "embed_geotag";
    public static final String KEY_INTERVAL_SHOT_INTERVAL = "interval_shot_interval";
    public static final String KEY_INTERVAL_SHOT_PATTERN = "interval_shot_pattern";
    public static final String KEY_AUTO_COPY_AFTER_SHUTTER = "auto_copy_after_shutter";
    public static final String KEY_GOLF_LEFTY = "GOLF_LEFTY";
    public static final String KEY_GOLF_GUIDE = "GOLF_GUIDE";
    public static final String KEY_GOLF_MIRROR = "GOLF_MIRROR";
    public static final String KEY_GOLF_TRIM = "GOLF_TRIM";
    public static final String KEY_MOVIE_REC_TIME = "MOVIE_REC_TIME";
    public static final String KEY_MOVIE_QUALITY = "MOVIE_QUALITY";
    public static final String KEY_MOVIE_IMAGE_QUALITY = "MOVIE_IMAGE_QUALITY";
    public static final String KEY_MOTION_SHUTTER = "MOTION_SHUTTER";
    public static final String KEY_AUTO_COPY_AFTER_SHOOTING = "AUTO_COPY_AFTER_SHOOTING";
    /**
     * The stored string is spelled differently from the constant name; keep it exactly as it is so
     * values already saved stay readable.
     */
    public static final String KEY_PRE_RECORD_CS_SHOTS_SW = "PRE_RECODE_CS_SHOTS_SW";
    public static final String KEY_STILL_MOVIE_SW = "STILL_MOVIE_SW";
    public static final String KEY_CAMERA_VOLUME = "camera_volume";

    public static final String KEY_MT_VOLUME = "mt_volume";
    public static final String KEY_MT_APO = "mt_apo";

    // [Golf]
    public static final String KEY_GOLF_RT_MODE = "golf_rt_mode";
    public static final String KEY_RT_COLOR = "mt_color_setting";
    /**
     * Written and read as a native int through setInt and getInt, unlike most settings here, which
     * are stored as strings.
     */
    public static final String KEY_CALIBRATION_STATUS = "calibration_status";

    // [Setting]
    public static final String KEY_VIBRATION_REDUCTION = "VIBRATION_REDUCTION";
    public static final String KEY_PICT_SIZE = "PICT_SIZE";
    public static final String KEY_ISO_SENSITIVITY_LIMIT = "ISO_SENSITIVITY_LIMIT";
    public static final String KEY_WSKY_2SAVE = "WSKY_2SAVE";
    public static final String KEY_LONG_LEGS = "LONG_LEGS";
    public static final String KEY_SLEEP_TIME = "sleep_time";
    public static final String KEY_TRANSFER_SIZE = "TRANSFER_SIZE";
    public static final String KEY_CAMERA_ADDRESS = "camera_address";
    public static final String KEY_CAMERA_PORT = "camera_port";
    /**
     * The size key holds how many entries are stored, and each field key is a prefix with the
     * entry index appended, so entry 1's name lives under "PeripheralInfo_Name1".
     */
    private static final String KEY_PERIPHERALINFO_SIZE = "PeripheralInfo size";
    private static final String KEY_PERIPHERALINFO_DEVICEADDRESS = "PeripheralInfo_DeviceAddress";
    private static final String KEY_PERIPHERALINFO_NAME = "PeripheralInfo_Name";
    private static final String KEY_PERIPHERALINFO_SSID = "PeripheralInfo_SSID";
    private static final String KEY_PERIPHERALINFO_PASSWORD = "PeripheralInfo_Password";
    private static final String KEY_PERIPHERALINFO_MT_DEVICEADDRESS = "PeripheralInfo_MT_DeviceAddress";
    private static final String KEY_PERIPHERALINFO_MT_NAME = "PeripheralInfo_MT_Name";
    /**
     * The second device list has its own count key and its own field prefixes, so
     * "PeripheralInfo_MT_Name0" never collides with "PeripheralInfo_Name0" from the first list.
     */
    private static final String KEY_PERIPHERALINFO_MT_SIZE = "PeripheralInfo MT size";
    private static final String KEY_PERIPHERALINFO_MT_SSID = "PeripheralInfo_MT_SSID";
    private static final String KEY_PERIPHERALINFO_MT_PASSWORD = "PeripheralInfo_MT_Password";
    private static final String KEY_SELECTED_ALBUM_ID = "SelectedAlbumID";
    public static final String KEY_IS_LAUNCH_SCENE_APP = "launch scene application";

    /** ソート機能 */
    private static final String KEY_AUTO_SORTING_TO_SCENE_ALBUM = "AutoSortingToSceneAlbum";

    /**
     * Notification
     */
    private static final String KEY_IMAGE_PUSH_COUNT = "IMAGE_PUSH_COUNT";
    /**
     * The four count keys and the four time keys below are chosen among by getPushCount,
     * setPushCount, getLastPushTime and setLastPushTime from the image, movie and auto flags.
     */
    private static final String KEY_IMAGE_PUSH_COUNT_AUTO = "IMAGE_PUSH_COUNT_AUTO";
    private static final String KEY_MOVIE_PUSH_COUNT = "MOVIE_PUSH_COUNT";
    private static final String KEY_MOVIE_PUSH_COUNT_AUTO = "MOVIE_PUSH_COUNT_AUTO";
    private static final String KEY_LAST_IMAGE_PUSH_TIME = "LAST_IMAGE_PUSH_TIME";
    private static final String KEY_LAST_IMAGE_PUSH_TIME_AUTO = "LAST_IMAGE_PUSH_TIME_AUTO";
    private static final String KEY_LAST_MOVIE_PUSH_TIME = "LAST_MOVIE_PUSH_TIME";
    private static final String KEY_LAST_MOVIE_PUSH_TIME_AUTO = "LAST_MOVIE_PUSH_TIME_AUTO";
    /**
     * Stored as a native int and read back with 0 when never written.
     */
    private static final String KEY_PARING_COUNT = "PARING_COUNT";
    private static final String KEY_ENABLED_NOTIFICATION = "ENABLED_NOTIFICATION";

    /**
     * First boot
     */
    private static final String KEY_TERMS_OF_USE_ACCEPTED = "terms of use accepted";
    private static final String KEY_INTRODUCTION_ACCEPTED = "introduction accepted";

    /**
     * Physical Information
     */
    public static final String KEY_MEASURE_SELECT_CLUB_TYPE = "measure_select_club_type";
    public static final String KEY_MEASURE_SELECT_GENDER = "measure_select_gender";
    public static final String KEY_MEASURE_SELECT_AGE = "measure_select_age";
    public static final String KEY_MEASURE_SELECT_HEIGHT = "measure_select_height";
    public static final String KEY_MEASURE_SELECT_WEIGHT = "measure_select_weight";
    public static final String KEY_MEASURE_SELECT_TAG = "measure_select_tag";
    public static final String KEY_MEASURE_SAVE_BVH = "measure_save_bvh";
    public static final String KEY_MEASURE_SELECTED_DISPLAY = "measure_select_display";

    /**
     * Clearing the default preferences removes every key in that file, not only the keys named
     * here, so every getter afterwards returns its default, such as false for the terms of use.
     */
    public static void reset(Context context) {
        editPreferences(context).clear().commit();
    }

    public static boolean getTermsOfUseAccepted(Context context) {
        // Defaults to false, so it reads as not accepted until the setter has stored true.
        return getBoolean(KEY_TERMS_OF_USE_ACCEPTED, false, context);
    }

    public static void setTermsOfUseAccepted(boolean accepted, Context context) {
        setBoolean(KEY_TERMS_OF_USE_ACCEPTED, accepted, context);
    }

    public static boolean getIntroductionAccepted(Context context) {
        return getBoolean(KEY_INTRODUCTION_ACCEPTED, false, context);
    }

    public static void setIntroductionAccepted(boolean accepted, Context context) {
        setBoolean(KEY_INTRODUCTION_ACCEPTED, accepted, context);
    }

    /** BLE List */
    public static List<PeripheralInfo> getBleDeviceInfos(Context context) {
        // The count is read first; when it was never stored it is 0, the loop does not run and an
        // empty list comes back.
        final int size = getInt(KEY_PERIPHERALINFO_SIZE, 0, context);
        final List<PeripheralInfo> bleDeviceInfos = new ArrayList<PeripheralInfo>(size);
        for (int i = 0; i < size; i++) {
            // The index is appended to the prefix, so with a count of 2 this reads
            // "PeripheralInfo_DeviceAddress0" and then "PeripheralInfo_DeviceAddress1"; a field
            // that was never stored comes back as "".
            String deviceAddress = getString(KEY_PERIPHERALINFO_DEVICEADDRESS + i, "", context);
            String name = getString(KEY_PERIPHERALINFO_NAME + i, "", context);
            String ssid = getString(KEY_PERIPHERALINFO_SSID + i, "", context);
            String password = getString(KEY_PERIPHERALINFO_PASSWORD + i, "", context);
            // Each entry is rebuilt from its four strings in the same index order the setter wrote
            // them.
            PeripheralInfo peripheralInfo = new PeripheralInfo(deviceAddress, name, ssid, password);
            bleDeviceInfos.add(peripheralInfo);
        }
        return bleDeviceInfos;
    }

    public static void setBleDeviceInfos(List<PeripheralInfo> bleDeviceInfos, Context context) {

        // A null list writes nothing, so the previously stored count and entries stay as they
        // were; an empty list writes a count of 0 instead.
        if (null != bleDeviceInfos) {
            // The count is committed before the entries, and each field is committed separately,
            // so a list of n entries makes 4n+1 commits. Writing a shorter list than before leaves
            // the higher-index keys in storage, but the getter stops at the new count and never
            // reads them.
            setInt(KEY_PERIPHERALINFO_SIZE, bleDeviceInfos.size(), context);
            // The for-each loop has no index of its own, so this counter supplies it; it must rise
            // once per entry so the keys line up with the getter's 0 to size-1 loop.
            int i = 0;
            for (PeripheralInfo peripheralInfo : bleDeviceInfos) {
                setString(KEY_PERIPHERALINFO_DEVICEADDRESS + i, peripheralInfo.getDeviceAddress(), context);
                setString(KEY_PERIPHERALINFO_NAME + i, peripheralInfo.getName(), context);
                setString(KEY_PERIPHERALINFO_SSID + i, peripheralInfo.getSSID(), context);
                setString(KEY_PERIPHERALINFO_PASSWORD + i, peripheralInfo.getPassword(), context);
                i++;
            }
        }
    }

    /**
     * Only the count is reset; the indexed field keys stay in storage but are no longer read, and
     * a later set overwrites them index by index.
     */
    public static void clearBleDeviceInfos(Context context) {
        setInt(KEY_PERIPHERALINFO_SIZE, 0, context);
    }

    public static long getSelectedAlbumID(Context context) {
        // Returns -1 when no album ID has been stored.
        return getLong(KEY_SELECTED_ALBUM_ID, -1, context);
    }

    public static void setSelectedAlbumID(long albumID, Context context) {
        setLong(KEY_SELECTED_ALBUM_ID, albumID, context);
    }

    public static long getLastImagePushTime(Context context) {
        // Times and counts for pushes all default to 0 when never stored.
        return getLong(KEY_LAST_IMAGE_PUSH_TIME, 0, context);
    }

    public static void setLastImagePushTime(long time, Context context) {
        setLong(KEY_LAST_IMAGE_PUSH_TIME, time, context);
    }

    public static int getImagePushCount(Context context) {
        return getInt(KEY_IMAGE_PUSH_COUNT, 0, context);
    }

    public static void setImagePushCount(int count, Context context) {
        setInt(KEY_IMAGE_PUSH_COUNT, count, context);
    }

    public static long getLastMoviePushTime(Context context) {
        return getLong(KEY_LAST_MOVIE_PUSH_TIME, 0, context);
    }

    public static void setLastMoviePushTime(long time, Context context) {
        setLong(KEY_LAST_MOVIE_PUSH_TIME, time, context);
    }

    public static int getMoviePushCount(Context context) {
        return getInt(KEY_MOVIE_PUSH_COUNT, 0, context);
    }

    public static void setMoviePushCount(int count, Context context) {
        setInt(KEY_MOVIE_PUSH_COUNT, count, context);
    }

    public static long getLastImagePushTimeAuto(Context context) {
        return getLong(KEY_LAST_IMAGE_PUSH_TIME_AUTO, 0, context);
    }

    public static void setLastImagePushTimeAuto(long time, Context context) {
        setLong(KEY_LAST_IMAGE_PUSH_TIME_AUTO, time, context);
    }

    public static int getImagePushCountAuto(Context context) {
        return getInt(KEY_IMAGE_PUSH_COUNT_AUTO, 0, context);
    }

    public static void setImagePushCountAuto(int count, Context context) {
        setInt(KEY_IMAGE_PUSH_COUNT_AUTO, count, context);
    }

    public static long getLastMoviePushTimeAuto(Context context) {
        return getLong(KEY_LAST_MOVIE_PUSH_TIME_AUTO, 0, context);
    }

    public static void setLastMoviePushTimeAuto(long time, Context context) {
        setLong(KEY_LAST_MOVIE_PUSH_TIME_AUTO, time, context);
    }

    public static int getMoviePushCountAuto(Context context) {
        return getInt(KEY_MOVIE_PUSH_COUNT_AUTO, 0, context);
    }

    public static void setMoviePushCountAuto(int count, Context context) {
        setInt(KEY_MOVIE_PUSH_COUNT_AUTO, count, context);
    }

    /**
     * Image wins over movie when both flags are set, and auto picks the auto key within each kind;
     * with isImage false, isMovie true and isAuto true this reads LAST_MOVIE_PUSH_TIME_AUTO. With
     * neither image nor movie set, no key is read and 0 comes back.
     */
    public static long getLastPushTime(boolean isImage, boolean isMovie, boolean isAuto,
            Context context) {
        long value = 0L;
        if (isImage) {
            if (isAuto) {
                value = getLastImagePushTimeAuto(context);
            } else {
                value = getLastImagePushTime(context);
            }
        } else if (isMovie) {
            if (isAuto) {
                value = getLastMoviePushTimeAuto(context);
            } else {
                value = getLastMoviePushTime(context);
            }
        }
        return value;
    }

    public static void setLastPushTime(long time, boolean isImage, boolean isMovie, boolean isAuto,
            Context context) {
        // With neither isImage nor isMovie set, nothing is written.
        if (isImage) {
            if (isAuto) {
                setLastImagePushTimeAuto(time, context);
            } else {
                setLastImagePushTime(time, context);
            }
        } else if (isMovie) {
            if (isAuto) {
                setLastMoviePushTimeAuto(time, context);
            } else {
                setLastMoviePushTime(time, context);
            }
        }
    }

    /**
     * Routes the same way as getLastPushTime, with image taking precedence and 0 returned when
     * neither kind is chosen.
     */
    public static int getPushCount(boolean isImage, boolean isMovie, boolean isAuto,
            Context context) {
        int count = 0;
        if (isImage) {
            if (isAuto) {
                count = getImagePushCountAuto(context);
            } else {
                count = getImagePushCount(context);
            }
        } else if (isMovie) {
            if (isAuto) {
                count = getMoviePushCountAuto(context);
            } else {
                count = getMoviePushCount(context);
            }
        }
        return count;
    }

    public static void setPushCount(int count, boolean isImage, boolean isMovie, boolean isAuto,
            Context context) {
        // Uses the same routing as setLastPushTime; if neither kind flag is set the count is not
        // stored.
        if (isImage) {
            if (isAuto) {
                setImagePushCountAuto(count, context);
            } else {
                setImagePushCount(count, context);
            }
        } else if (isMovie) {
            if (isAuto) {
                setMoviePushCountAuto(count, context);
            } else {
                setMoviePushCount(count, context);
            }
        }
    }

    public static boolean getIsLaunchSceneApplication(Context context) {
        // Defaults to true, so it reads true until the key holds false; this class has no setter
        // for it, only the public key constant.
        return getBoolean(KEY_IS_LAUNCH_SCENE_APP, true, context);
    }

    public static boolean getAutoSortingToSceneAlbumID(Context context) {
        // Returns the stored boolean flag, false when unset.
        return getBoolean(KEY_AUTO_SORTING_TO_SCENE_ALBUM, false, context);
    }

    public static void setAutoSortingToSceneAlbumID(boolean isAuto, Context context) {
        setBoolean(KEY_AUTO_SORTING_TO_SCENE_ALBUM, isAuto, context);
    }

    public static int getHighSpeedCsFps(Context context) {
        // Stored as a decimal string; when unset the default 1 is turned into "1" and parsed back
        // to 1.
        return getIntFromString(KEY_HIGH_SPEED_CS_FPS, 1, context);
    }

    public static void setHighSpeedCsFps(int value, Context context) {
        setStringFromInt(KEY_HIGH_SPEED_CS_FPS, value, context);
    }

    public static int getMaxCsShots(Context context) {
        // Defaults to 4 when nothing is stored.
        return getIntFromString(KEY_MAX_CS_SHOTS, 4, context);
    }

    public static void setMaxCsShots(int value, Context context) {
        setStringFromInt(KEY_MAX_CS_SHOTS, value, context);
    }

    public static int getPreRecordCsShots(Context context) {
        // The default comes from the enum's JSON value, so the stored number uses the same
        // encoding as that value.
        return getIntFromString(KEY_PRE_RECORD_CS_SHOTS, ContParam.PreRecordCsShots.PRE_RECORD_CS_SHOTS_0.jsonValue(), context);
    }

    public static void setPreRecordCsShots(int value, Context context) {
        setStringFromInt(KEY_PRE_RECORD_CS_SHOTS, value, context);
    }

    public static boolean getPreRecordCsShotsFR(Context context) {
        return getBoolean(KEY_PRE_RECORD_CS_SHOTS_FR, false, context);
    }

    public static void setPreRecordCsShotsFR(boolean value, Context context) {
        setBoolean(KEY_PRE_RECORD_CS_SHOTS_FR, value, context);
    }

    public static boolean getEmbedGeoTag(Context context) {
        // Only a getter exists here; it reads false until the key holds true.
        return getBoolean(KEY_EMBED_GEOTAG, false, context);
    }

    public static int getIntervalShotInterval(Context context) {
        // Returns -1 when unset, and likewise for the pattern below.
        return getIntFromString(KEY_INTERVAL_SHOT_INTERVAL, -1, context);
    }

    public static void setIntervalShotInterval(int value, Context context) {
        setStringFromInt(KEY_INTERVAL_SHOT_INTERVAL, value, context);
    }

    public static int getIntervalShotPattern(Context context) {
        return getIntFromString(KEY_INTERVAL_SHOT_PATTERN, -1, context);
    }

    public static void setIntervalShotPattern(int value, Context context) {
        setStringFromInt(KEY_INTERVAL_SHOT_PATTERN, value, context);
    }

    public static boolean getAutoCopyAfterShutter(Context context) {
        return getBoolean(KEY_AUTO_COPY_AFTER_SHUTTER, false, context);
    }

    /**
     * Setters in this class take their arguments in two orders, some (Context, value) and some
     * (value, Context), so each call must match its own signature.
     */
    public static void setAutoCopyAfterShutter(Context context, boolean value) {
        setBoolean(KEY_AUTO_COPY_AFTER_SHUTTER, value, context);
    }

    public static boolean getLefty(Context context) {
        return getBoolean(KEY_GOLF_LEFTY, false, context);
    }

    public static void setLefty(boolean value, Context context) {
        setBoolean(KEY_GOLF_LEFTY, value, context);
    }

    public static boolean getGuide(Context context) {
        return getBoolean(KEY_GOLF_GUIDE, false, context);
    }

    public static void setGuide(boolean value, Context context) {
        setBoolean(KEY_GOLF_GUIDE, value, context);
    }

    public static boolean getMirror(Context context) {
        return getBoolean(KEY_GOLF_MIRROR, false, context);
    }

    public static void setMirror(boolean value, Context context) {
        setBoolean(KEY_GOLF_MIRROR, value, context);
    }

    public static boolean getTrim(Context context) {
        return getBoolean(KEY_GOLF_TRIM, false, context);
    }

    public static void setTrim(boolean value, Context context) {
        setBoolean(KEY_GOLF_TRIM, value, context);
    }

    public static int getMovieRecTime(Context context) {
        // Kept as a plain int, not as an enum; the default is the OFF constant's int value.
        return getIntFromString(KEY_MOVIE_REC_TIME, MovieRecTime.OFF.intValue(), context);
    }

    public static void setMovieRecTime(Context context, int value) {
        setStringFromInt(KEY_MOVIE_REC_TIME, value, context);
    }

    public static MovieQuality getMovieQuality(Context context) {
        // The stored int is mapped back through MovieQuality.fromInt, with NONE's int value used
        // when unset.
        return MovieQuality.fromInt(getIntFromString(KEY_MOVIE_QUALITY, MovieQuality.NONE.intValue(), context));
    }

    public static void setMovieQuality(Context context, MovieQuality value) {
        // Calls intValue on the argument, so a null value throws NullPointerException before
        // anything is written.
        setStringFromInt(KEY_MOVIE_QUALITY, value.intValue(), context);
    }

    public static MovieImageQuality getMovieImageQuality(Context context) {
        return MovieImageQuality.fromInt(getIntFromString(KEY_MOVIE_IMAGE_QUALITY, MovieImageQuality.ECONOMY.intValue(), context));
    }

    public static void setMovieImageQuality(Context context, MovieImageQuality value) {
        setStringFromInt(KEY_MOVIE_IMAGE_QUALITY, value.intValue(), context);
    }

    public static boolean getMotionShutter(Context context) {
        return getBoolean(KEY_MOTION_SHUTTER, false, context);
    }

    public static void setMotionShutter(Context context, boolean value) {
        setBoolean(KEY_MOTION_SHUTTER, value, context);
    }

    public static int getAutoCopyAfterShooting(Context context) {
        return getIntFromString(KEY_AUTO_COPY_AFTER_SHOOTING, AutoCopyAfterShooting.MANUAL.intValue(), context);
    }

    public static void setAutoCopyAfterShooting(Context context, int value) {
        setStringFromInt(KEY_AUTO_COPY_AFTER_SHOOTING, value, context);
    }

    public static boolean getPreRecordCsShotsSw(Context context) {
        return getBoolean(KEY_PRE_RECORD_CS_SHOTS_SW, false, context);
    }

    public static void setPreRecordCsShotsSw(boolean value, Context context) {
        setBoolean(KEY_PRE_RECORD_CS_SHOTS_SW, value, context);
    }

    public static boolean getStillMovieSw(Context context) {
        return getBoolean(KEY_STILL_MOVIE_SW, false, context);
    }

    public static void setStillMovieSw(boolean value, Context context) {
        setBoolean(KEY_STILL_MOVIE_SW, value, context);
    }

    public static Volume getCameraVolume(Context context) {
        // When unset, -1 is passed to Volume.fromInt, and what it maps to is decided there; the MT
        // volume and APO getters below work the same way.
        return Volume.fromInt(getIntFromString(KEY_CAMERA_VOLUME, -1, context));
    }

    public static void setCameraVolume(Volume value, Context context) {
        setStringFromInt(KEY_CAMERA_VOLUME, value.intValue(), context);
    }

    public static void setMTVolume(MTVolume value, Context context) {
        setStringFromInt(KEY_MT_VOLUME, value.intValue(), context);
    }

    public static MTVolume getMTVolume(Context context) {
        return MTVolume.fromInt(getIntFromString(KEY_MT_VOLUME, -1, context));
    }

    public static void setMTAPO(APO value, Context context) {
        setStringFromInt(KEY_MT_APO, value.intValue(), context);
    }

    public static APO getMTAPO(Context context) {
        return APO.fromInt(getIntFromString(KEY_MT_APO, -1, context));
    }

    public static void setRTMode(RTMode value, Context context) {
        // Writes the JSON value as a decimal string, the same format setStringFromInt produces, so
        // getIntFromString can parse it back.
        setString(KEY_GOLF_RT_MODE, String.valueOf(value.jsonValue()), context);
    }

    public static RTMode getRTMode(Context context) {
        // Maps back with RTMode.fromJson rather than fromInt, using GOLF_RT_F's JSON value when
        // unset.
        return RTMode.fromJson(getIntFromString(KEY_GOLF_RT_MODE, RTMode.GOLF_RT_F.jsonValue(), context));
    }

    public static void setRTColor(RTColor value, Context context) {
        setString(KEY_RT_COLOR, String.valueOf(value.jsonValue()), context);
    }

    public static RTColor getRTColor(Context context) {
        // When unset, -1 is passed to RTColor.fromJson.
        return RTColor.fromJson(getIntFromString(KEY_RT_COLOR, -1, context));
    }

    public static void setCalibrationStatus(int status, Context context) {
        // Stored as a native int, so the key must be read with getInt; reading it through
        // getString would throw ClassCastException.
        setInt(KEY_CALIBRATION_STATUS, status, context);
    }

    public static int getCalibrationStatus(Context context) {
        // Returns -1 when no calibration status has been stored.
        return getInt(KEY_CALIBRATION_STATUS, -1, context);
    }

    public static VibrationReduction getVibrationReduction(Context context) {
        return VibrationReduction.fromInt(getIntFromString(KEY_VIBRATION_REDUCTION, VibrationReduction.OFF.intValue(), context));
    }

    public static void setVibrationReduction(Context context, VibrationReduction value) {
        setStringFromInt(KEY_VIBRATION_REDUCTION, value.intValue(), context);
    }

    public static PictSize getPictSize(Context context) {
        return PictSize.fromInt(getIntFromString(KEY_PICT_SIZE, PictSize.NONE.intValue(), context));
    }

    public static void setPictSize(Context context, PictSize value) {
        setStringFromInt(KEY_PICT_SIZE, value.intValue(), context);
    }

    public static ISOSensitivity getISOSensitivityLimit(Context context) {
        // Defaults to ISO_51200's int value when unset.
        return ISOSensitivity.fromInt(getIntFromString(KEY_ISO_SENSITIVITY_LIMIT, ISOSensitivity.ISO_51200.intValue(), context));
    }

    public static void setISOSensitivityLimit(Context context, ISOSensitivity value) {
        setStringFromInt(KEY_ISO_SENSITIVITY_LIMIT, value.intValue(), context);
    }

    public static Wsky_2Save getWsky2Save(Context context) {
        // Kept as a real boolean, converted with fromBoolean on read and boolValue on write.
        return Wsky_2Save.fromBoolean(getBoolean(KEY_WSKY_2SAVE, false, context));
    }

    public static void setWsky2Save(Context context, Wsky_2Save value) {
        setBoolean(KEY_WSKY_2SAVE, value.boolValue(), context);
    }

    public static LongLegs getLongLegs(Context context) {
        return LongLegs.fromInt(getIntFromString(KEY_LONG_LEGS, LongLegs.STANDING.intValue(), context));
    }

    public static void setLongLegs(Context context, LongLegs value) {
        setStringFromInt(KEY_LONG_LEGS, value.intValue(), context);
    }

    public static SleepTime getSleepTime(Context context) {
        return SleepTime.fromInt(getIntFromString(KEY_SLEEP_TIME, SleepTime.OFF.intValue(), context));
    }

    public static void setSleepTime(SleepTime value, Context context) {
        setStringFromInt(KEY_SLEEP_TIME, value.intValue(), context);
    }

    public static TransferSize getTransferSize(Context context) {
        return TransferSize.fromInt(getIntFromString(KEY_TRANSFER_SIZE, TransferSize.OFF.intValue(), context));
    }

    public static void setTransferSize(Context context, TransferSize value) {
        setStringFromInt(KEY_TRANSFER_SIZE, value.intValue(), context);
    }

    /**
     * Notification Wrapper
     */

    public static boolean isEnabledNotification(Context context) {
        // Defaults to false until the setter stores true.
        return getBoolean(KEY_ENABLED_NOTIFICATION, false, context);
    }

    public static void setIsEnabledNotification(boolean isEnable, Context context) {
        setBoolean(KEY_ENABLED_NOTIFICATION, isEnable, context);
    }

    public static int getParingCount(Context context) {
        // Stored as a native int, 0 when never written.
        return getInt(KEY_PARING_COUNT, 0, context);
    }

    public static void setParingCount(int paringCount, Context context) {
        setInt(KEY_PARING_COUNT, paringCount, context);
    }

    /**
     * Where the app looks for the camera on its Wi-Fi network. Unset, the camera's own address is
     * used; runs and tests against a stand-in camera set these two keys (strings).
     */
    public static String getCameraAddress(Context context, String defaultAddress) {
        // Returns the stored string as is; the given defaultAddress is returned only when the key
        // is absent.
        return getString(KEY_CAMERA_ADDRESS, defaultAddress, context);
    }

    public static int getCameraPort(Context context, int defaultPort) {
        // The stored string is parsed with no fallback, so "80" gives 80 but a non-numeric value
        // throws NumberFormatException.
        return getIntFromString(KEY_CAMERA_PORT, defaultPort, context);
    }

    /**
     * SharedPreference Wrapper
     */
    private static String getString(String key, String defaultValue, Context context) {
        // Throws ClassCastException if the key holds a value of another type, such as an int
        // written by setInt.
        return getPreferences(context).getString(key, defaultValue);
    }

    private static void setString(String key, String value, Context context) {
        // Each write gets a fresh editor and a synchronous commit; the boolean result of commit is
        // not checked, and the other setters below work the same way.
        SharedPreferences.Editor editor = editPreferences(context);
        editor.putString(key, value);
        editor.commit();
    }

    private static int getIntFromString(String key, int defaultValue, Context context) {
        // The default is turned into a string first so both paths share one parse. With default 4
        // and nothing stored, "4" parses to 4, and a stored "12" gives 12. An empty, non-numeric
        // or out-of-range stored string throws NumberFormatException.
        return Integer.parseInt(getString(key, String.valueOf(defaultValue), context));
    }

    private static void setStringFromInt(String key, int value, Context context) {
        // Stores the int in decimal form, so getIntFromString can read it back.
        setString(key, String.valueOf(value), context);
    }

    private static int getInt(String key, int defaultValue, Context context) {
        // Throws ClassCastException if the key was written as a string, which is how most numeric
        // settings here are stored.
        return getPreferences(context).getInt(key, defaultValue);
    }

    private static void setInt(String key, int value, Context context) {
        SharedPreferences.Editor editor = editPreferences(context);
        editor.putInt(key, value);
        editor.commit();
    }

    private static long getLong(String key, long defaultValue, Context context) {
        // Used for album IDs and push times, which are stored as native longs.
        return getPreferences(context).getLong(key, defaultValue);
    }

    private static void setLong(String key, long value, Context context) {
        SharedPreferences.Editor editor = editPreferences(context);
        editor.putLong(key, value);
        editor.commit();
    }

    private static boolean getBoolean(String key, boolean defaultValue, Context context) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    private static void setBoolean(String key, boolean value, Context context) {
        SharedPreferences.Editor editor = editPreferences(context);
        editor.putBoolean(key, value);
        editor.commit();
    }

    private static boolean isExistsKey(String key, Context context) {
        // Reports whether a value of any type is stored under the key.
        return getPreferences(context).contains(key);
    }

    private static SharedPreferences getPreferences(Context context) {
        // Fetched afresh on every call; the default preferences file is tied to the app's package,
        // so every Context from the app reaches the same file.
        return PreferenceManager
                .getDefaultSharedPreferences(context);
    }

    private static SharedPreferences.Editor editPreferences(Context context) {
        // Returns a new Editor on each call; its changes reach storage only when commit is called
        // on it.
        return getPreferences(context).edit();
    }

    /** BLE MT List */
    public static List<PeripheralInfoForMT> getMTBleDeviceInfos(Context context) {
        // Reads the same way as getBleDeviceInfos, but with its own count key and only address and
        // name per entry.
        final int size = getInt(KEY_PERIPHERALINFO_MT_SIZE, 0, context);
        final List<PeripheralInfoForMT> bleDeviceInfos = new ArrayList<PeripheralInfoForMT>(size);
        for (int i = 0; i < size; i++) {
            // For index 0 this reads "PeripheralInfo_MT_DeviceAddress0"; a missing field comes
            // back as "".
            String deviceAddress = getString(KEY_PERIPHERALINFO_MT_DEVICEADDRESS + i, "", context);
            String name = getString(KEY_PERIPHERALINFO_MT_NAME + i, "", context);
            PeripheralInfoForMT peripheralInfoForMT = new PeripheralInfoForMT(deviceAddress, name);
            bleDeviceInfos.add(peripheralInfoForMT);
        }
        return bleDeviceInfos;
    }

    public static void setMTBleDeviceInfos(List<PeripheralInfoForMT> bleMTDeviceInfos, Context context) {

        // A null list leaves the stored MT count and entries as they were.
        if (null != bleMTDeviceInfos) {
            // The count goes first, then two commits per entry, for 2n+1 in all; entries beyond a
            // smaller new count remain in storage but are not read.
            setInt(KEY_PERIPHERALINFO_MT_SIZE, bleMTDeviceInfos.size(), context);
            int i = 0;
            for (PeripheralInfoForMT peripheralInfoForMT : bleMTDeviceInfos) {
                setString(KEY_PERIPHERALINFO_MT_DEVICEADDRESS + i, peripheralInfoForMT.getDeviceAddress(), context);
                setString(KEY_PERIPHERALINFO_MT_NAME + i, peripheralInfoForMT.getName(), context);
                i++;
            }
        }
    }

    public static void clearMTBleDeviceInfos(Context context) {
        // Resets only the MT count, leaving the indexed keys in place but unread.
        setInt(KEY_PERIPHERALINFO_MT_SIZE, 0, context);
    }

    public static void setMeasureSelectedDisplay(Context context, int select) {
        // Stored as a decimal string, which the getter below parses back.
        setStringFromInt(KEY_MEASURE_SELECTED_DISPLAY, select, context);
    }

    public static int getMeasureSelectedDisplay(Context context) {
        // Parses with Integer.valueOf and unboxes, giving 0 when unset; a non-numeric stored
        // string throws NumberFormatException.
        return Integer.valueOf(getString(KEY_MEASURE_SELECTED_DISPLAY, "0", context));
    }

    public static void setMeasureSaveBvh(Context context, boolean select) {
        setBoolean(KEY_MEASURE_SAVE_BVH, select, context);
    }

    public static boolean getMeasureSaveBvh(Context context) {
        // Defaults to true, unlike most boolean settings here, which default to false.
        return getBoolean(KEY_MEASURE_SAVE_BVH, true, context);
    }

    public static void setMeasureSelectClubType(Context context, MTGolfConstant.ClubType type) {
        // Stores the club type's int value; the getter maps it back through ClubType.valueOf with
        // an int, using 0 when unset.
        setStringFromInt(KEY_MEASURE_SELECT_CLUB_TYPE, type.getValue(), context);
    }

    public static MTGolfConstant.ClubType getMeasureSelectClubType(Context context) {
        return MTGolfConstant.ClubType.valueOf(getIntFromString(KEY_MEASURE_SELECT_CLUB_TYPE, 0, context));
    }

    public static void setMeasureSelectGender(Context context, MTGolfConstant.Gender gender) {
        setStringFromInt(KEY_MEASURE_SELECT_GENDER, gender.getValue(), context);
    }

    public static MTGolfConstant.Gender getMeasureSelectGender(Context context) {
        // Defaults to 1 when unset, mapped through Gender.valueOf.
        return MTGolfConstant.Gender.valueOf(getIntFromString(KEY_MEASURE_SELECT_GENDER, 1, context));
    }

    public static void setMeasureSelectAge(Context context, int age) {
        setStringFromInt(KEY_MEASURE_SELECT_AGE, age, context);
    }

    public static int getMeasureSelectAge(Context context) {
        // Defaults to 40 when unset; height and weight below default to 170 and 60.
        return getIntFromString(KEY_MEASURE_SELECT_AGE, 40, context);
    }

    public static void setMeasureSelectHeight(Context context, int height) {
        setStringFromInt(KEY_MEASURE_SELECT_HEIGHT, height, context);
    }

    public static int getMeasureSelectHeight(Context context) {
        return getIntFromString(KEY_MEASURE_SELECT_HEIGHT, 170, context);
    }

    public static void setMeasureSelectWeight(Context context, int weight) {
        setStringFromInt(KEY_MEASURE_SELECT_WEIGHT, weight, context);
    }

    public static int getMeasureSelectWeight(Context context) {
        return getIntFromString(KEY_MEASURE_SELECT_WEIGHT, 60, context);
    }

    public static void setMeasureSelectTag(Context context, String tag) {
        // Stored as a plain string with no conversion.
        setString(KEY_MEASURE_SELECT_TAG, tag, context);
    }

    public static String getMeasureSelectTag(Context context) {
        // Returns "" when no tag has been stored.
        return getString(KEY_MEASURE_SELECT_TAG, "", context);
    }
}
