/*
 * A full-screen, transparent, non-cancelable dialog shown while motion-track analysis runs, with a
 * message, a progress bar, an optional cancel button and an image chosen from the progress value.
 * The message, cancel-button flag and progress maximum are kept in the arguments Bundle, which
 * onCreateDialog reads when it builds the views. Setters also write straight to the views once
 * they exist. The cancel button flag is only read in onCreateDialog, so setCancelButtonEnabled
 * must be called before show. dismissAfterProgressComplete polls the bar on a Timer thread once a
 * second and dismisses on the UI thread when progress reaches the maximum. dismiss and onDestroy
 * both cancel that timer.
 */
package jp.co.dradania.exilimconnectnext.golf.view.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.exilimconnectnext.R;

/**
 * モーショントラック解析中HUD.<br>
 */
public class MTAnalysisHudFragment extends DialogFragment implements View.OnClickListener {

    /** BUNDLEキー：ダイアログメッセージ. */
    private static final String KEY_DIALOG_MESSAGE = "KEY_DIALOG_MESSAGE";
    /** BUNDLEキー：キャンセルボタン有効/無効. */
    private static final String KEY_CANCEL_BUTTON_ENABLED = "KEY_CANCEL_BUTTON_ENABLED";
    /** BUNDLEキー：プログレスバー最大値. */
    private static final String KEY_DIALOG_PROGRESS_MAX_VALUE = "KEY_DIALOG_PROGRESS_MAX_VALUE";

    /**
     * キャンセルボタンタップ通達用リスナー.<br>
     */
    public interface OnCancelButtonListener {
        /**
         * キャンセルボタンタップコールバック.<br>
         * 
         * @param dialog {@link MTAnalysisHudFragment}
         */
        void onCancelButton(MTAnalysisHudFragment dialog);
    }

    private Button cancelButton;
    /**
     * Set only by dismissAfterProgressComplete. It is cancelled and set back to null in dismiss
     * and onDestroy, so no polling outlives the dialog.
     */
    private Timer dismissTimer;
    private TextView message;
    private ProgressBar progressBar;
    private OnCancelButtonListener onCancelButtonListener;
    private ImageView imageView;

    /**
     * {@link MTAnalysisHudFragment}を生成.<br>
     * 
     * @return {@link MTAnalysisHudFragment}
     */
    public static MTAnalysisHudFragment newInstance() {
        // The arguments Bundle is created here because the setters write into getArguments(). On a
        // fragment built without arguments, getArguments() returns null and those puts would throw
        // a NullPointerException.
        MTAnalysisHudFragment fragment = new MTAnalysisHudFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_mt_analysis_hud);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // With this off, back presses and outside taps do not close the HUD. Only the cancel
        // button or an explicit dismiss close it.
        setCancelable(false);

