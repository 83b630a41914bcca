/*
 * Shows the license text, read from a raw resource as UTF-16, in a text view, and closes when the
 * home item is chosen.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.util.TextUtil;

public class LicenseInfoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license_info);

		TextView textView = (TextView) findViewById(R.id.licenseInfoTextView);
		String licenseText = TextUtil.readRawTextResource(R.raw.license,
				"UTF-16", this);
		// If either the view or the text is null, nothing is set.
		if (textView != null && licenseText != null) {
			textView.setText(licenseText);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}

		// Any other item goes to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
