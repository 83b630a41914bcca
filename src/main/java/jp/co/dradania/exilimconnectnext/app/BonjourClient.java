/*
 * Bridges a background discovery Service to the rest of the app. start() registers a receiver for
 * the Service's broadcasts and starts the Service with command value 1 and the wanted service
 * type. The receiver re-sends resolved services as local broadcasts at once. It re-sends losses
 * only after a delay, and a later found event cancels them. stop() sends command value 2,
 * unregisters the receiver and stops the Service, and mIsStarted makes repeated start or stop
 * calls log a warning instead of acting.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.dradania.exilimconnectnext.service.BonjourService;
import jp.co.dradania.exilimconnectnext.util.DelayedTask;

public class BonjourClient {

	// Callback
	public static final String ACTION_SERVICE_RESOLVED = "jp.co.dradania.exilimconnect.app.BonjourClient.ACTION_SERVICE_RESOLVED";
	public static final String ACTION_SERVICE_LOST = "jp.co.dradania.exilimconnect.app.BonjourClient.ACTION_SERVICE_LOST";
	public static final String EXTRA_SERVICE_INFO = "jp.co.dradania.exilimconnect.app.BonjourClient.EXTRA_SERVICE_INFO";
	public static final String EXTRA_ATTRIBUTE = "jp.co.dradania.exilimconnect.app.BonjourClient.EXTRA_ATTRIBUTE";

	private static final String TAG = BonjourClient.class.getSimpleName();

	private Context mContext = null;
	private BroadcastReceiver mBroadcastReceiver = null;
	private String mServiceType = null;
	/**
	 * The pending delayed loss broadcast, or null when none is waiting; it is shared between the
	 * found and lost branches of the receiver.
	 */
	private DelayedTask mDelayedServiceLostTask = null;
	private boolean mIsStarted = false;

	public BonjourClient(Context context, String serviceType) {
		mContext = context;
		mServiceType = serviceType;
		mBroadcastReceiver = new BonjourReceiver();
	}

	public void start() {
		if (!mIsStarted) {
			Log.d(TAG, "start");

			// action of BonjourService
			IntentFilter filter = new IntentFilter("jp.co.dradania.exilimconnect.service.BonjourService.START_DISCOVERY_FAILE");
			filter.addAction("jp.co.dradania.exilimconnect.service.BonjourService.STOP_DISCOVERY_FAILED");
			filter.addAction("jp.co.dradania.exilimconnect.service.BonjourService.SERVICE_FOUND");
			filter.addAction("jp.co.dradania.exilimconnect.service.BonjourService.SERVICE_LOST");
			filter.addAction("jp.co.dradania.exilimconnect.service.BonjourService.RESOLVE_FAILED");
			filter.addAction("jp.co.dradania.exilimconnect.service.BonjourService.SERVICE_RESOLVED");
			// Registered on mContext, so stop() must unregister from the same context;
			// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
			ContextCompat.registerReceiver(getContext(), mBroadcastReceiver, filter,
					ContextCompat.RECEIVER_NOT_EXPORTED);

			// start Service
			Intent intent = new Intent(getContext().getApplicationContext(), BonjourService.class);
			intent.putExtra("jp.co.dradania.exilimconnect.service.BonjourService.COMMAND", 1);
			intent.putExtra("jp.co.dradania.exilimconnect.service.BonjourService.SERVICE_TYPE", mServiceType);
			getContext().startService(intent);

			mIsStarted = true;

		} else {
			Log.w(TAG, "Already started.");
		}
	}

	public void stop() {
		if (mIsStarted) {
			Log.d(TAG, "stop");

			// stop Service
			Intent intent = new Intent(getContext().getApplicationContext(), BonjourService.class);
			intent.putExtra("jp.co.dradania.exilimconnect.service.BonjourService.COMMAND", 2);
			getContext().startService(intent);

			// Unregistering a receiver that was never registered throws, which the mIsStarted
			// check prevents.
			getContext().unregisterReceiver(mBroadcastReceiver);

			getContext().stopService(
					new Intent(getContext().getApplicationContext(), BonjourService.class));

			mIsStarted = false;

		} else {
			Log.w(TAG, "Already stopped.");
		}
	}

	private Context getContext() {
		return mContext;
	}

	private class BonjourReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// A switch on a String throws NullPointerException if the incoming intent carries no
			// action.
			switch (action) {
			case "jp.co.dradania.exilimconnect.service.BonjourService.START_DISCOVERY_FAILE":
			case "jp.co.dradania.exilimconnect.service.BonjourService.STOP_DISCOVERY_FAILED":
			case "jp.co.dradania.exilimconnect.service.BonjourService.RESOLVE_FAILED":
				// do nothing.
				break;

			case "jp.co.dradania.exilimconnect.service.BonjourService.SERVICE_FOUND":
				// a found service cancels a pending lost notification
				if (mDelayedServiceLostTask != null) {
					mDelayedServiceLostTask.cancelStart();
					mDelayedServiceLostTask = null;
				}
				break;

			case "jp.co.dradania.exilimconnect.service.BonjourService.SERVICE_LOST":

				// The loop body runs exactly once and only serves to scope theServiceInfo.
				do {
					// Final so the anonymous Runnable below can capture it; it may be null if the
					// extra is absent.
					final NsdServiceInfo theServiceInfo =
							intent.getParcelableExtra("jp.co.dradania.exilimconnect.service.BonjourService.SERVICE_INFO");

					// broadcast the loss after a delay, unless the service is found again
					if (mDelayedServiceLostTask != null) {
						// Replacing the pending task means only the latest loss is reported; two
						// losses in quick succession yield one broadcast carrying the second
						// service info, delayed from the second loss.
						mDelayedServiceLostTask.cancelStart();
					}
					mDelayedServiceLostTask = new DelayedTask();
					mDelayedServiceLostTask.start(new Runnable() {
						@Override
						public void run() {
							BonjourClient.this.broadcastWithServiceInfo(
									BonjourClient.ACTION_SERVICE_LOST, theServiceInfo);
						}
					}, 5000);

				} while (false);
				break;

			case "jp.co.dradania.exilimconnect.service.BonjourService.SERVICE_RESOLVED":
				// A resolve is forwarded immediately and leaves any pending loss broadcast
				// running; only SERVICE_FOUND cancels it.
				NsdServiceInfo resolvedServiceInfo =
						intent.getParcelableExtra("jp.co.dradania.exilimconnect.service.BonjourService.SERVICE_INFO");
				broadcastWithServiceInfo(BonjourClient.ACTION_SERVICE_RESOLVED, resolvedServiceInfo);
				break;

			default:
				Log.w(TAG, "Unknown action=" + action);
				break;
			}
		}
	}

	/**
	 * The service info is stored under EXTRA_SERVICE_INFO for both resolved and lost broadcasts.
	 */
	private void broadcastWithServiceInfo(String action, NsdServiceInfo serviceInfo) {
		Intent intent = new Intent(action);
		intent.putExtra(BonjourClient.EXTRA_SERVICE_INFO, serviceInfo);
		sendLocalBroadcast(intent);
	}

	private void sendLocalBroadcast(Intent intent) {
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}
}
