/*
 * Runs one copy on a worker thread and records it in the two tables that other code reads. The
 * run's state lives in fields: mCancelCause and mImageStream are shared with threads that call
 * cancel. The other fields are written only by the worker. setError and endCause turn failures and
 * cancels into the one cause that is written to the tables, sent to the camera and given to the
 * client. A cancel sets its cause under the lock and closes the open image stream, so the worker
 * stops at its next check. didComplete then runs once at the end.
 */
package jp.co.dradania.exilimconnectnext.camera;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.GeoTagMgr;
import jp.co.dradania.exilimconnectnext.app.OperationHistoryMgr;
import jp.co.dradania.exilimconnectnext.camera.ImagePushPhaseProvider.ImagePushPhaseProviderColumns;
import jp.co.dradania.exilimconnectnext.camera.ImagePushProvider.ImagePushProviderColumns;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ImageFileInfo;
import jp.co.dradania.exilimconnectnext.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimconnectnext.camera.params.ProgressPushType;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimconnectnext.scene.SceneAlbumApi;
import jp.co.dradania.exilimconnectnext.util.GeoTagUtil;
import jp.co.dradania.exilimconnectnext.util.MediaStoreUtil;
import jp.co.dradania.exilimconnectnext.util.ThreadUtil;

/**
 * Copies images from the camera to the phone and is the only writer of ImagePushProvider (one row
 * per file) and ImagePushPhaseProvider (one row for the run). A push that the camera started
 * (startPush) takes its list from getPushList, fetches the thumbnails (not for AUTO), then each
 * image, and reports to the camera (progressPush, endPush). A copy from the look-in screen gets
 * its list from the caller and reports nothing to the camera. Each received file is saved in the
 * app's folder, tagged with the location stored for its capture time, registered with MediaStore
 * (a MOV is handed to the transcoder instead), put into the chosen SCENE album when automatic
 * sorting is on, and counted.
 */
public class ImagePushManager {
    private static final String TAG = ImagePushManager.class.getSimpleName();
    /**
     * Up to three requests per thumbnail, with a one-second sleep before each retry, so a
     * thumbnail that keeps failing costs about two seconds of waiting plus the requests.
     */
    private static final int THUMBNAIL_TRIES = 3;
    private static final long THUMBNAIL_RETRY_MSECS = 1000;
    /**
     * With a known size, a progress row is written about every tenth of the file: for 5,000,000
     * bytes, each time 500,000 more bytes have arrived, so a file gives at most ten progress
     * updates.
     */
    private static final int PROGRESS_STEPS = 10;

    /**
     * These numbers are stored in the PHASE column of both tables, so readers depend on them
     * staying as they are.
     */
    public enum Phase {
        NONE(0),
        PREPARE_START(1),
        START(2),
        THUMBNAIL_OPEN(3),
        IMAGE_OPEN(4),
        IMAGE_PROGRESS(5),
        IMAGE_CLOSE(6),
        /** A file that was not copied because the run was cancelled or failed. */
        CANCELED(7),
        END(8),
        COMPLETE(9);

        private final int mValue;

        Phase(int value) {
            mValue = value;
        }

        public int intValue() {
            return mValue;
        }

        /**
         * Unknown codes give NONE.
         */
        public static Phase fromInt(int intValue) {
            for (Phase value : values()) {
                if (intValue == value.mValue) {
                    return value;
                }
            }
            return NONE;
        }

        /**
         * True once the file is being copied or was copied.
         */
        public boolean isStarted() {
            return this == IMAGE_OPEN || this == IMAGE_PROGRESS || this == IMAGE_CLOSE;
        }

        public boolean isCanceled() {
            return this == CANCELED;
        }
    }

    /**
     * Stored in the phase row's ERROR_CODE column; setError keeps only the first one of a run.
     */
    public enum Error {
        SUCCEEDED(0),
        GET_PUSH_LIST_FAILED(1),
        DOWNLOAD_THUMBNAIL_FAILED(2),
        DOWNLOAD_IMAGE_FAILED(3),
        STORAGE_FULL(4);

