/*
 * Third-stage calibration screen, built like Calibration1Activity but with a different layout,
 * image and prompt. After the first layout it decodes R.drawable.calibration4 into the image, and
 * each resume resets the prompt text, logs an analytics screen and writes a control point to the
 * device at getAddress().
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

public class Calibration3Activity extends MTCalibrationCommonActivity {
	private static final String TAG = Calibration3Activity.class.getSimpleName();

	private TextView mCalibrationInfoTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		setContentView(R.layout.activity_calibration3);
		final ImageView theImageView = (ImageView) findViewById(R.id.calibration3Image);
		// One-shot layout listener: the image is decoded only once the view has been measured.
		theImageView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver vto = theImageView.getViewTreeObserver();
				vto.removeOnGlobalLayoutListener(this);
				setDecodeImageFromResource(R.drawable.calibration4, theImageView);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The text view field is set here, so onCalibrationEnd() and onCalibrationSuccess() expect
		// onResume to have run first.
		mCalibrationInfoTextView = (TextView) findViewById(R.id.calibrationInfoText);
		mCalibrationInfoTextView.setText(R.string.calibration_address);
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_m02_4);
		final String address = getAddress();
		// Uses arguments 1, 6 and 500L, where Calibration1Activity uses 1, 3 and 500L.
		mApp.writeMTGolfControlPoint(address, (byte) 1, (byte) 6, 500L);
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onCalibrationEnd() {
		// Switches the prompt to the detecting message; invalidate() requests a redraw.
		mCalibrationInfoTextView.setText(R.string.calibration_detecting);
		mCalibrationInfoTextView.invalidate();
	}

	@Override
	protected void onCalibrationSuccess() {
		mCalibrationInfoTextView.setText(R.string.ok);
		mCalibrationInfoTextView.invalidate();
	}
}
