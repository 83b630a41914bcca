/*
 * Polls connectivity once a second on a Timer thread, asking only about Wi-Fi. It calls the
 * subclass's onConnectionChanged only when the answer differs from the last one, which starts as
 * disconnected. start() does nothing while a timer exists. stop() cancels the timer and resets the
 * state to disconnected, so after a restart a live connection is reported again.
 */
package jp.co.dradania.exilimconnect.util;

import android.content.Context;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public abstract class NetworkStateChecker
{
	private static final int CHECK_INTERVAL = 1 * 1000;

	private static final String TAG = NetworkStateChecker.class.getSimpleName();

	private Context mContext;
	private Timer mTimer;
	private boolean mConnected;
	private boolean mIsWifiOnly;

	public NetworkStateChecker(Context inContext)
	{
		mConnected = false;
		mContext = inContext.getApplicationContext();
		// Wifi接続のみを対象とする
		mIsWifiOnly = true;
	}

	public void start()
	{
		if (mTimer == null)
		{
			Log.i(TAG, "start:");
			try
			{
				mTimer = new Timer();
				mTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						check();
					}
				}, 0, CHECK_INTERVAL);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Timer.schedule failed. " + e);
			}
		}
	}

	public void stop()
	{
		Log.i(TAG, "stop:");
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
		mConnected = false;
	}

	public void check()
	{
		boolean theConnected = Util.getNetworkConnected(mContext, mIsWifiOnly);
		if (theConnected != mConnected)
		{
			mConnected = theConnected;
			// When check() runs from the timer set up in start(), this callback runs on the timer
			// thread, not the main thread.
			onConnectionChanged(mConnected);
		}
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	protected abstract void onConnectionChanged(boolean inIsConnected);
}