        private final int mValue;

        Error(int value) {
            mValue = value;
        }

        public int intValue() {
            return mValue;
        }

        /**
         * Unknown codes give SUCCEEDED.
         */
        public static Error fromInt(int intValue) {
            for (Error value : values()) {
                if (intValue == value.mValue) {
                    return value;
                }
            }
            return SUCCEEDED;
        }
    }

    /**
     * Learns the end of a run, on the thread that ended it.
     */
    public interface Client {
        void onImagePushComplete(ImagePushManager manager, Cause cause, Error error);
    }

    /**
     * Counts the files that were saved and registered; the phase row, the history and the client
     * see this count.
     */
    protected CameraManager mCameraManager;
    protected int mNumOfImagesInReceived;

    private final Context mContext;
    private final ImagePushTransferType mTransferType;
    private final boolean mReportsToCamera;
    private Client mClient;
    /**
     * Written under the lock by cancel from any thread and read without the lock by the worker's
     * loops; non-null means cancelled, and the first cause is kept.
     */
    private volatile Cause mCancelCause;
    /**
     * Set and cleared inside onStream so that cancelSelf, on another thread, can close the stream
     * and end a blocking read.
     */
    private volatile InputStream mImageStream;
    /**
     * Guarded by this; once didComplete sets it, later cancels are ignored and didComplete returns
     * at once.
     */
    private boolean mCompleted;
    private Error mError = Error.SUCCEEDED;
    /**
     * The cause used when the run ended through a failure rather than a cancel; setError sets it
     * at most once.
     */
    private Cause mFailCause;
    private int mNumToReceive;
    /**
     * Becomes true when any file of the run got a geotag, and is written to the phase row with
     * every phase update.
     */
    private boolean mGeoTagSaved;

    /**
     * A copy of files that the look-in screen chose.
     */
    public ImagePushManager(CameraManager cameraManager) {
        // Uses USER_SELECT and no reporting, so progressPush and endPush are never sent, and the
        // history entry is ReceiveInBrowser.
        this(cameraManager, ImagePushTransferType.USER_SELECT, false);
    }

    /**
     * The push that the camera started gives its own transfer type and true here, so progress and
     * the end are reported to the camera.
     */
    ImagePushManager(CameraManager cameraManager, ImagePushTransferType transferType, boolean reportsToCamera) {
        mCameraManager = cameraManager;
        mContext = cameraManager.getContext();
        mTransferType = transferType;
        mReportsToCamera = reportsToCamera;
    }

    /**
     * Deletes every row of both tables; receive calls this first, so each run starts from empty
     * tables.
     */
    public static void removeAll(Context context) {
        context.getContentResolver().delete(ImagePushProviderColumns.CONTENT_URI, null, null);
        context.getContentResolver().delete(ImagePushPhaseProviderColumns.CONTENT_URI, null, null);
    }

    protected void removeAll() {
        removeAll(mContext);
    }

