package jp.co.dradania.exilimconnectnext.runtimepermission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * An Activity that requests a runtime permission and then runs a callback with one
 * PermissionUtil.RequestedPermission per requested permission, on the main thread.
 */
public class ActivityWithPermissionUtil extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = ActivityWithPermissionUtil.class.getSimpleName();

    private static class PendingRequest {
        final PermissionUtil.Callback mCallback;
        final boolean mRationaleBeforeRequest;

        PendingRequest(PermissionUtil.Callback callback, boolean rationaleBeforeRequest) {
            mCallback = callback;
            mRationaleBeforeRequest = rationaleBeforeRequest;
        }
    }

    private final SparseArray<PendingRequest> mPendingRequests = new SparseArray<>();
    private int mNextRequestCode = 1;

    /**
     * A permission that is granted already is reported as ALREADY_GRANTED at once, without a prompt.
     * A request from another thread (MainActivity's delayed resume runs on a timer's) is made on
     * the main thread, which receives the answer.
     */
    public void requestPermissionAndRun(String permission, PermissionUtil.Callback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> requestPermissionAndRun(permission, callback));
            return;
        }
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            List<PermissionUtil.RequestedPermission> results = new ArrayList<>();
            results.add(new PermissionUtil.RequestedPermission(permission, PermissionUtil.Result.ALREADY_GRANTED));
            callback.run(results);
            return;
        }
        int requestCode = mNextRequestCode++;
        mPendingRequests.put(requestCode, new PendingRequest(callback,
                ActivityCompat.shouldShowRequestPermissionRationale(this, permission)));
        Log.d(TAG, "requestPermissions(" + permission + ", " + requestCode + ")");
        ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
    }

    /**
     * An interrupted request arrives with no permissions, and the callback gets an empty list.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PendingRequest request = mPendingRequests.get(requestCode);
        if (request == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        mPendingRequests.remove(requestCode);
        List<PermissionUtil.RequestedPermission> results = new ArrayList<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            boolean granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            results.add(new PermissionUtil.RequestedPermission(permissions[i], PermissionUtil.resultOfRequest(granted,
                    request.mRationaleBeforeRequest, ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))));
        }
        request.mCallback.run(results);
    }
}
