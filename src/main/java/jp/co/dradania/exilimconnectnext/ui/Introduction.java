/*
 * Shows a tour of the app's features one page at a time, each page with a frame animation, a
 * title, a message and a coloured separator line. An intent extra picks one of two modes. In
 * opening mode the page buttons are disabled, the back key does nothing, and the done button steps
 * through the pages with GoNextMode, saving acceptance and closing after the last one. Otherwise
 * the page buttons jump freely and the done button just closes. Whether the snap story page
 * exists, and which album content appears, depends on SnapStoryNotificationMgr.isShow and
 * isGolfApp.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.snapstory.SnapStoryNotificationMgr;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;

/**
 * アプリ紹介画面
 * 
 */
public class Introduction extends Activity implements View.OnClickListener {

	/** 最初に起動されたか否かのフラグを示すキー */
	public static final String EXTRA_IS_OPENING_MODE = "IsOpeningMode";

	/**
	 * Tag for the error logs written when a mode reaches a default switch branch.
	 */
	private static final String TAG = "Introduction";

	/** アプリケーション */
	protected App mApplicationContext;

	/** アニメーション表示 */
	private ImageView mAnimeView;

	/** タイトルテキストビュー */
	private TextView mTitleText;

	/** セパレートライン */
	private View mSeparatorLine;

	/** サブテキストビュー */
	private TextView mSubText;

	/** 終了ボタン */
	private Button mDoneButton;

	/** ペアリングボタン */
	private ImageButton mPairingButton;

	/** ルックインボタン */
	private ImageButton mLookInButton;

	/** リモートライブビュー */
	private ImageButton mRemoteButton;

	/** アルバムボタン */
	private ImageButton mAlbumButton;

	/** スナップ連写ボタン */
	private ImageButton mSnapStoryButton;

	/** アプリ最初の起動フラグ */
	private Boolean mIsOpeningMode;

	/** 現在表示中のアニメの種類 */
	private Mode mCurrentMode;

	/** 各ページの種類定義 */
	enum Mode {
		PAIRING, LOOKIN, REMOTE, ALBUM, SNAP_STORY,
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removing the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The no-title request has to come before this call, because Android rejects window
		// feature requests after content is set.
		setContentView(R.layout.activity_introduction);

		// Instantiate an application context
		mApplicationContext = App.getApp(this);

		// 終了・戻るボタン
		mDoneButton = (Button) findViewById(R.id.done_button);
		mDoneButton.setOnClickListener(this);

		// 各ボタン
		mPairingButton = (ImageButton) findViewById(R.id.buttonPaining);
		mPairingButton.setOnClickListener(this);
		mLookInButton = (ImageButton) findViewById(R.id.buttonLook);
		mLookInButton.setOnClickListener(this);
		mRemoteButton = (ImageButton) findViewById(R.id.buttonRemote);
		mRemoteButton.setOnClickListener(this);
		mAlbumButton = (ImageButton) findViewById(R.id.buttonAlbum);
		mAlbumButton.setOnClickListener(this);

		// スナップ連写ボタン
		mSnapStoryButton = (ImageButton) findViewById(R.id.buttonSnapStory);
		// When the snap story page is not offered, the button gets no listener and is hidden with
		// GONE, so it takes no layout space. startAnimeView still sets its image and enabled
		// state.
		if (SnapStoryNotificationMgr.isShow(this, App.getApp(this))) {
			mSnapStoryButton.setOnClickListener(this);
		} else {
			View storyButton = findViewById(R.id.buttonSnapStory);
			if (storyButton != null) {
				storyButton.setVisibility(View.GONE);
			}
		}

		// アニメ表示
		mAnimeView = (ImageView) findViewById(R.id.animeView);
		// タイトルテキスト
		mTitleText = (TextView) findViewById(R.id.titleTextView);
		// セパレートライン
		mSeparatorLine = findViewById(R.id.imageLine);
		// サブテキスト
		mSubText = (TextView) findViewById(R.id.subTextView);

		// フラグの取得
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra reads as false, so a launch without it opens in browse mode with a
			// back button.
			mIsOpeningMode = intent.getBooleanExtra(EXTRA_IS_OPENING_MODE,
					false);
		}

