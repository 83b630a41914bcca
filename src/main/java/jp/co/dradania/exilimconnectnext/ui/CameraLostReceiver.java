/*
 * Finishes the given activity when the camera connection is lost. That happens on a CAMERA_LOST
 * broadcast, on a network-state change whose connected extra is false or missing, or on a
 * TERMINATE command from the camera. Only the last case passes true to finishActivity, which
 * subclasses can override to act on that flag.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

public class CameraLostReceiver extends BroadcastReceiverWithFilter {
    protected Activity mActivity;
    
    public CameraLostReceiver(Activity activity) {
        mActivity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
        case "CAMERA_LOST":
            finishActivity(false);
            break;
        case "jp.co.dradania.exilimconnect.servic.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED":
            // A missing extra defaults to false, so it also counts as disconnected.
            if (intent.getBooleanExtra("jp.co.dradania.exilimconnect.servic.NetworkStateCheckerService.extra.IS_CONNECTED", false) == false)
                finishActivity(false);
            break;
        case "COMMAND_FROM_CAMERA":
            if ((CameraManager.Command)intent.getSerializableExtra("COMMAND") == CameraManager.Command.TERMINATE) {
                finishActivity(true);
            }
        }
    }
    
    @Override
    public IntentFilter filter() {
        return filterWithActions("CAMERA_LOST", "jp.co.dradania.exilimconnect.servic.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED", "COMMAND_FROM_CAMERA");
    }

    /**
     * terminatedByCamera is true only for a TERMINATE command; this base version ignores it and
     * simply finishes.
     */
    protected void finishActivity(boolean terminatedByCamera) {
        mActivity.finish();
    }
}
