package jp.co.dradania.exilimconnectnext.runtimepermission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.List;

public class PermissionUtil {

    public enum Result {
        ALREADY_GRANTED,                    // granted before the request: nothing was asked
        REQUESTED_AND_GRANTED,
        REQUESTED_AND_DENIED,               // denied; it may be requested again
        REQUESTED_AND_NOT_REREQUESTABLE,    // denied for good by this answer ("don't ask again")
        NOT_REQUESTABLE                     // denied without a prompt: only the OS settings can grant it
    }

    public static class RequestedPermission {
        public final String permission;
        public final Result result;

        public RequestedPermission(String permission, Result result) {
            this.permission = permission;
            this.result = result;
        }
    }

    public interface Callback {
        void run(List<RequestedPermission> results);
    }

    /**
     * The result of a request that was answered. The rationale flag is true while the permission was
     * denied once and may still be asked for; it turns false when the denial becomes final, and it
     * stays false when the system denies without asking.
     */
    static Result resultOfRequest(boolean granted, boolean rationaleBeforeRequest, boolean rationaleAfterRequest) {
        if (granted) {
            return Result.REQUESTED_AND_GRANTED;
        }
        if (rationaleAfterRequest) {
            return Result.REQUESTED_AND_DENIED;
        }
        return rationaleBeforeRequest ? Result.REQUESTED_AND_NOT_REREQUESTABLE : Result.NOT_REQUESTABLE;
    }

    /**
     * Opens this app's page of the OS settings, where the user can grant a permission by hand.
     */
    public static void startOsSettingsActivity(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
