/*
 * Runs ActivityWithPermissionUtil under Robolectric and checks which PermissionUtil.Result
 * requestPermissionAndRun reports for coarse location. The shadow package manager sets whether a
 * rationale should be shown before the prompt and after it. answer feeds a grant or denial back
 * through onRequestPermissionsResult and returns the single result the callback collected. The
 * four outcomes come from that pair of rationale flags together with the grant.
 */
package jp.co.dradania.exilimconnectnext.runtimepermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityWithPermissionUtilTest {
    private static final String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;

    private ActivityWithPermissionUtil mActivity;
    private ShadowApplicationPackageManager mPackageManager;
    private final List<PermissionUtil.RequestedPermission> mResults = new ArrayList<>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(ActivityWithPermissionUtil.class).setup().get();
        // The cast gives the shadow that can set the rationale flags.
        mPackageManager = (ShadowApplicationPackageManager) shadowOf(mActivity.getPackageManager());
    }

    @Test
    public void alreadyGrantedRunsWithoutPrompt() {
        shadowOf(mActivity.getApplication()).grantPermissions(LOCATION);
        // The callback gets a list of results, and all of them are collected.
        mActivity.requestPermissionAndRun(LOCATION, mResults::addAll);
        // No request was made to the system.
        assertNull(shadowOf(mActivity).getLastRequestedPermission());
        assertEquals(PermissionUtil.Result.ALREADY_GRANTED, mResults.get(0).result);
    }

    @Test
    public void answerToThePrompt() {
        // Denied while the rationale still shows afterwards: the permission can be asked for
        // again.
        assertEquals(PermissionUtil.Result.REQUESTED_AND_GRANTED, answer(false, PackageManager.PERMISSION_GRANTED, false));
        assertEquals(PermissionUtil.Result.REQUESTED_AND_DENIED, answer(false, PackageManager.PERMISSION_DENIED, true));
        // denied once before, denied again: "don't ask again"
        assertEquals(PermissionUtil.Result.REQUESTED_AND_NOT_REREQUESTABLE, answer(true, PackageManager.PERMISSION_DENIED, false));
        // denied for good earlier: the system answers without a prompt
        assertEquals(PermissionUtil.Result.NOT_REQUESTABLE, answer(false, PackageManager.PERMISSION_DENIED, false));
    }

    private PermissionUtil.Result answer(boolean rationaleBefore, int grant, boolean rationaleAfter) {
        // a new screen each time: the framework allows one open request per activity
        mResults.clear();
        // Rebuilds the activity and its package manager shadow; the old results were cleared just
        // before.
        setUp();
        // This flag is what the activity sees before it asks.
        mPackageManager.setShouldShowRequestPermissionRationale(LOCATION, rationaleBefore);
        mActivity.requestPermissionAndRun(LOCATION, mResults::addAll);
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(LOCATION, request.requestedPermissions[0]);
        // Changed after the prompt to model what the system reports once the user has answered.
        mPackageManager.setShouldShowRequestPermissionRationale(LOCATION, rationaleAfter);
        // Returns the activity's own request code and permissions, so the answer matches its
        // request.
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { grant });
        // One permission asked for gives exactly one result.
        assertEquals(1, mResults.size());
        return mResults.get(0).result;
    }
}
