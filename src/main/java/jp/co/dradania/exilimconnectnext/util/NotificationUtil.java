/*
 * Posts, updates and removes status bar notifications by id and reports whether the app may post
 * them. Both post helpers fill a Notification.Builder and hand it to post, which builds it in the
 * way the running API level supports and passes it to NotificationManager. Posting again with the
 * same id replaces the earlier notification, which is how progress updates are shown. The enabled
 * check queries the app-ops service through reflection and assumes enabled whenever that lookup
 * fails.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 通知センターのユーティリティ。
 */
public class NotificationUtil {

    /**
     * 通知が有効かどうかを返します。
     *
     * @return true:有効, false:無効
     */
    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompatKitKat.areNotificationsEnabled(context);
    }

    /**
     * ステータスバーに通知を表示します。
     *
     * @param context    コンテキスト。
     * @param smallIcon  通知に使用する small アイコンのリソースID。
     * @param largeIcon  通知に使用する large アイコンのリソースID。
     * @param title      通知タイトル。
     * @param message    通知メッセージ。
     * @param notifiedId 通知ID。
     */
    public static void postNotification(Context context, int smallIcon, int largeIcon, String title, String message, int notifiedId) {
        // The ticker reuses the title, the time shown is the moment of posting, and the large icon
        // is decoded from its resource id on every call.
        Notification.Builder builder = new Notification.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setTicker(title)
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
                .setContentTitle(title)
                .setContentText(message);

        post(context, builder, notifiedId);
    }

    /**
     * ステータスバーにプログレスバ付の通知を表示します。
     *
     * @param context    コンテキスト。
     * @param smallIcon  通知に使用する small アイコンのリソースID。
     * @param largeIcon  通知に使用する large アイコンのリソースID。
     * @param title      通知タイトル。
     * @param message    通知メッセージ。
     * @param max        プログレスバーの最大値。
     * @param progress   プログレスバーの値。
     * @param notifiedId 通知ID。
     */
    public static void postNotificationWithProgress(Context context, int smallIcon, int largeIcon, String title, String message, int max, int progress, int notifiedId) {
        // max must not be zero, since the percentage is integer arithmetic: progress 3 of max 8
        // gives 300 / 8 = 37, shown as 37%.
        Notification.Builder builder = new Notification.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setTicker(title)
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
                .setContentTitle(title)
                .setContentText(message)
                .setProgress(max, progress, false)
                .setContentInfo(progress * 100 / max + "%");

        post(context, builder, notifiedId);
    }

    /**
     * ステータスバーに通知を表示します。
     *
     * @param context    コンテキスト。
     * @param builder    通知の Builder。
     * @param notifiedId 通知ID。
     */
    public static void post(Context context, Notification.Builder builder, int notifiedId) {
        Notification notification = null;
        // Builder.build() exists from Jelly Bean on; older versions use getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification already shown under the same id is replaced, so repeated calls update one
        // entry.
        notificationManager.notify(notifiedId, notification);
    }

    /**
     * ステータスバーに通知を表示を削除します。
     *
     * @param context    コンテキスト。
     * @param notifiedId 通知ID。
     */
    public static void cancel(Context context, int notifiedId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes only the notification posted under this id.
        notificationManager.cancel(notifiedId);
    }

    /**
     * Asks AppOpsManager whether the notification operation is allowed, reaching its members by
     * reflection rather than by direct calls.
     */
    private static class NotificationManagerCompatKitKat {
        private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
        private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

        static public boolean areNotificationsEnabled(Context context) {
            boolean result;
            AppOpsManager manageAppOp = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String packageName = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            try {
                // Reflection looks up checkOpNoThrow(int, int, String) and the static
                // OP_POST_NOTIFICATION code; the field is static, so the argument passed to get is
                // ignored.
                Class<?> appOpsCls = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsCls.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);

                Field opPostNotificationField = appOpsCls.getDeclaredField(OP_POST_NOTIFICATION);
                int value = (Integer) opPostNotificationField.get(Integer.class);
                // Only MODE_ALLOWED counts as enabled; any other mode returned for this uid and
                // package means disabled.
                result = ((Integer) checkOpNoThrowMethod.invoke(manageAppOp, value, uid, packageName) == AppOpsManager.MODE_ALLOWED);
            } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException | RuntimeException e) {
                // Any reflection failure, including a NullPointerException when the app-ops
                // service is unavailable, is treated as enabled.
                result = true;
            }
            return result;
        }
    }
}
