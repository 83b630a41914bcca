/*
 * Runs the remote-shooting screen for a connected camera. It shows the live preview and sends
 * zoom, focus, record-mode, flash, self-timer and shutter commands through CameraService, and it
 * can copy the camera's latest file to the phone. Each on-screen control is an inner helper class
 * built in onCreate. The helpers share the activity's mCamSetting and mCamStatus objects and call
 * each other through activity fields, with Shutter.update as the hub that recomputes which
 * controls are enabled. Camera commands run on Threads handed to Util.startAndjoin, and view
 * changes are posted back with runOnUiThread. CamSettingScanner runs once per resume and
 * CamStatusScanner polls status every second, while CameraActivity notification callbacks report
 * when the shutter or a movie recording starts and stops.
 */
package jp.co.dradania.exilimconnect.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.app.AppPreferences;
import jp.co.dradania.exilimconnect.camera.CameraConnectionManager;
import jp.co.dradania.exilimconnect.camera.CameraService;
import jp.co.dradania.exilimconnect.camera.ImageDownloader;
import jp.co.dradania.exilimconnect.camera.liveview.LiveViewManager;
import jp.co.dradania.exilimconnect.util.Util;

/**
 * Also handles clicks on the Remote, Look In and full-screen buttons through onClick. Subclasses
 * can override the protected hooks isFullScreenMode, getLayoutResID, onClickFullScreenButton and
 * onLiveviewFrameAspectRatioChanged to change the layout and behaviour without touching the
 * helpers.
 */
public class LiveViewActivity extends CameraActivity implements View.OnClickListener {
	
//Classes
//================================================================================
	/** GetRecent */
	private class GetRecent{
		/**
		 * GetRecent owns the get-recent button and an overlay (hider view, thumbnail, message text
		 * and progress bar) that covers the live view while the latest image is copied or while
		 * the camera reports a wait message. It also shows or hides the GPS label next to the
		 * button.
		 */
		private Context mContext = LiveViewActivity.this;
		private View		mGetRecentButton;
		private GetRecentThumbnailView	mThumbnailView;
		private TextView	mMessageView;
		private TextView	mGpsLabel;
		private ProgressBar	mProgressBar;
		
		/**
		 * Two independent disable reasons: one set by RecentGetter while it runs and one set by
		 * Shutter.update. update enables the button only when both are clear, so each caller can
		 * toggle its own flag without undoing the other's.
		 */
		private boolean		mDisabledByRecentGetter;
		private boolean		mDisabledByShutter;
		/**
		 * mIsWaitMessage records that a wait message is currently covering the live view.
		 * mIsWaitMessageisForced marks a message set with isForced; such a message can be removed
		 * only by a later forced clear, never by the non-forced clears that status polling sends.
		 */
		private boolean		mIsWaitMessage;
		private boolean		mIsWaitMessageisForced;
		
	/**
	** コンストラクタ
	**/
		public GetRecent() {
	//Variables
			mGetRecentButton	= (View)      findViewById(R.id.getRecentButton);
			mThumbnailView		= (GetRecentThumbnailView)findViewById(R.id.thumbnailView);
			mMessageView		= (TextView)  findViewById(R.id.messageView);
			mGpsLabel			= (TextView)  findViewById(R.id.gpsLabel);
			mProgressBar		= (ProgressBar)findViewById(R.id.progressBar);
	//Process
			mGetRecentButton.setEnabled(false);
			mGetRecentButton.setOnClickListener(new View.OnClickListener() {
		// ============================================================================	
				@Override
				public void onClick(View v) {
					// Clears the static cancel flag that onBackPressed and the network callbacks
					// set. Without this, a flag left over from an earlier copy would make
					// PresentationHandler.isCanceled report true and stop the new download at
					// once.
					mIsDownloadCancel = false;
					// The flag passed here picks the path: true saves without the confirmation
					// dialog (auto-copy after shutter), false asks the user first.
					new RecentGetter(LiveViewActivity.this).start(mIsNeedAutoSendRecentImage);
				}
		// ============================================================================	
			});
			// The thumbnail view receives the same progress bar that setProgress drives.
			mThumbnailView.mProgressBar = mProgressBar;
			// The overlay starts hidden so the live view is visible, and the GPS label stays GONE
			// until update finds a valid location.
			setImageViewVisibility(View.INVISIBLE);
			mGpsLabel.setVisibility(View.GONE);
		}
		
		/**
		 * Called by RecentGetter.setOthersEnabled, with false when a copy starts and true when it
		 * ends.
		 */
		public void setEnabledByRecentGetter(boolean inEnabled){
			mDisabledByRecentGetter = !inEnabled;
			update();
		}
		
		/**
		 * Called from Shutter.update with a combined condition: the still/movie switch is not
		 * locked by the shutter, mOtherDisabled is clear and no wait message is shown.
		 */
		public void setEnabledByShutter(boolean inEnabled){
			mDisabledByShutter = !inEnabled;
			update();
		}
		
		public boolean isEnabledForGetRecentButton(){
			return mGetRecentButton.isEnabled();
		}
		
		/**
		 * Only live-view type 2 changes anything here, and it sets the button to GONE.
		 * reflectsCamSettingToUI calls this only in the golf app.
		 */
		public void setVisibilityWithCamSetting(final int inLiveviewType) {
			runOnUiThread(new Runnable() {
		// ============================================================================	
				@Override
				public void run() {
			//	Movie Preview ボタン非表示
					if ( inLiveviewType == 2 ) {
						mGetRecentButton.setVisibility(View.GONE);
					}
				}
		// ============================================================================	
			});
		}
		
		public void update() {
			runOnUiThread(new Runnable() {
		// ============================================================================	
				@Override
				public void run() {
					// Status gate: the button can be enabled only when mContDone is false and
					// mWaitMsg is 0, and then only if the camera reports both mLatestThumb and
					// mLatestImage. For example, while the camera shows wait message 1 the gate
					// stays false whatever the image flags are.
					boolean	isEnabledWithStatus = false;
					if (!mCamStatus.mContDone && mCamStatus.mWaitMsg == 0) {
						isEnabledWithStatus = (mCamStatus.mLatestThumb && mCamStatus.mLatestImage);
					}
					// In the golf app, outside golf photographing mode (rec mode 9), the button is
					// also disabled if the last shutter recorded a movie.
					if (mApplicationContext.isGolfApp() && !isGolfPhotographingMode()) {
						isEnabledWithStatus = (isEnabledWithStatus && !mShutter.lastShutterIsMovie());
					}
					
					// All three conditions must hold. For example, during a copy
					// mDisabledByRecentGetter is true, so the button stays disabled even if status
					// and shutter both allow it.
					mGetRecentButton.setEnabled(!mDisabledByRecentGetter && !mDisabledByShutter && isEnabledWithStatus);
					// The button is hidden when auto-copy after shutter is on, because copying
					// then starts by itself, and in full-screen mode. It is also evaluated on
					// every status poll.
					mGetRecentButton.setVisibility(!AppPreferences.getAutoCopyAfterShutter(mContext) && !isFullScreenMode()? View.VISIBLE : View.GONE);
					boolean isGeotagEmbed = AppPreferences.getEmbedGeoTag(mContext);
					// The GPS label shows only when the embed-geotag preference is on, the
					// location updater currently has a valid fix, and the screen is not in
					// full-screen mode.
					boolean isShowGpsLabel = isGeotagEmbed &&
											 mApplicationContext.getLocationUpdater().isLocationValid() &&
											 !isFullScreenMode();
					mGpsLabel.setVisibility(isShowGpsLabel? View.VISIBLE: View.GONE);
					
					// Auto-copy path: _start sets mIsNeedAutoSendRecentImage after a plain still
					// shot. The first status update that enables the button schedules a simulated
					// click 250 ms later on the UI thread, because this runnable already runs on
					// the UI thread's looper.
					if(mGetRecentButton.isEnabled() && mIsNeedAutoSendRecentImage == true){
						Handler theHandler = new Handler();
						theHandler.postDelayed(new Runnable() {
					//============================================================================	
							@Override
							public void run() {
								// The click is skipped while an image download handler is
								// registered, so repeated status polls during a copy do not start
								// a second RecentGetter.
								if(mApplicationContext.getImageDownloadHandler()==null)
									mGetRecentButton.performClick();
							}
					//============================================================================	
						}, 250);					
					}
				}
		// ============================================================================	
			});
		}
		
