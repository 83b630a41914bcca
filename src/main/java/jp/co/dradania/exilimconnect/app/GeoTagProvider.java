/*
 * Stores received geotag location fixes in one SQLite table and serves them to other components
 * through the content provider interface. A static UriMatcher sorts each request into either the
 * whole table or one row by numeric id. The row form adds an id condition to the caller's
 * selection and then runs the same table code as the whole-table form. The nested DBHelper creates
 * the table on first open. GeoTagColumns holds the URI, MIME types and column names that callers
 * and the schema share, and every write notifies the ContentResolver so cursors returned by query
 * see the change.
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
 * This is a ContentProvider for GeoTagProvider and A wrapper for its SQLite DB.
 * 
 */
public class GeoTagProvider extends ContentProvider {

	/**
	 * This is a ContentProvider that can access the received geo tag list.
	 */

	public static final String AUTHORITY = "jp.co.dradania.exilimconnect.provider.GeoTagProvider";

	/**
	 * Match codes returned by sUriMatcher: GEO_TAGS for the table URI, GEO_TAG_ID for the table
	 * URI followed by a numeric row id.
	 */
	private static final int GEO_TAGS = 1;
	private static final int GEO_TAG_ID = 2;
	private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final String TAG = GeoTagProvider.class.getSimpleName();
    
	static {
		// The "#" wildcard only accepts a numeric segment, so a path such as geotag/abc matches
		// nothing and every operation rejects it with IllegalArgumentException.
		sUriMatcher.addURI(GeoTagProvider.AUTHORITY, GeoTagColumns.PATH,
				GEO_TAGS);
		sUriMatcher.addURI(GeoTagProvider.AUTHORITY, GeoTagColumns.PATH + "/#",
				GEO_TAG_ID);
	}

	/**
	 * The helper owns the database file; mDb is set once in onCreate, while each operation below
	 * asks the helper for a database when it runs.
	 */
	private DBHelper mDBHelper;
	private SQLiteDatabase mDb;


	@Override
	public boolean onCreate() {
		mDBHelper = new DBHelper(getContext());
		// Opening a writable database here creates geoTag.db and its table on first start, so
		// schema errors surface when the provider starts rather than on the first request; success
		// is reported when a database object came back.
		mDb = mDBHelper.getWritableDatabase();
		return mDb != null;
	}

	@Override
	public Cursor query(Uri inUri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder theQueryBuilder = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(inUri)) {
		// No break: after the id condition is added, control falls through into the table case.
		// With URI geotag/7, selection "Latitude>?" and args {"35"}, the query runs with
		// "(Latitude>?) AND (_id=?)" and args {"35", "7"}, because the id is appended after the
		// caller's arguments in the same order as the placeholders.
		case GEO_TAG_ID:
			selection = DatabaseUtils.concatenateWhere(selection, GeoTagColumns._ID + "=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { inUri.getLastPathSegment() });
		case GEO_TAGS:

			theQueryBuilder.setTables(DBHelper.TABLE_NAME);

			SQLiteDatabase theDatabase = mDBHelper.getReadableDatabase();

			Cursor theCursor = theQueryBuilder.query(theDatabase, projection,
					selection, selectionArgs, null, null, sortOrder);

			// The cursor registers for this URI and its descendants, so the row URIs that insert
			// notifies also refresh a cursor opened on the table URI.
			theCursor.setNotificationUri(getContext().getContentResolver(),
					inUri);
			return theCursor;

		default:
			throw new IllegalArgumentException("Unknown URI " + inUri);
		}
	}

	@Override
	public String getType(Uri inUri) {
		// Table URIs map to the directory MIME type and row URIs to the single-item type, both
		// built in GeoTagColumns.
		switch (sUriMatcher.match(inUri)) {
		case GEO_TAGS:
			return GeoTagColumns.CONTENT_TYPE;

		case GEO_TAG_ID:
			return GeoTagColumns.CONTENT_ITEM_TYPE;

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

		// Inserts are only accepted on the table URI; a row URI falls to the default case and
		// throws.
		case GEO_TAGS:
			theTable = DBHelper.TABLE_NAME;
			theContentUri = GeoTagColumns.CONTENT_URI;
			theDatabase = mDBHelper.getWritableDatabase();
			long theRowId = theDatabase.insert(theTable, null, inValues);
			// SQLiteDatabase.insert returns -1 when the row could not be written, and
			// AUTOINCREMENT ids start at 1, so any positive id is a stored row. The caller then
			// gets back that row's URI, for example geotag/12.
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
		// Falls through as in query, narrowing the delete to the one row named in the URI.
		case GEO_TAG_ID:
			inSelection = DatabaseUtils.concatenateWhere(inSelection, GeoTagColumns._ID + "=?");
			inSelectionArgs = DatabaseUtils.appendSelectionArgs(inSelectionArgs,
					new String[] { inUri.getLastPathSegment() });
		case GEO_TAGS:

			// On the table URI a null selection deletes every row, and the count then covers all of them.
			theCount = theDatabase.delete(DBHelper.TABLE_NAME, inSelection,
					inSelectionArgs);

			// The notification goes out even when no row matched.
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

		// The switch only validates the URI and narrows the selection; the update itself runs once
		// after it for both URI forms.
		switch (sUriMatcher.match(inUri)) {
		case GEO_TAG_ID:
			inSelection = DatabaseUtils.concatenateWhere(inSelection, GeoTagColumns._ID + "=?");
			inSelectionArgs = DatabaseUtils.appendSelectionArgs(inSelectionArgs,
					new String[] { inUri.getLastPathSegment() });
		case GEO_TAGS:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + inUri);
		}

		// A row URI updates that row only. On the table URI a null selection updates every row.
		theCount = theDatabase.update(DBHelper.TABLE_NAME, inValues,
				inSelection, inSelectionArgs);
		getContext().getContentResolver().notifyChange(inUri, null);
		return theCount;
	}

