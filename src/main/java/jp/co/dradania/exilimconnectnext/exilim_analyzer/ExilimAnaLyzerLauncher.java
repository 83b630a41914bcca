/*
 * Starts the analyzer app through its custom URI scheme, optionally passing a version name and a
 * movie identifier as query parameters, and otherwise offers to open its store details page. Both
 * launch overloads test for the app with the plain launch intent, then start either that intent or
 * one built by getUriWithVersionAndId. The install prompt's button checks the network again before
 * opening the page. The static sIsCalledDismissListener decides whether the caller's dismiss
 * listener is reached from the prompt's dismissal or from the network error alert's button.
 */
package jp.co.dradania.exilimconnectnext.exilim_analyzer;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.NetworkUtil;
import jp.co.dradania.exilimconnectnext.util.PackageInfoUtil;

/**
 * Exilim Analyzerアプリを起動するクラス.
 */
public class ExilimAnaLyzerLauncher {
    private static final String TAG = ExilimAnaLyzerLauncher.class.getSimpleName();

    private static final String APP_SCHEME = "casiogolfviewer";
    /**
     * getUriWithVersionAndId reuses APP_SCHEME, so the plain URI and the URI carrying extras both
     * resolve to the same app.
     */
    private static final Uri LAUNCH_URI = new Uri.Builder().scheme(APP_SCHEME).authority("").build();
    // Exilim Analyzerアプリインストール先HP(Google Play)
    private static final Uri INSTALL_SITE_URI = new Uri.Builder().scheme("https").encodedAuthority("play.google.com").appendPath("store").appendPath("apps").appendPath("details").appendQueryParameter("id", "jp.co.dradania.exilimanalyzerforgolf").build();
    // AlertDialogのリスナー呼び出し用
    private static boolean sIsCalledDismissListener = false;

    /** ビューアアプリ起動. インストールされていなければインストールを促す。 */
    public static void launch(final Activity inActivity, final DialogInterface.OnDismissListener inOnDismissListener) {
        // Passing null for both values makes the other overload start the plain launch URI.
        launch(null, null, inActivity, inOnDismissListener);
    }

    /**
     * ビューアアプリ起動. インストールされていなければインストールを促す。<br>
     * バージョン名とmovLocalIdentifierが両方渡された場合は、それらをURIに付与して起動する。
     *
     * @param inAppVersionName
     * アプリのバージョン名
     * @param inMovLocalIndentifier
     * movLocalIdentifier
     * @param inActivity
     * @param inOnDismissListener
     */
    public static void launch(final String inAppVersionName, final String inMovLocalIndentifier, final Activity inActivity, final DialogInterface.OnDismissListener inOnDismissListener) {
        if (isInstalled(inActivity)) {
            // Both values are required; if either is null the extras are dropped and the plain URI
            // is started instead.
            if (inAppVersionName != null &&inMovLocalIndentifier != null) {
                // インストールされていたらアプリ起動 各種情報を付与して
                inActivity.startActivity(getLaunchIntent(getUriWithVersionAndId(inAppVersionName, inMovLocalIndentifier)));
            } else {
                inActivity.startActivity(getLaunchIntent());
            }
        } else {
            // インストールされていなければ、ダイアログを表示し、インストールサイトに飛ばす
            showConfirmInstallAlert(inActivity, inOnDismissListener);
        }
    };