		/**
		 * Covers the live view with the overlay and the thumbnail; a null thumbnail gives an empty
		 * overlay, which emulateBlackout uses. mRecentCopyCancel = true makes
		 * onOptionsItemSelected refuse Up while the menu is disabled. setImageViewVisibility shows
		 * all four views, so the message and progress bar are hidden again right after, until
		 * setProgress shows them.
		 */
		public void enableGetRecentView(Bitmap inThumbnail) {
			mLiveView.setVisibility(View.INVISIBLE);
			//========================
			mRecentCopyCancel = true;
			//========================
			mThumbnailView.setImageBitmap(inThumbnail);
			mMessageView.setText(String.format(getString(R.string.fmt_recent_image_copying), getString(R.string.recent_image)));
			setImageViewVisibility(View.VISIBLE);
			mMessageView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Restores the live view after inDelay milliseconds using a one-shot Timer. The task
		 * cancels its own Timer so the timer thread ends, and it posts the view change to the UI
		 * thread. emulateBlackout passes 150 ms and RecentGetter's resume action passes 500 ms.
		 */
		public void disableGetRecentView(int inDelay) {
			final Timer theTimer = new Timer();
			theTimer.schedule(new TimerTask() {
		// ============================================================================	
				@Override
				public void run() {
					theTimer.cancel();
					runOnUiThread(new Runnable() {
		// ============================================================================	
						@Override
						public void run() {
							setImageViewVisibility(View.INVISIBLE);
							mLiveView.setVisibility(View.VISIBLE);
						}
		// ============================================================================	
					});
				}
		// ============================================================================	
			},
				inDelay
			);
		}
		
		/**
		 * A null image means the download size is not known yet, so the bar becomes indeterminate.
		 * Otherwise the bar shows the image's progress against mProgressMax, and a result of -1
		 * forces it full. For example, max 100, progress 73 and result -1 draw 100.
		 */
		public void setProgress(ImageDownloader.Image inImage) {
			mProgressBar.setVisibility(View.VISIBLE);
			mMessageView.setVisibility(View.VISIBLE);
			if (inImage == null)
				mProgressBar.setIndeterminate(true);
			else {
				mProgressBar.setIndeterminate(false);
				mProgressBar.setMax(inImage.mProgressMax);
				int	theProgress = inImage.getProgress();
				if (inImage.getResult() == -1)
					theProgress = inImage.mProgressMax;
				mProgressBar.setProgress(theProgress);
			}
		}
		
		/**
		 * Ends the copy display and shows the outcome in an alert. inOnDismissAction is run when
		 * the alert closes; RecentGetter passes the runnable that re-enables the other controls.
		 */
		public void showCompletionAlert(int inResult, final Runnable inOnDismissAction) {
			mProgressBar.setVisibility(View.INVISIBLE);
			mMessageView.setVisibility(View.INVISIBLE);
			//========================
			mRecentCopyCancel = false;
			//========================
			String	theMessage;
			// Result codes -5, -4, -2 and -1 each have their own string resource, with -1
			// selecting last_image_saved. Any other value, including 0, falls to the generic
			// fail_to_save_last_image text.
			switch (inResult) {
			case -5:
				theMessage = getString(R.string.fail_to_access_sd_card); break;
			case -4:
				theMessage = getString(R.string.disk_full); break;
			case -2:
				theMessage = getString(R.string.cancel_to_save_last_image); break;
			case -1:
				theMessage = getString(R.string.last_image_saved); break;
			default:
				theMessage = getString(R.string.fail_to_save_last_image); break;
			}
			// show() returns the dialog after it is already on screen, so the dismiss listener is
			// attached afterwards; it still fires because the dialog can only be dismissed by the
			// user later.
			Dialog	theDialog = new AlertDialog.Builder(mContext)
				.setMessage(theMessage)
				.setNeutralButton(R.string.ok, null)
				.show();
			theDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		// ============================================================================	
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Undoes the two flags set below. If the network dropped while the alert was
					// open (mTerminated), the activity finishes only now, after the user has seen
					// the result.
					mPreventFinishOnPause = false;
					mIgnoreNetworkDisconnected = false;
					if (inOnDismissAction != null)
						inOnDismissAction.run();
					if (mTerminated) finish();
				}
		// ============================================================================	
			});
			// While the alert is open, the inherited flags stop onPause from finishing the
			// activity and make network-disconnect notifications be ignored, so the result is not
			// lost.
			mPreventFinishOnPause = true;
			mIgnoreNetworkDisconnected = true;
		}
		
		/**
		 * A non-null message hides the live view and shows the text; null clears it and brings the
		 * live view back. A forced message can be cleared only by a forced null. For example,
		 * after the forced recording text from startOrStopLiveIfNeed, the non-forced null from
		 * status polling changes nothing, and only the forced null on restart clears it.
		 */
		public void setWaitMessage(final String inMessage, final boolean isForced) {
			runOnUiThread(new Runnable() {
		// ============================================================================	
				@Override
				public void run() {
					if (inMessage != null) {
						mLiveView.setVisibility(View.INVISIBLE);
						mMessageView.setText(inMessage);
						mMessageView.setVisibility(View.VISIBLE);
						mIsWaitMessage = true;
						if (isForced) mIsWaitMessageisForced = true;
					} else if (isForced || !mIsWaitMessageisForced) {
						// The text is cleared only if a wait message was shown, but the live view
						// is made visible in every accepted clearing call, including ones that
						// arrive when no message was set.
						if (mIsWaitMessage) {
							mMessageView.setText("");
							mMessageView.setVisibility(View.INVISIBLE);
						}
						mLiveView.setVisibility(View.VISIBLE);
						mIsWaitMessage = false;
						if (isForced) mIsWaitMessageisForced = false;
					}
				}
		// ============================================================================	
			});
		}
		/**
		 * mLiveViewHider is an activity field assigned in onCreate before GetRecent is
		 * constructed; the constructor depends on that order because it calls this method.
		 */
		private void setImageViewVisibility(int inVisibility) {
			mLiveViewHider.setVisibility(inVisibility);
			mThumbnailView.setVisibility(inVisibility);
			mMessageView.setVisibility(inVisibility);
			mProgressBar.setVisibility(inVisibility);
		}
	}
	
	/** ZoomButtons */
	private class ZoomButtons {
		/**
		 * Press-and-hold zoom. Each button's touch listener sends its direction when pressed and
		 * direction 0 when released, and setEnabled follows the enabled state computed by
		 * Shutter.update.
		 */
		private ImageButton	mWButton;
		private ImageButton	mTButton;
		private TextView	mWFastButton;
		private TextView	mTFastButton;
		
	/**
	** コンストラクタ
	**/
		public ZoomButtons() {
	//Variables
			mWButton		= (ImageButton)findViewById(R.id.w_button);
			// -1 zooms wide and 1 zooms tele; the value goes unchanged to CameraService.zoom.
			mWButton.setOnTouchListener(new ZoomButtonOnTouchListener(-1));	// wide
			
			mTButton		= (ImageButton)findViewById(R.id.t_button);
			mTButton.setOnTouchListener(new ZoomButtonOnTouchListener(1));	// tele
			
	//Process
	//	Fast Button
			if (isCameraSeriesTR()) {
				if (mWFastButton != null) mWFastButton.setVisibility(View.GONE);
				if (mTFastButton != null) mTFastButton.setVisibility(View.GONE);
			}
			
		}
		
		/**
		 * Called from reflectsCamSettingToUI with the zoom mode of the currently selected still or
		 * movie settings. Zoom mode 2 hides the W and T buttons; other modes leave their
		 * visibility as it is.
		 */
		public void setVisibleForZoomButtons(final int inZoomMode) {
			final boolean	isVisible = (inZoomMode==1);
			runOnUiThread(new Runnable() {
		// ============================================================================	
				@Override
				public void run() {
					if (mWFastButton != null) mWFastButton.setVisibility(isVisible? View.VISIBLE: View.GONE);
					if (mTFastButton != null) mTFastButton.setVisibility(isVisible? View.VISIBLE: View.GONE);
					// Nothing here makes hidden W and T buttons visible again, so once mode 2 has
					// hidden them they stay hidden for the rest of this activity instance.
					if (inZoomMode == 2){
						if (mWButton != null) mWButton.setVisibility(View.GONE);
						if (mTButton != null) mTButton.setVisibility(View.GONE);
					}
				}
		// ============================================================================	
			});
		}
		
		public void setEnabled(boolean enable) {
			if (mWFastButton != null) mWFastButton.setEnabled(enable);
			mWButton.setEnabled(enable);
			mTButton.setEnabled(enable);
			if (mTFastButton != null) mTFastButton.setEnabled(enable);
		}
		
	/**
	**	細い矢印を得る
	**
	**	in	inSize		矢印サイズ  
	**	in	inLeft		左向き?  
	**	ret Drawable
	***/
		private Drawable getArrow(float inSize, boolean inLeft) {
	//Variables
			final float	kLineWidth
				= Util.dipToPix(4, LiveViewActivity.this);
			
			final float
				kScale = 0.8f;
			
			float	theArrowW = inSize * kScale;
			float	theArrowH = inSize;
			
			float	thePadding = kLineWidth / 2f;
						
			int		theImageW = (int)(theArrowW + thePadding * 2);
			int		theImageH = (int)(theArrowH + thePadding * 2);
			
		
			Bitmap	theBitmap = Bitmap.createBitmap(theImageW, theImageH, Bitmap.Config.ARGB_8888);
			Canvas	theCanvas = new Canvas(theBitmap);
			theCanvas.drawARGB(0, 0, 0, 0);
			
			Paint	thePaint = new Paint();
			thePaint.setAntiAlias(true);
			thePaint.setARGB(255, 255, 255, 255);
			thePaint.setStrokeWidth(kLineWidth);
			thePaint.setStrokeCap(Paint.Cap.ROUND);
			thePaint.setStrokeJoin(Paint.Join.ROUND);

			float	theCy = (theArrowH * 0.5f) + thePadding;
			float	theX1 = thePadding;
			float	theX2 = thePadding + theArrowW;
			float	theY1 = thePadding;
			float	theY2 = thePadding + theArrowH;
				
			if (inLeft) {
				theCanvas.drawLine(theX2, theY1, theX1, theCy, thePaint);
				theCanvas.drawLine(theX1, theCy, theX2, theY2, thePaint);
			} else {
				theCanvas.drawLine(theX1, theY1, theX2, theCy, thePaint);
				theCanvas.drawLine(theX2, theCy, theX1, theY2, thePaint);
			}

			return new BitmapDrawable(theBitmap);
		}
		
	/**
	**	二重の細い矢印を得る
	**
	**	in	inSize		矢印サイズ  
	**	in	inLeft		左向き?  
	**	ret Drawable
	***/
		private Drawable getArrowForFast(float inSize, boolean inLeft) {
	//Variables
			final float	kLineWidth
				= Util.dipToPix(4, LiveViewActivity.this);
			
			final float
				kScale = 0.8f;
			
			float	theArrowW = inSize * kScale;
			float	theArrowH = inSize;
			
			float	thePadding = kLineWidth / 2f;
						
			int		theImageW = (int)(inSize * 2 + thePadding * 2);
			int		theImageH = (int)(theArrowH + thePadding * 2);
			
		
			Bitmap	theBitmap = Bitmap.createBitmap(theImageW, theImageH, Bitmap.Config.ARGB_8888);
			Canvas	theCanvas = new Canvas(theBitmap);
			theCanvas.drawARGB(0, 0, 0, 0);
			
			Paint	thePaint = new Paint();
			thePaint.setAntiAlias(true);
			thePaint.setARGB(255, 255, 255, 255);
			thePaint.setStrokeWidth(kLineWidth);
			thePaint.setStrokeCap(Paint.Cap.ROUND);
			thePaint.setStrokeJoin(Paint.Join.ROUND);

			float	theCy  = (theArrowH * 0.5f) + thePadding;
			float	theX1  = thePadding;
			float	theX2  = theX1+theArrowW;
			float	theW   = inSize;
			float	theY1  = thePadding;
			float	theY2  = thePadding + theArrowH;
				
			if (inLeft) {
				theX1 += inSize*0.2f;
				theX2 += inSize*0.2f;
				theCanvas.drawLine(theX2, theY1, theX1, theCy, thePaint);
				theCanvas.drawLine(theX1, theCy, theX2, theY2, thePaint);
				theX1 += theW;
				theX2 += theW;
				theCanvas.drawLine(theX2, theY1, theX1, theCy, thePaint);
				theCanvas.drawLine(theX1, theCy, theX2, theY2, thePaint);
			} else {
				theCanvas.drawLine(theX1, theY1, theX2, theCy, thePaint);
				theCanvas.drawLine(theX2, theCy, theX1, theY2, thePaint);
				theX1 += theW;
				theX2 += theW;
				theCanvas.drawLine(theX1, theY1, theX2, theCy, thePaint);
				theCanvas.drawLine(theX2, theCy, theX1, theY2, thePaint);
			}

			return new BitmapDrawable(theBitmap);
		}
		
	// ============================================================================	
		
		private class ZoomButtonOnTouchListener implements View.OnTouchListener {
			/**
			 * Direction 0 is the stop command sent to CameraService.zoom.
			 */
			private static final int	kNoDirection = 0;
			private int		mSpeed;
			/**
			 * mUpped ensures only one stop command per press, because ACTION_UP, ACTION_CANCEL and
			 * every ACTION_MOVE outside the button can each call onUp.
			 */
			private boolean	mUpped;
			
			public ZoomButtonOnTouchListener(int inSpeed) {
				mSpeed = inSpeed;
			}
			
			protected void onDown() {
				zoom(mSpeed);
				mUpped = false;
			}
			
			protected void onUp() {
				if (!mUpped) {
					zoom(kNoDirection);
					mUpped = true;
				}
			}
			
		// OnTouch Listener
		// ----------------------------------------------------------------------------
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					onDown();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					onUp();
					break;
				case MotionEvent.ACTION_MOVE:
					// A drag that leaves the button's bounds stops zooming even though the finger
					// is still down. For example, on a 100 x 100 button a move to x = 120 sends 0
					// once, and later moves send nothing because mUpped is already true.
					Rect frame = new Rect(0, 0, v.getWidth(), v.getHeight());
					if (!frame.contains((int)event.getX(), (int)event.getY()))
						onUp();
					break;
				default:
					break;
				}
				// Returning false leaves the event unconsumed, so the button's own handling, such
				// as its pressed state, still runs.
				return false;
			}
		// ----------------------------------------------------------------------------
			private void zoom(final int inZoom) {
				// The command runs on a new Thread handed to Util.startAndjoin. A missing camera
				// service skips it without any message, and a non-zero result is reported through
				// onError with the command name "zoom".
				Util.startAndjoin(new Thread(){
		// ============================================================================	
					@Override
					public void run() {
						CameraService	theCameraService = mApplicationContext.getCameraService();
						if (theCameraService != null) {
							int	theResult = theCameraService.zoom(inZoom);
							if (theResult != 0)
								onError("zoom", theResult);
						}
					}
			// ============================================================================	
				});
			}
			
		}
	}
	
	/** PhotoModeSwitch */
	private class PhotoModeSwitch implements View.OnClickListener{
		/**
		 * Shows the record mode on a button and lets the user pick it from a popup ModeSelector;
		 * choosing interval shot opens a second popup for the interval modes. On TR cameras the
		 * button becomes a fixed, disabled icon and neither selector is created.
		 */
		private ImageButton	mButton;
		private ModeSelector	mModeSelector;
		private ModeSelector	mIntervalModeSelector;
		/**
		 * The record-mode code last shown, read by getRecMode for Shutter and the settings screen.
		 * It starts at 0 and is updated in setViewValue.
		 */
		private int		mRecMode;
		
	/**
	** コンストラクタ
	**/
		public PhotoModeSwitch() {
	//Variables
			mRecMode = 0;
			mButton = (ImageButton)findViewById(R.id.photoModeButton);
			
	//Process
			if (isCameraSeriesTR())
				configureAsStaticIcon();
			else {
				mButton.setOnClickListener(this);
				setupModeSelector();
				setupIntervalModeSelector();
			}
		}
	// ============================================================================	
		@Override
		public void onClick(View v) {
			if (v == mButton) {
				mModeSelector.show(findViewById(R.id.settingBarInner), mButton);
			}
		}
	// ============================================================================	
		public void adjustToConfiguration(Configuration inConfig) {
			// Landscape makes the button INVISIBLE, so it keeps its layout space, and portrait
			// makes it VISIBLE. Other orientations, a null configuration and TR cameras leave it
			// unchanged.
			if (inConfig != null)
				if (!isCameraSeriesTR()) {
					if (inConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
						mButton.setVisibility(View.INVISIBLE);
					} else if (inConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
						mButton.setVisibility(View.VISIBLE);
					}
				}
		}
		/**
		 * The interval selector is not touched here; it is only reachable through the main
		 * selector.
		 */
		public void setEnabled(boolean enable) {
			mButton.setEnabled(enable);
			if (mModeSelector != null) mModeSelector.setEnabled(enable);
		}
		
		public boolean isShown() {
			return mModeSelector != null ? mModeSelector.isShown() : false;
		}
		
		public void cancelSelect() {
			if (mModeSelector != null) mModeSelector.dismiss();
			if (mIntervalModeSelector != null) mIntervalModeSelector.dismiss();
		}
		
		/**
		 * Sends the mode to the camera; only if the camera accepts it are the display and stored
		 * values updated.
		 */
		public void setValue(int inRecMode) {
			sendCommand(inRecMode, true);
		}
		
	/**
	** 値を設定
	** 
	** @param inRecMode		RecMode値
	*/
		public void setViewValue(final int inRecMode) {
			// mRecMode changes immediately on the calling thread, which may be a worker; the icon
			// and the selector highlights follow later on the UI thread.
			mRecMode = inRecMode;
			LiveViewActivity.this.runOnUiThread(new Runnable(){
		// ============================================================================	
						public void run() {
				mButton.setBackgroundResource(resIDFromRecMode(inRecMode));
				//Interval Mode Button
				if (mModeSelector != null) {
					mModeSelector.setSelectedViewIdWithValue(inRecMode);
					// Interval modes 10 and 11 have no item of their own in the main selector, so
					// its interval-shot item is highlighted for them.
					if (inRecMode == 10 ||
							inRecMode == 11){
						mModeSelector.setSelectedViewId(R.id.icon_interval_shot);
					}
				}
				if (mIntervalModeSelector != null) {
					mIntervalModeSelector.setSelectedViewIdWithValue(inRecMode);
				}
						}
		// ============================================================================	
					});
		}
		
		public int getRecMode() {
			return mRecMode;
		}
		
		/**
		 * TR cameras only show a disabled program-auto icon, and no listener is set, so the popup
		 * cannot open.
		 */
		private void configureAsStaticIcon() {
			mButton.setBackgroundResource(R.drawable.ico_remote_programauto_normal);
			mButton.setEnabled(false);
		}

	/**
	** モードセレクタを構成
	*/
		private void setupModeSelector() {
	//Variables
			final int[]	theViewIds			= { R.id.icon_program_auto, R.id.icon_premium_auto_pro, R.id.icon_program_auto_high_speed_cs };
			// The four arrays are parallel by index. For example, index 1 is icon_premium_auto_pro
			// with record-mode value 0, which sendRecModeCommand sends as "PAP", and ModeSelector
			// uses the normal or highlighted drawable at the same index.
			final int[]	theValues			= { 1, 0, 2  };
			final int[]	theNormalIds		= { R.drawable.ico_remote_program,   R.drawable.ico_remote_programauto,   R.drawable.ico_remote_programseries       };
			final int[]	theHilightedIds		= { R.drawable.ico_remote_program_select,    R.drawable.ico_remote_programauto_select,    R.drawable.ico_remote_programseries_select      };
			//FR
			final int[]	theViewIdsFR = {
					R.id.icon_program_auto, R.id.icon_premium_auto_pro, R.id.icon_program_auto_high_speed_cs, 
					R.id.icon_interval_shot ,R.id.icon_hl_interval_auto};
			// Value -1 marks the interval-shot item as an entry to the interval submenu rather
			// than a mode. 12 is the FR-only mode sent as "INTERVAL_AUTO".
			final int[]	theValuesFR = {
					1, 0, 2,
					-1, 12 };
			final int[]	theNormalIdsFR = {
					R.drawable.ico_remote_program, R.drawable.ico_remote_programauto, R.drawable.ico_remote_programseries,
					R.drawable.ico_remote_interval, R.drawable.ico_remote_observation };
			final int[]	theHilightedIdsFR = {
					R.drawable.ico_remote_program_select, R.drawable.ico_remote_programauto_select, R.drawable.ico_remote_programseries_select,
					R.drawable.ico_remote_interval_select, R.drawable.ico_remote_observation_select };
					
		//	Settup Mode Selector
			boolean	theIsCameraSeriesFR= isCameraSeriesFR();
			mModeSelector = new ModeSelector
					(LiveViewActivity.this, theIsCameraSeriesFR? R.layout.btn_fr_mode_select: R.layout.btn_mode_select,
							theIsCameraSeriesFR? theViewIdsFR: theViewIds,
							theIsCameraSeriesFR? theValuesFR: theValues,
							theIsCameraSeriesFR? theNormalIdsFR: theNormalIds,
							theIsCameraSeriesFR? theHilightedIdsFR: theHilightedIds);
			// Highlights the item whose value is 0 until the camera's real mode arrives through
			// setViewValue.
			mModeSelector.setSelectedViewId(R.id.icon_premium_auto_pro);	// 初期選択
		//	Set OnDismiss
			mModeSelector.setOnDismissListener(new ModeSelector.OnDismissListener() {
		// ============================================================================	
				@Override
				public boolean onDismiss(ModeSelector inModeSelector, int inSelectedViewId) {
			//	インターバルモードボタン処理
					if ( inSelectedViewId == R.id.icon_interval_shot ) {
						showIntervalModeSelector();
					} else {
						mIntervalModeSelector.setSelectedViewId(-1);
					}
					// A real mode is sent to the camera, any open interval popup is closed, and an
					// interval mode also forces the still/movie switch to still. For the submenu
					// entry the value is -1, nothing is sent, and the listener returns false; a
					// real mode returns true.
					int	theRecMode = inModeSelector.getSelectedValue();
					// Choosing the interval-shot entry has already opened the interval popup
					// above; choosing anything else cleared that popup's highlight with -1.
					if (theRecMode != -1) {
			//	Set Camera
						setValue(theRecMode);
						if (mIntervalModeSelector != null && mIntervalModeSelector.isShown())
							mIntervalModeSelector.dismiss();
						if (CameraService.CamSetting.isRecModeInterval(theRecMode) == true)
							mShutter.setCheckedStillMovieSwitch(false);
					}
					// Shutter.update runs after every dismiss, even with no change, so the enabled
					// state of all controls is recomputed when the popup closes.
					mShutter.update();
					return ( theRecMode != -1 ) ? true : false;
				}
		// ============================================================================	
			});
		}
	
	/**
	** インターバル用のモードセレクタを構成
	*/
		private void setupIntervalModeSelector() {
	//Variables
			final int[]	theViewIds		    = { R.id.icon_interval,      R.id.icon_intelligent      };
			final int[]	theClickIds			= { R.id.linearlayout_interval,     R.id.linearlayout_intelligent     };
			final int[]	theValues			= { 10,   11  };
			final int[]	theNormalIds		= { R.drawable.ico_remote_interval, R.drawable.ico_remote_intelligent };
			final int[]	theHilightedIds		= { R.drawable.ico_remote_interval_select, R.drawable.ico_remote_intelligent_select };
				
			mIntervalModeSelector = new ModeSelector(LiveViewActivity.this, R.layout.btn_interval_select, theViewIds, theClickIds, theValues, theNormalIds, theHilightedIds);
			mIntervalModeSelector.setSelectedViewId(R.id.icon_interval);	// 初期選択

			mIntervalModeSelector.setOnDismissListener(new ModeSelector.OnDismissListener() {
		// ============================================================================	
				@Override
				public boolean onDismiss(ModeSelector inModeSelector, int inSelectedViewId) {
					// Both popups are closed first, so the main selector does not stay open behind
					// the interval choice.
					cancelSelect();
					int	theRecMode = inModeSelector.getSelectedValue();
					if (theRecMode != -1) {
			//	Set Camera
						setValue(theRecMode);
						if (CameraService.CamSetting.isRecModeInterval(theRecMode) == true)
							mShutter.setCheckedStillMovieSwitch(false);
					}
					mShutter.update();
					return true;
				}
		// ============================================================================	
			});
		}
		
	/**
	** インターバルモードセレクタを表示
	*/
		private void showIntervalModeSelector() {
			// The interval popup is centred over the setting bar rather than anchored to the
			// photo-mode button.
			mIntervalModeSelector.show(findViewById(R.id.settingBarInner), Gravity.CENTER, 0, 0);
		}
		
	/**
	** コマンド実行
	*/
		private void sendCommand(final int inValue, final boolean isUpdate) {
			// On success this tells CamSettingScanner about the new mode so the flash and delay
			// limits are recomputed, stores the mode in the application context for later visits,
			// optionally updates the display, polls status at once, and then sleeps 1 s on the
			// worker thread.
			Util.startAndjoin(new Thread(){
		// ============================================================================	
				@Override
				public void run() {
					String	theRecMode = sendRecModeCommand(inValue);
					if (theRecMode != null) {
						if (mCamSettingScanner != null) mCamSettingScanner.didGetCamSetting(theRecMode, mCamSettingScanner.isShowPastButton());
						mApplicationContext.setLiveViewRecMode(inValue);
						if ( isUpdate ) setViewValue(inValue);
						mCamStatusScanner.camStatus();
						Util.sleep(1000);
					}
				}
		// ============================================================================	
			});
		}
		
	/**
	** recMode コマンド実行
	*/
		private String sendRecModeCommand(int inValue) {
			// Maps codes to protocol strings: 0 PAP, 1 P, 2 P_CONT, 10 INTERVAL, 11 INTELLIGENT
			// and 12 INTERVAL_AUTO; any other code is sent as "P". It returns null when the camera
			// service is missing or the camera rejects the command, and sendCommand then skips
			// every follow-up step.
			CameraService	theCameraService = mApplicationContext.getCameraService();
			if (theCameraService == null) return null;
			String	theRecMode;
			switch (inValue) {
				case 0:		theRecMode = "PAP"; break;
				case 1:		theRecMode = "P"; break;
				case 2:		theRecMode = "P_CONT"; break;
				case 10:	theRecMode = "INTERVAL"; break;
				case 11:	theRecMode = "INTELLIGENT"; break;
				case 12:	theRecMode = "INTERVAL_AUTO"; break;
				default:
					theRecMode = "P"; break;
			}
			int	theWebResult = theCameraService.recMode(theRecMode);
			if (theWebResult != 0) {
				onError("recMode", theWebResult);
				return null;
			}
			return theRecMode;
		}
		
	/**
	**	アイコンの resID を得る
	**
	**	in	inRecMode		RecModeコード  
	**	ret resId
	**/
		private int resIDFromRecMode(int inRecMode) {
			// Unknown codes keep the program-auto icon and are logged as errors instead of
			// failing.
			int	theResID = R.drawable.btn_remote_programauto;
			switch (inRecMode) {
				case 0:		theResID = R.drawable.btn_remote_programauto; break;
				case 1:		theResID = R.drawable.btn_remote_program; break;
				case 2:		theResID = R.drawable.btn_remote_programseries; break;
				case 10:	theResID = R.drawable.btn_remote_interval; break;
				case 11:	theResID = R.drawable.btn_remote_intelligent; break;
				case 12:	theResID = R.drawable.btn_remote_observation; break;
				default:
					Log.e(TAG, "resIDFromRecMode(" + inRecMode + ") unknown mode.");
					break;
			}
			return theResID;
		}
		
	}
	
	/** LedLightSWitch */
	private class LedLightSWitch implements View.OnClickListener {
		/**
		 * Flash selector, which becomes an LED on/off selector on TR cameras. It remembers
		 * separate values for still and movie shooting so that a mode switch can restore them.
		 * -100 marks a slot with no saved value; real values are 0 to 3.
		 */
		private static final int	kSavedLedLightValueNone = -100;
		
		private ImageButton	mButton;
		private ModeSelector	mModeSelector;
		private int		mSavedLedLightValueForStill;
		private int		mSavedLedLightValueForMovie;
		
	/**
	** コンストラクタ
	**/
		public LedLightSWitch() {
	//Variables
			mButton = (ImageButton)findViewById(R.id.ledLightToggleButton);
			
			// Both memory slots start empty, so the first still/movie switch has nothing to
			// restore.
			mSavedLedLightValueForStill = kSavedLedLightValueNone;
			mSavedLedLightValueForMovie = kSavedLedLightValueNone;
			
	//Process
			if (!isCameraSeriesFR()) {
				// On FR cameras the button is hidden and no selector or click listener is created,
				// so every later use of mModeSelector outside onClick checks for null.
				mButton.setOnClickListener(this);
				//FL
				final int[]	theViewIds			= { R.id.buttonFlashAuto,       R.id.buttonFlashOff,        R.id.buttonFlashOn,        R.id.buttonFlashRedEyeReduction };
				// Values are flash protocol codes parallel to the view ids: auto 1, off 0, on 2
				// and red-eye 3. The item order differs from the code order, which
				// itemNoFromProtocolEnum translates.
				final int[]	theValues			= { 1, 0, 2, 3 };
				final int[]	theNormalIds		= { R.drawable.ico_remote_flashauto,      R.drawable.ico_remote_flashoff,      R.drawable.ico_remote_flashon,      R.drawable.ico_remote_flasheye };
				final int[]	theHilightedIds		= { R.drawable.ico_remote_flashauto_select,      R.drawable.ico_remote_flashoff_select,     R.drawable.ico_remote_flashon_select,     R.drawable.ico_remote_flasheye_select     };
				//LED
				final int[]	theViewIdsTR		= { R.id.buttonFlashOff,        R.id.buttonFlashOn        };
				// TR cameras offer only off 0 and on 1.
				final int[]	theValuesTR			= { 0, 1 };
				final int[]	theNormalIdsTR		= { R.drawable.ico_remote_ledoff,       R.drawable.ico_remote_ledon         };
				final int[]	theHilightedIdsTR	= { R.drawable.ico_remote_ledoff_select, R.drawable.ico_remote_ledon_select };
				
				boolean	theIsCameraSeriesTR	= isCameraSeriesTR();
				mModeSelector = new ModeSelector
						(LiveViewActivity.this, theIsCameraSeriesTR ? R.layout.btn_tr_flash_select:  R.layout.btn_flash_select,
								theIsCameraSeriesTR ? theViewIdsTR        :  theViewIds,
								theIsCameraSeriesTR ? theValuesTR         :  theValues,
								theIsCameraSeriesTR ? theNormalIdsTR      :  theNormalIds,
								theIsCameraSeriesTR ? theHilightedIdsTR   :  theHilightedIds);
				// The initial highlight is off on TR and auto elsewhere, until setViewValue shows
				// the camera's value.
				mModeSelector.setSelectedViewId(theIsCameraSeriesTR ? R.id.buttonFlashOff : R.id.buttonFlashAuto);
				mModeSelector.setOnDismissListener(new ModeSelector.OnDismissListener() {
		// ============================================================================	
					@Override
					public boolean onDismiss(ModeSelector inModeSelector, int inSelectedViewId) {
						// -1 means no value was chosen; any other value is sent, and
						// Shutter.update then recomputes all controls.
						int	theProtocolEnum = inModeSelector.getSelectedValue();
						if (theProtocolEnum != -1)
							setValue(theProtocolEnum);
						mShutter.update();
						return true;
					}
		// ============================================================================	
				});
			} else {
				mButton.setVisibility(View.GONE);
			}
		}
	// ============================================================================	
		@Override
		public void onClick(View v) {
			if (v == mButton)
				mModeSelector.show(findViewById(R.id.settingBarInner), mButton);
		}

	// ============================================================================	
		public void setEnabled(boolean enable) {
			// Each item is enabled only if the whole control is enabled and isIconEnabled allows
			// it for the current still or movie flash mask. TR selectors have two items and the
			// others four.
			mButton.setEnabled(enable);
			if (mModeSelector != null) {
				if (isCameraSeriesTR()) {
					mModeSelector.setEnabledWithItemIndex(0, (enable && isIconEnabled(0)));
					mModeSelector.setEnabledWithItemIndex(1, (enable && isIconEnabled(1)));
				} else {
					mModeSelector.setEnabledWithItemIndex(0, (enable && isIconEnabled(0)));
					mModeSelector.setEnabledWithItemIndex(1, (enable && isIconEnabled(1)));
					mModeSelector.setEnabledWithItemIndex(2, (enable && isIconEnabled(2)));
					mModeSelector.setEnabledWithItemIndex(3, (enable && isIconEnabled(3)));
				}
			}
		}
		
		public boolean isShown() {
			return mModeSelector != null ? mModeSelector.isShown() : false;
		}
		
		public void cancelSelect() {
			if (mModeSelector != null) mModeSelector.dismiss();
		}
		
	/**
	** 値を設定
	** 
	** @param inFlash	LED 点灯モード
	*/
		public void setValue(int inFlash) {
			// Sends the flash value and, on success, updates the icon and highlight.
			sendCommand(inFlash, true);
		}
		
		/**
		 * On success mCamSetting.mFlash is updated before the display, so a later correctViewValue
		 * or didGetCamSetting compares against the value the camera accepted. On failure the
		 * stored value and display stay as they were.
		 */
		private void sendCommand(final int inFlash, final boolean update) {
			Util.startAndjoin(new Thread(){
		// ============================================================================	
				@Override
				public void run() {
					CameraService theCameraService = mApplicationContext.getCameraService();
					if (theCameraService != null) {
						int	theWebResult = theCameraService.flash(inFlash);
						if (theWebResult != 0) {
							onError("flash", theWebResult);
						} else {
							mCamSetting.mFlash = inFlash;
							if (update) setViewValue(inFlash);
						}
					}
				}
		// ============================================================================	
			});
		}
		
	/**
	** 表示を設定
	** 
	** @param inFlash	LED 点灯モード
	*/
		public void setViewValue(final int inFlash) {
			LiveViewActivity.this.runOnUiThread(new Runnable(){
		// ============================================================================	
						public void run() {
				mButton.setBackgroundResource(resIDFromProtocolEnum(inFlash));
				if (mModeSelector != null) {
					mModeSelector.setSelectedViewIdWithValue(inFlash);
				}
						}
		// ============================================================================	
					});
		}
		
	/**
	**	条件で自動調節する
	**
	**	in	inModeSelectorMask	
	***/
		public void correctViewValue(final int inModeSelectorMask) {
			// Re-derives the flash value after past mode or the still/movie selection changes, on
			// the UI thread. The mask says which change happened, and both blocks can run for one
			// call.
			LiveViewActivity.this.runOnUiThread(new Runnable() {
		// ============================================================================	
				@Override
				public void run() {
			//	条件を見て適切な値を選ぶ
					int	theCurValue = mCamSetting.mFlash;
					int	theNewValue = theCurValue;
					// Entering past multi mode saves the current value as the still value and
					// forces 0 (off). Leaving it restores the saved still value if there is one.
					if ((inModeSelectorMask & kModeSelectorMask_ByPastOnOffMode) != 0) {
						if (mPastButton.isInPastMultiMode()) {
							mSavedLedLightValueForStill = theCurValue;
							theNewValue = 0;
						} else if (mSavedLedLightValueForStill != kSavedLedLightValueNone) {
							theNewValue = mSavedLedLightValueForStill;
						}
					}
					
					// Switching to movie saves the current value for still, then restores the
					// saved movie value or, if none, forces 0 when the current item is not
					// allowed. For example, flash 2 with no saved movie value and item 2 disabled
					// becomes 0; the next switch back to still saves 0 for movie and restores 2.
					if ((inModeSelectorMask & kModeSelectorMask_ByStillMovieMode) != 0) {
						if (mShutter.isMovieSelected()) {	// now movie mode.
							mSavedLedLightValueForStill = theCurValue;
							if (mSavedLedLightValueForMovie != kSavedLedLightValueNone)
								theNewValue = mSavedLedLightValueForMovie;
							else if (!isIconEnabled(itemNoFromProtocolEnum(theCurValue)))
								theNewValue = 0;
						} else {										// now still mode.
							mSavedLedLightValueForMovie = theCurValue;
							if (mSavedLedLightValueForStill != kSavedLedLightValueNone)
								theNewValue = mSavedLedLightValueForStill;
						}
					}
					Log.i(TAG, "correctViewValue() flash: " + theCurValue + " => " + theNewValue);
					// Only a changed value is stored and sent to the camera. With
					// kModeSelectorMask_None both blocks are skipped, so nothing changes.
					if (theNewValue != theCurValue) {
						mCamSetting.mFlash = theNewValue;
						if (inModeSelectorMask != kModeSelectorMask_None)
							setValue(theNewValue);
					}
				}
		// ============================================================================	
			});
		}
		
	/**
	**	プロトコル値から項目番号を得る
	**
	**	in	inProtocolEnum	プロトコル値  
	**	ret 項目番号
	***/
		private int itemNoFromProtocolEnum(int inProtocolEnum) {
	//Variables
			int	theItemNo = 0;
			// Maps a flash code to its item position in the selector. Non-TR order is auto, off,
			// on, red-eye, so 0 gives 1 and 1 gives 0. Unknown codes give item 0.
			if (isCameraSeriesTR()) {
				switch (inProtocolEnum) {
					case 0: theItemNo = 0; break;
					case 1: theItemNo = 1; break;
				}
			} else {
				switch (inProtocolEnum) {
					case 0: theItemNo = 1; break;
					case 1: theItemNo = 0; break;
					case 2: theItemNo = 2; break;
					case 3: theItemNo = 3; break;
				}
			}
			return theItemNo;
		}
		
	/**
	**	プロトコル値からアイコンIDを得る
	**
	**	in	inProtocolEnum	プロトコル値  
	**	ret resId
	***/
		private int resIDFromProtocolEnum(int inProtocolEnum) {
	//Variables
			int	theResId = 0;
			// Unknown codes return resource 0.
			if (isCameraSeriesTR()) {
				switch (inProtocolEnum) {
					case 0: theResId = R.drawable.btn_remote_ledoff; break;
					case 1: theResId = R.drawable.btn_remote_ledon; break;
				}
			} else {
				switch (inProtocolEnum) {
					case 0: theResId = R.drawable.btn_remote_flashoff; break;
					case 1: theResId = R.drawable.btn_remote_flashauto; break;
					case 2: theResId = R.drawable.btn_remote_flashon; break;
					case 3: theResId = R.drawable.btn_remote_flasheye; break;
				}
			}
			return theResId;
		}
		
	/**
	**	アイコンが選択可能かどうか
	**
	**	in	inItemNo	項目番号  
	**	ret 選択可能か
	***/
		public boolean isIconEnabled(int inItemNo) {
			// Reads the bitmask of allowed flash settings for the current still or movie mode.
			// Non-TR: bit 1 enables off, and bits 2, 4 and 8 enable auto, on and red-eye but only
			// outside past multi mode. TR: bit 1 enables off and bit 4 enables on.
			boolean	isEnabled = false;
	//Variables
			int	theValue = mCamSettingScanner.getModesInCamSetting().mFlashMode;
			
			// For example, mask 15 in past multi mode leaves only off selectable, and mask 1 (set
			// by modifySetting for movie and continuous modes) leaves only off in any case.
			boolean	theIsShownPastButton = !mPastButton.isInPastMultiMode();
			
			if (isCameraSeriesTR()) {
				switch (inItemNo) {
					case 0: isEnabled = ((theValue & 1) != 0); break;
					case 1: isEnabled = ((theValue & 4) != 0); break;
				}
			} else {
				switch (inItemNo) {
					case 0: isEnabled = ((theValue & 2) != 0 && theIsShownPastButton); break;
					case 1: isEnabled = ((theValue & 1) != 0); break;
					case 2: isEnabled = ((theValue & 4) != 0 && theIsShownPastButton); break;
					case 3: isEnabled = ((theValue & 8) != 0 && theIsShownPastButton); break;
				}
			}
			
			return isEnabled;
		}
		
	}
	
	/** SelfTimerSwitch */
	private class SelfTimerSwitch implements View.OnClickListener {
		/**
		 * Self-timer selector. Values are 0, 10, 2 and 100, and 100 is the triple item. -100 marks
		 * an empty saved slot, as in the flash control.
		 */
		private static final int	kSavedSelfTimerValueNone = -100;
		
		private ImageButton	mButton;
		private ModeSelector	mModeSelector;
		private int		mSavedSelfTimerValueForStill;
		private int		mSavedSelfTimerValueForMovie;
		
	/**
	** コンストラクタ
	**/
		public SelfTimerSwitch() {
	//Variables
			mButton = 	 (ImageButton)findViewById(R.id.selfTimerSwitchButton);
			
			mSavedSelfTimerValueForStill = kSavedSelfTimerValueNone;
			mSavedSelfTimerValueForMovie = kSavedSelfTimerValueNone;
			
	//Process
			mButton.setOnClickListener(this);
			// TR and FR cameras get a two-item layout with only off and 10.
			boolean	theOffOnOnly = isOffOnOnly();
			//4項目
			final int[]	theViewIds			= { R.id.buttonSelftimerOff,          R.id.buttonSelftimer10s,           R.id.buttonSelftimer2s,           R.id.buttonSelftimerTriple };
			final int[]	theValues			= { 0, 10, 2, 100 };
			final int[]	theNormalIds		= { R.drawable.ico_remote_timeroff,           R.drawable.ico_remote_timer10s,          R.drawable.ico_remote_timer2s,                R.drawable.ico_remote_timerx3 };
			final int[]	theHilightedIds		= { R.drawable.ico_remote_timeroff_select,    R.drawable.ico_remote_timer10s_select,    R.drawable.ico_remote_timer2s_select,  R.drawable.ico_remote_timerx3_select     };
			//OFF/ONのみ
			final int[]	theViewIdsTR		= { R.id.buttonSelftimerOff,          R.id.buttonSelftimer10s        };
			final int[]	theValuesTR			= { 0, 10 };
			final int[]	theNormalIdsTR		= { R.drawable.ico_remote_timeroff,           R.drawable.ico_remote_timer10s         };
			final int[]	theHilightedIdsTR	= { R.drawable.ico_remote_timeroff_select, 	  R.drawable.ico_remote_timer10s_select };
			
			mModeSelector = new ModeSelector
					(LiveViewActivity.this, theOffOnOnly ? R.layout.btn_tr_selftimer_select:  R.layout.btn_selftimer_select,
							theOffOnOnly ? theViewIdsTR        :  theViewIds,
							theOffOnOnly ? theValuesTR         :  theValues,
							theOffOnOnly ? theNormalIdsTR      :  theNormalIds,
							theOffOnOnly ? theHilightedIdsTR   :  theHilightedIds);
			// The initial highlight is off until the camera's value arrives.
			mModeSelector.setSelectedViewId(R.id.buttonSelftimerOff);
			mModeSelector.setOnDismissListener(new ModeSelector.OnDismissListener() {
		// ============================================================================	
				@Override
				public boolean onDismiss(ModeSelector inModeSelector, int inSelectedViewId) {
					int	theDelay = inModeSelector.getSelectedValue();
					if (theDelay != -1)
						setValue(theDelay);
					mShutter.update();
					return true;
				}
		// ============================================================================	
			});
		}
	// ============================================================================	
		@Override
		public void onClick(View v) {
			if (v == mButton)
				mModeSelector.show(findViewById(R.id.settingBarInner), mButton);
		}
	// ============================================================================	
		public void setEnabled(boolean enable) {
			mButton.setEnabled(enable);
			
			// Each item is enabled only if the control is enabled and isIconEnabled allows it. All
			// four indexes are set even with the two-item layout.
			mModeSelector.setEnabledWithItemIndex(0, (enable && isIconEnabled(0)));
			mModeSelector.setEnabledWithItemIndex(1, (enable && isIconEnabled(1)));
			mModeSelector.setEnabledWithItemIndex(2, (enable && isIconEnabled(2)));
			mModeSelector.setEnabledWithItemIndex(3, (enable && isIconEnabled(3))); 
		}
		
		public boolean isShown() {
			return mModeSelector.isShown();
		}
		
		public void cancelSelect() {
			mModeSelector.dismiss();
		}
		
	/**
	** 値を設定
	** 
	** @param inDelay	セルフタイマーモード
	*/
		public void setValue(int inDelay) {
			sendCommand(inDelay, true);
		}
	/**
	** 値をカメラに送る
	** 
	** @param inDelay	セルフタイマーモード
	** @param update	表示も更新するか
	*/
		private void sendCommand(final int inDelay, final boolean update) {
			// On success the delay is stored in mCamSetting.mDelay, which Shutter reads to decide
			// whether a countdown runs, and in the application context so contParam can restore it
			// on the next visit.
			Util.startAndjoin(new Thread(){
		// ============================================================================	
				@Override
				public void run() {
					CameraService theCameraService = mApplicationContext.getCameraService();
					if (theCameraService != null) {
						int	theWebResult = theCameraService.timer(inDelay);
						if (theWebResult != 0) {
							onError("timer", theWebResult);
						} else {
							// The local copy changes only after the camera accepts, so a rejected
							// command keeps the old delay.
							mCamSetting.mDelay = inDelay;
							if (update) setViewValue(inDelay);
							mApplicationContext.setLiveViewSelfTimer(inDelay);
						}
					}
				}
		// ============================================================================	
			});
		}
		
	/**
	** 表示を設定
	** 
	** @param inDelay	セルフタイマーモード
	*/
		public void setViewValue(final int inDelay) {
			LiveViewActivity.this.runOnUiThread(new Runnable(){
		// ============================================================================	
						public void run() {
				mButton.setBackgroundResource(resIDFromDelayValue(inDelay));
				if (mModeSelector != null) 
					mModeSelector.setSelectedViewIdWithValue(inDelay);
						}
		// ============================================================================	
					});
		}
		
	/**
	**	条件で自動調節する
	**
	**	in	inModeSelectorMask	
	***/
		public void correctViewValue(final int inModeSelectorMask) {
			// Re-derives the delay after past mode or the still/movie selection changes, on the UI
			// thread. Entering past multi mode saves the delay as the still value and forces 0;
			// leaving it restores the saved still value.
			LiveViewActivity.this.runOnUiThread(new Runnable() {
		// ============================================================================	
				@Override
				public void run() {
			//	条件を見て適切な値を選ぶ
					int	theCurValue = mCamSetting.mDelay;
					int	theNewValue = theCurValue;
					if ((inModeSelectorMask & kModeSelectorMask_ByPastOnOffMode) != 0) {
						if (mPastButton.isInPastMultiMode()) {
							mSavedSelfTimerValueForStill = theCurValue;
							theNewValue  = 0;
						} else if (mSavedSelfTimerValueForStill != kSavedSelfTimerValueNone) {
							theNewValue = mSavedSelfTimerValueForStill;
						}
					}					
					// Switching to movie saves the current delay for still and forces 0 when its
					// item is not allowed. For example, triple (100) with the movie delay mask 7
					// fails the bit 8 test, so the delay becomes 0.
					if ((inModeSelectorMask & kModeSelectorMask_ByStillMovieMode) != 0) {
						if (mShutter.isMovieSelected()) {	// now movie mode.
							mSavedSelfTimerValueForStill = theCurValue;												
							if(!(isIconEnabled(itemNoFromDelayValue(theCurValue)))){
									theNewValue = 0;									
							} 
						} else {							// now still mode.
							mSavedSelfTimerValueForMovie = theCurValue;
							if (mSavedSelfTimerValueForStill != kSavedSelfTimerValueNone) {
							}
						}
					}
					// As with flash, only a changed delay is stored and sent.
					Log.i(TAG, "correctViewValue() delay: " + theCurValue + " => " + theNewValue);
					if (theNewValue != theCurValue) {
						mCamSetting.mDelay = theNewValue;
						if (inModeSelectorMask != kModeSelectorMask_None)
							setValue(theNewValue);
					}
				}
		// ============================================================================	
			});
		}
		
	/**
	**	ディレイ値から項目番号を得る
	**
	**	in	inDelay のDelay値  
	**	ret 項目番号
	***/
		private int itemNoFromDelayValue(int inDelay) {
	//Variables
			int	theItemNo = 0;
			// Maps a delay to its item: 0 gives 0, 10 gives 1, 2 gives 2 and 100 gives 3. In
			// off/on-only layouts only 0 and 10 map, and any other delay gives item 0.
			if (!isOffOnOnly()) switch (inDelay) {
				case 0:		theItemNo = 0; break;
				case 2:		theItemNo = 2; break;
				case 10:	theItemNo = 1; break;
				case 100:	theItemNo = 3; break;
			} else switch (inDelay) {
				case 0:		theItemNo = 0; break;
				case 10:	theItemNo = 1; break;
			}
			return theItemNo;
		}
		
	/**
	**	ディレイ値からアイコンIDを得る
	**
	**	in	inDelay のDelay値  
	**	ret resId
	***/
		private int resIDFromDelayValue(int inDelay) {
	//Variables
			int	theResId = 0;
			// Unknown delays return resource 0.
			switch (inDelay) {
				case 0:
					theResId = R.drawable.btn_remote_timeroff; break;
				case 2:	
					theResId = R.drawable.btn_remote_timer2s; break;
				case 10:
					theResId = R.drawable.btn_remote_timer10s; break;
				case 100:
					theResId = R.drawable.btn_remote_timerx3; break;
			}
			return theResId;
		}
		
	/**
	**	アイコンが選択可能かどうか
	**
	**	in	inItemNo	項目番号  
	**	ret 選択可能か
	***/
		public boolean isIconEnabled(int inItemNo) {
			// Reads the allowed-delay bitmask: bit 1 off, bit 2 for 10 s, bit 4 for 2 s, bit 8 for
			// triple. The 10 s and 2 s items also need past multi mode off and isShowPastButton
			// false; triple needs only past multi mode off.
			boolean	isEnabled = false;
	//Variables
			int	theValue = mCamSettingScanner.getModesInCamSetting().mDelayMode;
			boolean	theIsShownPastButton = !mPastButton.isInPastMultiMode();
			// For example, rec mode 2 with pre-record shots on makes isShowPastButton true, so
			// only off and triple (if bit 8 is set) stay selectable.
			boolean thuIsInPastMultiMode = mCamSettingScanner.isShowPastButton();
			
			switch (inItemNo) {
				case 0: isEnabled = ((theValue & 1) != 0); break;
				case 1: isEnabled = ((theValue & 2) != 0       && theIsShownPastButton && !thuIsInPastMultiMode ); break;
				case 2: isEnabled = ((theValue & 4) != 0        && theIsShownPastButton && !thuIsInPastMultiMode ); break;
				case 3: isEnabled = ((theValue & 8) != 0    && theIsShownPastButton ); break;
			} 
			
			return isEnabled;
		}
		
		/**
		 * TR and FR cameras share the two-item off/10 s layout.
		 */
		private boolean isOffOnOnly() {
			return isCameraSeriesTR()||isCameraSeriesFR();
		}
		
	}
	
	/** Shutter */
	private class Shutter {
		/**
		 * Owns the shutter button and the still/movie toggle. Whether they are enabled comes from
		 * separate disable flags, set by the shutter flow and by RecentGetter, which update
		 * combines with camera wait messages and past mode. update also sets the enabled state of
		 * the other switches.
		 */
		private boolean		mMovieSelected;
		/**
		 * True if the last finished capture was a movie. RecentGetter uses it in the golf app to
		 * ask for latest.mov instead of latest.jpg, and GetRecent uses it to disable copying.
		 */
		private boolean		mLastShutterIsMovie;
		/**
		 * True from the start of a capture or countdown until it ends. setActive also blocks the
		 * options menu and tap-to-focus for the same period.
		 */
		private boolean		mActive;
		/**
		 * mRecMovieStarted becomes true once recording really runs, after any countdown.
		 * mIsReceivedStopRecMovie is set by a stop notice with a non-zero cause; update then draws
		 * the shutter as inactive and ignores the shutter-side disable flags.
		 */
		private boolean		mRecMovieStarted;
		private boolean		mIsReceivedStopRecMovie;
		/**
		 * Disable reasons are kept per source, so, for example, a copy ending re-enables nothing
		 * that the shutter flow still holds disabled.
		 */
		private boolean		mShutterButtonDisabledByShutter;
		private boolean		mShutterButtonDisabledByRecentGetter;
		private boolean		mStillMovieSwitchDisabledByShutter;
		private boolean		mStillMovieSwitchDisabledByRecentGetter;
		private boolean		mOtherDisabled;
		/**
		 * Set when a stop cause is 4 or -4. Only PastButton.update reads it, where it keeps the
		 * past button disabled.
		 */
		private boolean		mShutterButtonDisabledByNoCapacity;
		private ImageButton		mButton;
		private ToggleButton		mStillMovieSwitch;
		private TextView	mOnScreenTextView;
		private SelfTimer mSelfTimer = new SelfTimer();
		/**
		 * Lock held by update's UI runnable while it reads the flags. The start and stop paths
		 * synchronize on the Shutter object itself instead.
		 */
		private Object		mLock = new Object();

	/**
	** コンストラクタ
	**/
		public Shutter() {
	//Variables
			mButton = (ImageButton)findViewById(R.id.shutterButton);
			mStillMovieSwitch = (ToggleButton)findViewById(R.id.stillMovieSwitch);
			mOnScreenTextView = (TextView)findViewById(R.id.onScreenTextView);
			
	//Process
			mOnScreenTextView.setVisibility(View.INVISIBLE);
			
			mStillMovieSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		// ============================================================================	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Any open selector popup is closed before the mode changes.
					cancelSelectableSwitches();
					// The toggle's listener also fires on programmatic setChecked, and a state
					// equal to the current selection does nothing. Leaving movie while recording
					// first marks the shutter inactive, and setCamMode then sends endRecMovie
					// before camMode.
					if (isChecked != isMovieSelected()) {
						boolean	theStopRecording = (isMovieSelected() && mActive);
						if (theStopRecording) setActive(false);
						setCamMode(isChecked, theStopRecording);
					if (!isCameraSeriesTR()) {
						// Flash and timer values are saved and restored for the new mode; this
						// step is skipped on TR cameras.
						mLedLightSWitch.correctViewValue(kModeSelectorMask_ByStillMovieMode);
						mSelfTimerSwitch.correctViewValue(kModeSelectorMask_ByStillMovieMode);
					}
				}
			}			
		});
			
			mButton.setOnClickListener(new View.OnClickListener() {
		// ============================================================================	
				@Override
				public void onClick(View v) {
					synchronized (this) {
						// When capture is possible, the still/movie switch is locked before the
						// start command is sent, so the mode cannot change during the capture.
						boolean isEnableCapture = mCamStatus.isEnableCapture();
						if (isEnableCapture) {
							setStillMovieSwitchEnabledByShutter(false);
							update();
						}
						// A tap while a capture or countdown is active stops it instead of
						// starting another.
						if (!mActive) {
							if (isEnableCapture) {
					//	PhotoModeSwitchで設定されたRecModeでインターバルモードか調べる
								int	theRecMode = mPhotoModeSwitch.getRecMode();
								boolean	theIsRecModeInterval = CameraService.CamSetting.isRecModeInterval(theRecMode);
								// Interval modes need confirmation first; _start then runs only
								// from the dialog's button.
								if (theIsRecModeInterval) {
						//	interval shot アラート
									mApplicationContext.warningAlert( LiveViewActivity.this, 
												R.string.interval_shot,
												R.string.start_interval_shooting_close_the_remote_shooting_screen_and_go_back_to_the_top_of_the_screen_when_shooting,
												new DialogInterface.OnClickListener() {
									// ===============================================================================	
													@Override
													public void onClick(DialogInterface dialog, int which) {
														_start();
													}
									// ===============================================================================	
												}
											);
								} else {
									_start();
								}
							} else {
								// When the camera reports that capture is not possible, only an
								// error alert is shown and nothing is sent.
								mApplicationContext.warningAlert( LiveViewActivity.this, 
															R.string.error,
															R.string.cant_take_a_picture_confirm_camera
														  );
							}
						} else {
							_stop();
						}
					}
				}
		// ============================================================================	
			});
		}
		
		public boolean isMovieSelected() {
			return mMovieSelected;
		}
		
		public boolean lastShutterIsMovie() {
			return mLastShutterIsMovie;
		}
		
		public boolean isShutterButtonDisabledByNoCapacity() {
			return mShutterButtonDisabledByNoCapacity;
		}
		
		public void stop() {
			// onPause calls this, so a running still capture or recording is stopped when the
			// screen goes away; nothing happens when idle.
			if (mActive) _stop();
		}
		
		public void setShutterStaffEnabledByShutter(boolean inEnabled) {
			setShutterButtonEnabledByShutter(inEnabled);
			setStillMovieSwitchEnabledByShutter(inEnabled);
			update();
		}
		
		public void setShutterStaffEnabledByRecentGetter(boolean inEnabled) {
			setShutterButtonEnabledByRecentGetter(inEnabled);
			setStillMovieSwitchEnabledByRecentGetter(inEnabled);
			update();
		}
		
		/* Liveviewタイプに応じたシャッターボタンの設定 */
		public void configureShutterButtonCamSetting(final int inLiveviewType) {
			// In the golf app the live-view type chooses the starting mode: only type 1 selects
			// movie, and every other type selects still.
			LiveViewActivity.this.runOnUiThread(new Runnable() {
		// ===============================================================================	
				@Override
				public void run() {
					boolean theInitialIsMovie = false;
					if ( inLiveviewType == 1 ||
					     inLiveviewType == 2 ) {
						theInitialIsMovie = ( inLiveviewType == 1 )? true : false;
					}
					selectMovie(theInitialIsMovie);
				}
		// ===============================================================================	
			});
		}
		
		/* RecModeに応じた静止画/動画スイッチの表示 */
		public void setVisibilityWithCamSetting(final int inRecMode) {
			LiveViewActivity.this.runOnUiThread(new Runnable() {
		// ===============================================================================	
				@Override
				public void run() {
					// Rec mode 9 hides the still/movie switch; other modes leave it as it is.
					if ( inRecMode == 9 ){
						mStillMovieSwitch.setVisibility(View.GONE);
					}	
				}
		// ===============================================================================	
			});
		}
		
		public void setCheckedStillMovieSwitch(boolean inAnimate) {
			// The shutter is made visible first. setChecked then triggers the toggle's listener,
			// which sends camMode only if the state differs from the current selection.
			setVisibilityOfShutterButton(true);
			mStillMovieSwitch.setChecked(inAnimate);
		}
		
		public void setVisibilityOfShutterButton(boolean isVisible) {
			mButton.setVisibility(isVisible? View.VISIBLE: View.GONE);
		}
		
		public boolean isVisible() {
			return mButton.getVisibility() == View.VISIBLE;
		}
		
		public boolean isInRecMovie() {
			return mRecMovieStarted;
		}
		
		/**
		 * Starts a movie or a still shot. Auto-copy is armed only for a plain still shot: not an
		 * interval mode, not a multi rec mode and not movie. GetRecent.update then clicks the
		 * get-recent button once status allows it.
		 */
		private void _start() {
	//シャッター開始
			if (isMovieSelected())	startRecMovie();
			else					startShutter();
			//オートコピー
			if(AppPreferences.getAutoCopyAfterShutter(mApplicationContext)){
			//現在のRecModeがインターバルモードか
			//連写モードか
			boolean	theIsRecModeInterval = CameraService.CamSetting.isRecModeInterval(mPhotoModeSwitch.getRecMode());
			boolean theIsInPastMode      = CameraService.CamSetting.isRecModeMulti(mPhotoModeSwitch.getRecMode());
				if(	!theIsRecModeInterval  && 
					!theIsInPastMode       && 
					!mShutter.isMovieSelected() ) {
					mIsNeedAutoSendRecentImage = true;
				 }
			}
		}
		
		private void _stop(){
			// A movie stop runs on the UI thread under the Shutter lock, sends endRecMovie, and
			// disables the shutter until onStopRecMovie re-enables it. A still stop sends shutter
			// action 0, handled as a cancel.
			if (isMovieSelected()) {
				LiveViewActivity.this.runOnUiThread(new Runnable() {
		// ===============================================================================	
					@Override
					public void run() {
						synchronized (Shutter.this) {
						stopRecMovie();
						setShutterButtonEnabledByShutter(false);
						update();
						}
					}
		// ===============================================================================	
				});
			}
			else				stopShutter();
			
		}
		
		private void startShutter() {
			// Action 1 presses the shutter; onStartShutter runs only if the camera accepts the
			// command.
			shutter(1, new Runnable() {
		// ============================================================================	
				@Override
				public void run() {
					onStartShutter();
				}
		// ============================================================================	
			});
		}
		
		private void stopShutter() {
			// Action 0 releases it, and success is handled as a cancellation by
			// onStopShutter(true, 0).
			shutter(0, new Runnable() {
		// ============================================================================	
				@Override
				public void run() {
					onStopShutter(true, 0);
				}
		// ============================================================================	
			});
		}
		
		private void shutter(final int inAction, final Runnable inDoLast) {
			// A missing camera service skips the command and its follow-up; a non-zero result goes
			// to onError and the follow-up runnable is not run.
			Util.startAndjoin(new Thread(){
		// ============================================================================	
				@Override
				public void run() {
					CameraService	theCameraService = mApplicationContext.getCameraService();
					if (theCameraService != null) {
						int	theResult = theCameraService.shutter(inAction);
						if (theResult != 0)
							onError("shutter", theResult);
						else
							if (inDoLast != null) inDoLast.run();
					}
				}
		// ============================================================================	
			});
		}
		
		private void startRecMovie() {
			Util.startAndjoin(new Thread(){
		// ============================================================================	
				@Override
				public void run() {
					CameraService	theCameraService = mApplicationContext.getCameraService();
					if (theCameraService != null) {
						int	theResult = theCameraService.startRecMovie();
						if (theResult != 0)
							onError("startRecMovie", theResult);
						else
							onStartRecMovie();
					}
				}
		// ============================================================================	
			});
		}
		
		private void stopRecMovie() {
			Util.startAndjoin(new Thread(){
			
		// ============================================================================	
				@Override
				public void run() {
					CameraService	theCameraService = mApplicationContext.getCameraService();
					if (theCameraService != null) {
						int	theResult = theCameraService.endRecMovie();
						if (theResult != 0)
							onError("endRecMovie", theResult);
					}
				}
		// ============================================================================	
			});
		}
		
		
		private void setCamMode(final boolean inSelectMovie, final boolean inStopRecMovie) {
			// Sends the still/movie mode, 1 for movie and 0 for still, optionally ending a
			// recording first. A failed endRecMovie aborts, so camMode is not sent.
			Util.startAndjoin(new Thread(){
		// ============================================================================	
				@Override
				public void run() {
					int	theCamMode = (inSelectMovie? 1: 0);	// 1: movie, 0: still
					CameraService	theCameraService = mApplicationContext.getCameraService();
					if (theCameraService != null) {
						if (inStopRecMovie) {	// stop movie rec.
							int	theResult = theCameraService.endRecMovie();
							if (theResult != 0) {
								onError("endRecMovie", theResult);
								return;
							}
						}
						int	theResult = theCameraService.camMode(theCamMode);
						if (theResult != 0) {
							// A camMode failure with result -3 produces no alert; other failures
							// do. In both cases the selection stays as it was, because selectMovie
							// runs only on success.
							if (theResult != -3 )	// -3 はアラート表示しない
								onError("camMode", theResult);
						} else {
							// Both the local selection and the application-context copy, which
							// contParam restores on a later visit, change only after the camera
							// accepts.
							selectMovie(inSelectMovie);
							mApplicationContext.setLiveViewIsMovie(inSelectMovie);
						}
					}
				}
		// ============================================================================	
			});
		}
		
		
		private void selectMovie(boolean inSelect) {
			// didGetCamSetting is rerun with the current rec mode so that the delay and flash
			// limits follow the new still/movie selection.
			mMovieSelected = inSelect;
			if (mCamSettingScanner != null)
				mCamSettingScanner.didGetCamSetting(null, mCamSettingScanner.isShowPastButton());
			update();
		}
		
		private void onStartShutter() {
			// Without a camera delay the capture happens at once: past mode is turned off, a still
			// shot is recorded, a short blackout is shown, and the shutter stays disabled until
			// status reports a latest image. With a delay, onStartShutterWithCountdown runs the
			// countdown instead.
			if (!isCameraDelay()) {
				if (mPastButton.isInPastMultiMode()) mPastButton.turnOffPastMode();
				mLastShutterIsMovie = false;
				emulateBlackout();
				setShutterButtonEnabledByShutter(false);
			}
			setStillMovieSwitchEnabledByShutter(false);
			update();
		}
		
		private void onStartShutterWithCountdown(final int inDelay) {
			// Called from the camera's start notification with its countdown value. For a movie
			// with a delay, recording counts as started only when the local timer reaches 0. For a
			// still with a delay, the end of the timer is handled as a finished shot through
			// onStopShutter(false, 0).
			if (isMovieSelected()) {
				setActive(true);
				if (isCameraDelay()) {
					mRecMovieStarted = false;
					startTimer(new Runnable() {
		// ============================================================================	
						@Override
						public void run() {
							stopTimer();
							synchronized (this) {
								mRecMovieStarted = true;
								mIsReceivedStopRecMovie = false;
								mLastShutterIsMovie = true;
								startOrStopLiveIfNeed(false);
								update();
							}
						}
		// ============================================================================	
					},
					inDelay);
				}
			} else {
				// A still shot without a delay is left to onStartShutter; only the switch lock and
				// redraw below apply.
				if (isCameraDelay()) {
					setActive(true);
					startTimer(new Runnable() {
		// ============================================================================	
						@Override
						public void run() {
							onStopShutter(false, 0);
						}
		// ============================================================================	
					},
					inDelay);
				}
			}
			setStillMovieSwitchEnabledByShutter(false);
			update();
		}
		
		private void onStopShutter(boolean inCancel, int inCause) {
			// inCancel re-enables the switch, and the shutter too if no delay is configured.
			// Otherwise it is a finished still shot, with a blackout and the shutter disabled
			// until status reports the new image.
			setActive(false);
			stopTimer();
			if (inCancel) {
				setStillMovieSwitchEnabledByShutter(true);
				if (getCamDelay() == 0) setShutterButtonEnabledByShutter(true);
			} else {
				mLastShutterIsMovie = false;
				emulateBlackout();
				setShutterButtonEnabledByShutter(false);
			}
			// Causes 4 and -4 mark the camera as having no capacity, which keeps the past button
			// disabled.
			if (inCause == 4 ||
				inCause == -4) {
				mShutterButtonDisabledByNoCapacity = true;
			}
			update();
		}
		
		private void onStartRecMovie() {
			// Without a delay, recording counts as started at once and the live view stops in golf
			// photographing mode. With a delay, the countdown runnable sets these flags later.
			synchronized (this) {
				setActive(true);
				if (!isCameraDelay()) {
					mRecMovieStarted = true;
					mIsReceivedStopRecMovie = false;
					mLastShutterIsMovie = true;
			
					//動画プレビュー停止
					startOrStopLiveIfNeed(false);
				}
				setStillMovieSwitchEnabledByShutter(false);
				update();
			}
		}

		private void onStopRecMovie(int cause) {
			// The timer is stopped and the thread sleeps 100 ms before the Shutter lock is taken.
			stopTimer();
			Util.sleep(100);
			synchronized (this) {
				// A non-zero cause is remembered so update shows the shutter inactive and drops
				// the shutter-side locks even if other flags lag behind.
				if (cause != 0) mIsReceivedStopRecMovie = true;
				setActive(false);
				mRecMovieStarted = false;
			
				//動画プレビュー再開
				startOrStopLiveIfNeed(true);
			
				setShutterStaffEnabledByShutter(true);
				update();
			
			}
		}
		
		private void startTimer(Runnable inOnStop, int inDelay) {
			mSelfTimer.start(inOnStop, inDelay);
		}
			
		private void stopTimer() {
			mSelfTimer.cancel();
		}
		
		private boolean isStartedTimer() {
			return mSelfTimer.isStarted();
		}
		
		private boolean isCameraDelay() {
			return (getCamDelay() > 0);
		}
		
		private int getCamDelay() {
			return mCamSetting.mDelay;
		}
		
		private void setActive(boolean inActive) {
			// mOtherDisabled follows mActive and, with still selected, turns the zoom buttons off
			// in update. The options menu and tap-to-focus are blocked while active, and the menu
			// is invalidated on the UI thread.
			mActive = inActive;
			mOtherDisabled = inActive;
			mOptionsMenuEnabled = !inActive;
			mFocusEnabled = !inActive;
			LiveViewActivity.this.runOnUiThread(new Runnable() {
		// ============================================================================	
				@Override
				public void run() {
					invalidateOptionsMenu();
				}
		// ============================================================================	
			});
		}
		
		private void setShutterButtonEnabledByShutter(boolean inEnabled) {
			mShutterButtonDisabledByShutter = !inEnabled;
		}
		
		private void setShutterButtonEnabledByRecentGetter(boolean inEnabled) {
			mShutterButtonDisabledByRecentGetter = !inEnabled;
		}
		
		private void setStillMovieSwitchEnabledByShutter(boolean inEnabled) {
			mStillMovieSwitchDisabledByShutter = !inEnabled;
		}
		
		private void setStillMovieSwitchEnabledByRecentGetter(boolean inEnabled) {
			mStillMovieSwitchDisabledByRecentGetter = !inEnabled;
		}
		
		private void update() {
			LiveViewActivity.this.runOnUiThread(new Runnable() {
		// ============================================================================	
				@Override
				public void run() {
					// Everything below runs on the UI thread; mLock keeps two queued updates from
					// interleaving their reads.
					synchronized (mLock) {
						boolean	theActive = mActive;
						// After a stop notice with a cause, the shutter is drawn as inactive
						// whatever mActive says.
						if (mIsReceivedStopRecMovie) {
							theActive = false;
						}
						// While recording, the button shows the recording animation, which is
						// started only once recording really runs; during a movie countdown the
						// drawable is set but not animated.
						if (isMovieSelected() && theActive) {
							mButton.setImageResource(R.drawable.recording_animation);
							if (mRecMovieStarted) ((AnimationDrawable)mButton.getDrawable()).start();
						} else {
							mButton.setImageResource(0);
							mButton.setBackgroundResource(isMovieSelected()?
									(theActive? 	R.drawable.ico_remote_shutter_mov_pressed: R.drawable.btn_remote_shutter_mov):
									 				R.drawable.btn_remote_shutter);
						}
						
					//ワーニング表示時　無効
						boolean kIsWarningMode = (mCamStatus.mWaitMsg != 0 );
					//PASTボタンチェック
						boolean kIsPastActive = mPastButton.isInPastMultiMode();
					//フラグ格納
						boolean kIsShutterButtonDisabledByShutter          = mShutterButtonDisabledByShutter;
						boolean kIsShutterButtonDisabledByRecentGetter     = mShutterButtonDisabledByRecentGetter;
						boolean kIsStillMovieSwitchDisabledByShutter       = mStillMovieSwitchDisabledByShutter;
						boolean kIsStillMovieSwitchDisabledByRecentGetter  = mStillMovieSwitchDisabledByRecentGetter;
						boolean kIsOtherDisable = mOtherDisabled;
						boolean kIsStartedTimer = isStartedTimer();
						
						// A stop notice also overrides the shutter-side disable flags and
						// mOtherDisabled, so the controls come back before those flags are
						// cleared.
						if (mIsReceivedStopRecMovie) {
							kIsShutterButtonDisabledByShutter         = false;
							kIsStillMovieSwitchDisabledByShutter      = false;
							kIsOtherDisable = false;
						}

						// The shutter button needs both of its disable flags clear and no wait
						// message from the camera.
						mButton.setEnabled(	!kIsShutterButtonDisabledByShutter &&
											!kIsShutterButtonDisabledByRecentGetter &&
											!kIsWarningMode
						);
						
						// The still/movie switch is also locked in past multi mode, and on FR
						// cameras in interval record modes as well.
						boolean	theEnabledForStillMovieSwitch =  (!kIsStillMovieSwitchDisabledByShutter &&
												 		  !kIsStillMovieSwitchDisabledByRecentGetter &&
												 		  !kIsWarningMode &&
														  !kIsPastActive
												 		);
						/*FRの場合はインターバルでないときのみ有効*/
						if ( isCameraSeriesFR() ){
							boolean	theIsRecModeInterval = CameraService.CamSetting.isRecModeInterval(mPhotoModeSwitch.getRecMode());
							theEnabledForStillMovieSwitch =  (!theIsRecModeInterval &&
											 		  theEnabledForStillMovieSwitch);
						}
						mStillMovieSwitch.setEnabled(	theEnabledForStillMovieSwitch);
						
						//モードスイッチ他ボタン
						boolean theIsModeSwitchEnable =	(!kIsOtherDisable&&
														 !kIsWarningMode && 
														 !kIsStillMovieSwitchDisabledByShutter && 
														 !kIsStillMovieSwitchDisabledByRecentGetter && 
														 !kIsPastActive && 
														 !kIsStartedTimer
														);
						
						// Zoom is off during a still capture (mOtherDisabled with still selected),
						// a wait message, a countdown or past mode. A movie recording alone keeps
						// zoom on, except in golf photographing mode and on FR cameras. For
						// example, an FR movie recording passes the first test and is then turned
						// off by the FR rule.
						boolean theEnableZoomButtons = ( ( !isMovieSelected() && 
													       mOtherDisabled
														 ) ||
														 kIsWarningMode ||
														 kIsStartedTimer||
														 kIsPastActive
													   )? false: true ;
						
						if (mApplicationContext.isGolfApp()) {
							theEnableZoomButtons = theEnableZoomButtons && (!isGolfPhotographingMode() ||
																			!(isMovieSelected() && theActive)
																		   );
						}
						if (isCameraSeriesFR()) {
							theEnableZoomButtons = theEnableZoomButtons && (!isMovieSelected() ||
																			!theActive
																		   );
						}
						
						setEnabledForFullScreenButton(theIsModeSwitchEnable);
						mPhotoModeSwitch.setEnabled(theIsModeSwitchEnable);
						mSelfTimerSwitch.setEnabled(theIsModeSwitchEnable);
						mLedLightSWitch.setEnabled(theIsModeSwitchEnable);
						mZoomButtons.setEnabled(theEnableZoomButtons);
						// Get-recent receives its shutter-side condition here: switch not locked
						// by the shutter, mOtherDisabled clear and no wait message.
						mGetRecent.setEnabledByShutter(!kIsStillMovieSwitchDisabledByShutter &&
													   !mOtherDisabled&&
													   !kIsWarningMode);
						mOptionsMenuEnabled = theIsModeSwitchEnable;
						mButtonLookIn.setEnabled(theIsModeSwitchEnable);
						mPastButton.update();
				//	録画中に上矢印非表示
						if (!isFullScreenMode()) {
							// The Up arrow is hidden while recording; onOptionsItemSelected also
							// refuses home then.
							mActionBar.setDisplayHomeAsUpEnabled(!mRecMovieStarted);
						}
						invalidateOptionsMenu();
					}
				}
		// ============================================================================	
			});
		}
		
		private void showTimerCount(final int inCount, final boolean inVisible) {
			LiveViewActivity.this.runOnUiThread(new Runnable() {
		// ============================================================================	
				@Override
				public void run() {
					// The count is visible only while active and at 3 or more, so the last ticks
					// are hidden. For example, a 10 s countdown shows 10 down to 3 and then hides.
					mOnScreenTextView.setVisibility(mActive && inVisible? View.VISIBLE: View.GONE);
					mOnScreenTextView.setText(Integer.toString(inCount));
				}
		// ============================================================================	
			});
		}
		
		private void emulateBlackout() {
			LiveViewActivity.this.runOnUiThread(new Runnable() {
		// ============================================================================	
				@Override
				public void run() {
					// Shows an empty overlay and restores the live view 150 ms later, to signal
					// that the picture was taken.
					mGetRecent.enableGetRecentView(null);
					mGetRecent.disableGetRecentView(150);
				}
		// ============================================================================	
			});
		}
				
	/**
	** セルフタイマー
	*/
		class SelfTimer {
			/** カウントに指定しない。所定の秒数がそのまま使われる */
			public static final int kNotSpecifyCountdown = -1;
			
	//Fields
			private Timer	mTimer;
			/**
			 * mCount is the remaining seconds, decremented on the Timer thread after each tick.
			 */
			private	int		mCount;
			
	/**
	** カウントダウンタイマーを始める
	**
	** @param inOnStop		タイマーが終わった時のコールバック
	** @param inCountdown	カウントダウン値(秒)
	*/
			public void start(final Runnable inOnStop, int inCountdown) {
				// Restarts cleanly by cancelling any earlier timer first.
				cancel();
				// The count starts from the camera delay, with the triple value 100 counted as 10
				// s, and a non-negative inCountdown overrides it.
				int	theDelay = getCamDelay();
				if (theDelay >= 100) theDelay = 10;
				mCount = theDelay;
				if (inCountdown >= 0) mCount = inCountdown;	// 指定があれば上書き
				mTimer = new Timer();
				// The task fires at once and then every second: it shows the count, runs inOnStop
				// when the count is 0, and then decrements. For example, a count of 2 ticks 2, 1,
				// 0 and calls inOnStop on the third tick; the callbacks used here call stopTimer,
				// which ends the timer.
				mTimer.schedule(
					new TimerTask() {
				// ============================================================================	
						@Override
						public void run() {
							showTimerCount(mCount, mCount >= 3);
							if (mCount == 0 && inOnStop != null) inOnStop.run();
							--mCount;
						}
				// ============================================================================	
					},
					0,
					1000);
			}

	/**
	** 停止
	**
	*/
			public void cancel() {
				// The count display is cleared only when a timer was running, so cancelling while
				// idle changes nothing.
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
					showTimerCount(0, false);
				}
			}
	
	/**
	** 始まっているか
	**
	** @return タイマー動作中か
	*/
			public boolean isStarted() {
				return (mTimer != null);
			}
		
		}
	}
	
	/** PastButton */
	private class PastButton {
		/**
		 * Ten seconds after past mode is turned on, it turns itself off and unlocks focus.
		 */
		private static final long	kPastButtonTimerMilliSec = 10000;	// PASTｽｲｯﾁ：ﾌｫｰｶｽ解除までのタイマー
		
		/**
		 * The past multi-mode state is stored as a Boolean in the ImageView's tag. The constructor
		 * sets it to false before anything reads it, because getButtonTag unboxes the tag.
		 */
		private ImageView	mButton;
		private Timer		mTimer;
		
	/**
	** コンストラクタ
	**/
		public PastButton() {
	//Variables
			mButton = (ImageView)findViewById(R.id.pastButton);
			
	//Process
			setVisible(false);
			// The button starts hidden and off; reflectsCamSettingToUI shows it when
			// isShowPastButton allows.
			setButtonTag(false);
			mButton.setOnClickListener(new View.OnClickListener() {
		// ============================================================================	
				@Override
				public void onClick(View v) {
					// Turning past mode on locks autofocus with focus(-2, -2) and starts the
					// auto-off timer; turning it off cancels the timer and sends focus(-1, -1).
					// Flash and timer are then corrected for past mode and all controls
					// recomputed.
					if (toggleAnimatingPastButton()) {
						startPastButtonTimer(kPastButtonTimerMilliSec);
			//ＡＦロック
						focus(-2, -2);
					} else {
						stopPastButtonTimer();
			//ＡＦロック解除
						focus(-1, -1);
					}
					mLedLightSWitch.correctViewValue(kModeSelectorMask_ByPastOnOffMode);
					mSelfTimerSwitch.correctViewValue(kModeSelectorMask_ByPastOnOffMode);
					mShutter.update();
				}
		// ============================================================================	
			});
			
		}
		
		public boolean isInPastMultiMode() {
			return getButtonTag();
		}
		
	/**
	** 可視モードを設定
	** 
	** @param inVisible	可視化?
	*/
		public void setVisible(final boolean inVisible) {
			LiveViewActivity.this.runOnUiThread(new Runnable(){
		// ============================================================================	
						public void run() {
				mButton.setVisibility(inVisible? View.VISIBLE: View.INVISIBLE);
						}
		// ============================================================================	
					});
		}
		
	/**
	** PastMultiモードをオフにする
	**
	**/
		public void turnOffPastMode() {
			// This method toggles the tag, so it is only called while past mode is on:
			// onStartShutter checks first, and the timer is cancelled whenever the mode is
			// switched off by a tap.
			LiveViewActivity.this.runOnUiThread(new Runnable() {
		// ============================================================================	
				@Override
				public void run() {
					toggleAnimatingPastButton();
					mLedLightSWitch.correctViewValue(kModeSelectorMask_ByPastOnOffMode);
					mSelfTimerSwitch.correctViewValue(kModeSelectorMask_ByPastOnOffMode);
					mShutter.update();
				}
		// ============================================================================	
			});
			// The timer is cancelled on the calling thread; when called from the timer task
			// itself, cancelling it after it has fired is harmless.
			stopPastButtonTimer();
		}
		
		public void update() {
			LiveViewActivity.this.runOnUiThread(new Runnable() {
		// ============================================================================	
				@Override
				public void run() {
					// Enabled only when the shutter is visible and set for stills, the camera has
					// capacity, neither shutter disable flag is set, and no wait message is shown.
					mButton.setEnabled(mShutter.isVisible() &&
									   !mShutter.isMovieSelected() &&
									   !mShutter.isShutterButtonDisabledByNoCapacity() &&
									   !mShutter.mShutterButtonDisabledByShutter &&
									   !mShutter.mShutterButtonDisabledByRecentGetter &&
									   mCamStatus.mWaitMsg == 0);
				}
		// ============================================================================	
			});
		}
		
		
		/**
		 * Flips the tag and the image together, and returns the new state: true means past mode is
		 * now on.
		 */
		private boolean toggleAnimatingPastButton() {
			if (!getButtonTag()) {
				setButtonTag(true);
				startAnimating();
			} else {
				setButtonTag(false);
				stopAnimating();
			}
			
			return (getButtonTag() ? true: false);
		}
		
		private void startPastButtonTimer(long inMilliSec) {
			// Any earlier timer is cancelled first, so repeated toggles leave at most one pending
			// auto-off.
			stopPastButtonTimer();
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
		// ============================================================================	
				@Override
				public void run() {
					// Runs on the Timer thread: it turns past mode off through the UI thread and
					// releases the autofocus lock.
					turnOffPastMode();
			//ＡＦロック解除
					focus(-1, -1);
				}
		// ============================================================================	
			},
			inMilliSec);
		}
			
		private void stopPastButtonTimer() {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}
		
		private void startAnimating() {
			mButton.setImageResource(R.drawable.pastbutton_animation);
			((AnimationDrawable)mButton.getDrawable()).start();
		}
		
		private void stopAnimating() {
			mButton.setImageResource(R.drawable.btn_remote_past);
		}
		
		private boolean getButtonTag() {
			Boolean theBoolean = (Boolean)mButton.getTag();
			return theBoolean;
		}
		
		private void setButtonTag(boolean inValue) {
			mButton.setTag(inValue);
		}
		
	}
	
	/**
	 * Setup run once on each resume on a Timer thread. It sends the continuous-shooting parameters
	 * (and the interval parameters on FR), waits 500 ms, reads the camera settings, and then
	 * clears the first-visit flag and enables the Look In and full-screen buttons.
	 */
	private class CamSettingScanner {
		private Timer	mTimer;
		
		public void start() {
			// A restart cancels a setup still pending from an earlier resume.
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
		// ============================================================================	
				@Override
				public void run() {
					contParam();
					if ( isCameraSeriesFR() ){ 
						intervalParam();
					}
					Util.sleep(500);
					camSetting();
					// After this task the scanner holds no timer, and the first-visit flag is
					// cleared both here and in the application context, so later resumes restore
					// stored choices instead of reading camera defaults.
					mTimer = null;
					mIsFirst = false;
					mApplicationContext.setLiveViewIsFirst(false);
					LiveViewActivity.this.runOnUiThread(new Runnable() {
		// ============================================================================	
						@Override
						public void run() {
							setEnabledForLookInButton(true);
							setEnabledForFullScreenButton(true);
						}
		// ============================================================================	
					});
				}
		// ============================================================================	
			}, 0);
		}
		
		public void didGetCamSetting(String inRecMode, boolean inIsInPast) {
			
			// The previous delay and flash are kept so changes forced by modifySetting can be
			// detected.
			int	thePrevDelay        =  mCamSetting.mDelay;
			int	thePrevFlash        =  mCamSetting.mFlash;
			
			modifySetting(inRecMode, inIsInPast);
			
			// A delay or flash changed by modifySetting is sent back to the camera. For example,
			// rec mode 2 with inIsInPast true forces delay 0 and flash 0, so an earlier delay of
			// 10 is sent as 0.
			if (mCamSetting.mDelay != thePrevDelay) {
				mSelfTimerSwitch.setValue(mCamSetting.mDelay);
			}
			if (mCamSetting.mFlash != thePrevFlash) {
				mLedLightSWitch.setValue(mCamSetting.mFlash);
			}
			
			reflectsCamSettingToUI();
			if ( isCameraSeriesFR() ) { correctAndSetIntervalParamsIfNeed(); }	
		}
		
		public CameraService.CamSetting.Modes getModesInCamSetting() {
			// Returns the limits for whichever mode the still/movie switch selects, so
			// isIconEnabled follows the switch.
			return mShutter.isMovieSelected() ? mCamSetting.mMovie : mCamSetting.mStill;
		}
		
		public boolean isShowPastButton() {
			/* 連写モードと事前記録の設定でPASTボタン表示制御 */
			boolean theIsInPastMultiMode = true;
			// The past button applies only to rec mode 2. On FR the FR pre-record preference must
			// also be on; elsewhere the pre-record shot count must not be 1. For example, rec mode
			// 2 with a count of 1 returns false.
			if ( isCameraSeriesFR() ) {
				boolean thePreRecordCsShots = AppPreferences.getPreRecordCsShotsFR(LiveViewActivity.this);
				theIsInPastMultiMode = ( mCamSetting.mRecMode == 2 &&
										 thePreRecordCsShots == true)? 
										 true: false;
			} else {
				int theCsShots = AppPreferences.getPreRecordCsShots(LiveViewActivity.this);
				theIsInPastMultiMode = ( mCamSetting.mRecMode == 2 &&
										 theCsShots != 1)? 
										 true: false;
			}
			return theIsInPastMultiMode;
		}
		
		private void camSetting() {
			// Fills the shared mCamSetting from the camera. On failure nothing is recomputed or
			// redrawn.
			CameraService	theCameraService = mApplicationContext.getCameraService();
			if (theCameraService == null) return;
			if (theCameraService.camSetting(mCamSetting) == 0)
				didGetCamSetting(null, isShowPastButton());
		}
		
		private void modifySetting(String inRecMode, boolean inIsInPast) {
			// Converts the mode string back to a code; null keeps the current mode and an unknown
			// string gives 0. It then sets the delay and flash bitmasks that isIconEnabled reads,
			// and resets values those masks no longer allow.
			int	theRecMode = 0;
			
			if (inRecMode != null) {
				if (inRecMode.equals("PAP"))				theRecMode = 0;
				else if (inRecMode.equals("P"))				theRecMode = 1;
				else if (inRecMode.equals("P_CONT"))		theRecMode = 2;
				else if (inRecMode.equals("INTERVAL"))		theRecMode = 10;
				else if (inRecMode.equals("INTELLIGENT"))	theRecMode = 11;
				else if (inRecMode.equals("INTERVAL_AUTO"))	theRecMode = 12;
			} else
				theRecMode = mCamSetting.mRecMode;				// 現在値
			
		//	Delay と Flash のモードビットの修正
			int	theDelayMode = 0;
			int	theFlashMode = 0;
			switch (theRecMode) {
				case 0:
				case 1:
					if (isCameraSeriesTR()) {
						// TR: delay bits 1 and 2 (mask 3), flash bits 1, 2 and 4 (mask 7).
						theDelayMode = 3;
						theFlashMode = 7;
					} else {
						// Movie: delay bits 1, 2 and 4 (mask 7) so triple is excluded and reset
						// from 100 to 0; flash only off.
						if (mShutter.isMovieSelected()) {	// movie mode
							theDelayMode = 7;
							if (mCamSetting.mDelay == 100) {
								mCamSetting.mDelay = 0;
							}
							theFlashMode = 1;
							mCamSetting.mFlash = 0;
						} else {							// still mode
							// Still: all four bits for both delay and flash.
							theDelayMode = 15;
							theFlashMode = 15;
						}
					}
					break;
				case 2:
					if (mShutter.isMovieSelected()) {
						// Continuous mode 2 with past on allows only delay off; without past it
						// allows mask 7 and drops triple. Flash is off in both still and movie.
						if (inIsInPast) {
							theDelayMode = 1;
							mCamSetting.mDelay = 0;
						} else {
							theDelayMode = 7;
							if (mCamSetting.mDelay == 100) {
								mCamSetting.mDelay = 0;
							}
						}
						theFlashMode = 1;
						mCamSetting.mFlash = 0;
					} else {
						if (inIsInPast) {
							theDelayMode = 1;
							mCamSetting.mDelay = 0;
						} else {
							theDelayMode = 7;
							if (mCamSetting.mDelay == 100) {
								mCamSetting.mDelay = 0;
							}
						}
						theFlashMode = 1;
						mCamSetting.mFlash = 0;
					}
					break;
				case 10:
				case 11:
				case 12:
					// Interval modes allow only off for both and reset both values to 0.
					theDelayMode = 1;     //不能を押させない
					theFlashMode = 1;    //不能を押させない
					mCamSetting.mDelay = 0;
					mCamSetting.mFlash = 0;
					break;
				// Unknown codes leave both masks 0, which disables every item in both selectors.
				default:
					Log.e(TAG, "Unknown recMode: " + inRecMode);
			}
			// TR selectors have only off and 10 s, so a delay of 2 becomes 0.
			if ( isCameraSeriesTR() && mCamSetting.mDelay == 2){
				mCamSetting.mDelay = 0;
			}
			
			// Still and movie limits get the same masks; the still/movie choice above already
			// shaped them.
			mCamSetting.mRecMode       = theRecMode;
			mCamSetting.mMovie.mDelayMode = theDelayMode;
			mCamSetting.mStill.mDelayMode = theDelayMode;
			mCamSetting.mMovie.mFlashMode = theFlashMode;
			mCamSetting.mStill.mFlashMode = theFlashMode;
			
		}
		
		private void reflectsCamSettingToUI() {
			// Redraws every control from mCamSetting. The photo-mode button is skipped on TR,
			// where it is a fixed icon.
			mSelfTimerSwitch.setViewValue(mCamSetting.mDelay);
			mLedLightSWitch.setViewValue(mCamSetting.mFlash);
			if (!isCameraSeriesTR())
				mPhotoModeSwitch.setViewValue(mCamSetting.mRecMode);
			mPastButton.setVisible(isShowPastButton());
			mZoomButtons.setVisibleForZoomButtons(getModesInCamSetting().mZoomMode);
			
			// メニュー切替
			if(mApplicationContext.isGolfApp()){
				// Golf only: the live-view type picks still or movie and may hide the get-recent
				// button, and rec mode 9 hides the still/movie switch.
				mShutter.configureShutterButtonCamSetting(mCamSetting.mLiveviewType);
				mShutter.setVisibilityWithCamSetting(mCamSetting.mRecMode);
				mGetRecent.setVisibilityWithCamSetting(mCamSetting.mLiveviewType);
			}
			
			
			// On the first visit the camera's rec mode and delay are stored, so later visits
			// restore them.
			if (mIsFirst) {
				mApplicationContext.setLiveViewRecMode(mCamSetting.mRecMode);
				mApplicationContext.setLiveViewSelfTimer(mCamSetting.mDelay);
			}
		}
		
		private void contParam() {
			// Without a camera service nothing is sent and no restore happens.
			CameraService	theCameraService = mApplicationContext.getCameraService();
			if (theCameraService == null) return;
			// First visit on non-TR cameras: read the camera's continuous-shooting values, clamp
			// them, and save them in preferences. The movie flag in the application context is
			// reset to still on every first visit.
			if (mIsFirst) {
				if (!isCameraSeriesTR()) {
					
					CameraService.ContParam	theContParam = new CameraService.ContParam();
					if (theCameraService.getContParam(theContParam) == 0) {
						// Max shots below 3 become 3; pre-record 2 becomes 3 and 6 or more becomes
						// 5. For example, a camera reporting 2 and 7 is saved as 3 and 5.
						if (theContParam.mMaxCsShots < 3)
							theContParam.mMaxCsShots = 3;
						if (theContParam.mPreRecordCsShots == 2) {
							theContParam.mPreRecordCsShots = 3;
						} else if (theContParam.mPreRecordCsShots >= 6) {
							theContParam.mPreRecordCsShots = 5;
						}
						// FR cameras use 5 frames per second and start with pre-record off.
						if ( isCameraSeriesFR() ) {
							theContParam.mHighSpeedCsFps = 5;
							AppPreferences.setPreRecordCsShotsFR(false,LiveViewActivity.this);
						}
						AppPreferences.setHighSpeedCsFps(theContParam.mHighSpeedCsFps, LiveViewActivity.this);
						AppPreferences.setMaxCsShots(theContParam.mMaxCsShots, LiveViewActivity.this);
						AppPreferences.setPreRecordCsShots(theContParam.mPreRecordCsShots, LiveViewActivity.this);
					}
				}
				mApplicationContext.setLiveViewIsMovie(false);
			}
			
			// Defaults used if reading preferences throws.
			int	theHighSpeedCsFps = 1;
			int	theMaxCsShots = 4;
			int	thePreRecordCsShots = 1;
			try {
				theHighSpeedCsFps = AppPreferences.getHighSpeedCsFps(LiveViewActivity.this);
				theMaxCsShots = AppPreferences.getMaxCsShots(LiveViewActivity.this);
				thePreRecordCsShots = AppPreferences.getPreRecordCsShots(LiveViewActivity.this);
				//FRはここでpre-shot on/offの値からセットする
				if (isCameraSeriesFR() ){
					//ON
					if (AppPreferences.getPreRecordCsShotsFR(LiveViewActivity.this) ){
						// FR pre-record on derives the count from max shots: 3 gives 4 and 4 gives
						// 5, and other values keep the stored count. Off sends 1.
						if (theMaxCsShots == 3) {
							thePreRecordCsShots = 4;
						}
						else if (theMaxCsShots == 4) {
							thePreRecordCsShots = 5;
						}
					//OFF
					}else{
						thePreRecordCsShots = 1;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "thePrefs.getString failed. " + e);
			}
			// TR cameras get no continuous-shooting command.
			if (!isCameraSeriesTR()) {
				int	theWebResult = theCameraService.contParam(theHighSpeedCsFps, theMaxCsShots, thePreRecordCsShots);
				// A failure stops here, skipping the restore of rec mode, still/movie and timer.
				if (theWebResult != 0) {
					onError("contParam", theWebResult);
					return;
				}
			}
			// Later visits restore the stored rec mode, still/movie selection and timer; the first
			// visit only makes the shutter visible.
			if (!mIsFirst) {
				if (!isCameraSeriesTR()) {
					int	theRecMode = mApplicationContext.getLiveViewRecMode();
					mPhotoModeSwitch.setValue(theRecMode);
				}
				// Read here on the worker thread and captured as finals for the UI runnable.
				final boolean	isMovie = mApplicationContext.getLiveViewIsMovie();
				final int	    thDelay = mApplicationContext.getLiveViewSelfTimer();
				
				LiveViewActivity.this.runOnUiThread(new Runnable() {
		// ============================================================================	
					@Override
					public void run() {
						mShutter.setCheckedStillMovieSwitch(isMovie);
						mSelfTimerSwitch.setValue(thDelay);
					}
		// ============================================================================	
				});
			} else {
				LiveViewActivity.this.runOnUiThread(new Runnable() {
		// ============================================================================	
					@Override
					public void run() {
						mShutter.setVisibilityOfShutterButton(true);
					}
		// ============================================================================	
				});
			}
		}
		
	/**	インターバル撮影パラメータを取得・設定する */
			private void intervalParam() {
				// FR only, called from the setup scan.
				CameraService	theCameraService = mApplicationContext.getCameraService();
				if (theCameraService == null) return;
	//Variables
				CameraService.IntervalParam	theIntervalParam = new CameraService.IntervalParam();
				// Set when the camera's values needed correction for the current rec mode.
				boolean	theNeedSetValue = false;
			//	初回の場合はカメラ側の現在値を取得して補正する
				if (mIsFirst) {
					// First visit: the camera's current interval values are read and corrected; a
					// failed read leaves nothing to correct.
					if (theCameraService.getIntervalParams(theIntervalParam) == 0) {
						Log.v(TAG, "Did getIntervalParams:　Interval=" + theIntervalParam.getInterval() + ", Pattern=" + theIntervalParam.getPattern());
						theNeedSetValue = correctIntervalParams(theIntervalParam, mCamSetting.mRecMode);
					}
				}
			//	初回以外、または補正した場合は設定する
				if (!mIsFirst || theNeedSetValue) {
					// Later visits, or a corrected first visit, send the preference values.
					// correctIntervalParams has already written corrected values to preferences,
					// so those are what get sent.
					theIntervalParam.fillFromPreferences(AppPreferences.getIntervalShotInterval(LiveViewActivity.this), AppPreferences.getIntervalShotPattern(LiveViewActivity.this));
					setIntervalParams(theIntervalParam);
				}
			}
	
	/**	インターバル撮影設定値を自動調整する */
			private void correctAndSetIntervalParamsIfNeed() {
				// Called after each settings refresh on FR: the preferences are checked against
				// the new rec mode, and the camera is updated only when something was corrected.
				CameraService.IntervalParam	theIntervalParam = new CameraService.IntervalParam();
				theIntervalParam.fillFromPreferences(AppPreferences.getIntervalShotInterval(LiveViewActivity.this), AppPreferences.getIntervalShotPattern(LiveViewActivity.this));
				if (correctIntervalParams(theIntervalParam, mCamSetting.mRecMode)) {
					setIntervalParams(theIntervalParam);
				}
			}
			
	//System
	//================================================================================
	/**
	**	インターバル撮影パラメータを自動調整する
	**
	**	@return 設定値を補正したか  
	***/
			private boolean correctIntervalParams(CameraService.IntervalParam inParam, int inRecMode) {
				// Tracks whether any value was changed, which is returned to the caller.
				boolean	theNeedSetValue = false;
	//	最小値をチェック
				if (inRecMode == 10 || inRecMode == 11) {
			//	インテリジェント時はさらに5秒を除外
					if (inRecMode == 11 && inParam.getInterval() == CameraService.IntervalParam.Interval.I_5SEC) {
						// Intelligent mode 11 does not allow 5 s, which becomes 15 s; for example,
						// mode 11 with 5 s returns true with 15 s.
						inParam.setInterval(CameraService.IntervalParam.Interval.I_15SEC); theNeedSetValue = true;
					}
				//	AUTO 時は15秒に補正
					if (inParam.getInterval().isIntervalAuto()) {
						// In modes 10 and 11 an AUTO interval becomes 15 s.
						inParam.setInterval(CameraService.IntervalParam.Interval.I_15SEC); theNeedSetValue = true;
					}
				} else if (inRecMode == 12 && !inParam.getInterval().isIntervalAuto()) {
			//	手動時は30分に補正
					inParam.setInterval(CameraService.IntervalParam.Interval.I_30MIN);
					// Mode 12 needs an AUTO interval, so a manual one becomes 30 minutes.
					theNeedSetValue = true;
				}
				// The interval is written to preferences on every call, changed or not.
				AppPreferences.setIntervalShotInterval(inParam.getInterval().jsonValue(), LiveViewActivity.this);
			//	設定値をチェック
				if (inRecMode == 12 && inParam.getPattern() == CameraService.IntervalParam.Pattern.STILL_AND_MOVIE) {
			//	静止画に補正
					inParam.setPattern(CameraService.IntervalParam.Pattern.STILL);
					// Mode 12 does not allow the still-and-movie pattern, which becomes still.
					theNeedSetValue = true;
				}
				// The pattern is also written every call, so preferences match what is returned.
				AppPreferences.setIntervalShotPattern(inParam.getPattern().jsonValue(), LiveViewActivity.this);
				return theNeedSetValue;
			}
										
	/**	インターバル撮影パラメータをカメラに設定する */
			private void setIntervalParams(CameraService.IntervalParam inParam) {
				// Without a service nothing is sent; a rejected command is reported through
				// onError as "setIntervalParam".
				CameraService	theCameraService = mApplicationContext.getCameraService();
				if (theCameraService == null) return;
				Log.v(TAG, "Will setIntervalParams:　Interval=" + inParam.getInterval() + ", Pattern=" + inParam.getPattern());
				int	theResult = theCameraService.setIntervalParams(inParam.getInterval().jsonValue(), inParam.getPattern().jsonValue());
				if (theResult != 0)
					onError("setIntervalParam", theResult);
			}
			
	}
	
	/**
	 * Polls camera status every second from a Timer started 500 ms after resume and stopped in
	 * onPause. PhotoModeSwitch also calls camStatus directly after a rec-mode change.
	 */
	private class CamStatusScanner {
		private Timer	mTimer;
		/**
		 * Set on each start and cleared by the first successful status; nothing else reads it.
		 */
		private boolean		mFirstTime;
		
		public void start() {
			// start is ignored while a timer is already running, so a second resume cannot create
			// a second poller.
			if (mTimer == null) {
				mFirstTime = true;
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
		// ============================================================================	
					@Override
					public void run() {
						camStatus();
					}
		// ============================================================================	
				}, 0, 1000);
			}
		}
		
		public void stop() {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}
		
		public void camStatus() {
			// synchronized keeps a direct call and a timer tick from filling the shared mCamStatus
			// at the same time.
			synchronized (this) {
				CameraService	theCameraService = mApplicationContext.getCameraService();
				if (theCameraService != null)
					if (theCameraService.camStatus(mCamStatus) == 0){
						didGetCamStatus();
					}
			}
		}
		
		private void didGetCamStatus() {
			if (mFirstTime) {
				mFirstTime = false;
			}
			
			mGetRecent.update();
			// The shutter is re-enabled once the camera reports a latest image, or on non-TR
			// cameras also mContDone. This ends the lock set by onStartShutter and onStopShutter.
			boolean	theEnable = mCamStatus.mLatestImage;
			if (!isCameraSeriesTR()) {
				theEnable = theEnable || mCamStatus.mContDone;
			}
			if (theEnable) {
				mShutter.setShutterStaffEnabledByShutter(true);
			}
			
			if (!isCameraSeriesTR()) {
				
				String	theWarningMassege;
				// Non-TR: wait messages 1 to 3 cover the live view with their text, and other
				// values clear a non-forced message. The past button and shutter are then
				// recomputed.
				switch (mCamStatus.mWaitMsg) {
					case 1:
					theWarningMassege = getString(R.string.please_wait_a_moment_processing_image_in_camera);
					break;
					case 2:
					theWarningMassege = getString(R.string.recording_movie);
					break;
					case 3:
					theWarningMassege =  getString(R.string.processing_image);
					break;
					default:
					theWarningMassege = null;
					break;
				}
				mGetRecent.setWaitMessage(theWarningMassege, false);
				mPastButton.update();
				mShutter.update();
			}
		}
		
	}
	
	/**
	 * Copies the camera's latest file. start disables the other controls and downloads it on a new
	 * thread, with PresentationHandler feeding the overlay; then it asks for confirmation or saves
	 * directly. GetLocation waits for a location fix if geotagging is on before registImages
	 * stores the image. The class is static and reaches the activity through mActivity from
	 * ImageDownloader.Handler.
	 */
	private static class RecentGetter extends ImageDownloader.Handler<LiveViewActivity> {
		private final static String		TAG = "RecentGetter";
		
		/**
		 * Receives download callbacks and forwards them to the activity's overlay.
		 */
		private PresentationHandler		mPresentationHandler = new PresentationHandler();
		private ImageDownloader.Image	mImage;
		private boolean	mLocationEnabled;
		private Dialog	mConfirmDialog;
		/**
		 * Re-enables the other controls and hides the overlay after 500 ms; used after the
		 * completion alert and after a cancel.
		 */
		private Runnable	mResumeOtherAction = new Runnable() {
		// ============================================================================	
			@Override
			public void run() {
				setOthersEnabled(true);
				((LiveViewActivity)mActivity).mGetRecent.disableGetRecentView(500);
			}
		// ============================================================================	
		};
		
		public RecentGetter(LiveViewActivity inActivity) {
			super(inActivity, false);
		}
		
		public void start(final boolean isNeedAutoSendRecentImage) {
			mActivity.runOnUiThread(new Runnable() {
		// ============================================================================	
				@Override
				public void run() {
					setOthersEnabled(false);
				}
		// ============================================================================	
			});
			// Geotagging applies only when the preference is on and location is enabled when the
			// copy starts.
			boolean	theGeotagEnabled = AppPreferences.getEmbedGeoTag(mActivity);
			mLocationEnabled = theGeotagEnabled && mApplicationContext.getLocationUpdater().isLocationEnable();
	        new Thread(){
		// ============================================================================	
	        	@Override
	        	public void run(){
					// Outside the golf app the request is for "latest"; in golf the last shutter
					// type chooses between latest.mov and latest.jpg.
					String theFileName = "latest";
					
					// ゴルフはファイルの種類で取得可否を分ける
					if ( mApplicationContext.isGolfApp() ){
						if(((LiveViewActivity)mActivity).mShutter.lastShutterIsMovie())
							theFileName = "latest.mov";
						else
							theFileName = "latest.jpg";
					}
					
					// The download runs on this thread before the dialog step is posted, so the
					// thumbnail and progress are already shown when the user is asked.
					getImages(
							Arrays.asList(new String[]{ theFileName }),
							false,
							mPresentationHandler
					);
					
							((LiveViewActivity)mActivity).runOnUiThread(new Runnable() {
					// ============================================================================	
								@Override
								public void run() {
									// Auto-copy saves without a dialog and clears the activity
									// flag, so the next status update does not start another copy.
									if(isNeedAutoSendRecentImage){
										new GetLocation().get(isNeedAutoSendRecentImage);
										((LiveViewActivity)mActivity).mIsNeedAutoSendRecentImage = false;
									}
									else
										showConfirmDialog();
								}
							// ============================================================================	
							});
		 // ============================================================================	
	        	}
	        }.start();
		}
		
		@Override
		public void pauseActivity(Activity inActivity) {
			// Cancelling an open dialog runs its cancel listener: for the confirmation that is
			// acceptsCancel, for the location wait dialog it sets the abort flags.
			if (mConfirmDialog != null) mConfirmDialog.cancel();
			
			super.pauseActivity(inActivity);
		}
		
		@Override
		protected void resumeActivity() {
			// Re-applies the download state to the resumed activity: controls disabled, overlay
			// with thumbnail, current progress.
			setOthersEnabled(false);
			enableGetRecentView();
			setProgress(mImage);
		}
		
		@Override
		protected void complete(final boolean inErrorOccured) {
			// The result alert is shown only while not paused and only without an error. With no
			// image at all the controls are simply restored.
			if (mActivity != null) mActivity.runOnUiThread(new Runnable() {
		// ============================================================================	
				@Override
				public void run() {
					if (!mPaused) {
						if (mImage != null) {
							if(!inErrorOccured)
								((LiveViewActivity)mActivity).mGetRecent.showCompletionAlert(mImage.getResult(), mResumeOtherAction);
						} else
							if (mActivity != null) ((LiveViewActivity)mActivity).runOnUiThread(mResumeOtherAction);
					}
				}
		// ============================================================================	
			});
		}
		
		private void showConfirmDialog() {
			String	theMessage = String.format(mActivity.getString(R.string.fmt_confirm_to_save_recent_image),
												mActivity.getString(R.string.recent_image)
											  );
			// Warns in the text that the save will have no geotag when location is unavailable.
			if (!mLocationEnabled) theMessage += "\n" + mActivity.getString(R.string.save_image_without_geo_tag);
			mConfirmDialog = new AlertDialog.Builder(mActivity)
				.setMessage(theMessage)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
		// ============================================================================	
					@Override
					public void onCancel(DialogInterface dialog) {
						// Back or outside-tap cancels the same way as the Cancel button.
						mConfirmDialog = null;
						acceptsCancel();
					}
		// ============================================================================	
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		// ============================================================================	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mConfirmDialog = null;
						acceptsCancel();
					}
		// ============================================================================	
				})
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
		// ============================================================================	
					public void onClick(DialogInterface dialog, int id) {
						// Saving goes through GetLocation, which may wait for a location fix
						// first.
						mConfirmDialog = null;
						new GetLocation().get(false);
					}
		// ============================================================================	
				})
				.show();
		}
		
		private void acceptsCancel() {
			// Releases this handler. When paused the activity is disconnected and finished;
			// otherwise the controls come back on the UI thread.
			dissociate();
			if (mPaused)
				disconnectAndFinish();
			else
				if (mActivity != null) mActivity.runOnUiThread(mResumeOtherAction);
		}
		
		private void enableGetRecentView() {
			// Does nothing until the downloader has reported an image.
			if (mActivity != null)
				if (mImage != null) ((LiveViewActivity)mActivity).mGetRecent.enableGetRecentView(mImage.mThumbnail);
		}
		
		private void setOthersEnabled(boolean inEnabled) {
			// Disables or enables get-recent, the shutter and switch, and zoom together; the
			// shutter flags redraw through update.
			if (mActivity != null) {
				((LiveViewActivity)mActivity).mGetRecent.setEnabledByRecentGetter(inEnabled);
				((LiveViewActivity)mActivity).mShutter.setShutterStaffEnabledByRecentGetter(inEnabled);
				((LiveViewActivity)mActivity).mZoomButtons.setEnabled(inEnabled);
			}
		}
		
		private void setProgress(final ImageDownloader.Image inImage) {
			if (mActivity != null) mActivity.runOnUiThread(new Runnable() {
		// ============================================================================	
				@Override
				public void run() {
					((LiveViewActivity)mActivity).mGetRecent.setProgress(inImage);
				}
		// ============================================================================	
			});
		}
		
		/**
		 * add stores the image and shows its thumbnail; both start callbacks, update and done push
		 * progress, with null meaning the size is unknown. isCanceled reports the static cancel
		 * flag so back press and network loss can stop the copy.
		 */
		private class PresentationHandler extends ImageDownloader.Handler<LiveViewActivity>.PresentationHandler {
			@Override
			public void add(ImageDownloader.Image inImage) {
				mImage = inImage;
				if (mActivity != null) ((LiveViewActivity)mActivity).runOnUiThread(new Runnable() {
		// ============================================================================	
					@Override
					public void run() {
						enableGetRecentView();
					}
		// ============================================================================	
				});
			}
			
			@Override
			public void start(int inTotal) {
				setProgress(null);
			}
			
			@Override
			public void start(ImageDownloader.Image inImage, int inCurrent) {
				setProgress(inImage);
			}
			
			@Override
			public void done(ImageDownloader.Image inImage) {
				super.done(inImage);
				setProgress(inImage);
			}
			
			@Override
			public void update(ImageDownloader.Image inImage) {
				setProgress(inImage);
			}
			
			@Override
			public boolean isCanceled() {
				// Static flag shared with the activity; a new get-recent click clears it.
				return mIsDownloadCancel;
			}
			
		}
		
		
		private class GetLocation {
			/**
			 * mAbort stops the wait for a location fix; mNoSave also drops the save. Cancel and
			 * the abort button set both, while the save-without-geotag button sets only mAbort.
			 */
			private boolean		mAbort;
			private boolean		mNoSave;
			
			public void get(boolean isNeedAutoSendRecentImage) {
				// Both flags are reset for each save attempt.
				mAbort = mNoSave = false;
				
				// The wait dialog appears only when geotagging is on, a fix is still missing and
				// the copy is not automatic.
				if (mLocationEnabled && !isNeedAutoSendRecentImage) {
					if ( !mApplicationContext.getLocationUpdater().isLocationValid() ) {
						showWaitDialog();
					}
				}
				startDownloadThread(new Thread(){
		// ============================================================================	
					@Override
					public void run() {
						// A save abandoned during the wait is treated like a cancel of the whole
						// copy.
						if (mLocationEnabled && !waitLocationBeValid()) {
							acceptsCancel();
							return;
						}
						registImages();
					}
		// ============================================================================	
				});
				return;
			}
			
			private void showWaitDialog() {
				mConfirmDialog = new AlertDialog.Builder(mActivity)
					.setMessage(R.string.determining_location)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
		// ============================================================================	
						@Override
						public void onCancel(DialogInterface dialog) {
							mConfirmDialog = null;
							mAbort = mNoSave = true;
						}
		// ============================================================================	
					})
					.setNegativeButton(R.string.abort_save, new DialogInterface.OnClickListener() {
		// ============================================================================	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mConfirmDialog = null;
							mAbort = mNoSave = true;
						}
		// ============================================================================	
					})
					.setPositiveButton(R.string.save_image_without_geo_tag, new DialogInterface.OnClickListener() {
		// ============================================================================	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mConfirmDialog = null;
							mAbort = true;
						}
		// ============================================================================	
					})
					.show();
			}
			
			private boolean waitLocationBeValid() {
				// Without a wait dialog this returns at once. With one, it polls every 100 ms
				// until the fix is valid or the user aborts; an abort disables geotagging and
				// returns true (save without tag) unless mNoSave is set.
				if (mConfirmDialog != null) {
					while (!mApplicationContext.getLocationUpdater().isLocationValid()) {
						if (mAbort) {
							mLocationEnabled = false;
							return mNoSave ? false : true;
						}
						Util.sleep(100);
					}
					// After a valid fix the wait dialog is closed from this thread, and the image
					// receives the current location.
					mConfirmDialog.dismiss();
				}
				if (mImage != null)
					mImage.setLocation(mApplicationContext.getLocationUpdater().getLocation());
				return true;
			}
			
		}
	}
		
	
