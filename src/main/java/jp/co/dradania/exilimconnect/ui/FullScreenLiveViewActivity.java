package jp.co.dradania.exilimconnect.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import jp.co.dradania.exilimconnect.R;

/**
 * Activity for showing camera liveview with no action bar.
 * This activity will show liveview while setting the requested orientation with the aspect ratio of liveview image.
 */
public class FullScreenLiveViewActivity extends LiveViewActivity
{
	private static final String TAG = FullScreenLiveViewActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate because a window feature can't be requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean isFullScreenMode() {
		return true;
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.activity_live_view2;
	}

	// click event handler
	@Override
	protected void onClickFullScreenButton(View v) {
		Intent theIntent = new Intent(this, LiveViewActivity.class);
		if (theIntent != null) {
			startActivity(theIntent);
		}
		// Set before finish() so the flag is already in place while this activity shuts down.
		mDoNotDisconnect = true;
		finish();
	}

	@Override
	protected void onLiveviewFrameAspectRatioChanged(Rect inRect) {
		// Wider than tall gives landscape (e.g. 640x480). A square or taller frame gives portrait.
		setRequestedOrientation((inRect.width() > inRect.height()) ?
			ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
