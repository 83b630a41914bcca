/*
 * Replaces the plain finish with a return to MainActivity when the camera connection is lost. The
 * Golf variant goes back at once. Other variants first show a network error alert and go back only
 * when its OK button is pressed.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;

public class CameraLostReceiverReturnToTop extends CameraLostReceiver {

    public CameraLostReceiverReturnToTop(Activity activity) {
        super(activity);
    }
    
    @Override
    protected void finishActivity(final boolean terminatedByCamera) {
        if (App.getApp(mActivity).isGolfApp())
            finishActivityToTop(terminatedByCamera);
        else
            showNetworkErrorAlert(terminatedByCamera);
    }
    
    private void showNetworkErrorAlert(final boolean theTerminatedByCamera) {
        // The activity stays open until the user taps OK, whose listener goes back to the top.
        AlertUtil.showAlert(mActivity, 0, R.string.network_error, R.string.fail_to_connect_via_wi_fi, 
                R.string.ok, 0, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishActivityToTop(theTerminatedByCamera);
                    }

            
        });
    }
    
    private void finishActivityToTop(final boolean terminatedByCamera) {
        Intent intent = new Intent(mActivity, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing MainActivity in the task so
        // it comes to the front. The base class then finishes the current activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mActivity.startActivity(intent);
        
        super.finishActivity(terminatedByCamera);
    }
}