//Fields
	private static final String		TAG = "LiveViewActivity";
	private static final int  		SELF_TIMER_TRIPLE = 100;	// トリプルモード
	private static final int    	SELF_TIMER_DELAY  = 10;
		
	/**
	 * Bit flags telling correctViewValue which change triggered it; the still/movie and past-mode
	 * bits can be combined.
	 */
	private static final int	kModeSelectorMask_None = 0;
	private static final int	kModeSelectorMask_ByStillMovieMode = 0x0001;
	private static final int	kModeSelectorMask_ByPastOnOffMode = 0x0002;
	
	public static final String	Intentkey_IsFirst = "IsFirst";
	/**
	 * Extra keys passed to LiveViewSettingActivity by showSettingDialog.
	 */
	public static final String	INTENTKEY_IS_MOVIE = "IS_MOVIE";
	public static final String	INTENTKEY_REC_MODE = "REC_MODE";
	public static final String	INTENTKEY_IS_TR	   = "isCameraSeriesTR";
	public static final String	INTENTKEY_IS_EX_OR_ZR = "isCameraSeriesEXorZR";
	public static final String	INTENTKEY_IS_FR = "isCameraSeriesFR";
	
	/**
	 * Static so the static RecentGetter's handler can read it. Back press and the network
	 * callbacks set it, and a get-recent click clears it.
	 */
	private static boolean		mIsDownloadCancel;
	
	private ActionBar			mActionBar;
	private SurfaceHolder.Callback	mSurfaceHolderCallback;
	private GLSurfaceView.Renderer		mGLSurfaceViewRenderer;
	private SurfaceView			mLiveView;
	private View			mLiveViewHider;
	private SelfTimerSwitch		mSelfTimerSwitch;
	private LedLightSWitch		mLedLightSWitch;
	private PhotoModeSwitch		mPhotoModeSwitch;
	private Shutter			mShutter;
	private GetRecent		mGetRecent;
	private CamStatusScanner		mCamStatusScanner;
	private PastButton		mPastButton;
	private ZoomButtons		mZoomButtons;
	private LinearLayout	mButtonRemote;
	private LinearLayout	mButtonLookIn;
	private ImageButton		mFullScreenButton;
	private CamSettingScanner	mCamSettingScanner;
	/**
	 * Set before opening another screen of this app, so disconnect ends the live view but keeps
	 * the camera connection.
	 */
	protected boolean		mDoNotDisconnect;
	/**
	 * Set by _start for auto-copy after a still shot and cleared by RecentGetter after the
	 * automatic save.
	 */
	private boolean			mIsNeedAutoSendRecentImage;
	
	/**
	 * Shared objects filled in place by CameraService.camSetting and camStatus and read by every
	 * helper.
	 */
	private CameraService.CamSetting	mCamSetting = new CameraService.CamSetting();
	private CameraService.CamStatus		mCamStatus = new CameraService.CamStatus();
	/**
	 * Changed by setActive and update; onPrepareOptionsMenu applies it to every item.
	 */
	private boolean		mOptionsMenuEnabled = true;
	private boolean		mFocusEnabled = true;
	/**
	 * Set by network loss or forced termination; it decides whether the completion alert finishes
	 * the activity and is passed to endLive.
	 */
	private boolean		mTerminated = false;
	private boolean		mRecentCopyCancel = false;			//オート／マニュアルでコピー中か
	/**
	 * Read from the application context in onCreate, and cleared by the setup scan.
	 */
	private boolean		mIsFirst = false;
	 
