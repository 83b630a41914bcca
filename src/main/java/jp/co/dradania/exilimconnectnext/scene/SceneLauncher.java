/*
 * Opens the Scene app through a view intent whose custom-scheme URI carries a referer value, and
 * shows an install prompt instead when no app can handle that intent. The prompt's positive button
 * opens the install site only if the network check passes; otherwise it shows a network-error
 * alert. The static flag sIsCalledDismissListener is shared by the prompt and the error alert:
 * showConfirmInstallAlert clears it and showNetworkErrorAlert sets it. As a result, the prompt's
 * dismiss handler passes the caller's listener on only while no error alert has taken over that
 * job.
 */
package jp.co.dradania.exilimconnectnext.scene;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.NetworkUtil;
import jp.co.dradania.exilimconnectnext.util.PackageInfoUtil;

/**
 * SCENEアプリの起動および確認クラス.
 */
public class SceneLauncher {

    /**
     * Static, so it is shared by every dialog this class shows; it is true once the network-error
     * alert has taken over calling the caller's dismiss listener.
     */
    private static boolean sIsCalledDismissListener;
    /**
     * Referer values appended to both the launch URI and the install-site URI;
     * isInstalled(ContextWrapper) checks with REFERER_TOP.
     */
    public static final String REFERER_TOP = "casio_exc_top"; // TOP
    public static final String REFERER_QT = "casio_exc_qt";
    public static final String REFERER_BT = "casio_exc_bt";
    public static final String REFERER_ST = "casio_exc_st";

    /**
     * リファラを付けてScene Appを起動.
     * @param activity アクティビティ
     * @param referer リファラ
     */
    public static void launchWithReferer(Activity activity, String referer, DialogInterface.OnDismissListener onDismissListener) {
        // The same intent is used both to test for a handler and to start it, so the install check
        // matches exactly what would be launched.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(launchUrlWithReferer(referer));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (PackageInfoUtil.isInstalled(activity, intent)) {
            activity.startActivity(intent);
        } else {
            // isShareAlbum is passed as false, so the prompt shows the preview-photos message.
            showConfirmInstallAlert(false, activity, referer, onDismissListener);
        }
    }
    
    public static void showConfirmInstallAlert(boolean isShareAlbum, final Activity inActivity, final String inReferer, final DialogInterface.OnDismissListener inOnDismissListener) {
        // Reset before each prompt, so an error alert from an earlier prompt does not suppress
        // this prompt's dismiss callback.
        sIsCalledDismissListener = false;
        AlertDialogFragment alert = AlertDialogFragment.newInstance();
        alert.setTitle(R.string.scene_app_needed);
        if(isShareAlbum) alert.setMessage(R.string.install_scene_app_when_share_album);
        else alert.setMessage(R.string.install_scene_app_when_preview_photos);
        alert.setPositiveButton(R.string.go_to_install);
        alert.setNegativeButton(R.string.cancel);

        alert.setPositiveButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(isNetworkAvailable(inActivity)){
                    showInstallSite(inActivity, inReferer, inOnDismissListener);
                } else {
                    showNetworkErrorAlert(inActivity, inOnDismissListener);
                }
            }
        });

        // This handler runs however the prompt closes. It skips the caller's listener once
        // showNetworkErrorAlert has set the flag, because that alert's own button then calls the
        // listener.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!sIsCalledDismissListener && inOnDismissListener != null) {
                    inOnDismissListener.onDismiss(dialog);
                }
            }
        });
        alert.showAlert(inActivity);
    }

    /**
     * APIレベルチェック.
     * 
     * @return true = Ice Cream Sandwich 以上.
     */
    public static boolean isSupportedWithOsVersion() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    /**
     * Scene App のインストール判定.
     * 
     * @return true = インストール済
     */
    public static boolean isInstalled(ContextWrapper contextWrapper) {
        // Uses the top-screen referer and builds the same intent that launchWithReferer would
        // start.
        return isInstalled(contextWrapper, REFERER_TOP);
    }

    /**
     * Scene アプリがインストール済みか、インテントにより判定する.
     * 
     * @param contextWrapper ContextWrapper
     * @param referer Scene アプリ起動時に使用するリファラ
     * @return true = Scene アプリがインストール済み
     */
    private static boolean isInstalled(ContextWrapper contextWrapper, String referer) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(launchUrlWithReferer(referer));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // 指定したインテントで起動できるアプリが存在するかどうかを返す
        return PackageInfoUtil.isInstalled(contextWrapper, intent);
    }

    /**
     * リファラを付けてScene App紹介サイト に遷移.
     * @param referer リファラ
     */
    private static void showInstallSite(Activity activity, String referer, DialogInterface.OnDismissListener onDismissListener) {
        // The check is repeated here although the positive-button handler already checks, so any
        // call that arrives here offline still ends in the error alert rather than the view
        // intent.
        if(isNetworkAvailable(activity)){
            Intent intent = new Intent(Intent.ACTION_VIEW, siteUrlWithReferer(referer));
            activity.startActivity(intent);
        } else {
            showNetworkErrorAlert(activity, onDismissListener);
        }
    }

    /**
     * SSIDとネットワーク接続状態をチェックします
     * @param contextWrapper ContextWrapper
     * @return true = ネットワークに接続しているかつｶﾒﾗと接続しているSSIDとは別のSSID
     */
    private static boolean isNetworkAvailable(ContextWrapper contextWrapper) {
        // Requires the application object to be App. The method returns false while the device is
        // on the camera's Wi-Fi, even if that network is connected.
        App application = (App) contextWrapper.getApplicationContext();
        return NetworkUtil.isNetworkAvailable(contextWrapper) && !application.isUnderCameraWiFi();
    }

    /**
     * ネットワークに接続できない場合のアラート
     *
     * @param inOnDismissListener ダイアログ非表示時のリスナ
     */
    private static void showNetworkErrorAlert(Activity activity, final DialogInterface.OnDismissListener inOnDismissListener) {
        // Set before the alert is shown, so the install prompt's dismiss handler, which runs when
        // the prompt closes, skips the listener; this alert's button calls it instead.
        sIsCalledDismissListener = true;
        AlertUtil.showAlert(activity, 0, R.string.network_error,
                R.string.connect_to_network, R.string.try_later, 0,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (inOnDismissListener != null) {
                            inOnDismissListener.onDismiss(dialog);
                        }
                    }
                });
    }

    /**
     * Scene Appを起動するURLを生成.
     * @param referer リファラ
     * @return Scene App を起動するURL
     */
    private static Uri launchUrlWithReferer(String referer) {
        // The referer is concatenated as given; for example, REFERER_QT yields a query ending in
        // referer=casio_exc_qt.
        return Uri.parse("scn-jp://open?view=photos&referer=" + referer);
    }

    /**
     * Scene App紹介サイトを表すURLを生成.
     * @param referer リファラ
     * @return Scene App紹介サイトのURL
     */
    private static Uri siteUrlWithReferer(String referer) {
        // Built the same way as the launch URI, with apptype fixed to scene and the referer
        // appended last.
        return Uri.parse("http://install.example/1/app_install?apptype=scene&referer=" + referer);
    }
}
