/*
 * Holds the record-mode selector that ModeSelectorParams.RecMode returns whenever SA modes are
 * requested, before any camera check. It has three buttons: golf, premium auto pro and program
 * series.
 */
package jp.co.dradania.exilimconnectnext.ui.mode_selector_params;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;

/** RecModeSelectorParamsSA用パラメータ定義 */
public class RecModeSelectorParamsSA extends ModeSelectorParams {
    /** コンストラクタ */
    public RecModeSelectorParamsSA() {
    }

    @Override
    public int[] getViewIds() {
        return new int[] {
                R.id.icon_program_golf,
                R.id.icon_premium_auto_pro,
                R.id.icon_program_auto_high_speed_cs,
        };
    }

    @Override
    public int[] getValues() {
        // Slot 0, the golf button, carries -1 instead of a RecMode code; the other two slots use
        // the same codes as in the default set.
        return new int[] {
                // GolfBS Mode
                -1,
                RecMode.PREMIUM_AUTO_PRO.jsonValue(),
                RecMode.PREMIUM_AE_MULTI.jsonValue(),
        };
    }

    @Override
    public int[] getButtonBackgroundIds() {
        // The golf slot's background and icons are the golf outdoors-backward drawables.
        return new int[] {
                R.drawable.btn_remote_golfbs_outdoors_backward,
                R.drawable.btn_remote_programauto,
                R.drawable.btn_remote_programseries,
        };
    }

    @Override
    public int[] getNormalDrawableResIDs() {
        return new int[] {
                R.drawable.ico_remote_golfbs_outdoors_backward,
                R.drawable.ico_remote_programauto,
                R.drawable.ico_remote_programseries,
        };
    }

    @Override
    public int[] getSelectedDrawableResIDs() {
        return new int[] {
                R.drawable.ico_remote_golfbs_outdoors_backward_select,
                R.drawable.ico_remote_programauto_select,
                R.drawable.ico_remote_programseries_select,
        };
    }

    @Override
    public int getLayoutResID() {
        return R.layout.btn_golfmode_select;
    }
}
