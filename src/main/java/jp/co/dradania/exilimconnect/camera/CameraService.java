/*
 * Talks to a camera over HTTP on the local network in both directions. Each public command builds
 * a JSON body (or none) and sends it by GET or POST to /camlink/<command> on the camera's address
 * and port, through command and execute. It then reads the integer "resp" or other fields from the
 * JSON reply and returns a RESULT_* code, the camera's own value, or null. For calls the camera
 * starts, startHttpServer listens on the app port that connect reports as "port", and routes each
 * incoming /camlink/ path to one of the abstract on* callbacks a subclass implements. Outgoing
 * requests are serialized on mDefaultLock, except heartbeats, which use mHeartBeatLock.
 * setLocalAddress must be called before connect or startLive for "ip" to be sent.
 */
package jp.co.dradania.exilimconnect.camera;

import android.os.Build;
import android.util.Log;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.RequestLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the seven on* callbacks at the end; every outgoing command and the embedded
 * server are concrete here.
 */
abstract public class CameraService {
    /*------------------------------------
     * CameraService
     *------------------------------------*/
    public static final int kHTTPServerPort       = 8080;
    public static final int kUDPLiveImagePort     = 54321;
    public static final int kHTTPServerPortForGolf   = 8082;
    public static final int kUDPLiveImagePortForGolf = 54323;
    /**
     * Initial value of mRequestFrameRate, which startLive and sendHeartBeat send to the camera as
     * "rate".
     */
    public static final int MAX_FRAME_RATE        = 30;
    private static final String TAG               = "CameraService";

    /*------------------------------------
     * Camera Service Mode
     *------------------------------------*/
    public static final String APP_MODE_LIVEVIEW   = "LIVEVIEW";
    public static final String APP_MODE_REQUEST    = "REQUEST";
    public static final String APP_MODE_IMAGEPUSH  = "IMAGEPUSH";
    public static final String APP_MODE_FREE       = "FREE";

    /*------------------------------------
     * Result
     *------------------------------------*/
    public static final int RESULT_OK                    =          0;
    /**
     * Local failure code for when a request body cannot be built, the HTTP exchange fails, or the
     * reply lacks an expected field. The small negative values below share a number space with the
     * camera's "resp" field, which getResultCommand returns unchanged.
     */
    public static final int RESULT_OTHER_ERROR           =      -1000;
    public static final int RESULT_TIMEOUT               =      -1001;
    public static final int RESULT_ILLEGAL_CAMERA        =      -1002;
    public static final int RESULT_ILLEGAL_MODE          =      -1003;
    public static final int RESULT_BUSY                  =        -1;
    public static final int RESULT_LIVEVIEW_IMAGEPUSH_MODE_ERROR =  -2;
    public static final int RESULT_STILL_MOVIE_MODE_ERROR =  -3;
    public static final int RESULT_MEMOFY_FULL            = -4;
    public static final int RESULT_DCIM_FOLDER_OVERFLOW   = -5;
    public static final int RESULT_FAIL_TEMPERATURE       = -9;

    public static final int RESULT_FAIL_SET_APP_MODE      = -20;

    public static final int RESULT_FAIL_FLASH             = -8;

    /*------------------------------------
     * zoom
     *------------------------------------*/
    public static final int ZOOMSPEED_SLOW_WIDE  = -1;
    /**
     * Values for zoom()'s "speed" field: negative values zoom toward wide, positive toward tele,
     * and 0 stops. A magnitude of 2 selects the fast rate and 1 the slow rate.
     */
    public static final int ZOOMSPEED_FAST_WIDE  = -2;
    public static final int ZOOMSPEED_STOP       = 0;
    public static final int ZOOMSPEED_SLOW_TELE  = 1;
    public static final int ZOOMSPEED_FAST_TELE  = 2;

    /*------------------------------------
     * shutter
     *------------------------------------*/
    public static final int ACTION_CANCEL        = 0;
    /**
     * Values for shutter()'s "action" field.
     */
    public static final int ACTION_EXECUTE       = 1;

    /*------------------------------------
     * disconnect
     *------------------------------------*/
    public static final int CAUSE_NORMAL                 =          0;
    /**
     * Cause codes sent as "cause" by disconnect() and endPush().
     */
    public static final int CAUSE_CANCEL                 =          1;
    public static final int CAUSE_SLEEP                  =          2;
    public static final int CAUSE_KILL                   =          3;
    public static final int CAUSE_MEMORY_FULL            =          4;
    public static final int CAUSE_DCIM_FOLDER_OVERFLOW   =          5;
    public static final int CAUSE_OFF                    =          4;
    public static final int CAUSE_FAIL_FLASH             =          8;
    public static final int CAUSE_FAIL_TEMPERATURE       =          9;
    public static final int CAUSE_FAIL_MOVIETIMEOUT      =         30;

    /*------------------------------------
     * RecMode
     *------------------------------------*/
    public static final String RECMODE_P = "P";
    /**
     * Strings sent as "mode" by recMode().
     */
    public static final String RECMODE_PAP = "PAP";
    public static final String RECMODE_P_CONT = "P_CONT";
    public static final String RECMODE_INTERVAL = "INTERVAL";
    public static final String RECMODE_INTERVAL_AUTO = "INTERVAL_AUTO";
    public static final String RECMODE_INTELLIGENT = "INTELLIGENT";

    /*------------------------------------
     * CameraMode
     *------------------------------------*/
    public static final int CAMMODE_STILL  = 0;
    /**
     * Integers sent as "mode" by camMode().
     */
    public static final int CAMMODE_MOVIE  = 1;

    /*------------------------------------
     * CsShots
     *------------------------------------*/
    public static final int MAX_CS_SHOTS_5       = 1;
    /**
     * These are index codes, not shot counts: MAX_CS_SHOTS_30 is 4, not 30. getContParam and
     * getParam fall back to MAX_CS_SHOTS_30 when the reply omits the field.
     */
    public static final int MAX_CS_SHOTS_10      = 2;
    public static final int MAX_CS_SHOTS_20      = 3;
    public static final int MAX_CS_SHOTS_30      = 4;
    public static final int MAX_CS_SHOTS_40      = 5;
    public static final int MAX_CS_SHOTS_50      = 6;
    public static final int MAX_CS_SHOTS_60      = 7;

    /*------------------------------------
     * pre rec shot
     *------------------------------------*/
    public static final int PRE_RECORD_CS_SHOTS_0   = 1;
    /**
     * Index codes starting at 1, not counts: PRE_RECORD_CS_SHOTS_10 is 4. PRE_RECORD_CS_SHOTS_0 is
     * the default that getContParam and getParam store when the reply omits the field.
     */
    public static final int PRE_RECORD_CS_SHOTS_3   = 2;
    public static final int PRE_RECORD_CS_SHOTS_5   = 3;
    public static final int PRE_RECORD_CS_SHOTS_10  = 4;
    public static final int PRE_RECORD_CS_SHOTS_15  = 5;
    public static final int PRE_RECORD_CS_SHOTS_20  = 6;
    public static final int PRE_RECORD_CS_SHOTS_25  = 7;
    public static final int PRE_RECORD_CS_SHOTS_30  = 8;
    public static final int PRE_RECORD_CS_SHOTS_35  = 9;
    public static final int PRE_RECORD_CS_SHOTS_40  = 10;
    public static final int PRE_RECORD_CS_SHOTS_45  = 11;
    public static final int PRE_RECORD_CS_SHOTS_50  = 12;
    public static final int PRE_RECORD_CS_SHOTS_55  = 13;

    /*------------------------------------
     * HighSpeed CS fps
     *------------------------------------*/
    public static final int HIGH_SPEED_CS_FPS_3 = 1;
    /**
     * Index codes for the burst rate, not frames per second: 60 fps is code 6. HIGH_SPEED_CS_FPS_3
     * (code 1) is the default used when the reply has no rate.
     */
    public static final int HIGH_SPEED_CS_FPS_5 = 2;
    public static final int HIGH_SPEED_CS_FPS_10 = 3;
    public static final int HIGH_SPEED_CS_FPS_15 = 4;
    public static final int HIGH_SPEED_CS_FPS_30 = 5;
    public static final int HIGH_SPEED_CS_FPS_60 = 6;

    /*------------------------------------
     * timer
     *------------------------------------*/
    public static final int SELFTIMER_VALUE_OFF = 0;
    /**
     * Values for timer()'s "delay" field. The two timed settings equal their seconds, while the
     * triple setting uses 100 so it cannot be mistaken for a duration.
     */
    public static final int SELFTIMER_VALUE_2SEC = 2;
    public static final int SELFTIMER_VALUE_10SEC = 10;
    public static final int SELFTIMER_VALUE_TRIPLE = 100;

    /**
     * Each non-zero flag is a distinct power of two, so one int can carry several. Note that 2SEC
     * is 4 and 10SEC is 2, so test each flag by name rather than by its order in this list.
     */
    public static final int SELFTIMER_AVAILABILITY_NONE = 0;
    public static final int SELFTIMER_AVAILABILITY_OFF = 1;
    public static final int SELFTIMER_AVAILABILITY_2SEC = 4;
    public static final int SELFTIMER_AVAILABILITY_10SEC = 2;
    public static final int SELFTIMER_AVAILABILITY_TRIPLE = 8;

    /*------------------------------------
     * flash
     *------------------------------------*/
    public static final int FLASH_VALUE_OFF = 0;
    /**
     * Values for flash(int)'s "flash" field.
     */
    public static final int FLASH_VALUE_AUTO = 1;
    public static final int FLASH_VALUE_ON = 2;
    public static final int FLASH_VALUE_REDEYEREDUCTION = 3;

    /**
     * Single-bit flags, OFF=1, AUTO=2, ON=4, RED-EYE=8, so several can be combined in one int and
     * tested with a mask.
     */
    public static final int FLASH_AVAILABILITY_NONE = 0;
    public static final int FLASH_AVAILABILITY_OFF = 1;
    public static final int FLASH_AVAILABILITY_AUTO = 2;
    public static final int FLASH_AVAILABILITY_ON = 4;
    public static final int FLASH_AVAILABILITY_REDEYEREDUCTION = 8;

