/*
 * Downloads files from a connected camera into a folder on external storage and registers still
 * images with the MediaStore. A caller first builds Image entries with getImages, either from the
 * given paths or from the camera's push list, fetching thumbnails unless auto-transfer is on. It
 * then calls registImages, which streams each file through an ImageDownloadEntityHandler into its
 * own ImageInserter, writes a matched geotag, optionally adds the file to a scene album and
 * records a result. Progress, per-image results and cancellation go through a PresentationHandler;
 * in image-push mode progress and the end cause also go back to the camera. The abstract Handler
 * ties that flow to a download thread and an Activity's lifecycle.
 */
package jp.co.dradania.exilimconnect.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.app.AppPreferences;
import jp.co.dradania.exilimconnect.app.RemoteApp;
import jp.co.dradania.exilimconnect.util.GeoTagUtil;
import jp.co.dradania.exilimconnect.util.ParcelableUtils;
import jp.co.dradania.exilimconnect.util.SceneAlbumApi;
import jp.co.dradania.exilimconnect.util.Util;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * カメラからイメージを取得して保存する
 * <p>
 * 以下の順序で呼び出す。
 * <ol>
 * <li>{@link #getImages(List, boolean)}</li>
 * <li>{@link #registImages(List, Context)}</li>
 * </ol>
 */
public class ImageDownloader {

	/**
	 * マッチしたロケーションを保存する
	 */
	public static final boolean SaveMatchedLocation = true;

	/**
	 * マッチしたロケーションを保存しない
	 */
	public static final boolean NotSaveMatchedLocation = false;

	private static final String TAG = "ImageDownloader";

	/**
	 * Subfolder of the external storage root used by registImages when the application's
	 * isGolfApp() is false; the next constant is used when it is true.
	 */
	private static final String FOLDER_NAME = "EXILIM Connect";

	private static final String FOLDER_NAME_FOR_GOLF = "EXILIM Remote for GOLF";

	/**
	 * 取得の途中経過・完了を受け取る
	 */
	public interface PresentationHandler {
		/**
		 * イメージの取得開始時に呼ばれる
		 * @param totalCount 取得データ個数
		 */
		public void start(int totalCount);

		/**
		 * イメージの取得開始時に呼ばれる
		 * @param image 取得開始したデータ
		 * @param currentCount 現在取得中のカウント (1〜totalCount)
		 */
		public void start(Image image, int currentCount);

		/**
		 * イメージの取得時に先頭から送られてくるイメージを通知する。
		 * {@link #start(Image image, int currentCount)} の前に呼び出される
		 * @param image イメージ
		 */
		public void add(Image image);

		/**
		 * イメージの取得進捗更新時に呼び出される
		 * @param image イメージ
		 */
		public void update(Image image);

		/**
		 * 1つのイメージの取得完了時に呼び出される
		 * @param image イメージ
		 */
		public void done(Image image);

		/**
		 * 全イメージの取得完了時に呼び出される
		 *
		 * @param result 取得エラーが何か起きていればその値、すべて成功なら-1 ({@link Image#SUCCEEDED}) が入っている
		 * @param numImagesWasSucceeded 画像が保存に成功したファイル数
		 */
		public void done(int result, int numImagesWasSucceeded);

		/**
		 * イメージの取得をキャンセルするか
		 * @return キャンセルするなら true
		 */
		public boolean isCanceled();
	};


	private final RemoteApp mApplicationContext;
	protected PresentationHandler mPresentationHandler;
	private final boolean mForImagePush;
	private final boolean mAutoTransfer;
	/**
	 * ロケーションとのマッチングをする、しない
	 */
	private final boolean mIsSaveMatchedLocation;
	/**
	 * Volatile because suspend and resume may run on another thread while the download loops poll
	 * this flag every 100 ms between files.
	 */
	private volatile boolean mSuspend;
	/** シーンアルバムID。 -1 なら何もしない */
	private final long mSceneAlbumID;

	/**
	 * @param forImagePush true ならイメージプッシュ用
	 * @param isSaveMatchedLocation ロケーションとのマッチングをするなら true
	 * @param inSceneAlbumID シーンアルバムID。 -1 なら何もしない
	 */
	public ImageDownloader(RemoteApp applicationContext, PresentationHandler presentationHandler, boolean forImagePush, boolean isSaveMatchedLocation, long inSceneAlbumID) {
	    // Delegates with auto-transfer off, so getImages fetches a thumbnail for every path.
	    this(applicationContext, presentationHandler, forImagePush, false, isSaveMatchedLocation, inSceneAlbumID);
	}

	/**
     * @param forImagePush true ならイメージプッシュ用
	 * @param isAutoTransfer true なら自動転送を行う (サムネイルを取得しない)
	 * @param isSaveMatchedLocation ロケーションとのマッチングをするなら true
	 * @param inSceneAlbumID シーンアルバムID。 -1 なら何もしない
	 */
	public ImageDownloader(RemoteApp applicationContext, PresentationHandler presentationHandler, boolean forImagePush, boolean isAutoTransfer, boolean isSaveMatchedLocation, long inSceneAlbumID) {
		mApplicationContext = applicationContext;
		mPresentationHandler = presentationHandler;
		mForImagePush = forImagePush;
		mAutoTransfer = isAutoTransfer;
		mIsSaveMatchedLocation = isSaveMatchedLocation;
		mSceneAlbumID = inSceneAlbumID;
		Log.d(TAG, "For image push       : " + forImagePush);
		Log.d(TAG, "Auto transfer        : " + isAutoTransfer);
		Log.d(TAG, "Save matched location: " + isSaveMatchedLocation);
	}

	/**
	 * 転送の一時停止
	 * <p>
	 * 一時停止をしても即座に転送が止まるわけではない。
	 * resume()が呼ばれるまで、次のイメージの転送を開始しないのみ。
	 */
	public void suspend() {
		// Only checked after a file has been fully handled in getImages or registImages, so the
		// current transfer runs to its end before the loop waits.
		mSuspend = true;
	}

	/**
	 * 転送の再開
	 */
	public void resume() {
		mSuspend = false;
	}

	/**
	 * イメージの一覧とサムネイルを取得する
	 * <p>
	 * 自動転送の場合はサムネイルを取得しない
	 *
	 * @param filePaths プッシュ対象のファイルパス、nullを指定した場合はpushlistからリストを取得する
	 * @param isIgnoreGetPushListError getPushListのエラーを通知しないならtrue
	 * @return 取得結果リスト
	 */
	public List<Image> getImages(List<String> filePaths, boolean isIgnoreGetPushListError) {
		// Without a camera service, FAILED with zero successes is reported and null returned;
		// Handler.registImages skips registration when the list is null.
		CameraService cameraService = mApplicationContext.getCameraService();
		if (cameraService == null) {
			mPresentationHandler.done(Image.FAILED, 0);
			return null;
		}

		// A null list means the paths come from the camera's push list instead.
		if (filePaths == null) {
			CameraService.PushList pushList = new CameraService.PushList();
			int ret = cameraService.getPushList(pushList);
			// Any nonzero return is an error. The error callback may be suppressed, but done is
			// still called, and with CANCELED rather than FAILED.
			if (ret != 0) {
				if(!isIgnoreGetPushListError) {
					onError("getPushList", ret);
				}

				mPresentationHandler.done(Image.CANCELED, 0);
				return null;
			}
			// Type 0 reports the file-list stage with the list length; outside image-push mode
			// progress returns true, so only push mode can abort here.
			if (!progress(0, "filelist", pushList.mLength)) {
				mPresentationHandler.done(Image.CANCELED, 0);
				return null;
			}
			filePaths = pushList.mFilePaths;
		}

		List<Image> images = new ArrayList<Image>();
		int index = 0;

		// Each processed path becomes one Image whose index is its position, 0, 1, 2 and so on;
		// these indexes later become the 1-based counts passed to start(image, count).
		for (String filePath : filePaths) {
			if (!mAutoTransfer) {
				// イメージの即時転送ATモード以外
				if (mPresentationHandler != null && mPresentationHandler.isCanceled()) {
					Log.i(TAG, "getThumbnails: Canceled.");
					break;
				}

				byte[] thumbnailBytes = null;
				// Up to three fetch attempts. The one-second sleep also follows the third failure,
				// so the worst case is three calls and about three seconds of waiting.
				for (int i = 0; i < 3; i++) {
					// カメラよりサムネイル画像を取得
					thumbnailBytes = cameraService.getThumbnail(filePath);
					if (thumbnailBytes != null) {
						break;
					}

					Util.sleep(1000);
				}

				//取得したバイト配列からBitmapを生成
				Bitmap thumbnail = null;
				// A failed fetch or decode still produces an Image with a null thumbnail, so the
				// file itself is still downloaded later.
				if (thumbnailBytes == null) {
					Log.e(TAG, "getThumbnail(\"" + filePath + "\") failed.");
				} else {
					// The thumbnail byte count is the progress value for type 1; for example, an
					// 8192-byte thumbnail reports 8192.
					int progress = thumbnailBytes.length;
					try {
						thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
						if (thumbnail == null) {
							Log.e(TAG, "BitmapFactory.decodeByteArray(thumbnailBytes) returns null.");
						}
					} catch (Exception e) {
						Log.e(TAG, "BitmapFactory.decodeByteArray(thumbnailBytes) failed. " + e);
					}
					if (!progress(1, filePath, progress)) {
						Log.e(TAG, "progress failed");
						// Leaving here skips creating this path's Image, so the list ends at the
						// previous file.
						break;
					}
				}

				Image image = new Image(filePath, thumbnail, index);
				images.add(image);
				if (mPresentationHandler != null) {
					mPresentationHandler.add(image);
				}

			} else {
				// イメージの即時転送ATモード
				Image image = new Image(filePath, null, index);
				images.add(image);
			}

			index++;

			// Suspension holds the loop between files by polling every 100 ms until resume clears
			// the flag.
			while (mSuspend) {
				Util.sleep(100);
			}

		}//end of for

		// An empty result is only logged; it is still returned as an empty list, not null.
		if (images.size() == 0) {
			Log.e(TAG, "images.size=" + Integer.toString(images.size()));
		}

		// On cancel, images that never made progress are marked CANCELED, null is returned and
		// done(CANCELED, 0) is sent.
		if (mPresentationHandler != null && mPresentationHandler.isCanceled()) {
			onCanceled(images);
			images = null;
			mPresentationHandler.done(Image.CANCELED, 0);
		}

		return images;
	}

	/**
	 * GetImagesで取得したイメージをダウンロードしてメディアDBに登録する
	 *
	 */
	public void registImages(List<Image> images, Context context) {
		// Returns without any done callback when no camera service is available.
		CameraService cameraService = mApplicationContext.getCameraService();
		if (cameraService == null) {
			return;
		}

		ContentResolver contentResolver = context.getContentResolver();
		Image image = null;

		// The total count is announced before any per-image start, update or done call.
		mPresentationHandler.start(images.size());

		for (Iterator<Image> it=images.iterator(); it.hasNext();) {
			Image aImage = it.next();
			image = aImage;
			if (mPresentationHandler.isCanceled()) {
				Log.i(TAG, "registImages: Canceled.");
				break;
			}

			// 画像挿入
			ImageInserter inserter = new ImageInserter(contentResolver, mApplicationContext.isGolfApp() ? FOLDER_NAME_FOR_GOLF : FOLDER_NAME);
			// On a false return, a specific result already set by the entity handler (NO_STORAGE,
			// STORAGE_FULL) is kept; a still-IN_PROGRESS image becomes CANCELED or FAILED
			// depending on the cancel flag.
			if (!cameraService.getImage(image.mFilePath, new ImageDownloadEntityHandler(image, inserter))) {
				if (image.getResult() == Image.IN_PROGRESS) {
					image.setResult(mPresentationHandler.isCanceled() ? Image.CANCELED : Image.FAILED);
				}
			} else if (!image.saveGeoTag(getMatchedLocation(image))) {
				// マッチした位置情報をファイルに書き込み
				image.setResult(Image.FAILED);
			} else if (!addSceneAlbumWithImage(image)) {
				image.setResult(Image.FAILED);
			}

			// A still-IN_PROGRESS result means every step passed. The final type-2 progress is
			// sent before setResult(SUCCEEDED), because setting a result makes getProgress read 0.
			if (image.getResult() == Image.IN_PROGRESS) {
				inserter.registThumbnail(context);
				if (!progress(2, image.mFilePath, image.getProgress())) {
					// If the final progress report fails, the file and its MediaStore row are
					// removed and the batch stops with this image left IN_PROGRESS.
					inserter.delete();
					break;
				}
				image.setResult(Image.SUCCEEDED);
			} else {
				// 失敗時はファイルとDBの登録を削除する
				inserter.delete();
				// A maximum of 0 means no content length was ever set, so the transfer never
				// began; -1 is the same marker onCanceled sets.
				if (image.mProgressMax == 0) {
					image.mProgressMax = -1;
				}
			}

			mPresentationHandler.done(image);
			// The first image that does not succeed ends the batch; the images after it stay
			// IN_PROGRESS with zero progress.
			if (image.getResult() != Image.SUCCEEDED) {
				break;
			}

			while (mSuspend) {
				Util.sleep(100);
			}
		}

		// End cause traced: any STORAGE_FULL gives 4 at once; otherwise any other non-success,
		// including leftover IN_PROGRESS images, gives 1; all succeeded gives 0. Skipped once
		// Handler.stop has set mPreventShowError.
		if (!mPreventShowError) {
			// 全ての転送が完了後、結果に応じた cause で endPush を呼ぶ (0: 成功, 4: 容量不足, 1: 失敗)
			int result = 0;
			for (Image aImage : images) {
				if (aImage.getResult() == Image.STORAGE_FULL) {
					result = 4;
					break;
				}
				if (aImage.getResult() != Image.SUCCEEDED) {
					result = 1;
				}
			}
			end(result);
		}

		if (mPresentationHandler.isCanceled()) {
			onCanceled(images);
		}

		// Reports the first non-success in list order and the count before it. For example,
		// [SUCCEEDED, SUCCEEDED, FAILED, IN_PROGRESS] gives FAILED and 2. Because the download
		// loop stops at the first failure, this count equals the total number of successes.
		int result = Image.SUCCEEDED;
		int numSucceeded = 0;
		for (Image aImage : images) {
			if (aImage.getResult() != Image.SUCCEEDED) {
				result = aImage.getResult();
				break;
			}
			++numSucceeded;
		}

		mPresentationHandler.done(result, numSucceeded);

		// Reset in any case
		if (mSceneAlbumID != -1) {
			mApplicationContext.setSceneAlbumIdForOneTimeShare(-1);
		}
	}

	/**
	 * 画像の取得操作がキャンセルされた場合、キャンセルされていないItemをキャンセルする。
	 * UIも設定する
	 */
	private void onCanceled(List<Image> images) {
		// Only images untouched by the download (IN_PROGRESS with zero progress) are cancelled,
		// and each one is sent to done(image); a partly downloaded image keeps its state.
		for (Image image : images) {
			if (image.getResult() == Image.IN_PROGRESS  &&  image.getProgress() == 0) {
				image.mProgressMax = -1;
				image.setResult(Image.CANCELED);
				mPresentationHandler.done(image);
			}
		}
	}

	/**
	 * An explicit album id given to the constructor takes precedence; with only the auto-sort
	 * preference on, the saved selected album is used. Returns true in every case.
	 */
	private boolean addSceneAlbumWithImage(Image inImage) {
		/*
		 * 自動整理を行う。
		 */

		// Automatically keep the photo?
		if (AppPreferences.getAutoSortingToSceneAlbumID(mApplicationContext) || mSceneAlbumID != -1) {
			addToSceneAlbum(inImage, mSceneAlbumID != -1 ? mSceneAlbumID : AppPreferences.getSelectedAlbumID(mApplicationContext));
		}

		return true;
	}

	private void addToSceneAlbum(Image inImage, long inAlbumID) {
		SceneAlbumApi theAlbumApi = mApplicationContext.getSceneAlbumApi();
		// An album id of -1 means no album, so nothing is added; nothing is added either when the
		// app has no scene album API.
		if (theAlbumApi != null && inAlbumID != -1) {
			theAlbumApi.addPhoto(SceneAlbumApi.createPhotoAddUri(inAlbumID),
					new File(inImage.mLocalPath));
			Log.d(TAG, "\"" + inImage.mLocalPath + "\" add to Scene Album(id=" + inAlbumID + ").");
		}
	}

	/**
	 * Returns null when matching is off, no geotag manager exists, or no location matches. The
	 * capture time is read from the downloaded local file, so this needs mLocalPath to be set.
	 */
	private Location getMatchedLocation(Image inImage) {
		Location theLocation = null;

		if (mIsSaveMatchedLocation && mApplicationContext.getGeoTagMgr() != null && inImage != null) {
			long theDateTimeOriginal = inImage.getDateTimeOriginal();
			theLocation = mApplicationContext.getGeoTagMgr().getLocationWithImageCaptureTime(theDateTimeOriginal);
			if (theLocation != null) {
				Log.d(TAG, "Date time original: " + theDateTimeOriginal + " => Location: " + theLocation + " (" + inImage.mLocalPath + ")");
			} else {
				Log.d(TAG, "Location not found for Date time original: " + theDateTimeOriginal + " (" + inImage.mLocalPath + ")");
			}
		}
		return theLocation;
	}

	/**
	 * イメージプッシュの終了をカメラに通知する
	 *
	 */
	private void end(int cause) {
		// Only image-push mode notifies the camera; a nonzero reply is passed to onError, which
		// may be suppressed.
		if (mForImagePush) {
			CameraService cameraService = mApplicationContext.getCameraService();
			if (cameraService != null) {
				Log.i(TAG, "endPush(cause=" + cause + ")");
				int ret = cameraService.endPush(cause);
				if (ret != 0) {
					Log.e(TAG, "cameraService.endPush failed.");
					onError("endPush", ret);
				}
			}
		}
	}

	/**
	 * イメージプッシュの進捗をカメラに通知する
	 *
	 * @return 進捗通知が順当に行われたならばtrue,そうでない場合はfalse
	 */
	private boolean progress(int type, String fileName, int progress) {
		// Outside image-push mode this returns true without contacting the camera. In push mode it
		// returns false when there is no service or the reply is nonzero. Types used here are 0
		// for the list, 1 for a thumbnail and 2 for file data.
		boolean is_success = true;
		if (mForImagePush) {
			CameraService cameraService = mApplicationContext.getCameraService();
			if (cameraService == null) {
				is_success = false;
			} else {
				int ret = cameraService.progressPush(type, fileName, progress);
				if (ret != 0) {
					Log.e(TAG, "progressPush failed.");
					onError("progressPush", ret);
					is_success = false;
				}
			}
		}
		return is_success;
	}

    /**
     * MimeTypeが動画かどうかをチェック
     * @param mimeType チェック対象のMIME-TYPE
     * @return true mimeTypeが動画の場合
     *          false パラメータが動画ではない、もしくは動画判定できない場合
     */
    private static boolean isVideoType(String mimeType) {
    	// A null type gives false; otherwise it is a prefix match, so "video/quicktime" is true
    	// and "image/jpeg" is false.
    	return mimeType == null ? false : mimeType.startsWith("video/");
    }

    /**
     * MimeTypeが画像かどうかをチェック
     * @param mimeType チェック対象のMIME-TYPE
     * @return true mimeTypeが画像の場合
     *          false パラメータが画像ではない、もしくは画像判定できない場合
     */
    private static boolean isImageType(String mimeType) {
    	return mimeType == null ? false : mimeType.startsWith("image/");
    }

	/**
	 * One downloaded file's state, parcelable so it can be handed between components; progress and
	 * result share a single int.
	 */
	public static class Image implements Parcelable {
		/**
		 * Results are negative so one int can hold either a byte count or a result; 0 reads both
		 * as no progress and as IN_PROGRESS.
		 */
		public static final int IN_PROGRESS = 0;
		public static final int CANCELED = -2;
		public static final int SUCCEEDED = -1;
		public static final int FAILED = -3;
		public static final int STORAGE_FULL = -4;
		public static final int NO_STORAGE = -5;

		/** インデックス 0始まり */
		public int mIndex;
		/** パス */
		public String mFilePath;
		/** ファイル名 */
		public String mFileName;
		/** 拡張子 */
		public String mExt;
		/** サムネイル */
		public Bitmap mThumbnail;
		/** 動画フラグ */
		public boolean mIsVideo;
		/** 取得データが示す位置情報 */
		public Location mLocation;
		/** SDカード上のパス */
		public String mLocalPath;
		/** URI */
		public Uri mUri;
		/** 進捗の最大値 (コンテンツ長) */
		public int mProgressMax;

        /**
         * 0 以上なら進捗 (progress)、負なら結果 (result)
         */
		private int mProgressAndResult;
        /**
         * Geotag が画像ファイルへ保存されたかどうか
         */
        private boolean mIsGeoTagSaved;

		/**
		 * Splits the name at its last dot: "DIR/IMG.0001.JPG" gives name "IMG.0001" and extension
		 * "JPG".
		 */
		public Image(String filePath, Bitmap thumbnail, int index) {
			mFilePath = filePath;
			String fileName = new File(filePath).getName();
			mThumbnail = thumbnail;

			int pos = fileName.lastIndexOf(".");
			// A leading dot empties the name: ".jpg" becomes "", so the second search finds no dot
			// and the extension stays null.
			if (pos == 0) {
				// ドットで始まるファイル名は存在しないことにする
				fileName = fileName.substring(0, pos);
			}
			pos = fileName.lastIndexOf(".");

			// With an extension, the video flag comes from the platform's MIME map; without one,
			// the extension stays null and the flag false until handleEntity sets both from the
			// response.
			if (pos > 0) {
				mExt = fileName.substring(pos + 1, fileName.length());
				mFileName = fileName.substring(0, pos);
				MimeTypeMap map = MimeTypeMap.getSingleton();
				String mimeType = map.getMimeTypeFromExtension(mExt);
				mIsVideo = isVideoType(mimeType);
			} else {
				mFileName = fileName;
			}

			mIndex = index;
			// 0 means no content length is known yet; registImages and onCanceled use -1 to mark a
			// transfer that never began.
			mProgressMax = 0;
			mProgressAndResult = IN_PROGRESS;
		}

		public int getProgress() {
			// Once any result is set this reads 0. For example, after 500 bytes followed by
			// SUCCEEDED it returns 0, not 500.
			return mProgressAndResult >= 0 ? mProgressAndResult : 0;
		}

		public void setProgress(int progress) {
			// Overwrites any result; a negative value here would be read back as a result.
			mProgressAndResult = progress;
		}

		public int getResult() {
			return mProgressAndResult < 0 ? mProgressAndResult : IN_PROGRESS;
		}

		public void setResult(int result) {
			mProgressAndResult = result;
		}

		public boolean isGeoTagSaved() {
		    return mIsGeoTagSaved;
		}

		public String getFileName() {
			// Rebuilds the full name, for example "IMG_0001" and "JPG" give "IMG_0001.JPG".
			return (mExt != null) ? (mFileName + "." + mExt) : mFileName;
		}

		public long getDateTimeOriginal() {
			// Reads from the downloaded local file, so it is only meaningful after the download
			// has set mLocalPath.
			return GeoTagUtil.getDateTimeOriginal(mLocalPath);
		}

        /**
         * ロケーションを設定する。
         * <p>
         * {@link #mLocation} フィールドを外部から設定するためのセッター
         * @param inLoccation ロケーション
         */
		public void setLocation(Location inLoccation) {
		    if (inLoccation != null) {
                // Stores a copy, so later changes to the caller's object do not alter this image's
                // location.
                mLocation = new Location(inLoccation);
		    } else {
		        Log.w(TAG, "Image.setLocation: inLoccation is null");
		    }
        }

		/**
		 * インスタンスに保持しているロケーションか、引数のロケーションを Exif へ書き込む。
		 * 静止画のみ。
		 * @param inMatchedLocation マッチしたロケーション
		 * @return true...静止画へのロケーション書き込みに成功した、または書き込み不要。false...静止画へのロケーション書き込みに失敗した
		 */
		public boolean saveGeoTag(Location inMatchedLocation) {
		    // A matched location replaces any existing one. Videos are skipped and return true,
		    // and for stills the result is also kept for isGeoTagSaved, which
		    // Handler.PresentationHandler reads.
		    if (inMatchedLocation != null) {
                mLocation = inMatchedLocation;
            }
            if (mLocation != null && !mIsVideo) {
                mIsGeoTagSaved = GeoTagUtil.appendGeoTag(mLocalPath, mLocation);
                return mIsGeoTagSaved;
            } else {
                return true;
            }
		}

		public static final Parcelable.Creator<Image> CREATOR = new Creator<Image>() {
			@Override
			public Image createFromParcel(Parcel in) {
				return new Image(in);
			}

			@Override
			public Image[] newArray(int size) {
				return new Image[size];
			}
		};

		private Image() {
		}

		/**
		 * Reads the fields in exactly the order writeToParcel writes them; adding a field means
		 * changing both methods together.
		 */
		private Image(Parcel in) {
			mIndex = in.readInt();
			mFilePath = ParcelableUtils.readString(in);
			mFileName = ParcelableUtils.readString(in);
			mExt = ParcelableUtils.readString(in);
			mThumbnail = (Bitmap) ParcelableUtils.readParcelable(in);
			mIsVideo = ParcelableUtils.readBoolean(in);
			mLocation = (Location) ParcelableUtils.readParcelable(in);
			mLocalPath = ParcelableUtils.readString(in);
			mUri = (Uri) ParcelableUtils.readParcelable(in);
			mProgressMax = in.readInt();
			mProgressAndResult = in.readInt();
			mIsGeoTagSaved = ParcelableUtils.readBoolean(in);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Field order must stay identical to the Parcel constructor.
			dest.writeInt(mIndex);
			ParcelableUtils.write(dest, mFilePath);
			ParcelableUtils.write(dest, mFileName);
			ParcelableUtils.write(dest, mExt);
			ParcelableUtils.write(dest, mThumbnail, flags);
			ParcelableUtils.write(dest, mIsVideo);
			ParcelableUtils.write(dest, mLocation, flags);
			ParcelableUtils.write(dest, mLocalPath);
			ParcelableUtils.write(dest, mUri, flags);
			dest.writeInt(mProgressMax);
			dest.writeInt(mProgressAndResult);
			ParcelableUtils.write(dest, mIsGeoTagSaved);
		}

		@Override
		public String toString() {
			// The thumbnail bitmap is left out of the text.
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			sb.append("index: " + mIndex);
			sb.append(", path: " + mFilePath);
			sb.append(", fileName: " + mFileName);
			sb.append(", ext: " + mExt);
			sb.append(", isVideo: " + mIsVideo);
			sb.append(", location: " + mLocation);
			sb.append(", localPath: " + mLocalPath);
			sb.append(", uri: " + mUri);
			sb.append(", progressMax: " + mProgressMax);
			sb.append(", progressAndResult: " + mProgressAndResult);
			sb.append(", isGeoTagSaved: " + mIsGeoTagSaved);
			sb.append(")");
			return sb.toString();
		}
	}

	/**
	 * Receives the HTTP response for one file, picks the local file and MediaStore entry through
	 * the inserter, and streams the body into it while reporting progress.
	 */
	private class ImageDownloadEntityHandler implements CameraService.EntityHandler {
		private Image mImage;
		private ImageInserter mInserter;
		private long mNextTicks;

		public ImageDownloadEntityHandler(Image image, ImageInserter inserter) {
			mImage = image;
			mInserter = inserter;
		}

		@Override
		public boolean handleEntity(HttpUriRequest request, HttpEntity entity) {
			// success is what getImage receives. abort starts true and is cleared only after a
			// complete, flushed copy; it is read only in the finally block of the streaming
			// branch.
			boolean success = false;
			boolean abort = true;
			OutputStream ost = null;


			//ファイルタイプ推定
			Header content_type = entity.getContentType();
			// The response's content type decides the video flag and, when the path had no
			// extension, the extension.
			String mimeType = content_type.getValue();
			mImage.mIsVideo = isVideoType(mimeType);

			//拡張子が無い場合は種別から補う
			if (mImage.mExt == null) {
				// Fallback extension from the response type, for example a "video/..." response
				// saves as ".mov".
				mImage.mExt = (mImage.mIsVideo ? "mov" : "jpg");
			}

			Log.i(TAG, "insert: fileName=" + mImage.getFileName() + " mimeType=" + mimeType);
			File localFile = mInserter.getLocalFile(mImage, mApplicationContext);
			// A null file means external storage is not mounted, reported as NO_STORAGE.
			if (localFile == null) {
				mImage.setResult(Image.NO_STORAGE);
				abort = false;
			} else if (!mInserter.insert(mImage, mimeType, localFile)) {
				abort = false;
			} else {
				mImage.mLocalPath = mInserter.getLocalPath();
				mImage.mUri = mInserter.getUri();
				Log.i(TAG, "inserted. (localPath=" + mImage.mLocalPath + ", uri=" + mInserter.getUri() + ")");
				// The content length, cast to int, becomes the progress maximum; start receives a
				// 1-based count, so index 0 is reported as 1.
				mImage.mProgressMax = (int)entity.getContentLength();
				mPresentationHandler.start(mImage, mImage.mIndex + 1);
				try {
					InputStream ist;
					try {
						ist = entity.getContent();
					} catch (Exception e) {
						Log.e(TAG, "entity.getContent failed. " + e);
						return false;
					}

					// No writable stream is treated as a full storage.
					ost = mInserter.openOutputStream();
					if (ost == null) {
						mImage.setResult(Image.STORAGE_FULL);
						return false;
					}

					// ファイル保存BEGIN------------------------------------
					//ストリーミングでコピーを行う
					byte buf[] = new byte[1024 * 1024];
					for (int total_read = 0;;) {
						// Checked once per chunk; breaking leaves abort true, so the request is
						// aborted and success stays false.
						if (mPresentationHandler.isCanceled()) {
							Log.i(TAG, "saveImage: Canceled.");
							break;
						}

						try {
							int read = ist.read(buf);
							if (read < 0) {
								// A short body is a failure without a result; for example,
								// 3,000,000 of 5,000,000 bytes returns false, and registImages
								// then sets FAILED or CANCELED.
								if (total_read < mImage.mProgressMax) {
									Log.w(TAG, "read size is less than file-size:" + Integer.toString(total_read) +
											" / " + Integer.toString(mImage.mProgressMax));
									//mImage.result.FAILEDにせずreturn失敗
									break;
								}

								try {
									// The output is buffered, so it is flushed before the copy
									// counts as complete; a flush error is treated as a full
									// storage.
									ost.flush();
								} catch (IOException e) {
									Log.e(TAG, "ost.flush failed. " + e);
									mImage.setResult(Image.STORAGE_FULL);
									break;
								}
								// Refreshes the MediaStore row from the written file's EXIF data;
								// its return value does not affect success.
								mInserter.update(mApplicationContext);
								success = true;
								abort = false;
								break;
							}
							total_read += read;
							try {
								ost.write(buf, 0, read);
							} catch (IOException e) {
								Log.e(TAG, "ost.write failed. " + e);
								mImage.setResult(Image.STORAGE_FULL);
								return false;
							}

							mImage.setProgress(mImage.getProgress() + read);
							// Camera progress is throttled to one report per 100 ms. mNextTicks
							// starts at 0, so the first chunk always reports, and a failed report
							// ends the download at once.
							long turns = System.currentTimeMillis();
							if (turns >= mNextTicks) {
								// 100msごとに、カメラにプログレスを送る。
								mNextTicks = turns + 100;
								if (!progress(2, mImage.mFilePath, mImage.getProgress())) {
									//カメラからの応答が不正な場合はそのままCameraをあきらめるため即return
									return false;
								}
							}
							// The UI is updated after every chunk, independent of the camera
							// throttle.
							mPresentationHandler.update(mImage);
						} catch (IOException e) {
							Log.e(TAG, "ist.read failed. " + e);
							break;//while
						}
					}//endfor
				} finally {
					// ファイル保存END------------------------------------
					if (abort) {
						// 途中で終了した場合はリクエストを中断する
						Log.i(TAG, "request.abort");
						// Aborts the request whenever the copy did not complete, then consumes the
						// entity and closes the file stream in that order.
						request.abort();
					}

					try {
						entity.consumeContent();
					} catch (Exception e) {
						Log.e(TAG, "entity.consumeContent failed. " + e);
					}

					if (ost != null) {
						try {
							ost.close();
							Log.i(TAG, "file done " + mImage.mLocalPath);
						} catch (Exception e) {
							Log.e(TAG, "ost.close failed. " + e);
						}
					}
				}
			}

			return success;
		}
	}

	/**
	 * Class to insert an image into MediaStore.
	 */
	private static class ImageInserter {

		/**
		 * mUrl stays null for videos, which are not inserted into the MediaStore, so their writes
		 * and deletes go straight through mLocalFile.
		 */
		private final String mFolderName;
		private Uri mUrl;
		private ContentResolver mContentResolver;
		private File mLocalFile;
		private String mMimeType;
		private boolean mScanCompleted;
		private boolean mIsVideo;

		public ImageInserter(ContentResolver contentResolver, String inFolderName) {
			mContentResolver = contentResolver;
			mFolderName = inFolderName;
		}

		public Uri getUri() {
			return mUrl;
		}

		/**
		 * Returns null if external storage is not mounted. It picks the first unused name in the
		 * folder, for example "IMG.jpg", then "IMG 1.jpg", "IMG 2.jpg"; no directory is created
		 * here.
		 */
		public File getLocalFile(Image image, Context context) {
			File tempFile = null;

			File storage = Environment.getExternalStorageDirectory();
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return null;
			}
			storage = new File(storage, mFolderName);

			String ext = image.mExt;
			String fileName = image.mFileName;
			if (ext != null) {
				fileName += ("." + ext);
			}

			// 同名のファイルが存在する場合は連番を付ける
			for (int i = 0; ; ++i) {
				tempFile = new File(storage, fileName);
				if (!tempFile.exists()) {
					break;
				}
				fileName = image.mFileName+ " " + (i + 1);
				if (ext != null) {
					fileName += ("." + ext);
				}
			}

			return tempFile;
		}

		public boolean insert(Image image, String mimeType, File localFile) {
			mMimeType = mimeType;
			mLocalFile = localFile;

			Uri url;
			// The MIME type picks the MediaStore collection; any other type returns false without
			// setting a result.
			if (isVideoType(mMimeType)) {
				mIsVideo = true;
				url = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			} else if (isImageType(mMimeType)) {
				url = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			} else {
				return false;
			}

			// 静止画のみMediaStoreへ登録する
			if (!mIsVideo) {
				ContentValues values = new ContentValues();
				// Initial dates are the insert time. DATE_TAKEN is in milliseconds and the added
				// and modified dates in seconds, for example 12,345,678 ms gives 12,345 s. update
				// later replaces them with the EXIF time.
				Date theDate = new Date();

				values.put((mIsVideo ? MediaStore.Video.Media.DATE_TAKEN : MediaStore.Images.Media.DATE_TAKEN), theDate.getTime());
				values.put((mIsVideo ? MediaStore.Video.Media.DATE_ADDED : MediaStore.Images.Media.DATE_ADDED), theDate.getTime() / 1000);
				values.put((mIsVideo ?  MediaStore.Video.Media.DATE_MODIFIED : MediaStore.Images.Media.DATE_MODIFIED), theDate.getTime() / 1000);
				values.put((mIsVideo ?  MediaStore.Video.Media.DESCRIPTION : MediaStore.Images.Media.DESCRIPTION), image.mFilePath);
				if (image.mLocation != null) {
					values.put((mIsVideo ?  MediaStore.Video.Media.LATITUDE : MediaStore.Images.Media.LATITUDE), image.mLocation.getLatitude());
					values.put((mIsVideo ?  MediaStore.Video.Media.LONGITUDE : MediaStore.Images.Media.LONGITUDE), image.mLocation.getLongitude());
				}

				// Points the new row at the chosen local file, so the Uri's stream writes to that
				// path.
				if (mLocalFile != null) {
					//保存先のローカルファイルのパスを記述
					values.put(MediaStore.MediaColumns.DATA, mLocalFile.getAbsolutePath());
				}

				values.put(MediaStore.MediaColumns.MIME_TYPE, mMimeType);
				values.put(MediaStore.MediaColumns.TITLE, image.mFileName);

				// An exception is treated as a full storage; a null Uri just returns false and
				// leaves the result for registImages.
				try {
					mUrl = mContentResolver.insert(url, values);
				} catch (Exception e) {
					Log.e(TAG, "mContentResolver.insert failed. " + e);
					image.setResult(Image.STORAGE_FULL);
					return false;
				}

				if (mUrl == null) {
					return false;
				}
			}

			return true;
		}

		/**
		 * Rewrites the row of a registered still with the EXIF capture time, the rotation and the
		 * file size read from the written file; for a video or an unregistered file it does
		 * nothing and returns true.
		 */
		public boolean update(Context context) {
			if (mIsVideo) {
				return true;
			}
			if (mUrl == null) {
				// MediaStore に登録されていない
				return true;
			}

			String dataTime = null;
			int orientation = 0;
			long file_size = 0;

			// Exifのため、画像のLocalデータが必要：ないと取得不可
			try {
				String localFile = getLocalPath();
				if (localFile != null) {
					ExifInterface exifInterface = new ExifInterface(localFile);
					dataTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
					orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION , ExifInterface.ORIENTATION_UNDEFINED);
					file_size = mLocalFile.length();
				} else {
					Log.w(TAG, "getLocalPath() returns null in update().");
				}
			} catch (Exception e) {
				Log.e(TAG, "exifInterface.getAttributeInt failed. " + e);
				return false;
			}

			boolean valid_values = false;
			ContentValues values = new ContentValues();
			if (dataTime != null) {
				// Exif の日時フォーマット
				DateFormat dateFormat  = new SimpleDateFormat ("yyyy:MM:dd HH:mm:ss");
				Date theDateTime = null;
				try {
					theDateTime = dateFormat.parse(dataTime);
				} catch (Exception e) {
					Log.e(TAG, "dateFormat.parse failed. " + e);
				}

				if (theDateTime != null) {
					values.put((mIsVideo ?  MediaStore.Video.Media.DATE_TAKEN : MediaStore.Images.Media.DATE_TAKEN), theDateTime.getTime());
					values.put((mIsVideo ?  MediaStore.Video.Media.DATE_ADDED : MediaStore.Images.Media.DATE_ADDED), theDateTime.getTime() / 1000);
					values.put((mIsVideo ?  MediaStore.Video.Media.DATE_MODIFIED : MediaStore.Images.Media.DATE_MODIFIED), theDateTime.getTime() / 1000);
					valid_values = true;
				}
			}

			// Only the four plain rotations map to degrees; any other defined orientation, such as
			// a mirrored one, is stored as 0.
			if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
				int rotation = 0;
				switch (orientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					rotation = 0;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
				}
				values.put(MediaStore.Images.Media.ORIENTATION, rotation);
				valid_values = true;
			}

			// The size is only written when a date or orientation also made valid_values true,
			// because the update runs only then.
			if (file_size > 0) {
				// _sizeを更新
				values.put(MediaStore.MediaColumns.SIZE, file_size);
			}

			if (valid_values) {
				try {
					Log.i(TAG, "Will update with " + values);
					int theUpdatedRows = mContentResolver.update(mUrl, values, null, null);
					Log.i(TAG, theUpdatedRows + " rows updated (" + mUrl + ")");
				} catch (Exception e) {
					Log.e(TAG, "mContentResolver.update failed. " + e);
					return false;
				}
			}

			return true;
		}

		/**
		 * Resolves the path before clearing mUrl, because getLocalPath reads it from the row. If
		 * no path resolves, the row is not deleted either.
		 */
		public void delete() {
			Log.i(TAG, "file delete(url): " + mUrl);

			File theFile;
			String theLocalPath = getLocalPath();
			if (theLocalPath == null) {
				Log.e(TAG, "delete: getLocalPath is null.");
			} else {
				theFile = new File(theLocalPath);
				if(theFile.exists()) {
					Log.i(TAG, "local path file delete " + theLocalPath);
					if (!theFile.delete()) {
						Log.e(TAG, "Movie file delete failed. " + theFile);
					}
				} else {
					Log.e(TAG, "Movie file not exists. " + theFile);
				}
				if (mUrl != null) {
					int theDeletedRows = mContentResolver.delete(mUrl, null, null);
					if (theDeletedRows < 1) {
						Log.e(TAG, theDeletedRows + " rows deleted (" + mUrl + ")");
					}
					mUrl = null;
				}
			}
		}

		/**
		 * Prefers the path recorded in the MediaStore row; without a row it falls back to the
		 * chosen local file.
		 */
		public  String getLocalPath() {
			return mUrl != null ? Util.getMediaContentPath(mUrl, MediaStore.MediaColumns.DATA, mContentResolver)
					: mLocalFile != null ? mLocalFile.getAbsolutePath()
					: null;
		}

		public String getMimeType() {
			return mMimeType;
		}

		/**
		 * Without a Uri it creates the folder and opens the file directly; with one it opens the
		 * MediaStore stream, first creating parent directories on API 18 and later. The result is
		 * buffered, so callers must flush.
		 */
		public OutputStream openOutputStream() {
			OutputStream ost;
			if (mUrl == null) {
				File parent = mLocalFile.getParentFile();
				// mkdirs returns false when the folder already exists, so isDirectory tells that
				// case apart from a real failure.
				if (!parent.mkdirs() && !parent.isDirectory()) {
					Log.i(TAG, "parent.mkdirs failed. parent=" + parent);
					return null;
				}
				try {
					ost = new FileOutputStream(mLocalFile);
				} catch (Exception e) {
					Log.e(TAG, "new FileOutputStream failed. " + e);
					return null;
				}
			} else {
				try {
	                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
	                    // Android4.3 以降では保存先の親ディレクトリを作成しておく
	                    File theFile = new File(getLocalPath());
	                    File theParentFile = new File(theFile.getParent());
	                    theParentFile.mkdirs();
	                }
					ost = mContentResolver.openOutputStream(mUrl);
				} catch (Exception e) {
					Log.e(TAG, "mContentResolver.openOutputStream failed. " + e);
					return null;
				}
			}
			return ost != null ? new BufferedOutputStream(ost) : null;
		}

		/**
		 * Needs a MediaStore row; it asks the MediaStore for the MINI_KIND thumbnail of that id,
		 * then stores a scaled micro version as a new thumbnail row.
		 */
		public void registThumbnail(Context context) {
			if (mUrl == null) {
				return;
			}

			Bitmap miniThumb = null;
			long id = ContentUris.parseId(mUrl);
			if (mIsVideo) {
				miniThumb = MediaStore.Video.Thumbnails.getThumbnail(mContentResolver, id, 1, null);
			} else {
				miniThumb = MediaStore.Images.Thumbnails.getThumbnail(mContentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
			}
			if (!mIsVideo && miniThumb != null) {
				Matrix m = new Matrix();
				// Scales each side separately to 50 pixels, for example 512×384 gives factors
				// 50/512 and 50/384, so the result is 50×50 whatever the aspect ratio.
				m.setScale((float) 50 / miniThumb.getWidth(), (float) 50 / miniThumb.getHeight());
				Bitmap microThumb = null;
				microThumb = Bitmap.createBitmap(miniThumb, 0, 0, miniThumb.getWidth(), miniThumb.getHeight(), m, true);

				Uri url = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
				ContentValues values = new ContentValues(4);
				values.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MICRO_KIND);
				values.put(MediaStore.Images.Thumbnails.IMAGE_ID, (int)id);
				values.put(MediaStore.Images.Thumbnails.WIDTH, microThumb.getHeight());
				values.put(MediaStore.Images.Thumbnails.HEIGHT, microThumb.getWidth());

				Uri miniThumbUrl = mContentResolver.insert(url, values);

				OutputStream ost = null;
				try {
					ost = mContentResolver.openOutputStream(miniThumbUrl);
					microThumb.compress(Bitmap.CompressFormat.JPEG, 100, ost);
				} catch (Exception e) {
					Log.e(TAG, "microThumb.compress failed. " + e);
				} finally {
					Util.close(ost);
				}
			}
		}
	}

	/**
	 * connect, registなどからPresentationHandlerの制御を受け取るクラス. UIとのやりとりをする.<br/>
	 *
	 *
	 */
	public static abstract class Handler<T extends Activity> {
		protected RemoteApp mApplicationContext;
		protected T mActivity;
		protected boolean mForImagePush;
		protected List<Image> mImages;
		protected boolean mPaused;
		protected boolean mCancel;
		protected int mResult = Image.IN_PROGRESS;
		protected int mNumImagesWasSucceeded;
		protected boolean mErrorOccured;
		protected boolean mFinishOnDone;
		protected ImageDownloader mImageDownloader;
		private Thread mDownloadThread;

		/**
		 * Sets the downloader's mPreventShowError, so later command errors are only logged and
		 * registImages skips the end-of-push notice.
		 */
		public void stop() {
			if (mImageDownloader != null) {
				mImageDownloader.mPreventShowError = true;
			}
		}

		public boolean forImagePush() {
			return mForImagePush;
		}

		public Handler(T activity, boolean forImagePush) {
			mApplicationContext = (RemoteApp) activity.getApplicationContext();
			mActivity = activity;
			mForImagePush = forImagePush;
			mApplicationContext.setImageDownloadHandler(this);
		}

		/**
		 * Records the error for complete and cancels without a dialog or finishing.
		 */
		public void errorOccured() {
			mErrorOccured = true;
			cancel(false, false);
		}

		/**
		 * ダウンロードをキャンセルする
		 *
		 * @param showDialog ダイアログを表示するか
		 * @param finishOnDone 終了時に切断→終了したいときは true
		 */
		public void cancel(boolean showDialog, boolean finishOnDone) {
			// Once set, finish-on-done stays on until resumeActivity clears it.
			if (finishOnDone) {
				mFinishOnDone = true;
			}
			mCancel = true;
			if (mActivity != null) {
				final boolean dialog = showDialog;
				// Runs on the UI thread. A dialog appears only while the download thread is alive
				// and the activity is not paused, and a separate thread joins the download so the
				// UI thread is not blocked before the dialog is dismissed.
				mActivity.runOnUiThread(new Runnable() {
					private AlertDialog mCancelDialog;

					@Override
					public void run() {
						if (mDownloadThread != null && mDownloadThread.isAlive()) {
							if (!mPaused  &&  dialog) {
								mCancelDialog = new Util.UnpausableAlertDialog(mActivity, R.layout.caceling_dialog);
								mCancelDialog.show();
								((TextView)mCancelDialog.findViewById(R.id.messageView)).setText(R.string.in_cancel);
							}
							new Thread() {
								public void run() {
									if (mDownloadThread != null) {
										try {
											mDownloadThread.join();
										} catch (Exception e) {
											Log.e(TAG, "mDownloadThread.join failed. " + e);
										}
									}
									if (mCancelDialog != null) {
										mCancelDialog.dismiss();
									}
								}
							}.start();
						}
					}
				});
			}
		}

		/**
		 * If the download finished while no activity was shown, the stored result is delivered to
		 * complete now and the handler unregisters.
		 */
		public void resumeActivity(Activity activity) {
			mActivity = (T) activity;
			mFinishOnDone = false;
			mPaused = false;
			resumeActivity();

			if (mResult != Image.IN_PROGRESS) {
				complete(mErrorOccured);
				dissociate();
			}
		}

		/**
		 * A call from a different activity is logged and otherwise ignored.
		 */
		public void pauseActivity(Activity activity) {
			if (mActivity != activity) {
				Log.e(TAG, "pauseActivity: activity missmatch.");
			} else {
				mPaused = true;
			}
		}

		public void unsetActivity(Activity activity) {
			Log.i(TAG, "unsetActivity(" + activity + ")");
			if (mActivity != activity) {
				Log.e(TAG, "unsetActivity: activity missmatch (inActivity=" + activity + ", mActivity=" + mActivity + ")");
			} else {
				mActivity = null;
			}
		}

		protected abstract void resumeActivity();

		@Override
		protected void finalize() throws Throwable {
			dissociate();
			super.finalize();
		}

		/**
		 * Undoes the registration made in the constructor; also called from finalize.
		 */
		protected void dissociate() {
			mApplicationContext.unsetImageDownloadHandler(Handler.this);
		}

		/**
		 * Disconnects in both cases; the activity is finished only when one is still attached.
		 */
		protected void disconnectAndFinish() {
			if (mActivity != null) {
				mApplicationContext.getCameraConnectionManager().disconnectFromCamera();
				mActivity.finish();
			} else {
				mApplicationContext.getCameraConnectionManager().disconnectFromCamera();
			}
		}

		/**
		 * Tracks whether any finished image got a geotag. The final done stores the result, calls
		 * complete and unregisters unless paused without finish-on-done, in which case
		 * resumeActivity finishes the job.
		 */
		protected abstract class PresentationHandler implements ImageDownloader.PresentationHandler {
			private boolean mIsExistsFilesIsGeoTagSaved;

			@Override
			public void done(Image image) {
				if (image != null && image.isGeoTagSaved()) {
					mIsExistsFilesIsGeoTagSaved = true;
				}
			}

			@Override
			public void done(int result, int numImagesWasSucceeded) {
				mResult = result;
				mNumImagesWasSucceeded = numImagesWasSucceeded;
				complete(mErrorOccured);

				if (mFinishOnDone  ||  !mPaused) {
					dissociate();
				}

				if (mFinishOnDone) {
					disconnectAndFinish();
				}
			}

			@Override
			public boolean isCanceled() {
				return mCancel;
			}

			public boolean isExistsFilesIsGeoTagSaved() {
				return mIsExistsFilesIsGeoTagSaved;
			}

            /**
             * Builds the notification text from the result and the count, adding the geotag label
             * when any file was tagged.
             */
            protected void notify(int result, int count) {
				String message = ImageDownloader.getMessage(result, mApplicationContext);
				String title = String.format(mApplicationContext.getString(R.string.fmt_image_push_complete), count);
				if (mIsExistsFilesIsGeoTagSaved) {
					title += (" (" + mApplicationContext.getString(R.string.with_geo_tag) + ")");
				}
				mApplicationContext.postNotification(message, title);
			}
		}

		protected abstract void complete(boolean errorOccured);

		protected void startDownloadThread(Thread downloadThread) {
			mDownloadThread = downloadThread;
			mDownloadThread.start();
		}

		/**
		 * Runs both stages in order on the calling thread; the second is skipped when getImages
		 * returned null or no activity is attached.
		 */
		protected void download(List<String> filePaths, boolean isSaveMatchedLocation, ImageDownloader.PresentationHandler presentationHandler) {
			getImages(filePaths, isSaveMatchedLocation, presentationHandler);
			registImages();
		}

		protected void getImages(List<String> filePaths, boolean isSaveMatchedLocation, ImageDownloader.PresentationHandler presentationHandler) {
			// Push-list errors are ignored only when the camera is of the series named by the
			// check and the phone matches one specific manufacturer and model.
			boolean isIgnoreGetPushListError = mApplicationContext.getCameraConnectionManager().isCameraSeriesEXorZR()
					&& Build.MANUFACTURER.equals("LENOVO") && Build.MODEL.equals("Lenovo A288t");
			mImageDownloader = new ImageDownloader(mApplicationContext, presentationHandler, mForImagePush,
											isSaveMatchedLocation, mApplicationContext.getSceneAlbumIdForOneTimeShare());
			mImages = mImageDownloader.getImages(filePaths, isIgnoreGetPushListError);
		}

		protected void registImages() {
			if (mActivity != null  &&  mImages != null) {
				mImageDownloader.registImages(mImages, mActivity);
			}
		}

	}

	/**
	 * Maps a final result to a message; FAILED, IN_PROGRESS and any other value get the generic
	 * save-failure text.
	 */
	public static String getMessage(int result, Context inContext) {
		String message;
		switch (result) {
		case Image.SUCCEEDED: message = inContext.getString(R.string.receive_photo); break;
		case Image.CANCELED: message = inContext.getString(R.string.operation_cancelled); break;
		case Image.STORAGE_FULL: message = inContext.getString(R.string.disk_full); break;
		case Image.NO_STORAGE: message = inContext.getString(R.string.fail_to_access_sd_card); break;
		default: message = inContext.getString(R.string.fail_to_save_image);
		}
		return message;
	}

    /**
     * カメラのコマンドのエラーを通知する
     *
     * @param command エラーが発生したコマンド
     * */
	private void onError(String command, int reason) {
		// After Handler.stop only logs, so a stopped download shows no command errors.
		if (!mPreventShowError) {
			mApplicationContext.onError(command, reason);
		} else {
			Log.i(TAG, "prevent ShowError.");
		}
	}

    /**
     * エラー表示を抑止するためのフラグ.
     **/
	private boolean mPreventShowError;
}
