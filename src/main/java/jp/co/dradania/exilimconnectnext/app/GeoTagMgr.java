/*
 * Stores device locations keyed by image capture time and looks them up again, all through the
 * content resolver on the geotag content URI. insert first deletes any rows with the same capture
 * time. It then writes a new row stamped with the current wall-clock time as its reception time,
 * and trims the table to at most mMaxCount rows, evicting those with the oldest reception time.
 * getLocationWithImageCaptureTime reads the first row with that capture time back into a new
 * Location, and removeAll empties the table. putContentValuesWithLocation and
 * fillLocationWithCursor mirror each other: each Location value and its has-flag go into one
 * column and are read back from it.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import jp.co.dradania.exilimconnectnext.app.GeoTagProvider.GeoTagColumns;

/**
 * Geo tag manager class.
 * This class provides to save geo tag data in the exilim-connect internal SQL.
 */
public class GeoTagMgr {

    /**
     * Used only to obtain a ContentResolver on every call; no resolver is kept between calls.
     */
    private Context mContext;
    private static final Uri CONTENT_URI = GeoTagColumns.CONTENT_URI;
    /**
     * Row limit that checkMaxNumber applies after every insert; with 100, the table is cut back to
     * 100 rows each time an insert completes and the trim does not fail.
     */
    private final int mMaxCount;
    private static final String TAG = GeoTagMgr.class.getSimpleName();

    /**
     * Constructor.
     * @param aContext Context.
     * @param aMaxCount Maximum row count in SQL.
     * @see #insert(long, Location) #insert(long, Location)
     */
    public GeoTagMgr(Context aContext, int aMaxCount) {
        mContext = aContext;
        mMaxCount = aMaxCount;
    }