@Override
	public void onConfigurationChanged(Configuration inConfig) {
		super.onConfigurationChanged(inConfig);
		// Orientation changes only affect the photo-mode button's visibility.
		adjustToOrientation(inConfig);
	}
	
@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.live_view, menu);
		return true;
	}

@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Every item follows mOptionsMenuEnabled; update calls invalidateOptionsMenu after
		// changing it.
		for (int i=0; i<menu.size(); ++i) {
			MenuItem	theMenuItem = menu.getItem(i);
			theMenuItem.setEnabled(mOptionsMenuEnabled);
		}
		return true;
	}
	
	
// BAR
@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is refused, by returning not consumed, while recording, or while a copy is running
		// and the menu is disabled. Otherwise it finishes the activity.
		boolean	theConsumed = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			if (mShutter.isInRecMovie()) {
				//録画中
				theConsumed = false;
				break;
			}
			if (!mOptionsMenuEnabled && mRecentCopyCancel) {
				//取り込み中
				theConsumed = false;
				break;
			}
			//	Finish
			finish();
			break;
		case R.id.setting:
			showSettingDialog();
			break;
		default:
			theConsumed = super.onOptionsItemSelected(item);
			break;
		}
		return theConsumed;
	}
	
@Override
	protected void onCreate(Bundle inSavedInstanceState) {
		super.onCreate(inSavedInstanceState);

		// The layout comes from getLayoutResID, so a subclass can supply its own.
		setContentView(getLayoutResID());
		
		getIntent();
		
		// The first-visit flag decides whether the setup scan reads camera defaults or restores
		// stored choices.
		mIsFirst   =	mApplicationContext.getLiveViewIsFirst();
		
		// ActionBarの戻る選択
		mActionBar = getActionBar();
		if(mActionBar!=null)
    		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		// Look Inの選択
		mButtonRemote = (LinearLayout)findViewById(R.id.buttonRemote);
		// The Remote tab stands for this screen, so it is disabled. Look In and full-screen stay
		// disabled until the setup scan finishes.
		mButtonRemote.setOnClickListener(this);
		mButtonRemote.setEnabled(false);
		mButtonLookIn = (LinearLayout)findViewById(R.id.buttonLookIn);
		setEnabledForLookInButton(false /* 初期化直後は、無効に */);
		
		// フルスクリーンボタン
		mFullScreenButton = (ImageButton)findViewById(R.id.fullScreenButton);
		setEnabledForFullScreenButton(false);
		
		// LiveViewHider
		mLiveViewHider = (View)findViewById(R.id.liveViewHider);
		
		// SelfTimerSwitch
		mSelfTimerSwitch = new SelfTimerSwitch();
		
		//LedLightSWitch
		mLedLightSWitch = new LedLightSWitch();
		
		//PhotoModeSwitch
		mPhotoModeSwitch = new PhotoModeSwitch();
		
		// The helpers are built in this order before any scan starts. GetRecent's constructor uses
		// mLiveViewHider, which is set above.
		mZoomButtons = new ZoomButtons();
		
		//Past Button
		mPastButton = new PastButton();
		
		//Shutter Button
		mShutter = new Shutter();
		
		//GetRecent
		mGetRecent = new GetRecent();
		
	// LiveView
	//------------------------------------------------------------------------------------
	//	Initialize
		mApplicationContext.setLiveViewManager(new LiveViewManager(mApplicationContext));
		// A new LiveViewManager is installed in the application context on each create.
		LiveViewManager	theLiveViewManager = mApplicationContext.getLiveViewManager();
		if (theLiveViewManager != null) {
			mLiveView = (SurfaceView)findViewById(R.id.liveView);
			// The layout decides the rendering path: a GLSurfaceView gets a GL renderer, and a
			// plain SurfaceView gets a holder callback. Whichever is created also supplies the
			// image rectangle for tap-to-focus.
			if (mLiveView instanceof GLSurfaceView) {
		//	GL Rendering
				ActivityManager		theActivityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
				ConfigurationInfo	theInfo = theActivityManager.getDeviceConfigurationInfo();
			//	Use GL 2.0
				Log.i(TAG, "info.getGlEsVersion()=" + theInfo.getGlEsVersion());
				// GLES 2 is used on API 8 and later when reqGlEsVersion is at least 0x20000, with
				// the major version in the upper 16 bits; otherwise GLES 1.
				if (Build.VERSION.SDK_INT >= 8 &&
					theInfo.reqGlEsVersion >= 0x20000)
				{
					((GLSurfaceView)mLiveView).setEGLContextClientVersion(2);
					mGLSurfaceViewRenderer = theLiveViewManager.getGLSurfaceViewRenderer(2);
					((GLSurfaceView)mLiveView).setRenderer(mGLSurfaceViewRenderer);
					Log.i(TAG, "use GLSurfaceView(GLES 2).");
				} else {	// Use GL 1.x
					if (Build.VERSION.SDK_INT >= 8)
						((GLSurfaceView)mLiveView).setEGLContextClientVersion(1);
					mGLSurfaceViewRenderer = theLiveViewManager.getGLSurfaceViewRenderer(1);
					((GLSurfaceView)mLiveView).setRenderer(mGLSurfaceViewRenderer);
					Log.i(TAG, "use GLSurfaceView(GLES 1).");
				}
			} else {
		//	SurfaceView Rendering
				mSurfaceHolderCallback = theLiveViewManager.getSurfaceHolderCallback();
				mLiveView.getHolder().addCallback(mSurfaceHolderCallback);
				// The aspect-ratio callback is wired only for the SurfaceView path and goes to the
				// overridable hook.
				theLiveViewManager.setFrameAspectRatioChangedCallback(
					new LiveViewManager.FrameAspectRatioChangedCallback() {
		// ============================================================================	
						@Override
						public void onFrameAspectRatioChanged(Rect inRect) {
							onLiveviewFrameAspectRatioChanged(inRect);
						}
		// ============================================================================	
					}
				);
				Log.i(TAG, "use SurfaceView.");
			}
		//	Click Action
			mLiveView.setOnTouchListener(new View.OnTouchListener() {
		// ============================================================================	
				private Point	mLastPoint = new Point(-1, -1);
				
			// OnTouch Listener
			// ----------------------------------------------------------------------------
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean	theConsumed = false;
					// ACTION_DOWN resets the last point and falls through to the ACTION_MOVE code.
					// The touch is clamped to the image rectangle and converted to image pixels
					// with the renderer scale. For example, rect left 40, scale 2 and touch x 140
					// give image x 50.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mLastPoint.x = -1;
						mLastPoint.y = -1;
					case MotionEvent.ACTION_MOVE:
						float	theX_p = event.getX();
						float	theY_p = event.getY();
						LiveViewManager.ImageRectProvider
								theRectProvider = getLiveViewImageRectProvider();
						RectF	theRect = theRectProvider.getImageRect();
						if      (theX_p < theRect.left)  theX_p = theRect.left;
						else if (theX_p > theRect.right) theX_p = theRect.right;
						if      (theY_p < theRect.top)    theY_p = theRect.top;
						else if (theY_p > theRect.bottom) theY_p = theRect.bottom;
						PointF	theScale = theRectProvider.getImageScale();
						int		theX = (int)((theX_p - theRect.left) / theScale.x);
						int		theY = (int)((theY_p - theRect.top) / theScale.y);
						
						// Only ACTION_DOWN sends a focus command; moves are consumed but send
						// nothing.
						if (event.getAction() == MotionEvent.ACTION_DOWN &&
							(theX != mLastPoint.x ||
							 theY != mLastPoint.y))
						{
							focus(theX, theY);
							mLastPoint.x = theX;
							mLastPoint.y = theY;
						}
						// DOWN and MOVE are consumed; other actions return false.
						theConsumed = true;
						break;
					}
					return theConsumed;
				}
			// ----------------------------------------------------------------------------
			});
		}
		
