/*
 * Turns camera push announcements into automatic photo transfers. The constructor registers a
 * RemoteApp.NotificationListener. On the listener's callbacks, the manager connects to discovered
 * cameras while the main activity is off, opens ReceivePhotoActivity for non-auto pushes, or
 * starts a PhotoReceiverViaService for "auto" pushes. That receiver launches
 * BackgroundTransferService and follows the transfer through broadcast phases 1 to 6. At phase 6
 * it disconnects, unregisters itself, posts a notification and records history. start() acquires a
 * wake lock and switches Wi-Fi to the camera's access point. The manager counts as active only
 * while its listener is still registered.
 */
package jp.co.dradania.exilimconnect.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.camera.ImageDownloader;
import jp.co.dradania.exilimconnect.service.BackgroundTransferService;
import jp.co.dradania.exilimconnect.ui.ReceivePhotoActivity;

public class BackgroundTransferManager {
	
	public BackgroundTransferManager(RemoteApp inApplicationContext) {
		mApplicationContext = inApplicationContext;
		
		// The listener is created and registered in the constructor, so callbacks can arrive as
		// soon as construction finishes.
		mNotificationListener = new RemoteApp.NotificationListener() {

			@Override
			public void onNetworkConnected() {
				Log.d(TAG, "onNetworkConnected()");
				
				// Do nothing.
			}

			@Override
			public void onNetworkDisconnected() {
				Log.d(TAG, "onNetworkDisconnected()");
				
				// Do nothing.
			}

			@Override
			public void onServiceFound(
					String inType, String inHost, int inPort, HashMap<String, String> inInfo) {
				Log.d(TAG, "Service found: \"" + inType + "\" (" + inHost + ":" + inPort + ")");
				
				// While the main activity is showing, a found service is ignored here and no
				// connection attempt is made.
				if (mApplicationContext.getIsMainActivityOn()) {
					// 再接続を行わない
					
				} else {
					connectToCamera(inType, inHost, inPort, inInfo);
				}
			}

			@Override
			public boolean onStartPush(List<String> inImages, boolean inIsBackgroundTransfer) {
				Log.i(TAG, "startPush comes. isBackgroundTransfer=" + inIsBackgroundTransfer);
				
				boolean theResult;
				String theConnectedType = mApplicationContext.getCameraConnectionManager().getConnectedType();
				
				// Only a connection of type "auto" starts a background transfer; the returned flag
				// tells the caller whether the push was taken.
				if (!theConnectedType.equals("auto")) {
					theResult = false;
				} else {
					// 自動転送を開始
					startTransfer(theConnectedType);
					
					theResult = true;
				}
				
				// コールバックをクリア
				final Timer theTimer = new Timer();
				// The listener removes itself 250 ms later rather than from inside its own
				// callback. After that isActive() returns false and no further services are acted
				// on.
				theTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (null != mNotificationListener) {
							mApplicationContext.removeNotificationListener(mNotificationListener);
							mNotificationListener = null;
						}
						// Cancelling the Timer inside its own task ends the one-shot timer thread.
						theTimer.cancel();
					}
				}, 250);
				
