/*
 * Records app operations as rows in the operation history provider and keeps that table no larger
 * than a fixed count. Each add call stamps the current time in milliseconds, the operation type
 * and an image count, then inserts through the ContentResolver. After each insert it deletes the
 * oldest rows beyond mMaxCount. The public type constants are values callers pass as the type
 * column.
 */
package jp.co.dradania.exilimconnect.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

/**
 * This class manages the operation history of the app.
 */
public class OperationHistoryMgr {

    private static final String TAG = OperationHistoryMgr.class.getSimpleName();

    private static final Uri CONTENT_URI = OperationHistoryProvider.OperationHistoryColumns.CONTENT_URI;

    private Context mContext;
    /**
     * Upper limit on stored rows, checked after every insert; with 0, every row is deleted,
     * including the one just added.
     */
    private int mMaxCount;

    // constants for OpType
    public static final String AutoReceive = "AutoReceive";
    public static final String LiveView = "LiveView";
    public static final String ReceiveInBrowser  = "ReceiveInBrowser";
    public static final String ReceiveImage = "ReceiveImage";
    public static final String Paring = "Paring";
    

    public OperationHistoryMgr(Context inContext, int inMaxCount) {
        mContext = inContext;
        mMaxCount = inMaxCount;
    }

    /**
     * Adds a operation history.
     * 
     * @param inType
     */
    public void addOperationHistory(String inType) {
        Log.i(TAG, "addOperationHistory(" + inType + ")");

        // Plain operations are stored with an image count of 0.
        insert(inType, 0);
    }

    /**
     * Adds a receive image operation history.
     * 
     * @param inType
     * @param inNumberOfImages
     */
    public void addReceiveImageOperationHistory(String inType, int inNumberOfImages) {
        Log.i(TAG, "addReceiveImageOperationHistory(" + inType + ", " + inNumberOfImages + ")");

        insert(inType, inNumberOfImages);
    }
    
    /** 
     * Removes all operations of histori.
     */
    public void removeAllOperationHistory() {
        // A null selection on the table URI deletes every row, and the provider returns how many
        // went.
        int theRows = mContext.getContentResolver().delete(CONTENT_URI, null, null);
        Log.v(TAG, "deleted " + theRows + " rows.");
    }

    // Private methods

    private Uri insert(String inType, int inNumberOfImages) {

        ContentValues theValues = new ContentValues();
        theValues.put(OperationHistoryProvider.OperationHistoryColumns.DATE, new Date().getTime());
        theValues.put(OperationHistoryProvider.OperationHistoryColumns.TYPE, inType);
        theValues.put(OperationHistoryProvider.OperationHistoryColumns.NUM_OF_IMAGES, inNumberOfImages);

        Uri theUri = mContext.getContentResolver().insert(CONTENT_URI, theValues);
        Log.v(TAG, "inserted " + theUri);

        // Trimming after the insert means the new row counts toward the limit.
        checkMaxNumberOfHistorys();

        return theUri;
    }

    private void checkMaxNumberOfHistorys() {

        // Sorted oldest first, so the first rows of the cursor are the ones to drop.
        Cursor theCursor = mContext.getContentResolver().query(
                CONTENT_URI, null, null, null,
                OperationHistoryProvider.OperationHistoryColumns.DATE + " ASC");

        try {
            if (theCursor != null) {
                if (theCursor.getCount() > mMaxCount) {

                    // Example: with mMaxCount 50 and 53 rows, the first 3 ids in date order are
                    // collected and then deleted one at a time by id.
                    int theDeleteCount = (theCursor.getCount() - mMaxCount);
                    ArrayList<Integer> theIds = new ArrayList<Integer>();

                    while (theCursor.moveToNext()) {
                        int theId = theCursor.getInt(
                                theCursor.getColumnIndexOrThrow(OperationHistoryProvider.OperationHistoryColumns._ID)
                                );
                        theIds.add(theId);
                        // Stops as soon as enough ids are gathered, so the rest of the cursor is
                        // never read.
                        if (theIds.size() == theDeleteCount) {
                            break;
                        }
                    }

                    for (int theId : theIds) {
                        int theRows = mContext.getContentResolver().delete(
                                CONTENT_URI, OperationHistoryProvider.OperationHistoryColumns._ID + "=" + theId,
                                null);
                        Log.v(TAG, "Did delete id=" + theId + ", " + theRows + " rows.");
                    }

                } // if (theCursor.getCount() > mMaxCount)
            }
        } catch (Exception e) {
            // Any failure while reading or deleting is logged and swallowed, so the insert that
            // triggered the trim still returns its URI; rows already deleted stay deleted.
            Log.e(TAG, "Exception caught in checkMaxNumberOfHistorys: " + e);
        } finally {
            if (theCursor != null) {
                theCursor.close();
            }
        }
    }
}