//	Spacer
		int	theSpacerHeight = 0;
		if (Build.VERSION.SDK_INT >= 14) {
			if (!ViewConfiguration.get(this).hasPermanentMenuKey())
				theSpacerHeight = 0;
		}
		View	theSpacer = (View)findViewById(R.id.spacer);
		ViewGroup.LayoutParams	theParams = theSpacer.getLayoutParams();
		theParams.height = theSpacerHeight;
		theSpacer.setLayoutParams(theParams);
		
//	Send Device Name
		CameraService	theCameraService = mApplicationContext.getCameraService();
		// The name view and CamSettingScanner exist only with a camera service, so the scanner is
		// null-checked wherever it is used.
		if (theCameraService != null) {
			TextView	theNameView = (TextView)findViewById(R.id.deviceNameView);
			if (theNameView != null) {
				CameraConnectionManager	theCameraConnectionManager = mApplicationContext.getCameraConnectionManager();
				theNameView.setText(theCameraConnectionManager.getName());
			}
			mCamSettingScanner = new CamSettingScanner();
		}
		
		mCamStatusScanner = new CamStatusScanner();
		
	//	Network Listerner
		setNotificationListener(new CameraActivity.NotificationListener() {
		// ============================================================================	
			@Override
			public void onNetworkDisconnected() {
				// Marks termination and cancels any running copy before the base handling runs.
				mTerminated = true;
				mIsDownloadCancel = true;
				super.onNetworkDisconnected();
			}
			
			@Override
			public void onTerminate() {
				// 接続を強制終了する場合は、ファイルコピーを中断する
				mTerminated = true;
				mIsDownloadCancel = true;
				// With a copy running, it is cancelled and the connection dropped; otherwise the
				// activity just finishes.
				ImageDownloader.Handler<?>	theHandler = mApplicationContext.getImageDownloadHandler();
				if (theHandler != null) {
					theHandler.cancel(true, false);
					disconnect();
				} else
					finish();
			}
			
			@Override
			public void onStartShutter(int inDelay) {
				// Shutter notifications can arrive before mShutter exists, hence the null checks.
				if (mShutter != null)
					mShutter.onStartShutterWithCountdown(inDelay);
			}
			
			@Override
			public void onStopShutter(int inCause) {
				if (mShutter != null) {
				mShutter.onStopShutter(true, inCause);
				postProcess("stopShutter", inCause);
				}
			}
			
			@Override
			public void onStopRecMovie(int cause) {
				if (mShutter != null) {
				mShutter.onStopRecMovie(cause);
				postProcess("stopRecMovie", cause);
			}
			}
			
		private void postProcess(String theCmd, int cause) {
			int theErrorCode = 0;
			// Stop causes 4, 5, 8 and 9 are reported through onError as their negatives; for
			// example, cause 4 becomes onError(cmd, -4). Other causes, including 0, report
			// nothing.
			switch (cause) {
					case 4:
							theErrorCode = -4;					
							break;
					case 5:
							theErrorCode = -5;
							break;
					case 8:
							theErrorCode = -8;
							break;
					case 9:
							theErrorCode = -9;
							break;
					default:
							break;						
				}
				if ( theErrorCode!= 0 ) {
					onError(theCmd, theErrorCode);
				}
			}
			@Override
			public void onTryFail(int inResult) {
				Log.i(TAG, "CameraConnectionTry fail. result=" + inResult);
			}
			
			@Override
			public void onTryConnected(final String inMode, final String inType) {
				LiveViewActivity.this.runOnUiThread(new Runnable(){
		// ============================================================================	
					public void run(){
						// Mode "web" opens MultiViewActivity and finishes without disconnecting;
						// other modes are only logged.
						if (inMode.equals("web"))
						{
							Intent	theIntent = null;
							theIntent = new Intent(LiveViewActivity.this, MultiViewActivity.class);
							
							if(theIntent != null){
								//選択されたアクティビティへの遷移
								startActivity(theIntent);
							}
							
							mDoNotDisconnect = true;				// disconnect しない
							finish();
						} else {
							Log.w(TAG, "\"" + inMode + "\" is unknow mode.");
						}
					}
		// ============================================================================	
				});
			}
			
			@Override
			public void onTryBusy(String inNameOther) {
				Log.i(TAG, "Camera is busy: \"" + inNameOther + "\"");
				finish();
			}
			
			@Override
			public void onTryAppMode(String inAppMode) {
				Log.i(TAG, "app_mode is still \"" + inAppMode + "\"");
				// A camera still in FREE mode is asked to switch to WEBSERVER.
				if (inAppMode.equals("FREE")) {
					CameraService theCameraService = mApplicationContext.getCameraService();
					if (theCameraService != null)
					theCameraService.setAppMode("WEBSERVER");
				}
			}
			
		});
		
	//	Set Operation History
		mApplicationContext.getOperationHistoryMgr().addOperationHistory("LiveView");
	}
	
