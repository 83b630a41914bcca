/*
 * Answers questions about packages through PackageManager: whether an intent resolves to an
 * activity, whether a package is installed, and this app's own version name and label. Every
 * method tolerates a null context, returning false or an empty string instead of throwing.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class PackageInfoUtil {

    public static boolean isFoundActivity(ContextWrapper context, Intent intent) {
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                // Flags 0 lets any matching activity count, unlike the MATCH_DEFAULT_ONLY query in
                // isInstalled, so an intent may be found here but not there.
                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
                if (list.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isInstalled(ContextWrapper context, String packageName) {
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                try {
                    // An unknown package throws NameNotFoundException, which is printed and turned
                    // into false.
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                    if (applicationInfo != null) {
                        return true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public static boolean isInstalled(ContextWrapper context, Intent intent) {
        if (context != null && intent != null) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                // MATCH_DEFAULT_ONLY limits matches to activities that accept CATEGORY_DEFAULT,
                // the ones an implicit startActivity could launch.
                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getVersionName(ContextWrapper context) {
        if (context != null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                // Any failure, including a null package manager, falls through to the empty
                // string.
                return packageInfo.versionName;
            } catch (Exception e) {
            }
        }
        return "";
    }

    public static String getApplicationName(ContextWrapper context) {
        if (context != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                // The label is loaded through PackageManager; any exception on the way gives the
                // empty string.
                return packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
            } catch (Exception e) {
            }
        }
        return "";
    }
}
