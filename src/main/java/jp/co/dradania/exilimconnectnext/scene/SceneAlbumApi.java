/*
 * Wraps a content provider reached through the AUTHORITY authority that manages photo albums. It
 * authorizes this app, reads the provider version, lists and fetches albums, creates albums, adds
 * photo files and reads an album's upload progress. Every provider call first passes through
 * ensureAuthorized, which inserts an auth key and caches success in mAuthorized. Album rows are
 * mapped by AlbumLoader onto Album objects cached by id in mIdToAlbum, so repeated loads update
 * the same instances. Failures go to handleError, which checks that the provider is installed,
 * parses a coded error out of IllegalStateException text and shows a toast.
 */
package jp.co.dradania.exilimconnectnext.scene;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.LongSparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.util.ToastUtil;

/**
 * Each instance keeps its own authorization flag and album cache, so a client should reuse one
 * instance rather than re-authorize per call.
 */
public class SceneAlbumApi {
	private static final String TAG = SceneAlbumApi.class.getSimpleName();
// シーンアルバムプロバイダのオーソリティ
	private static final String AUTHORITY = "jp.scn.android.album.provider";

//アルバムを表すクラスです。各フィールドからアルバムの情報を取得できます。
	public static class Album {
		/**
		 * The id is fixed at construction because it is the key under which the instance is cached
		 * in mIdToAlbum; the other fields are overwritten in place on each reload.
		 */
		public final long id;

		public String name;
		public String owner;
		public int photoCount;
		public int type;
		public String caption;
		public boolean canAddPhotos;

		/**
		 * Stays null, or keeps its previous value, when the cursor has no web_album_url column,
		 * because fill only writes it when that column exists.
		 */
		public String webAlbumUrl;

		public Album(final long a_id) {
			id = a_id;
		}
	}

	/**
	 * Resolves column positions once per cursor so that each row can be copied into an Album
	 * without repeated name lookups.
	 */
	private static class AlbumLoader {
		/**
		 * Lists the columns AlbumLoader reads, but the queries here pass a null projection and ask
		 * the provider for all columns.
		 */
		public static final String[] COLUMNS = { AlbumColumns.ID,
				AlbumColumns.NAME, AlbumColumns.OWNER_NAME,
				AlbumColumns.PHOTO_COUNT, AlbumColumns.TYPE,
				AlbumColumns.CAPTION, AlbumColumns.CAN_ADD_PHOTOS,
				AlbumColumns.WEB_ALBUM_URL, };

		/**
		 * Cursor column indexes, valid only for the cursor passed to the constructor.
		 */
		public final int id_;
		public final int name_;
		public final int owner_;
		public final int photoCount_;
		public final int type_;
		public final int caption_;
		public final int canAddPhotos_;
		public final int webAlbumUrl_;

		/**
		 * The required columns use getColumnIndexOrThrow, so a cursor without any of them throws
		 * IllegalArgumentException; callers catch it and route it to handleError.
		 */
		public AlbumLoader(final Cursor c) {
			id_ = c.getColumnIndexOrThrow(AlbumColumns.ID);
			name_ = c.getColumnIndexOrThrow(AlbumColumns.NAME);
			owner_ = c.getColumnIndexOrThrow(AlbumColumns.OWNER_NAME);
			photoCount_ = c.getColumnIndexOrThrow(AlbumColumns.PHOTO_COUNT);
			type_ = c.getColumnIndexOrThrow(AlbumColumns.TYPE);
			caption_ = c.getColumnIndexOrThrow(AlbumColumns.CAPTION);
			canAddPhotos_ = c.getColumnIndexOrThrow(AlbumColumns.CAN_ADD_PHOTOS);

			// 任意のカラム（存在しない場合は-1）
			webAlbumUrl_ = c.getColumnIndex(AlbumColumns.WEB_ALBUM_URL);
		}

		/**
		 * Reads the id first so the caller can find or create the cached Album before fill copies
		 * the rest.
		 */
		public long getId(final Cursor c) {
			return c.getLong(id_);
		}