		// ペアリングのアニメ表示
		mCurrentMode = Mode.PAIRING;
		// Every launch starts on the pairing page, and opening mode also relabels the button to
		// next and shows an info alert.
		startAnimeView(mCurrentMode);
		if (mIsOpeningMode) {
			mDoneButton.setText(R.string.next);
			AlertUtil.infoAlert(this, R.string.introduction_alert_title,
					R.string.introduction_alert_message, R.string.next);
		} else {
			mDoneButton.setText(R.string.back);
		}
	}

	@Override
	public void onDestroy() {
		// Loads the remote animation resource and then clears the view, so it holds no drawable
		// before a garbage collection is requested.
		setAnimeViewDrawable(R.drawable.introduction_remote_anime);
		// 画像を削除
		clearAnimeViewDrawable();
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		if (view == mDoneButton) {
			/* 「次へ」「戻る」ボタン */
			if (mIsOpeningMode) {
				if (!GoNextMode()) {
					AppPreferences.setIntroductionAccepted(true, this);
					finish();
				}
			} else {
				finish();
			}
		} else if (view == mPairingButton) {
			/* ペアリング */
			mCurrentMode = Mode.PAIRING;
			startAnimeView(mCurrentMode);
		} else if (view == mLookInButton) {
			/* ルックイン */
			mCurrentMode = Mode.LOOKIN;
			startAnimeView(mCurrentMode);
		} else if (view == mRemoteButton) {
			/* リモートライブビュー */
			mCurrentMode = Mode.REMOTE;
			startAnimeView(mCurrentMode);
		} else if (view == mAlbumButton) {
			/* アルバム */
			mCurrentMode = Mode.ALBUM;
			startAnimeView(mCurrentMode);
		} else if (view == mSnapStoryButton) {
			/* スナップ連写 */
			mCurrentMode = Mode.SNAP_STORY;
			startAnimeView(mCurrentMode);
		}
	}

	/**
	 * ポーズ時にアニメーションを停止し、終了時はリソースを解放します。
	 */
	@Override
	protected void onPause() {
		// 再生中のアニメを停止
		Drawable drawable = getAnimeViewDrawable();
		if (drawable instanceof AnimationDrawable) {
			AnimationDrawable animation = (AnimationDrawable) drawable;
			animation.stop();
		}
		// When the pause is part of finishing, the images are released here instead of waiting for
		// onDestroy.
		if (isFinishing()) {
			// 画像を削除
			clearAnimeViewDrawable();
			disposeCurrentAnime();
		}
		super.onPause();
	}

	/**
	 * ポーズからの復帰時にアニメーション再生を再開します。
	 */
	@Override
	protected void onResume() {
		Drawable drawable = getAnimeViewDrawable();
		if (drawable instanceof AnimationDrawable) {
			// アニメーションの開始
			AnimationDrawable animation = (AnimationDrawable) drawable;
			// Resumes the animation stopped in onPause, and the analytics screen name depends on
			// the mode.
			animation.start();
		}
		// GA
		GoogleAnalyticsSender.sendGAScreen(mIsOpeningMode ? R.string.ga_screen_i01_1
				: R.string.ga_screen_i01_1_apostrophe);
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// In opening mode back is ignored, so the only way out is stepping through every page with
		// the done button.
		if (!mIsOpeningMode) {
			super.onBackPressed();
		}
	}

	/**
	 * 次の画面へ移動します。
	 * 
	 * @return true:次画面へ移行できた false:次画面がなく画面移動していない
	 */
	private boolean GoNextMode() {
		// Stays true unless the current page is the last one in the sequence; a false result
		// leaves the page unchanged.
		boolean isSuccess = true;
		// スナップ連写が有るかどうか
		boolean isSnapStory = SnapStoryNotificationMgr.isShow(this,
				App.getApp(this));

		// Trace: a non-golf app with snap story goes PAIRING, LOOKIN, REMOTE, ALBUM, SNAP_STORY
		// and returns false from SNAP_STORY, while a golf app or one without snap story stops at
		// ALBUM.
		switch (mCurrentMode) {
		case PAIRING:
			mCurrentMode = Mode.LOOKIN;
			break;
		case LOOKIN:
			mCurrentMode = Mode.REMOTE;
			break;
		case REMOTE:
			mCurrentMode = Mode.ALBUM;
			// For example, a golf app moving from REMOTE to ALBUM relabels the button done here,
			// and the next press returns false from the ALBUM case.
			if (mApplicationContext.isGolfApp() || !isSnapStory) {
				mDoneButton.setText(R.string.done);
			}
			break;
		case ALBUM:
			if (!mApplicationContext.isGolfApp() && isSnapStory) {
				mCurrentMode = Mode.SNAP_STORY;
				mDoneButton.setText(R.string.done);
			} else {
				isSuccess = false;
			}
			break;
		case SNAP_STORY:
			isSuccess = false;
			break;
		default:
			Log.e(TAG, "GoNextMode invalid mode=" + mCurrentMode);
			return false;
		}

		// Only a successful move changes the page, so on the last page the view stays as it is
		// while the caller closes the activity.
		if (isSuccess) {
			startAnimeView(mCurrentMode);
		}
		return isSuccess;

	}

	/**
	 * アニメーション再生を開始します
	 * 
	 * @param mode
	 * 
	 */
	private void startAnimeView(Mode mode) {
		// Each case assigns all four ids before they are used, and the default branch returns
		// before any of them is read.
		int titleId, messageId, animeId, lineColorId;
		boolean isGolfApp = mApplicationContext.isGolfApp();

		// ボタンの色リセット
		mPairingButton.setImageResource(R.drawable.btn_opening_pairing);
		mLookInButton.setImageResource(R.drawable.btn_opening_look);
		mRemoteButton.setImageResource(R.drawable.btn_opening_remote);
		if (isGolfApp) {
			mAlbumButton.setImageResource(R.drawable.btn_opening_analyze);
		} else {
			mAlbumButton.setImageResource(R.drawable.btn_opening_e_album);
		}
		mSnapStoryButton.setImageResource(R.drawable.btn_opening_s_story);
		if (mIsOpeningMode) {
			mPairingButton.setEnabled(false);
			mLookInButton.setEnabled(false);
			mRemoteButton.setEnabled(false);
			mAlbumButton.setEnabled(false);
			mSnapStoryButton.setEnabled(false);
		} else {
			mPairingButton.setEnabled(true);
			mLookInButton.setEnabled(true);
			mRemoteButton.setEnabled(true);
			mAlbumButton.setEnabled(true);
			mSnapStoryButton.setEnabled(true);
		}

		// ボタン種別判定
		switch (mode) {
		// ペアリングボタンの場合
		case PAIRING:
			animeId = R.drawable.introduction_pairing_anime;
			titleId = isGolfApp ? R.string.introduction_title_pairing_mt
					: R.string.introduction_title_pairing;
			messageId = isGolfApp ? R.string.introduction_message_pairing_mt
					: R.string.introduction_message_bluetooth;
			lineColorId = R.color.app_magenta;
			// ボタン押下
			mPairingButton
					.setImageResource(R.drawable.btn_opening_pairing_pressed);
			// Disabling the shown page's button makes a tap on the current page do nothing.
			mPairingButton.setEnabled(false);
			break;
		// ルックインボタンの場合
		case LOOKIN:
			animeId = R.drawable.introduction_look_anime;
			titleId = R.string.introduction_title_look;
			messageId = R.string.introduction_message_look;
			lineColorId = R.color.app_magenta;
			// ボタン押下
			mLookInButton.setImageResource(R.drawable.btn_opening_lookin_pressed);
			mLookInButton.setEnabled(false);
			break;
		// リモートライブビューボタンの場合
		case REMOTE:
			animeId = R.drawable.introduction_remote_anime;
			titleId = isGolfApp ? R.string.introduction_title_remote_mt
					: R.string.introduction_title_remote;
			messageId = isGolfApp ? R.string.introduction_message_remote_mt
					: R.string.introduction_message_remote;
			lineColorId = R.color.app_magenta;
			// ボタン押下
			mRemoteButton.setImageResource(R.drawable.btn_opening_remote_pressed);
			mRemoteButton.setEnabled(false);
			break;
		// 再生ボタンの場合
		case ALBUM:
			animeId = isGolfApp ? R.drawable.introduction_analyze_anime
					: R.drawable.introduction_e_album_anime;
			titleId = isGolfApp ? R.string.introduction_title_analyze
					: R.string.introduction_title_exilim_album;
			messageId = isGolfApp ? R.string.introduction_message_analyze_mt
					: R.string.introduction_message_exilim_album;
			// The separator uses the album colour only on the non-golf album page and the snap
			// story colour on the snap story page; every other page uses magenta.
			lineColorId = isGolfApp ? R.color.app_magenta : R.color.exilim_album;
			// ボタン押下
			if (isGolfApp) {
				mAlbumButton.setImageResource(R.drawable.btn_opening_analyze_pressed);
			} else {
				mAlbumButton.setImageResource(R.drawable.btn_opening_e_album_pressed);
			}
			mAlbumButton.setEnabled(false);
			break;
		// スナップ連写ボタンの場合
		case SNAP_STORY:
			animeId = R.drawable.introduction_snapstory_anime;
			titleId = R.string.introduction_title_snap_story;
			messageId = R.string.introduction_message_snap_story;
			lineColorId = R.color.snap_story;
			// ボタン押下
			mSnapStoryButton
					.setImageResource(R.drawable.btn_opening_s_story_pressed);
			mSnapStoryButton.setEnabled(false);
			break;
		default:
			Log.e(TAG, "startAnimeView invalid mode=" + mode);
			return;
		}
		// textviewに種類を設定
		mTitleText.setText(titleId);
		mSubText.setText(messageId);

		mSeparatorLine.setBackgroundColor(getResources().getColor(lineColorId));

		// 現在のアニメを停止
		Drawable drawable = getAnimeViewDrawable();
		if (drawable instanceof AnimationDrawable) {
			AnimationDrawable animation = (AnimationDrawable) drawable;
			if (animation.isRunning()) {
				animation.stop();
			}
		}
		// 画像を削除
		clearAnimeViewDrawable();
		setAnimeViewDrawable(animeId);

		// 新しいアニメを開始
		drawable = getAnimeViewDrawable();
		if (drawable instanceof AnimationDrawable) {
			AnimationDrawable animation = (AnimationDrawable) drawable;
			animation.start();
		}
	}

	/**
	 * 使用中アニメーションを解放します。
	 */
	private void disposeCurrentAnime() {
		// The drawable is read before the view is cleared, so its frames can still be reached
		// after the view drops it.
		Drawable drawable = getAnimeViewDrawable();
		// 画像を削除
		clearAnimeViewDrawable();
		if (drawable instanceof AnimationDrawable) {
			// アニメの解放
			AnimationDrawable animation = (AnimationDrawable) drawable;
			if (animation.isRunning()) {
				animation.stop();
			}
			// Each frame bitmap is recycled at most once because of the isRecycled check, and each
			// frame's callback is set to null.
			for (int i = 0; i < animation.getNumberOfFrames(); i++) {
				// フレームのリサイクル
				Drawable frame = animation.getFrame(i);
				if (frame instanceof BitmapDrawable) {
					Bitmap bm = ((BitmapDrawable) frame).getBitmap();
					if (!bm.isRecycled())
						bm.recycle();
				}
				frame.setCallback(null);
			}
			animation.setCallback(null);

			// ガベージコレクタを要求
			System.runFinalization();
			System.gc();
		}
	}

	/**
	 * アニメーション表示要素からドローオブジェクトを取得します。
	 * 
	 * @return Drawableオブジェクト
	 */
	private Drawable getAnimeViewDrawable() {
		return mAnimeView.getDrawable();
	}

	/**
	 * 指定されたリソースIDのドローオブジェクトをアニメーション表示用ImageViewへ設定します。
	 * 
	 * @param resourceId
	 *            アニメーション定義を持つリソースID
	 */
	private void setAnimeViewDrawable(int resourceId) {
		mAnimeView.setImageResource(resourceId);
	}

	/**
	 * アニメーション表示用ImageViewのDrawableを解除します。
	 */
	@SuppressWarnings("deprecation")
	private void clearAnimeViewDrawable() {
		final int version = Build.VERSION.SDK_INT;
		if (version >= Build.VERSION_CODES.JELLY_BEAN) {
			// A null drawable removes the view's reference to the current animation.
			mAnimeView.setImageDrawable(null);
		} else {
			mAnimeView.setImageDrawable(null);
		}
	}
}
