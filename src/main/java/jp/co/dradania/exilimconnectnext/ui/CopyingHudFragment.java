/*
 * Shows a full-screen overlay that back presses and outside taps cannot close, with a title, a
 * message, and either a determinate progress bar or an indeterminate activity indicator, plus an
 * optional cancel button. Builder-style setters store settings in the argument Bundle created by
 * newInstance. onCreateDialog reads them once, when the dialog is built, so they must be set
 * before show. After showing, the owner drives setProgress, setMessageAfterShow and
 * setVisibilityForActivityIndicator directly on the views. dismissAfterProgressComplete polls on a
 * Timer until the bar reaches its maximum, and dismiss stops that Timer.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.exilimconnectnext.R;

/**
 * 進捗とタイトル・メッセージを表示するインジケータ。
 */
public class CopyingHudFragment extends DialogFragment implements View.OnClickListener {

    /**
     * cancel ボタン用のリスナ。
     */
    interface OnCancelButtonListener {
        /**
         * Called with the fragment itself when the cancel button is tapped, before the dialog is
         * dismissed.
         */
        void onCancelButton(CopyingHudFragment hudFragment);
    }

    /**
     * Argument keys: the title and the message each have one key for an int resource ID and
     * another for a CharSequence.
     */
    private static final String KEY_DIALOG_TITLE = "DIALOG_TITLE";
    private static final String KEY_DIALOG_TITLE_STRING = "DIALOG_TITLE_STRING";
    private static final String KEY_DIALOG_MESSAGE = "DIALOG_MESSAGE";
    private static final String KEY_DIALOG_MESSAGE_STRING = "DIALOG_MESSAGE_STRING";
    private static final String KEY_HAS_CANCEL_BUTTON = "HAS_CANCEL_BUTTON";

    private static final String KEY_SHOW_ACTIVITY_INDICATOR = "SHOW_ACTIVITY_INDICATOR";
    /**
     * Zero as a resource ID means no ID was set, so the int title or message is skipped.
     */
    private static final int DEFAULT_INT_VALUE = 0;
    /**
     * Sentinel returned when no CharSequence was stored; a stored text is applied only when it is
     * not equal to this value.
     */
    private static final String DEFAULT_STRING_VALUE = "DEFAULT_STRING_VALUE";

    private TextView mTitle;
    private TextView mMessage;
    private ProgressBar mProgressBar;
    private ProgressBar mActivityIndicator;
    /**
     * Created by dismissAfterProgressComplete, and cancelled and cleared in dismiss.
     */
    private Timer mDismissTimer;
    private Button mCancelButton;

    /**
     * onCancel 通知用リスナ。
     */
    private OnCancelButtonListener mOnCancelButtonListener;

    /**
     * 初期化用。
     *
     * @return ウインドウ描画するためのフラグメントをインスタンス化して取得
     */
    public static CopyingHudFragment newInstance() {
        // The empty Bundle must be attached here, because every setter and getter writes to or
        // reads from getArguments().
        CopyingHudFragment f = new CopyingHudFragment();
        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_copying_hud);

        // The transparent background and MATCH_PARENT size let the layout cover the whole screen
        // with its own backdrop.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Back presses and outside taps do not close the dialog; it closes only through the cancel
        // button or a dismiss call.
        setCancelable(false);

        mTitle = (TextView) dialog.findViewById(R.id.title);
        mMessage = (TextView) dialog.findViewById(R.id.message);
        mProgressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
        mActivityIndicator = (ProgressBar) dialog.findViewById(R.id.activityIndicator);
        mCancelButton = (Button) dialog.findViewById(R.id.cancelButton);

        // The cancel button is shown by default; after setHasCancelButton(false) it is removed
        // from the layout with GONE instead of only being hidden.
        if (getHasCancelButton() && mCancelButton != null) {
            mCancelButton.setOnClickListener(this);
        } else if (mCancelButton != null) {
            mCancelButton.setVisibility(View.GONE);
        }
        // A maximum of 1000 gives setProgress a resolution of tenths of a percent.
        mProgressBar.setMax(1000);
        setProgress(0.0f);
        // Runs after setProgress(0), so in indicator mode it hides the progress bar that
        // setProgress has just made visible.
        setVisibilityForActivityIndicator(getIsShowActivityIndicator());

        // The int form is applied first and the CharSequence form after it, so when both are set
        // the text wins.
        if (getTitle() != DEFAULT_INT_VALUE) {
            mTitle.setText(getTitle());
        }

        if (!getTitleString().equals(DEFAULT_STRING_VALUE)) {
            mTitle.setText(getTitleString());
        }

        // Same precedence as the title: a CharSequence message overrides a resource ID.
        if (getMessage() != DEFAULT_INT_VALUE) {
            mMessage.setText(getMessage());
        }

        if (!getMessageString().equals(DEFAULT_STRING_VALUE)) {
            mMessage.setText(getMessageString());
        }

