/*
 * Stores app operation history in one SQLite table and exposes it through the content provider
 * interface, in the same shape as the geotag provider but with its own authority and database file
 * app.db. A static UriMatcher separates the table URI from a single-row URI ending in a numeric
 * id. For the row form the id is added as an extra condition and control falls through to the
 * table case. OperationHistoryMgr inserts rows, reads them oldest first and deletes them by id,
 * and every write notifies the ContentResolver so open cursors see it.
 */
package jp.co.dradania.exilimconnect.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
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

/**
 * This class provides access to operation history data.
 */
public class OperationHistoryProvider extends ContentProvider {

    public static final String AUTHORITY = "jp.co.dradania.exilimconnect.provider.OperationHistoryProvider";

    /**
     * Match codes: OPERATION_HISTORYS for the table URI, OPERATION_HISTORY_ID for the table URI
     * plus a numeric id.
     */
    private static final int OPERATION_HISTORYS = 1;
    private static final int OPERATION_HISTORY_ID = 2;

    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Paths other than operationhistory or operationhistory followed by digits give NO_MATCH,
        // and every method throws IllegalArgumentException for them.
        sUriMatcher.addURI(OperationHistoryProvider.AUTHORITY,
                OperationHistoryProvider.OperationHistoryColumns.PATH, OPERATION_HISTORYS);
        sUriMatcher.addURI(OperationHistoryProvider.AUTHORITY,
                OperationHistoryProvider.OperationHistoryColumns.PATH + "/#", OPERATION_HISTORY_ID);
    }

    /**
     * The helper owns app.db; each operation asks it for a database when it runs.
     */
    private DBHelper mDBHelper;
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDBHelper = new DBHelper(getContext());
        // Opening here creates app.db and the table on first start; returning false tells the
        // system the provider failed to start.
        mDb = mDBHelper.getWritableDatabase();
        return (mDb != null);
    }

    @Override
    public Cursor query(Uri inUri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        SQLiteQueryBuilder theQueryBuilder = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(inUri)) {
        // No break: the id condition is joined to any caller selection with AND, and the id is
        // appended as the last argument. For operationhistory/5 with a null selection this yields
        // just "_id=?" with args {"5"}.
        case OPERATION_HISTORY_ID:
            selection = DatabaseUtils.concatenateWhere(selection, OperationHistoryColumns._ID + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { inUri.getLastPathSegment() });
        case OPERATION_HISTORYS:

            theQueryBuilder.setTables(DBHelper.TABLE_NAME);

            SQLiteDatabase theDatabase = mDBHelper.getReadableDatabase();

            // OperationHistoryMgr passes a null projection and a DATE ASC sort order, so it gets
            // all columns oldest first.
            Cursor theCursor = theQueryBuilder.query(theDatabase, projection, selection, selectionArgs,
                    null, null, sortOrder);

            // Set Notification and return Cursor
            theCursor.setNotificationUri(getContext().getContentResolver(), inUri);
            return theCursor;

        default:
            throw new IllegalArgumentException("Unknown URI " + inUri);
        }
    }

    @Override
    public String getType(Uri inUri) {
        // Returns the directory or item MIME type from OperationHistoryColumns, chosen by the
        // matched URI form.
        switch (sUriMatcher.match(inUri)) {
        case OPERATION_HISTORYS:
            return OperationHistoryProvider.OperationHistoryColumns.CONTENT_TYPE;

        case OPERATION_HISTORY_ID:
            return OperationHistoryProvider.OperationHistoryColumns.CONTENT_ITEM_TYPE;

        default:
            throw new IllegalArgumentException("Unknown URI " + inUri);
        }
    }

    @Override
    public Uri insert(Uri inUri, ContentValues inValues) {

        String theTable;
        Uri theReturnUri;
        Uri theContentUri;
        SQLiteDatabase theDatabase;

        switch (sUriMatcher.match(inUri)) {

        // Only the table URI accepts inserts; posting to a row URI throws.
        case OPERATION_HISTORYS:
            theTable = DBHelper.TABLE_NAME;
            theContentUri = OperationHistoryColumns.CONTENT_URI;
            theDatabase = mDBHelper.getWritableDatabase();
            long theRowId = theDatabase.insert(theTable, null, inValues);
            // A positive id means the row was stored, since insert returns -1 on failure; anything
            // else is raised as IllegalArgumentException rather than returned as null. The new row
            // URI is notified, which also reaches cursors on the table URI because they register
            // for descendants.
            if (theRowId > 0) {
                theReturnUri = ContentUris.withAppendedId(theContentUri,
                        theRowId);
                getContext().getContentResolver().notifyChange(theReturnUri,
                        null);
                return theReturnUri;
            }

            throw new IllegalArgumentException("Failed to insert row into "
                    + inUri);

        default:
            throw new IllegalArgumentException("Unknown URI " + inUri);
        }
    }

    @Override
    public int delete(Uri inUri, String inSelection, String[] inSelectionArgs) {

        int theCount;
        SQLiteDatabase theDatabase = mDBHelper.getWritableDatabase();

        switch (sUriMatcher.match(inUri)) {
        // Falls through so a row URI deletes only that row. The manager's trim uses the table URI
        // with its own "_id=N" selection instead.
        case OPERATION_HISTORY_ID:
            inSelection = DatabaseUtils.concatenateWhere(inSelection, OperationHistoryColumns._ID + "=?");
            inSelectionArgs = DatabaseUtils.appendSelectionArgs(inSelectionArgs,
                    new String[] { inUri.getLastPathSegment() });
        case OPERATION_HISTORYS:

            // With a null selection every row is deleted, and the count covers them all.
            theCount = theDatabase.delete(DBHelper.TABLE_NAME, inSelection,
                    inSelectionArgs);

            // Notifies any cursors which are monitoring this Content URI
            getContext().getContentResolver().notifyChange(inUri, null);

            return theCount;

        default:
            throw new IllegalArgumentException("Unknown URI " + inUri);
        }
    }

    @Override
    public int update(Uri inUri, ContentValues inValues, String inSelection,
            String[] inSelectionArgs) {

        int theCount;
        SQLiteDatabase theDatabase = mDBHelper.getWritableDatabase();

        // Validates the URI and narrows the selection; the single update call after the switch
        // serves both forms.
        switch (sUriMatcher.match(inUri)) {
        case OPERATION_HISTORY_ID:
            inSelection = DatabaseUtils.concatenateWhere(inSelection, OperationHistoryColumns._ID + "=?");
            inSelectionArgs = DatabaseUtils.appendSelectionArgs(inSelectionArgs,
                    new String[] { inUri.getLastPathSegment() });
        case OPERATION_HISTORYS:
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + inUri);
        }

        // A row URI updates that row only. On the table URI a null selection updates every row.
        theCount = theDatabase.update(DBHelper.TABLE_NAME, inValues,
                inSelection, inSelectionArgs);
        // Notifies even when zero rows changed.
        getContext().getContentResolver().notifyChange(inUri, null);
        return theCount;
    }

    /**
     * Constants and Utilities for the OperationHistoryProvider.
     */
    public static class OperationHistoryColumns implements BaseColumns {

        private OperationHistoryColumns() {
        }

        /**
         * PATH feeds both the matcher and CONTENT_URI, so changing it changes the URIs clients
         * must use.
         */
        public static final String PATH = "operationhistory";
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + OperationHistoryProvider.AUTHORITY + "/" + PATH);
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/jp.co.dradania.exilimconnect.app.operationHistory";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/jp.co.dradania.exilimconnect.app.operationHistory";

        /**
         * DATE holds milliseconds since the epoch as written by OperationHistoryMgr, TYPE an
         * operation name such as its constants, and NUM_OF_IMAGES is 0 unless images were
         * received.
         */
        public static final String DATE = "date"; // long
        public static final String TYPE = "type"; // text
        public static final String NUM_OF_IMAGES = "num_of_images"; // int
    }

    /**
     * Creates and versions app.db. DATE and NUM_OF_IMAGES default to 0 when an insert omits them,
     * while TYPE stays null.
     */
    private static class DBHelper extends SQLiteOpenHelper {

        private static final String DB_NAME = "app.db";
        private static final int DB_VERSION = 1;

        private static final String STRING_CREATE = "CREATE TABLE " + DBHelper.TABLE_NAME
                + " (" + OperationHistoryColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + OperationHistoryColumns.DATE + " INTEGER DEFAULT 0" + ", "
                + OperationHistoryColumns.TYPE + " TEXT" + ", "
                + OperationHistoryColumns.NUM_OF_IMAGES + " INTEGER DEFAULT 0" + ")";
        private static final String STRING_DROP = "DROP TABLE IF EXISTS " + DBHelper.TABLE_NAME;
        public static final String TABLE_NAME = "operationHistory";

        public DBHelper(Context inContext) {
            super(inContext, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(STRING_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and recreates it empty, losing all stored
            // history.
            db.execSQL(STRING_DROP);
            onCreate(db);
        }
    }

}
