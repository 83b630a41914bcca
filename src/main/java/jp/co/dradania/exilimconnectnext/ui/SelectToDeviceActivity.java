/*
 * Offers a choice between pairing with a camera and pairing with an MT device by starting
 * PairingActivity or MTPairingActivity for a result, and closes itself once either one returns.
 * The return button and the action bar Up/Home item both just finish the activity.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import jp.co.dradania.exilimconnectnext.R;

public class SelectToDeviceActivity extends Activity implements View.OnClickListener {

    private static final String TAG = SelectToDeviceActivity.class.getSimpleName();

    /**
     * カメラペアリング要求コード
     */
    private static final int REQUEST_CODE_PAIRING = 0x01;
    /** MTペアリング要求コード */
    private static final int REQUEST_CODE_MT_PAIRING = 0x2;

	@Override
	protected void onCreate(Bundle inSavedInstanceState) {
		super.onCreate(inSavedInstanceState);
        Log.i(TAG, "onCreate");
		setContentView(R.layout.activity_select_to_device);

        // All three buttons share this activity as their click listener, and onClick tells them
        // apart by view id.
        final ImageButton theToCameraButton = (ImageButton)findViewById(R.id.toCameraButton);
        theToCameraButton.setOnClickListener(this);
        final ImageButton theToMTButton = (ImageButton)findViewById(R.id.toMtButton);
        theToMTButton.setOnClickListener(this);
        final Button theReturnButton = (Button)findViewById(R.id.returnButton);
        theReturnButton.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem inItem) {
        boolean isConsumption;

        switch (inItem.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                isConsumption = true;
                break;
            default:
                isConsumption = super.onOptionsItemSelected(inItem);
                break;
        }
        return isConsumption;
	}

    @Override
    public void onClick(View v) {
        // Each pairing screen is started with its own request code so that onActivityResult can
        // recognise the return; the return button simply finishes.
        switch (v.getId()) {
        case R.id.toCameraButton:
            startActivityForResult(intentWithClass(PairingActivity.class), REQUEST_CODE_PAIRING);
            break;
        case R.id.toMtButton:
            startActivityForResult(intentWithClass(MTPairingActivity.class), REQUEST_CODE_MT_PAIRING);
            break;
        case R.id.returnButton:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        // Whatever result code the pairing screen returns, including a cancel, this screen
        // finishes. Other request codes are ignored.
        switch (requestCode) {
        case REQUEST_CODE_PAIRING:
        case REQUEST_CODE_MT_PAIRING:
            // ペアリング画面から戻ったら、本画面を閉じる
            finish();
            break;
        }
    }

    /**
     * クラスを指定して Intent を生成します。
     * @param inCls クラス。
     * @return クラスを指定して生成された Intent。
     */
    private Intent intentWithClass(Class<?> inCls) {
        return new Intent(this, inCls);
    }
}
