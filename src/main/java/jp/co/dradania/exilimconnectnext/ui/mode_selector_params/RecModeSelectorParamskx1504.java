/*
 * Reuses every FR-series setting but overrides the mode codes so that the interval-shot slot sends
 * INTERVAL instead of -1; ModeSelectorParams.RecMode picks it for non-wide FR cameras that report
 * KX1504.
 */
package jp.co.dradania.exilimconnectnext.ui.mode_selector_params;

import jp.co.dradania.exilimconnectnext.camera.params.RecMode;

/** RecModeSelectorParamsFR用パラメータ定義(kx1504用) */
public class RecModeSelectorParamskx1504 extends RecModeSelectorParamsFR {
    /** コンストラクタ */
    public RecModeSelectorParamskx1504() {
    }

    @Override
    public int[] getValues() {
        return new int[] {
                RecMode.PREMIUM_AE.jsonValue(),
                RecMode.PREMIUM_AUTO_PRO.jsonValue(),
                RecMode.PREMIUM_AE_MULTI.jsonValue(),
                RecMode.INTERVAL.jsonValue(),
                RecMode.INTERVAL_AUTO.jsonValue(),
        };
    }
}
