/*
 * Exposes one SQLite table of look-in items through a content provider, backed by lookin.db, which
 * DBHelper creates on first open. Each provider call maps its URI through sUriMatcher to the whole
 * table or to one row by _id. It then runs the SQL on a database from mDBHelper and notifies the
 * content resolver so registered cursors refresh. insertDefaultValues does not go through the
 * provider: it opens its own DBHelper, bulk-inserts placeholder rows in one transaction, then
 * sends a notification per row. LookInProviderColumns holds the column names, content URI and MIME
 * types shared by callers and the schema.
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
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.FileNotFoundException;

public class LookInProvider extends ContentProvider {

	private static final String TAG = LookInProvider.class.getSimpleName();

	/** コンテンツプロバイダ名 */
	public static final String AUTHORITY =
			"jp.co.dradania.exilimconnect.provider.lookinprovider";

	private static final int LOOK_IN_ITEMS = 1;
	private static final int LOOK_IN_ITEM_ID = 2;

	/* UriMatcher */
	private static UriMatcher sUriMatcher;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(
				AUTHORITY, "lookin", LOOK_IN_ITEMS);
		// The # wildcard matches digits only, so lookin/7 maps to LOOK_IN_ITEM_ID while lookin/abc
		// matches nothing and reaches the throwing default branches.
		sUriMatcher.addURI(
				AUTHORITY, "lookin/#", LOOK_IN_ITEM_ID);
	}

	private DBHelper mDBHelper;
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDBHelper = new DBHelper(getContext());
		// Opening here runs DBHelper.onCreate the first time the database file is made, so the
		// table exists before any query; a null database makes the provider report a failed start.
		mDb = mDBHelper.getWritableDatabase();
		return (mDb == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
		case LOOK_IN_ITEMS:
			builder.setTables(DBHelper.TABLE_NAME);
			break;
		case LOOK_IN_ITEM_ID:
			// Any selection from the caller is replaced by an _id match, e.g. lookin/7 gives "_id
			// = 7"; projection and sortOrder still apply.
			selection = LookInProviderColumns._ID
					+ " = " + ContentUris.parseId(uri);
			builder.setTables(DBHelper.TABLE_NAME);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		Cursor cursor = builder.query(mDBHelper.getReadableDatabase(),
				projection, selection, selectionArgs, null, null, sortOrder);

		// Registers the cursor on the queried URI so the notifyChange calls in insert, update and
		// delete can refresh it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		Log.i(TAG, "getType(" + uri + ")");
		switch (sUriMatcher.match(uri)) {
		case LOOK_IN_ITEMS:
			return LookInProviderColumns.CONTENT_TYPE;
		case LOOK_IN_ITEM_ID:
			return LookInProviderColumns.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri itemUri = null;
		if (sUriMatcher.match(uri) != LOOK_IN_ITEMS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		Uri newUri = LookInProviderColumns.CONTENT_URI;
		long rowId = mDBHelper.getWritableDatabase()
				.insert(DBHelper.TABLE_NAME, null, values);

		// SQLiteDatabase.insert returns -1 on failure, for instance when _data repeats a value
		// already in its UNIQUE column; AUTOINCREMENT ids start at 1, so any positive id is a real
		// row.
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
			// The row case joins "_id=?" to the caller's selection with AND and adds the last path
			// segment as its argument, then falls through to the shared break; e.g. lookin/4 with
			// "type=1" becomes "(type=1) AND (_id=?)" with argument 4.
			selection = DatabaseUtils.concatenateWhere(selection, LookInProviderColumns._ID + "=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
		case LOOK_IN_ITEMS:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// A row URI deletes that row only. On the table URI a null selection removes every row.
		int count = db.delete(DBHelper.TABLE_NAME, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		switch (sUriMatcher.match(uri)) {
		case LOOK_IN_ITEM_ID:
			// Same fall-through as delete: a row URI narrows the caller's selection to that _id,
			// and a table URI updates whatever the selection matches.
			selection = DatabaseUtils.concatenateWhere(selection, LookInProviderColumns._ID + "=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
		case LOOK_IN_ITEMS:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		int count = mDBHelper.getWritableDatabase().update(DBHelper.TABLE_NAME,
				values, selection, selectionArgs);

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		// ContentProvider.openFileHelper queries this URI for its _data column, requires exactly
		// one row holding a path, and opens that file in the requested mode.
		return openFileHelper(uri, mode);
	}

	public interface InsertHandler {
		public void onInserted(int index, int total);
	}

	public static void insertDefaultValues(final Context context,
			final int startIndex, final int count,
			InsertHandler insertHandler) {
		// Holds the row id for slot startIndex + i at index i; a slot whose insert returns -1
		// keeps 0.
		long[] rowInserted = new long[count];
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// One transaction batches all inserts; if a SQLiteException escapes the loop,
		// setTransactionSuccessful is skipped and endTransaction rolls every row back.
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			// Each row sets only UI_INDEX and leaves the other columns at their defaults; e.g.
			// startIndex 5 and count 3 inserts UI_INDEX 5, 6 and 7, recorded in rowInserted[0..2].
			for (int i = startIndex; i < startIndex + count; i++) {
				values.put(LookInProviderColumns.UI_INDEX, Integer.valueOf(i));
				long rowId = db.insert(DBHelper.TABLE_NAME, null, values);
				if (rowId > 0) {
					rowInserted[i - startIndex] = rowId;
				}
				values.clear();
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
		// Notifications go out only after the transaction has ended and the connection is closed,
		// one per slot, each carrying that row's URI.
		for (int i = 0; i < count; i++) {
			long rowId = rowInserted[i];
			Uri uri = ContentUris.withAppendedId(
					LookInProviderColumns.CONTENT_URI, rowId);
			context.getContentResolver().notifyChange(uri, null);
			if (insertHandler != null) {
				insertHandler.onInserted(0, count);
			}
		}
	}

	public static class LookInProviderColumns implements BaseColumns {

		public static final String PATH = "lookin";
		public static final String UI_INDEX = "ui_index";
		public static final String NAME = "name";
		public static final String MTIME = "mtime";
		public static final String CTIME = "ctime";
		public static final String SIZE = "size";
		public static final String TYPE = "type";
		public static final String ATTR = "attr";
		public static final String ORIENTATION = "orientation";
		public static final String THUMBNAIL = "Thumbnail";
		public static final String HAS_THUMBNAIL = "HasThumbnail";
		public static final String _DATA = "_data";

		/** コンテンツURI */
		public static final Uri CONTENT_URI = Uri
				.parse("content://" + AUTHORITY + "/" + PATH);

		/** コンテンツタイプ */
		public static final String CONTENT_TYPE =
				"vnd.android.cursor.dir/jp.co.dradania.exilimconnect.app." + PATH;

		/** コンテンツアイテムタイプ */
		public static final String CONTENT_ITEM_TYPE =
				"vnd.android.cursor.item/jp.co.dradania.exilimconnect.app." + PATH;

		private LookInProviderColumns() {
		}
	}

	private static class DBHelper extends SQLiteOpenHelper {

		private static final String TABLE_NAME = LookInProviderColumns.PATH;

		private static final String DB_NAME = "lookin.db";
		private static final int DB_VERSION = 1;

		/**
		 * _data is UNIQUE, so two rows cannot store the same non-null path; SQLite still allows
		 * several nulls.
		 */
		private static final String STRING_CREATE =
				"CREATE TABLE " + TABLE_NAME + " ("
				+ LookInProviderColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ LookInProviderColumns.UI_INDEX + " INTEGER DEFAULT 0, "
				+ LookInProviderColumns.NAME + " TEXT, "
				+ LookInProviderColumns.MTIME + " TEXT, "
				+ LookInProviderColumns.CTIME + " TEXT, "
				+ LookInProviderColumns.SIZE + " INTEGER DEFAULT 0, "
				+ LookInProviderColumns.TYPE + " INTEGER DEFAULT 0, "
				+ LookInProviderColumns.ATTR + " INTEGER DEFAULT 0, "
				+ LookInProviderColumns.ORIENTATION + " INTEGER DEFAULT 0, "
				+ LookInProviderColumns.THUMBNAIL + " BLOB, "
				+ LookInProviderColumns.HAS_THUMBNAIL + " INTEGER DEFAULT 0, "
				+ LookInProviderColumns._DATA + " TEXT UNIQUE" + ")";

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
		 * Raising DB_VERSION drops the table and recreates it empty, discarding all stored rows.
		 */
		@Override
		public void onUpgrade(
				SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL(STRING_DROP);
			onCreate(db);
		}
	}
}
