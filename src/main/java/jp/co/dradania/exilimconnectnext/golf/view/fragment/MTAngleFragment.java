/*
 * Angle detail screen that shows 21 angle values from the analysis result as whole numbers. There
 * are three columns (forward tilt, rotation, horizontal) for each of seven rows: address, top,
 * front, finish, and the minimum, maximum and width of the change. The rotation_valley views show
 * the result's angleFront fields.
 */
package jp.co.dradania.exilimconnectnext.golf.view.fragment;

import android.view.View;
import android.widget.TextView;

import jp.co.dradania.exilimconnectnext.R;

/**
 * 角度詳細画面.<br>
 */
public class MTAngleFragment extends MTBaseFragment {

    @Override
    public String getFragmentTag() {
        // Returns the simple class name for use as this fragment's tag.
        return MTAngleFragment.class.getSimpleName();
    }

    @Override
    protected void updateLayout(View view) {
        // Runs from the base class's onViewCreated. With no result, the inflated layout keeps its
        // default texts. INTEGER_FORMAT uses the "0" pattern and DecimalFormat's default half-even
        // rounding, so 12.5 shows as 12, 13.5 as 14 and -3.4 as -3.
        if (golfResult == null) {
            return;
        }

        ((TextView)view.findViewById(R.id.text_view_address_forward_tilt)).setText(INTEGER_FORMAT.format(golfResult.angleAddressForwardTilt));
        ((TextView)view.findViewById(R.id.text_view_address_rotation)).setText(INTEGER_FORMAT.format(golfResult.angleAddressRotation));
        ((TextView)view.findViewById(R.id.text_view_address_horizontal)).setText(INTEGER_FORMAT.format(golfResult.angleAddressHorizontal));

        ((TextView)view.findViewById(R.id.text_view_top_forward_tilt)).setText(INTEGER_FORMAT.format(golfResult.angleTopForwardTilt));
        ((TextView)view.findViewById(R.id.text_view_top_rotation)).setText(INTEGER_FORMAT.format(golfResult.angleTopRotation));
        ((TextView)view.findViewById(R.id.text_view_top_horizontal)).setText(INTEGER_FORMAT.format(golfResult.angleTopHorizontal));

        ((TextView)view.findViewById(R.id.text_view_rotation_valley_forward_tilt)).setText(INTEGER_FORMAT.format(golfResult.angleFrontForwardTilt));
        ((TextView)view.findViewById(R.id.text_view_rotation_valley_rotation)).setText(INTEGER_FORMAT.format(golfResult.angleFrontRotation));
        ((TextView)view.findViewById(R.id.text_view_rotation_valley_horizontal)).setText(INTEGER_FORMAT.format(golfResult.angleFrontHorizontal));

        ((TextView)view.findViewById(R.id.text_view_finish_forward_tilt)).setText(INTEGER_FORMAT.format(golfResult.angleFinishForwardTilt));
        ((TextView)view.findViewById(R.id.text_view_finish_rotation)).setText(INTEGER_FORMAT.format(golfResult.angleFinishRotation));
        ((TextView)view.findViewById(R.id.text_view_finish_horizontal)).setText(INTEGER_FORMAT.format(golfResult.angleFinishHorizontal));

        ((TextView)view.findViewById(R.id.text_view_min_forward_tilt)).setText(INTEGER_FORMAT.format(golfResult.angleChangeForwardTiltMin));
        ((TextView)view.findViewById(R.id.text_view_min_rotation)).setText(INTEGER_FORMAT.format(golfResult.angleChangeRotationMin));
        ((TextView)view.findViewById(R.id.text_view_min_horizontal)).setText(INTEGER_FORMAT.format(golfResult.angleChangeHorizontalMin));

        ((TextView)view.findViewById(R.id.text_view_max_forward_tilt)).setText(INTEGER_FORMAT.format(golfResult.angleChangeForwardTiltMax));
        ((TextView)view.findViewById(R.id.text_view_max_rotation)).setText(INTEGER_FORMAT.format(golfResult.angleChangeRotationMax));
        ((TextView)view.findViewById(R.id.text_view_max_horizontal)).setText(INTEGER_FORMAT.format(golfResult.angleChangeHorizontalMax));

        ((TextView)view.findViewById(R.id.text_view_width_forward_tilt)).setText(INTEGER_FORMAT.format(golfResult.angleChangeForwardTiltWidth));
        ((TextView)view.findViewById(R.id.text_view_width_rotation)).setText(INTEGER_FORMAT.format(golfResult.angleChangeRotationWidth));
        ((TextView)view.findViewById(R.id.text_view_width_horizontal)).setText(INTEGER_FORMAT.format(golfResult.angleChangeHorizontalWidth));
    }

    @Override
    public int getLayoutId() {
        // Inflated by MTBaseFragment.onCreateView. It must contain every text_view id that
        // updateLayout looks up.
        return R.layout.fragment_mt_angle;
    }
}
