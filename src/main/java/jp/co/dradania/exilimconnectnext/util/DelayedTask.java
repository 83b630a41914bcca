/*
 * Runs a Runnable once on a Timer thread after a delay and ignores further starts while one is
 * pending or running. The caller can cancel it before it fires.
 */
package jp.co.dradania.exilimconnectnext.util;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedTask {
	private Timer mTimer;

	public boolean wasStarted() {
		return mTimer != null;
	}

	public void start(final Runnable inRunnable, int delayMillis) {
		if (wasStarted()) {
			return;
		}
		final Timer timer = new Timer();
		mTimer = timer;
		mTimer.schedule(
				new TimerTask() {
					@Override
					public void run() {
						inRunnable.run();
						timer.cancel();
						// Clears mTimer only if no newer timer replaced it after a cancel and
						// restart.
						if (mTimer == timer) {
							mTimer = null;
						}
					}
				},
				delayMillis);
	}

	public void cancelStart() {
		if (!wasStarted()) {
			return;
		}
		mTimer.cancel();
		mTimer = null;
	}
}
