/*
 * Stores MT transfer data in one SQLite table and serves it as a content provider. The static
 * insert and remove helpers go through the ContentResolver: waist-data rows reach this provider's
 * insert and delete, and swing-data rows reach SwingDataProvider. Every row from either helper
 * gets a createTime from one process-wide counter, so rows of both kinds can be put in order of
 * arrival. Insert, delete and update notify observers, and query registers its cursor for those
 * notifications.
 */
package jp.co.dradania.exilimconnectnext.mt;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import jp.co.dradania.exilimconnectnext.mt.SwingDataProvider.SwingDataProviderColumns;

/**
 * MT計測データContentの提供クラス.
 * MTから転送された5ポイントの腰の角度 (WaistAngleData) を1チャンク1行で保持し, スイングデータの行は
 * SwingDataProviderに追加する. 腰のデータのキーは転送要求の時刻 (秒), スイングデータのキーはミリ秒.
 */
public class MTRemoteCaptureProvider extends ContentProvider {

    private static final String TAG = MTRemoteCaptureProvider.class.getSimpleName();

    /** コンテンツプロバイダ名 */
    public static final String AUTHORITY =
            "jp.co.dradania.exilimconnect.provider.mtremotecaptureprovider";

    /**
     * UriMatcher codes for the whole table and for one row by its numeric id.
     */
    private static final int WAIST_DATA_ITEMS = 1;
    private static final int WAIST_DATA_ITEM_ID = 2;

    /**
     * Built once in the static block; the "/#" pattern matches only a numeric last segment.
     */
    private static UriMatcher sUriMatcher;

