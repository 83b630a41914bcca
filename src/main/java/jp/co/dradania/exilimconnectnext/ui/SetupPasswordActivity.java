/*
 * Lets the user send a new eight-character Wi-Fi password to the camera chosen by the caller.
 * onCreate looks up the camera manager from the address extra and sets the field to a masked
 * numeric keypad. The send menu item checks the length, then calls the camera API. Only on an OK
 * response does it update the app's stored password and return to MainActivity. While resumed, a
 * camera-loss receiver is registered, and a lost Wi-Fi connection sends the user away from this
 * screen.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

import org.json.JSONObject;

public class SetupPasswordActivity extends Activity {
    /**
     * Intent extra key under which the caller passes the CameraAddressInfo parcel that onCreate
     * reads.
     */
    public static final String EXTRA_ADDRESS = "ADDRESS";
    private static final String TAG = SetupPasswordActivity.class.getSimpleName();

    private App mApplicationContext;
    /**
     * May be null. setPasswordToCamera checks it and only logs an error in that case, so the send
     * action then does nothing visible.
     */
    private CameraManager mCameraManager;

    private EditText mPassword;
    private BroadcastReceiverWithFilter mCameraLostReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_password);

        mApplicationContext = App.getApp(this);

        Intent intent = getIntent();
        if (intent != null) {
            CameraAddressInfo address = intent
                    .getParcelableExtra(SetupPasswordActivity.EXTRA_ADDRESS);
            // If the extra is absent, a null address is passed to the lookup, and the result
            // decides whether sending can work.
            mCameraManager = mApplicationContext.cameraManagerFromAddress(address);
        }

        // Created once here but registered only between onResume and onPause, so camera-loss
        // broadcasts are handled only while this screen is in front.
        mCameraLostReceiver = new CameraLostReceiverReturnToTop(this);

        mPassword = (EditText) findViewById(R.id.setup_password_edit);
        // Combining the number class with the password variation gives a numeric keypad with
        // masked characters.
        mPassword.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the unregister call in onPause, so each resume registers the receiver
        // exactly once.
        mCameraLostReceiver.register(this);

        App app = App.getApp(this);
        // Checked on every resume, so coming back from the background after Wi-Fi dropped leaves
        // this screen instead of letting the user send to an unreachable camera.
        if (!app.isWiFiConnected()) {
            returnToTopForEnterForeground(app);
        }
    }

    @Override
    protected void onPause() {
        mCameraLostReceiver.unregister(this);

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setup_password, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.send_password:
                String password = mPassword.getText().toString();
                // A failed length check has already shown its alert, so nothing more is done here.
                if (checkPassword(password)) {
                    setPasswordToCamera(password);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Both handled items consume the event. Any other item goes to the superclass.
        return true;
    }

    /**
     * Returns true only for exactly 8 characters. For example, "1234567" (length 7) shows the
     * password-policy alert and returns false, so nothing is sent. The log records the length,
     * never the password.
     */
    private boolean checkPassword(String password) {
        Log.i(TAG, "checkPassword:(" + password.length() + ")");

        if (password.length() != 8) {
            AlertUtil.warningAlert(this, R.string.setup_password, R.string.password_policy);
            return false;
        }
        return true;
    }

    /**
     * The parameter is final because the anonymous completion handler below uses it after this
     * method has returned.
     */
    private void setPasswordToCamera(final String inPassword) {
        Log.i(TAG, "setPasswordToCamera");
        if (mCameraManager != null) {
            mCameraManager.getApi().setWiFiPassword(inPassword,
                    new JsonHttpURLConnectionTask.CompletionHandler() {
                        @Override
                        public void onResponse(HttpURLConnectionResponse response,
                                                JSONObject json, Exception e) {
                            // The app's stored password changes only after the camera reports
                            // success, so the two stay in step. On failure the user stays here and
                            // a warning alert is shown.
                            if (HttpURLConnectionResponse.isOK(response)) {
                                mApplicationContext.updatePeripheralPassword(inPassword);
                                returnToTop();
                            } else {
                            	Log.w(TAG, "Alert: setWiFiPassword fail");
                            	AlertUtil.warningAlert(SetupPasswordActivity.this,
                            	        R.string.setup_password, R.string.network_error);
                            }
                        }
                    });
        } else {
            Log.e(TAG, "cameraService is null");
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity in the task to the front and
     * finishes the activities above it. This activity also finishes itself.
     */
    private void returnToTop() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The golf variant goes straight back to the top. Other variants first show a network-error
     * alert and return only from that alert's button listener.
     */
    private void returnToTopForEnterForeground(App app) {
        if (app.isGolfApp()) {
            returnToTop();
        } else {
            showNetworkErrorAlertToTop();
        }
    }

    private void showNetworkErrorAlertToTop() {
        // Only one listener is supplied, and it returns to MainActivity, so closing this alert
        // through it always leaves the screen.
        AlertUtil.showAlert(this, 0, R.string.network_error,
                R.string.fail_to_connect_via_wi_fi, R.string.ok, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        returnToTop();
                    }
                });
    }

}
