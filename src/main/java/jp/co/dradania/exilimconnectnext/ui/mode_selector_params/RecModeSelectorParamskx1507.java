/*
 * Supplies a mode selector with five slots: one array of mode values and three arrays of drawable
 * resources. Each array is five entries long and keeps the same slot order, and this class extends
 * RecModeSelectorParamsFR by overriding these four getters.
 */
package jp.co.dradania.exilimconnectnext.ui.mode_selector_params;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;

public class RecModeSelectorParamskx1507 extends RecModeSelectorParamsFR {
    /**
     * Slots 0 to 2 carry RecMode json values, and slots 3 and 4 carry -1 instead, while the
     * drawable arrays below still give those two slots buttons and icons.
     */
    public int[] getValues() {
        return new int[]{
                RecMode.PREMIUM_AE.jsonValue(),
                RecMode.PREMIUM_AUTO_PRO.jsonValue(),
                RecMode.PREMIUM_AE_MULTI.jsonValue(),
                -1,
                -1,
        };
    }

    /**
     * Index i here matches index i in getValues and in both icon arrays, so reordering one array
     * means reordering all four.
     */
    public int[] getButtonBackgroundIds() {
        return new int[]{
                R.drawable.btn_remote_program,
                R.drawable.btn_remote_programauto,
                R.drawable.btn_remote_programseries,
                R.drawable.btn_remote_interval,
                R.drawable.btn_remote_observation,
        };
    }

    public int[] getNormalDrawableResIDs() {
        return new int[]{
                R.drawable.ico_remote_program,
                R.drawable.ico_remote_programauto,
                R.drawable.ico_remote_programseries,
                R.drawable.ico_remote_interval,
                R.drawable.ico_remote_observation,
        };
    }

    public int[] getSelectedDrawableResIDs() {
        return new int[]{
                R.drawable.ico_remote_program_select,
                R.drawable.ico_remote_programauto_select,
                R.drawable.ico_remote_programseries_select,
                R.drawable.ico_remote_interval_select,
                R.drawable.ico_remote_observation_select,
        };
    }
}
