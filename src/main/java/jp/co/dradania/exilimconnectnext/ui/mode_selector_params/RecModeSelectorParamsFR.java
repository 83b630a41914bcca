/*
 * Holds the record-mode selector for FR-series cameras that are not matched as wide, KX1504 or
 * KX1507, and serves as the base of the KX1504 set. It has five buttons in matching order across
 * view ids, codes and drawables; the last two use interval and observation artwork.
 */
package jp.co.dradania.exilimconnectnext.ui.mode_selector_params;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;

/** RecModeSelectorParamsFRSeries用パラメータ定義 */
public class RecModeSelectorParamsFR extends ModeSelectorParams {
    /** コンストラクタ */
    public RecModeSelectorParamsFR() {
    }

    @Override
    public int[] getViewIds() {
        return new int[] {
                R.id.icon_program_auto,
                R.id.icon_premium_auto_pro,
                R.id.icon_program_auto_high_speed_cs,
                R.id.icon_interval_shot,
                R.id.icon_hl_interval_auto,
        };
    }

    @Override
    public int[] getValues() {
        // Index 3, the interval-shot button, carries -1 rather than a RecMode code, and the
        // observation slot at index 4 sends INTERVAL_AUTO; the KX1504 subclass overrides only this
        // array.
        return new int[] {
                RecMode.PREMIUM_AE.jsonValue(),
                RecMode.PREMIUM_AUTO_PRO.jsonValue(),
                RecMode.PREMIUM_AE_MULTI.jsonValue(),
                -1,
                RecMode.INTERVAL_AUTO.jsonValue(),
        };
    }

    @Override
    public int[] getButtonBackgroundIds() {
        // Backgrounds follow the same five-slot order as getViewIds.
        return new int[] {
                R.drawable.btn_remote_program,
                R.drawable.btn_remote_programauto,
                R.drawable.btn_remote_programseries,
                R.drawable.btn_remote_interval,
                R.drawable.btn_remote_observation,
        };
    }

    @Override
    public int[] getNormalDrawableResIDs() {
        return new int[] {
                R.drawable.ico_remote_program,
                R.drawable.ico_remote_programauto,
                R.drawable.ico_remote_programseries,
                R.drawable.ico_remote_interval,
                R.drawable.ico_remote_observation,
        };
    }

    @Override
    public int[] getSelectedDrawableResIDs() {
        return new int[] {
                R.drawable.ico_remote_program_select,
                R.drawable.ico_remote_programauto_select,
                R.drawable.ico_remote_programseries_select,
                R.drawable.ico_remote_interval_select,
                R.drawable.ico_remote_observation_select,
        };
    }

    @Override
    public int getLayoutResID() {
        // Uses its own layout instead of btn_mode_select.
        return R.layout.btn_fr_mode_select;
    }
}
