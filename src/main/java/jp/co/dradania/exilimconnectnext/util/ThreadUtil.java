/*
 * Wraps Thread.sleep and Thread.join so an interruption is logged and reported as false instead of
 * thrown; startAndjoin starts a thread and blocks until it ends.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.util.Log;

public class ThreadUtil {
    private static final String TAG = ThreadUtil.class.getSimpleName();

    public static boolean sleep(long mills) {
        try {
            Thread.sleep(mills);
        } catch (Exception e) {
            Log.e(TAG, "Thread.sleep() failed. " + e);
            return false;
        }
        return true;
    }

    public static boolean join(Thread thread) {
        try {
            thread.join();
        } catch (Exception e) {
            Log.e(TAG, "Thread.join() failed. " + e);
            return false;
        }
        return true;
    }

    public static boolean startAndjoin(Thread thread) {
        // A thread that was already started throws here, because only join's exceptions are
        // caught.
        thread.start();
        return join(thread);
    }
}
