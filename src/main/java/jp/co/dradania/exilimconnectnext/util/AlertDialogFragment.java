/*
 * Builds a non-cancelable AlertDialog from settings kept in the fragment's arguments Bundle, with
 * its click and dismiss listeners held in static fields shared by every instance. A caller must go
 * through newInstance so the Bundle exists, then call the setters, then showAlert. onCreateDialog
 * reads the Bundle back through the private getters and adds only the parts that differ from the
 * defaults. Because the constructor clears all four static listeners, listeners must be set after
 * the instance is created, and only the most recently created dialog keeps its listeners; each
 * listener is cleared after it fires once.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.dradania.exilimconnectnext.R;

public class AlertDialogFragment extends DialogFragment {
    /**
     * Resource id 0 means nothing is set: it equals DEFAULT_INT_VALUE, so callers such as
     * AlertUtil pass it to leave out the icon, title, message or a button.
     */
    public static final int NoneResID = 0;

    private static final String TAG_SHOW_ALERT = "TAG_SHOW_ALERT";

    private static final String KEY_DIALOG_ICON = "KEY_DIALOG_ICON";
    private static final String KEY_DIALOG_TITLE = "KEY_DIALOG_TITLE";
    private static final String KEY_DIALOG_TITLE_STRING = "KEY_DIALOG_TITLE_STRING";
    private static final String KEY_DIALOG_MESSAGE = "KEY_DIALOG_MESSAGE";
    private static final String KEY_DIALOG_MESSAGE_STRING = "KEY_DIALOG_MESSAGE_STRING";
    private static final String KEY_POSITIVE_BUTTON_TEXT_ID = "KEY_POSITIVE_BUTTON_TEXT_ID";
    private static final String KEY_NEGATIVE_BUTTON_TEXT_ID = "KEY_NEGATIVE_BUTTON_TEXT_ID";
    private static final String KEY_ITEMS = "KEY_ITEMS";

    /**
     * Sentinel returned when no title or message string was stored; a real title or message equal
     * to this exact text is treated as absent.
     */
    private static final String DEFAULT_STRING_VALUE = "DEFAULT_STRING_VALUE";
    private static final int DEFAULT_INT_VALUE = 0;

    /**
     * Static, so one set of listeners is shared by all instances, and a second dialog created
     * while the first is showing clears the first dialog's listeners.
     */
    private static DialogInterface.OnClickListener sPositiveButtonListener = null;
    private static DialogInterface.OnClickListener sNegativeButtonnListener = null;
    private static DialogInterface.OnClickListener sItemClickListener = null;
    private static DialogInterface.OnDismissListener sOnDismissListener = null;

    /**
     * AlertDialogFragmentを新規作成する。
     *
     * @return AlertDialogFragment
     */
    public static AlertDialogFragment newInstance() {
        AlertDialogFragment fragment = new AlertDialogFragment();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        // With cancel disabled, the back key and outside touches do not close the dialog, so it
        // closes through a button, an item or a dismiss call from code.
        fragment.setCancelable(false);
        return fragment;
    }

    /**
     * This also runs when the system re-creates the fragment through its no-argument constructor,
     * so a re-created dialog comes back without listeners.
     */
    public AlertDialogFragment() {
        // 新しいインスタンスでは以前のリスナーを破棄する
        sPositiveButtonListener = null;
        sNegativeButtonnListener = null;
        sItemClickListener = null;
        sOnDismissListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setIcon(getIcon());
        // If both an int title and a string title are stored, the string wins because its setTitle
        // call comes second; messages follow the same rule.
        if(getTitle() != DEFAULT_INT_VALUE)
            builder.setTitle(getTitle());
        if(!getTitleString().equals(DEFAULT_STRING_VALUE))
            builder.setTitle(getTitleString());
        if(getMessage() != DEFAULT_INT_VALUE)
            builder.setMessage(getMessage());
        if(!getMessageString().equals(DEFAULT_STRING_VALUE))
            builder.setMessage(getMessageString());
        if(getPositiveButton() != DEFAULT_INT_VALUE) {
            // Dismisses before calling the listener, then clears the listener so it cannot fire
            // again for a later dialog.
            builder.setPositiveButton(getPositiveButton(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i1) {
                    AlertDialogFragment.this.dismiss();
                    if(sPositiveButtonListener != null) {
                        sPositiveButtonListener.onClick(dialogInterface, i1);
                        sPositiveButtonListener = null;
                    }
                }
            });
        }
        if(getNegativeButton() != DEFAULT_INT_VALUE) {
            builder.setNegativeButton(getNegativeButton(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    AlertDialogFragment.this.dismiss();
                    if(sNegativeButtonnListener != null) {
                        sNegativeButtonnListener.onClick(dialogInterface, i);
                        sNegativeButtonnListener = null;
                    }
                }
            });
        }

        // Null when setItems was never called, and in that case no list is shown.
        CharSequence[] items = getItems();
        if(items != null) {
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialogFragment.this.dismiss();
                    if(sItemClickListener != null) {
                        sItemClickListener.onClick(dialog, which);
                        sItemClickListener = null;
                    }
                }
            });
        }

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on any dismissal, whether from a button, an item or a dismiss call, and clears the
        // static listener after its single call.
        super.onDismiss(dialog);
        if(sOnDismissListener != null) {
            sOnDismissListener.onDismiss(dialog);
            sOnDismissListener = null;
        }
    }

    public void showAlert(Activity activity) {
        // Every alert uses one fixed tag, so the tag alone cannot tell two open alerts apart.
        this.show(activity.getFragmentManager(), TAG_SHOW_ALERT);
    }

    public void setIcon(int icon) {
        // getArguments returns null unless the fragment was built through newInstance, so every
        // setter needs that factory first.
        Bundle bundle = getArguments();
        bundle.putInt(KEY_DIALOG_ICON, icon);
    }

    public void setTitle(int resId) {
        Bundle bundle = getArguments();
        bundle.putInt(KEY_DIALOG_TITLE, resId);
    }

    public void setTitle(CharSequence title) {
        Bundle bundle = getArguments();
        bundle.putCharSequence(KEY_DIALOG_TITLE_STRING, title);
    }

    public void setMessage(int messageID) {
        Bundle bundle = getArguments();
        bundle.putInt(KEY_DIALOG_MESSAGE, messageID);
    }

    public void setMessageString(CharSequence message) {
        Bundle bundle = getArguments();
        bundle.putCharSequence(KEY_DIALOG_MESSAGE_STRING, message);
    }

    public void setPositiveButton() {
        setPositiveButton(R.string.ok);
    }

    public void setPositiveButton(int resId) {
        Bundle bundle = getArguments();
        bundle.putInt(KEY_POSITIVE_BUTTON_TEXT_ID, resId);
    }

    public void setPositiveButtonListener(DialogInterface.OnClickListener listener) {
        // Writes the static field despite the this qualifier, so the value is shared across
        // instances.
        this.sPositiveButtonListener = listener;
    }

    public void setNegativeButton() {
        setNegativeButton(R.string.cancel);
    }

    public void setNegativeButton(int resId) {
        Bundle bundle = getArguments();
        bundle.putInt(KEY_NEGATIVE_BUTTON_TEXT_ID, resId);
    }

    public void setNegativeButtonListener(DialogInterface.OnClickListener listener) {
        this.sNegativeButtonnListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.sOnDismissListener = listener;
    }

    public void setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        Bundle bundle = getArguments();
        bundle.putCharSequenceArray(KEY_ITEMS, items);
        // Unlike the button setters, this stores the items listener together with the items in one
        // call.
        sItemClickListener = listener;
    }

    private int getIcon() {
        Bundle bundle = getArguments();
        return bundle.getInt(KEY_DIALOG_ICON, DEFAULT_INT_VALUE);
    }

    private int getTitle() {
        Bundle bundle = getArguments();
        return bundle.getInt(KEY_DIALOG_TITLE, DEFAULT_INT_VALUE);
    }

    private CharSequence getTitleString() {
        Bundle bundle = getArguments();
        return bundle.getCharSequence(KEY_DIALOG_TITLE_STRING, DEFAULT_STRING_VALUE);
    }

    private int getMessage() {
        Bundle bundle = getArguments();
        return bundle.getInt(KEY_DIALOG_MESSAGE, DEFAULT_INT_VALUE);
    }

    private CharSequence getMessageString() {
        Bundle bundle = getArguments();
        return bundle.getCharSequence(KEY_DIALOG_MESSAGE_STRING, DEFAULT_STRING_VALUE);
    }

    private int getPositiveButton() {
        Bundle bundle = getArguments();
        return bundle.getInt(KEY_POSITIVE_BUTTON_TEXT_ID, DEFAULT_INT_VALUE);
    }

    private int getNegativeButton() {
        Bundle bundle = getArguments();
        return bundle.getInt(KEY_NEGATIVE_BUTTON_TEXT_ID, DEFAULT_INT_VALUE);
    }

    private CharSequence[] getItems() {
        Bundle bundle = getArguments();
        return bundle.getCharSequenceArray(KEY_ITEMS);
    }
}
