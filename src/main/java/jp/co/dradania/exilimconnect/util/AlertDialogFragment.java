/*
 * Wraps an AlertDialog in a DialogFragment configured through setters. Each setter writes into the
 * argument Bundle made by newInstance, so the settings survive fragment re-creation.
 * onCreateDialog reads them back, using NoneResID or a sentinel string to mean "not set", and
 * builds the dialog. The positive-button listener is a static field, so every instance shares it
 * and the latest setPositiveButtonListener call wins. showAlert removes any fragment already shown
 * under the shared tag before showing this one, so the activity keeps at most one of these alerts.
 */
package jp.co.dradania.exilimconnect.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * アラートダイアログフラグメントです。
 * アラートは1つがアクティビティ内に表示例となります。
 */
public class AlertDialogFragment extends DialogFragment {
    /**
     * One fixed tag for every instance, which lets showAlert find and replace whichever alert is
     * current.
     */
    private static final String TAG_SHOW_ALERT = "TAG_SHOW_ALERT";

    private static final String KEY_POSITIVE_BUTTON_TEXT_ID = "KEY_POSITIVE_BUTTON_TEXT_ID";
    private static final String KEY_NEGATIVE_BUTTON_TEXT_ID = "KEY_NEGATIVE_BUTTON_TEXT_ID";

    private static final String KEY_DIALOG_TITLE = "KEY_DIALOG_TITLE";
    private static final String KEY_DIALOG_TITLE_STRING = "KEY_DIALOG_TITLE_STRING";
    private static final String KEY_DIALOG_MESSAGE = "KEY_DIALOG_MESSAGE";
    private static final String KEY_DIALOG_MESSAGE_STRING = "KEY_DIALOG_MESSAGE_STRING";
    private static final String KEY_DIALOG_ICON = "KEY_DIALOG_ICON";
    /**
     * Sentinel meaning "no string title or message set". A caller passing exactly this text would
     * be treated as unset.
     */
    private static final String DEFAULT_STRING_VALUE = "DEFAULT_STRING_VALUE";
    private static final int DEFAULT_INT_VALUE = 0;
    /**
     * Equals DEFAULT_INT_VALUE, so passing NoneResID to a setter makes onCreateDialog skip that
     * element.
     */
    public static final int NoneResID = 0;

    /**
     * Static, so the listener outlives any single instance and is not kept in the argument Bundle.
     */
    private static DialogInterface.OnClickListener mOnClickListener = null;
    /**
     * ファクトリメソットです。
     */
    public static AlertDialogFragment newInstance() {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // Not cancelable, so Back or a touch outside does not dismiss it; only its buttons close
        // it.
        fragment.setCancelable(false);

        return fragment;
    }