		/**
		 * Copies the current row into an existing Album, leaving its id unchanged.
		 */
		public void fill(final Cursor c, final Album a) {
			a.name = c.getString(name_);
			a.owner = c.getString(owner_);
			a.photoCount = c.getInt(photoCount_);
			a.type = c.getInt(type_);
			a.caption = c.getString(caption_);
			// Only the exact value 1 counts as true, so 0 or any other integer gives false.
			a.canAddPhotos = (c.getInt(canAddPhotos_) == 1);

			// A negative index means the optional column is absent; reading it would fail, so it
			// is skipped.
			if (webAlbumUrl_ >= 0) {
				a.webAlbumUrl = c.getString(webAlbumUrl_);
			}
		}
	}

	//アルバムのカラム名を定義します
	public interface AlbumColumns {
	    public static final String ID = "_id";
	    public static final String NAME = "_display_name";
	    public static final String OWNER_NAME = "owner_name";
	    public static final String PHOTO_COUNT = "photo_count";
	    public static final String TYPE = "type";
	    public static final String CAPTION = "caption";
	    public static final String CAN_ADD_PHOTOS = "can_add_photos";
	    public static final String IS_OWNER = "is_owner";
	    public static final String WEB_ALBUM_URL = "web_album_url";
	}

	//アップロード状態のカラム名を定義します。
	public interface AlbumUploadStateColumns {
	    public static final String ID = "_id";
	    public static final String STATUS = "status";
	    public static final String TOTAL_PHOTO_COUNT = "total_photo_count";
	    public static final String UPLOADING_PHOTO_COUNT = "uploading_photo_count";

	    /**
	     * The values 0 and 10 are normal states, and every value from 70 up is an error kind.
	     */
	    public interface Status {
	        public static final int UPLOADED = 0;
	        public static final int UPLOADING = 10;
	        public static final int ERROR_UNKNOWN = 70;
	        public static final int ERROR_NETWORK = 75;
	        public static final int ERROR_NO_INTERNET = 76;
	        public static final int ERROR_SERVER_UNAVAILABLE = 77;
	        public static final int ERROR_NO_WIFI = 78;
	        public static final int ERROR_UNAUTHORIZED = 80;
	    }
	}

	/**
	 * Immutable snapshot of one row of an album's upload_state query.
	 */
	public static class UploadStatus {
		private int mStatus;
		private int mUploadingPhoto;
		private int mTotalPhoto;
		public UploadStatus (int inStatus, int inUploadingPhoto, int inTotalPhoto) {
			mStatus = inStatus;
			mUploadingPhoto = inUploadingPhoto;
			mTotalPhoto = inTotalPhoto;
		}
		public int getStatus() {
			return mStatus;
		}
		public int getUploadingPhoto() {
			return mUploadingPhoto;
		}
		public int getTotalPhoto() {
			return mTotalPhoto;
		}
	}

	/**
	 * Sentinel id for "no album", kept out of the range of real ids.
	 */
	public static final int ALBUM_ID_NONE = -1;

	public static final int ALBUM_TYPE_PRIVATE = 0;
	public static final int ALBUM_TYPE_CLOSED_SHARE = 1;
	public static final int ALBUM_TYPE_OPEN_SHARE = 2;

	public static final Uri ALBUMS_URI = new Uri.Builder().scheme(
			ContentResolver.SCHEME_CONTENT).encodedAuthority(AUTHORITY)
			.appendEncodedPath("albums").build();

	private static final Uri AUTH_URI = new Uri.Builder().scheme(
			ContentResolver.SCHEME_CONTENT).encodedAuthority(AUTHORITY)
			.appendEncodedPath("auth").build();

	private static final Uri VERSION_URI = new Uri.Builder().scheme(
			ContentResolver.SCHEME_CONTENT).encodedAuthority(AUTHORITY)
			.appendEncodedPath("version").build();

	/**
	 * Sent as the auth_key value when ensureAuthorized inserts into AUTH_URI.
	 */
	private static final String SIGNATURE = "YOUR_SCENE_AUTH_KEY";

