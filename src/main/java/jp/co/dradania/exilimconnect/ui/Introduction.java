/*
 * Runs a four-step introduction (PAIRING, LOOKIN, REMOTE, ALBUM), each step shown as a frame
 * animation with a title and a message. An intent extra chooses opening mode. In that mode the
 * step buttons and Back are disabled, and the done button walks the steps in order before
 * recording acceptance and finishing. Otherwise any step button can be chosen and the done button
 * just finishes. Every step change goes through startAnimeView, which releases the previous
 * animation before loading the next, while onPause and onResume stop and restart whatever
 * animation is the background.
 */
package jp.co.dradania.exilimconnect.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.app.AppPreferences;
import jp.co.dradania.exilimconnect.app.RemoteApp;

public class Introduction extends Activity implements View.OnClickListener {
	private static final String TAG = "Introduction";
	
	/**
	 * intentに使うKEY。起動モードを指定します。
	 */
	public static final String Intentkey_IsOpeningMode = "IsOpeningMode";


	/**
	 * Cast from getApplicationContext in onCreate; here it is used only to show the opening-mode
	 * alert.
	 */
	protected RemoteApp mApplicationContext;

	private Button mDoneButton;
	/**
	 * Step selector buttons; startAnimeView resets their backgrounds and enabled state on every
	 * step change.
	 */
	private Button mPairingButton, mLookInButton, mRemoteButton, mAlbumButton;
	private ImageView mAnimeView;
	private TextView mTitleText, mSubText;

	/**
	 * Step now on screen; GoNextMode advances from it and the step buttons overwrite it.
	 */
	private Mode mCurrentMode;
	
