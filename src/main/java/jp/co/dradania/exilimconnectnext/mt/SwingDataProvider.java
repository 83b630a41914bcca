/*
 * Stores swing-data chunks in one SQLite table and serves them through a content provider. The
 * UriMatcher sorts each URI into the whole table ("swing_data") or one row ("swing_data/<id>"),
 * and each operation rejects URIs it does not accept. Query, update and delete narrow a row URI
 * down to that `_id`, while insert is allowed only on the table URI. Every write notifies the
 * content resolver, so cursors returned by query can observe changes. DBHelper owns the database
 * file: it creates the table on first open, and on a version change it drops the table and creates
 * it again.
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

/**
 * スイングデータContentの提供クラス.
 * MTから転送されたスイングデータを1チャンク1行で保持する. 行はMTRemoteCaptureProvider.insertSwingDataが
 * 転送要求の時刻(reqTime, ms)をキーに追加し, 受信順はcreateTimeで決まる.
 */
public class SwingDataProvider extends ContentProvider {

    private static final String TAG = SwingDataProvider.class.getSimpleName();

    /** コンテンツプロバイダ名 */
    public static final String AUTHORITY =
            "jp.co.dradania.exilimconnect.provider.swingdataprovider";

    /**
     * Match codes returned by sUriMatcher: 1 means the whole table, 2 means one row addressed by
     * its `_id`.
     */
    private static final int SWING_DATA_ITEMS = 1;
    private static final int SWING_DATA_ITEM_ID = 2;

    /**
     * URIs under other authorities or paths match nothing and give NO_MATCH, which every operation
     * turns into an IllegalArgumentException.
     */
    private static UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, SwingDataProviderColumns.PATH, SWING_DATA_ITEMS);
        // "#" matches only digits, so "swing_data/7" gets SWING_DATA_ITEM_ID but "swing_data/abc"
        // gets NO_MATCH.
        sUriMatcher.addURI(AUTHORITY, SwingDataProviderColumns.PATH + "/#", SWING_DATA_ITEM_ID);
    }

    private DBHelper mDBHelper;

    @Override
    public boolean onCreate() {
        mDBHelper = new DBHelper(getContext());
        // Opening the writable database here runs DBHelper.onCreate or onUpgrade when the provider
        // starts, not on the first query.
        return mDBHelper.getWritableDatabase() != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(DBHelper.TABLE_NAME);
        // For a row URI, any selection the caller passed is replaced rather than combined; for
        // ".../swing_data/7" the query becomes "_id = ?" with the argument "7".
        if (sUriMatcher.match(uri) == SWING_DATA_ITEM_ID) {
            selection = SwingDataProviderColumns._ID + " = ?";
            selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
        } else if (sUriMatcher.match(uri) != SWING_DATA_ITEMS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = builder.query(mDBHelper.getReadableDatabase(),
                projection, selection, selectionArgs, null, null, sortOrder);
        // Lets the returned cursor observe the notifyChange calls made by insert, update and
        // delete.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        Log.i(TAG, "getType(" + uri + ")");
        switch (sUriMatcher.match(uri)) {
        case SWING_DATA_ITEMS:
            return SwingDataProviderColumns.CONTENT_TYPE;
        case SWING_DATA_ITEM_ID:
            return SwingDataProviderColumns.CONTENT_ITEM_TYPE;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sUriMatcher.match(uri) != SWING_DATA_ITEMS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // SQLiteDatabase.insert returns -1 on failure, and AUTOINCREMENT ids start at 1, so any
        // value of 0 or less is treated as a failed insert.
        long rowId = mDBHelper.getWritableDatabase().insert(DBHelper.TABLE_NAME, null, values);
        if (rowId <= 0) {
            throw new IllegalArgumentException("Failed to insert row into " + uri);
        }
        // The change is announced on the new row's URI, not on the table URI that was passed in.
        Uri itemUri = ContentUris.withAppendedId(SwingDataProviderColumns.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(itemUri, null);
        return itemUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // On the table URI with a null selection, every row is deleted.
        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (sUriMatcher.match(uri) == SWING_DATA_ITEM_ID) {
            // Unlike query, the caller's selection is kept and ANDed with the id; "is_last=1" on
            // ".../swing_data/3" becomes "(is_last=1) AND (_id=?)", and "3" is appended as the
            // last argument to match the final "?".
            selection = DatabaseUtils.concatenateWhere(selection, SwingDataProviderColumns._ID + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { uri.getLastPathSegment() });
        }
        int count = mDBHelper.getWritableDatabase().delete(DBHelper.TABLE_NAME, selection, selectionArgs);
        // The notification is sent even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (sUriMatcher.match(uri) == SWING_DATA_ITEM_ID) {
            selection = DatabaseUtils.concatenateWhere(selection, SwingDataProviderColumns._ID + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { uri.getLastPathSegment() });
        }
        // The row id is applied the same way as in delete, and observers are notified even when
        // count is 0.
        int count = mDBHelper.getWritableDatabase().update(DBHelper.TABLE_NAME, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    public static class SwingDataProviderColumns implements BaseColumns {

        /**
         * Serves both as the URI path and, through DBHelper.TABLE_NAME, as the table name; the
         * SWING_DATA column has the same name.
         */
        public static final String PATH = "swing_data";
        /** チャンクのペイロード (BLOB) */
        public static final String SWING_DATA = "swing_data";
        /** 転送の最終チャンクなら1 */
        public static final String IS_LAST = "is_last";
        /** 転送要求の時刻 (ms) */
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

        private SwingDataProviderColumns() {
        }
    }

    private static class DBHelper extends SQLiteOpenHelper {

        private static final String TABLE_NAME = SwingDataProviderColumns.PATH;
        private static final String DB_NAME = "swing_data.db";
        /**
         * Raising this number makes onUpgrade drop and recreate the table, so every stored chunk
         * is lost.
         */
        private static final int DB_VERSION = 1;

        private static final String STRING_CREATE =
                "CREATE TABLE " + TABLE_NAME + " ("
                + SwingDataProviderColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SwingDataProviderColumns.SWING_DATA + " BLOB, "
                + SwingDataProviderColumns.IS_LAST + " INTEGER DEFAULT 0, "
                + SwingDataProviderColumns.REQ_TIME + " INTEGER, "
                + SwingDataProviderColumns.CREATE_TIME + " INTEGER" + ")";

        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(STRING_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Makes no attempt to migrate: all existing rows are discarded before the table is
            // recreated from STRING_CREATE.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}
