package jp.co.dradania.exilimconnectnext.util;

import android.util.Log;

import java.io.Closeable;

public class CloseableUtil {
    private static final String TAG = CloseableUtil.class.getSimpleName();

    /**
     * Closes quietly: null is ignored and a failure is only logged.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            Log.e(TAG, "close() failed. " + e);
        }
    }
}
