/*
 * Stores one row per remote-capture UI element in the remote_capture table of remote_capture.db
 * and serves it through a content provider. Each call matches its URI to the whole table or to one
 * row by _id, runs the SQL on a database from mDBHelper, and notifies the content resolver so
 * cursors from query refresh. RemoteCaptureUIController is the writer shown here: it clears and
 * refills the table and updates rows by their type column. RemoteCaptureProviderColumns supplies
 * the column names, content URI and MIME types.
 */
package jp.co.dradania.exilimconnectnext.camera;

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
 * リモートキャプチャ一覧情報Contentの提供クラス.
 */
public class RemoteCaptureProvider extends ContentProvider {

	/** ログデバッグ用 */
	private static final String TAG = LookInProvider.class.getSimpleName();

	/** コンテンツプロバイダ名 */
	public static final String AUTHORITY =
			"jp.co.dradania.exilimconnect.provider.remotecaptureprovider";

	private static final int REMOTE_CAPTURE_ITEMS = 1;
	/**
	 * Match code for a single-row URI such as remote_capture/12; the # wildcard accepts digits
	 * only.
	 */
	private static final int LOOK_IN_ITEM_ID = 2;

	/* UriMatcher */
	private static UriMatcher sUriMatcher;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(
				AUTHORITY, "remote_capture", REMOTE_CAPTURE_ITEMS);
		sUriMatcher.addURI(
				AUTHORITY, "remote_capture/#", LOOK_IN_ITEM_ID);
	}

	private DBHelper mDBHelper;
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDBHelper = new DBHelper(getContext());
		// Opening here creates the table through DBHelper.onCreate on first use; a null database
		// makes onCreate report failure.
		mDb = mDBHelper.getWritableDatabase();
		return (mDb == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
		case REMOTE_CAPTURE_ITEMS:
			builder.setTables(DBHelper.TABLE_NAME);
			break;
		case LOOK_IN_ITEM_ID:
			// A row URI replaces any caller selection with an _id match, e.g. remote_capture/12
			// gives "_id = 12".
			selection = RemoteCaptureProviderColumns._ID
					+ " = " + ContentUris.parseId(uri);
			builder.setTables(DBHelper.TABLE_NAME);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		Cursor cursor = builder.query(mDBHelper.getReadableDatabase(),
				projection, selection, selectionArgs, null, null, sortOrder);

		// Lets the notifyChange calls in insert, update and delete refresh cursors obtained for
		// this URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		Log.i(TAG, "getType(" + uri + ")");
		switch (sUriMatcher.match(uri)) {
		case REMOTE_CAPTURE_ITEMS:
			return RemoteCaptureProviderColumns.CONTENT_TYPE;
		case LOOK_IN_ITEM_ID:
			return RemoteCaptureProviderColumns.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri itemUri = null;
		// Only the table URI is accepted here, and that is the CONTENT_URI which
		// RemoteCaptureUIController.insertRecord passes.
		if (sUriMatcher.match(uri) != REMOTE_CAPTURE_ITEMS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		Uri newUri = RemoteCaptureProviderColumns.CONTENT_URI;
		long rowId = mDBHelper.getWritableDatabase()
				.insert(DBHelper.TABLE_NAME, null, values);

		// insert returns -1 on failure; AUTOINCREMENT ids start at 1, so a positive id means the
		// row exists and its URI is returned.
		if (rowId > 0) {
			itemUri = ContentUris.withAppendedId(newUri, rowId);
		} else {
			throw new IllegalArgumentException("Failed to insert row into " + uri);
		}

		getContext().getContentResolver().notifyChange(itemUri, null);
		return itemUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();

		switch (sUriMatcher.match(uri)) {
		case LOOK_IN_ITEM_ID:
			// Joins "_id=?" to any caller selection with AND and passes the last path segment as
			// its argument, then falls through to the shared break.
			selection = DatabaseUtils.concatenateWhere(selection, RemoteCaptureProviderColumns._ID + "=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
		case REMOTE_CAPTURE_ITEMS:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// A row URI deletes that row only. On the table URI a null selection empties the table,
		// which RemoteCaptureUIController.removeAll depends on.
		int count = db.delete(DBHelper.TABLE_NAME, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		switch (sUriMatcher.match(uri)) {
		case LOOK_IN_ITEM_ID:
			// Controller updates arrive on the table URI with "type=?", so they skip this branch
			// and update every row carrying that type.
			selection = DatabaseUtils.concatenateWhere(selection, RemoteCaptureProviderColumns._ID + "=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
		case REMOTE_CAPTURE_ITEMS:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// A row URI updates that row only. The notification goes to the URI that was passed in.
		int count = mDBHelper.getWritableDatabase().update(DBHelper.TABLE_NAME,
				values, selection, selectionArgs);

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Column names used by the schema and by RemoteCaptureUIController; TYPE holds a UIType code,
	 * and VISIBILITY and ENABLED hold 0 or 1.
	 */
	public static class RemoteCaptureProviderColumns implements BaseColumns {

		public static final String PATH = "remote_capture";
		public static final String TYPE = "type";
		public static final String VISIBILITY = "visibility";
		public static final String ENABLED = "enabled";
		public static final String VALUE = "value";
		public static final String INT_VALUE = "int_value";

		/** コンテンツURI */
		public static final Uri CONTENT_URI = Uri
				.parse("content://" + AUTHORITY + "/" + PATH);

		/** コンテンツタイプ */
		public static final String CONTENT_TYPE =
				"vnd.android.cursor.dir/jp.co.dradania.exilimconnect.app." + PATH;

		/** コンテンツアイテムタイプ */
		public static final String CONTENT_ITEM_TYPE =
				"vnd.android.cursor.item/jp.co.dradania.exilimconnect.app." + PATH;

		private RemoteCaptureProviderColumns() {
		}
	}

	private static class DBHelper extends SQLiteOpenHelper {

		private static final String TABLE_NAME = RemoteCaptureProviderColumns.PATH;

		private static final String DB_NAME = "remote_capture.db";
		private static final int DB_VERSION = 1;

		/**
		 * Every column besides _ID and VALUE defaults to 0, so an insert that omits VALUE leaves
		 * it null.
		 */
		private static final String STRING_CREATE =
				"CREATE TABLE " + TABLE_NAME + " ("
				+ RemoteCaptureProviderColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ RemoteCaptureProviderColumns.TYPE + " INTEGER DEFAULT 0, "
				+ RemoteCaptureProviderColumns.VISIBILITY + " INTEGER DEFAULT 0, "
				+ RemoteCaptureProviderColumns.ENABLED + " INTEGER DEFAULT 0, "
				+ RemoteCaptureProviderColumns.VALUE + " TEXT, "
				+ RemoteCaptureProviderColumns.INT_VALUE + " INTEGER DEFAULT 0" + ")";

		private static final String STRING_DROP =
				"DROP TABLE IF EXISTS " + TABLE_NAME;

		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(STRING_CREATE);

		}

		/**
		 * Raising DB_VERSION drops the table and recreates it empty, losing every stored row.
		 */
		@Override
		public void onUpgrade(
				SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL(STRING_DROP);
			onCreate(db);
		}
	}
}