	//クライアントからリクエストを発行するためのインスタンスを作成します。
	//a_contextWrapper シーンアルバムプロバイダへ接続するためのコンテキスト
	public SceneAlbumApi(final android.content.ContextWrapper a_contextWrapper) {
		// The wrapper supplies both the ContentResolver and the PackageManager used for error
		// checks and toasts.
		mContextWrapper = a_contextWrapper;
	}

	//APIが利用可能であるかを確認します。
	public static boolean isAvailable() {
		// Requires API level 16, the level at which LongSparseArray, used for the album cache,
		// became available.
		return (Build.VERSION.SDK_INT >= 16);
	}

	public static Uri createPhotoAddUri(final long a_albumId) {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
				.encodedAuthority(AUTHORITY).appendEncodedPath("albums")
				.appendEncodedPath(String.valueOf(a_albumId))
				.appendEncodedPath("photos").build();
	}

	public static Uri createUploadStateUri(final long a_albumId) {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
				.encodedAuthority(AUTHORITY).appendEncodedPath("albums")
				.appendEncodedPath(String.valueOf(a_albumId))
				.appendEncodedPath("upload_state").build();
	}

	public static Uri addErrorCode(final Uri a_uri) {
		if ("/albums".equals(a_uri.getPath())) {
			return a_uri.buildUpon().appendPath("")
					.appendQueryParameter("__ef", "c").build();
		}
		return a_uri.buildUpon().appendQueryParameter("__ef", "c").build();
	}

	//シーンアルバムプロバイダのバージョンを取得します。
	//@a_context         コンテンツリゾルバーを取得するコンテキスト
	//@a_defaultVersion  取得中にエラーが発生した場合に返す値
	//@return   未認証の場合は-1、バージョン情報がない場合は1が返ります
	public int getVersion(final Context a_context, final int a_defaultVersion) {
		// The default is returned only when an exception is caught, and unlike the other calls
		// that exception bypasses handleError and only prints a stack trace.
		int version = a_defaultVersion;

		Cursor c = null;
		try {
			if (!ensureAuthorized()) {
				return -1;
			}

			// Uses the supplied context's resolver, not mContextWrapper, although authorization
			// was done through mContextWrapper.
			c = a_context.getContentResolver().query(VERSION_URI, null, null,
					null, null);
			// Both a null cursor and an empty cursor give version 1, so a provider without version
			// info is treated as version 1.
			if (c == null) {
				version = 1;
				return version;
			}
			if (c.moveToNext()) {
				version = c.getInt(c.getColumnIndex("version"));
			} else {
				version = 1;
			}
		} catch (final Exception ignore) {
			ignore.printStackTrace();
		} finally {
			try {
				if (c != null) {
					c.close();
				}
			} catch (final Exception e_ignore) {
			}
		}
		return version;
	}

	//読み込み済みのアルバムの一覧を取得します。
	//@return   アルバムの一覧が返ります。
	public List<Album> getAlbums() {
		// Returns the live list itself, so its contents change on the next loadAlbums call.
		return mAlbums;
	}

