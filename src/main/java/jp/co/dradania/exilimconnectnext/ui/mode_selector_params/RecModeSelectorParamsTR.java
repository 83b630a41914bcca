/*
 * Holds the single-button record-mode selector for TR-series cameras, which offers only
 * PREMIUM_AUTO_PRO.
 */
package jp.co.dradania.exilimconnectnext.ui.mode_selector_params;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;

/** RecModeSelectorParamsTR用パラメータ定義 */
public class RecModeSelectorParamsTR extends ModeSelectorParams {
    /** コンストラクタ */
    public RecModeSelectorParamsTR() {
    }

    @Override
    public int[] getViewIds() {
        return new int[] {
                R.id.icon_premium_auto_pro,
        };
    }

    @Override
    public int[] getValues() {
        return new int[] {
                RecMode.PREMIUM_AUTO_PRO.jsonValue(),
        };
    }

    @Override
    public int[] getButtonBackgroundIds() {
        // The same drawable serves as background, normal icon and selected icon, so the button
        // looks identical whether selected or not.
        return new int[] {
                R.drawable.ico_remote_programauto_normal,
        };
    }

    @Override
    public int[] getNormalDrawableResIDs() {
        return new int[] {
                R.drawable.ico_remote_programauto_normal,
        };
    }

    @Override
    public int[] getSelectedDrawableResIDs() {
        return new int[] {
                R.drawable.ico_remote_programauto_normal,
        };
    }

    @Override
    public int getLayoutResID() {
        // Shares btn_mode_select with the default set, though it names only one view id.
        return R.layout.btn_mode_select;
    }
}
