/*
 * Holds the default record-mode selector, used when SA modes are off and the camera is neither TR
 * nor FR series. It has three buttons (program AE, premium auto pro and multi), listed in the same
 * order across ids, codes and drawables.
 */
package jp.co.dradania.exilimconnectnext.ui.mode_selector_params;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;

/** RecModeSelectorParams用パラメータ定義 */
public class RecModeSelectorParams extends ModeSelectorParams {
    /** コンストラクタ */
    public RecModeSelectorParams() {
    }

    @Override
    public int[] getViewIds() {
        return new int[] {
                R.id.icon_program_auto,
                R.id.icon_premium_auto_pro,
                R.id.icon_program_auto_high_speed_cs,
        };
    }

    @Override
    public int[] getValues() {
        // Each code sits at the same index as its icon id in getViewIds; there is no
        // getClickableViewIds override, so the base null applies.
        return new int[] {
                RecMode.PREMIUM_AE.jsonValue(),
                RecMode.PREMIUM_AUTO_PRO.jsonValue(),
                RecMode.PREMIUM_AE_MULTI.jsonValue(),
        };
    }

    @Override
    public int[] getButtonBackgroundIds() {
        return new int[] {
                R.drawable.btn_remote_program,
                R.drawable.btn_remote_programauto,
                R.drawable.btn_remote_programseries,
        };
    }

    @Override
    public int[] getNormalDrawableResIDs() {
        return new int[] {
                R.drawable.ico_remote_program,
                R.drawable.ico_remote_programauto,
                R.drawable.ico_remote_programseries,
        };
    }

    @Override
    public int[] getSelectedDrawableResIDs() {
        return new int[] {
                R.drawable.ico_remote_program_select,
                R.drawable.ico_remote_programauto_select,
                R.drawable.ico_remote_programseries_select,
        };
    }

    @Override
    public int getLayoutResID() {
        // The TR set shares this layout.
        return R.layout.btn_mode_select;
    }
}
