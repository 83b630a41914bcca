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

/**
 * Content provider class.
 * This class provides to save geo tag data in the exilim-connect internal SQL.
 */
public class GeoTagProvider extends ContentProvider {

    private static final String TAG = GeoTagProvider.class.getSimpleName();
    /**
     * Authority.
     */
    public static final String AUTHORITY = "jp.co.dradania.exilimconnect.provider.geotagprovider";

    /**
     * Column in SQL.
     */
    public static class GeoTagColumns implements BaseColumns {

        /**
         * Holds constants only and is never instantiated.
         */
        private GeoTagColumns() {
        }

        /**
         * Path.
         */
        public static final String PATH = "geotag";

        /**
         * Content type.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/jp.co.dradania.exilimconnect.app.geotag";

        /**
         * Content item type.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/jp.co.dradania.exilimconnect.app.geotag";

        /**
         * Uri.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

        // Column names

        /**
         * Reception time column name.
         */
        public static final String RCV_TIME = "RcvTime";

        /**
         * Shooting time column name.
         */
        public static final String IMAGE_CAPTURE_TIME = "ImageCaptureTime";

        /**
         * {@link android.location.Location#getProvider() Location.getProvider}
         * column name.
         */
        public static final String PROVIDER = "Provider";

        /**
         * {@link android.location.Location#getTime() Location.getTime}
         * column name.
         */
        public static final String TIME = "Time";

        /**
         * {@link android.location.Location#getElapsedRealtimeNanos() Location.getElapsedRealtimeNanos}
         * column name.
         */
        public static final String ELAPSED_READ_TIME_NANOS = "ElapsedRealtimeNanos";

        /**
         * {@link android.location.Location#getLatitude() Location.getLatitude}
         * column name.
         */
        public static final String LATITUDE = "Latitude";

        /**
         * {@link android.location.Location#getLongitude() Location.getLongitude}
         * column name.
         */
        public static final String LONGITUDE = "Longitude";

        /**
         * {@link android.location.Location#hasAltitude() Location.hasAltitude}
         * column name.
         */
        public static final String HAS_ALTITUDE = "hasAltitude";

        /**
         * {@link android.location.Location#getAltitude() Location.getAltitude}
         * column name.
         */
        public static final String ALTITUDE = "Altitude";

        /**
         * {@link android.location.Location#hasSpeed() Location.hasSpeed}
         * column name.
         */
        public static final String HAS_SPEED = "hasSpeed";

        /**
         * {@link android.location.Location#getSpeed() Location.getSpeed}
         * column name.
         */
        public static final String SPEED = "Speed";

        /**
         * {@link android.location.Location#hasBearing() Location.hasBearing}
         * column name.
         */
        public static final String HAS_BEARING = "hasBearing";

        /**
         * {@link android.location.Location#getBearing() Location.getBearing}
         * column name.
         */
        public static final String BEARING = "Bearing";

        /**
         * {@link android.location.Location#hasAccuracy() Location.hasAccuracy}
         * column name.
         */
        public static final String HAS_ACCURACY = "hasAccuracy";

        /**
         * {@link android.location.Location#getAccuracy() Location.getAccuracy}
         * column name.
         */
        public static final String ACCURACY = "Accuracy";
    }

    /**
     * Owns the single geoTag table, which every provider method reads or writes through this
     * helper.
     */
    private static class DBHelper extends SQLiteOpenHelper {

        /**
         * Raising this runs onUpgrade, which drops the table along with every stored geotag.
         */
        private static final int DB_VERSION = 1;
        private static final String DB_NAME = "geoTag.db";
        public static final String TABLE_NAME = "geoTag";

        /**
         * Columns left out of an insert take these defaults; for example, ElapsedRealtimeNanos
         * stays 0 on devices below API 17. AUTOINCREMENT keeps the ids of deleted rows from being
         * reused, so an id-based delete cannot hit a later row.
         */
        private static final String STRING_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
            + GeoTagColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + GeoTagColumns.IMAGE_CAPTURE_TIME + " INTEGER DEFAULT 0, "
            + GeoTagColumns.RCV_TIME + " INTEGER DEFAULT 0, "
            + GeoTagColumns.PROVIDER + " TEXT, "
            + GeoTagColumns.TIME + " INTEGER DEFAULT 0, "
            + GeoTagColumns.ELAPSED_READ_TIME_NANOS + " INTEGER DEFAULT 0, "
            + GeoTagColumns.LATITUDE + " REAL DEFAULT 0.0, "
            + GeoTagColumns.LONGITUDE + " REAL DEFAULT 0.0, "
            + GeoTagColumns.HAS_ALTITUDE + " INTEGER DEFAULT 0, "
            + GeoTagColumns.ALTITUDE + " REAL DEFAULT 0, "
            + GeoTagColumns.HAS_SPEED + " INTEGER DEFAULT 0, "
            + GeoTagColumns.SPEED + " REAL DEFAULT 0.0, "
            + GeoTagColumns.HAS_BEARING + " INTEGER DEFAULT 0, "
            + GeoTagColumns.BEARING + " REAL DEFAULT 0.0, "
            + GeoTagColumns.HAS_ACCURACY + " INTEGER DEFAULT 0, "
            + GeoTagColumns.ACCURACY + " REAL DEFAULT 0.0)";

