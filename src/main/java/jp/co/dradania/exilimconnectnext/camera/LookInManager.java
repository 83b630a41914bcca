/*
 * Loads on one worker thread in two passes: first all pages of file data, then the thumbnails in
 * list order. mFileInfos mirrors the table, and a file's position in it is its UI_INDEX. Rows for
 * the whole total are created first, then filled in place as data arrives. The volatile mStopped
 * flag is checked between requests. It is never reset, so an instance loads at most once.
 */
package jp.co.dradania.exilimconnectnext.camera;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnectnext.camera.LookInProvider.LookInProviderColumns;
import jp.co.dradania.exilimconnectnext.camera.params.ImageFileInfo;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;

/**
 * Loads the camera's file list (getTotal, then getList page by page, newest first) and the
 * thumbnails (getThumbnail) into LookInProvider, one row per file at its list position, and is
 * the only writer of that table.
 */
public class LookInManager {
    private static final String TAG = LookInManager.class.getSimpleName();
    /**
     * Example: with 45 files, the pages are getList(0, 20), getList(20, 20) and getList(40, 5).
     */
    private static final int PAGE_SIZE = 20;

    private final CameraManager mCameraManager;
    private final Context mContext;
    private final List<ImageFileInfo> mFileInfos = new ArrayList<>();
    private volatile boolean mStopped;
    private Thread mThread;

    LookInManager(CameraManager cameraManager) {
        mCameraManager = cameraManager;
        mContext = cameraManager.getContext();
    }

    public static void removeAll(Context context) {
        context.getContentResolver().delete(LookInProviderColumns.CONTENT_URI, null, null);
    }

    /**
     * Starts loading, unless it already runs or ran.
     */
    public synchronized void start() {
        // mThread stays set after the first start, and a stopped manager never starts, so repeated
        // calls do nothing.
        if (mThread == null && !mStopped) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    load();
                }
            }, TAG);
            mThread.start();
        }
    }

    /**
     * Stops loading at the next file; clear also empties the table.
     */
    void stop(boolean clear) {
        // The flag is checked between requests, so a request in progress still finishes first.
        mStopped = true;
        if (clear) {
            removeAll(mContext);
        }
    }

    /**
     * The file at that list position, or null when it is not loaded.
     */
    public synchronized ImageFileInfo getFileInfo(int uiIndex) {
        // The list grows as pages arrive, so a position not yet loaded gives null even though its
        // row exists.
        return (uiIndex >= 0 && uiIndex < mFileInfos.size()) ? mFileInfos.get(uiIndex) : null;
    }

    /**
     * Writes the file's attributes (its protect flag) to its row.
     */
    public void updateWithFileInfo(ImageFileInfo info) {
        int index;
        synchronized (this) {
            // Found by name; a file that is not in the list is ignored. The list changes under the
            // lock, and the row is written outside it.
            index = indexOf(info.getName());
            if (index < 0) {
                return;
            }
            mFileInfos.set(index, info);
        }
        ContentValues values = new ContentValues();
        values.put(LookInProviderColumns.ATTR, info.getAttr());
        updateRow(index, values);
    }

    private int indexOf(String name) {
        for (int i = 0; i < mFileInfos.size(); i++) {
            if (mFileInfos.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private void load() {
        CameraApi api = mCameraManager.getSyncApi();
        removeAll(mContext);
        CameraApi.Result result = new CameraApi.Result();
        api.getTotal(result);
        // A failed getTotal counts as zero, so nothing is loaded and the table stays empty.
        int total = result.ok() ? result.json.optInt("images") : 0;
        Log.d(TAG, "total=" + total);
        if (mStopped) {
            return;
        }
        // Creates the rows for all positions up front; addFileInfo and the thumbnail pass then
        // update them by index.
        LookInProvider.insertDefaultValues(mContext, 0, total, null);
        for (int pos = 0; pos < total && !mStopped; pos += PAGE_SIZE) {
            result = new CameraApi.Result();
            api.getList(pos, Math.min(PAGE_SIZE, total - pos), result);
            JSONArray files = result.ok() ? result.json.optJSONArray("files") : null;
            // A failed page ends the list pass, but thumbnails are still loaded for the files
            // received so far.
            if (files == null) {
                Log.e(TAG, "getList(" + pos + ") failed.");
                break;
            }
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.optJSONObject(i);
                if (file != null) {
                    addFileInfo(new ImageFileInfo(file));
                }
            }
        }
        // Runs until the first position that has no file info, so after a failed page it stops at
        // the last file that was loaded.
        for (int index = 0; !mStopped; index++) {
            ImageFileInfo info = getFileInfo(index);
            if (info == null) {
                break;
            }
            result = new CameraApi.Result();
            api.getThumbnail(info.getName(), result);
            // A failed thumbnail is not retried; the row keeps its previous thumbnail columns, and
            // the next file follows.
            if (HttpURLConnectionResponse.isOK(result.response) && !mStopped) {
                ContentValues values = new ContentValues();
                values.put(LookInProviderColumns.THUMBNAIL, result.response.getBody());
                values.put(LookInProviderColumns.HAS_THUMBNAIL, 1);
                updateRow(index, values);
            }
        }
    }

    private void addFileInfo(ImageFileInfo info) {
        int index;
        synchronized (this) {
            // The position is taken and the item added under one lock, so the row index always
            // matches what getFileInfo returns for it.
            index = mFileInfos.size();
            mFileInfos.add(info);
        }
        // After stop, the list still grows, but the table is no longer written.
        if (mStopped) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(LookInProviderColumns.NAME, info.getName());
        values.put(LookInProviderColumns.MTIME, info.getMTime());
        values.put(LookInProviderColumns.CTIME, info.getCTime());
        values.put(LookInProviderColumns.SIZE, info.getSize());
        values.put(LookInProviderColumns.TYPE, info.getType());
        values.put(LookInProviderColumns.ATTR, info.getAttr());
        values.put(LookInProviderColumns.ORIENTATION, info.getOrientation());
        updateRow(index, values);
    }

    private void updateRow(int index, ContentValues values) {
        mContext.getContentResolver().update(LookInProviderColumns.CONTENT_URI, values,
                LookInProviderColumns.UI_INDEX + "=?", new String[]{String.valueOf(index)});
    }
}