    /**
     * Get the location at the shooting time.
     * @param aImageCaptureTime Shooting time.
     * @return location at the shooting time when exists, or null.
     * @see #insert(long, Location)
     */
    public Location getLocationWithImageCaptureTime(long aImageCaptureTime) {
        // Only the first matching row is read, so if several rows share a capture time the later
        // ones are ignored. The result stays null when the query yields no cursor or no row.
        Cursor cursor = findCursorByImageCaptureTime(aImageCaptureTime);
        Location section = null;
        try {
            if (cursor != null && cursor.moveToNext()) {
                // The provider name starts empty and is overwritten from the stored Provider
                // column.
                section = new Location("");
                fillLocationWithCursor(section, cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught in getLocationWithImageCaptureTime: " + e);
        } finally {
            // The cursor is closed on every path, including after an exception that was only
            // logged.
            if (null != cursor)
                cursor.close();
        }


        return section;
    }

    /**
     * Save current location and shooting time to SQL if need.<br></br>
     * If the same shooting time location exists in SQL, it will be overwritten with new location.<br></br>
     * And limits a count of the saved location less than given maximum count in constructor.
     * @param aImageCaptureTime Shooting time.
     * @param aLocation Now location.
     * @return Uri included saved data.
     */
    public Uri insert(long aImageCaptureTime, Location aLocation) {
        Log.v(TAG, "GeoTagMgr.insert(" + aImageCaptureTime + ", " + aLocation + ")");
        // The cursor serves only as a presence check and is closed at once. The delete runs
        // whenever the query returns a cursor, even one with zero rows, so a repeated capture time
        // replaces its row rather than adding a second one.
        Cursor sameDataCursor = findCursorByImageCaptureTime(aImageCaptureTime);

        if (sameDataCursor != null) {
            sameDataCursor.close();
            deleteByImageCaptureTime(aImageCaptureTime);
        }

        ContentValues values = new ContentValues();
        // Reception time is the save moment in milliseconds and is the order checkMaxNumber uses
        // to choose rows to evict; capture time is stored separately as the lookup key.
        values.put(GeoTagColumns.RCV_TIME, (new Date()).getTime());
        values.put(GeoTagColumns.IMAGE_CAPTURE_TIME, aImageCaptureTime);

        // aLocation must not be null: a null throws NullPointerException here, after the old row
        // for this capture time has already been deleted and before anything is inserted.
        putContentValuesWithLocation(values, aLocation);

        ContentResolver cr = mContext.getContentResolver();
        // The provider throws IllegalArgumentException when the row cannot be inserted, so a
        // normal return here is the new row's URI ending in its id.
        Uri insertedUri = cr.insert(CONTENT_URI, values);
        Log.v(TAG, "inserted " + insertedUri);
        // Trimming runs after the insert, so the count can briefly exceed the limit by one; the
        // new row has the newest reception time and is evicted last.
        checkMaxNumber();
        return insertedUri;
    }

    /**
     * Remove all locations saved in SQL.
     */
    public void removeAll() {
        // A null selection on the table URI matches every row.
        int ret = mContext.getContentResolver().delete(CONTENT_URI, null, null);
        if (ret > 0) {
            Log.v(TAG, "deleted " + ret + " rows.");
        }
    }

    private Cursor findCursorByImageCaptureTime(long aImageCaptureTime) {
        // The capture time is bound as a string argument to the "=?" placeholder. The null
        // projection returns every column, which fillLocationWithCursor needs.
        String[] selectionArgs = { Long.toString(aImageCaptureTime) };
        return mContext.getContentResolver().query(
                CONTENT_URI,
                null,
                GeoTagColumns.IMAGE_CAPTURE_TIME + "=?",
                selectionArgs, null);
    }

    private void deleteByImageCaptureTime(long aImageCaptureTime) {

        String[] selectionArgs = { Long.toString(aImageCaptureTime) };
        ContentResolver cr = mContext.getContentResolver();
        int retValue = cr.delete(CONTENT_URI, GeoTagColumns.IMAGE_CAPTURE_TIME + "=?", selectionArgs);
        if (retValue > 0) {
            Log.v(TAG, "deleted " + retValue + " rows (Image capture time=" + aImageCaptureTime + ").");
        }
    }

    private void checkMaxNumber() {
        ContentResolver cr = mContext.getContentResolver();
        // Sorting by reception time ascending puts the oldest saved rows first, so the first
        // deleteCount rows read are the ones evicted.
        Cursor cursor = cr.query(CONTENT_URI, null, null, null, GeoTagColumns.RCV_TIME + " ASC");
        try {
            if (cursor != null) {
                if (cursor.getCount() > mMaxCount) {
                    // For example, mMaxCount 100 with 103 rows gives deleteCount 3: the ids of the
                    // three oldest rows are collected and deleted one at a time.
                    int deleteCount = cursor.getCount() - mMaxCount;

                    ArrayList<Integer> deleteIdList = new ArrayList<Integer>();

                    // All ids are collected before any delete, so no rows are removed while this
                    // cursor is still being advanced.
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(cursor.getColumnIndexOrThrow(GeoTagColumns._ID));
                        deleteIdList.add(id);
                        if (deleteIdList.size() == deleteCount) {
                            break;
                        }
                    }

                    for (int id : deleteIdList) {
                        // The id is an integer read from the table, so the where clause becomes,
                        // for example, "_id=42" with no selection arguments.
                        int ret = cr.delete(CONTENT_URI, GeoTagColumns._ID + "=" + id, null);
                        Log.v(TAG, "Did delete id=" + id + ", " + ret + " rows.");
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so insert still returns its URI even if
            // trimming stopped partway.
            Log.e(TAG, "Exception caught in checkMaxNumberOfHistorys: " + e);
        } finally {
            if (null != cursor)
                cursor.close();
        }
    }

    private void putContentValuesWithLocation(ContentValues aValues, Location aLoc) {
        aValues.put(GeoTagColumns.PROVIDER, aLoc.getProvider());
        aValues.put(GeoTagColumns.TIME, aLoc.getTime());
        // Elapsed realtime nanos exists only from API level 17. On older devices the column keeps
        // its default 0, and fillLocationWithCursor skips it under the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            aValues.put(GeoTagColumns.ELAPSED_READ_TIME_NANOS, aLoc.getElapsedRealtimeNanos());
        }
        aValues.put(GeoTagColumns.LATITUDE, aLoc.getLatitude());
        aValues.put(GeoTagColumns.LONGITUDE, aLoc.getLongitude());

        // Each boolean flag is stored next to its value so that reading can tell a real zero from
        // an absent value. The value itself is written even when its flag is false.
        aValues.put(GeoTagColumns.HAS_ALTITUDE, aLoc.hasAltitude());
        aValues.put(GeoTagColumns.ALTITUDE, aLoc.getAltitude());

        aValues.put(GeoTagColumns.HAS_SPEED, aLoc.hasSpeed());
        aValues.put(GeoTagColumns.SPEED, aLoc.getSpeed());

        aValues.put(GeoTagColumns.HAS_BEARING, aLoc.hasBearing());
        aValues.put(GeoTagColumns.BEARING, aLoc.getBearing());

        aValues.put(GeoTagColumns.HAS_ACCURACY, aLoc.hasAccuracy());
        aValues.put(GeoTagColumns.ACCURACY, aLoc.getAccuracy());
    }

    private void fillLocationWithCursor(Location aLoc, Cursor aCursor) {
        // With a null Location or cursor the method does nothing.
        if (null != aLoc && null != aCursor) {
            int colIndex;
            colIndex = aCursor.getColumnIndexOrThrow(GeoTagColumns.PROVIDER);
            aLoc.setProvider(aCursor.getString(colIndex));
            colIndex = aCursor.getColumnIndexOrThrow(GeoTagColumns.TIME);
            aLoc.setTime(aCursor.getLong(colIndex));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                colIndex = aCursor.getColumnIndexOrThrow(GeoTagColumns.ELAPSED_READ_TIME_NANOS);
                aLoc.setElapsedRealtimeNanos(aCursor.getLong(colIndex));
            }
            colIndex = aCursor.getColumnIndexOrThrow(GeoTagColumns.LATITUDE);
            aLoc.setLatitude(aCursor.getDouble(colIndex));
            colIndex = aCursor.getColumnIndexOrThrow(GeoTagColumns.LONGITUDE);
            aLoc.setLongitude(aCursor.getDouble(colIndex));

            // Altitude, if present
            colIndex = aCursor.getColumnIndexOrThrow(GeoTagColumns.HAS_ALTITUDE);
            // A nonzero flag restores the stored altitude; zero calls removeAltitude, so
            // hasAltitude reports false instead of keeping an earlier value. Speed, bearing and
            // accuracy follow the same pattern.
            if (aCursor.getInt(colIndex) != 0) {
                colIndex = aCursor.getColumnIndexOrThrow(GeoTagColumns.ALTITUDE);
                aLoc.setAltitude(aCursor.getDouble(colIndex));
            } else {
                aLoc.removeAltitude();
            }
            // Speed, if present
            colIndex = aCursor.getColumnIndexOrThrow(GeoTagColumns.HAS_SPEED);
            if (aCursor.getInt(colIndex) != 0) {
                colIndex = aCursor.getColumnIndexOrThrow(GeoTagColumns.SPEED);
                aLoc.setSpeed(aCursor.getFloat(colIndex));
            } else {
                aLoc.removeSpeed();
            }
            // Bearing, if present
            colIndex = aCursor.getColumnIndexOrThrow(GeoTagColumns.HAS_BEARING);
            if (aCursor.getInt(colIndex) != 0) {
                colIndex = aCursor.getColumnIndexOrThrow(GeoTagColumns.BEARING);
                aLoc.setBearing(aCursor.getFloat(colIndex));
            } else {
                aLoc.removeBearing();
            }
            // Accuracy, if present
            colIndex = aCursor.getColumnIndexOrThrow(GeoTagColumns.HAS_ACCURACY);
            if (aCursor.getInt(colIndex) != 0) {
                colIndex = aCursor.getColumnIndexOrThrow(GeoTagColumns.ACCURACY);
                aLoc.setAccuracy(aCursor.getFloat(colIndex));
            } else {
                aLoc.removeAccuracy();
            }
        }
    }
}