        message = (TextView) dialog.findViewById(R.id.message);
        progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar);
        cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
        imageView = (ImageView) dialog.findViewById(R.id.image_view);
        // Bundle.getBoolean returns false for a missing key, so the button stays hidden unless
        // setCancelButtonEnabled(true) was called first. INVISIBLE keeps the button's space in the
        // layout.
        if (isCancelButtonEnabled()) {
            if (cancelButton != null) {
                cancelButton.setOnClickListener(this);
            }
        } else {
            if (cancelButton != null) {
                cancelButton.setVisibility(View.INVISIBLE);
            }
        }
        // This writes 100 into both the bar and the arguments, so a maximum set before the dialog
        // is built is replaced. Progress 0 also hides the bar until setProgress gets a positive
        // value.
        setMax(100);
        setProgress(0);
        progressBar.setVisibility(View.GONE);

        // getMessage is null when setMessage was never called, and in that case the layout's own
        // text is kept.
        if (getMessage() != null) {
            message.setText(getMessage());
        }
        return dialog;
    }

    /**
     * 当インスタンスを解析中HUDとして表示.<br>
     * 
     * @param activity {@link Activity}
     * @return {@link MTAnalysisHudFragment}インスタンス
     */
    public MTAnalysisHudFragment show(Activity activity) {
        String tag = MTAnalysisHudFragment.class.getSimpleName();
        // Uses the class name as the transaction tag and the activity's framework FragmentManager,
        // then returns this so calls can be chained.
        show(activity.getFragmentManager(), tag);
        return this;
    }

    @Override
    public void dismiss() {
        // The timer is cleared after the dialog closes, so a poll already scheduled cannot dismiss
        // it a second time.
        super.dismiss();
        if (dismissTimer != null) {
            dismissTimer.cancel();
            dismissTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        if (dismissTimer != null) {
            dismissTimer.cancel();
            dismissTimer = null;
        }
        super.onDestroy();
    }

    /**
     * プログレスバータスクが完了するまで待ち、表示後解除する.<br>
     * 
     * @param activity {@link Activity}インスタンス
     */
    public void dismissAfterProgressComplete(final Activity activity) {
        // isShown is false while the bar is GONE, which setProgress does for any value of 0 or
        // less. In that case no timer starts and the HUD stays open until dismissed some other
        // way.
        if (progressBar != null && progressBar.isShown()) {
            dismissTimer = new Timer();
            dismissTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread. For example, with max 100, a task
                    // that sees progress 100 stops itself and posts dismiss to the UI thread,
                    // which happens within about one second of the bar filling.
                    if (progressBar.getProgress() >= progressBar.getMax()) {
                        // This is TimerTask.cancel, so it stops only further runs of this task.
                        // The dialog itself is closed by the posted dismiss.
                        cancel();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        });
                    }
                }
            }, 0, 1000);
        }
    }

    /**
     * プログレス値と画像リソースIDのマッピング.<br>
     * 
     * @param progressValue プログレス値
     * @return 画像リソースID
     */
    private int getImageResourceId(int progressValue) {
        // Negative values choose the calibration image. Other values fall into fifths of getMax().
        // With max 100: 0–19 gives datatransfer1, 20–39 gives 2, 40–59 gives 3, 60–79 gives 4, and
        // 80 or more gives 5. If max were 0, any non-negative value would fall through to
        // datatransfer5.
        if (progressValue < 0) {
            // キャリブレーション画面
            return R.drawable.calibration;
        } else if (0 <= progressValue && progressValue < getMax() * 0.2) {
            // データ転送1
            return R.drawable.datatransfer1;
        } else if (getMax() * 0.2 <= progressValue && progressValue < getMax() * 0.4) {
            // データ転送2
            return R.drawable.datatransfer2;
        } else if (getMax() * 0.4 <= progressValue && progressValue < getMax() * 0.6) {
            // データ転送3
            return R.drawable.datatransfer3;
        } else if (getMax() * 0.6 <= progressValue && progressValue < getMax() * 0.8) {
            // データ転送4
            return R.drawable.datatransfer4;
        } else {
            // データ転送5 (100%)
            return R.drawable.datatransfer5;
        }
    }

    /**
     * ダイアログに設定するメッセージ.<br>
     * 
     * @param message {@link CharSequence}
     * @return {@link MTAnalysisHudFragment}インスタンス
     */
    public MTAnalysisHudFragment setMessage(CharSequence message) {
        // Stored in the arguments so onCreateDialog can apply it to a dialog built later. The
        // TextView is updated directly only if it already exists.
        this.getArguments().putCharSequence(KEY_DIALOG_MESSAGE, message);
        if (this.message != null) {
            this.message.setText(message);
        }
        return this;
    }

    /**
     * キャンセルボタン表示/非表示.<br>
     * 
     * @param enabled キャンセルボタン表示するか
     * @return {@link MTAnalysisHudFragment}インスタンス
     */
    public MTAnalysisHudFragment setCancelButtonEnabled(boolean enabled) {

        // Only stored, with no effect on a dialog that is already built, because the button is set
        // up once in onCreateDialog.
        this.getArguments().putBoolean(KEY_CANCEL_BUTTON_ENABLED, enabled);
        return this;
    }

    /**
     * Progress値セット＆プログレスゲージ表示.<br>
     * 
     * @param progress Progress値
     */
    public void setProgress(int progress) {
        // Not stored in the arguments, so a call made before the dialog is built is lost. A value
        // of 0 or less hides the bar, and a positive value shows it.
        if (progressBar != null) {
            progressBar.setProgress(progress);
            // Progress値が0より大きければゲージ表示
            progressBar.setVisibility(progress > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Progressスライドバーの下に配置されている画像をProgress値に応じて切替.<br>
     * 
     * @param progressValue Progress値
     */
    public void setImageForProgressValue(int progressValue) {
        if (imageView != null) {
            // Does nothing before onCreateDialog has found the image view. See getImageResourceId
            // for the value bands.
            imageView.setImageResource(getImageResourceId(progressValue));
        }
    }

    /**
     * プログレスバー最大値セット.<br>
     * 
     * @param max 最大値
     */
    public void setMax(int max) {
        // Also stored in the arguments, because getImageResourceId reads the maximum from there
        // rather than from the bar.
        this.getArguments().putInt(KEY_DIALOG_PROGRESS_MAX_VALUE, max);
        if (progressBar != null) {
            progressBar.setMax(max);
        }
    }

    /**
     * プログレスバー最大値取得.<br>
     * 
     * @return 最大値
     */
    private int getMax() {
        // Returns 0 when setMax has never run, because 0 is the Bundle default for a missing int.
        return getArguments().getInt(KEY_DIALOG_PROGRESS_MAX_VALUE);
    }

    /**
     * ダイアログに設定しているメッセージ取得.<br>
     * 
     * @return ダイアログメッセージ
     */
    private CharSequence getMessage() {
        return getArguments().getCharSequence(KEY_DIALOG_MESSAGE);
    }

    /**
     * キャンセルボタン有効/無効取得.<br>
     * 
     * @return キャンセルボタン有効/無効
     */
    private boolean isCancelButtonEnabled() {
        return getArguments().getBoolean(KEY_CANCEL_BUTTON_ENABLED);
    }

    /**
     * キャンセルボタンレスポンスリスナー設定.<br>
     * 
     * @param onCancelButtonListener {@link OnCancelButtonListener}
     */
    public void setOnCancelButtonListener(OnCancelButtonListener onCancelButtonListener) {
        // Held only in this field, not in the arguments. If the system recreates the fragment, the
        // new instance has no listener until one is set again.
        this.onCancelButtonListener = onCancelButtonListener;
    }

    @Override
    public void onClick(View v) {
        // The listener is called before dismiss, so it still sees the dialog showing.
        if (onCancelButtonListener != null) {
            onCancelButtonListener.onCancelButton(MTAnalysisHudFragment.this);
        }
        dismiss();
    }
}
