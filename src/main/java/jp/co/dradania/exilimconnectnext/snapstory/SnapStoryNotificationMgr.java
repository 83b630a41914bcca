/*
 * Bridges this app to a separate companion app identified by a fixed package name: it broadcasts
 * lists of image content URIs to it, and either launches it or, when no launch intent exists for
 * that package, walks the user through an install prompt. launch() decides between starting the
 * app and calling showConfirmInstallAlert(), whose install button checks the network before
 * opening the store page or a network error alert. The static sIsCalledDismissListener flag is
 * reset when the prompt opens and set when the error alert opens, and it decides whether the
 * caller's dismiss listener is fired by the prompt's dismissal or by the error alert's button.
 */
package jp.co.dradania.exilimconnectnext.snapstory;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.NetworkUtil;
import jp.co.dradania.exilimconnectnext.util.PackageInfoUtil;

/**
 * SNAP STORYとの連携機能を管理するクラス。
 */
public class SnapStoryNotificationMgr {
    private static final String TAG = SnapStoryNotificationMgr.class.getSimpleName();

    /**
     * The broadcast action and the extra key below are both built from this package name, which is
     * also the store page id and the package whose launch intent is looked up.
     */
    private static final String APP_PACKAGE_NAME = "jp.co.dradania.snapstory";
    private static final String ACTION = APP_PACKAGE_NAME + ".Broadcast.Content";
    private static final String CONTENT_IDENTIFER = APP_PACKAGE_NAME + ".Broadcast.CONTENT_URI";

    /**
     * Store details page for the package, with the id and hl query parameters appended in that
     * order; showInstallSite() opens it with ACTION_VIEW.
     */
    private static final Uri INSTALL_SITE_URI = new Uri.Builder()
            .scheme("https")
            .encodedAuthority("play.google.com")
            .appendPath("store")
            .appendPath("apps")
            .appendPath("details")
            .appendQueryParameter("id", APP_PACKAGE_NAME)
            .appendQueryParameter("hl", "ja")
            .build();

    /**
     * Static and therefore shared: it is true once showNetworkErrorAlert() has run since the last
     * showConfirmInstallAlert(), and then the prompt's dismiss listener does not forward to the
     * caller.
     */
    private static boolean sIsCalledDismissListener = false;

    /**
     * SNAP STORYへのコンテンツの通知を試行する。
     *
     * @param context     コンテキスト。
     * @param contentUris コンテンツのURI。
     */
    public static void NotifyContent(Context context, ArrayList<Uri> contentUris) {
        // A null or empty list sends nothing, so receivers never get an empty extra.
        if (contentUris == null || contentUris.isEmpty()) return;
        Log.i(TAG, "NotifyContent(" + contentUris + ")");
        for (Uri uri : contentUris) {
            Log.i(TAG, "uri=\"" + uri + "\"");
        }
        Log.i(TAG, "NotifyContent will sendBroadcast");
        Intent intent = new Intent(ACTION);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(CONTENT_IDENTIFER, contentUris);
        context.sendBroadcast(intent);
        Log.i(TAG, "NotifyContent did sendBroadcast");
    }

    /**
     * SNAP STORYの起動を試行する。
     * もし、インストールされていなければインストール確認アラートを表示する。
     *
     * @param activity          SNAP STORYを起動する親アクティビティ。
     * @param inOnDismissListener ダイアログのonDismissを受け取るアクティビティのリスナ。
     */
    public static void launch(final Activity activity, final OnDismissListener inOnDismissListener) {
        // Installation is judged from the launch intent, so the same lookup is repeated to get the
        // intent that is then started.
        if (isInstalled(activity)) {
            // インストール済みであれば起動する。
            activity.startActivity(getLaunchIntent(activity));
        } else {
            // インストールしていなければインストールの確認を求める。
            showConfirmInstallAlert(activity, inOnDismissListener);
        }
    }