	/**
	 * Set from the IsOpeningMode extra, false when the extra is absent; read by onClick,
	 * onBackPressed and startAnimeView.
	 */
	private Boolean mIsOpeningMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_introduction);
		
		mApplicationContext = (RemoteApp) getApplicationContext();
		mDoneButton = (Button) findViewById(R.id.done_button);
		mDoneButton.setOnClickListener(this);
		
		mPairingButton = (Button) findViewById(R.id.buttonPaining);
		mPairingButton.setOnClickListener(this);
		mLookInButton = (Button) findViewById(R.id.buttonLook);
		mLookInButton.setOnClickListener(this);
		mRemoteButton = (Button) findViewById(R.id.buttonRemote);
		mRemoteButton.setOnClickListener(this);
		mAlbumButton = (Button) findViewById(R.id.buttonAlbum);
		mAlbumButton.setOnClickListener(this);

		mAnimeView = (ImageView) findViewById(R.id.animeView);
		
		mTitleText = (TextView) findViewById(R.id.titleTextView);
		mSubText = (TextView) findViewById(R.id.subTextView);

		// The mode must be read before the first startAnimeView call, because that call uses it to
		// set the step buttons' enabled state.
		Intent theIntent = getIntent();
		if (theIntent != null) {
			mIsOpeningMode = theIntent.getBooleanExtra(Intentkey_IsOpeningMode, false);
		}

		// アニメーション最初の画面
		mCurrentMode = Mode.PAIRING;

		// animationの開始
		startAnimeView(mCurrentMode);

		// In opening mode the done button reads "next" and an informational alert is shown over
		// the first step.
		if (mIsOpeningMode) {
			mDoneButton.setText(R.string.next);
			mApplicationContext.infoAlert(this, R.string.introduction_alert_title, R.string.introduction_alert_message, R.string.next);
		} else {
			mDoneButton.setText(R.string.back);
		}
	}

	@Override
	public void onDestroy() {
		mAnimeView.setBackgroundResource(R.drawable.introduction_album_anime);

		// アニメーションをきっちり片付ける
		if (Build.VERSION.SDK_INT >= 16) {
			// setBackground exists from API level 16; earlier releases only have
			// setBackgroundDrawable.
			mAnimeView.setBackground(null);
		} else {
			mAnimeView.setBackgroundDrawable(null);
		}

		System.gc();
		
		super.onDestroy();
	}
	
	public void onClick(View inView) {
		// In opening mode each press advances one step, and the activity finishes only when
		// GoNextMode reports no further step. From PAIRING, the third press reaches ALBUM and
		// relabels the button; the fourth stores acceptance and finishes.
		if (inView == mDoneButton) {
			if (mIsOpeningMode) {
				if (GoNextMode() == false) {
					AppPreferences.setIntroductionAccepted(true, this);
					finish();
				}
			} else {
				finish();
			}
		} else if (inView == mPairingButton) {
			// startAnimeView disables the button of the step on screen, so these branches only
			// switch to a different step.
			mCurrentMode = Mode.PAIRING;
			startAnimeView(mCurrentMode);
		} else if (inView == mLookInButton) {
			mCurrentMode = Mode.LOOKIN;
			startAnimeView(mCurrentMode);
		} else if (inView == mRemoteButton) {
			mCurrentMode = Mode.REMOTE;
			startAnimeView(mCurrentMode);
		} else if (inView == mAlbumButton) {
			mCurrentMode = Mode.ALBUM;
			startAnimeView(mCurrentMode);
		}
	}

	@Override
	protected void onPause() {
		// Only an AnimationDrawable background is stopped; its frames stay loaded so onResume can
		// restart it.
		Drawable theDrawable = mAnimeView.getBackground();
		if (theDrawable instanceof AnimationDrawable) {
			AnimationDrawable theAnime = (AnimationDrawable) theDrawable;
			theAnime.stop();
		}
		
		// When the activity is closing, the frames are released here as well, before onDestroy.
		if (isFinishing()) {
			disposeCurrentAnime();
		}

		super.onPause();

	}

	@Override
	protected void onResume() {
		// Restarts the animation stopped in onPause; on first launch startAnimeView has already
		// started it.
		Drawable theDrawable = mAnimeView.getBackground();
		if (theDrawable instanceof AnimationDrawable) {
			AnimationDrawable theAnime = (AnimationDrawable) theDrawable;
			theAnime.start();
		}

		super.onResume();
		
	}
	
	@Override
	public void onBackPressed() {
		// In opening mode Back is ignored, so the done button is the only way through the
		// introduction.
		if (mIsOpeningMode) {
			// オープニングモード中は戻る無効化
		} else {
			super.onBackPressed();
		}
	}

	enum Mode {
		PAIRING, LOOKIN, REMOTE, ALBUM,
	}
	
	/**
	 * 次のモードへ進めます。
	 * @return true:次のモードへ遷移したのでfinish()しないで下さい
	 */
	private boolean GoNextMode() {
		// Cleared only at ALBUM, the last step, where there is nothing to load and the caller
		// finishes.
		boolean theIsStartAnimation = true;
		
		switch (mCurrentMode) {
		case PAIRING:
			mCurrentMode = Mode.LOOKIN;
			break;
		case LOOKIN:
			mCurrentMode = Mode.REMOTE;
			break;
		case REMOTE:
			mCurrentMode = Mode.ALBUM;
			// ALBUM is the last step, so the button is relabeled for the press that will finish.
			mDoneButton.setText(R.string.done);
			break;
		case ALBUM:
			theIsStartAnimation = false;
			break;
		default:
			Log.e(TAG, "GoNextMode invalid mode=" + mCurrentMode);
			return false;
		}

		if (theIsStartAnimation) {
			startAnimeView(mCurrentMode);
		} else {
			return false;
		}

		return true;
	}

	private void startAnimeView(Mode inMode) {
		// These stay 0 only for an unknown mode, and that path returns before they are used.
		int theAnimeResId = 0;
		int theTitleResId = 0;
		int theSubTextResId = 0;

		// ボタン背景を一旦未選択状態で初期化
		mPairingButton.setBackgroundResource(R.drawable.btn_opening_pairing);
		mLookInButton.setBackgroundResource(R.drawable.btn_opening_look);
		mRemoteButton.setBackgroundResource(R.drawable.btn_opening_remote);
		mAlbumButton.setBackgroundResource(R.drawable.btn_opening_album);

		// オープニングモード中はボタン無効
		if (mIsOpeningMode) {
			mPairingButton.setEnabled(false);
			mLookInButton.setEnabled(false);
			mRemoteButton.setEnabled(false);
			mAlbumButton.setEnabled(false);
		} else {
			// ボタン有効
			mPairingButton.setEnabled(true);
			mLookInButton.setEnabled(true);
			mRemoteButton.setEnabled(true);
			mAlbumButton.setEnabled(true);
		}

		// The chosen step's button gets its pressed background and is disabled even outside
		// opening mode, so tapping the current step again does nothing.
		switch (inMode) {
			case PAIRING:
				theAnimeResId = R.drawable.introduction_pairing_anime;
				theTitleResId = R.string.introduction_title_pairing;
				theSubTextResId = R.string.introduction_message_pairing;
				mPairingButton.setBackgroundResource(R.drawable.btn_opening_pairing_pressed);
				mPairingButton.setEnabled(false);
				break;
			case LOOKIN:
				theAnimeResId = R.drawable.introduction_look_anime;
				theTitleResId = R.string.introduction_title_look;
				theSubTextResId = R.string.introduction_message_look;
				mLookInButton.setBackgroundResource(R.drawable.btn_opening_look_pressed);
				mLookInButton.setEnabled(false);
				break;
			case REMOTE:
				theAnimeResId = R.drawable.introduction_remote_anime;
				theTitleResId = R.string.introduction_title_remote;
				theSubTextResId = R.string.introduction_message_remote;
				mRemoteButton.setBackgroundResource(R.drawable.btn_opening_remote_pressed);
				mRemoteButton.setEnabled(false);
				break;
			case ALBUM:
				theAnimeResId = R.drawable.introduction_album_anime;
				theTitleResId = R.string.introduction_title_album;
				theSubTextResId = R.string.introduction_message_album;
				mAlbumButton.setBackgroundResource(R.drawable.btn_opening_album_pressed);
				mAlbumButton.setEnabled(false);
				break;
			default:
				Log.e(TAG, "startAnimeView invalid mode=" + inMode);
				return;
		}

		mTitleText.setText(theTitleResId);
		mSubText.setText(theSubTextResId);

		// The previous frames are released before the next animation loads.
		disposeCurrentAnime();

		// The cast requires each step's animation resource to inflate to an AnimationDrawable; the
		// new one is started at once.
		mAnimeView.setBackgroundResource(theAnimeResId);
		AnimationDrawable theAnime = (AnimationDrawable) mAnimeView
				.getBackground();
		theAnime.start();
	}

	
	/**
	 * Detaches the background first, then stops the animation and clears every frame's callback,
	 * so that the frames can be collected.
	 */
	private void disposeCurrentAnime() {
		// Taken before the background is cleared, because afterwards getBackground no longer
		// returns it.
		Drawable theDrawable = mAnimeView.getBackground();

		// アニメーションをきっちり片付ける
		if (Build.VERSION.SDK_INT >= 16) {
			mAnimeView.setBackground(null);
		} else {
			mAnimeView.setBackgroundDrawable(null);
		}

		// Cleanup runs only for an AnimationDrawable; any other background, or none, is just
		// detached.
		if (theDrawable instanceof AnimationDrawable) {
			AnimationDrawable thePrevAnime = (AnimationDrawable) theDrawable;
			if (thePrevAnime.isRunning()) {
				thePrevAnime.stop();
			}
			Drawable theFrame;

			// The frames' bitmaps are not recycled: the resources' drawable cache shares them with
			// the next load of the same animation.
			for (int i = 0; i < thePrevAnime.getNumberOfFrames(); i++) {
				theFrame = thePrevAnime.getFrame(i);
				theFrame.setCallback(null);
			}
			thePrevAnime.setCallback(null);
			
			System.runFinalization();
			System.gc();
		}
	}

	private boolean isRunningPairingAnime() {
		// Replaces the current background with the pairing animation before asking whether it
		// runs.
		mAnimeView.setBackgroundResource(R.drawable.introduction_pairing_anime);
			AnimationDrawable theAnime = (AnimationDrawable) mAnimeView.getBackground();
			return theAnime.isRunning();
	}

	private void startOrEndPairingAnime() {
		// The loaded pairing animation is started if idle and stopped if running.
		mAnimeView.setBackgroundResource(R.drawable.introduction_pairing_anime);

		AnimationDrawable theAnime = (AnimationDrawable) mAnimeView.getBackground();
		if (!theAnime.isRunning()) {
			theAnime.start();
		} else {
			theAnime.stop();
		}
	}

}
