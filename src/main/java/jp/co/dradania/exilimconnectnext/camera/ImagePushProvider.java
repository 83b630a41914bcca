/*
 * Keeps one row per image to transfer in an SQLite table, with its name, file path, camera URI,
 * MIME type, thumbnail, lengths, phase and display order. The rows are exposed through a
 * ContentProvider under AUTHORITY. The matcher knows a table URI and a table-plus-numeric-id URI;
 * query, update and delete turn the id form into an extra _id condition, while insert accepts only
 * the table URI. Writes call notifyChange, and query attaches the request URI to each cursor so
 * observers can reload.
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

public class ImagePushProvider extends ContentProvider {

    /**
     * ログ出力のためのTAGです
     */
    private static final String TAG = LookInProvider.class.getSimpleName();

    /**
     * Contentからの参照を受け付けるための、UriMatcherのURIです
     */
    public  static final String AUTHORITY = "jp.co.dradania.exilimconnect.provider.imagepushprovider";

    /**
     * Match codes for the two URI forms; an unmatched URI gets NO_MATCH and ends in the default
     * branches, which throw IllegalArgumentException.
     */
    private static final int IMAGE_PUSH_ITEMS = 1;
    private static final int IMAGE_PUSH_ITEM_ID = 2;
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(AUTHORITY, "imagepush", IMAGE_PUSH_ITEMS);
        // Only a numeric last segment fits #, so imagepush/3 is a row URI and imagepush/x is
        // rejected.
        sUriMatcher.addURI(AUTHORITY, "imagepush/#", IMAGE_PUSH_ITEM_ID);
    }

    /**
     * データベースヘルパー
     */
    private DBHelper mDBHelper;
    /**
     * データベース
     */
    private SQLiteDatabase mDb;

    /**
     * このクラスにおけるカラムの定義です
     */
    public static class ImagePushProviderColumns implements BaseColumns {
        /**
         * Not instantiable; it only gathers column names, the URIs and the MIME types, with _ID
         * inherited from BaseColumns.
         */
        private ImagePushProviderColumns() {
        }
        /**
         * パスの定義です
         */
        public static final String PATH = "imagepush";
        /**
         * このクラスのURIです
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/" + PATH);
        
        /**
         * ファイル名のカラムです
         */
        public static final String NAME = "name";
        /**
         * ファイルパスです
         */
        public static final String FILE_PATH ="file_path";
        /**
         * MIMEタイプです
         */
        public static final String MIME_TYPE = "mime_type";
        /**
         * サムネイルです
         */
        public static final String THUMBNAIL = "Thumbnail";
        /**
         * ファイルの長さです
         */
        public static final String LENGTH = "length";
        /**
         * ファイルの長さの合計です
         */
        public static final String TOTAL_LENGTH = "total_length";
        /**
         * カメラのimageのURIです
         */
        public static final String URI = "uri";
        /**
         * フェーズです
         */
        public static final String PHASE = "phase";
        /**
         * 画面表示上の順序を示す数字です
         */
        public static final String UI_INDEX = "ui_index";

        /**
         * このクラスのContent-Typeです
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/jp.co.dradania.exilimconnect.app.imagepush";
        /**
         * 1アイテムのContent-Typeです
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/jp.co.dradania.exilimconnect.app.imagepush";
    }

    /**
     * データベースのテーブルを定義します
     */
    private static class DBHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "imagepush.db";
        private static final int DB_VERSION = 1;
        /**
         * The table name is PATH itself, which lets query pass PATH to setTables and reach this
         * table.
         */
        private static final String TABLE_NAME = ImagePushProviderColumns.PATH;
        /**
         * Integer columns default to 0 and _ID autoincrements, so inserts may leave out counters;
         * thumbnail is a BLOB, so images are stored in the row itself.
         */
        private static final String STRING_CREATE =
                "CREATE TABLE " + TABLE_NAME
                + " ("
                + ImagePushProviderColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ImagePushProviderColumns.UI_INDEX + " INTEGER DEFAULT 0, "
                + ImagePushProviderColumns.PHASE + " INTEGER DEFAULT 0, "
                + ImagePushProviderColumns.NAME + " TEXT, "
                + ImagePushProviderColumns.LENGTH + " INTEGER DEFAULT 0, "
                + ImagePushProviderColumns.TOTAL_LENGTH + " INTEGER DEFAULT 0, "
                + ImagePushProviderColumns.FILE_PATH + " TEXT, "
                + ImagePushProviderColumns.URI + " TEXT, "
                + ImagePushProviderColumns.MIME_TYPE + " TEXT, "
                + ImagePushProviderColumns.THUMBNAIL + " BLOB"
                + ")";
        private static final String STRING_DROP =
                "DROP TABLE IF EXISTS " + TABLE_NAME;

        public DBHelper(Context context) {
            // Passing a null factory uses the default cursor factory; the table is created by
            // onCreate when the database file is first opened.
            super(context, DB_NAME, null, DB_VERSION);
        }

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DBHelper.STRING_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
            // Raising DB_VERSION wipes the table: it is dropped and created again with no rows.
            db.execSQL(DBHelper.STRING_DROP);
            onCreate(db);
		}
    }


    @Override
    public boolean onCreate() {
        mDBHelper = new DBHelper(getContext());
        // Opening the writable database here means the file and table exist before the first
        // request; creation succeeds only if a database is returned.
        mDb = mDBHelper.getWritableDatabase();

        return mDb != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String orderBy) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
        // Deliberately no break. A row URI such as imagepush/8 with selection phase=? and args {1}
        // becomes (phase=?) AND (_id=?) with args {1, 8}, then the table is set by the shared
        // case.
        case IMAGE_PUSH_ITEM_ID:
            selection = DatabaseUtils.concatenateWhere(selection, ImagePushProviderColumns._ID + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { uri.getLastPathSegment() });
        case IMAGE_PUSH_ITEMS:
            qb.setTables(ImagePushProviderColumns.PATH);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Cursor c = qb.query(mDBHelper.getReadableDatabase(), projection, selection,
                selectionArgs, null, null, orderBy);
        // The cursor watches the request URI, so notifyChange on it, as the write methods do,
        // prompts a reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the list MIME type for the table URI and the single-item type for a row URI; any
        // other URI throws.
        switch (sUriMatcher.match(uri)) {
        case IMAGE_PUSH_ITEMS:
            return ImagePushProviderColumns.CONTENT_TYPE;
            
        case IMAGE_PUSH_ITEM_ID:
            return ImagePushProviderColumns.CONTENT_ITEM_TYPE;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Validate the requested uri
        if (sUriMatcher.match(uri) != IMAGE_PUSH_ITEMS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Uri retUri = ImagePushProviderColumns.CONTENT_URI;
        long rowId;

        rowId = mDBHelper.getWritableDatabase().insert(DBHelper.TABLE_NAME, null,
                initialValues);
        // A result of -1 from SQLiteDatabase.insert means the insert failed; a positive id becomes
        // a row URI like .../imagepush/4 and otherwise an exception is thrown.
        if (rowId > 0) {
            retUri = ContentUris.withAppendedId(retUri, rowId);
            // The notification carries the new row's URI rather than the table URI.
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
        // As in query, the id case adds _id=? with the path segment as its argument and falls
        // through to the table case.
        case IMAGE_PUSH_ITEM_ID:
            selection = DatabaseUtils.concatenateWhere(selection, ImagePushProviderColumns._ID + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { uri.getLastPathSegment() });
        case IMAGE_PUSH_ITEMS:
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A row URI removes that row only. On the table URI a null selection removes every row.
        // The count of removed rows is returned.
        int count = db.delete(DBHelper.TABLE_NAME, selection, selectionArgs);
        // Observers are notified whether or not any row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // A row URI narrows the update by _id, and an unknown URI throws before the database is
        // touched.
        switch (sUriMatcher.match(uri)) {
        case IMAGE_PUSH_ITEM_ID:
            selection = DatabaseUtils.concatenateWhere(selection, ImagePushProviderColumns._ID + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { uri.getLastPathSegment() });
        case IMAGE_PUSH_ITEMS:
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A row URI updates that row only. On the table URI a null selection updates all rows.
        int count = mDBHelper.getWritableDatabase().update(DBHelper.TABLE_NAME, values,
                selection, selectionArgs);

        // The request URI is used for the notification, so row updates are announced under their
        // row URI.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }
}
