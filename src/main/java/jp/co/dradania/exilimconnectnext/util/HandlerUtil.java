package jp.co.dradania.exilimconnectnext.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread from any thread (Timer, Binder and worker threads).
 */
public class HandlerUtil {

    public static void postOnMainLooper(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void postOnMainLooper(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
