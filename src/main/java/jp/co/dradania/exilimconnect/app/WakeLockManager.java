/*
 * Wraps one partial wake lock, which keeps the CPU running while the screen may be off. Acquire
 * and release are guarded with isHeld, so the lock is taken at most once and released only when
 * held.
 */
package jp.co.dradania.exilimconnect.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.PowerManager;
import android.util.Log;

/**
 * This class manages PowerManager.WakeLock.
 */
public class WakeLockManager {

    private static final String TAG = WakeLockManager.class.getSimpleName();

    private PowerManager.WakeLock mWakeLock;

    public WakeLockManager(ContextWrapper inContextWrapper) {
        PowerManager thePowerManager = (PowerManager) inContextWrapper.getSystemService(Context.POWER_SERVICE);
        // The wake lock tag is this class's canonical name.
        mWakeLock = thePowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
    }

    public boolean isHeld() {
        return (mWakeLock != null) && mWakeLock.isHeld();
    }

    public void acquire() {
        // Wake locks are reference counted by default; skipping acquire while the lock is held
        // means a single release frees it.
        if (!isHeld()) {
            if (mWakeLock != null) {
                mWakeLock.acquire();
                Log.i(TAG, "Wakelock did acquire.");
            }
        } else {
            Log.w(TAG, "Wakelock already held.");
        }
    }

    public void release() {
        if (isHeld()) {
            if (mWakeLock != null) {
                mWakeLock.release();
                Log.i(TAG, "Wakelock did release.");
            }
        } else {
            Log.w(TAG, "Wakelock already released.");
        }
    }

}
