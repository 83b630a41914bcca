/*
 * Holds the record-mode selector for FR-series cameras that report wide; it is chosen ahead of the
 * KX1504 and KX1507 checks. It has four buttons (single shot, burst, interval and observation),
 * each mapped to a RecMode code.
 */
package jp.co.dradania.exilimconnectnext.ui.mode_selector_params;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;

/** RecModeSelectorParamsFR200用パラメータ定義 */
public class RecModeSelectorParamsFR200 extends ModeSelectorParams {
    /** コンストラクタ */
    public RecModeSelectorParamsFR200() {
    }

    @Override
    public int[] getViewIds() {
        return new int[] {
                R.id.icon_remote_singleshot,
                R.id.icon_remote_burst,
                R.id.icon_interval_shot,
                R.id.icon_hl_interval_auto,
        };
    }

    @Override
    public int[] getValues() {
        // Single shot and burst send PREMIUM_AE and PREMIUM_AE_MULTI, the same codes the program
        // and program-series buttons send in the other FR sets; observation sends INTERVAL_AUTO.
        return new int[] {
                RecMode.PREMIUM_AE.jsonValue(),
                RecMode.PREMIUM_AE_MULTI.jsonValue(),
                RecMode.INTERVAL.jsonValue(),
                RecMode.INTERVAL_AUTO.jsonValue(),
        };
    }

    @Override
    public int[] getButtonBackgroundIds() {
        return new int[] {
                R.drawable.btn_remote_singleshot,
                R.drawable.btn_remote_burst,
                R.drawable.btn_remote_interval,
                R.drawable.btn_remote_observation,
        };
    }

    @Override
    public int[] getNormalDrawableResIDs() {
        return new int[] {
                R.drawable.ico_remote_singleshot,
                R.drawable.ico_remote_burst,
                R.drawable.ico_remote_interval,
                R.drawable.ico_remote_observation,
        };
    }

    @Override
    public int[] getSelectedDrawableResIDs() {
        return new int[] {
                R.drawable.ico_remote_singleshot_select,
                R.drawable.ico_remote_burst_select,
                R.drawable.ico_remote_interval_select,
                R.drawable.ico_remote_observation_select,
        };
    }

    @Override
    public int getLayoutResID() {
        // Uses its own four-button layout.
        return R.layout.btn_fr200_mode_select;
    }
}
