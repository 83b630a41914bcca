/*
 * Keeps image-transfer phase records in one SQLite table and serves them through a ContentProvider
 * under AUTHORITY. Two URI forms are matched: the table URI for all rows, and the table URI plus a
 * numeric id for one row. In query, update and delete, the id form adds an _id condition and then
 * falls through to the table case. Every write calls notifyChange, and query gives each cursor the
 * request URI as its notification URI, so open cursors learn of changes. insert is accepted only
 * on the table URI.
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

public class ImagePushPhaseProvider extends ContentProvider {

    /**
     * ログ出力のためのTAGです
     */
    private static final String TAG = LookInProvider.class.getSimpleName();

    /**
     * Contentからの参照を受け付けるための、UriMatcherのURIです
     */
    public  static final String AUTHORITY = "jp.co.dradania.exilimconnect.provider.imagepushphaseprovider";

    /**
     * Codes returned by sUriMatcher.match; a URI that matches neither yields NO_MATCH and reaches
     * the default branches, which throw IllegalArgumentException.
     */
    private static final int IMAGE_PUSH_PHASE_ITEMS = 1;
    private static final int IMAGE_PUSH_PHASE_ITEM_ID = 2;
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(AUTHORITY, "imagepushphase", IMAGE_PUSH_PHASE_ITEMS);
        // The # wildcard matches only a numeric segment, so imagepushphase/7 gives the id code
        // while imagepushphase/abc matches nothing.
        sUriMatcher.addURI(AUTHORITY, "imagepushphase/#", IMAGE_PUSH_PHASE_ITEM_ID);
    }
    /**
     * Created in onCreate; query, insert, update and delete all get their database from this
     * helper rather than from mDb.
     */
    private DBHelper mDBHelper;
    private SQLiteDatabase mDb;

    /**
     * このクラスにおけるカラムの定義です
     */
    public static class ImagePushPhaseProviderColumns implements BaseColumns {
        /**
         * The private constructor keeps this holder of names and URIs from being instantiated;
         * BaseColumns supplies _ID, which is the primary key and the id read from row URIs.
         */
        private ImagePushPhaseProviderColumns() {
        }
        /**
         * パスの定義です
         */
        public static final String PATH = "imagepushphase";
        /**
         * このクラスのURIです
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/" + PATH);

        /**
         * 転送タイプのカラムです
         */
        public static final String TRANSFER_TYPE = "transfer_type";
        /**
         * フェーズです
         */
        public static final String PHASE = "phase";
        /**
         * キャンセルされたかどうかのカラムです
         */
        public static final String CANCELLED = "cancelled";
        /**
         * エラーコードです
         */
        public static final String ERROR_CODE = "error_code";
        /**
         * コピー中のイメージの数です
         */
        public static final String NUM_OF_IMAGES_IN_COPYING = "num_in_copying";
        /**
         * 受信するイメージの数です
         */
        public static final String NUM_OF_IMAGES_TO_RECEIVE = "num_to_receive";
        /**
         * 存在するファイルが位置情報を保存しているかどうかを示すフラグです
         */
        public static final String IS_EXISTS_FILES_GEO_TAG_SAVED ="is_exists_files_geo_tag_saved";

        /**
         * このクラスのContent-Typeです
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/jp.co.dradania.exilimconnect.app.imagepushphase";
        /**
         * 1アイテムのContent-Typeです
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/jp.co.dradania.exilimconnect.app.imagepushphase";
    }

    /**
     * データベースのテーブルを定義します
     */
    private static class DBHelper extends SQLiteOpenHelper {
        /**
         * TABLE_NAME reuses PATH, so the URI path segment and the table name are the same string,
         * which query relies on when it calls setTables with PATH.
         */
        private static final String DB_NAME = "imagepushphase.db";
        private static final int DB_VERSION = 1;
        private static final String TABLE_NAME = ImagePushPhaseProviderColumns.PATH;
        /**
         * Every integer column defaults to 0 and _ID autoincrements, so an insert may supply only
         * some columns; transfer_type is the only text column.
         */
        private static final String STRING_CREATE =
                "CREATE TABLE " + TABLE_NAME
                + " ("
                + ImagePushPhaseProviderColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ImagePushPhaseProviderColumns.PHASE + " INTEGER DEFAULT 0, "
                + ImagePushPhaseProviderColumns.TRANSFER_TYPE + " TEXT, "
                + ImagePushPhaseProviderColumns.CANCELLED + " INTEGER DEFAULT 0, "
                + ImagePushPhaseProviderColumns.ERROR_CODE + " INTEGER DEFAULT 0, "
                + ImagePushPhaseProviderColumns.NUM_OF_IMAGES_IN_COPYING + " INTEGER DEFAULT 0, "
                + ImagePushPhaseProviderColumns.NUM_OF_IMAGES_TO_RECEIVE + " INTEGER DEFAULT 0, "
                + ImagePushPhaseProviderColumns.IS_EXISTS_FILES_GEO_TAG_SAVED + " INTEGER DEFAULT 0"
                + ")";
        private static final String STRING_DROP =
                "DROP TABLE IF EXISTS " + TABLE_NAME;

        public DBHelper(Context context) {
            // The null factory selects the default cursor factory; onCreate runs when the file is
            // first opened and has no table yet.
            super(context, DB_NAME, null, DB_VERSION);
        }

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DBHelper.STRING_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
            // An upgrade drops the table and builds it again empty, so all stored phase rows are
            // lost when DB_VERSION is raised.
            db.execSQL(DBHelper.STRING_DROP);
            onCreate(db);
		}
    }


    @Override
    public boolean onCreate() {
        mDBHelper = new DBHelper(getContext());
        // The database is opened as soon as the provider is created, not on first access; the
        // provider reports success only if a database came back.
        mDb = mDBHelper.getWritableDatabase();

        return mDb != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String orderBy) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
        // No break: the id case narrows the selection, then falls through to set the table. For
        // imagepushphase/5 with selection phase=? and args {2}, the query runs with (phase=?) AND
        // (_id=?) and args {2, 5}.
        case IMAGE_PUSH_PHASE_ITEM_ID:
            selection = DatabaseUtils.concatenateWhere(selection, ImagePushPhaseProviderColumns._ID + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { uri.getLastPathSegment() });
        case IMAGE_PUSH_PHASE_ITEMS:
            qb.setTables(ImagePushPhaseProviderColumns.PATH);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Cursor c = qb.query(mDBHelper.getReadableDatabase(), projection, selection,
                selectionArgs, null, null, orderBy);
        // Tying the cursor to the request URI lets a later notifyChange on that URI tell its
        // observers to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public String getType(Uri uri) {
        // The table URI maps to the directory type and a row URI to the item type; anything else
        // throws instead of returning null.
        switch (sUriMatcher.match(uri)) {
        case IMAGE_PUSH_PHASE_ITEMS:
            return ImagePushPhaseProviderColumns.CONTENT_TYPE;
            
        case IMAGE_PUSH_PHASE_ITEM_ID:
            return ImagePushPhaseProviderColumns.CONTENT_ITEM_TYPE;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Validate the requested uri
        if (sUriMatcher.match(uri) != IMAGE_PUSH_PHASE_ITEMS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Uri retUri = ImagePushPhaseProviderColumns.CONTENT_URI;
        long rowId;

        rowId = mDBHelper.getWritableDatabase().insert(DBHelper.TABLE_NAME, null,
                initialValues);
        // SQLiteDatabase.insert returns -1 on failure, so only a positive id builds a row URI such
        // as .../imagepushphase/12; any other result throws.
        if (rowId > 0) {
            retUri = ContentUris.withAppendedId(retUri, rowId);
            // Observers are told about the new row's URI, not the bare table URI.
            getContext().getContentResolver().notifyChange(retUri, null);
            return retUri;
        } else {
            throw new IllegalArgumentException("Failed to insert row into " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
        // Same fall-through as in query: a row URI adds its _id condition before reaching the
        // shared table case.
        case IMAGE_PUSH_PHASE_ITEM_ID:
            selection = DatabaseUtils.concatenateWhere(selection, ImagePushPhaseProviderColumns._ID + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { uri.getLastPathSegment() });
        case IMAGE_PUSH_PHASE_ITEMS:
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A row URI deletes that row only. On the table URI a null selection deletes every row.
        // The return value is the number removed.
        int count = db.delete(DBHelper.TABLE_NAME, selection, selectionArgs);
        // The change is announced even when no row matched and count is 0.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // Unknown URIs throw before any write; a row URI is narrowed by _id exactly as in query.
        switch (sUriMatcher.match(uri)) {
        case IMAGE_PUSH_PHASE_ITEM_ID:
            selection = DatabaseUtils.concatenateWhere(selection, ImagePushPhaseProviderColumns._ID + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { uri.getLastPathSegment() });
        case IMAGE_PUSH_PHASE_ITEMS:
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A row URI updates that row only. On the table URI a null selection updates every row.
        int count = mDBHelper.getWritableDatabase().update(DBHelper.TABLE_NAME, values,
                selection, selectionArgs);

        // The notification uses the request URI, so an update through a row URI is announced under
        // that row's URI.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }
}
