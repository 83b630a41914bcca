/*
 * Stores swing-data chunks for two request times through MTRemoteCaptureProvider and reads them
 * back with the same query the export uses. It then checks that removing one request time leaves
 * the other's rows, and that waist rows come and go by a key in seconds. swingData concatenates
 * the swing_data blobs in createTime order. rowUrisReachTheirRowOnly hands both tables to
 * CameraTestUtil.
 */
package jp.co.dradania.exilimconnectnext.mt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.dradania.exilimconnectnext.camera.CameraTestUtil;
import jp.co.dradania.exilimconnectnext.mt.MTRemoteCaptureProvider.MTRemoteCaptureProviderColumns;
import jp.co.dradania.exilimconnectnext.mt.SwingDataProvider.SwingDataProviderColumns;

/** Swing-data chunks and waist points stored by request time, read back as MTMeasureActivity.exportMTFiles reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwingDataProviderTest {

    /** The query and concatenation of MTMeasureActivity.exportMTFiles. */
    private static byte[] swingData(Context context, Long reqTime) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Rows are selected by request time and sorted by createTime ascending, so the blobs come
        // back in the order they were inserted.
        try (Cursor c = context.getContentResolver().query(SwingDataProviderColumns.CONTENT_URI, null,
                "reqTime = " + String.valueOf(reqTime), null, "createTime ASC")) {
            while (c.moveToNext()) {
                // Each blob is appended whole, and the chunks join with no separator.
                byte[] chunk = c.getBlob(c.getColumnIndex("swing_data"));
                out.write(chunk, 0, chunk.length);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void chunksComeBackInOrderOfArrivalPerRequestAndAreRemovedByRequest() {
        Context context = RuntimeEnvironment.getApplication();
        // The waist part uses first / 1000, which is 1700000000.
        Long first = 1700000000123L, second = 1700000009999L;
        for (int i = 0; i < 40; i++) {
            // The inserts for the two request times alternate, so reading one back must skip the
            // other's rows. The boolean is true only for the 40th chunk of each request.
            MTRemoteCaptureProvider.insertSwingData(context, new byte[] { (byte) i, (byte) (i * 3) }, i == 39, first);
            // One byte per chunk, so the second request time holds 40 bytes.
            MTRemoteCaptureProvider.insertSwingData(context, new byte[] { (byte) -i }, i == 39, second);
        }
        // Pairs i and 3i in insert order; the largest, 117, still fits in a byte.
        byte[] expected = new byte[80];
        for (int i = 0; i < 40; i++) {
            expected[2 * i] = (byte) i;
            expected[2 * i + 1] = (byte) (i * 3);
        }
        assertArrayEquals(expected, swingData(context, first));
        assertEquals(40, swingData(context, second).length);

        // cancel of a transfer: its rows go, the other request's stay; no request yet (null) removes nothing
        MTRemoteCaptureProvider.removeSwingDataReqTime(context, null);
        MTRemoteCaptureProvider.removeSwingDataReqTime(context, first);
        assertEquals(0, swingData(context, first).length);
        assertEquals(40, swingData(context, second).length);

        // waist points are keyed in seconds
        MTRemoteCaptureProvider.insertWaistData(context, new float[] { 1f, 2f, 3f }, first / 1000);
        assertEquals(1, waistRows(context, first / 1000));
        MTRemoteCaptureProvider.removeWaistDataReqTime(context, first / 1000);
        assertEquals(0, waistRows(context, first / 1000));
    }

    /**
     * Counts the waist-point rows stored under the given request time.
     */
    private static int waistRows(Context context, long reqTime) {
        try (Cursor c = context.getContentResolver().query(MTRemoteCaptureProviderColumns.CONTENT_URI, null,
                "reqTime = " + reqTime, null, null)) {
            return c.getCount();
        }
    }

    /** Swing-data chunks and waist points: a row's URI updates, deletes and reads that row alone. */
    @Test
    public void rowUrisReachTheirRowOnly() {
        Context context = RuntimeEnvironment.getApplication();
        // The helper gets each table's URI and its REQ_TIME column.
        CameraTestUtil.assertRowUrisReachTheirRowOnly(context.getContentResolver(), SwingDataProviderColumns.CONTENT_URI,
                SwingDataProviderColumns.REQ_TIME);
        CameraTestUtil.assertRowUrisReachTheirRowOnly(context.getContentResolver(), MTRemoteCaptureProviderColumns.CONTENT_URI,
                MTRemoteCaptureProviderColumns.REQ_TIME);
    }
}
