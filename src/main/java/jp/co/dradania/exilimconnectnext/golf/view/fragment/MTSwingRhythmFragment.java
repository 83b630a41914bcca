/*
 * Fills the swing rhythm result view from the inherited golfResult. Each of the three phases
 * (address to top, top to front, front to finish) gets the same three widgets: its time, a bar
 * showing its share of swingRhythmTotal, and that share as a percentage. The total time is shown
 * last, on its own, and nothing is updated while golfResult is null.
 */
package jp.co.dradania.exilimconnectnext.golf.view.fragment;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;

import jp.co.dradania.exilimconnectnext.R;

/**
 * 解析結果表示画面 スイングリズムのフラグメントクラス
 */
public class MTSwingRhythmFragment extends MTBaseFragment {

    @Override public int getLayoutId() {
        return R.layout.fragment_mt_swing_rhythm;
    }

    @Override public String getFragmentTag() {
        return MTSwingRhythmFragment.class.getSimpleName();
    }

    /**
     * レイアウト更新
     */
    @Override protected void updateLayout(View inflatedView) {
        // スイングリズム-アドレス-トップ-タイム
        if (golfResult == null) return;
        TextView timeTextView = inflatedView.findViewById(R.id.text_view_swing_rhythm_address_top);
        // Divides by 1000.0 before formatting, so a stored 850 is formatted from 0.85.
        timeTextView.setText(DECIMAL_FORMAT.format(golfResult.swingRhythmAddressTop / 1000.0d));
        // Both operands are cast to double so the share stays fractional; an address-top of 850
        // with a total of 2500 gives 0.34.
        double progressValue = (double) golfResult.swingRhythmAddressTop / (double) golfResult.swingRhythmTotal;
        ProgressBar progressBar = inflatedView.findViewById(R.id.progress_bar_swing_rhythm_address_top);
        progressBar.setMax(100);
        // With the maximum at 100, the share becomes whole percent, truncated by the int cast:
        // 0.347 gives 34.
        progressBar.setProgress((int) (progressValue * 100.0d));
        TextView textView = inflatedView.findViewById(R.id.text_view_swing_rhythm_ratio_address_top);
        // This is the same share times 100, but it goes through INTEGER_FORMAT instead of an int
        // cast, so the label can differ from the truncated bar value.
        textView.setText(INTEGER_FORMAT.format((double) golfResult.swingRhythmAddressTop / (double) golfResult.swingRhythmTotal * 100.0d));

        // スイングリズム-トップ-フロント-タイム
        timeTextView = inflatedView.findViewById(R.id.text_view_swing_rhythm_top_front);
        timeTextView.setText(DECIMAL_FORMAT.format(golfResult.swingRhythmTopFront / 1000.0d));
        progressValue = (double) golfResult.swingRhythmTopFront / (double) golfResult.swingRhythmTotal;
        progressBar = inflatedView.findViewById(R.id.progress_bar_swing_rhythm_top_front);
        progressBar.setMax(100);
        progressBar.setProgress((int) (progressValue * 100.0d));
        textView = inflatedView.findViewById(R.id.text_view_swing_rhythm_ratio_top_front);
        textView.setText(INTEGER_FORMAT.format((double) golfResult.swingRhythmTopFront / (double) golfResult.swingRhythmTotal * 100.0d));

        // スイングリズム-フロント-フィニッシュ-タイム
        timeTextView = inflatedView.findViewById(R.id.text_view_swing_rhythm_front_finish);
        timeTextView.setText(DECIMAL_FORMAT.format(golfResult.swingRhythmFrontFinish / 1000.0d));
        progressValue = (double) golfResult.swingRhythmFrontFinish / (double) golfResult.swingRhythmTotal;
        progressBar = inflatedView.findViewById(R.id.progress_bar_swing_rhythm_front_finish);
        progressBar.setMax(100);
        progressBar.setProgress((int) (progressValue * 100.0d));
        textView = inflatedView.findViewById(R.id.text_view_swing_rhythm_ratio_front_finish);
        textView.setText(INTEGER_FORMAT.format((double) golfResult.swingRhythmFrontFinish / (double) golfResult.swingRhythmTotal * 100.0d));

        // スイングリズム-スイング完了-タイム
        timeTextView = inflatedView.findViewById(R.id.text_view_swing_rhythm_swing_total);
        // The total gets only a time label; it is the divisor of the other shares, so it has no
        // bar or percentage.
        timeTextView.setText(DECIMAL_FORMAT.format(golfResult.swingRhythmTotal / 1000.0d));
    }
}