        private static final String STRING_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public DBHelper (Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(STRING_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No migration is done: existing rows are discarded and the table is recreated from
            // STRING_CREATE.
            db.execSQL(STRING_DROP);
            onCreate(db);
        }
    }

    private static final int GEO_TAGS = 1;
    private static final int GEO_TAG_ID = 2;
    private static UriMatcher sUriMatcher;

    static {
        // "#" matches only a numeric segment, so geotag/12 maps to GEO_TAG_ID while geotag/abc
        // gives NO_MATCH.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, GeoTagColumns.PATH, GEO_TAGS);
        sUriMatcher.addURI(AUTHORITY, GeoTagColumns.PATH + "/#", GEO_TAG_ID);
    }

    private DBHelper mDBHelper;
    private SQLiteDatabase mDb;

    /**
     * Called when the provider is created. Opens the database.
     * @return true if the database could be opened.
     */
    @Override
    public boolean onCreate() {
        mDBHelper = new DBHelper(getContext());
        // The database is opened when the provider is created. A false return tells the system the
        // provider failed to start.
        mDb = mDBHelper.getWritableDatabase();
        return (mDb != null);
    }

    /**
     * Query data from database.
     * @param uri Uri to query.
     * @param projection Columns to return.
     * @param selection Selection clause.
     * @param selectionArgs Selection arguments.
     * @param sortOrder Sort order.
     * @return Query results.
     * @see android.content.ContentProvider#query(Uri, String[], String, String[], String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        int uriType = sUriMatcher.match(uri);
        switch (uriType) {
        case GEO_TAG_ID:
            selection = DatabaseUtils.concatenateWhere(selection, GeoTagColumns._ID + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { uri.getLastPathSegment() });
        case GEO_TAGS:
            qb.setTables(DBHelper.TABLE_NAME);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mDBHelper.getReadableDatabase();

        // No GROUP BY or HAVING is applied. A null projection returns every column.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Make sure that potential listeners are getting notified
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    /**
     * Get type of the data in the uri.
     * @param uri Uri to examine.
     * @return Type.
     * @see GeoTagColumns#CONTENT_TYPE CONTENT_TYPE
     * @see GeoTagColumns#CONTENT_ITEM_TYPE CONTENT_ITEM_TYPE
     */
    @Override
    public String getType(Uri uri) {
        int uriType = sUriMatcher.match(uri);
        switch (uriType) {
        case GEO_TAGS:
            return GeoTagColumns.CONTENT_TYPE;
        case GEO_TAG_ID:
            return GeoTagColumns.CONTENT_ITEM_TYPE;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Insert a row into the database.
     * @param uri Uri of the table.
     * @param values Values of the new row.
     * @return Uri of the inserted row.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = sUriMatcher.match(uri);
        // Only the table Uri is accepted; an item Uri throws.
        switch (uriType) {
        case GEO_TAGS:
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Uri _uri = null;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, and that is turned into an exception below.
        // Ids start at 1, so every successful insert passes the check.
        long _id = db.insert(DBHelper.TABLE_NAME, null, values);
        if (_id > 0) {
            // Example: id 7 yields CONTENT_URI with "/7" appended.
            _uri = ContentUris.withAppendedId(GeoTagColumns.CONTENT_URI, _id);
            getContext().getContentResolver().notifyChange(_uri, null);
        } else{
            throw new IllegalArgumentException("Failed to insert row into " + uri);
        }
        return _uri;

    }

    /**
     * Delete rows from the database.
     * @param uri Uri of the table.
     * @param selection Selection clause.
     * @param selectionArgs Selection arguments.
     * @return Number of deleted rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        int uriType = sUriMatcher.match(uri);
        switch (uriType) {
        case GEO_TAG_ID:
            selection = DatabaseUtils.concatenateWhere(selection, GeoTagColumns._ID + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { uri.getLastPathSegment() });
        case GEO_TAGS:
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // On the table Uri a null selection deletes every row, which removeAll relies on.
        int rowsDeleted = db.delete(DBHelper.TABLE_NAME, selection, selectionArgs);
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    /**
     * Update rows in the database.
     * @param uri Uri of the table.
     * @param values New values.
     * @param selection Selection clause.
     * @param selectionArgs Selection arguments.
     * @return Number of updated rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        int uriType = sUriMatcher.match(uri);
        switch (uriType) {
        case GEO_TAG_ID:
            selection = DatabaseUtils.concatenateWhere(selection, GeoTagColumns._ID + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { uri.getLastPathSegment() });
        case GEO_TAGS:
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        int rowsUpdated = db.update(DBHelper.TABLE_NAME, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }
}
