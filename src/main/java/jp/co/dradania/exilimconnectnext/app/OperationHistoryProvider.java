/*
 * Exposes one SQLite table of operation history through content URIs in two forms: the table URI
 * and a row URI ending in a numeric id. For a row URI, query, delete and update add an _id
 * condition to the caller's selection. Insert accepts only the table URI. Each change sends a
 * change notification, and query cursors register for them. DBHelper creates the table, and
 * OperationHistoryColumns supplies the column names and URIs that OperationHistoryMgr uses.
 */
package jp.co.dradania.exilimconnectnext.app;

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

public class OperationHistoryProvider extends ContentProvider {
    public static final String AUTHORITY = "jp.co.dradania.exilimconnect.provider.operationhistoryprovider";

    private static final int OPERATION_HISTORYS = 1;
    private static final int OPERATION_HISTORY_ID = 2;

    /**
     * The "/#" pattern matches only a numeric last segment, so a row URI with a non-numeric id
     * gets NO_MATCH and is rejected as unknown.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(AUTHORITY, OperationHistoryColumns.PATH, OPERATION_HISTORYS);
        sUriMatcher.addURI(AUTHORITY, OperationHistoryColumns.PATH + "/#", OPERATION_HISTORY_ID);
    }

    private DBHelper mDBHelper;
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDBHelper = new DBHelper(getContext());
        mDb = mDBHelper.getWritableDatabase();
        // The database is opened when the provider starts. The other methods fetch it again from
        // mDBHelper on each call instead of using mDb.
        return (mDb == null) ? false : true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
            case OPERATION_HISTORYS:
                qb.setTables(DBHelper.TABLE_NAME);
                break;
            case OPERATION_HISTORY_ID:
                // Example: for .../operationhistory/7 with selection "type=?" and args
                // ["LiveView"], the query becomes "(type=?) AND (_id=?)" with args ["LiveView",
                // "7"]. With a null selection it is just "_id=?".
                selection = DatabaseUtils.concatenateWhere(selection, OperationHistoryColumns._ID + "=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] { uri.getLastPathSegment() });
                qb.setTables(DBHelper.TABLE_NAME);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the request URI lets a cursor holder see the notifyChange calls that insert,
        // delete and update send.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case OPERATION_HISTORYS:
                return OperationHistoryColumns.CONTENT_TYPE;
            case OPERATION_HISTORY_ID:
                return OperationHistoryColumns.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        Uri newUri = null;

        switch (sUriMatcher.match(uri)) {
            case OPERATION_HISTORYS:
                newUri = OperationHistoryColumns.CONTENT_URI;
                id = mDBHelper.getWritableDatabase().insert(DBHelper.TABLE_NAME, null, values);
                // SQLiteDatabase.insert returns -1 on failure, so any non-positive id raises an
                // exception instead of returning a URI. On success the URI carries the new row id,
                // for example .../operationhistory/12.
                if (id > 0) {
                    newUri = ContentUris.withAppendedId(newUri, id);
                    getContext().getContentResolver().notifyChange(newUri, null);
                } else
                    throw new IllegalArgumentException("Failed to insert row into " + uri);
                break;
            case OPERATION_HISTORY_ID:
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count = 0;

        switch (sUriMatcher.match(uri)) {
            case OPERATION_HISTORY_ID:
                selection = DatabaseUtils.concatenateWhere(selection, OperationHistoryColumns._ID + "=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] { uri.getLastPathSegment() });
            // On the table URI a null selection removes every row, which removeAllOperationHistory
            // depends on.
            case OPERATION_HISTORYS:
                count = db.delete(DBHelper.TABLE_NAME, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count = 0;

        switch (sUriMatcher.match(uri)) {
            case OPERATION_HISTORY_ID:
                // As in delete, the row case falls through, so both URI forms reach the single
                // db.update call below.
                selection = DatabaseUtils.concatenateWhere(selection, OperationHistoryColumns._ID + "=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] { uri.getLastPathSegment() });
            case OPERATION_HISTORYS:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // On the table URI with a null selection, every row is updated.
        count = db.update(DBHelper.TABLE_NAME, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static class DBHelper extends SQLiteOpenHelper {
        public static final String TABLE_NAME = "operationHistory";

        private static final String DB_NAME = "app.db";
        /**
         * Raising this version runs onUpgrade, which drops the table and recreates it empty, so
         * all stored history is lost.
         */
        private static final int DB_VERSION = 1;

        /*
         * SQLITE
         */
        private static final String STRING_CREATE =
                "CREATE TABLE " + TABLE_NAME + " ("
                        + OperationHistoryColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + OperationHistoryColumns.DATE + " INTEGER DEFAULT 0, "
                        + OperationHistoryColumns.TYPE + " TEXT, "
                        + OperationHistoryColumns.NUM_OF_IMAGES + " INTEGER DEFAULT 0"
                        + ")";

        private static final String STRING_DROP =
                "DROP TABLE IF EXISTS " + TABLE_NAME;

        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(STRING_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(STRING_DROP);
            onCreate(db);
        }
    }

    /**
     * BaseColumns supplies _ID, the autoincrement key that row URIs and OperationHistoryMgr's
     * trimming both use. The private constructor leaves this class as constants only.
     */
    public static class OperationHistoryColumns implements BaseColumns {
        private OperationHistoryColumns() {
        }

        public static final String PATH = "operationhistory";
        public static final String DATE = "date";
        public static final String TYPE = "type";
        public static final String NUM_OF_IMAGES = "num_of_images";

        /**
         * This is built from the same AUTHORITY and PATH that sUriMatcher registers, so it matches
         * OPERATION_HISTORYS.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/jp.co.dradania.exilimconnect.app.operationHistory";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/jp.co.dradania.exilimconnect.app.operationHistory";
    }

}