    /**
     * Exilim Analyzerアプリインストール確認ダイアログを表示し、OKボタンが押されたらインストールの確認、
     * キャンセルが押されたらダイアログを閉じる.
     *
     * @param inActivity
     * @param inOnDismissListener
     */
    public static void showConfirmInstallAlert(final Activity inActivity, final DialogInterface.OnDismissListener inOnDismissListener) {
        // Reset for each prompt, so that a true value left by an earlier network error does not
        // block this prompt's dismissal from reaching the listener.
        sIsCalledDismissListener = false;
        AlertDialogFragment fragment = AlertDialogFragment.newInstance();
        fragment.setTitle(R.string.exilim_analyzer_app_needed);
        fragment.setMessage(R.string.exilim_analyzer_app_needed_message);
        fragment.setPositiveButton(R.string.install);
        fragment.setNegativeButton(R.string.cancel);
        fragment.setPositiveButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (isNetworkAvailable(inActivity)) {
                    showInstallSite(inActivity, inOnDismissListener);
                } else {
                    showNetworkErrorAlert(inActivity, inOnDismissListener);
                }
            }
        });
        fragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Skipped after showNetworkErrorAlert has set the flag, since that alert's button
                // forwards to the listener instead.
                if (!sIsCalledDismissListener && inOnDismissListener != null) {
                    inOnDismissListener.onDismiss(dialog);
                }
            }
        });
        fragment.showAlert(inActivity);
    }

    /**
     * Exilim Analyzerアプリがインストールされているかをチェックする.
     *
     * @param inContextWrapper
     * @return true: インストールされている, false: インストールされていない
     */
    public static boolean isInstalled(final ContextWrapper inContextWrapper) {
        // Probes with the plain launch intent, so the result does not depend on any version or
        // identifier added later.
        return PackageInfoUtil.isInstalled(inContextWrapper, getLaunchIntent());
    }

    /**
     * インストールサイトに飛ばす.
     *
     * @param inActivity
     */
    private static void showInstallSite(final Activity inActivity, final DialogInterface.OnDismissListener inOnDismissListener) {

        // Rechecked here; on success the flag stays false, so dismissing the prompt still reaches
        // the listener.
        if (isNetworkAvailable(inActivity)) {
            // The page comes from the fixed INSTALL_SITE_URI, not from string resources.
            final Intent intent = new Intent(Intent.ACTION_VIEW, INSTALL_SITE_URI);
            inActivity.startActivity(intent);
        } else {
            showNetworkErrorAlert(inActivity, inOnDismissListener);
        }
    }

    /**
     * ネットワークチェックを行う<br>
     * カメラのWi-Fiアクセスポイントに接続中の場合は、未接続の状態とする。
     *
     * @param inContextWrapper
     */
    private static boolean isNetworkAvailable(final ContextWrapper inContextWrapper) {
        App app = (App) inContextWrapper.getApplicationContext();
        // A connection counts only while isUnderCameraWiFi returns false.
        return NetworkUtil.isNetworkAvailable(inContextWrapper) && !app.isUnderCameraWiFi();
    }

    /**
     * 閉じる、で閉じられた時にリスナーを呼ぶように
     *
     * @param inActivity
     * @param inOnDismissListener
     */
    private static void showNetworkErrorAlert(final Activity inActivity, final DialogInterface.OnDismissListener inOnDismissListener) {
        // Set before the alert is shown, so the prompt's dismiss handler stays silent and only
        // this alert's button calls the listener.
        sIsCalledDismissListener = true;
        AlertUtil.showAlert(inActivity, 0, R.string.network_error, R.string.connect_to_network, R.string.try_later, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The listener receives the error alert's dialog, not the install prompt.
                if(inOnDismissListener != null) {
                    inOnDismissListener.onDismiss(dialog);
                }
            }
        });
    }

    /** 起動用Intentを取得 */
    private static Intent getLaunchIntent() {
        return getLaunchIntent(LAUNCH_URI);
    }

    /** 起動用Intentを取得 */
    private static Intent getLaunchIntent(Uri inUri) {
        Intent launchIntent = new Intent(Intent.ACTION_VIEW, inUri);
        // NEW_TASK starts the target in its own task; SINGLE_TOP reuses its activity if it is
        // already on top.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return launchIntent;
    }

    /**
     * URIに追加で各種情報を付与する
     *
     * @param inAppVersionName
     * アプリのバージョン名
     * @param inMovLocalIndentifier
     * movLocalIdentifier
     * @return バージョン名とIDを付与したURI
     */
    private static Uri getUriWithVersionAndId(String inAppVersionName, String inMovLocalIndentifier) {
        return new Uri.Builder().scheme(APP_SCHEME).encodedAuthority("info").appendQueryParameter("v", inAppVersionName).appendQueryParameter("id", inMovLocalIndentifier).build();
    }
}
