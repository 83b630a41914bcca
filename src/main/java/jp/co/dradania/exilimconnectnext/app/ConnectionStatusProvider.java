/*
 * Serves a single SQLite table of connection-status rows (_id, type, name, status) through a
 * ContentProvider. A UriMatcher recognises the table URI and the table/# row URI. query, update
 * and delete narrow a row URI by appending _id=? to the caller's selection, and insert accepts
 * only the table URI. Each write calls notifyChange, and query cursors register for change
 * notifications on the requested URI. DBHelper creates the table, and a version bump drops it and
 * recreates it.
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

public class ConnectionStatusProvider extends ContentProvider {

	private static final String TAG = ConnectionStatusProvider.class.getSimpleName();

	public static final String AUTHORITY =
			"jp.co.dradania.exilimconnect.provider.connectionstatusprovider";

	public static class Columns implements BaseColumns {
		public static final String CONTENT_ITEM_TYPE =
				"vnd.android.cursor.item/jp.co.dradania.exilimconnect.app.connection_status";

		public static final String CONTENT_TYPE =
				"vnd.android.cursor.dir/jp.co.dradania.exilimconnect.app.connection_status";

		public static final Uri CONTENT_URI =
				Uri.parse("content://" + AUTHORITY + "/"
							+ DBHelper.TABLE_NAME);

		public static final String PATH = DBHelper.TABLE_NAME;
		public static final String TYPE = "type";
		public static final String NAME = "name";
		public static final String STATUS = "status";

		private Columns() {
		}
	}

	private static final int CONNECTION_STATUSES = 1;
	/**
	 * Match codes only need to differ from each other and from UriMatcher.NO_MATCH.
	 */
	private static final int CONNECTION_STATUS_ID = CONNECTION_STATUSES + 1;

	private static UriMatcher sUriMatcher;

	private SQLiteDatabase mDb;
	private DBHelper mDBHelper;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(ConnectionStatusProvider.AUTHORITY,
						DBHelper.TABLE_NAME, CONNECTION_STATUSES);
		sUriMatcher.addURI(ConnectionStatusProvider.AUTHORITY,
				DBHelper.TABLE_NAME + "/#", CONNECTION_STATUS_ID);
	}

	@Override
	public boolean onCreate() {
		mDBHelper = new DBHelper(getContext());
		mDb = mDBHelper.getWritableDatabase();
		// Opening a writable database here creates the table on first use; a null result reports a
		// failed start.
		return mDb != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		int uriType = sUriMatcher.match(uri);
		switch (uriType) {
		case CONNECTION_STATUS_ID:
			// For example, a query on .../connection_status/5 with selection "type=?" and args
			// ["2"] becomes "(type=?) AND (_id=?)" with ["2", "5"]; control then falls through to
			// the shared break.
			selection = DatabaseUtils.concatenateWhere(selection, Columns._ID + "=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
		case CONNECTION_STATUSES:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		queryBuilder.setTables(DBHelper.TABLE_NAME);

		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null,
				sortOrder);

		// The cursor observes descendants of this URI, so a cursor on the table URI is also
		// notified by insert's per-row notifications.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		int uriType = sUriMatcher.match(uri);
		switch (uriType) {
		case CONNECTION_STATUSES:
			return Columns.CONTENT_TYPE;
		case CONNECTION_STATUS_ID:
			return Columns.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues insertValues) {
		// Row URIs are rejected, so inserts always go to the table URI.
		if (sUriMatcher.match(uri) != CONNECTION_STATUSES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		Uri itemUri = Columns.CONTENT_URI;
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		long rowId = db.insert(DBHelper.TABLE_NAME, null, insertValues);
		// SQLiteDatabase.insert returns -1 on failure, which is turned into an exception here
		// instead of a null URI.
		if (rowId > 0) {
			itemUri = ContentUris.withAppendedId(itemUri, rowId);
			getContext().getContentResolver().notifyChange(itemUri, null);

		} else {
			throw new IllegalArgumentException("Failed to insert row into " + uri);
		}
		return itemUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();

		int uriType = sUriMatcher.match(uri);
		switch (uriType) {
		case CONNECTION_STATUS_ID:
			selection = DatabaseUtils.concatenateWhere(selection, Columns._ID + "=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
		case CONNECTION_STATUSES:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// A row URI deletes that row only. On the table URI a null selection deletes every row.
		// Observers are notified even when nothing was deleted.
		int result = db.delete(DBHelper.TABLE_NAME, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);

		return result;
	}

	@Override
	public int update(Uri uri, ContentValues insertValues, String selection,
			String[] selectionArgs) {

		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		int uriType = sUriMatcher.match(uri);
		switch (uriType) {
		case CONNECTION_STATUS_ID:
			selection = DatabaseUtils.concatenateWhere(selection, Columns._ID + "=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
		case CONNECTION_STATUSES:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// On the table URI with a null selection, every row is updated; observers are notified
		// whatever the count.
		int count = db.update(DBHelper.TABLE_NAME, insertValues, selection, selectionArgs);

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	private static class DBHelper extends SQLiteOpenHelper {

		public static final String TABLE_NAME = "connection_status";
		private static final int DB_VERSION = 1;
		private static final String DB_NAME = TABLE_NAME + ".db";
		/**
		 * AUTOINCREMENT keeps deleted ids from being reused, so row URIs never point at a newer
		 * row; type and status default to 0 when omitted.
		 */
		private static final String STRING_CREATE =
				"CREATE TABLE " + TABLE_NAME + " (" +
				Columns._ID + " INTEGER PRIMARY KEY" +
				" AUTOINCREMENT, " +
				Columns.TYPE + " INTEGER DEFAULT 0, " +
				Columns.NAME + " TEXT, " +
				Columns.STATUS + " INTEGER DEFAULT 0)";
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
			// Raising DB_VERSION discards all stored rows instead of migrating them.
			db.execSQL(STRING_DROP);
			onCreate(db);
		}
	}
}
