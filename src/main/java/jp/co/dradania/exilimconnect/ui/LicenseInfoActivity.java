/*
 * Shows the license text, read from a raw resource decoded as UTF-16, in a text view, and closes
 * when the action bar home item is selected.
 */
package jp.co.dradania.exilimconnect.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.util.TextUtil;

public class LicenseInfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license_info);
		
		TextView theTextView = (TextView) findViewById(R.id.licenseInfoTextView);
		String theString = TextUtil.readRawTextResource(R.raw.license, "UTF-16", this);
		// The text is set only when both the view and the read result exist, so a null result
		// leaves the view as laid out.
		if (theTextView != null && theString != null) {
		 theTextView.setText(theString);
		}
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean theIsDone = false;
		switch (item.getItemId()) {
		// Home finishes the activity and is reported as handled; other items get the default
		// handling.
		case android.R.id.home:
			finish();
			theIsDone = true;
			break;
		default:
			theIsDone = super.onOptionsItemSelected(item);
		}
		return theIsDone;
	}

}