	/**
	 * Public contract for clients: the content URI, MIME types and column names. The trailing
	 * comments give the Java type each value is meant to hold; booleans are stored as INTEGER 0 or
	 * 1.
	 */
	public static class GeoTagColumns implements BaseColumns {

		private GeoTagColumns() {
		}

		public static final String PATH = "geotag";
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ GeoTagProvider.AUTHORITY + "/" + PATH);
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/jp.co.dradania.exilimconnect.app.geotag";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/jp.co.dradania.exilimconnect.app.geotag";

		public static final String IMAGE_CAPTURE_TIME = "ImageCaptureTime"; // long
		public static final String RCV_TIME = "RcvTime"; // long
		public static final String PROVIDER = "Provider";
		public static final String TIME = "Time"; // long
		public static final String ELAPSED_READ_TIME_NANOS = "ElapsedRealtimeNanos"; // long
		public static final String LATITUDE = "Latitude"; // double
		public static final String LONGITUDE = "Longitude"; // double
		public static final String HAS_ALTITUDE = "hasAltitude"; // boolean
		public static final String ALTITUDE = "Altitude"; // double
		public static final String HAS_SPEED = "hasSpeed"; // boolean
		public static final String SPEED = "Speed"; // float
		public static final String HAS_BEARING = "hasBearing"; // boolean
		public static final String BEARING = "Bearing"; // float
		public static final String HAS_ACCURACY = "hasAccuracy"; // boolean
		public static final String ACCURACY = "Accuracy"; // float
	}

	/**
	 * Creates and versions geoTag.db, a file separate from the operation history database. Every
	 * column except Provider has a default, so an insert that omits a value stores 0, while a
	 * missing Provider stays null.
	 */
	private static class DBHelper extends SQLiteOpenHelper {

		private static final String DB_NAME = "geoTag.db";
		private static final int DB_VERSION = 1;

		private static final String STRING_CREATE = "CREATE TABLE "
				+ DBHelper.TABLE_NAME 
				+ " (" + GeoTagColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
				+ GeoTagColumns.IMAGE_CAPTURE_TIME + " INTEGER DEFAULT 0" + ", "
				+ GeoTagColumns.RCV_TIME + " INTEGER DEFAULT 0" + ", "
				+ GeoTagColumns.PROVIDER + " TEXT" + ", "
				+ GeoTagColumns.TIME + " INTEGER DEFAULT 0" + ", "
				+ GeoTagColumns.ELAPSED_READ_TIME_NANOS + " INTEGER DEFAULT 0"
				+ ", " + GeoTagColumns.LATITUDE + " REAL DEFAULT 0.0" + ", " + GeoTagColumns.LONGITUDE
				+ " REAL DEFAULT 0.0" + ", " + GeoTagColumns.HAS_ALTITUDE
				+ " INTEGER DEFAULT 0" + ", " + GeoTagColumns.ALTITUDE
				+ " REAL DEFAULT 0" + ", " + GeoTagColumns.HAS_SPEED + " INTEGER DEFAULT 0" + ", " + GeoTagColumns.SPEED
				+ " REAL DEFAULT 0.0" + ", " + GeoTagColumns.HAS_BEARING + " INTEGER DEFAULT 0" + ", " + GeoTagColumns.BEARING
				+ " REAL DEFAULT 0.0" + ", " + GeoTagColumns.HAS_ACCURACY + " INTEGER DEFAULT 0" + ", " + GeoTagColumns.ACCURACY
				+ " REAL DEFAULT 0.0" + ")";

		private static final String STRING_DROP = "DROP TABLE IF EXISTS "
				+ DBHelper.TABLE_NAME;
		public static final String TABLE_NAME = "geoTag";

		public DBHelper(Context inContext) {
			super(inContext, DB_NAME, null, DB_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(STRING_CREATE);
		}

		/**
		 * Any version change drops the table and recreates it empty, so stored geotags do not
		 * survive a change of DB_VERSION.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL(STRING_DROP);
			onCreate(db);
		}
	}
}
