/*
 * Body-movement detail screen. It shows nine level images: left-right, up-down and front-back
 * movement, each over three spans (address to top, top to front, front to finish).
 */
package jp.co.dradania.exilimconnectnext.golf.view.fragment;

import android.view.View;
import android.widget.ImageView;

import jp.co.dradania.exilimconnectnext.R;

/**
 * 体の動き詳細画面.<br>
 */
public class MTMovementFragment extends MTBaseFragment {

    @Override
    public String getFragmentTag() {
        return MTMovementFragment.class.getSimpleName();
    }

    @Override
    protected void updateLayout(View view) {
        // With no result, the images from the layout stay as they are.
        if (golfResult == null) {
            return;
        }

        ((ImageView)view.findViewById(R.id.image_view_left_right_address_top)).setImageResource(getImageId(golfResult.movementLeftRightAddressTopLevel));
        ((ImageView)view.findViewById(R.id.image_view_left_right_top_front)).setImageResource(getImageId(golfResult.movementLeftRightTopFrontLevel));
        ((ImageView)view.findViewById(R.id.image_view_left_right_front_finish)).setImageResource(getImageId(golfResult.movementLeftRightFrontFinishLevel));

        ((ImageView)view.findViewById(R.id.image_view_up_down_address_top)).setImageResource(getImageId(golfResult.movementUpDownAddressTopLevel));
        ((ImageView)view.findViewById(R.id.image_view_up_down_top_front)).setImageResource(getImageId(golfResult.movementUpDownTopFrontLevel));
        ((ImageView)view.findViewById(R.id.image_view_up_down_front_finish)).setImageResource(getImageId(golfResult.movementUpDownFrontFinishLevel));

        ((ImageView)view.findViewById(R.id.image_view_front_back_address_top)).setImageResource(getImageId(golfResult.movementBeforeAfterAddressTopLevel));
        ((ImageView)view.findViewById(R.id.image_view_front_back_top_front)).setImageResource(getImageId(golfResult.movementBeforeAfterTopFrontLevel));
        ((ImageView)view.findViewById(R.id.image_view_front_back_front_finish)).setImageResource(getImageId(golfResult.movementBeforeAfterFrontFinishLevel));


    }

    /**
     * レベルに対応する画像を返す.<br>
     *
     * @param level レベル
     * @return 対応する画像のリソースID
     */
    private int getImageId(final int level) {
        // Levels are shifted by one, so 0 gives img_level_1 and 4 gives img_level_5; for example,
        // level 2 shows img_level_3. Any other value, whether negative or 5 and above, gives
        // img_level_0.
        if (level == 0) {
            return R.drawable.img_level_1;
        } else if(level == 1){
            return R.drawable.img_level_2;
        } else if(level == 2){
            return R.drawable.img_level_3;
        } else if(level == 3){
            return R.drawable.img_level_4;
        } else if (level == 4) {
            return R.drawable.img_level_5;
        } else {
            return R.drawable.img_level_0;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_mt_movement;
    }
}