    /** 最後に付けたcreateTime (ms) */
    private static long sLastCreateTime;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, MTRemoteCaptureProviderColumns.PATH, WAIST_DATA_ITEMS);
        sUriMatcher.addURI(AUTHORITY, MTRemoteCaptureProviderColumns.PATH + "/#", WAIST_DATA_ITEM_ID);
    }

    /**
     * Created in onCreate, before any query or change arrives.
     */
    private DBHelper mDBHelper;

    /**
     * 5ポイントデータの1チャンクを追加する.
     *
     * @param waistData WaistAngleData (シリアライズした形で保存する)
     * @param reqTime 転送要求の時刻 (秒)
     */
    public static void insertWaistData(Context context, Serializable waistData, Long reqTime) {
        ContentValues values = new ContentValues();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes its buffer, so the array read below holds the whole object.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(waistData);
        } catch (IOException e) {
            Log.e(TAG, "insertWaistData: " + e);
            // If serialization fails, nothing is inserted and the caller gets no signal.
            return;
        }
        values.put(MTRemoteCaptureProviderColumns.WAIST_DATA, bytes.toByteArray());
        values.put(MTRemoteCaptureProviderColumns.REQ_TIME, reqTime);
        values.put(MTRemoteCaptureProviderColumns.CREATE_TIME, nextCreateTime());
        // Reaches this provider's insert through the resolver, which notifies observers of the new
        // row.
        context.getContentResolver().insert(MTRemoteCaptureProviderColumns.CONTENT_URI, values);
    }

    /**
     * スイングデータの1チャンクをSwingDataProviderに追加する.
     *
     * @param reqTime 転送要求の時刻 (ms)
     */
    public static void insertSwingData(Context context, byte[] data, boolean isLast, Long reqTime) {
        ContentValues values = new ContentValues();
        values.put(SwingDataProviderColumns.SWING_DATA, data);
        values.put(SwingDataProviderColumns.IS_LAST, isLast);
        values.put(SwingDataProviderColumns.REQ_TIME, reqTime);
        // Uses the same counter as the waist rows, so swing and waist rows share one order of
        // arrival.
        values.put(SwingDataProviderColumns.CREATE_TIME, nextCreateTime());
        context.getContentResolver().insert(SwingDataProviderColumns.CONTENT_URI, values);
    }

    /** 転送要求の時刻 (ms) がreqTimeのスイングデータを全て削除する. */
    public static void removeSwingDataReqTime(Context context, Long reqTime) {
        // Matches the exact reqTime in milliseconds; rows from other requests are kept.
        context.getContentResolver().delete(SwingDataProviderColumns.CONTENT_URI,
                SwingDataProviderColumns.REQ_TIME + " = ?", new String[] { String.valueOf(reqTime) });
    }

    /** 転送要求の時刻 (秒) がreqTimeの5ポイントデータを全て削除する. */
    public static void removeWaistDataReqTime(Context context, Long reqTime) {
        // Here reqTime is in seconds, unlike the swing rows.
        context.getContentResolver().delete(MTRemoteCaptureProviderColumns.CONTENT_URI,
                MTRemoteCaptureProviderColumns.REQ_TIME + " = ?", new String[] { String.valueOf(reqTime) });
    }

    /**
     * Chunks can arrive within one millisecond, and readers order them by createTime, so each value is
     * later than the one before.
     */
    private static synchronized long nextCreateTime() {
        // If the last value was 1000 and the clock still reads 1000, this gives 1001; if the clock
        // reads 1005, it gives 1005. Because the method is synchronized, two callers never get the
        // same value. The counter is a static field, so a new process starts again from the clock.
        sLastCreateTime = Math.max(System.currentTimeMillis(), sLastCreateTime + 1);
        return sLastCreateTime;
    }

    @Override
    public boolean onCreate() {
        mDBHelper = new DBHelper(getContext());
        // Opens the writable database at once, which runs DBHelper.onCreate on first use, so the
        // table exists before any call.
        return mDBHelper.getWritableDatabase() != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(DBHelper.TABLE_NAME);
        // For a row URI, the caller's selection and arguments are replaced by the id match, not
        // combined with it.
        if (sUriMatcher.match(uri) == WAIST_DATA_ITEM_ID) {
            selection = MTRemoteCaptureProviderColumns._ID + " = ?";
            selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
        } else if (sUriMatcher.match(uri) != WAIST_DATA_ITEMS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = builder.query(mDBHelper.getReadableDatabase(),
                projection, selection, selectionArgs, null, null, sortOrder);
        // Lets the cursor receive the notifyChange calls made by insert, delete and update.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
        case WAIST_DATA_ITEMS:
            return MTRemoteCaptureProviderColumns.CONTENT_TYPE;
        case WAIST_DATA_ITEM_ID:
            return MTRemoteCaptureProviderColumns.CONTENT_ITEM_TYPE;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows are inserted only through the table URI; a row URI is rejected.
        if (sUriMatcher.match(uri) != WAIST_DATA_ITEMS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long rowId = mDBHelper.getWritableDatabase().insert(DBHelper.TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure, which becomes an exception here.
        if (rowId <= 0) {
            throw new IllegalArgumentException("Failed to insert row into " + uri);
        }
        // The returned URI names the new row and matches the row pattern for later query, delete
        // or update calls.
        Uri itemUri = ContentUris.withAppendedId(MTRemoteCaptureProviderColumns.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(itemUri, null);
        return itemUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (sUriMatcher.match(uri) == WAIST_DATA_ITEM_ID) {
            // For a row URI, the id is ANDed with the caller's filter: "reqTime = ?" with {"12"}
            // on .../waist_data/5 becomes "(reqTime = ?) AND (_id=?)" with {"12", "5"}.
            selection = DatabaseUtils.concatenateWhere(selection, MTRemoteCaptureProviderColumns._ID + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { uri.getLastPathSegment() });
        }
        int count = mDBHelper.getWritableDatabase().delete(DBHelper.TABLE_NAME, selection, selectionArgs);
        // Observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (sUriMatcher.match(uri) == WAIST_DATA_ITEM_ID) {
            selection = DatabaseUtils.concatenateWhere(selection, MTRemoteCaptureProviderColumns._ID + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { uri.getLastPathSegment() });
        }
        // Filters as delete does: a row URI adds its id to the caller's selection.
        int count = mDBHelper.getWritableDatabase().update(DBHelper.TABLE_NAME, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Column names and URIs shared by callers and the table schema; PATH is also the table name
     * and equals the WAIST_DATA column name.
     */
    public static class MTRemoteCaptureProviderColumns implements BaseColumns {

        public static final String PATH = "waist_data";
        /** シリアライズしたWaistAngleData (BLOB) */
        public static final String WAIST_DATA = "waist_data";
        /** 転送要求の時刻 (秒) */
        public static final String REQ_TIME = "reqTime";
        /** 追加の時刻 (ms), チャンクごとに増える */
        public static final String CREATE_TIME = "createTime";

        /** コンテンツURI */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

        /** コンテンツタイプ */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/jp.co.dradania.exilimconnect.app." + PATH;

        /** コンテンツアイテムタイプ */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/jp.co.dradania.exilimconnect.app." + PATH;

        /**
         * Holds constants only, so it has no instances.
         */
        private MTRemoteCaptureProviderColumns() {
        }
    }

    /**
     * Creates and opens the database file that holds the single table.
     */
    private static class DBHelper extends SQLiteOpenHelper {

        private static final String TABLE_NAME = MTRemoteCaptureProviderColumns.PATH;
        private static final String DB_NAME = "mt_remote_capture.db";
        /**
         * Raising this value runs onUpgrade, which discards all stored rows.
         */
        private static final int DB_VERSION = 1;

        /**
         * AUTOINCREMENT keeps row ids from being reused after deletes, so an old row URI never
         * names a newer row.
         */
        private static final String STRING_CREATE =
                "CREATE TABLE " + TABLE_NAME + " ("
                + MTRemoteCaptureProviderColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MTRemoteCaptureProviderColumns.WAIST_DATA + " BLOB, "
                + MTRemoteCaptureProviderColumns.REQ_TIME + " INTEGER, "
                + MTRemoteCaptureProviderColumns.CREATE_TIME + " INTEGER" + ")";

        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(STRING_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops and recreates the table, so an upgrade loses every stored row; no data is
            // migrated.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}
