/*
 * Extends the interval selector to three buttons for cameras that report KX1507, adding an
 * observation button after interval and intelligent. ModeSelectorParams.Interval returns it
 * whenever isKx1507Camera is true.
 */
package jp.co.dradania.exilimconnectnext.ui.mode_selector_params;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;

/**
 * IntervalModeSelector 用パラメータ定義(KX1507用)
 * <p>
 * インターバル、インテリジェント、観測インターバルのみ
 */
public class IntervalModeSelectorParamsKx1507 extends ModeSelectorParams {
    /** コンストラクタ */
    public IntervalModeSelectorParamsKx1507() {
        // Do nothing
    }

    @Override
    public int[] getViewIds() {
        return new int[] {
                R.id.icon_interval,
                R.id.icon_intelligent,
                R.id.icon_observation
        };
    }

    @Override
    public int[] getClickableViewIds() {
        // The clickable ids are the enclosing linear layouts, one for each icon id in getViewIds,
        // in the same order.
        return new int[] {
                R.id.linearlayout_interval,
                R.id.linearlayout_intelligent,
                R.id.linearlayout_observation
        };
    }

    @Override
    public int[] getValues() {
        // The third button, drawn with the observation icons, sends INTERVAL_AUTO; it is the only
        // entry whose id name and mode name differ.
        return new int[] {
                RecMode.INTERVAL.jsonValue(),
                RecMode.INTELLIGENT.jsonValue(),
                RecMode.INTERVAL_AUTO.jsonValue()
        };
    }

    @Override
    public int[] getButtonBackgroundIds() {
        return new int[] {
                R.drawable.btn_remote_interval,
                R.drawable.btn_remote_intelligent,
                R.drawable.btn_remote_observation
        };
    }

    @Override
    public int[] getNormalDrawableResIDs() {
        return new int[] {
                R.drawable.ico_remote_interval,
                R.drawable.ico_remote_intelligent,
                R.drawable.ico_remote_observation
        };
    }

    @Override
    public int[] getSelectedDrawableResIDs() {
        return new int[] {
                R.drawable.ico_remote_interval_select,
                R.drawable.ico_remote_intelligent_select,
                R.drawable.ico_remote_observation_select

        };
    }

    @Override
    public int getLayoutResID() {
        // Uses its own three-button layout instead of btn_interval_select.
        return R.layout.btn_kx1507_interval_select;
    }
}
