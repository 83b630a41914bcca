/*
 * Supplies the two makeup buttons, HDR and vivid, as same-order arrays of view ids, clickable
 * containers, RecMode codes and drawables. ModeSelectorParams.MakeUp returns it without looking at
 * the camera.
 */
package jp.co.dradania.exilimconnectnext.ui.mode_selector_params;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;

/** MakeUpModeSelector用パラメータ定義 */
public class MakeUpModeSelectorParams extends ModeSelectorParams {
    /** コンストラクタ */
    public MakeUpModeSelectorParams() {
    }

    @Override
    public int[] getViewIds() {
        return new int[] {
                R.id.icon_makeup_hdr,
                R.id.icon_makeup_vivid,
        };
    }

    @Override
    public int[] getClickableViewIds() {
        return new int[] {
                R.id.linearlayout_makeup_hdr,
                R.id.linearlayout_makeup_vivid,
        };
    }

    @Override
    public int[] getValues() {
        // Index 0 sends MAKEUP_HDR and index 1 sends MAKEUP_VIVID, matching the order of the id
        // and drawable arrays.
        return new int[] {
                RecMode.MAKEUP_HDR.jsonValue(),
                RecMode.MAKEUP_VIVID.jsonValue(),
        };
    }

    @Override
    public int[] getButtonBackgroundIds() {
        return new int[] {
                R.drawable.btn_remote_makeuphdr,
                R.drawable.btn_remote_makeupvivid,
        };
    }

    @Override
    public int[] getNormalDrawableResIDs() {
        return new int[] {
                R.drawable.ico_remote_makeuphdr,
                R.drawable.ico_remote_makeup_vivid,
        };
    }

    @Override
    public int[] getSelectedDrawableResIDs() {
        // Each selected icon sits at the same index as its normal icon in getNormalDrawableResIDs.
        return new int[] {
                R.drawable.ico_remote_makeuphdr_select,
                R.drawable.ico_remote_makeup_vivid_select,
        };
    }

    @Override
    public int getLayoutResID() {
        return R.layout.btn_makeup_select;
    }
}