@Override
	protected void onResume() {
		super.onResume();
		
		// Orientation is applied again, since the configuration may have changed while paused.
		adjustToOrientation(getResources().getConfiguration());
		
		// The setup scan starts at once on its own Timer thread.
		if (mCamSettingScanner != null)
			mCamSettingScanner.start();
		
		if (mLiveView instanceof GLSurfaceView)
			((GLSurfaceView)mLiveView).onResume();
		
		// Live view, location updates (only when no camera is paired) and status polling start 500
		// ms later on the UI thread.
		Timer	theTimer = new Timer();
		theTimer.schedule(new TimerTask() {
		// ============================================================================	
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
		// ============================================================================	
					public void run() {
						// The delayed start is skipped if the activity began finishing during
						// those 500 ms.
						if (isFinishing()) {
							Log.w(TAG, "Already finishing, so not start live.");
						} else {
							LiveViewManager	theLiveViewManager = mApplicationContext.getLiveViewManager();
							if (theLiveViewManager != null)
								theLiveViewManager.startLive();
							if (!mApplicationContext.hasPairingCamera())
								mApplicationContext.getLocationUpdater().start();
							mCamStatusScanner.start();
						}
					}
		// ============================================================================	
				});
			}
		// ============================================================================	
		}, 500);

		// Recomputes the get-recent button right away, before status polling starts.
		if (mGetRecent != null) mGetRecent.update();
	}