	// アルバムの一覧を読み込みます。
	// @return 正常に読み込めた場合はtrueを返します。
	@SuppressLint("NewApi")
	public boolean loadAlbums() {
		Cursor c = null;
		try {
			if (!ensureAuthorized()) {
				return false;
			}
			final Uri uri = ALBUMS_URI;
			c = mContextWrapper.getContentResolver().query(uri,
					null, null, null, null);
			if (c == null) {
				throw new IllegalStateException("no provider");
			}

			// The list is cleared only after authorization and the query succeed. An exception
			// during the row loop, however, leaves it holding only the rows read so far.
			mAlbums.clear();
			final AlbumLoader loader = new AlbumLoader(c);
			for (; c.moveToNext();) {
				final long id = loader.getId(c);
				// Reusing cached instances means an Album a caller already holds is updated by the
				// reload. Albums missing from the new result stay in the map but drop out of
				// mAlbums.
				Album album = mIdToAlbum.get(id);
				if (album == null) {
					album = new Album(id);
					mIdToAlbum.put(id, album);
				}
				loader.fill(c, album);
				mAlbums.add(album);
			}

		} catch (final Exception e) {
			handleError(e);
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return true;
	}

	//アルバムを取得します。
	//@a_albumId  取得するアルバムID
	//@return   正常に取得できた場合はアルバムの情報を返します。取得に失敗した場合はnullを返します。
	@SuppressLint("NewApi")
	public Album getAlbum(final long a_albumId) {
		Cursor c = null;
		try {
			if (!ensureAuthorized()) {
				return null;
			}
			final Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
					.encodedAuthority(AUTHORITY).appendEncodedPath("albums")
					.appendEncodedPath(String.valueOf(a_albumId)).build();
			c = mContextWrapper.getContentResolver().query(uri,
					null, null, null, null);
			if (c == null) {
				throw new IllegalStateException("no provider");
			}

			final AlbumLoader loader = new AlbumLoader(c);
			// An empty result, such as for a deleted album, returns null without calling
			// handleError.
			if (c.moveToNext()) {
				final long id = loader.getId(c);
				Album album = mIdToAlbum.get(id);
				if (album == null) {
					album = new Album(id);
					mIdToAlbum.put(id, album);
				}
				loader.fill(c, album);
				return album;
			} else {
				return null;
			}

		} catch (final Exception e) {
			handleError(e);
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	//アルバムを作成します。
	//@a_displayName  アルバム名
	//@return       アルバムIDを返します。エラーの場合は-1を返します。
	public int addAlbum(final String a_displayName) {
		return addAlbum(a_displayName, false, "AutoTransfer");
	}

	public int addSharedAlbum(final String a_displayName) {
		return addAlbum(a_displayName, true, "OnetimeShare");
	}

	/**
	 * Returns the new album id parsed from the URI the provider returns on insert, or -1 on
	 * failure. The two convenience overloads differ only in the shared flag and creator tag.
	 */
	public int addAlbum(final String a_displayName, final boolean a_isShared, final String inCreatorTag) {
		Log.d(TAG, "addAlbum(\"" + a_displayName + "\", isShared=" + a_isShared
				+ ", CreatorTag=" + inCreatorTag + ")");
		Cursor c = null;
		try {
			if (!ensureAuthorized()) {
				return -1;
			}
			final ContentValues values = new ContentValues();
			values.put("_display_name", a_displayName);
			// Flags are sent as 1 or 0 integers, matching how the AlbumInsertColumns constants
			// document them.
			values.put("is_shared", (a_isShared ? 1 : 0));
			// Shared albums turn on web publishing and grant members every permission listed;
			// private albums leave these columns to the provider's defaults.
			if (a_isShared) {
				values.put("web_album_enabled", 1);
				values.put("can_add_photos", 1);
				values.put("can_remove_photos", 1);
				values.put("can_edit_photos", 1);
				values.put("can_sort_photos", 1);
				values.put("can_invite_members", 1);
				values.put("can_add_comment", 1);
			}
			// Records this app's package name and the tag so albums can be traced back to the
			// process that created them.
			values.put("creator_application", mContextWrapper.getPackageName());
			values.put("creator_tag", inCreatorTag);

			Uri uri = ALBUMS_URI;
			// Asking for error codes makes provider failures arrive in the format that
			// getErrorCode and getErrorMessage parse.
			if (ADD_ERROR_CODE) {
				uri = addErrorCode(uri);
			}
			Log.d(TAG, "Uri=" + uri);
			Log.d(TAG, "ContentValues=" + values.toString());

			final Uri result = mContextWrapper.getContentResolver().insert(uri,
					values);
			if (result == null) {
				throw new IllegalStateException("Unknown error");
			}
			return Integer.parseInt(result.getPathSegments().get(1));
		} catch (final Exception e) {
			handleError(e);
			return -1;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	//写真追加用のURIへ写真を追加します。
	//@a_uriAddPhoto  createPhotoAddUriで作成したURI
	//@a_data       写真のファイル
	//@return       写真ID が返ります。エラーの場合は-1を返します。
	public int addPhoto(final Uri a_uriAddPhoto , final File a_data) {
		Cursor c = null;
		try {
			if (!ensureAuthorized()) {
				return -1;
			}
			final ContentValues values = new ContentValues();
			// The photo is passed by absolute file path in _data, so the provider must be able to
			// read that path.
			values.put("_data", a_data.getAbsolutePath());

			final Uri uri = mContextWrapper.getContentResolver().insert(
					a_uriAddPhoto, values);
			if (uri == null) {
				throw new IllegalStateException("Unknown error");
			}
			// Takes the fourth path segment, so albums/42/photos/7 yields photo id 7.
			return Integer.parseInt(uri.getPathSegments().get(3));
		} catch (final Exception e) {
			handleError(e);
			return -1;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Returns null when not authorized, on error, or when the query has no row; the last case is
	 * logged as a deleted album.
	 */
	public UploadStatus uploadState(final long inAlbumId) {
		Cursor c = null;
		try {
			if (!ensureAuthorized()) {
				return null;
			}
			c = mContextWrapper.getContentResolver().query(
					createUploadStateUri(inAlbumId), null, null, null, null);
			if (c == null) {
				throw new IllegalStateException("no provider");
			}
			UploadStatus status = null;
			// Only the first row is read. A column missing from the cursor makes getColumnIndex
			// return -1, and the getInt call that follows goes to the catch block.
			if (c.moveToNext()) {
				status = new UploadStatus(
						c.getInt(c.getColumnIndex(AlbumUploadStateColumns.STATUS)),
						c.getInt(c.getColumnIndex(AlbumUploadStateColumns.UPLOADING_PHOTO_COUNT)),
						c.getInt(c.getColumnIndex(AlbumUploadStateColumns.TOTAL_PHOTO_COUNT))
						);
			} else {
				Log.e(TAG, "album deleted");
			}
			return status;
		} catch (final Exception e) {
			handleError(e);
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Success is cached, so the auth insert runs once per instance. A failure is not cached, and
	 * the next call tries again. A SecurityException seen by handleError clears the flag and
	 * forces re-authorization.
	 */
	public boolean ensureAuthorized() {
		if (!mAuthorized) {
			try {
				final ContentValues values = new ContentValues();
				values.put("auth_key", SIGNATURE);
				final Uri uri = mContextWrapper.getContentResolver().insert(
						AUTH_URI, values);
				Log.i(TAG, "authorized ret=" + uri);
				// A non-null returned URI is the only signal of success.
				mAuthorized = (uri != null);
			} catch (final Exception e) {
				handleError(e);
			}
		}
		return mAuthorized;
	}

	/**
	 * Ends after one toast. If the provider cannot be found it shows a not-found message and skips
	 * error-code parsing; otherwise it shows the parsed error message.
	 */
	private void handleError(final Exception a_e) {
		a_e.printStackTrace();
		// Once the provider is found the flag stays true, so the package check runs only until the
		// first success.
		if (!mAlbumProviderReady) {
			try {
				// If the package is not installed this throws, the empty catch swallows it, and
				// the check below shows the not-found toast.
				final PackageInfo pi = mContextWrapper.getPackageManager()
						.getPackageInfo("jp.scn.android",
								PackageManager.GET_PROVIDERS);
				if (pi != null) {
					if (pi.providers != null) {
						for (final ProviderInfo provider : pi.providers) {
							if (AUTHORITY.equals(provider.authority)) {
								mAlbumProviderReady = true;
								break;
							}
						}
					}
					// The package exists but does not declare this authority, which is reported
					// the same as a missing provider.
					if (!mAlbumProviderReady) {
						ToastUtil.show(mContextWrapper, R.string.scene_api_error_scene_not_found);
						return;
					}
				}
			} catch (final Exception e_ignore) {
			}
			// Reached when the package lookup threw or returned null.
			if (!mAlbumProviderReady) {
				ToastUtil.show(mContextWrapper, R.string.scene_api_error_scene_not_found);
				return;
			}
		}

		// A security failure means the provider rejected this client, so authorization is cleared
		// and retried on the next call.
		if (a_e instanceof SecurityException) {
			mAuthorized = false;
		}
		// Only the SERVER_ code family is logged here; a null code means the message was not in
		// the coded format.
		final String errorCode = getErrorCode(a_e);
		Log.e(TAG, "ErrorCode: " + errorCode);
		if (errorCode != null) {
			if ("SERVER_NETWORK".equals(errorCode)) {
				Log.e(TAG, "Network error");
			} else if ("SERVER_UNAUTHORIZED".equals(errorCode)) {
				Log.e(TAG, "Requires login");

			} else if (errorCode.startsWith("SERVER_")) {
				Log.e(TAG, "Unknown server error");
			}
		}
		// With a coded message only the text after the code reaches the toast; otherwise the
		// exception's full localized message does.
		final String theErrorMessage = getErrorMessage(a_e);
		Log.e(TAG, "ErrorMessage: " + theErrorMessage);
		ToastUtil.show(mContextWrapper, theErrorMessage);
	}
	/**
	 * Maps album id to its single Album instance across every load and get call on this instance.
	 */
	@SuppressLint("NewApi")
	private LongSparseArray<Album> mIdToAlbum = new LongSparseArray<Album>();

	/**
	 * Holds the albums in the order the provider returned them on the last loadAlbums call.
	 */
	private List<Album> mAlbums = new ArrayList<Album>();

	private android.content.ContextWrapper mContextWrapper;

	/**
	 * True only after a successful auth insert, and reset by a SecurityException.
	 */
	private boolean mAuthorized;

	/**
	 * True after the provider's authority was found in the installed package's provider list.
	 */
	private boolean mAlbumProviderReady;

	/**
	 * Input "$SCN_ERR_CD:SERVER_NETWORK$Network down" returns "Network down". Any other exception
	 * type, or a message without the prefix, is returned unchanged.
	 */
	public static String getErrorMessage(final Throwable a_e) {
		// errCodeから終端文字の後ろはエラーメッセージ
		final String msg = a_e.getLocalizedMessage();
		// The prefix is 12 characters long, so the search for the closing '$' starts just after
		// it.
		if (a_e instanceof IllegalStateException && msg != null && msg.startsWith(ERROR_FORMAT_CODE_PREFIX)) {
			int pos = ERROR_FORMAT_CODE_PREFIX.length();
			final int endPos = msg.indexOf(ERROR_FORMAT_MESSAGE_START, pos);
			if (endPos >= 0) {
				// Here endPos >= 0 is enough, unlike getErrorCode, so "$SCN_ERR_CD:$text" still
				// yields "text".
				return msg.substring(endPos + 1);
			}
		}
		return msg;
	}

	/**
	 * For "$SCN_ERR_CD:SERVER_NETWORK$Network down", pos is 12 and the next '$' is at 26, giving
	 * "SERVER_NETWORK".
	 */
	public static String getErrorCode(final Throwable a_e) {
		String errCode = null;
		// errCodeから終端文字の間がエラーコード
		final String msg = a_e.getLocalizedMessage();
		if (a_e instanceof IllegalStateException && msg != null && msg.startsWith(ERROR_FORMAT_CODE_PREFIX)) {
			int pos = ERROR_FORMAT_CODE_PREFIX.length();
			final int endPos = msg.indexOf(ERROR_FORMAT_MESSAGE_START, pos);
			// An empty code, where the next '$' sits right at pos, or a missing closing '$' both
			// leave the result null.
			if (endPos > pos) {
				errCode = msg.substring(pos, endPos);
			}
		}
		return errCode;
	}

	/**
	 * Controls whether addAlbum asks the provider for coded errors through addErrorCode.
	 */
	private static boolean ADD_ERROR_CODE = true;

	private static final char ERROR_FORMAT_MESSAGE_START = '$';

	/**
	 * Evaluates to "$SCN_ERR_CD:": the same '$' both opens the prefix and ends the code.
	 */
	private static final String ERROR_FORMAT_CODE_PREFIX = ERROR_FORMAT_MESSAGE_START
			+ "SCN_ERR_CD:";

	//アルバム作成時に指定するカラム名を定義します
	public interface AlbumInsertColumns {

	    /**
	     * アルバム名。
	     */
	    public static final String NAME = "_display_name";

	    /**
	     * アルバム説明。
	     */
	    public static final String CAPTION = "caption";

	    /**
	     * 共有アルバムか否か。
	     *
	     * 0非共有アルバム
	     * 1共有アルバム
	     *
	     */
	    public static final String IS_SHARED = "is_shared";

	    /**
	     * 共有(Web公開)アルバムか否か。
	     *
	     * 0 Web非公開アルバム
	     * 1 Web公開アルバム
	     */
	    public static final String WEB_ALBUM_ENABLED = "web_album_enabled";

	    /**
	     * 写真追加権限。
	     *
	     * 0 メンバーに写真追加権限なし。
	     * 1 メンバーに写真追加権限あり。
	     */
	    public static final String CAN_ADD_PHOTOS = "can_add_photos";

	    /**
	     * 写真削除権限。
	     *
	     * 0 メンバーに写真削除権限なし。
	     * 1 メンバーに写真削除権限あり。
	     */
	    public static final String CAN_REMOVE_PHOTOS = "can_remove_photos";

	    /**
	     * 写真編集権限。
	     *
	     * 0 メンバーに写真編集権限なし。
	     * 1 メンバーに写真編集権限あり。
	     */
	    public static final String CAN_EDIT_PHOTOS = "can_edit_photos";

	    /**
	     * 写真並び順変更権限。
	     *
	     * 0 メンバーに写真並び順変更権限なし。
	     * 1 メンバーに写真並び順変更権限あり。
	     */
	    public static final String CAN_SORT_PHOTOS = "can_sort_photos";

	    /**
	     * メンバー招待権限。
	     *
	     * 0 メンバーにメンバー招待権限なし。
	     * 1 メンバーにメンバー招待権限あり。
	     */
	    public static final String CAN_INVITE_MEMBERS = "can_invite_members";

	    /**
	     * コメント追加権限。
	     *
	     * 0 メンバーにコメント追加権限なし。
	     * 1 メンバーにコメント追加権限あり。
	     */
	    public static final String CAN_ADD_COMMENT = "can_add_comment";

	    /**
	     * 写真並び順。
	     *
	     * PhotoSort のいずれか
	     */
	    public static final String PHOTO_SORT = "photo_sort";

	    /**
	     * 写真の追加位置。
	     *
	     * PhotoInsertionPoint のいずれか
	     */
	    public static final String PHOTO_INSERTION_POINT = "photo_insertion_point";

	    /**
	     * WEB公開アルバムのパスワード。
	     */
	    public static final String WEB_ALBUM_PASSWORD = "web_album_password";

	    /**
	     * 作成元のアプリケーション
	     */
	    public static final String CREATOR_APPLICATION = "creator_application";

	    /**
	     * 作成元の処理を識別するためのタグ。
	     */
	    public static final String CREATOR_TAG = "creator_tag";

	    /**
	     * 写真並び順。
	     */
	    public interface PhotoSort {
	        /**
	         * 手動設定。
	         */
	        public static final int MANUAL = 0;

	        /**
	         * 撮影日時昇順。
	         */
	        public static final int DATE_TAKEN_ASC = 1;

	        /**
	         * 撮影日時降順。
	         */
	        public static final int DATE_TAKEN_DESC = 2;
	    }

	    /**
	     * 写真追加位置。
	     */
	    public interface PhotoInsertionPoint {
	        /**
	         * アルバムの先頭に追加。
	         */
	        public static final int HEAD = 0;

	        /**
	         * アルバムの末尾に追加。
	         */
	        public static final int TAIL = 1;
	    }
	}

}
