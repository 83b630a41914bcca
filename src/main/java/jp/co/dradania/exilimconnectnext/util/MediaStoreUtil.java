/*
 * Registers captured photos and videos with the platform media store and keeps their rows in step
 * with the files. insert picks the video or image table from the MIME type prefix and writes a new
 * row with times, location, path and title. update reads that path back through
 * getMediaContentPath, takes the EXIF date and orientation from the file, and overwrites the row
 * only when one of them was found. registThumbnail takes the row URI that insert returned and, for
 * images, adds a 50x50 micro thumbnail row with its JPEG data.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @description 撮影画像のメディア登録用
 */
@SuppressWarnings("unused")
public class MediaStoreUtil {
    private static final String TAG = MediaStoreUtil.class.getSimpleName();

    /**
     * Returns the URI of the new row, or null when mediaType starts with neither video/ nor
     * image/, in which case nothing is written. A null date means the current time is used, and a
     * null location leaves latitude and longitude unset.
     */
    static public Uri insert(Context context, String mediaType, File mediaFile, String description, Location location, Date date) {
        Uri tableUri = null;
        if (isVideoType(mediaType)) {
            tableUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (isImageType(mediaType)) {
            tableUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        if (tableUri != null) {
            ContentValues values = new ContentValues();
            if (date == null) {
                date = new Date();
            }
            // datetaken is stored in milliseconds while date_added and date_modified take seconds,
            // so the same instant is divided by 1000 for the latter two; for example 90,500 ms
            // gives 90.
            values.put("datetaken", date.getTime());
            // 登録日時の指定(秒単位)
            values.put("date_added", date.getTime() / 1000);
            // 変更日時の指定(秒単位)
            values.put("date_modified", date.getTime() / 1000);
            values.put("description", description);

            if (location != null) {
                // ﾛｹｰｼｮﾝの指定
                values.put("latitude", location.getLatitude());
                values.put("longitude", location.getLongitude());
            }

            // ﾌｧｲﾙ名指定
            if (mediaFile != null) {
                // Without a file the _data column is left out, so the row has no path that update
                // could read back later.
                values.put("_data", mediaFile.getAbsolutePath());
            }
            // ﾀｲﾌﾟｺﾜｰﾄﾞ設定
            values.put("mime_type", mediaType);

            // ﾀｲﾄﾙ指定
            String title = FileUtil.stringByDeletingPathExtension(mediaFile);
            values.put("title", title);

            Log.d(TAG, "Will insert: " + values);
            ContentResolver contentResolver = context.getContentResolver();
            // The returned URI identifies the inserted row and is what update and registThumbnail
            // expect as mediaUri.
            return contentResolver.insert(tableUri, values);
        }

        return null;
    }

    /**
     * Refreshes an existing row from the file: the path comes from the row's _data column, the
     * size from the File argument, and the date and orientation from EXIF. Nothing happens when
     * mediaUri is null.
     */
    public static void update(Context context, Uri mediaUri, final File type, final boolean isVideoType) {
        int orientation = 0;
        if (mediaUri != null) {
            long mediaSize = 0;
            String exifDateTimeStr = null;
            try {
                // A failure while looking up the path or reading EXIF is logged and the values
                // read so far are kept; with no date and an undefined orientation the row is not
                // written at all.
                String localPath = getMediaContentPath(mediaUri, "_data", context);
                if (localPath == null) {
                    Log.w(TAG, "getLocalPath() returns null in update().");
                } else {
                    // The size is taken from the File passed in, not from the path stored in the
                    // row, and is read only when the row has a path.
                    mediaSize = type.length();
                    ExifInterface exifInterface = new ExifInterface(localPath);
                    exifDateTimeStr = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                    // ORIENTATION_UNDEFINED is the fallback when the tag is absent, and the switch
                    // below treats it as carrying no rotation.
                    orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                }
            } catch (Exception e) {
                Log.e(TAG, "exifInterface.getAttributeInt failed. " + e);
            }

            boolean update = false;

            ContentValues values = new ContentValues();

            // ExifのDateTimeから取得した日付をセットする
            if (exifDateTimeStr != null) {
                // EXIF DateTime separates the date fields with colons, hence this pattern; no zone
                // is set, so the text is read in the default time zone, and a parse failure just
                // skips the three time columns.
                DateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                Date date = null;
                try {
                    date = dateFormat.parse(exifDateTimeStr);
                } catch (Exception e) {
                    Log.e(TAG, "dateFormat.parse failed. " + e);
                }
                if (date != null) {
                    values.put("datetaken", date.getTime());
                    // 登録日時の指定(秒単位)
                    values.put("date_added", date.getTime() / 1000);
                    // 変更日時の指定(秒単位)
                    values.put("date_modified", date.getTime() / 1000);
                    update = true;
                }
            }

            // Each recognised EXIF orientation becomes degrees for the orientation column, e.g.
            // ORIENTATION_ROTATE_90 stores 90; every case except UNDEFINED also marks the row for
            // update.
            switch (orientation) {
                case ExifInterface.ORIENTATION_UNDEFINED:
                    // 初期値（ExifInterface.ORIENTATION_UNDEFINED）なら
                    // 回転情報ではないので、何もしない
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                    values.put("orientation", 0);
                    update = true;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    values.put("orientation", 90);
                    update = true;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    values.put("orientation", 180);
                    update = true;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    values.put("orientation", 270);
                    update = true;
                    break;
                // Other EXIF orientation codes, such as the mirrored ones, are stored as 0
                // degrees.
                default:
                    values.put("orientation", 0);
                    update = true;
                    break;
            }
            // サイズだけでは更新しない
            if (mediaSize > 0) {
                values.put("_size", mediaSize);
            }
            if (update) {
                try {
                    Log.d(TAG, "Will update: " + values);
                    // Update failures are only logged, so callers get no signal that the row was
                    // left unchanged.
                    int rows = context.getContentResolver().update(mediaUri, values, null, null);
                    Log.d(TAG, rows + " rows updated (" + mediaUri + "): " + values);
                } catch (Exception e) {
                    Log.e(TAG, "mContentResolver.update failed. " + e);
                }
            }
        }
    }

    /**
     * Creates a micro thumbnail for an image row: the mini thumbnail is scaled to 50x50, a
     * MICRO_KIND row is inserted for the same image id, and the JPEG data is written through that
     * row's stream. For a video the mini thumbnail is fetched but nothing more is stored; a null
     * mediaUri or null thumbnail ends the method early.
     */
    @SuppressWarnings("deprecation")
    public static void registThumbnail(Context context, Uri mediaUri, boolean isVideoType) {
        if (mediaUri != null) {
            // The row id is the numeric last path segment of the URI returned by insert.
            long id = ContentUris.parseId(mediaUri);

            // サムネイルを作成,保存
            Bitmap microThumb;
            ContentResolver contentResolver = context.getContentResolver();
            if (isVideoType) {
                microThumb = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
            } else {
                microThumb = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }

            if (microThumb != null) {
                if (isVideoType == false) {
                    Matrix matrix = new Matrix();
                    float width = 50.0F;
                    float height = 50.0F;
                    // Dividing 50 by each side maps any size to about 50x50 without keeping the
                    // aspect ratio; for example a 512x384 thumbnail is scaled by about 0.098
                    // horizontally and 0.130 vertically.
                    float scaleWidth = width / microThumb.getWidth();
                    float scaleHeight = height / microThumb.getHeight();
                    matrix.setScale(scaleWidth, scaleHeight);
                    microThumb = Bitmap.createBitmap(microThumb, 0, 0, microThumb.getWidth(), microThumb.getHeight(), matrix, true);

                    // ﾒﾃﾞｨｱｻｰﾊﾞに挿入
                    ContentValues valuesThumb = new ContentValues(4);
                    valuesThumb.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MICRO_KIND);
                    valuesThumb.put(MediaStore.Images.Thumbnails.IMAGE_ID, (int) id);
                    valuesThumb.put(MediaStore.Images.Thumbnails.WIDTH, microThumb.getHeight());
                    valuesThumb.put(MediaStore.Images.Thumbnails.HEIGHT, microThumb.getWidth());

                    Log.d(TAG, "registThumbnail: will insert " + valuesThumb);
                    // The thumbnail row is inserted first because its URI is where the bitmap
                    // bytes are written next.
                    Uri thumbUri = contentResolver.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, valuesThumb);

                    // mediaStoreにも保存
                    OutputStream thumbOut = null;
                    try {
                        thumbOut = contentResolver.openOutputStream(thumbUri);
                        // JPEG at quality 100; the stream is closed in finally even when opening
                        // or compressing fails, and such failures are only logged.
                        microThumb.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut);
                    } catch (Exception e) {
                        Log.e(TAG, "microThumb.compress failed. " + e);
                    } finally {
                        CloseableUtil.close(thumbOut);
                    }
                }
            }
        }
    }

    /**
     * Uriから指定カラムの値(ローカルパスなど)を取得
     */
    public static String getMediaContentPath(Uri uri, String columnName, Context context) {
        // Reads the named column of the first row the URI resolves to. Returns null when the query
        // gives no cursor, the column is absent from the result, or there are no rows; the cursor
        // is closed on every path after the query.
        String[] arrayColumns = new String[]{columnName};
        ContentResolver contentResolver = context.getContentResolver();
        Cursor mCur = contentResolver.query(uri, arrayColumns, null, null, null);
        if (mCur == null) {
            Log.e(TAG, "contentResolver.query failed. returns null.");
            return null;
        } else {
            try {
                int columnIndex = mCur.getColumnIndex(columnName);
                if (columnIndex < 0) {
                    Log.e(TAG, "cursor.getColumnIndex failed.");
                    return null;
                } else {
                    if (mCur.moveToFirst() == false) {
                        Log.e(TAG, "cursor.moveToFirst failed.");
                        return null;
                    } else {
                        // Only the first row is used even if the URI matches several.
                        return mCur.getString(columnIndex);
                    }
                }
            } finally {
                mCur.close();
            }
        }
    }

    //指定されたコンテントタイプが動画か判定する。
    public static boolean isVideoType(String type) {
        // A null type is neither video nor image, which makes insert fall through to returning
        // null.
        if (type == null) {
            return false;
        }
        // The prefix match is case-sensitive, so VIDEO/mp4 is not treated as video.
        if (type.startsWith("video/") == true) {
            return true;
        }

        return false;
    }

    //指定されたコンテントタイプが画像か判定する。
    public static boolean isImageType(String type) {
        if (type == null) {
            return false;
        }
        // As with video, only the exact lowercase prefix counts: image/jpeg matches, Image/jpeg
        // does not.
        if (type.startsWith("image/") == true) {
            return true;
        }

        return false;
    }
}