@Override
	protected void onPause() {
		// Stops any capture, status polling, location updates and live view.
		mShutter.stop();
		
		mCamStatusScanner.stop();
		if (!mApplicationContext.hasPairingCamera())
			mApplicationContext.getLocationUpdater().stop();
		
		LiveViewManager	theLiveViewManager = mApplicationContext.getLiveViewManager();
		if (theLiveViewManager != null)
			theLiveViewManager.endLive(mTerminated);
		
		if (mLiveView instanceof GLSurfaceView)
			((GLSurfaceView)mLiveView).onPause();
		
		int	theConfigurations = getChangingConfigurations();
		if (theConfigurations != 0)
			Log.i(TAG, "ChangingConfigurations=" + String.format("0x%08x", theConfigurations));
		// On an orientation change the connection is kept and the activity is not finished on
		// pause, so the recreated activity reuses the connection.
		if ((theConfigurations & ActivityInfo.CONFIG_ORIENTATION) != 0) {
			mPreventFinishOnPause = true;
			mKeepConnect = true;
		}
		super.onPause();
	}	
	
@Override
	public void disconnect() {
		LiveViewManager	theLiveViewManager = mApplicationContext.getLiveViewManager();
		// Live view ends in every case; the camera connection is kept when mDoNotDisconnect was
		// set for a move to another screen of this app.
		if (theLiveViewManager != null)
			theLiveViewManager.endLive(mTerminated);
		if (!mDoNotDisconnect)
			super.disconnect();
	}
	
