/*
 * Shows a full-screen wait dialog with a message, a progress bar, an optional spinning indicator
 * and an optional cancel button. Create it through newInstance and configure it with the chained
 * setters: they write into the argument bundle, which onCreateDialog reads only once when building
 * the views. After the dialog is shown, setProgress, setMax, setVisibilityForActivityIndicator and
 * setMessageAfterShow change the live views; before that they do nothing, because the view fields
 * are still null. The cancel button calls the registered listener and then dismisses the dialog.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.dradania.exilimconnectnext.R;

public class MTWLanWaitFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Called before the dialog dismisses itself, so the implementer still sees the dialog
     * attached.
     */
    interface OnCancelButtonListener {
        void onCancelButton(MTWLanWaitFragment dialog);
    }

    private static final String KEY_DIALOG_MESSAGE         = "DIALOG_MESSAGE";
    private static final String KEY_DIALOG_MESSAGE_STRING  = "DIALOG_MESSAGE_STRING";

    private static final String KEY_DIALOG_TITLE         = "DIALOG_TITLE";
    private static final String KEY_DIALOG_TITLE_STRING  = "DIALOG_TITLE_STRING";

    private static final String KEY_HAS_CANCEL_BUTTON   = "HAS_CANCEL_BUTTON";
    private static final String KEY_SHOW_ACTIVITY_INDICATOR = "SHOW_ACTIVITY_INDICATOR";

    /**
     * Sentinel returned when no string message is set. A message with exactly this text would
     * count as unset.
     */
    private static final String DEFAULT_STRING_VALUE = "DEFAULT_STRING_VALUE";
    /**
     * Zero means no string resource was given for the message or title.
     */
    private static final int    DEFAULT_INT_VALUE    = 0;

    private TextView mMessage;
    private ProgressBar mProgressBar;
    private ProgressBar mActivityIndicator;
    private Button mCancelButton;

    private OnCancelButtonListener mOnCancelButtonListener;

    /**
     * The empty argument bundle is required, because every setter and getter writes into or reads
     * from getArguments().
     */
    public static MTWLanWaitFragment newInstance() {
        MTWLanWaitFragment fragment = new MTWLanWaitFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public void MTWLANFragment() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before setContentView, or the window rejects it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_mt_wlan_wait);
        // A transparent background and full-screen layout let the layout draw the whole screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // The back key and outside touches do not close the dialog, so only the cancel button or a
        // dismiss from code can.
        setCancelable(false);

        this.mMessage = (TextView) dialog.findViewById(R.id.message);
        this.mProgressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
        this.mActivityIndicator = (ProgressBar) dialog.findViewById(R.id.activityIndicator);
        this.mCancelButton = (Button) dialog.findViewById(R.id.cancelButton);

        // The cancel button shows by default; it is hidden only when setHasCancelButton(false) was
        // called.
        if (this.getHasCancelButton()) {
            if (mCancelButton != null) {
                this.mCancelButton.setOnClickListener(this);
            }
        } else {
            if (mCancelButton != null) {
                this.mCancelButton.setVisibility(View.GONE);
            }
        }

        // setProgress(0) hides the bar, but the next statements set visibility again. With default
        // arguments the bar is visible at 0, and it is hidden only when the spinning indicator is
        // shown.
        setMax(100);
        setProgress(0);
        setVisibilityForActivityIndicator(this.getIsShowActivityIndicator());

        this.mProgressBar.setVisibility(this.getIsShowActivityIndicator() ? View.GONE : View.VISIBLE);

        // The resource message is applied first and the string message after it, so when both are
        // set the string wins.
        if (this.getMessage() != DEFAULT_INT_VALUE) {
            this.mMessage.setText(this.getMessage());
        }

        if (!this.getMessageString().equals(DEFAULT_STRING_VALUE)) {
            this.mMessage.setText(this.getMessageString());
        }

        return dialog;
    }

    @Override
    public void onClick(View view) {
        // The listener is optional, and the dialog dismisses whether or not one is set.
        if (mOnCancelButtonListener != null) {
            mOnCancelButtonListener.onCancelButton(MTWLanWaitFragment.this);
        }

        this.dismiss();
    }

    public void setOnCancelButtonListener(OnCancelButtonListener listener) {
        this.mOnCancelButtonListener = listener;
    }

    public MTWLanWaitFragment show(Activity activity) {
        String tag = MTWLanWaitFragment.class.getSimpleName();
        // Every instance uses the same tag, the class's simple name.
        this.show(activity.getFragmentManager(), tag);
        return this;
    }

    public MTWLanWaitFragment setMessage(int message) {
        this.getArguments().putInt(KEY_DIALOG_MESSAGE, message);
        return this;
    }

    public MTWLanWaitFragment setMessage(CharSequence message) {
        this.getArguments().putCharSequence(KEY_DIALOG_MESSAGE_STRING, message);
        return this;
    }

    public MTWLanWaitFragment setHasCancelButton(boolean hasCancelButton) {
        this.getArguments().putBoolean(KEY_HAS_CANCEL_BUTTON, hasCancelButton);
        return this;
    }

    public MTWLanWaitFragment setIsShowActivityIndicator(boolean showActivityIndicator) {
        this.getArguments().putBoolean(KEY_SHOW_ACTIVITY_INDICATOR, showActivityIndicator);
        return this;
    }

    public void setProgress(int value) {
        if (this.mProgressBar != null) {
            this.mProgressBar.setProgress(value);
            // Any value above 0 shows the bar and 0 or less hides it. With max 100,
            // setProgress(40) shows it 40% full.
            this.mProgressBar.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void setMax(int value) {
        if (this.mProgressBar != null) {
            this.mProgressBar.setMax(value);
        }
    }

    public void setVisibilityForActivityIndicator(boolean visible) {
        if (this.mActivityIndicator != null) {
            this.mActivityIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setMessageAfterShow(CharSequence message) {
        if (this.mMessage != null) {
            this.mMessage.setText(message);
        }
    }

    private int getTitle() {
        return this.getArguments().getInt(KEY_DIALOG_TITLE, DEFAULT_INT_VALUE);
    }
    private CharSequence getTitleString() {
        return this.getArguments().getCharSequence(KEY_DIALOG_TITLE_STRING, DEFAULT_STRING_VALUE);
    }

    private int getMessage() {
        return this.getArguments().getInt(KEY_DIALOG_MESSAGE, DEFAULT_INT_VALUE);
    }

    private CharSequence getMessageString() {
        return this.getArguments().getCharSequence(KEY_DIALOG_MESSAGE_STRING, DEFAULT_STRING_VALUE);
    }

    private boolean getHasCancelButton() {
        // The cancel button is on unless it was turned off explicitly.
        return this.getArguments().getBoolean(KEY_HAS_CANCEL_BUTTON, true);
    }

    private boolean getIsShowActivityIndicator() {
        // The spinning indicator is off unless it was requested.
        return this.getArguments().getBoolean(KEY_SHOW_ACTIVITY_INDICATOR, false);
    }
}