        return dialog;
    }

    /*
     * ユーザーの cancel button タップ時の処理。
     */
    @Override
    public void onClick(View v) {
        //cancel button の通知用リスナ。
        if (mOnCancelButtonListener != null) {
            // The listener is notified before the dialog is dismissed.
            mOnCancelButtonListener.onCancelButton(CopyingHudFragment.this);
        }
        this.dismiss();
    }

    /**
     * cancel button タップ時のリスナ設定。
     *
     * @param l リスナインターフェース
     */
    public void setOnCancelButtonListener(OnCancelButtonListener l) {
        mOnCancelButtonListener = l;
    }

    /**
     * ウインドウ表示。
     *
     * @param activity 表示先の Activity
     * @return このフラグメント
     */
    public CopyingHudFragment show(Activity activity) {
        // The simple class name is used as the fragment tag.
        String tag = CopyingHudFragment.class.getSimpleName();
        show(activity.getFragmentManager(), tag);
        return this;
    }

    /**
     * プログレスが最大値に達した後にダイアログを閉じる。
     *
     * @param inActivity UI スレッドで閉じるための Activity
     */
    public void dismissAfterProgressComplete(final Activity inActivity) {
        // Nothing is scheduled when the bar is absent or not shown, for instance in indicator mode
        // or after a negative progress, so the dialog then stays open until it is dismissed some
        // other way.
        if (mProgressBar != null && mProgressBar.isShown()) {
            mDismissTimer = new Timer();
            // Checks immediately and then every 1000 ms; progress counts as complete at 1000 of
            // 1000, which setProgress(100) gives.
            mDismissTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mProgressBar.getProgress() >= mProgressBar.getMax()) {
                        // Cancels only this task; the Timer and its thread are stopped later by
                        // dismiss.
                        this.cancel();
                        // Timer tasks run on a background thread, so the dismissal is posted to
                        // the UI thread.
                        inActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CopyingHudFragment.this.dismiss();
                            }
                        });
                    }
                }
            }, 0, 1000);
        }
    }

    /**
     * ダイアログを閉じ、タイマーを停止する。
     */
    @Override
    public void dismiss() {
        // Cancelling the Timer here stops the polling whether the dialog closed through the timer,
        // the cancel button or the owner.
        super.dismiss();
        if (mDismissTimer != null) {
            mDismissTimer.cancel();
            mDismissTimer = null;
        }
    }

    /**
     * ダイアログ タイトル名のセットアップ。
     *
     * @param title
     * @return
     */
    public CopyingHudFragment setTitle(int title) {
        // The stored value is read only in onCreateDialog, so calling this after show does not
        // change the visible title.
        this.getArguments().putInt(KEY_DIALOG_TITLE, title);
        return this;
    }

    /**
     * メッセージのセットアップ。
     *
     * @param message
     * @return
     */
    public CopyingHudFragment setMessage(int message) {
        this.getArguments().putInt(KEY_DIALOG_MESSAGE, message);
        return this;
    }

    /**
     * プログレスバーの値設定。<br>
     * 負数を設定した場合、プログレスバーを表示しない。<br>
     *
     * @param progress 0 以上 100 以下の値
     */
    public void setProgress(float progress) {
        // Before the dialog is built the views are null and the call does nothing; onCreateDialog
        // then starts the bar at 0.
        if (mProgressBar != null) {
            // The cast applies after scaling, so tenths of a percent are kept. For example, 45.7
            // becomes 457 of 1000.
            mProgressBar.setProgress((int) (progress * 1000 / 100));
            // A negative value hides the bar, and any value of 0 or above makes it visible again.
            mProgressBar.setVisibility(progress >= 0.0f ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * アクティビティーインジケータの表示／非表示。プログレスバーはその逆になる。
     */
    public void setVisibilityForActivityIndicator(boolean isVisible) {
        // Keeps the two widgets mutually exclusive: showing the indicator hides the bar, and
        // hiding the indicator shows the bar.
        if (mActivityIndicator != null) {
            mActivityIndicator.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * メッセージ表示の更新。
     *
     * @param msg
     */
    public void setMessageAfterShow(CharSequence msg) {
        // Ignored before the dialog exists; once the HUD is visible, use this instead of
        // setMessage, whose value is only read when the dialog is built.
        if (mMessage != null) {
            mMessage.setText(msg);
        }
    }

    private int getTitle() {
        return this.getArguments().getInt(KEY_DIALOG_TITLE, DEFAULT_INT_VALUE);
    }

    /**
     * ダイアログ タイトル名のセットアップ。
     *
     * @param title
     * @return
     */
    public CopyingHudFragment setTitle(CharSequence title) {
        this.getArguments().putCharSequence(KEY_DIALOG_TITLE_STRING, title);
        return this;
    }

    private CharSequence getTitleString() {
        return this.getArguments().getCharSequence(KEY_DIALOG_TITLE_STRING, DEFAULT_STRING_VALUE);
    }

    private int getMessage() {
        return this.getArguments().getInt(KEY_DIALOG_MESSAGE, DEFAULT_INT_VALUE);
    }

    /**
     * メッセージのセットアップ。
     *
     * @param message
     * @return
     */
    public CopyingHudFragment setMessage(CharSequence message) {
        this.getArguments().putCharSequence(KEY_DIALOG_MESSAGE_STRING, message);
        return this;
    }

    private CharSequence getMessageString() {
        return this.getArguments().getCharSequence(KEY_DIALOG_MESSAGE_STRING, DEFAULT_STRING_VALUE);
    }

    private boolean getHasCancelButton() {
        // default は使用する(true)。
        return this.getArguments().getBoolean(KEY_HAS_CANCEL_BUTTON, true);
    }

    /**
     * cancel ボタン表示のセットアップ。
     *
     * @param hasCancelButton
     * @return
     */
    public CopyingHudFragment setHasCancelButton(boolean hasCancelButton) {
        this.getArguments().putBoolean(KEY_HAS_CANCEL_BUTTON, hasCancelButton);
        return this;
    }

    private boolean getIsShowActivityIndicator() {
        // default は indicator を使用しない(false)。
        return this.getArguments().getBoolean(KEY_SHOW_ACTIVITY_INDICATOR, false);
    }

    /**
     * インジケータ表示のセットアップ。
     *
     * @param isShow
     * @return
     */
    public CopyingHudFragment setIsShowActivityIndicator(boolean isShow) {
        this.getArguments().putBoolean(KEY_SHOW_ACTIVITY_INDICATOR, isShow);
        return this;
    }
}