    /*------------------------------------
     * timeout
     *------------------------------------*/
    public static final int TIMEOUT                      =      5000;
    /**
     * All values are milliseconds, because execute passes them to HttpConnectionParams as both the
     * connect timeout and the socket read timeout. LONG_TIMEOUT is five minutes and is used for
     * push lists, image transfers, getTotal and getList.
     */
    public static final int LONG_TIMEOUT                 =    300000;
    public static final int SHORT_TIMEOUT                =      5000;

    /*------------------------------------
     * localmode
     *------------------------------------*/
    public static final String LATEST_JPG_NAME = "latest.jpg";
    public static final String LATEST_MOV_NAME = "latest.mov";
    public static final String LATEST_PHOTO_NAME = "latest";

    /*------------------------------------
     * webcamera
     *------------------------------------*/
    public static final String MODE_WEB = "web";

    /*------------------------------------
     * pushmode
     *------------------------------------*/
    public static final String MODE_BULLET = "bullet";
    public static final String MODE_LIVE = "live";
    public static final String MODE_PUSH = "push";

    /*------------------------------------
     * pushtype
     *------------------------------------*/
    public static final String PUSH_TYPE_AUTO = "auto";
    public static final String PUSH_TYPE_USERSEL = "usersel";
    public static final String PUSH_TYPE_ONE_TIME_SHARE = "onetimeshare";
    public static final String PUSH_TYPE_SILENT = "silent";
    public static final String PUSH_TYPE_DIFF = "diff";

    /*------------------------------------
     * getlist
     *------------------------------------*/
    public static final int TYPE_FILE_LIST = 0;
    public static final int TYPE_THUMBNAIL = 1;
    public static final int TYPE_IMAGE = 2;

    /*------------------------------------
     * file_attribute
     *------------------------------------*/
    public static final int FILE_ATTR_BIT_RDONLY = 0x01;
    /**
     * Bit masks over FileInfo.attr. DIRENT is 0x10 and ARCHIVE is 0x20, so the list is not in bit
     * order; FileInfo.isReadOnly tests RDONLY with a bitwise AND.
     */
    public static final int FILE_ATTR_BIT_HIDDEN = 0x02;
    public static final int FILE_ATTR_BIT_SYSTEM = 0x04;
    public static final int FILE_ATTR_BIT_VOLUME = 0x08;
    public static final int FILE_ATTR_BIT_ARCHIVE= 0x20;
    public static final int FILE_ATTR_BIT_DIRENT = 0x10;
    public static final String WEBSERVER = "WEBSERVER";

    /**
     * Receives the body of an image GET that answered 200. getImageCommand returns the handler's
     * boolean as the outcome of the whole call and treats a thrown exception as false. The handler
     * runs inside HttpClient.execute, so it must read the entity before returning.
     */
    public interface EntityHandler {
        public boolean handleEntity(HttpUriRequest request, HttpEntity entity);
    }

    /**********************************
    IntervalParam
    **********************************/
    public static class IntervalParam {
        /**
         * Maps the camera's integer "interval" field to shooting intervals. Each constructor
         * argument is the wire value, which jsonValue returns and fromJson matches on.
         */
        public static enum Interval {
            NONE   (0), // Interval Photo Shooting OFF
            I_5SEC (1), // 5 sec
            I_15SEC(2), // 15sec
            I_30SEC(3), // 30sec
            I_1MIN (4), //  1min
            I_2MIN (5), //  2min
            I_10MIN(6), // 10min
            I_20MIN(7), // 20min
            I_30MIN(8); // 30min

            private final int mJsonValue;
            private Interval(final int inJsonValue) {
                mJsonValue = inJsonValue;
            }

            public int jsonValue() {
                return mJsonValue;
            }

            /**
             * Linear search over values(). Any integer without a match, such as 9 or -1, maps to
             * NONE, so callers never receive null.
             */
            public static Interval fromJson(final int inJsonValue) {
                for (Interval value : values()) {
                    if (inJsonValue == value.jsonValue()) {
                        return value;
                    }
                }
                return NONE;
            }

            /**
             * True only for the 10, 20 and 30 minute intervals; shorter intervals and NONE return
             * false.
             */
            public boolean isIntervalAuto() {
                return this == I_10MIN || this == I_20MIN || this == I_30MIN;
            }
        };

        /**
         * Maps the camera's integer "pattern" field; the value 0 also stands for interval shooting
         * being off.
         */
        public static enum Pattern {
            NONE             (0), // Interval shooting pattern None  (Interval Photo Shooting OFF)
            STILL_AND_MOVIE  (1), // Interval shooting pattern Photo and Movie
            MOVIE            (2), // Interval shooting pattern Movie only
            STILL            (3); // Interval shooting pattern Photo only

            private final int mJsonValue;
            private Pattern(final int inJsonValue) {
                mJsonValue = inJsonValue;
            }

            public int jsonValue() {
                return mJsonValue;
            }

            /**
             * Same lookup as Interval.fromJson: unknown values such as 4 fall back to NONE instead
             * of failing.
             */
            public static Pattern fromJson(final int inJsonValue) {
                for (Pattern value : values()) {
                    if (inJsonValue == value.mJsonValue) {
                        return value;
                    }
                }
                return NONE;
            }
        };

        /**
         * Both fields start at NONE and change only through fromJson, fillFromPreferences or the
         * setters.
         */
        private Interval mInterval;
        private Pattern mPattern;

        public IntervalParam() {
            mInterval = Interval.NONE;
            mPattern = Pattern.NONE;
        }

        /**
         * Reads only the keys that are present and leaves absent ones at their current value. A
         * non-integer "interval" throws before "pattern" is read, so pattern keeps its old value
         * and the error is only logged. Because every Exception is caught here, getIntervalParams
         * reports RESULT_OK whenever a reply arrived.
         */
        public void fromJson(final JSONObject inJSONObject) {
            try {
                if (inJSONObject.has("interval")) {
                    mInterval = Interval.fromJson(inJSONObject.getInt("interval"));
                }

                if (inJSONObject.has("pattern")) {
                    mPattern = Pattern.fromJson(inJSONObject.getInt("pattern"));
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception caught: " + e);
            }
        }

        /**
         * Converts stored wire integers with the same fallback as fromJson, so a stale stored
         * value of 12 becomes NONE rather than an error.
         */
        public void fillFromPreferences(final int inInterval, final int inPattern) {
            mInterval = Interval.fromJson(inInterval);
            mPattern = Pattern.fromJson(inPattern);
        }

        /* --------------- getter / setter --------------- */

        public Interval getInterval() {
            return mInterval;
        }

        public void setInterval(final Interval inValue) {
            mInterval = inValue;
        }

        public Pattern getPattern() {
            return mPattern;
        }

        public void setPattern(final Pattern inValue) {
            mPattern = inValue;
        }
    }
    /**********************************
     CamSetting
     **********************************/
    public static class CamSetting {

        // Live view view rotation type
        public static final int LIVEVIEW_TYPE_DEFAULT               = 0;
        /**
         * camSetting resets mLiveviewType to LIVEVIEW_TYPE_DEFAULT (0) before reading the reply,
         * so a reply without "liveview-type" yields the default.
         */
        public static final int LIVEVIEW_TYPE_MOVIE                 = 1;
        public static final int LIVEVIEW_TYPE_STILL                 = 2;

        /* ----------- Recording modes ----------- */
        public static final int REC_MODE_APERTURE_AE          = 3;  // aperture AE
        /**
         * Codes the camera reports in "rec-mode". Each Multi variant is its base mode plus one:
         * Program AE is 1 and its Multi form is 2. PREMIUM_AUTO_PRO (0) is the value camSetting
         * stores when the key is missing.
         */
        public static final int REC_MODE_APERTURE_AE_MULTI    = 4;  // aperture AE Multi
        public static final int REC_MODE_SUTTER_SPEED_AE      = 5;  // shutter speed AE
        public static final int REC_MODE_SUTTER_SPEED_AE_MULTI= 6;  // shutter speed AE Multi
        public static final int REC_MODE_MENUAL_AE            = 7;  // menual AE
        public static final int REC_MODE_MENUAL_AE_MULTI      = 8;  // menual AE Multi
        public static final int REC_MODE_HL_GOLF              = 9;  // HL Golf
        public static final int REC_MODE_PREMIUM_AUTO_PRO     = 0;  // Premium Auto PRO
        public static final int REC_MODE_PROGRAM_AE           = 1;  // Program AE
        public static final int REC_MODE_PROGRAM_AE_MULTI     = 2;  // Program AE Multi
        public static final int REC_MODE_INTERVAL             = 10; // Interval only
        public static final int REC_MODE_INTELLIGENT          = 11; // Intelligent only
        public static final int REC_MODE_INTERVAL_AUTO        = 12; // Interval Auto only

        /* -------------------------------------- */
        public static final int ZOOM_MODE_FAST_DSIABLE = 0;
        public static final int ZOOM_MODE_FAST_ENABLE = 1;
        public static final int ZOOM_MODE_KEY_DISABLE = 2;

        /**
         * Per-camera-mode record that camSetting fills from the "past-mode", "zoom-mode",
         * "delay-mode" and "flash-mode" keys of the reply's "still" or "movie" object. Each field
         * is 0 when its key is absent.
         */
        public static class Modes {
            public int mPastMode;
            public int mZoomMode;
            public int mDelayMode;
            public int mFlashMode;
        }

        // RecordingMode
        public int mRecMode;

        // Live view view rotation type
        public int mLiveviewType;

        // CamMode Still and Movie
        public Modes mStill = new Modes();
        public Modes mMovie = new Modes();

        // Current setting value
        public int mZoom;
        public int mDelay;
        public int mFlash;

        /**
         * Instance form that tests this setting's own mRecMode with the static rule below.
         */
        public boolean isRecModeMulti() {
            return isRecModeMulti(mRecMode);
        }

        public boolean isRecModeInterval() {
            return isRecModeInterval(mRecMode);
        }

        /**
         * True for exactly the four Multi codes 2, 4, 6 and 8. For example, REC_MODE_APERTURE_AE
         * (3) is false and REC_MODE_APERTURE_AE_MULTI (4) is true.
         */
        public static boolean isRecModeMulti(int inRecMode) {
            return inRecMode == CamSetting.REC_MODE_PROGRAM_AE_MULTI ||
                   inRecMode == CamSetting.REC_MODE_APERTURE_AE_MULTI ||
                   inRecMode == CamSetting.REC_MODE_SUTTER_SPEED_AE_MULTI ||
                   inRecMode == CamSetting.REC_MODE_MENUAL_AE_MULTI;
        }

