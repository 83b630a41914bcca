package jp.co.dradania.exilimconnectnext.app;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.params.AnalyticsItem;
import jp.co.dradania.exilimconnectnext.util.PackageInfoUtil;

/**
 * Google Analytics送信クラス.
 * 送信は無効化されており、公開メソッドは何も行わない.
 */
public class GoogleAnalyticsSender {

    /**
     * Global Tracker.
     */
    private static Tracker sTracker = null;

    /**
     * Global Application.
     */
    private static Application sApplicationContext = null;

    /**
     * ログタグ.
     */
    private static final String TAG = GoogleAnalyticsSender.class.getSimpleName();

    /**
     * 初期化前に呼び出された場合の例外メッセージ.
     */
    private static final String EXCEPTION_MESSAGE =
            "initialize() must be called before other static methods of GoogleAnalyticsSender.";

    /**
     * 送信の有効/無効.
     */
    private static final boolean ENABLE = false;

    /**
     * 初期化する.
     * @param application アプリケーションコンテキスト
     */
    public static void initialize(Application application) {
    }

    // {----------------------------------staticメソッド群-----------------------------------------

    /**
     * GA送信(Activity情報).
     * @param windowRid ウィンドウのリソースID
     */
    public static void sendGAScreen(int windowRid) {
    }

    /**
     * App Installedイベントを送信.
     */
    public static void logOtherAppInstallStatus() {
    }

    /**
     * GA送信(イベント情報).
     * @param category カテゴリー
     * @param action アクション
     * @param label Lebel
     */
    public static void sendGAEvent(String category, String action, String label) {
    }

    /**
     * GA送信(イベント情報、Value付き).
     * @param category category
     * @param action action
     * @param label label
     * @param value value
     */
    public static void sendGAEvent(String category, String action, String label, long value) {
    }

    /**
     * GA送信(計測情報).
     * @param category カテゴリー
     * @param intervalSecond 経過時間
     * @param value Lebel
     * @param value2 Lebel
     */
    public static void sendGATiming(String category, long intervalSecond, String value, String value2) {
    }

    /**
     * Push画像の記録.
     * @param editTime 編集情報
     * @param fileSize 変換前のサイズ
     */
    public static void logImagePush(final String editTime, final String fileSize) {
    }

    /**
     * Camerapageの記録イベント送信.
     * @param category カテゴリー
     * @param analyticsitem 記録イベントの集合.
     */
    public static void sendGACameraAnalyticsItems(String category, final List<AnalyticsItem> analyticsitem) {
    }

    /**
     * 連写枚数ごとの計測.
     * @param id 連写枚数
     */
    public static void logImageCountPerRcv(int id) {
    }

    /**
     * お知らせ取得状況の計測.
     * @param status お知らせを取得した場合:true, お知らせを取得しなかった場合:false
     */
    public static void logNotificationStatus(Boolean status) {
    }

    /**
     * ユーザーのペア数を測定.
     * @param boundCount ペア設定数
     * @return 引数のペア設定数
     */
    public static int logParingCount(int boundCount) {
        // Returns the count unchanged, so a call can wrap the value inline. Nothing is sent.
        return boundCount;
    }

    /**
     * GA送信(Activity情報).
     * @param name_for_activity Activityの名前
     */
    public static void sendGAScreen(String name_for_activity) {
    }
    // }----------------------------------staticメソッド群-----------------------------------------

    // {----------------------------------privateメソッド群----------------------------------------

    /**
     * 他社アプリインストール情報のイベント送信メソッド.
     * @param name イベントの名前
     * @param packageName 他社アプリのパッケージ名
     */
    private static void sendGAAppInstalledEvent(String name, String packageName) {
        // Checks whether packageName is installed, then reports the result through the boolean
        // overload.
        boolean installed = PackageInfoUtil.isInstalled(GoogleAnalyticsSender.sApplicationContext, packageName);
        sendGAAppInstalledEvent(name, installed);
    }

    /**
     * 他社アプリインストール情報のイベント送信メソッド.
     * @param name イベントの名前
     * @param installed アプリがインストールされている場合:true, アプリがインストールされていない場合:false
     */
    private static void sendGAAppInstalledEvent(String name, boolean installed) {
        // The label resource is chosen by the installed flag. The category is always
        // ga_event_category_app, and the action is the event name.
        String lebel = getString(installed ?
                R.string.ga_event_lebel_installed : R.string.ga_event_lebel_not_installed);
        // This goes to the three-argument sendGAEvent, whose body is empty, so nothing is sent.
        sendGAEvent(getString(R.string.ga_event_category_app), name, lebel);
    }

    /**
     * アプリのリソースの文字列を取得する.
     * @param rid リソースID
     * @return アプリのリソースから取得した文字列
     */
    private static String getString(int rid) {
        return GoogleAnalyticsSender.sApplicationContext.getString(rid);
    }
    // }----------------------------------privateメソッド群----------------------------------------
}
