/*
 * Starts the album app through its custom URI scheme when a matching activity is found, and
 * otherwise shows a dialog that offers to open an install page whose URL comes from string
 * resources. launch first calls isInstalled, which tests the same intent that is then started;
 * when that test fails, showConfirmInstallAlert takes over. Its install button checks the network,
 * counting the camera's Wi-Fi access point as offline, and then either opens the page or shows a
 * network error alert. The static sIsCalledDismissListener is shared by these steps and decides
 * whether the caller's dismiss listener is reached from the confirm dialog's dismissal or from the
 * error alert's button.
 */
package jp.co.dradania.exilimconnectnext.exilim_album;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.NetworkUtil;
import jp.co.dradania.exilimconnectnext.util.PackageInfoUtil;

/**
 * ExilimAlbumアプリ起動クラス.
 */
public class ExilimAlbumLauncher {
    private static final String TAG = ExilimAlbumLauncher.class.getSimpleName();
    private static final String APP_SCHEME = "exilimalbum";
    /**
     * This URI has only the scheme and an empty authority; it is used both to probe for the app
     * and to start it, so the two checks stay in step.
     */
    private static final Uri LAUNCH_URI = new Uri.Builder().scheme(APP_SCHEME).authority("").build();
    // AlertDialogのリスナー呼び出し用
    private static boolean sIsCalledDismissListener = false;

    /** 起動. アプリがインストールされていれば起動、インストールされていなければインストールを促す。
     * */
    public static void launch(final Activity inActivity, final DialogInterface.OnDismissListener inOnDismissListener) {
        // On the installed path inOnDismissListener is never called.
        if (isInstalled(inActivity)) {
            // インストールされていたらアプリ起動
            inActivity.startActivity(getLaunchIntent());
        } else {
            // インストールされていなければ、ダイアログを表示し、インストールサイトに飛ばす
            showConfirmInstallAlert(inActivity, inOnDismissListener);
        }
    };

    /**
     * ExilimAlbumアプリインストール確認ダイアログを表示し、OKボタンが押されたらインストールの確認、
     * キャンセルが押されたらダイアログを閉じる.
     *
     * @param inActivity
     * @param inOnDismissListener
     */
    public static void showConfirmInstallAlert(final Activity inActivity, final DialogInterface.OnDismissListener inOnDismissListener) {
        // Reset for each new dialog, so that a true value left by an earlier network error does
        // not stop this dialog's dismissal from reaching the listener.
        sIsCalledDismissListener = false;
        AlertDialogFragment fragment = AlertDialogFragment.newInstance();
        fragment.setTitle(R.string.exilim_album_app_needed);
        fragment.setMessage(R.string.exilim_album_app_needed_message);
        fragment.setPositiveButton(R.string.install);
        fragment.setNegativeButton(R.string.cancel);
        fragment.setPositiveButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The network is checked when the button is pressed, not when the dialog opened.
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
                // This is skipped once showNetworkErrorAlert has set the flag, because that
                // alert's button forwards to the listener instead; the null check lets callers
                // pass no listener.
                if (!sIsCalledDismissListener && inOnDismissListener != null) {
                    inOnDismissListener.onDismiss(dialog);
                }
            }
        });
        fragment.showAlert(inActivity);

        //GA送信
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_b02_13);
    }

    /**
     * ExilimAlbumアプリがインストールされているかをチェックする.
     *
     * @param inContextWrapper
     * @return true: インストールされている, false: インストールされていない
     */
    public static boolean isInstalled(final ContextWrapper inContextWrapper) {
        return PackageInfoUtil.isInstalled(inContextWrapper, getLaunchIntent());
    }

    /**
     * インストールサイトに飛ばす.
     *
     * @param inActivity
     */
    private static void showInstallSite(final Activity inActivity, final DialogInterface.OnDismissListener inOnDismissListener) {
        // Checked again here, with the same error alert as the fallback; on success the flag stays
        // false, so the confirm dialog's dismissal still reaches the listener.
        if (isNetworkAvailable(inActivity)) {
            final Uri uri = Uri.parse(inActivity.getString(R.string.exilim_album_instal_site_urlandroid));
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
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
        // Both conditions must hold: an active connection is treated as unavailable while
        // isUnderCameraWiFi reports true.
        return NetworkUtil.isNetworkAvailable(inContextWrapper) && !app.isUnderCameraWiFi();
    }

    /**
     * 閉じる、で閉じられた時にリスナーを呼ぶように
     *
     * @param inActivity
     * @param inOnDismissListener
     */
    private static void showNetworkErrorAlert(final Activity inActivity, final DialogInterface.OnDismissListener inOnDismissListener) {
        // Set before the alert is shown, so the confirm dialog's dismiss handler skips the
        // listener and only this alert's button calls it, passing the error alert's dialog.
        sIsCalledDismissListener = true;
        AlertUtil.showAlert(inActivity, 0, R.string.network_error, R.string.connect_to_network, R.string.try_later, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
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
        // NEW_TASK starts the target in its own task, and SINGLE_TOP reuses the target activity if
        // it is already on top instead of stacking another.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return launchIntent;
    }
}