        /**
         * True for the three interval-related codes 10, 11 and 12, which correspond to
         * RECMODE_INTERVAL, RECMODE_INTELLIGENT and RECMODE_INTERVAL_AUTO.
         */
        public static boolean isRecModeInterval(int inRecMode) {
            return inRecMode == REC_MODE_INTERVAL ||
                    inRecMode == REC_MODE_INTELLIGENT ||
                    inRecMode == REC_MODE_INTERVAL_AUTO;
        }
    }

    /*****************************************************************************************
     CamStatus
    *****************************************************************************************/
    public static class CamStatus {
        /**
         * camStatus resets these fields and fills them from the reply. The boolean fields come
         * from integers where any non-zero value, such as 2, counts as true.
         */
        public boolean mContDone;
        public int mDelay;
        public boolean mFlash;
        public boolean mLatestImage;
        public boolean mLatestThumb;
        public int mWaitMsg;
        public int mZoom;
        /**
         * Starts at 1 so isEnableCapture is true until the camera says otherwise. Only exactly 1
         * counts as enabled, so a reported 2 disables capture just as 0 does.
         */
        public int mCaptureEnable = 1;

        public boolean isEnableCapture() {
            return mCaptureEnable == 1;
        }
    }

    /*****************************************************************************************
     ContParam
     *****************************************************************************************/
    public static class ContParam {
        /**
         * Holds the index codes HIGH_SPEED_CS_FPS_*, MAX_CS_SHOTS_* and PRE_RECORD_CS_SHOTS_*.
         * getContParam and getParam fill it, and contParam sends the same codes as "fps", "max"
         * and "past".
         */
        public int mMaxCsShots;
        public int mPreRecordCsShots;
        public int mHighSpeedCsFps;

    }

    /*****************************************************************************************
     PushList
     *****************************************************************************************/
    public static class PushList {
        /**
         * mFilePaths gets the "name" of each entry in the reply's "files" array. mLength is the
         * byte length of the whole reply body, taken from ExJSONObject.mLength, not the number of
         * files.
         */
        List<String> mFilePaths;
        int mLength;
    }

    /*****************************************************************************************
     FileInfo
     *****************************************************************************************/
    /** Image file information */
    public static class FileInfo {
        private static final String TAG = FileInfo.class.getSimpleName();

        /**
         * Maps the camera's integer "orientation" field. The trailing comments give each value's
         * rotation and mirroring; 0 (NONE) is also what fromJson returns for any unknown value.
         */
        public enum Orientation {
            NONE                                (0),
            HORIZONTAL                          (1), // 0
            MIRROR_HORIZONTAL                   (2), // 0 mirror
            ROTATE_180                          (3), // 180
            MIRROR_VERTICAL                     (4), // 180 mirror
            MIRROR_HORIZONTAL_AND_ROTATE_270    (5), // 270 mirror
            ROTATE_90                           (6), // 90
            MIRROR_HORIZONTAL_AND_ROTATE_90     (7), // 90 mirror
            ROTATE_270                          (8); // 270

            private final int mJsonValue;
            private Orientation(final int inJsonValue) {
                mJsonValue = inJsonValue;
            }

            public int jsonValue() {
                return mJsonValue;
            }

            /**
             * Linear search; a value outside 0 to 8 yields NONE rather than null.
             */
            public static Orientation fromJson(final int inJsonValue) {
                for (Orientation value : values()) {
                    if (inJsonValue == value.jsonValue()) {
                        return value;
                    }
                }
                return NONE;
            }

            /**
             * True only for the plain quarter turns, 6 and 8, where width and height swap. The
             * mirrored quarter turns, 5 and 7, return false.
             */
            public boolean isLandscape() {
                return this == ROTATE_90 || this == ROTATE_270;
            }
        };

        /** name */
        public String name;

        /** image file last modification time */
        public String mtime;

        /** image file last creation time */
        public String ctime;

        /** image file size(Bytes) */
        public int size;

        /** content type */
        public int type;

        /** file attribute */
        public int attr;

        /** Orientation */
        public Orientation orientation;

        /** Constructor */
        public FileInfo() {
            // Defaults to HORIZONTAL (1), not NONE, so a file without an "orientation" key is
            // treated as upright.
            orientation = FileInfo.Orientation.HORIZONTAL;
        }

        /**
         * Copies each key that is present, in the order shown. The first key with an unusable
         * value, such as "size":"abc", throws; the error is logged, and that key and all later
         * keys keep their defaults. Because the exception is caught here, the constructor does not
         * throw for bad fields, so getFileInfoList still adds the partly filled entry.
         */
        public FileInfo(JSONObject inJSONObject) {
            this();
            try {
                if (inJSONObject.has("name")) {
                    name = inJSONObject.getString("name");
                }
                if (inJSONObject.has("mtime")) {
                    mtime = inJSONObject.getString("mtime");
                }
                if (inJSONObject.has("ctime")) {
                    ctime = inJSONObject.getString("ctime");
                }
                if (inJSONObject.has("size")) {
                    size = inJSONObject.getInt("size");
                }
                if (inJSONObject.has("type")) {
                    type = inJSONObject.getInt("type");
                }
                if (inJSONObject.has("attr")) {
                    attr = inJSONObject.getInt("attr");
                }
                if (inJSONObject.has("orientation")) {
                    orientation = Orientation.fromJson(inJSONObject.getInt("orientation"));
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception caught: " + e);
            }
        }

        /** Read-only attribute */
        public boolean isReadOnly() {
            return ((attr & FILE_ATTR_BIT_RDONLY) != 0);
        }
    };

    /*****************************************************************************************
     HttpServer
     *****************************************************************************************/
    private class HttpServer {
        /**
         * Embedded server for calls the camera starts. One thread accepts connections, and each
         * one becomes an HTTPSession run on a fixed pool of two threads, so at most two requests
         * are handled at once and others wait in the pool's queue. The pool is created with this
         * object and shut down by stop().
         */
        private  final ExecutorService mExecutorService = Executors.newFixedThreadPool(2);
        private ServerSocket mSocket;
        private Thread mThread;
        /**
         * Cleared by stop() just before it closes the socket, so the accept() failure that the
         * close causes is not logged as an error.
         */
        private boolean mLogAcceptError;

        private static final boolean USE_EXECUTORS = true;
        private static final int NUM_OF_THREADS = 2;

        public HttpServer() {
        }

        // port number
        private void start(int port) {
            try {
                mLogAcceptError = true;
                mSocket = new ServerSocket(port);
            } catch (Exception e) {
                Log.e(TAG, "HttpServer new ServerSocket failed. " + e);
                return;
            }

            mThread = new Thread() {
                public void run() {
                    Socket aSocket;
                    // Loops until accept() throws, which is how stop() ends it by closing mSocket.
                    // Each accepted socket passes to an HTTPSession, which binds it and shuts it
                    // down.
                    for (;;) {
                        try {
                            aSocket = mSocket.accept();
                        } catch (Exception e) {
                            if (mLogAcceptError) {
                                Log.e(TAG, "HttpServer.mSocket.accept failed. " + e);
                            }
                            break;
                        }

                        HTTPSession theHTTPSession = new HTTPSession(aSocket);
                        if (USE_EXECUTORS && mExecutorService != null) {
                            mExecutorService.execute(theHTTPSession);
                        }
                    }
                }
            };
            // Gives the accept loop top priority so new connections are picked up promptly while
            // sessions run on the pool threads.
            mThread.setPriority(Thread.MAX_PRIORITY);
            mThread.start();
        }

        /**
         * The order matters: clear the log flag, close the socket to break accept(), stop the pool
         * from taking new sessions while letting queued ones finish, then wait for the accept
         * thread. join waits only for the accept loop, not for sessions still running on the pool.
         */
        private void stop() {
            try {
                mLogAcceptError = false;
                mSocket.close();
            } catch (Exception e) {
                Log.e(TAG, "HttpServer.mSocket.close failed. " + e);
            }

            try {
                if (USE_EXECUTORS && mExecutorService != null) {
                    mExecutorService.shutdown();
                }
            } catch (Exception e) {
                Log.e(TAG, "ExecutorService.shutdown() failed. " + e);
            }

            try {
                mThread.join();
            } catch (Exception e) {
                Log.e(TAG, "HttpServer.mThread.join failed. " + e);
            }
        }
    }

    /*****************************************************************************************
     HTTPSession
     *****************************************************************************************/
    private class HTTPSession implements Runnable {
        /**
         * The accepted client socket; the DefaultHttpServerConnection built in threadMain takes it
         * over and closes it on shutdown.
         */
        private Socket mSocket;

        public HTTPSession(Socket socket) {
            mSocket = socket;
        }

        @Override
        public void run() {
            threadMain();
        }

        /**
         * Binds the socket to an HTTP server connection and lets handleRequest either answer the
         * request itself or return a status for this method to send. The finally block shuts the
         * connection down on every path, including a failed bind.
         */
        private void threadMain() {
            DefaultHttpServerConnection aConn = new DefaultHttpServerConnection();

            try {
                try {
                    aConn.bind(mSocket, new BasicHttpParams());
                } catch (Exception aEx1) {
                    Log.e(TAG, "mConn.bind failed. " + aEx1);
                    return;
                }

                // a non-zero code means no response has been sent yet
                int aCode = handleRequest(aConn);
                if (aCode != RESULT_OK) {
                    sendResponse(aConn, aCode);
                }
            } finally {
                try {
                    aConn.shutdown();
                } catch (Exception aEx1) {
                    Log.e(TAG, "conn.shutdown failed. " + aEx1);
                }
            }
        }

