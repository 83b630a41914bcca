/*
 * Opens an external viewer app through a custom-scheme view intent. When no activity resolves that
 * intent, it offers to open the app's install page in a browser instead. Every URI carries a
 * referer value from the caller, normally one of the REFERER_ constants. The install path runs
 * through two dialogs, a confirm alert and a network error alert, which share the static flag so
 * that the caller's dismiss listener is notified by at most one of them per confirm alert. The
 * network counts as usable only when connectivity is available and the app reports that it is not
 * under the camera Wi-Fi.
 */
package jp.co.dradania.exilimconnect.util;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.util.List;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.app.RemoteApp;

public class SceneLauncher
{
 /**
  * Referer values placed in both URIs as a query parameter value; they are passed along and not
  * interpreted here.
  */
 public static final String REFERER_TOP  =   "casio_exc_top";
 public static final String REFERER_ST   =   "casio_exc_st";
 public static final String REFERER_QT   =   "casio_exc_qt";
 public static final String REFERER_BT   =   "casio_exc_bt";

 /**
  * Shared by showConfirmInstallAlert and showNetworkErrorAlert: false while the confirm alert
  * should notify the caller when it is dismissed, true once the network error alert has taken over
  * that notification. Because it is static, only one install flow at a time is tracked.
  */
 static private boolean sIsCalledDismissListener =   false;

/**
 * 「シーン」を起動する
 * @param inContextWrapper ContextWrapper
 * @param inReferer        引数（リファラー）
 * @param inOnDismissListener DialogInterface.OnDismissListener
 * @param inNetworkStateChecker ネットワーク状態検査インターフェイス
 */
 static public void launchWithReferer(ContextWrapper inContextWrapper , String inReferer , DialogInterface.OnDismissListener inOnDismissListener , NetworkStateChecker inNetworkStateChecker)
 {
  // Same data and flags as the intent built in isInstalled(ContextWrapper, String). NEW_TASK lets
  // startActivity work from a non-activity context, and SINGLE_TOP reuses the target activity if
  // it is already on top.
  Intent  theIntent =   new Intent(Intent.ACTION_VIEW);
  theIntent.setData(launchUrlWithReferer(inReferer));
  theIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
  // When nothing resolves, the confirm alert is shown in its preview variant (isShareAlbum false).
  if (isInstalled(inContextWrapper, theIntent))
  {
   inContextWrapper.startActivity(theIntent);
  }else{
   // 未インストールなのでインストールダイアログを表示する
   showConfirmInstallAlert(false, inContextWrapper, inReferer, inOnDismissListener, inNetworkStateChecker);
  }
 }

