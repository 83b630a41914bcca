/*
 * First calibration step screen: it shows an instruction image and text, and on every resume asks
 * the app to write a control point value to the device at getAddress(). The inherited calibration
 * flow then calls onCalibrationEnd() and onCalibrationSuccess(), which update the text view.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;

public class Calibration1Activity extends MTCalibrationCommonActivity {
	private static final String TAG = Calibration1Activity.class.getSimpleName();

	private TextView mCalibrationInfoTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		setContentView(R.layout.activity_calibration1);
		final ImageView theImageView = (ImageView) findViewById(R.id.calibration1Image);
		// Decoding waits for the first layout pass so the ImageView has its size; removing the
		// listener first makes the decode run only once.
		theImageView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver vto = theImageView.getViewTreeObserver();
				vto.removeOnGlobalLayoutListener(this);
				setDecodeImageFromResource(R.drawable.calibration2, theImageView);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The view is looked up here rather than in onCreate, so the calibration callbacks below
		// rely on onResume having run.
		mCalibrationInfoTextView = (TextView) findViewById(R.id.calibrationInfoText);
		mCalibrationInfoTextView.setText(R.string.calibration_relax);
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_m02_3);
		final String address = getAddress();
		// Sent again on each resume with arguments 1, 3 and 500L; Calibration3Activity sends 1, 6
		// and 500L instead.
		mApp.writeMTGolfControlPoint(address, (byte) 1, (byte) 3, 500L);
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onCalibrationEnd() {
		mCalibrationInfoTextView.setText(R.string.calibration_detecting);
		mCalibrationInfoTextView.invalidate();
	}

	@Override
	protected void onCalibrationSuccess() {
		mCalibrationInfoTextView.setText(R.string.ok);
		mCalibrationInfoTextView.invalidate();
	}
}