    /**
     * ダイアログを構成します。
     */
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setIcon(getIcon());
        //タイトル設定（ID）
        if(getTitle()!=DEFAULT_INT_VALUE){
            // The ID title is applied first and the string title after, so when both are set the
            // string wins. Messages follow the same order.
            builder.setTitle(getTitle());
        }
        //タイトル設定（String）
        if(!getTitleString().equals(DEFAULT_STRING_VALUE)){
            builder.setTitle(getTitleString());
        }
        //メッセージ設定（ID）
        if(getMessage()!=DEFAULT_INT_VALUE){
            builder.setMessage(getMessage());
        }
        //メッセージ設定（String）
        if(!getMessageString().equals(DEFAULT_STRING_VALUE)){
            builder.setMessage(getMessageString());
        }
        //Positiveボタン設定
        if(getPositiveButton()!=DEFAULT_INT_VALUE){
            // mOnClickListener may be null, in which case the positive button only dismisses the
            // dialog.
            builder.setPositiveButton(getPositiveButton(), mOnClickListener);
        }
        //Negativeボタン設定
        if(getNegativeButton()!=DEFAULT_INT_VALUE){
            // The negative button never gets a listener; it only dismisses the dialog.
            builder.setNegativeButton(getNegativeButton(), null);
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * アラートを表示します。
     * @param activity 表示先のアクティビティ
     */
    public void showAlert(@NonNull Activity activity) {
        // 直前のDialogFragmentが存在する場合はFragmentManagerから削除指定する。
        FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
        // The lookup uses the shared tag, so whatever alert of this class is showing is the one
        // removed.
        Fragment prevDialogFragment = activity.getFragmentManager().findFragmentByTag(TAG_SHOW_ALERT);
        if (prevDialogFragment != null) {
            fragmentTransaction.remove(prevDialogFragment);
        }
        // Removing the old alert is its own committed transaction, kept off the back stack so that
        // Back does not bring it back. show() then commits a second one that adds this fragment
        // under the same tag.
        fragmentTransaction.commit();

        // 削除後の表示処理を実施。
        show(activity.getFragmentManager(), TAG_SHOW_ALERT);
    }

    /**
     * Alertに表示するアイコンを設定します。
     * @param resId リソースにおけるID。なにも表示しない場合、NoneResIDを設定します。
     */
    public void setIcon(int resId) {
        // All setters need the Bundle from newInstance; an instance built with the plain
        // constructor has no arguments, so getArguments() returns null.
        getArguments().putInt(KEY_DIALOG_ICON, resId);
    }

    /**
     * Alertに表示するタイトルを設定します。
     * @param resId リソースにおけるID。なにも表示しない場合、NoneResIDを設定します。
     */
    public void setTitle(int resId) {
        getArguments().putInt(KEY_DIALOG_TITLE, resId);
    }

    /**
     * Alertに表示するタイトルを設定します。
     * @param str タイトル。
     */
    public void setTitle(CharSequence str) {
        getArguments().putCharSequence(KEY_DIALOG_TITLE_STRING, str);
    }

    /**
     * Alertに表示するメッセージを設定します。
     * @param resId リソースにおけるID。なにも表示しない場合、NoneResIDを設定します。
     */
    public void setMessage(int resId) {
        getArguments().putInt(KEY_DIALOG_MESSAGE, resId);
    }

    /**
     * Alertに表示するメッセージを設定します。
     * @param str メッセージ。
     */
    public void setMessageString(CharSequence str) {
        getArguments().putCharSequence(KEY_DIALOG_MESSAGE_STRING, str);
    }

    /**
     * Positiveボタンを設定します。
     */
    public void setPositiveButton() {
        // The no-argument form uses the platform's OK label; setNegativeButton() likewise uses the
        // platform's cancel label.
        setPositiveButton(android.R.string.ok);
    }

    /**
     * Positiveボタンを設定します。
     * @param resId リソースにおけるID。なにも表示しない場合、NoneResIDを設定します。
     */
    public void setPositiveButton(int resId) {
        getArguments().putInt(KEY_POSITIVE_BUTTON_TEXT_ID, resId);
    }

    /**
     * Positiveボタンを押下時の処理を設定します。
     *
     */
    public void setPositiveButtonListener(DialogInterface.OnClickListener listener) {
        mOnClickListener = listener;
    }

    /**
     * Negativeボタンを設定します。
     */
    public void setNegativeButton() {
        setNegativeButton(android.R.string.cancel);
    }

    /**
     * Negativeボタンを設定します。
     * @param resId リソースにおけるID。なにも表示しない場合、NoneResIDを設定します。
     */
    public void setNegativeButton(int resId) {
        getArguments().putInt(KEY_NEGATIVE_BUTTON_TEXT_ID, resId);
    }


    private int getIcon() {
        return getArguments().getInt(KEY_DIALOG_ICON, NoneResID);
    }

    private int getTitle() {
        return getArguments().getInt(KEY_DIALOG_TITLE, NoneResID);
    }

    private CharSequence getTitleString() {
        // When the key was never set, the sentinel comes back, which onCreateDialog reads as "no
        // string title".
        return getArguments().getCharSequence(KEY_DIALOG_TITLE_STRING, DEFAULT_STRING_VALUE);
    }

    private int getMessage() {
        return getArguments().getInt(KEY_DIALOG_MESSAGE, NoneResID);
    }

    private CharSequence getMessageString() {
        return getArguments().getCharSequence(KEY_DIALOG_MESSAGE_STRING, DEFAULT_STRING_VALUE);
    }

    private int getPositiveButton() {
        return getArguments().getInt(KEY_POSITIVE_BUTTON_TEXT_ID, NoneResID);
    }

    private int getNegativeButton() {
        return getArguments().getInt(KEY_NEGATIVE_BUTTON_TEXT_ID, NoneResID);
    }

}
