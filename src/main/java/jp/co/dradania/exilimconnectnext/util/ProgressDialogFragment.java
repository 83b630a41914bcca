/*
 * Wraps a ProgressDialog in a DialogFragment so it can be shown, found, updated and dismissed by
 * one fixed fragment tag. Callers configure a Builder, which is stored as a Serializable argument;
 * onCreateDialog reads it back and calls Builder.create, so a recreated fragment rebuilds the same
 * dialog. The cancel listener is not part of that state: it lives in one static field shared by
 * all instances, set by the Builder, cleared by dismissIfExists, and read by the cancel button at
 * click time.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import java.io.Serializable;

import jp.co.dradania.exilimconnectnext.R;

/**
 * android.app.ProgressDialog をFragmentで利用するためのクラス。
 * 使用方法:
 * 表示時
 * new ProgressDialogFragment.Builder()
 * .set□□□()
 * .show(activity);
 * <p>
 * フェーズ切替時など進捗をセットしたい場合
 * ProgressDialogFragment dialogFragment = ProgressDialogFragment.findProgressDialogFragment(activity);
 * if(dialogFragment != null) dialogFragment.setProgress(value);
 * <p>
 * 非表示時:
 * ProgressDialogFragment.dismissIfExists(activity);
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String TAG_FOR_SHOW_FRAGMENT = "ProgressDialog";
    private static final String KEY_BUILDER = "builder";

    private ProgressDialog mProgressDialog;
    /**
     * Static, so a later Builder replaces the listener for a dialog already on screen, and it
     * outlives the fragment until dismissIfExists clears it.
     */
    private static DialogInterface.OnCancelListener sCancelListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires arguments made by Builder.build; a fragment created another way has none.
        mProgressDialog = ((Builder) getArguments().getSerializable(KEY_BUILDER)).create(getActivity());
        return mProgressDialog;
    }

    /**
     * mProgressDialog is set in onCreateDialog, so this and setCancelButtonEnable are usable only
     * once the dialog has been created.
     */
    public void setProgress(int value) {
        mProgressDialog.setProgress(value);
    }

    public void setCancelButtonEnable(boolean enable) {
        // The button is null when no cancel button was added, i.e. no listener was set at
        // creation, and then nothing changes.
        Button button = mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (button != null) button.setEnabled(enable);
    }

    public static ProgressDialogFragment findProgressDialogFragment(Activity activity) {
        // Returns null for a null activity or when no fragment carries the tag; a fragment of
        // another class under the same tag would fail the cast.
        return activity != null ? (ProgressDialogFragment) activity.getFragmentManager().findFragmentByTag(TAG_FOR_SHOW_FRAGMENT) : null;
    }

    /**
     * 進捗ダイアログが表示されていれば閉じる
     */
    public static void dismissIfExists(Activity activity) {
        ProgressDialogFragment progress = findProgressDialogFragment(activity);
        if (progress != null) {
            // キャンセルリスナーを解除
            try {
                // Clearing the shared listener first means a click still reaching an old cancel
                // handler does nothing.
                sCancelListener = null;

                ProgressDialog alert = (ProgressDialog) progress.getDialog();
                // The open dialog's negative button is given a handler that does nothing, so
                // tapping it while the dialog closes triggers no cancel action.
                if (alert != null) {
                    // ダイアログが開いている場合は「キャンセル」ボタンの動作を変更。
                    alert.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 何もしない
                        }
                    });
                }

                progress.dismiss();
            } catch (Exception e) {
                // Failures while dismissing are printed and ignored.
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the dialog settings and is Serializable so it can travel in the fragment arguments;
     * the cancel listener is not among its fields and is kept in the static field instead.
     */
    public static class Builder implements Serializable {

        private static final long serialVersionUID = 1L;

        private CharSequence mTitle;
        private CharSequence mMessage;
        /**
         * 0 is ProgressDialog.STYLE_SPINNER, so the spinner is used unless another style is set;
         * mMax likewise defaults to 0.
         */
        private int mProgressStyle;
        private int mMax;
        private boolean mIndeterminate;
        private boolean mCancelable;
        /**
         * When true, the cancel button is disabled on the first show only; create's show listener
         * clears the flag once it has been applied.
         */
        private boolean mCanceButtonDisable;

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setProgressStyle(int progressStyle) {
            mProgressStyle = progressStyle;
            return this;
        }

        public Builder setMax(int max) {
            mMax = max;
            return this;
        }

        public Builder setIndeterminate(boolean indeterminate) {
            mIndeterminate = indeterminate;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setCanceButtonDisable(boolean canceButtonDisable) {
            this.mCanceButtonDisable = canceButtonDisable;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            // Writes the static listener at once, before show, so it affects every dialog created
            // afterwards and the cancel handler of one already showing.
            sCancelListener = onCancelListener;
            return this;
        }

        /**
         * Removes any dialog under the same tag in a separate transaction before showing, so
         * findProgressDialogFragment finds the new one.
         */
        public ProgressDialogFragment show(Activity activity) {
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();

            // 既存のフラグメントを削除
            Fragment fragment = activity.getFragmentManager().findFragmentByTag(TAG_FOR_SHOW_FRAGMENT);
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.commit();

            ProgressDialogFragment progressDialogFragment = build();
            // The new fragment is shown under the same tag so findProgressDialogFragment and
            // dismissIfExists can reach it.
            progressDialogFragment.show(activity.getFragmentManager(), TAG_FOR_SHOW_FRAGMENT);

            return progressDialogFragment;
        }

        public ProgressDialog create(Context context) {
            final ProgressDialog theProgressDialog = new ProgressDialog(context);
            // Title and message are only set when given, otherwise the ProgressDialog keeps its
            // defaults.
            if (mTitle != null) theProgressDialog.setTitle(mTitle);
            if (mMessage != null) theProgressDialog.setMessage(mMessage);
            theProgressDialog.setProgressStyle(mProgressStyle);
            theProgressDialog.setMax(mMax);
            theProgressDialog.setIndeterminate(mIndeterminate);
            theProgressDialog.setCancelable(mCancelable);
            // The cancel button exists only if a listener was registered before the dialog was
            // created; the handler reads the static field again when clicked, so a listener
            // cleared since then is skipped.
            if (sCancelListener != null) {
                theProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (sCancelListener != null) {
                            sCancelListener.onCancel(dialog);
                        }
                    }
                });
            }
            if (mCanceButtonDisable) {
                // The button can be changed only once the dialog is showing, since getButton
                // returns null before then, hence the OnShowListener.
                theProgressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        final Button button = theProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        if (button != null) {
                            button.setEnabled(!mCanceButtonDisable);
                            // Resetting the flag means a later onShow of this same dialog enables
                            // the button again, e.g. after it is hidden and shown.
                            mCanceButtonDisable = false;
                        }
                    }
                });
            }
            return theProgressDialog;
        }

        public ProgressDialogFragment build() {
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_BUILDER, this);

            ProgressDialogFragment fragment = new ProgressDialogFragment();
            fragment.setArguments(bundle);
            fragment.setCancelable(false); // ダイアログ外をタッチでダイアログを閉じる処理を追加しない

            return fragment;
        }
    }
}
