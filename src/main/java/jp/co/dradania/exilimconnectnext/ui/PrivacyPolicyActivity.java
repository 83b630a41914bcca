/*
 * Shows the privacy policy layout with an Up arrow in the action bar; tapping the arrow ends the
 * screen.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import jp.co.dradania.exilimconnectnext.R;

/**
 * プライバシーポリシー表示用Activity. The text is the layout's string resource.
 */
public class PrivacyPolicyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_policy);

		// The activity has no action bar when its theme has none, so the arrow is set only when
		// one exists.
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// Shows the Up arrow handled in onOptionsItemSelected.
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}

		// Menu items other than Up go to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