        /**
         * Reads the request header and body, then routes on an exact match of the request-line
         * URI. Each known path checks its JSON body, writes 200, and only then calls the subclass
         * callback. The callback's running time therefore does not delay the reply, and its
         * outcome cannot change the status. Returns RESULT_OK (0) once a reply is sent, or an HTTP
         * status of 400 or more for threadMain to send.
         */
        private int handleRequest(DefaultHttpServerConnection conn) {
            HttpRequest aRequest;
            try {
                aRequest = conn.receiveRequestHeader();
                conn.receiveRequestEntity((HttpEntityEnclosingRequest)aRequest);
            } catch (Exception aEx) {
                Log.e(TAG, "conn.receiveXXX failed. " + aEx);
                return HttpStatus.SC_INTERNAL_SERVER_ERROR;
            }

            RequestLine aRequestLine = aRequest.getRequestLine();
            String aUri = aRequestLine.getUri();

            // Joins the headers into one string, one name:value pair per indented line, to pass to
            // debug_l.
            String aHeader = new String();
            for (Header h : aRequest.getAllHeaders()) {
                aHeader += "\n  ";
                aHeader += h.getName()+":"+h.getValue();
            }
            debug_l(TAG, "headers=" + aHeader);

            HttpEntity aEntity = ((HttpEntityEnclosingRequest)aRequest).getEntity();
            String aEntityStr;
            try {
                // A body that cannot be read or decoded becomes 400 before any routing happens.
                aEntityStr = EntityUtils.toString(aEntity);
                Log.v(TAG, "<<< " + aRequestLine.getMethod() + ' ' + aRequestLine.getProtocolVersion() + ' ' + aUri + ' ' + aEntityStr);
            } catch (Exception aEx) {
                Log.e(TAG, "EntityUtils.toString failed. " + aEx);
                return HttpStatus.SC_BAD_REQUEST;
            }

            // Stays RESULT_OK for every matched path, because each branch sends its own 200.
            int result = RESULT_OK;
            // An empty body is accepted. A non-empty body must parse as JSON and contain an
            // integer "cause", otherwise the reply is 400 and onTerminate is not called.
            if (aUri.equals("/camlink/terminate")) {
                JSONObject aRequestObject;
                if (aEntityStr != null && aEntityStr.length() > 0) {
                    try {
                        aRequestObject = new JSONObject(aEntityStr);
                    } catch (Exception aEx) {
                        Log.e(TAG, "new JSONObject failed. " + aEx);
                        return HttpStatus.SC_BAD_REQUEST;
                    }

                    int aCause;
                    try {
                        aCause = aRequestObject.getInt("cause");
                    } catch (Exception aEx) {
                        Log.e(TAG, "requestObject.getInt(\"cause\") failed. " + aEx);
                        return HttpStatus.SC_BAD_REQUEST;
                    }
                }

                sendResponse(conn, HttpStatus.SC_OK);

                onTerminate();
            } else if (aUri.equals("/camlink/startShutter")) {
                // A body is required here. For example, {"countdown":3} produces a 200 reply and
                // then onStartShutter(3), while {} fails the getInt and gets 400.
                if (aEntityStr == null || aEntityStr.length() == 0) {
                    Log.e(TAG, "requestEntityStr is empty. " + aEntityStr);
                    return HttpStatus.SC_BAD_REQUEST;
                }

                JSONObject aRequestObject;
                try {
                    aRequestObject = new JSONObject(aEntityStr);
                } catch (Exception aEx) {
                    Log.e(TAG, "new JSONObject failed. " + aEx);
                    return HttpStatus.SC_BAD_REQUEST;
                }

                int aCountDown;
                try {
                    aCountDown = aRequestObject.getInt("countdown");
                } catch (Exception aEx) {
                    Log.e(TAG, "requestObject.getInt(\"cause\") failed. " + aEx);
                    return HttpStatus.SC_BAD_REQUEST;
                }

                sendResponse(conn, HttpStatus.SC_OK);

                onStartShutter(aCountDown);
            } else if (aUri.equals("/camlink/stopShutter") || aUri.equals("/camlink/stopRecMovie") || aUri.equals("/camlink/stopPush")) {
                if (aEntityStr == null || aEntityStr.length() == 0) {
                    Log.e(TAG, "requestEntityStr is empty. " + aEntityStr);
                    return HttpStatus.SC_BAD_REQUEST;
                }

                JSONObject aRequestObject;
                try {
                    aRequestObject = new JSONObject(aEntityStr);
                } catch (Exception aEx) {
                    Log.e(TAG, "new JSONObject failed. " + aEx);
                    return HttpStatus.SC_BAD_REQUEST;
                }

                int aCause;
                try {
                    aCause = aRequestObject.getInt("cause");
                } catch (Exception aEx) {
                    Log.e(TAG, "requestObject.getInt(\"cause\") failed. " + aEx);
                    return HttpStatus.SC_BAD_REQUEST;
                }

                sendResponse(conn, HttpStatus.SC_OK);

                if (aUri.equals("/camlink/stopShutter")) {
                    onStopShutter(aCause);
                } else if (aUri.equals("/camlink/stopRecMovie")) {
                    onStopRecMovie(aCause);
                } else if (aUri.equals("/camlink/stopPush")) {
                    onStopPush(aCause);
                }
            } else if (aUri.equals("/camlink/startPush")) {
                // The body and its "background" field are both optional. A missing body, a missing
                // key or a non-integer value all leave aBackground at 0; only exactly 1 gives
                // true, so 2 gives false. The callback receives a null file list from this path.
                JSONObject aRequestObject = null;
                List<String> fileList = null;
                if (aEntityStr != null && aEntityStr.length() > 0) {
                    try {
                        aRequestObject = new JSONObject(aEntityStr);
                    } catch (Exception aEx) {
                        Log.e(TAG, "new JSONObject failed. " + aEx);
                        return HttpStatus.SC_BAD_REQUEST;
                    }
                }

                int aBackground = 0;
                if (aRequestObject != null) {
                    try {
                        aBackground = aRequestObject.getInt("background");
                    } catch (Exception e) {
                    }
                }

                sendResponse(conn, HttpStatus.SC_OK);

                onStartPush(fileList, aBackground == 1);
            } else if (aUri.equals("/camlink/closePush")) {
                sendResponse(conn, HttpStatus.SC_OK);

                onClosePush();
            } else {
                // Any other path, including a known one with a query string or a trailing slash,
                // gets 405 with no callback.
                result = HttpStatus.SC_METHOD_NOT_ALLOWED;
            }

            return result;
        }

        /**
         * Chooses the reason phrase from the status code. The body is {"resp":0} for 200 and
         * {"resp":-2} for every other code; for example, 400 sends "Bad Request" with {"resp":-2}.
         * Unlisted codes keep their own number but use the "Internal Server Error" phrase. Send
         * failures are only logged.
         */
        private void sendResponse(DefaultHttpServerConnection conn, int code) {
            int result = -2;
            String reason;
            switch (code) {
            case HttpStatus.SC_OK:
                result = RESULT_OK;
                reason = "OK";
                break;
            case HttpStatus.SC_BAD_REQUEST:
                reason = "Bad Request";
                break;
            case HttpStatus.SC_METHOD_NOT_ALLOWED:
                reason = "Method Not Allowed";
                break;
            case HttpStatus.SC_FORBIDDEN:
                reason = "Forbidden";
                break;
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
            default:
                reason = "Internal Server Error";
                break;
            }

            HttpResponse aResponse = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, reason);
            StringEntity aEntity = null;
            try {
                // If building the UTF-8 entity fails, the response goes out with headers only.
                String aEntityStr = "{\"resp\":" + result + "}";
                aEntity = new StringEntity(aEntityStr, "UTF-8");
                Log.v(TAG, ">>> " + aEntityStr);
            } catch (Exception aEx) {
                Log.e(TAG, "conn.sendResponseHeader failed. " + aEx);
            }

            if (aEntity != null) {
                aResponse.setEntity(aEntity);
            }

            try {
                conn.sendResponseHeader(aResponse);
                conn.sendResponseEntity(aResponse);
            } catch (Exception aEx) {
                Log.e(TAG, "conn.sendXXX failed. " + aEx);
            }
        }

        private void debug_l(String tag, String msg)
        {
        }
    }  // HTTPSession

    /*****************************************************************************************
     ExJSONObject
     *****************************************************************************************/
    private static class ExJSONObject extends JSONObject {
        public int mLength;

        public ExJSONObject(String json, int length) throws JSONException {
            super(json);

            mLength = length;
        }
    }

    /**
     * Camera's HTTP port, used by getUri for every outgoing command.
     */
    private int mPort = -1;
    /**
     * Null until setLocalAddress is called. While null, connect and startLive leave out their "ip"
     * field.
     */
    private String mLocalAddress = null;
    private String mRemoteAddress = null;
    private String mServiceName = null;
    /**
     * Sent as "rate". startLive sends it whatever its value, while sendHeartBeat leaves it out
     * when it is 0 or negative.
     */
    private int mRequestFrameRate = MAX_FRAME_RATE;

    /**
     * One server per service; its thread pool is created here, before startHttpServer is ever
     * called.
     */
    private HttpServer mHttpServer  = new HttpServer();
    /**
     * Port this app listens on for camera calls. startHttpServer binds to it, and connect sends it
     * as "port".
     */
    private int mAppHttpdPort;

    /**
     * execute synchronizes each HTTP request on one of these. All commands that use mDefaultLock
     * run one at a time across threads, so a long image download delays every other command except
     * heartbeats, which queue only behind each other on mHeartBeatLock.
     */
    private Object mDefaultLock = new Object();
    private Object mHeartBeatLock = new Object();

    /**
     * Only stores the values. No network activity happens, and the embedded server does not start
     * until startHttpServer is called.
     */
    public CameraService(String inServiceName, String inRemoteAddress, int inPort, int inAppHttpdPort) {
        mServiceName = inServiceName;
        mRemoteAddress = inRemoteAddress;
        mPort = inPort;
        mAppHttpdPort = inAppHttpdPort;
    }

    public void logInfo() {
        Log.i(TAG, "remoteAddress=" + mRemoteAddress + " port=" + mPort);
        if(mLocalAddress != null) {
            Log.i(TAG, "localAddress=" + mLocalAddress);
        }
    }

