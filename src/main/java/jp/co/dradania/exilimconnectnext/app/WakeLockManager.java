/*
 * Wraps a partial wake lock, which keeps the CPU running while the screen may turn off. Acquire
 * and release are guarded by the lock's held state, so each takes effect only when it changes that
 * state.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.PowerManager;
import android.util.Log;

/**
 * スリープ抑止を実装する。
 */
public class WakeLockManager {

	/** ログ用タグ */
	private static final String TAG = WakeLockManager.class.getSimpleName();
	
	/**
	 * wake lock
	 */
	private PowerManager.WakeLock mWakeLock;
	

	
	/**
	 * コンストラクター
	 * @param context コンテキスト
	 */
	public WakeLockManager(ContextWrapper context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The class's canonical name serves as the lock's tag.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
	}
	
	/**
	 * Wakelockが保持(acquire() 中)の場合は<code>true</code>
	 * @return 
	 * WakeLockが保持(acquire()中)の場合は <code>true</code>
	 */
	public boolean isHeld() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			return true;
		}
		return false;
	}
	
	/**
	 * wake lock取得。実際はWakeLock.acquire()を実行する。
	 */
	public void acquire() {
		if (isHeld()) { // 既に取得済みの場合は防ぐ
			Log.w(TAG, "Wakelock already held.");
			
		} else {
			if (mWakeLock != null) {
				// Because acquire is skipped while the lock is held, repeated calls never stack
				// up, and a single release() frees it.
				mWakeLock.acquire();
				Log.i(TAG, "Wakelock did acquire.");
			}
		}
	}

	/**
	 * wake lock開放。実際は{@link PowerManager.WakeLock#release()}を実行する。
	 */
	public void release() {
		// When the lock is not held, release() only logs a warning and does not call
		// WakeLock.release().
		if (isHeld()) { // 保持中の場合のみ開放する
			if (mWakeLock != null) {
				mWakeLock.release();
				Log.i(TAG, "Wakelock did release.");
			}
		} else {
			Log.w(TAG, "Wakelock already released.");
		}
	}
}