				return theResult;
			}

			@Override
			public void onTerminate() {
				mApplicationContext.getCameraConnectionManager().disconnectFromCamera();
			}

			@Override
			public void onTryConnected(String inMode, String inType) {
				Log.i(TAG, "connected. mode=" + inMode + ", type=" + inType);
				
				// A non-auto push hands off to the receive screen. Auto pushes are handled in
				// onStartPush instead.
				if (inMode.equals("push") && !inType.equals("auto")) {
					Intent theIntent = new Intent(mApplicationContext, ReceivePhotoActivity.class);
					
					if (theIntent != null) {
						theIntent.putExtra("type", inType);
						// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
						// the application context rather than from an activity.
						theIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mApplicationContext.startActivity(theIntent);
					}
				}
			}

			@Override
			public void onTryBusy(String inNameOther) {
				Log.i(TAG, "Camera is busy: \"" + inNameOther + "\"");
				
				// Do nothing.
			}

			@Override
			public void onTryAppMode(String inAppMode) {
				Log.i(TAG, "app_mode is still \"" + inAppMode + "\"");
				
				// Do nothing.
			}
		};
		
		mApplicationContext.addNotificationListener(mNotificationListener);
	}
	
	public void start() {
		Log.i(TAG, "start");
		
        // The wake lock is acquired before either branch, so it is taken even when the early
        // return happens.
        mApplicationContext.getWakeLockManager().acquire();
		String theCurrentSSID = mApplicationContext.getConnectedWifiSSID();
		String theConnectingSSID = mApplicationContext.getSSIDString();
		
		// If the phone is already on the target SSID, nothing is switched.
		if ((null != theCurrentSSID) && theCurrentSSID.equals(theConnectingSSID)) {
			Log.d(TAG, "Already in \"" + theCurrentSSID + "\", return.");
		} else if (!mApplicationContext.getCameraConnectionManager().isConnected()) {
			// Discovery is stopped before the access point switch, and the switch itself runs 250
			// ms later on a one-shot Timer thread.
			mApplicationContext.getCameraServiceDiscoverer().stop(false);
			
			final Timer theTimer = new Timer();
			theTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mApplicationContext.switchToCameraAp();
					if (mApplicationContext.getIsMainActivityOn()) {
					}
					theTimer.cancel();
				}
			}, 250);
		}
	}
	
	public void stop() {
		Log.i(TAG, "stop");
		
		// Safe to call twice, because the null check and reset make a second call a no-op.
		if (null != mNotificationListener) {
			mApplicationContext.removeNotificationListener(mNotificationListener);
			mNotificationListener = null;
		}
	}
	
	public boolean isActive() {
		return null != mNotificationListener;
	}
	
	private void connectToCamera(String inType, String inHost, int inPort, HashMap<String, String> inInfo) {
		// Skips the attempt if a camera connection already exists, so repeated service
		// announcements do not start duplicate connections.
		if (!mApplicationContext.getCameraConnectionManager().isConnected()) {
			Log.i(TAG, "CameraConnectionTryStart to " + inType);
			mApplicationContext.CameraConnectionTryStart(inType, inHost, inPort, inInfo);
		}
	}
	
	private void startTransfer(String inConnectedType) {
		// Each transfer gets a new receiver, and the field is overwritten. The previous receiver's
		// broadcast registration is not touched here.
		mPhotoReceiver = new PhotoReceiverViaService(mApplicationContext);
		mPhotoReceiver.start(inConnectedType);
	}

	/**
	 * Follows one BackgroundTransferService run. The constructor registers for the service's
	 * broadcasts, and phase_end unregisters again. One instance therefore serves one transfer.
	 */
	private static class PhotoReceiverViaService {
		
		private static final String TAG = PhotoReceiverViaService.class.getSimpleName();
		
		public PhotoReceiverViaService(RemoteApp inApplicationContext) {
			mApplicationContext = inApplicationContext;
			mBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context inContext, Intent inIntent ) {
					String theAction = inIntent.getAction();
					
					if (theAction.equals("ACTION_STATUS")) {
						ImageDownloader.Image theImage;
						int theCount;
						int theProgress;
						int theProgressMax;
						int theNumImages;
						int theResult;
						int theNumImagesWasSucceeded;
						
						// Phases reported by BackgroundTransferService
						switch (inIntent.getIntExtra("EXTRA_PHASE", 0)) {
						// Phases: 1 adds an image to the queue, 2 starts the batch with its image
						// count, 3 starts a file, 4 reports progress, 5 ends a file, and 6 ends
						// the batch. Any other value, including the 0 default for a missing extra,
						// is ignored.
						case 1:
							theImage = inIntent.getParcelableExtra("EXTRA_IMAGE");
							phase_add(theImage);
							break;
							
						case 2:
							theNumImages = inIntent.getIntExtra("EXTRA_NUMIMAGES", 0);
							phase_start(theNumImages);
							break;
							
						case 3:
							theImage = inIntent.getParcelableExtra("EXTRA_IMAGE");
							theCount = inIntent.getIntExtra("EXTRA_COUNT", 0);
							phase_file_start(theImage, theCount);
							break;
							
						case 4:
							theProgress = inIntent.getIntExtra("EXTRA_PROGRESS", 0);
							theProgressMax = inIntent.getIntExtra("EXTRA_PROGRESS_MAX", 0);
							phase_update(theProgress, theProgressMax);
							break;
							
						case 5:
							theImage = inIntent.getParcelableExtra("EXTRA_IMAGE");
							phase_file_end(theImage);
							break;
							
						case 6:
							theResult = inIntent.getIntExtra("EXTRA_RESULT", 0);
							theNumImagesWasSucceeded = inIntent.getIntExtra("EXTRA_NUM_IMAGES_WAS_SUCCEEDED", 0);
							phase_end(theResult, theNumImagesWasSucceeded);
							break;
						}
						
					} else if (theAction.equals("ACTION_MESSAGE")) {
						String theMessage = inIntent.getStringExtra("EXTRA_MESSAGE");
						Log.i(TAG, "From BackgroundTransferService: \"" + theMessage + "\"");
						
					}
				}
			};
			
			IntentFilter theFilter = new IntentFilter("ACTION_STATUS");
			theFilter.addAction("ACTION_MESSAGE");
			// From API 33 (TIRAMISU) on, a dynamically registered receiver must declare whether it
			// is exported. RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				mApplicationContext.registerReceiver(mBroadcastReceiver, theFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mApplicationContext.registerReceiver(mBroadcastReceiver, theFilter);
			}
		}
		
		public void start(String inConnectedType) {
			// The auto-transfer flag is raised before the service starts and is cleared again in
			// phase_end.
			mApplicationContext.setIsAutoTransferOn(true);
			BackgroundTransferService.startServiceFromContextWrapper(mApplicationContext, inConnectedType);
		}
		
		/* Methods */

		private void phase_add(ImageDownloader.Image inImage) {
			Log.i(TAG, "ADD: image=" + inImage);
		}

		private void phase_start(int inNumImages) {
			Log.i(TAG, "START: numImages=" + inNumImages);
		}

		private void phase_file_start(ImageDownloader.Image inImage, int inCount) {
			Log.i(TAG, "FILE_START: image=" + inImage + ", count=" + inCount);
		}

		private void phase_update(int inProgress, int inProgressMax) {
			// Do nothing.
		}

		private void phase_file_end(ImageDownloader.Image inImage) {
			Log.i(TAG, "FILE_END: image=" + inImage);
			// One geo-tagged file is enough to set the flag for the whole batch, and it is never
			// reset within this instance.
			if (inImage.isGeoTagSaved()) {
				mIsExistsFilesIsGeoTagSaved = true;
			}
		}

		private void phase_end(int inResult, int inNumImagesWasSucceeded) {
			Log.i(TAG, "END: Result=" + inResult + ", NumImagesWasSucceeded=" + inNumImagesWasSucceeded);
			// The steps run in order: clear the flag, disconnect, then unregister the receiver.
			// Any broadcast arriving later is not delivered to this instance.
			mApplicationContext.setIsAutoTransferOn(false);

			// 通信を切断する
			mApplicationContext.getCameraConnectionManager().disconnectFromCamera();
			
			// コールバックを削除
			mApplicationContext.unregisterReceiver(mBroadcastReceiver);
			
			// 保存した写真があれば通知
			if (0 < inNumImagesWasSucceeded) {
				// The notification is posted only when at least one image succeeded. For 3
				// successes with one geo-tagged file, the message is fmt_image_push_complete
				// formatted with 3, followed by " (" + with_geo_tag + ")". The history entry is
				// added even when the count is 0.
				String theTitle = mApplicationContext.getString(R.string.change_auto_transfer_mode);
				String theMessage = String.format(mApplicationContext.getString(R.string.fmt_image_push_complete), inNumImagesWasSucceeded);
				if (mIsExistsFilesIsGeoTagSaved) {
					theMessage += " (" + mApplicationContext.getString(R.string.with_geo_tag) + ")";
				}
				postNotification(theTitle, theMessage);
			}
			
			// 履歴
			mApplicationContext.getOperationHistoryMgr().addReceiveImageOperationHistory("AutoReceive", inNumImagesWasSucceeded);
		}
		
		private void postNotification(String inTitle, String inText) {
			mApplicationContext.postNotification(inTitle, inText);
		}

		/* Fields */

		private RemoteApp mApplicationContext;
		private BroadcastReceiver mBroadcastReceiver;
		/**
		 * Starts false, and phase_file_end sets it when any received image reports a saved geo
		 * tag.
		 */
		private boolean mIsExistsFilesIsGeoTagSaved;
		
	}

	private static final boolean START_RECEIVE_PHOTO_ACTIVITY = true;

	private static final String TAG = BackgroundTransferManager.class.getSimpleName();
	
	/**
	 * Holds only the most recent receiver started by startTransfer.
	 */
	private PhotoReceiverViaService mPhotoReceiver;

	private RemoteApp mApplicationContext;
	private RemoteApp.NotificationListener mNotificationListener;

}