    public void setLocalAddress(String localAddress) {
        mLocalAddress = localAddress;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getRemoteAddress() {
        return mRemoteAddress;
    }

    /**
     * Returns the reply's "resp" as a string, or null if no reply arrived or the field is missing.
     */
    public String getApiVersion() {
        return getStringCommand("getApiVersion", TIMEOUT);
    }

    public String getCamName() {
        return getStringCommand("getCamName", TIMEOUT);
    }

    /**
     * GET with no file parameter; returns the raw body bytes, or null on a non-200 status, a read
     * failure or a timeout.
     */
    public byte[] getCamIcon() {
        return getImageCommand("getCamIcon", null, TIMEOUT);
    }

    /**
     * Reads "app_mode" from a GET reply. Returns null when there is no reply or the field is
     * missing, so a null result does not say which of these happened.
     */
    public String getAppMode() {
        String aAppMode = null;
        ExJSONObject aResponseObject = commandWithGET("getAppMode", TIMEOUT);
        if (aResponseObject == null) {
            Log.e(TAG, "getAppMode: responseObject is null.");
        } else {
            try {
                aAppMode = aResponseObject.getString("app_mode");
            } catch (Exception aEx) {
                Log.e(TAG, "responseObject.getString failed. " + aEx);
            }
        }

        return aAppMode;
    }

    /**
     * Sends {"app_mode":inAppMode}. A null mode removes the key, because org.json's put treats
     * null that way, so the body goes out as {}. Returns the camera's "resp" or
     * RESULT_OTHER_ERROR.
     */
    public int setAppMode(String inAppMode) {
        JSONObject aRequestObject = new JSONObject();
        JSONObject aResult = put(aRequestObject, "app_mode", inAppMode);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }

        return getResultCommand("setAppMode", aRequestObject, TIMEOUT);
    }

    /**
     * Same body as setAppMode, sent under a different command name.
     */
    public int changeAppMode(String inAppMode) {
        JSONObject aRequestObject = new JSONObject();
        JSONObject aResult = put(aRequestObject, "app_mode", inAppMode);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }

        return getResultCommand("changeAppMode", aRequestObject, TIMEOUT);
    }

    /**
     * Posts an empty JSON object, {}.
     */
    public int wifiOff() {
        JSONObject aRequestObject = new JSONObject();
        return getResultCommand("wifiOff", aRequestObject, TIMEOUT);
    }

    /**
     * Returns the reply's integer "resp" as is, or RESULT_OTHER_ERROR (-1000) when there is no
     * reply or "resp" is not an integer.
     */
    public int getAutoTransfer() {
        int result = RESULT_OTHER_ERROR;
        ExJSONObject aResponseObject = commandWithGET("getAutoTransfer", TIMEOUT);
        if (aResponseObject == null) {
            Log.e(TAG, "getAutoTransfer: responseObject is null.");
        } else {
            try {
                result = aResponseObject.getInt("resp");
            } catch (Exception aEx) {
                Log.e(TAG, "responseObject.getString failed. " + aEx);
            }
        }
        return result;
    }

    /**
     * Sends the boolean as "enable" with the value 1 or 0.
     */
    public int setAutoTransfer(boolean inEnable) {
        JSONObject aRequestObject = new JSONObject();
        JSONObject aResult = put(aRequestObject, "enable", inEnable ? 1 : 0);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }

        return getResultCommand("setAutoTransfer", aRequestObject, TIMEOUT);
    }

    /**
     * Returns the reply's "resp" as a string, or null when there is no reply or the field is
     * missing.
     */
    public String getWiFiPassword() {
        String aPassword = null;
        ExJSONObject aResponseObject = commandWithGET("getWiFiPassword", TIMEOUT);
        if (aResponseObject == null) {
            Log.e(TAG, "getWiFiPassword: responseObject is null.");
        } else {
            try {
                aPassword = aResponseObject.getString("resp");
            } catch (Exception aEx) {
                Log.e(TAG, "responseObject.getString failed. " + aEx);
            }
        }

        return aPassword;
    }

    /**
     * Sends the text as "password". A null argument removes the key, so the body goes out as {}.
     */
    public int setWiFiPassword(String inPassword) {
        JSONObject aRequestObject = new JSONObject();
        JSONObject aResult = put(aRequestObject, "password", inPassword);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }

        return getResultCommand("setWiFiPassword", aRequestObject, TIMEOUT);
    }

    /**
     * outParam keeps its previous values for any key the reply lacks. The result is RESULT_OK
     * whenever a reply arrived, because IntervalParam.fromJson catches its own parse errors.
     */
    public int getIntervalParams(IntervalParam outParam) {
        int result = RESULT_OTHER_ERROR;
        ExJSONObject aResponseObject = commandWithGET("getIntervalParams", TIMEOUT);
        if (aResponseObject == null) {
            Log.e(TAG, "getIntervalParams: responseObject is null.");
        } else {
            try {
                outParam.fromJson(aResponseObject);
                result = RESULT_OK;
            } catch (Exception aEx) {
                Log.e(TAG, "responseObject.getString failed. " + aEx);
            }
        }

        return result;
    }

    /**
     * Takes wire integers rather than the enums; for example, Interval.I_30SEC.jsonValue() is 3.
     * No range check is made before sending.
     */
    public int setIntervalParams(int inInterval, int inPattern) {
        JSONObject aRequestObject = new JSONObject();
        JSONObject aResult = put(aRequestObject, "interval", inInterval);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }
        aResult = put(aRequestObject, "pattern", inPattern);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }

        return getResultCommand("setIntervalParams", aRequestObject, TIMEOUT);
    }

    /**
     * Returns the reply's "UTC" string, or null if the reply or the key is missing.
     */
    public String getDateTime() {
        String aDateTime = null;
        ExJSONObject aResponseObject = commandWithGET("getDateTime", TIMEOUT);
        if (aResponseObject == null) {
            Log.e(TAG, "getDateTime: responseObject is null.");
        } else {
            try {
                aDateTime = aResponseObject.getString("UTC");
            } catch (Exception aEx) {
                Log.e(TAG, "responseObject.getString failed. " + aEx);
            }
        }

        return aDateTime;
    }

    /**
     * Sends the caller's text unchanged under the "TimeStamp" key.
     */
    public int setDateTime(String inTimeStamp) {
        JSONObject aRequestObject = new JSONObject();
        JSONObject aResult = put(aRequestObject, "TimeStamp", inTimeStamp);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }

        return getResultCommand("setDateTime", aRequestObject, TIMEOUT);
    }

    /**
     * Opens the listener on mAppHttpdPort. A bind failure is only logged, so the caller gets no
     * signal that no callbacks will arrive.
     */
    public void startHttpServer() {
        mHttpServer.start(mAppHttpdPort);
    }

    /**
     * Blocks until the accept thread exits. Sessions still on the pool may finish after this
     * returns.
     */
    public void stopHttpServer() {
        mHttpServer.stop();
    }

    public int getRequestFrameRate() {
        return mRequestFrameRate;
    }

    public void setRequestFrameRate(int requestFrameRate) {
        mRequestFrameRate = requestFrameRate;
    }

    /**
     * Identifies this device to the camera by Build.DEVICE.
     */
    public int connect(String inAppName, String[] outParam) {
        return connect(Build.DEVICE, inAppName, outParam);
    }
    /**
     * Sends name, port, and optionally app and ip. outParam must hold at least two slots. For resp
     * 0, [0] gets "mode" and [1] gets "type" or "". For resp -1, [0] gets the camera's "name". For
     * other values only [1] is set, to "". A missing field, or a null or too-short array, throws
     * inside the try and yields RESULT_OTHER_ERROR.
     */
    public int connect(String inName, String inAppName, String[] outParam) {
        JSONObject aRequestObject = new JSONObject();
        if (put(aRequestObject, "name", inName) == null) {
            return RESULT_OTHER_ERROR;
        }
        if (put(aRequestObject, "port", mAppHttpdPort) == null) {
            return RESULT_OTHER_ERROR;
        }
        if (inAppName != null) {
            if (put(aRequestObject, "app", inAppName) == null) {
                return RESULT_OTHER_ERROR;
            }
        }
        if (mLocalAddress != null) {
            if (put(aRequestObject, "ip", mLocalAddress) == null) {
                return RESULT_OTHER_ERROR;
            }
        }

        ExJSONObject aResponseObject = commandWithPOST("connect", aRequestObject, TIMEOUT);
        if (aResponseObject == null) {
            Log.e(TAG, "connect: responseObject is null.");
            return RESULT_OTHER_ERROR;
        }

        int result;
        try {
            outParam[1] = "";
            result = aResponseObject.getInt("resp");
            switch (result) {
            case 0:
                outParam[0] = aResponseObject.getString("mode");
                if (aResponseObject.has("type")) {
                    outParam[1] = aResponseObject.getString("type");
                }
                break;
            case -1:
                outParam[0] = aResponseObject.getString("name");
                break;
            }
        } catch (Exception aEx) {
            result = RESULT_OTHER_ERROR;
            Log.e(TAG, "responseObject.getXXX failed. " + aEx);
        }

        return result;
    }

    /**
     * Sends the cause, which is usually a CAUSE_* value, and returns the camera's "resp".
     */
    public int disconnect(int inCause) {
        JSONObject aRequestObject = new JSONObject();
        JSONObject aResult = put(aRequestObject, "cause", inCause);
        if(aResult == null) {
            return RESULT_OTHER_ERROR;
        }

        return getResultCommand("disconnect", aRequestObject, TIMEOUT);
    }

    /**
     * Uses mHeartBeatLock, so a heartbeat never waits behind a slow command on mDefaultLock. The
     * caller chooses the timeout. With a rate of 30 the body is {"rate":30}; with 0 it is {}.
     */
    public int sendHeartBeat(int inTimeOut) {
        JSONObject aRequestObject = new JSONObject();
        if (mRequestFrameRate > 0) {
            JSONObject aResult = put(aRequestObject, "rate", mRequestFrameRate);
            if (aResult == null) {
                return RESULT_OTHER_ERROR;
            }
        }

        return getResultCommand("heartBeat", aRequestObject, inTimeOut, mHeartBeatLock);
    }

    /**
     * Always sends "rate". "port" is sent only when the argument is positive, and "ip" only once
     * setLocalAddress has been called. For example, rate 30 and port 54321 give
     * {"rate":30,"port":54321} plus "ip" when it is known.
     */
    public int startLive(int inUdpLiveViewImagePort) {
        JSONObject aRequestObject = new JSONObject();

        JSONObject aResult = put(aRequestObject, "rate", mRequestFrameRate);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }
        if (inUdpLiveViewImagePort > 0) {
            aResult = put(aRequestObject, "port", inUdpLiveViewImagePort);
            if (aResult == null) {
                return RESULT_OTHER_ERROR;
            }
        }
        if (mLocalAddress != null) {
            aResult = put(aRequestObject, "ip", mLocalAddress);
            if (aResult == null) {
                return RESULT_OTHER_ERROR;
            }
        }

        return getResultCommand("startLive", aRequestObject, TIMEOUT);
    }

    public int endLive() {
        JSONObject aRequestObject = new JSONObject();

        return getResultCommand("endLive", aRequestObject, TIMEOUT);
    }

    /**
     * outSetting is left untouched when no reply arrives. Once a reply arrives, every field is
     * reset to 0 and then overwritten key by key. A bad value stops parsing and leaves later
     * fields at 0. Because "resp" is read last, a reply that lacks it returns RESULT_OTHER_ERROR
     * even though the settings were filled.
     */
    public int camSetting(CamSetting outSetting) {
        JSONObject aRequestObject = new JSONObject();

        int result = RESULT_OTHER_ERROR;
        ExJSONObject aResponseObject = commandWithPOST("camSetting", aRequestObject, TIMEOUT);
        if (aResponseObject == null) {
            Log.e(TAG, "camSetting: responseObject is null.");
        } else {
            outSetting.mRecMode = CamSetting.REC_MODE_PREMIUM_AUTO_PRO;
            outSetting.mStill.mPastMode = 0;
            outSetting.mStill.mZoomMode = 0;
            outSetting.mStill.mDelayMode = 0;
            outSetting.mStill.mFlashMode = 0;
            outSetting.mMovie.mPastMode = 0;
            outSetting.mMovie.mZoomMode = 0;
            outSetting.mMovie.mDelayMode = 0;
            outSetting.mMovie.mFlashMode = 0;
            outSetting.mZoom = 0;
            outSetting.mDelay = 0;
            outSetting.mFlash = 0;
            outSetting.mLiveviewType = 0;
            try {
                if (aResponseObject.has("rec-mode")) {
                    outSetting.mRecMode = aResponseObject.getInt("rec-mode");
                }
                if (aResponseObject.has("still")) {
                    JSONObject aModes = aResponseObject.getJSONObject("still");
                    if (aModes.has("past-mode")) {
                        outSetting.mStill.mPastMode = aModes.getInt("past-mode");
                    }
                    if (aModes.has("zoom-mode")) {
                        outSetting.mStill.mZoomMode = aModes.getInt("zoom-mode");
                    }
                    if (aModes.has("delay-mode")) {
                        outSetting.mStill.mDelayMode = aModes.getInt("delay-mode");
                    }
                    if (aModes.has("flash-mode")) {
                        outSetting.mStill.mFlashMode = aModes.getInt("flash-mode");
                    }
                }
                if (aResponseObject.has("movie")) {
                    JSONObject aModes = aResponseObject.getJSONObject("movie");
                    if (aModes.has("past-mode")) {
                        outSetting.mMovie.mPastMode = aModes.getInt("past-mode");
                    }
                    if (aModes.has("zoom-mode")) {
                        outSetting.mMovie.mZoomMode = aModes.getInt("zoom-mode");
                    }
                    if (aModes.has("delay-mode")) {
                        outSetting.mMovie.mDelayMode = aModes.getInt("delay-mode");
                    }
                    if (aModes.has("flash-mode")) {
                        outSetting.mMovie.mFlashMode = aModes.getInt("flash-mode");
                    }
                }
                if (aResponseObject.has("zoom")) {
                    outSetting.mZoom = aResponseObject.getInt("zoom");
                }
                if (aResponseObject.has("delay")) {
                    outSetting.mDelay = aResponseObject.getInt("delay");
                }
                if (aResponseObject.has("flash")) {
                    outSetting.mFlash = aResponseObject.getInt("flash");
                }
                if (aResponseObject.has("liveview-type")) {
                    outSetting.mLiveviewType = aResponseObject.getInt("liveview-type");
                }
                result = aResponseObject.getInt("resp");
            } catch (Exception aEx) {
                Log.e(TAG, "responseObject.getXXX failed. " + aEx);
            }
        }
        return result;
    }

    /**
     * Same pattern as camSetting, except that mCaptureEnable resets to 1 rather than 0. Integer
     * flags become booleans by a test against zero, and "resp", read last, decides the result.
     */
    public int camStatus(CamStatus outStatus) {
        JSONObject aRequestObject = new JSONObject();

        int result = RESULT_OTHER_ERROR;
        ExJSONObject aResponseObject = commandWithPOST("camStatus", aRequestObject, TIMEOUT);
        if (aResponseObject == null) {
            Log.e(TAG, "camStatus: responseObject is null.");
        } else {
            outStatus.mZoom = 0;
            outStatus.mDelay = 0;
            outStatus.mFlash = false;
            outStatus.mLatestThumb = false;
            outStatus.mLatestImage = false;
            outStatus.mContDone = false;
            outStatus.mWaitMsg = 0;
            outStatus.mCaptureEnable = 1;
            try {
                if (aResponseObject.has("zoom")) {
                    outStatus.mZoom = aResponseObject.getInt("zoom");
                }
                if (aResponseObject.has("delay")) {
                    outStatus.mDelay = aResponseObject.getInt("delay");
                }
                if (aResponseObject.has("flash")) {
                    outStatus.mFlash = aResponseObject.getInt("flash") != 0;
                }
                if (aResponseObject.has("latest-thumb")) {
                    outStatus.mLatestThumb = aResponseObject.getInt("latest-thumb") != 0;
                }
                if (aResponseObject.has("latest-image")) {
                    outStatus.mLatestImage = aResponseObject.getInt("latest-image") != 0;
                }
                if (aResponseObject.has("cont-done")) {
                    outStatus.mContDone = aResponseObject.getInt("cont-done") != 0;
                }
                if (aResponseObject.has("wait-msg")) {
                    outStatus.mWaitMsg = aResponseObject.getInt("wait-msg");
                }
                if (aResponseObject.has("captureEnable")) {
                    outStatus.mCaptureEnable = aResponseObject.getInt("captureEnable");
                }
                result = aResponseObject.getInt("resp");
            } catch (Exception aEx) {
                Log.e(TAG, "responseObject.getXXX failed. " + aEx);
            }
        }
        return result;
    }

    /**
     * Fills the defaults (fps code 1, max code 4, past code 1), then overrides them from "fps",
     * "max" and "past". The camera's "resp" is not read: any reply that parses gives RESULT_OK,
     * and a field with the wrong type gives RESULT_OTHER_ERROR.
     */
    public int getContParam(ContParam outParam) {
        JSONObject aRequestObject = new JSONObject();

        int result = RESULT_OTHER_ERROR;
        ExJSONObject aResponseObject = commandWithPOST("getContParam", aRequestObject, TIMEOUT);
        if (aResponseObject == null) {
            Log.e(TAG, "getContParam: responseObject is null.");
        } else {
            outParam.mHighSpeedCsFps = HIGH_SPEED_CS_FPS_3;
            outParam.mMaxCsShots = MAX_CS_SHOTS_30;
            outParam.mPreRecordCsShots = PRE_RECORD_CS_SHOTS_0;
            result = RESULT_OK;
            try {
                if (aResponseObject.has("fps")) {
                    outParam.mHighSpeedCsFps = aResponseObject.getInt("fps");
                }
                if (aResponseObject.has("max")) {
                    outParam.mMaxCsShots = aResponseObject.getInt("max");
                }
                if (aResponseObject.has("past")) {
                    outParam.mPreRecordCsShots = aResponseObject.getInt("past");
                }
            } catch (Exception aEx) {
                result = RESULT_OTHER_ERROR;
                Log.e(TAG, "responseObject.getContParam failed. " + aEx);
            }
        }
        return result;
    }

    /**
     * Same defaults as getContParam, but the values come from the keys "1", "2" and "3", and the
     * result is the camera's "resp". A missing "resp" yields RESULT_OTHER_ERROR even though
     * outParam was filled.
     */
    public int getParam(ContParam outParam) {
        JSONObject aRequestObject = new JSONObject();

        int result = RESULT_OTHER_ERROR;
        ExJSONObject aResponseObject = commandWithPOST("getParam", aRequestObject, TIMEOUT);
        if (aResponseObject == null) {
            Log.e(TAG, "getParam: responseObject is null.");
        } else {
            outParam.mHighSpeedCsFps = HIGH_SPEED_CS_FPS_3;
            outParam.mMaxCsShots = MAX_CS_SHOTS_30;
            outParam.mPreRecordCsShots = PRE_RECORD_CS_SHOTS_0;
            try {
                if (aResponseObject.has("1")) {
                    outParam.mHighSpeedCsFps = aResponseObject.getInt("1");
                }
                if (aResponseObject.has("2")) {
                    outParam.mMaxCsShots = aResponseObject.getInt("2");
                }
                if (aResponseObject.has("3")) {
                    outParam.mPreRecordCsShots = aResponseObject.getInt("3");
                }
                result = aResponseObject.getInt("resp");
            } catch (Exception aEx) {
                Log.e(TAG, "responseObject.getParam failed. " + aEx);
            }
        }
        return result;
    }

    /**
     * Sends an integer "mode", usually CAMMODE_STILL or CAMMODE_MOVIE. recMode uses the same key
     * with a string value.
     */
    public int camMode(int mode) {
        JSONObject aRequestObject = new JSONObject();

        JSONObject aResult = put(aRequestObject, "mode", mode);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }

        return getResultCommand("camMode", aRequestObject, TIMEOUT);
    }

    /**
     * Sends a string "mode", usually one of the RECMODE_* constants.
     */
    public int recMode(String recmode) {
        JSONObject aRequestObject = new JSONObject();

        JSONObject aResult = put(aRequestObject, "mode", recmode);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }

        return getResultCommand("recMode", aRequestObject, TIMEOUT);
    }

    /**
     * All three arguments are index codes (HIGH_SPEED_CS_FPS_*, MAX_CS_SHOTS_*,
     * PRE_RECORD_CS_SHOTS_*), not raw rates or counts.
     */
    public int contParam(int fps, int max, int past) {
        JSONObject aRequestObject = new JSONObject();

        JSONObject aResult = put(aRequestObject, "fps", fps);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }
        aResult = put(aRequestObject, "max", max);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }
        aResult = put(aRequestObject, "past", past);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }

        return getResultCommand("contParam", aRequestObject, TIMEOUT);
    }

    /**
     * action is usually ACTION_EXECUTE or ACTION_CANCEL; the camera's "resp" is returned.
     */
    public int shutter(int action) {
        JSONObject aRequestObject = new JSONObject();

        JSONObject aResult = put(aRequestObject, "action", action);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }

        return getResultCommand("shutter", aRequestObject, TIMEOUT);
    }

    /**
     * Sends {} and returns the camera's "resp"; endRecMovie is its counterpart.
     */
    public int startRecMovie() {
        JSONObject aRequestObject = new JSONObject();

        return getResultCommand("startRecMovie", aRequestObject, TIMEOUT);
    }

    public int endRecMovie() {
        JSONObject aRequestObject = new JSONObject();

        return getResultCommand("endRecMovie", aRequestObject, TIMEOUT);
    }

    /**
     * Sends the two integers unchanged as "xpos" and "ypos".
     */
    public int focus(int inXPos, int inYPos) {
        JSONObject aRequestObject = new JSONObject();

        JSONObject aResult = put(aRequestObject, "xpos", inXPos);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }
        aResult = put(aRequestObject, "ypos", inYPos);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }

        return getResultCommand("focus", aRequestObject, TIMEOUT);
    }

    /**
     * Sends one of the ZOOMSPEED_* values; ZOOMSPEED_STOP (0) ends a zoom that is in progress.
     */
    public int zoom(int inSpeed) {
        JSONObject aRequestObject = new JSONObject();

        JSONObject aResult = put(aRequestObject, "speed", inSpeed);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }

        return getResultCommand("zoom", aRequestObject, TIMEOUT);
    }

    /**
     * Sends the value as "delay", usually a SELFTIMER_VALUE_* constant.
     */
    public int timer(int delay) {
        JSONObject aRequestObject = new JSONObject();

        JSONObject aResult = put(aRequestObject, "delay", delay);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }

        return getResultCommand("timer", aRequestObject, TIMEOUT);
    }

    /**
     * true sends 1 and false sends 0 through flash(int).
     */
    public int flash(boolean isFlash) {
        return flash(isFlash ? 1 : 0);
    }

    public int flash(int inFlash) {
        JSONObject aRequestObject = new JSONObject();

        JSONObject aResult = put(aRequestObject, "flash", inFlash);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }

        return getResultCommand("flash", aRequestObject, TIMEOUT);
    }

    /**
     * Sends the cause, which is usually a CAUSE_* value, as "cause".
     */
    public int endPush(int inCause) {
        JSONObject aRequestObject = new JSONObject();

        JSONObject aResult = put(aRequestObject, "cause", inCause);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }

        return getResultCommand("endPush", aRequestObject, TIMEOUT);
    }

    /**
     * Sends {} with the short TIMEOUT and returns the camera's "resp".
     */
    public int waitPush() {
        JSONObject aRequestObject = new JSONObject();

        return getResultCommand("waitPush", aRequestObject, TIMEOUT);
    }

    /**
     * Each call replaces mFilePaths with a new list. mLength is set before the file names are
     * checked, so it holds the reply size even on failure. If an entry is rejected, the list keeps
     * the names accepted before it.
     */
    public int getPushList(PushList pushList) {
        ExJSONObject aResponseObject = commandWithGET("getPushList", LONG_TIMEOUT);
        if (aResponseObject == null) {
            Log.e(TAG, "getPushList: responseObject is null.");
            return RESULT_OTHER_ERROR;
        }

        int result = RESULT_OTHER_ERROR;
        pushList.mFilePaths = new ArrayList<String>();
        pushList.mLength = aResponseObject.mLength;
        if (getImageList(aResponseObject, pushList.mFilePaths) == HttpStatus.SC_OK) {
            result = RESULT_OK;
        }
        return result;
    }

    /**
     * inExec goes out under the key "type", and the file name and byte size under "name" and
     * "size". LONG_TIMEOUT is used here.
     */
    public int progressPush(int inExec, String inFileName, int inPushSize) {
        JSONObject aRequestObject = new JSONObject();

        JSONObject aResult = put(aRequestObject, "type", inExec);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }
        aResult = put(aRequestObject, "name", inFileName);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }
        aResult = put(aRequestObject, "size", inPushSize);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }

        return getResultCommand("progressPush", aRequestObject, LONG_TIMEOUT);
    }

    /**
     * The file name is URL-encoded into a ?file= query. Returns the whole body as bytes, or null.
     */
    public byte[] getThumbnail(String inFileName) {
        return getImageCommand("getThumbnail", inFileName, LONG_TIMEOUT);
    }

    public byte[] getPreview(String inFileName) {
        return getImageCommand("getPreview", inFileName, LONG_TIMEOUT);
    }

    public byte[] getImage(String inFileName) {
        return getImageCommand("getImage", inFileName, LONG_TIMEOUT);
    }

    /**
     * Streams the body to the caller's handler instead of buffering it in memory, and returns
     * whatever the handler returns.
     */
    public boolean getImage(String inFileName, EntityHandler inHandler) {
        return getImageCommand("getImage", inFileName, inHandler, LONG_TIMEOUT);
    }

    /**
     * Returns 0 both on failure and when the camera reports no images, so a caller cannot tell
     * these apart.
     */
    public int getTotal() {
        ExJSONObject aResponseObject = commandWithGET("getTotal", LONG_TIMEOUT);
        if (aResponseObject == null) {
            Log.e(TAG, "getTotal: responseObject is null.");
            return 0;
        }

        int result = 0;
        if (aResponseObject.has("images")) {
            try {
                result = aResponseObject.getInt("images");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The integers are appended without escaping; they need none. For example, (0, 10, 1) requests
     * getList?pos=0&num=10&sort=1. Returns null on any failure, and also when "files" is absent
     * even though "images" is 0.
     */
    public List<FileInfo> getList(int inPos, int inNum, int inType) {
        String aUri = "getList" + "?pos=" + inPos + "&num=" + inNum + "&sort=" + inType;
        ExJSONObject aResponseObject = commandWithGET(aUri, LONG_TIMEOUT);
        if (aResponseObject == null) {
            Log.e(TAG, "getList: responseObject is null.");
            return null;
        }

        return getFileInfoList(aResponseObject);
    }

    /**
     * Sends the file name under "file" and returns the camera's "resp".
     */
    public int deleteImage(String inFileName) {
        JSONObject aRequestObject = new JSONObject();

        JSONObject aResult = put(aRequestObject, "file", inFileName);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }

        return getResultCommand("deleteImage", aRequestObject, TIMEOUT);
    }

    /**
     * Sends the file name and a "protect" flag of 1 or 0.
     */
    public int protectImage(String inFileName, boolean isProtect) {
        JSONObject aRequestObject = new JSONObject();

        JSONObject aResult = put(aRequestObject, "file", inFileName);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }
        aResult = put(aRequestObject, "protect", isProtect ? 1 : 0);
        if (aResult == null) {
            return RESULT_OTHER_ERROR;
        }

        return getResultCommand("protectImage", aRequestObject, TIMEOUT);
    }

    /**
     * Shared by the getters whose whole reply is a "resp" string. Every failure comes back as
     * null.
     */
    private String getStringCommand(String inCmd, int inTimeOut) {
        String aValue = null;
        ExJSONObject aResponseObject = commandWithGET(inCmd, inTimeOut);
        if (aResponseObject == null) {
            Log.e(TAG, inCmd + ": responseObject is null.");
        } else {
            try {
                aValue = aResponseObject.getString("resp");
            } catch (Exception aEx) {
                Log.e(TAG, "responseObject.getString failed. " + aEx);
            }
        }
        return aValue;
    }

    /**
     * Uses mDefaultLock, so the call waits behind any other command in progress.
     */
    public int getResultCommand(String inCmd, JSONObject inRequestObject, int inTimeOut) {
        return getResultCommand(inCmd, inRequestObject, inTimeOut, mDefaultLock);
    }

    /**
     * Returns the camera's "resp" unchanged. Local failures, such as no reply, a non-200 status,
     * bad JSON or a missing "resp", all give RESULT_OTHER_ERROR.
     */
    public int getResultCommand(String inCmd, JSONObject inRequestObject, int inTimeOut, Object inLock) {
        int result = RESULT_OTHER_ERROR;
        ExJSONObject aResponseObject = commandWithPOST(inCmd, inRequestObject, inTimeOut, inLock);
        if (aResponseObject == null) {
            Log.e(TAG, inCmd + ": responseObject is null.");
        } else {
            try {
                result = aResponseObject.getInt("resp");
            } catch (Exception aEx) {
                Log.e(TAG, "responseObject.getXXX failed. " + aEx);
            }
        }
        return result;
    }

    /**
     * Buffers the body into a byte array. OutOfMemoryError is caught separately because it is an
     * Error rather than an Exception, so a very large image returns null instead of ending the
     * thread.
     */
    private byte[] getImageCommand(String inCmd, String inFileName, int inTimeOut) {
        class IL_ResponseHandler implements EntityHandler {
            public byte[] mImageBytes;

            @Override
            public boolean handleEntity(HttpUriRequest inRequest, HttpEntity inEntity) {
                boolean result = false;
                try {
                    mImageBytes = EntityUtils.toByteArray(inEntity);
                    result = true;
                } catch (OutOfMemoryError aEx) {
                    Log.e(TAG, "EntityUtils.toByteArray failed. " + aEx);
                } catch (Exception aEx) {
                    Log.e(TAG, "EntityUtils.toByteArray failed. " + aEx);
                }
                return result;
            }
        }

        IL_ResponseHandler aHandler = new IL_ResponseHandler();
        byte[] aImage = null;
        if (getImageCommand(inCmd, inFileName, aHandler, inTimeOut)) {
            aImage = aHandler.mImageBytes;
       }

        return aImage;
    }

    private boolean getImageCommand(String inCmd, String inFileName, EntityHandler inHandler, int inTimeOut) {
        return getImageCommand(inCmd, inFileName, inHandler, inTimeOut, mDefaultLock);
    }

    /**
     * URLEncoder uses form encoding, so "DCIM/A B.JPG" becomes "DCIM%2FA+B.JPG". A non-200 status
     * returns false without calling the handler. When execute fails it returns null, which is
     * mapped to false here.
     */
    private boolean getImageCommand(String inCmd, String inFileName, final EntityHandler inHandler, int inTimeOut, Object inLock) {
        String aUriStr = getUri(inCmd);

        if (inFileName != null) {
            String aEncodedFileName = inFileName;
            try {
                aEncodedFileName = URLEncoder.encode(inFileName, "UTF-8");
            } catch (Exception aEx) {
                Log.e(TAG, "URLEncoder.encode failed. " + aEx);
                return false;
            }

            aUriStr += "?file=" + aEncodedFileName;
        }

        Log.v(TAG, ">> " + aUriStr);

        final HttpGet aRequest = new HttpGet(aUriStr);
        ResponseHandler<Boolean> aHandler = new ResponseHandler<Boolean>() {
            @Override
            public Boolean handleResponse(HttpResponse inResponse) {
                boolean result = false;

                if (inResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    Log.e(TAG, "URI=" + aRequest.getURI() + " StatusCode=" + inResponse.getStatusLine().getStatusCode());
                } else {
                    try {
                        result = inHandler.handleEntity(aRequest, inResponse.getEntity());
                    } catch (Exception aEx) {
                        Log.e(TAG, "handler.handleResponse failed. " + aEx);
                    }
                }

                return result;
            }
        };

        Boolean aResult = execute(aRequest, aHandler, inTimeOut, inLock);
        boolean result = false;
        if (aResult != null) {
            result = aResult;
        }

        return result;
    }

    /**
     * inCmd may carry a query string, as in getList, because getUri appends it unchanged and new
     * URI parses it.
     */
    private ExJSONObject commandWithGET(String inCmd, int inTimeOut) {
        return commandWithGET(inCmd, inTimeOut, mDefaultLock);
    }

    private ExJSONObject commandWithGET(String inCmd, int inTimeOut, Object inLock) {
        HttpGet aRequest = new HttpGet();
        Log.v(TAG, ">> " + inCmd);
        return command(inCmd, aRequest, inTimeOut, inLock);
    }

    private ExJSONObject commandWithPOST(String inCmd, JSONObject inRequestObject, int inTimeOut) {
        return commandWithPOST(inCmd, inRequestObject, inTimeOut, mDefaultLock);
    }

    /**
     * Serializes the JSON body as UTF-8 text. An encoding failure returns null before any network
     * traffic.
     */
    private ExJSONObject commandWithPOST(String inCmd, JSONObject inRequestObject, int inTimeOut, Object inLock) {
        HttpPost aRequest = new HttpPost();

        StringEntity aEntity;
        String aRequestObjectStr = inRequestObject.toString();
        try {
            aEntity = new StringEntity(aRequestObjectStr, "UTF-8");
        } catch (Exception aEx) {
            Log.e(TAG, "new StringEntity failed. " + aEx);
            return null;
        }

        aRequest.setEntity(aEntity);
        Log.v(TAG, ">> " + inCmd + " " + aRequestObjectStr);

        return command(inCmd, aRequest, inTimeOut, inLock);
    }

    /**
     * Sets Content-Type to application/json for both GET and POST. The handler returns null for
     * any status other than 200 and for bodies that do not parse. Otherwise it decodes the body as
     * UTF-8 and records the raw byte count in ExJSONObject.
     */
    private ExJSONObject command(final String inCmd, HttpRequestBase inRequest, int inTimeOut, Object inLock) {
        URI aURI;
        try {
            aURI = new URI(getUri(inCmd));
        } catch (Exception aEx) {
            Log.e(TAG, "new URI failed. " + aEx);
            return null;
        }

        inRequest.setURI(aURI);

        inRequest.setHeader("Content-Type", "application/json");

        ResponseHandler<ExJSONObject> aHandler = new ResponseHandler<ExJSONObject>() {
            @Override
            public ExJSONObject handleResponse(HttpResponse inResponse) {
                ExJSONObject result = null;

                if (inResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    Log.e(TAG, "cmd=" + inCmd + " StatusCode=" + inResponse.getStatusLine().getStatusCode());
                } else {
                    HttpEntity aEntity = inResponse.getEntity();
                    try {
                        byte[] aBuf = EntityUtils.toByteArray(aEntity);
                        String aEntityStr = new String(aBuf, "UTF-8");
                        Log.v(TAG, "<< " + inCmd + " " + aEntityStr);
                        result = new ExJSONObject(aEntityStr, aBuf.length);
                    } catch (Exception aEx) {
                        Log.e(TAG, "EntityUtils.toString or new JSONObject failed. " + aEx);
                    }
                }

                return result;
            }
        };

        return execute(inRequest, aHandler, inTimeOut, inLock);
    }

    /**
     * Creates a new DefaultHttpClient for each call and shuts its connection manager down
     * afterwards, so no connection is reused. Only the execute call holds inLock. Returns the
     * handler's value, or null if any exception escapes. A null from the handler also comes out as
     * null.
     */
    private <T> T execute(
            HttpUriRequest inRequest,
            ResponseHandler<T> inHandler,
            int inTimeOut,
            Object inLock) {
        HttpClient aHttpClient = new DefaultHttpClient();

        HttpParams aHttpParams = aHttpClient.getParams();
        // Both limits use the same value: the connect timeout limits connection setup, and the
        // socket timeout limits each wait for data, so a slow transfer can run longer than
        // inTimeOut in total.
        HttpConnectionParams.setConnectionTimeout(aHttpParams, inTimeOut);      // ConnectionTimeout
        HttpConnectionParams.setSoTimeout(aHttpParams, inTimeOut);              // SO_TIMEOUT;

        synchronized (inLock) {
            try {
                return aHttpClient.execute(inRequest, inHandler);
            } catch (Exception aEx) {
                Log.e(TAG, "DefaultHttpClient.execute(" + inRequest.getURI() +") failed. " + aEx);
            } finally {
                aHttpClient.getConnectionManager().shutdown();
            }
        }

        return null;
    }

    /**
     * With port 8080 and the command getApiVersion, the result ends in
     * ":8080/camlink/getApiVersion".
     */
    private String getUri(String inCmd) {
        return "http://" + mRemoteAddress + ":" + mPort + "/camlink/" + inCmd;
    }

    /**
     * Wraps JSONObject.put, which returns the same object, and turns any exception into null so
     * that callers abort with RESULT_OTHER_ERROR. Because T erases to Object, every call goes
     * through put(String, Object), and boxed Integer and Boolean values still serialize as numbers
     * and booleans. A null value removes the key instead of failing.
     */
    private static <T> JSONObject put(JSONObject inJSONObject, String inName, T inValue) {
        JSONObject result;
        try {
            result = inJSONObject.put(inName, inValue);
        }catch (Exception aEx) {
            Log.e(TAG, "JSONObject.put failed. " + aEx);
            return null;
        }
        return result;
    }

    /**
     * Returns an HTTP status code as its own result. "images" must be an integer. With no "files"
     * array, a count of 0 passes and a positive count fails. Otherwise the array length must equal
     * the count: 3 against 2 entries gives 400. Each entry needs a non-empty "name", and names
     * accepted before a failure stay in filePaths.
     */
    private int getImageList(JSONObject inJSONObject, List<String> filePaths) {

        int aImages;
        try {
            aImages = inJSONObject.getInt("images");
        } catch (Exception aEx) {
            Log.e(TAG, "get \"images\" failed. " + aEx);
            return HttpStatus.SC_BAD_REQUEST;
        }

        JSONArray aFiles = null;
        try {
            aFiles = inJSONObject.getJSONArray("files");
        } catch (Exception aEx) {
            Log.i(TAG, "get \"files\" failed. " + aEx);
        }

        if (aFiles == null) {
            if (aImages > 0) {
                Log.e(TAG, "files is null, but images=" + aImages + ".");
                return HttpStatus.SC_BAD_REQUEST;
            } else {
                return HttpStatus.SC_OK;
            }
        } else if (aFiles.length() != aImages) {
            Log.e(TAG, "images(" + aImages + ") != file.length(" + aFiles.length() + ").");
            return HttpStatus.SC_BAD_REQUEST;
        }

        for (int index = 0; index < aFiles.length(); index++) {
            String fileName = null;
            try {
                JSONObject aFileObject = aFiles.getJSONObject(index);
                fileName = aFileObject.getString("name");
            } catch (Exception aEx) {
                 Log.e(TAG, "get \"name\" failed. " + aEx);
                 return HttpStatus.SC_BAD_REQUEST;
            }

            if (fileName.length() == 0) {
                Log.e(TAG, "\"name\" in files is empty. index=" + index);
                return HttpStatus.SC_BAD_REQUEST;
            }

            filePaths.add(fileName);
        }

        return HttpStatus.SC_OK;
    }

    /**
     * Unlike getImageList, a missing "files" array gives null even when the count is 0. A length
     * mismatch also gives null. FileInfo absorbs field errors itself, so only an entry that is not
     * an object makes the whole result null.
     */
    private List<FileInfo> getFileInfoList(JSONObject inJSONObject) {
        int iSize = 0;
        try {
            iSize = inJSONObject.getInt("images");
        } catch (Exception e) {
            Log.e(TAG, "get \"images\" failed. " + e);
            return null;
        }

        JSONArray aFiles = null;
        try {
            aFiles = inJSONObject.getJSONArray("files");
        } catch (Exception e) {
            Log.i(TAG, "get \"files\" failed. " + e);
        }

        if (aFiles == null) {
            if (iSize > 0) {
                Log.e(TAG, "files is null, but images=" + iSize + ".");
            }
            return null;
        } else if (aFiles.length() != iSize) {
            Log.e(TAG, "images(" + iSize + ") != file.length(" + aFiles.length() + ").");
            return null;
        }

        List<FileInfo> aFileInfos = new ArrayList<FileInfo>(iSize);

        for (int index = 0; index < aFiles.length(); index++) {
            try {
                JSONObject aFileObject = aFiles.getJSONObject(index);
                FileInfo aFileInfo = new FileInfo(aFileObject);
                aFileInfos.add(aFileInfo);
            } catch (Exception e) {
                 Log.e(TAG, "get \"name\" failed. " + e);
                 return null;
            }
        }
        return aFileInfos;
    }

    private static void debug(String tag, String msg)
    {
        Log.v(tag, msg);
    }

    /**
     * The seven callbacks run on an HTTP session pool thread, after the 200 reply has been
     * written. With two pool threads, two callbacks can run at the same time.
     */
    protected abstract void onStartShutter(int inCountDown);
    protected abstract void onStopShutter(int inCause);
    protected abstract void onStopRecMovie(int inCause);
    /**
     * The path that calls this always passes null for inFilePaths.
     */
    protected abstract void onStartPush(List<String> inFilePaths, boolean inBackground);
    protected abstract void onClosePush();
    protected abstract void onStopPush(int inCause);
    /**
     * Called for /camlink/terminate; the embedded server keeps running until stopHttpServer is
     * called.
     */
    protected abstract void onTerminate();
}