    /**
     * SNAP STORYがインストール済みかどうかを判定する。
     *
     * @param contextWrapper コンテキスト。
     * @return trueの場合はSNAP STORYがインストール済み、falseの場合は未インストール。
     */
    public static boolean isInstalled(ContextWrapper contextWrapper) {
        // getLaunchIntentForPackage returns null when the package has no launchable activity, and
        // that intent is what PackageInfoUtil is given to judge.
        return PackageInfoUtil.isInstalled(contextWrapper, getLaunchIntent(contextWrapper));
    }

    /**
     * SNAP STORYとの連携の機能を表示するか。
     *
     * @param context コンテキスト。
     * @param app     App。
     * @return trueの場合は表示、falseの場合は非表示。
     */
    public static boolean isShow(Context context, App app) {
        return false;
    }

    /**
     * SNAP STORYのインストールを促すアラートを表示する。
     *
     * @param inActivity          SNAP STORYを起動する親アクティビティ。
     * @param inOnDismissListener ダイアログのonDismissを受け取るアクティビティのリスナ。
     */
    private static void showConfirmInstallAlert(final Activity inActivity, final OnDismissListener inOnDismissListener) {
        // Reset before showing, so a network error alert from an earlier prompt does not suppress
        // this prompt's dismiss callback.
        sIsCalledDismissListener = false;
        AlertDialogFragment fragment = AlertDialogFragment.newInstance();
        fragment.setTitle(R.string.snap_story_app_needed);
        fragment.setMessage(R.string.snap_story_app_needed_message);
        fragment.setPositiveButton(R.string.install);
        fragment.setNegativeButton(R.string.cancel);
        fragment.setPositiveButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int whitch) {
                // The network is checked here and again inside showInstallSite(); a failure at
                // either check leads to showNetworkErrorAlert().
                if (isNetworkAvailable(inActivity)) {
                    showInstallSite(inActivity, inOnDismissListener);
                } else {
                    showNetworkErrorAlert(inActivity, inOnDismissListener);
                }
            }
        });
        fragment.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Skipped once the error alert has been shown, because that alert's button
                // delivers the callback instead; a null listener is simply not called.
                if (!sIsCalledDismissListener && inOnDismissListener != null) {
                    inOnDismissListener.onDismiss(dialog);
                }
            }
        });
        fragment.showAlert(inActivity);
        // The analytics screen view is sent as soon as the prompt is shown, whatever the user then
        // picks.
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_b02_14);
    }

    private static void showInstallSite(final Activity activity, final OnDismissListener inOnDismissListener) {
        if (isNetworkAvailable(activity)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, INSTALL_SITE_URI));
        } else {
            showNetworkErrorAlert(activity, inOnDismissListener);
        }
    }

    // カメラWi-Fi接続中はネットワーク利用不可とみなす。
    private static boolean isNetworkAvailable(ContextWrapper contextWrapper) {
        // Requires the application context to be an App; any other class makes this cast throw
        // ClassCastException.
        App app = (App) contextWrapper.getApplicationContext();
        // Both conditions must hold: NetworkUtil reporting a connection is not enough while
        // app.isUnderCameraWiFi() is true.
        return NetworkUtil.isNetworkAvailable(contextWrapper) && !app.isUnderCameraWiFi();
    }

    private static void showNetworkErrorAlert(final Activity activity, final OnDismissListener inOnDismissListener) {
        // Set before the alert opens, so the install prompt's dismiss listener, which may run
        // after this, leaves the caller notification to this alert's button.
        sIsCalledDismissListener = true;
        AlertUtil.showAlert(activity, 0, R.string.network_error,
                R.string.connect_to_network, R.string.try_later, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The caller's listener receives this alert's DialogInterface, not the
                        // install prompt's.
                        if (inOnDismissListener != null) {
                            inOnDismissListener.onDismiss(dialog);
                        }
                    }
                }
        );
    }

    private static Intent getLaunchIntent(ContextWrapper contextWrapper) {
        final PackageManager manager = contextWrapper.getPackageManager();
        return manager.getLaunchIntentForPackage(APP_PACKAGE_NAME);
    }
}
