/*
 * Wraps AlertDialogFragment in static helpers for error, warning, info, OK/cancel and self-closing
 * alerts. Every helper ends in one of two showAlert overloads. The int version takes string
 * resource ids and returns the fragment, and the CharSequence version takes ready text and returns
 * nothing. Both create the fragment through newInstance, set only the icon and buttons whose id is
 * not NoneResID, attach the given listener to the positive button only, and show the dialog on the
 * activity's fragment manager.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import jp.co.dradania.exilimconnectnext.R;

public class AlertUtil {

    /**
     * エラー文を表示させる
     * @param activity
     * @param msgResId
     */
    public static void errorAlert(Activity activity, int msgResId) {
        // Uses R.string.error as the title and an OK button with no listener.
        errorAlert(activity, R.string.error, msgResId);
    }

    public static void errorAlert(Activity activity, CharSequence msg) {
        errorAlert(activity, activity.getString(R.string.error), msg);
    }

    public static void errorAlert(Activity activity, int titleId, int msgResId) {
        showAlert(activity, 0, titleId, msgResId, R.string.ok, 0, null);
    }

    public static void errorAlert(Activity activity, CharSequence title, CharSequence msg) {
        showAlert(activity, 0, title, msg, R.string.ok, 0, null);
    }

    /**
     * 警告文を表示させる
     * @param activity
     * @param msg
     */
    public static void warningAlert(Activity activity, int msg) {
        warningAlert(activity, R.string.alert, msg);
    }

    public static void warningAlert(Activity activity, int alertId, int msg) {
        warningAlert(activity, alertId, msg, null);
    }

    public static void warningAlert(Activity activity, int alertId, int msg, DialogInterface.OnClickListener ocl) {
        // The listener goes to the OK button, and a null listener just lets the button close the
        // dialog.
        showAlert(activity, 0, alertId, msg, R.string.ok, 0, ocl);
    }

    public static void warningAlert(Activity activity, CharSequence title, CharSequence msg, DialogInterface.OnClickListener ocl) {
        showAlert(activity, 0, title, msg, R.string.ok, 0, ocl);
    }

    public static void infoAlert(Activity activity, int titleId, int msgId) {
        infoAlert(activity, titleId, msgId, R.string.ok);
    }

    public static void infoAlert(Activity activity, int titleId, int msgId, int okButtonId) {
        // Info alerts are the only helpers here that pass an icon: the platform's info drawable.
        showAlert(activity, android.R.drawable.ic_dialog_info, titleId, msgId, okButtonId, 0, null);
    }

    public static void infoAlert(Activity activity, CharSequence msg) {

        showAlert(activity, android.R.drawable.ic_dialog_info, activity.getString(R.string.alert), msg, R.string.ok, 0, null);
    }

    public static void okCancelAlert(Activity activity, int titleId, int msgId, int okButtonId, DialogInterface.OnClickListener ocl) {
        // Cancel has no listener of its own, so pressing it only closes the dialog, while ocl runs
        // for the OK button.
        showAlert(activity, 0, titleId, msgId, okButtonId, R.string.cancel, ocl);
    }

    public static AlertDialogFragment showAlert(Activity activity, int icon, int title, int message, int okButton, int cancelButton, DialogInterface.OnClickListener ocl) {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance();
        if(icon != AlertDialogFragment.NoneResID) {
            dialog.setIcon(icon);
        }
        // Title and message are set without a check; a value of 0 is stored, but onCreateDialog
        // skips it as the default.
        dialog.setTitle(title);
        dialog.setMessage(message);

        if(okButton != AlertDialogFragment.NoneResID) {
            dialog.setPositiveButton(okButton);

        }
        if(cancelButton != AlertDialogFragment.NoneResID) {
            dialog.setNegativeButton(cancelButton);
        }
        // Called after newInstance, whose constructor clears the static listeners, so this
        // assignment is the one that survives.
        dialog.setPositiveButtonListener(ocl);
        dialog.showAlert(activity);

        return dialog;
    }

    public static void showAlert(Activity activity, int icon, CharSequence title, CharSequence message, int okButton, int cancelButton, DialogInterface.OnClickListener ocl) {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance();
        if(icon != AlertDialogFragment.NoneResID) {
            dialog.setIcon(icon);
        }
        dialog.setTitle(title);
        dialog.setMessageString(message);

        if(okButton != AlertDialogFragment.NoneResID) {
            dialog.setPositiveButton(okButton);
        }
        if(cancelButton != AlertDialogFragment.NoneResID) {
            dialog.setNegativeButton(cancelButton);
        }
        dialog.setPositiveButtonListener(ocl);
        dialog.showAlert(activity);
    }

    public static void automaticDismissAlert(Activity activity, int messageId, final long inDelay) {
        // Passing NoneResID for both buttons on a non-cancelable fragment leaves the timed dismiss
        // below as the way this dialog closes.
        AlertDialogFragment dialog = showAlert(activity, AlertDialogFragment.NoneResID, R.string.error, messageId, AlertDialogFragment.NoneResID, AlertDialogFragment.NoneResID, null);
        new AsyncTask<AlertDialogFragment, AlertDialogFragment, AlertDialogFragment>() {
            @Override
            protected AlertDialogFragment doInBackground(AlertDialogFragment... dialogs) {
                try {
                    // Sleeps off the main thread; if the sleep is interrupted, the dialog is
                    // dismissed early rather than left open.
                    Thread.sleep(inDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return dialogs[0];
            }

            @Override
            protected void onPostExecute(AlertDialogFragment dialog) {
                super.onPostExecute(dialog);
                // onPostExecute runs on the main thread, where the fragment is dismissed; with an
                // inDelay of 2000 the alert closes about two seconds after it appears.
                dialog.dismiss();
            }

        }.execute(dialog);
    }
}
