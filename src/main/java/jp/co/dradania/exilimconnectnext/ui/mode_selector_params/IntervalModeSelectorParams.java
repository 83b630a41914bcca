/*
 * Describes the interval-mode selector with two buttons, interval and intelligent, as same-length
 * arrays of view ids, clickable containers, RecMode codes and drawables.
 * ModeSelectorParams.Interval returns it for any camera that is not a KX1507.
 */
package jp.co.dradania.exilimconnectnext.ui.mode_selector_params;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;

/**
 * IntervalModeSelector 用パラメータ定義
 * <p>
 * インターバル、インテリジェントのみ
 */
public class IntervalModeSelectorParams extends ModeSelectorParams {
    /** コンストラクタ */
    public IntervalModeSelectorParams() {
    }

    @Override
    public int[] getViewIds() {
        // Every array in this class lists the interval button first and the intelligent button
        // second; keep that order in all of them when editing.
        return new int[] {
                R.id.icon_interval,
                R.id.icon_intelligent,
        };
    }

    @Override
    public int[] getClickableViewIds() {
        // Unlike the record-mode sets, this class overrides getClickableViewIds, so callers get a
        // non-null array of container ids.
        return new int[] {
                R.id.linearlayout_interval,
                R.id.linearlayout_intelligent,
        };
    }

    @Override
    public int[] getValues() {
        // The values are the camera JSON codes from RecMode.jsonValue for the two recording modes.
        return new int[] {
                RecMode.INTERVAL.jsonValue(),
                RecMode.INTELLIGENT.jsonValue(),
        };
    }

    @Override
    public int[] getButtonBackgroundIds() {
        return new int[] {
                R.drawable.btn_remote_interval,
                R.drawable.btn_remote_intelligent,
        };
    }

    @Override
    public int[] getNormalDrawableResIDs() {
        return new int[] {
                R.drawable.ico_remote_interval,
                R.drawable.ico_remote_intelligent,
        };
    }

    @Override
    public int[] getSelectedDrawableResIDs() {
        return new int[] {
                R.drawable.ico_remote_interval_select,
                R.drawable.ico_remote_intelligent_select,
        };
    }

    @Override
    public int getLayoutResID() {
        return R.layout.btn_interval_select;
    }
}
