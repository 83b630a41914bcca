/*
 * Stores a log of app operations as timestamped rows through the content resolver and keeps that
 * log at a fixed maximum size. Both add methods go through insert, which writes the current time,
 * a type string and an image count, then trims the oldest rows until at most mMaxCount remain.
 * removeAllOperationHistory empties the table through the same content URI.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import jp.co.dradania.exilimconnectnext.app.OperationHistoryProvider.OperationHistoryColumns;

/**
 * This manages operation histories.
 */
public class OperationHistoryMgr {
    /**
     * These strings, along with ReceiveImage and AutoReceive below, are the values the add methods
     * store in the TYPE column.
     */
    public static final String Paring = "Paring";
    public static final String LiveView = "LiveView";
    public static final String ReceiveInBrowser = "ReceiveInBrowser";

    private static final String TAG = OperationHistoryMgr.class.getSimpleName();

    private static final Uri CONTENT_URI = OperationHistoryColumns.CONTENT_URI;

    public static final String ReceiveImage = "ReceiveImage";
    public static final String AutoReceive = "AutoReceive";


    private Context mContext;
    /**
     * The row limit is enforced after each insert, not before, so the table can briefly hold one
     * row over it.
     */
    private int mMaxCount;

    public OperationHistoryMgr(Context context, int maxCount) {
        mContext = context;
        mMaxCount = maxCount;
    }

    public void addOperationHistory(String type) {
        Log.d(TAG, "addOperationHistory(" + type + ")");

        // Operations without images are stored with a count of 0, the same as the column default.
        insert(type, 0);
    }

    public void addReceiveImageOperationHistory(String type, int num) {
        Log.d(TAG, "addReceiveImageOperationHistory(" + type + ", " + num + ")");

        insert(type, num);
    }

    public void removeAllOperationHistory() {
        // A null selection on the table URI deletes every row, and the returned count is only
        // logged.
        int n = mContext.getContentResolver().delete(CONTENT_URI, null, null);
        Log.v(TAG, "deleted " + n + " rows.");
    }

    private Uri insert(String type, int num) {
        ContentValues values = new ContentValues();
        // This is milliseconds since the epoch, and trimming sorts by it, so rows written in the
        // same millisecond have no fixed order between them.
        long timeStamp = new Date().getTime();
        values.put(OperationHistoryColumns.DATE, timeStamp);
        values.put(OperationHistoryColumns.TYPE, type);
        values.put(OperationHistoryColumns.NUM_OF_IMAGES, num);
        Uri uri = mContext.getContentResolver().insert(CONTENT_URI, values);
        Log.v(TAG, "inserted " + uri);

        checkMaxNumberOfHistorys();

        return uri;
    }

    // Deletes the oldest histories beyond the maximum count.
    private void checkMaxNumberOfHistorys() {
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI,
                null,
                null,
                null,
                OperationHistoryColumns.DATE + " ASC");

        if (cursor == null) {
            return;
        }

        try {
            if (!(cursor.getCount() > mMaxCount)) {
                return;
            }

            // Example: with mMaxCount 50 and 53 rows, numOfDelete is 3, and the loop collects the
            // ids of the first three rows of the date-ascending cursor, which are the oldest.
            int numOfDelete = cursor.getCount() - mMaxCount;

            ArrayList<Integer> deleteIds = new ArrayList<Integer>();

            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(OperationHistoryColumns._ID));
                deleteIds.add(id);
                if (deleteIds.size() == numOfDelete) {
                    break;
                }
            }

            // Rows are deleted only after id collection has stopped, with one provider call per id
            // on the table URI filtered by _id.
            for (Integer deleteId : deleteIds) {
                int n = mContext.getContentResolver().delete(CONTENT_URI,
                        OperationHistoryColumns._ID + "=" + deleteId,
                        null);
                Log.v(TAG, "Did delete id=" + deleteId + ", " + n + " rows.");
            }
        } catch (Exception e) {
            // Any failure while trimming is logged and swallowed, so the insert that triggered it
            // still returns its URI.
            Log.e(TAG, "Exception caught in checkMaxNumberOfHistorys: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