 /**
  * アプリ未インストール時のみ表示。アルバム共有用か表示用かで表示内容が異なる。
  * @param isShareAlbum true:シェアアルバム用 false:プレビュー用
  * @param inContextWrapper ContextWrapper
  * @param inReferer        引数（リファラー）
  * @param inOnDismissListener DialogInterface.OnDismissListener
  * @param inNetworkStateChecker ネットワーク状態検査インターフェイス
  */
  static public void showConfirmInstallAlert(boolean isShareAlbum, final ContextWrapper inContextWrapper , final String inReferer , final DialogInterface.OnDismissListener inOnDismissListener , final NetworkStateChecker inNetworkStateChecker)
  {
   // Reset so that dismissing this new alert notifies the caller, unless the network error alert
   // takes over.
   sIsCalledDismissListener =   false;
   AlertDialog theAlertDialog =   new AlertDialog.Builder(inContextWrapper)
                                                  .setTitle(R.string.scene_app_needed)
                                                  .setMessage(isShareAlbum ? R.string.install_scene_app_when_share_album : R.string.install_scene_app_when_preview_photos)
                                                  .setPositiveButton(R.string.go_to_install , new DialogInterface.OnClickListener(){
   @Override
   public void onClick(DialogInterface inDialog, int inWhich)
    {
     // Network is checked at click time rather than when the alert opened, so a connection lost in
     // between leads to the error alert.
     if (isNetworkAvailable(inContextWrapper))
     {
      showInstallSite(inContextWrapper, inReferer, inOnDismissListener);
     }else{
      showNetworkErrorAlert(inContextWrapper, inOnDismissListener);
     }
    }
   })
                                                  .setNegativeButton(R.string.cancel , null)
                                                  .show();
    // Attached after show(); it runs after the positive button's onClick. Example: with no
    // network, onClick calls showNetworkErrorAlert, which sets the flag true, then this dialog
    // dismisses and the caller is not notified here. With network, the flag stays false and the
    // caller is notified after the browser intent starts. The negative button and the back key
    // also dismiss and notify.
    theAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
    @Override
    public void onDismiss(DialogInterface inDialog)
    {
     if ((sIsCalledDismissListener == false) && (inOnDismissListener != null)) inOnDismissListener.onDismiss(inDialog);
    }
   });
  }

 /**
   * OSのバージョンが足りているか
   */
  static public boolean isSupportedWithOsVersion()
  {
   // API level 14 is the lowest level accepted.
   return (Build.VERSION.SDK_INT >= 14);
  }

  /**
   * インストール済みか調べる
   * @param inContextWrapper ContextWrapper
   * @return true:インストール済み false:未インストール
   */
  static public boolean isInstalled(ContextWrapper inContextWrapper)
  {
   // Public check with no caller-chosen referer; the top referer only fills the URI query.
   return isInstalled(inContextWrapper, REFERER_TOP);
  }

  /**
   * インストール済みか調べる
   * @param inContextWrapper ContextWrapper
   * @param inReferer        引数（リファラー）
   */
  static private boolean isInstalled(ContextWrapper inContextWrapper, String inReferer)
  {
   // インストール状態を調べる
   Intent  theIntent =   new Intent(Intent.ACTION_VIEW);
   // Matches what launchWithReferer would start, so the answer predicts whether that launch
   // succeeds.
   theIntent.setData(launchUrlWithReferer(inReferer));
   theIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
   return isInstalled(inContextWrapper , theIntent);
  }

  /**
   * インストール済みか調べる
   * @param inContextWrapper ContextWrapper
   * @param inIntent Intent
   */
  static private boolean isInstalled(ContextWrapper inContextWrapper, Intent inIntent)
  {
   // Stays false when the context or its package manager is null.
   boolean isInstalled =   false;
   if (inContextWrapper != null)
   {
    PackageManager  thePackageManager =   inContextWrapper.getPackageManager();
    if (thePackageManager != null)
    {
     // MATCH_DEFAULT_ONLY keeps only activities that declare the default category, which an
     // implicit startActivity needs. An empty list means no activity would start.
     List<ResolveInfo> theResolveInfos =   thePackageManager.queryIntentActivities(inIntent, PackageManager.MATCH_DEFAULT_ONLY);
     isInstalled =   ((theResolveInfos.size() > 0) ? true : false);
    }
   }
   return isInstalled;
  }

 /**
  * インストールサイトを開く
  * @param inContextWrapper ContextWrapper
  * @param inReferer        引数（リファラー）
  * @param inOnDismissListener DialogInterface.OnDismissListener
  */
 static private void showInstallSite(ContextWrapper inContextWrapper , String inReferer , DialogInterface.OnDismissListener inOnDismissListener)
 {
  // Checked again even though the click handler already checked, so a connection dropped between
  // the two calls still gets the error alert.
  if (isNetworkAvailable(inContextWrapper))
  {
   // Opens the install page, carrying the same referer, through whichever app handles that web
   // URI.
   Intent theSiteIntent = new Intent(android.content.Intent.ACTION_VIEW, siteUrlWithReferer(inReferer));
      inContextWrapper.startActivity(theSiteIntent);
  }else{
      showNetworkErrorAlert(inContextWrapper, inOnDismissListener);
  }
 }

 /**
  * ネットワークに繋がっているか
  * @param inContextWrapper ContextWrapper
  * @return ネットワークの状態 true:接続可能 false:接続不可
  */
 static private boolean isNetworkAvailable(ContextWrapper inContextWrapper)
 {
  // The cast requires the application object to be a RemoteApp; any other application class throws
  // ClassCastException here.
  RemoteApp theApp =   (RemoteApp)inContextWrapper.getApplicationContext();
  // Both must hold: Util.isNetworkAvailable reports an available active network, and
  // isUnderCameraWiFi() is false. While under the camera Wi-Fi, this returns false whatever the
  // connectivity.
  return (Util.isNetworkAvailable(inContextWrapper) && (theApp.isUnderCameraWiFi() == false));
 }

 /**
  * ネットワーク接続エラーアラートを表示
  * @param inContextWrapper ContextWrapper
  * @param inOnDismissListener DialogInterface.OnDismissListener
  */
 static private void showNetworkErrorAlert(ContextWrapper inContextWrapper , final DialogInterface.OnDismissListener inOnDismissListener)
 {
  // Set before showing, so the confirm alert, whose dismissal follows this click, skips its own
  // notification. This alert notifies only from its button, so cancelling it with back notifies
  // nobody.
  sIsCalledDismissListener =   true;
  new AlertDialog.Builder(inContextWrapper)
                 .setTitle(R.string.network_error)
                 .setMessage(R.string.connect_to_network)
                 .setPositiveButton(R.string.try_later , new DialogInterface.OnClickListener(){
   @Override
   public void onClick(DialogInterface inDialog, int inWhich)
   {
    if (inOnDismissListener != null) inOnDismissListener.onDismiss(inDialog);
   }
  })
        .show();
 }

 /**
  * 「シーン」起動URLを返す
  * @param inReferer        引数（リファラー）
  * @return URL
  */
 static private Uri launchUrlWithReferer(String inReferer)
 {
  // The referer string is appended as-is as the value of the final query parameter.
  Uri theUri = Uri.parse("scn-jp://open?view=photos&referer=" + inReferer);
  return theUri;
 }

 /**
  * 「シーン」インストールURL（サイト）を返す
  * @param inReferer        引数（リファラー）
  * @return URL
  */
 static private Uri siteUrlWithReferer(String inReferer)
 {
  // Carries the same referer as the launch URI, so the install page receives the same origin
  // value.
  Uri theUri = Uri.parse("http://go.scn.jp/1/app_install?apptype=scene&referer=" + inReferer);
  return theUri;
 }
}