    /**
     * Starts the run on its own thread. files null: the camera's push list.
     */
    public void start(Client client, final List<ImageFileInfo> files) {
        mClient = client;
        // All of receive, including the provider writes and the client callback made by
        // didComplete, runs on this new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive(files);
            }
        }, TAG).start();
    }

    void cancel(Cause cause) {
        // Checking and setting under the lock keeps only the first cause and refuses a cancel that
        // comes after completion.
        synchronized (this) {
            if (mCompleted || mCancelCause != null) {
                return;
            }
            mCancelCause = cause;
        }
        Log.i(TAG, "cancel(" + cause + ")");
        // Closing the stream makes the blocked read in onStream return or throw, so the worker
        // sees isCancelled without waiting for the whole file.
        cancelSelf();
    }

    /**
     * Aborts the image that is being received; the run then ends as cancelled.
     */
    protected void cancelSelf() {
        // The volatile field is read once into a local, so onStream clearing it at the same moment
        // cannot turn the null check and close into a NullPointerException.
        InputStream in = mImageStream;
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed. " + e);
            }
        }
    }

    public boolean isCancelled() {
        return mCancelCause != null;
    }

    // The tables

    protected void insertPhase(Phase phase, ImagePushTransferType transferType) {
        // Inserts the single phase row; later phase updates use no selection and so change every
        // row of this table, which after removeAll is only this one.
        ContentValues values = new ContentValues();
        values.put(ImagePushPhaseProviderColumns.PHASE, phase.intValue());
        values.put(ImagePushPhaseProviderColumns.TRANSFER_TYPE, transferType.toString());
        mContext.getContentResolver().insert(ImagePushPhaseProviderColumns.CONTENT_URI, values);
    }

    protected void updatePhaseWithNumOfImages(Phase phase, int numInCopying, int numToReceive, Cause cause, Error error) {
        // Overwriting the count here means didComplete reports the same number to receive as the
        // last phase update did.
        mNumToReceive = numToReceive;
        ContentValues values = new ContentValues();
        values.put(ImagePushPhaseProviderColumns.PHASE, phase.intValue());
        values.put(ImagePushPhaseProviderColumns.NUM_OF_IMAGES_IN_COPYING, numInCopying);
        values.put(ImagePushPhaseProviderColumns.NUM_OF_IMAGES_TO_RECEIVE, numToReceive);
        values.put(ImagePushPhaseProviderColumns.CANCELLED, cause.intValue());
        values.put(ImagePushPhaseProviderColumns.ERROR_CODE, error.intValue());
        values.put(ImagePushPhaseProviderColumns.IS_EXISTS_FILES_GEO_TAG_SAVED, mGeoTagSaved ? 1 : 0);
        mContext.getContentResolver().update(ImagePushPhaseProviderColumns.CONTENT_URI, values, null, null);
    }

    /**
     * One row per file, keyed by UI_INDEX, its position in the list; every later change to the
     * file's row selects by this index.
     */
    protected void insert(int uiIndex, Phase phase, String name) {
        ContentValues values = new ContentValues();
        values.put(ImagePushProviderColumns.UI_INDEX, uiIndex);
        values.put(ImagePushProviderColumns.PHASE, phase.intValue());
        values.put(ImagePushProviderColumns.NAME, name);
        mContext.getContentResolver().insert(ImagePushProviderColumns.CONTENT_URI, values);
    }

    /**
     * length is the number of bytes received so far and totalLength the expected size; both are 0
     * while the file is waiting or has not been copied.
     */
    protected void update(int uiIndex, Phase phase, long length, long totalLength) {
        ContentValues values = new ContentValues();
        values.put(ImagePushProviderColumns.PHASE, phase.intValue());
        values.put(ImagePushProviderColumns.LENGTH, length);
        values.put(ImagePushProviderColumns.TOTAL_LENGTH, totalLength);
        updateRow(uiIndex, values);
    }

    private void updateRow(int uiIndex, ContentValues values) {
        mContext.getContentResolver().update(ImagePushProviderColumns.CONTENT_URI, values,
                ImagePushProviderColumns.UI_INDEX + "=?", new String[]{String.valueOf(uiIndex)});
    }

    /**
     * Ends the run once: COMPLETE with the counts, the cause and the first error, then the
     * camera manager, the client and the application learn it.
     */
    protected void didComplete() {
        // The check and set under the lock let the body run at most once, even if two threads
        // reach it.
        synchronized (this) {
            if (mCompleted) {
                return;
            }
            mCompleted = true;
        }
        // The cause is computed once, so the table, the log and the client all get the same value.
        Cause cause = endCause();
        mCameraManager.onImagePushComplete(this);
        updatePhaseWithNumOfImages(Phase.COMPLETE, mNumOfImagesInReceived, mNumToReceive, cause, mError);
        Log.i(TAG, "complete: " + mNumOfImagesInReceived + "/" + mNumToReceive + " " + cause + " " + mError);
        if (mClient != null) {
            mClient.onImagePushComplete(this, cause, mError);
        }
        CameraManager.Host host = mCameraManager.getHost();
        if (host != null) {
            host.onCompleteImagePush();
        }
    }

    /**
     * A cancel cause wins over a failure cause; a run with neither ends as NORMAL.
     */
    private Cause endCause() {
        if (mCancelCause != null) {
            return mCancelCause;
        }
        return (mFailCause != null) ? mFailCause : Cause.NORMAL;
    }

    /**
     * Keeps the first error; all but a missing thumbnail end the run.
     */
    private void setError(Error error) {
        // Example: a thumbnail fails, then an image fails; mError stays DOWNLOAD_THUMBNAIL_FAILED,
        // while the cause becomes CANCEL, or MEMORY_FULL if it was STORAGE_FULL.
        if (mError == Error.SUCCEEDED) {
            mError = error;
        }
        if (error != Error.DOWNLOAD_THUMBNAIL_FAILED && mFailCause == null) {
            mFailCause = (error == Error.STORAGE_FULL) ? Cause.MEMORY_FULL : Cause.CANCEL;
        }
    }

    // The run

    private void receive(List<ImageFileInfo> files) {
        CameraApi api = mCameraManager.getSyncApi();
        // Rows of the previous run are deleted before PREPARE_START is inserted, so readers never
        // mix two runs.
        removeAll();
        insertPhase(Phase.PREPARE_START, mTransferType);
        if (files == null) {
            // A null result means the list could not be read; the run then goes straight to END,
            // with GET_PUSH_LIST_FAILED and no rows for files.
            files = getPushList(api);
        }
        if (files != null) {
            // An empty list still goes through START with 0 files to receive and then ends with
            // the NORMAL cause.
            mNumToReceive = files.size();
            for (int i = 0; i < files.size(); i++) {
                insert(i, Phase.START, files.get(i).getName());
            }
            // START is written only after every file row exists, so a reader that sees START finds
            // all the rows.
            updatePhaseWithNumOfImages(Phase.START, 0, mNumToReceive, Cause.NORMAL, mError);
            if (mTransferType != ImagePushTransferType.AUTO) {
                // All thumbnails are fetched before any image, stopping early on cancel; a failed
                // thumbnail only records an error and does not stop the run.
                for (int i = 0; i < files.size() && !isCancelled(); i++) {
                    receiveThumbnail(api, i, files.get(i).getName());
                }
            }
            int index = 0;
            // index outlives the loop. After a break it still points at the failed file, and after
            // a cancel it points at the first file not started. The next loop marks rows from
            // there as CANCELED. Example: with five files, if index 2 fails, rows 2, 3 and 4 end
            // as CANCELED.
            for (; index < files.size() && !isCancelled(); index++) {
                // The copying number is 1-based: the third file, index 2, is shown as 3.
                updatePhaseWithNumOfImages(Phase.IMAGE_OPEN, index + 1, mNumToReceive, Cause.NORMAL, mError);
                if (!receiveImage(api, index, files.get(index))) {
                    break;
                }
            }
            for (; index < files.size(); index++) {
                update(index, Phase.CANCELED, 0, 0);
            }
        }
        Cause cause = endCause();
        updatePhaseWithNumOfImages(Phase.END, mNumOfImagesInReceived, mNumToReceive, cause, mError);
        // endPush is not sent when the camera itself stopped the push, and it is never sent for a
        // copy from the look-in screen.
        if (mReportsToCamera && cause != Cause.STOP_BY_CAMERA) {
            api.endPush(cause.intValue(), null);
        }
        // History and the one-time-share album are updated before didComplete tells the client.
        countReceived();
        didComplete();
    }

    private List<ImageFileInfo> getPushList(CameraApi api) {
        CameraApi.Result result = new CameraApi.Result();
        api.getPushList(result);
        // The list fails when the request fails, or when there is no files array while images is
        // above 0. {"images":0} without files gives an empty list, and so does a missing images
        // key, because optInt returns 0.
        JSONArray array = result.ok() ? result.json.optJSONArray("files") : null;
        if (array == null && (!result.ok() || result.json.optInt("images") > 0)) {
            setError(Error.GET_PUSH_LIST_FAILED);
            return null;
        }
        List<ImageFileInfo> files = new ArrayList<>();
        // Entries that are not objects are skipped, so the list can be shorter than the array.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject file = array.optJSONObject(i);
            if (file != null) {
                files.add(new ImageFileInfo(file));
            }
        }
        // The size reported for the list is the byte length of the response body.
        reportProgress(api, ProgressPushType.FILE_LIST, "filelist", result.response.getBody().length);
        return files;
    }

    /**
     * Every progressPush goes through here, so a copy that does not report to the camera never
     * sends one.
     */
    private void reportProgress(CameraApi api, ProgressPushType type, String name, long size) {
        if (mReportsToCamera) {
            api.progressPush(type.getNumber(), name, size, null);
        }
    }

    private void receiveThumbnail(CameraApi api, int index, String name) {
        // The row shows THUMBNAIL_OPEN while the thumbnail is being fetched and goes back to START
        // afterwards, whether the fetch succeeded or not.
        update(index, Phase.THUMBNAIL_OPEN, 0, 0);
        byte[] thumbnail = null;
        // The loop stops at the first success, after three tries, or on a cancel; it sleeps only
        // before a retry.
        for (int i = 0; i < THUMBNAIL_TRIES && thumbnail == null && !isCancelled(); i++) {
            if (i > 0) {
                ThreadUtil.sleep(THUMBNAIL_RETRY_MSECS);
            }
            CameraApi.Result result = new CameraApi.Result();
            api.getThumbnail(name, result);
            if (HttpURLConnectionResponse.isOK(result.response)) {
                thumbnail = result.response.getBody();
            }
        }
        ContentValues values = new ContentValues();
        values.put(ImagePushProviderColumns.PHASE, Phase.START.intValue());
        if (thumbnail != null) {
            values.put(ImagePushProviderColumns.THUMBNAIL, thumbnail);
            updateRow(index, values);
            reportProgress(api, ProgressPushType.THUMBNAIL, name, thumbnail.length);
        } else {
            Log.e(TAG, "getThumbnail(" + name + ") failed.");
            updateRow(index, values);
            setError(Error.DOWNLOAD_THUMBNAIL_FAILED);
        }
    }

    /**
     * Receives, saves and registers one file. False ends the run.
     */
    private boolean receiveImage(CameraApi api, final int index, ImageFileInfo info) {
        final String name = info.getName();
        // The file goes into the folder named by the camera manager's album name under external
        // storage, named by the last part of the camera's path.
        final File folder = new File(Environment.getExternalStorageDirectory(), mCameraManager.getAlbumName());
        final File file = uniqueFile(folder, new File(name).getName());
        // Held in an array so that the handler can change it. It starts as the list's size, is
        // replaced by the response length when that is positive, and ends as the bytes actually
        // written.
        final long[] total = {info.getSize()};
        update(index, Phase.IMAGE_OPEN, 0, total[0]);
        // A folder that cannot be created is treated as full storage and ends the run.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            setError(Error.STORAGE_FULL);
            update(index, Phase.CANCELED, 0, total[0]);
            return false;
        }
        // Checked only when the size is known: an 8 MB file with 5 MB usable fails before any
        // request, and a size of 0 skips the check.
        if (total[0] > 0 && folder.getUsableSpace() < total[0]) {
            setError(Error.STORAGE_FULL);
            update(index, Phase.CANCELED, 0, total[0]);
            return false;
        }
        CameraApi.Result result = new CameraApi.Result();
        api.getImage(name, new JsonHttpURLConnectionTask.StreamHandler() {
            @Override
            public void onStream(InputStream in, long length) throws IOException {
                if (length > 0) {
                    total[0] = length;
                }
                mImageStream = in;
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[16384];
                    long received = 0;
                    long reported = 0;
                    int n;
                    // The loop ends on a cancel or when read returns -1 at the end of the stream;
                    // a read that throws leaves through the finally.
                    while (!isCancelled() && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        received += n;
                        // Example: with a total of 1,000,000, a row is written once 100,000 bytes
                        // have arrived since the last update.
                        if (total[0] > 0 && received - reported >= total[0] / PROGRESS_STEPS) {
                            reported = received;
                            update(index, Phase.IMAGE_PROGRESS, received, total[0]);
                        }
                    }
                    // From here on, the row and the progress report use the bytes actually written
                    // rather than the advertised size.
                    total[0] = received;
                } finally {
                    out.close();
                    mImageStream = null;
                }
            }
        }, result);
        // A cancel, an exception or a non-OK response deletes the partial file; a cancel records
        // no error, so the cancel cause is the one reported.
        if (isCancelled() || result.error != null || !HttpURLConnectionResponse.isOK(result.response)) {
            Log.e(TAG, "getImage(" + name + ") failed. " + result.error);
            file.delete();
            if (!isCancelled()) {
                // An error message that contains ENOSPC is taken as full storage; any other
                // failure counts as a failed download.
                setError(isStorageFull(result.error) ? Error.STORAGE_FULL : Error.DOWNLOAD_IMAGE_FAILED);
            }
            update(index, Phase.CANCELED, 0, total[0]);
            return false;
        }
        // Registering comes before IMAGE_CLOSE, so a reader that sees IMAGE_CLOSE finds FILE_PATH,
        // MIME_TYPE and any URI already in the row.
        register(index, file);
        mNumOfImagesInReceived++;
        update(index, Phase.IMAGE_CLOSE, total[0], total[0]);
        reportProgress(api, ProgressPushType.IMAGE, name, total[0]);
        return true;
    }

    private static boolean isStorageFull(Exception error) {
        return error != null && error.getMessage() != null && error.getMessage().contains("ENOSPC");
    }

    /**
     * Example: if IMG_1.JPG exists, IMG_1-1.JPG is tried, then IMG_1-2.JPG. A name that starts
     * with its only dot, or has no dot, gets the number at its end.
     */
    private static File uniqueFile(File folder, String name) {
        File file = new File(folder, name);
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, base + "-" + i + extension);
        }
        return file;
    }

    static String mimeType(String name) {
        // Locale.US keeps the lowercasing independent of the device language, for example of
        // Turkish dotless i. An unknown extension falls back to URLConnection's guess, which can
        // be null.
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".mov")) {
            return "video/quicktime";
        } else if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        return java.net.URLConnection.guessContentTypeFromName(name);
    }

    /**
     * Geotag, gallery (or transcoder for a MOV), SCENE album and the row's file columns.
     */
    private void register(int index, File file) {
        CameraManager.Host host = mCameraManager.getHost();
        String mimeType = mimeType(file.getName());
        boolean isVideo = MediaStoreUtil.isVideoType(mimeType);
        // Videos skip reading the capture time, so they get no geotag and no date in MediaStore.
        long captureTime = isVideo ? 0 : GeoTagUtil.getDateTimeOriginal(file.getPath());
        Location location = null;
        GeoTagMgr geoTagMgr = (host != null) ? host.getGeoTagMgr() : null;
        // A location is looked up only with a host, a GeoTagMgr and a positive capture time;
        // mGeoTagSaved changes only if the tag was written.
        if (geoTagMgr != null && captureTime > 0) {
            location = geoTagMgr.getLocationWithImageCaptureTime(captureTime);
            if (location != null && GeoTagUtil.appendGeoTag(file.getPath(), location)) {
                mGeoTagSaved = true;
            }
        }
        Uri uri = null;
        // MOV is chosen by the file name, not the MIME type; such files are not put into
        // MediaStore here, so their row gets no URI.
        if (file.getName().toLowerCase(Locale.US).endsWith(".mov")) {
            if (host != null) {
                host.transcode(file.getPath());
            }
        } else {
            try {
                // The capture time is in seconds, hence the factor of 1000 for Date.
                uri = MediaStoreUtil.insert(mContext, mimeType, file, null, location, captureTime > 0 ? new Date(captureTime * 1000) : null);
                MediaStoreUtil.update(mContext, uri, file, isVideo);
                MediaStoreUtil.registThumbnail(mContext, uri, isVideo);
            } catch (RuntimeException e) {
                // Newer MediaStores refuse a given path (_data); their scanner registers the file.
                Log.w(TAG, "MediaStore insert failed, scanning instead. " + e);
                MediaScannerConnection.scanFile(mContext, new String[]{file.getPath()}, new String[]{mimeType}, null);
            }
        }
        // The SCENE album step runs for every saved file, a MOV included.
        addToSceneAlbum(host, file);
        ContentValues values = new ContentValues();
        values.put(ImagePushProviderColumns.FILE_PATH, file.getPath());
        values.put(ImagePushProviderColumns.MIME_TYPE, mimeType);
        if (uri != null) {
            values.put(ImagePushProviderColumns.URI, uri.toString());
        }
        updateRow(index, values);

        boolean isAuto = mTransferType == ImagePushTransferType.AUTO;
        boolean isImage = MediaStoreUtil.isImageType(mimeType);
        // Counts and last times are kept apart for each combination of image, video and automatic
        // transfer.
        AppPreferences.setPushCount(AppPreferences.getPushCount(isImage, isVideo, isAuto, mContext) + 1, isImage, isVideo, isAuto, mContext);
        AppPreferences.setLastPushTime(System.currentTimeMillis(), isImage, isVideo, isAuto, mContext);
    }

    private void addToSceneAlbum(CameraManager.Host host, File file) {
        SceneAlbumApi api = (host != null) ? host.getSceneAlbumApi() : null;
        if (api == null) {
            return;
        }
        long albumId = -1;
        // A one-time share uses the host's album id whatever the sorting setting is; -1 means no
        // album, and nothing is added.
        if (mTransferType == ImagePushTransferType.ONE_TIME_SHARE) {
            albumId = host.getSceneAlbumIdForOneTimeShare();
        } else if (AppPreferences.getAutoSortingToSceneAlbumID(mContext)) {
            albumId = AppPreferences.getSelectedAlbumID(mContext);
        }
        if (albumId != -1) {
            api.addPhoto(SceneAlbumApi.createPhotoAddUri(albumId), file);
        }
    }

    private void countReceived() {
        CameraManager.Host host = mCameraManager.getHost();
        if (host == null) {
            return;
        }
        if (mTransferType == ImagePushTransferType.ONE_TIME_SHARE) {
            // The one-time-share album id is cleared after every such run, even one that received
            // nothing.
            host.setSceneAlbumIdForOneTimeShare(-1);
        }
        OperationHistoryMgr history = host.getOperationHistoryMgr();
        if (history != null && mNumOfImagesInReceived > 0) {
            // Look-in copies are recorded as ReceiveInBrowser; camera pushes are recorded as
            // AutoReceive or ReceiveImage, depending on the transfer type.
            String type = !mReportsToCamera ? OperationHistoryMgr.ReceiveInBrowser
                    : (mTransferType == ImagePushTransferType.AUTO ? OperationHistoryMgr.AutoReceive : OperationHistoryMgr.ReceiveImage);
            history.addReceiveImageOperationHistory(type, mNumOfImagesInReceived);
        }
    }
}