@Override
	public void onClick(View inSender) {
		// Clicks on the Remote tab are ignored because this screen already is the remote.
		if (inSender != mButtonRemote) {
			if (inSender == mButtonLookIn) 
				{
					Log.w(TAG, "onClick: mButtonLookIn");
					// The Look In tab is disabled and highlighted at once, so a second tap cannot
					// start a second switch.
					mButtonLookIn.setEnabled(false);
				//	Set look_in app_mode
					mButtonLookIn.setBackgroundResource(R.drawable.btn_select_tab_selected);
					mButtonRemote.setBackgroundResource(R.drawable.btn_select_tab);
					Util.startAndjoin(new Thread() {
		// ============================================================================
						@Override
						public	void run() {
							LiveViewManager	theLiveViewManager = mApplicationContext.getLiveViewManager();
							if (theLiveViewManager != null)
								theLiveViewManager.endLive(mTerminated);
							// Live view ends and the thread waits 250 ms before the camera is
							// switched to WEBSERVER mode.
							Util.sleep(250);
							CameraService	theCameraService = mApplicationContext.getCameraService();
							if (theCameraService != null) {
								theCameraService.changeAppMode("WEBSERVER");
							}
							CameraConnectionManager	theCameraConnectionManager = mApplicationContext.getCameraConnectionManager();
							if (theCameraConnectionManager != null) {
								theCameraConnectionManager.disconnectFromCamera();
								// The connection is dropped and retried with pending command 100
								// and the same name, address, port and info; onTryConnected then
								// opens MultiViewActivity for mode "web".
								int		thePendingCommand = 100;
								String	theName = theCameraConnectionManager.getConnectedName();
								String	theAddress = theCameraConnectionManager.getConnectedAddress();
								int	thePort = theCameraConnectionManager.getConnectedPort();
								HashMap<String, String>	theInfo = theCameraConnectionManager.getConnectedInfo();
								mApplicationContext.CameraConnectionTryStart(theName, theAddress, thePort, theInfo, thePendingCommand);
							}
						}
					});
				}else
				if ( inSender.getId() == R.id.fullScreenButton ){
					Log.w(TAG, "onClick: fullScreenButton");
					onClickFullScreenButton(inSender);
				}else{	
					// Any other click hides the mode-select layout if it exists.
					RelativeLayout	theModeSelect = (RelativeLayout)findViewById(R.id.btnModeSelect);
					if (theModeSelect != null)
						theModeSelect.setVisibility(View.GONE);
				}
		}
	}
	
@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if ( android.R.id.home == item.getItemId() ) {
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open selector, in the order photo mode, self-timer, flash.
		if (mPhotoModeSwitch.isShown()) {
			mPhotoModeSwitch.cancelSelect();
		} else if (mSelfTimerSwitch.isShown()) {
			mSelfTimerSwitch.cancelSelect();
		} else if (mLedLightSWitch.isShown()) {
			mLedLightSWitch.cancelSelect();
		} else {
	//	録画中は戻らない
			if (!mShutter.isInRecMovie()) {
			// Unless recording, a running copy is flagged for cancel and then the base back
			// handling runs; while recording, back does nothing.
			ImageDownloader.Handler<?>	theImageDownloadHandler = mApplicationContext.getImageDownloadHandler();
			if(theImageDownloadHandler!=null){
				mIsDownloadCancel = true;
			}
					super.onBackPressed();
			}
		}
	}

	
//Protected_Interfaces
//================================================================================
@SuppressWarnings("all")
	protected boolean isFullScreenMode(){
		// Hook for subclasses; false here, so the normal-mode controls are shown.
		return false;
	}
		
@SuppressWarnings("all")
	protected int getLayoutResID(){
		// Hook for subclasses that use another layout.
		return R.layout.activity_live_view;
	}

@SuppressWarnings("all")
	protected void onClickFullScreenButton(View inView){
		// Opens the full-screen activity and finishes this one without dropping the camera
		// connection.
		Intent theIntent = null;
		theIntent = new Intent(LiveViewActivity.this, FullScreenLiveViewActivity.class);
		
		if(theIntent != null){
			//選択されたアクティビティへの遷移
			startActivity(theIntent);
		}
		mDoNotDisconnect = true;				// disconnect しない
		finish();
	}
	
@SuppressWarnings("all")
	protected void onLiveviewFrameAspectRatioChanged(Rect inRect) {
		// Hook for subclasses; here the new frame size is only logged.
		Log.v(TAG, "onLiveviewFrameAspectRatioChanged(" + inRect.width() + ", " + inRect.height() + ")");
	}

//System
//================================================================================
	private void cancelSelectableSwitches() {
		// Only the first open selector is closed.
		if (mPhotoModeSwitch.isShown()) {
			mPhotoModeSwitch.cancelSelect();
		} else if (mSelfTimerSwitch.isShown()) {
			mSelfTimerSwitch.cancelSelect();
		} else if (mLedLightSWitch.isShown()) {
			mLedLightSWitch.cancelSelect();
		}
	}
	
	private void adjustToOrientation(Configuration inConfig) {
		// Only the photo-mode button depends on orientation.
		mPhotoModeSwitch.adjustToConfiguration(inConfig);
	}

	private void showSettingDialog() {
		//LiveViewSettingActivityへの遷移
		mDoNotDisconnect = true;				// disconnect しない
		// Passes the current still/movie selection, record mode and camera series so the settings
		// screen can show matching options; mDoNotDisconnect keeps the connection.
		Intent theIntent = new Intent(this, LiveViewSettingActivity.class);
		theIntent.putExtra(INTENTKEY_IS_MOVIE	, mShutter.isMovieSelected());
		theIntent.putExtra(INTENTKEY_REC_MODE	, mPhotoModeSwitch.getRecMode());
		theIntent.putExtra(INTENTKEY_IS_TR		, isCameraSeriesTR());
		theIntent.putExtra(INTENTKEY_IS_EX_OR_ZR, mApplicationContext.getCameraConnectionManager().isCameraSeriesEXorZR());
		theIntent.putExtra(INTENTKEY_IS_FR		, isCameraSeriesFR());
		startActivity(theIntent);
	}
	
	private void focus(final int inX, final int inY) {
		// Ignored while a capture is active. The values are image coordinates from the touch
		// handler, or -2,-2 and -1,-1 from the past button; they are sent unchanged.
		if(mFocusEnabled){
			Util.startAndjoin(new Thread(){
		// ============================================================================	
				@Override
				public void run() {
					CameraService	theCameraService = mApplicationContext.getCameraService();
					if (theCameraService != null) {
						int	theResult = theCameraService.focus(inX, inY);
						if (theResult != 0)
							onError("focus", theResult);
					}
				}
			});
		}
	}

	private void onError(String inCommand, int inResult) {
		mApplicationContext.onError(inCommand, inResult);
	}
	
	private LiveViewManager.ImageRectProvider getLiveViewImageRectProvider() {
		// Returns whichever rendering object onCreate created; the cast relies on it implementing
		// ImageRectProvider.
		return (mGLSurfaceViewRenderer != null)?
					(LiveViewManager.ImageRectProvider)mGLSurfaceViewRenderer: (LiveViewManager.ImageRectProvider)mSurfaceHolderCallback;
	}
	
	//ゴルフ撮影モード時のみライブビューを開始/停止する
	private void startOrStopLiveIfNeed(boolean isStart) {
		// Golf photographing mode only: stopping the live view shows a forced recording message,
		// and restarting clears it with a forced null.
		if (isGolfPhotographingMode()) {
			if (isStart) {
				LiveViewManager	theLiveViewManager = mApplicationContext.getLiveViewManager();
				if (theLiveViewManager != null)
					theLiveViewManager.startLive();
				mGetRecent.setWaitMessage(null, true);
			} else {
				LiveViewManager	theLiveViewManager = mApplicationContext.getLiveViewManager();
				if (theLiveViewManager != null)
					theLiveViewManager.endLive(mTerminated);
				mGetRecent.setWaitMessage(getString(R.string.recording_movie), true);
			}
		}
	}
	
	private void setEnabledForLookInButton(boolean inEnabled) {
		if (mButtonLookIn != null) {
			// The click listener is removed as well as the button disabled, so no clicks reach
			// onClick while it is off.
			mButtonLookIn.setOnClickListener(inEnabled? this: null);
			mButtonLookIn.setEnabled(inEnabled);
		}
	}
	
	private void setEnabledForFullScreenButton(boolean inEnabled) {
		if (mFullScreenButton != null) {
			// Same pattern as Look In; update and the setup scan switch it.
			mFullScreenButton.setOnClickListener(inEnabled? this: null);
			mFullScreenButton.setEnabled(inEnabled);
		}
	}
	
	private boolean isGolfPhotographingMode() {
		// Golf photographing mode is rec mode 9 in the golf app.
		return (mApplicationContext.isGolfApp() && mCamSetting.mRecMode == 9);
	}
	
	private boolean isCameraSeriesTR() {
		// Camera series checks ask the connection manager each time.
		return mApplicationContext.getCameraConnectionManager().isCameraSeriesTR();
	}
	
    private boolean isCameraSeriesFR() {
		return mApplicationContext.getCameraConnectionManager().isCameraSeriesFR();
	}
	
	private void setLeftIconToTextView(TextView inTextView, int inResId) {
		if (inTextView != null) {
			Drawable	theDrawable = getResources().getDrawable(inResId);
			if (theDrawable != null) {
				theDrawable.setBounds(0, 0, (theDrawable.getIntrinsicWidth() * 8) / 10, (theDrawable.getIntrinsicHeight() * 8) / 10);
				inTextView.setCompoundDrawables(theDrawable, null, null, null);
				inTextView.setCompoundDrawablePadding(30);
				}
		}
	}
}
