/*
 * Geomagnetic calibration screen built on MTCalibrationCommonActivity, whose shared code calls
 * onCalibrationEnd and onCalibrationSuccess. onCreate decodes the guide image once the image view
 * has been laid out. onResume binds the status text, reports the analytics screen and writes the
 * calibration control values to the sensor at getAddress(). The two hooks then update that text,
 * so they depend on onResume having looked it up.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;

/**
 * 地磁気補正を行う画面を表示します。
 *
 */
public class GeomagnetismCalibrationActivity extends MTCalibrationCommonActivity {
    private static final String TAG = GeomagnetismCalibrationActivity.class.getSimpleName();

    private TextView mGeomagnetismInfoTextView;

    // ------------------------------------------------------------------------
    // Override Activity Methods.
    // ------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_geomagnetism_calibration);
        final ImageView theImageView = (ImageView) findViewById(R.id.geomagnetismImage);
        // Decoding waits for the first global layout so the view has its size; the listener
        // removes itself, so this runs only once.
        theImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        theImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        setDecodeImageFromResource(R.drawable.calibration3, theImageView);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looked up in onResume rather than onCreate, so each resume resets the text and writes
        // the control values again.
        mGeomagnetismInfoTextView = (TextView) findViewById(R.id.geomagnetismInfoText);

        mGeomagnetismInfoTextView.setText(R.string.correction_of_the_geomagnetic_sensor);

        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_m02_2);

        // センサーへ地磁気補正の制御値を書き込む
        mApp.writeMTGolfControlPoint(getAddress(),
                (byte) 1,
                (byte) 5, 500L);
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onCalibrationEnd() {
        mGeomagnetismInfoTextView.setText(R.string.calibration_detecting);
        mGeomagnetismInfoTextView.invalidate();
    }

    @Override
    protected void onCalibrationSuccess() {
        mGeomagnetismInfoTextView.setText(R.string.ok);
        mGeomagnetismInfoTextView.invalidate();
    }

}
