/*
 * Rotation-speed detail screen. It shows the average rotation speed and the rotation time, each
 * with a star rating, and plots rotationSpeedData on a fixed graph. It also shows the same
 * yard-converted distance as the overall evaluation screen.
 */
package jp.co.dradania.exilimconnectnext.golf.view.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.golf.view.view.graph.FixedGraphAdaptor;
import jp.co.dradania.exilimconnectnext.golf.view.view.graph.GraphView;

/**
 * 回転速度詳細画面.<br>
 */
public class MTRotationSpeedFragment extends MTBaseFragment {

    @Override
    public String getFragmentTag() {
        return MTRotationSpeedFragment.class.getSimpleName();
    }

    @Override
    protected void updateLayout(View view) {
        // グラフ
        final GraphView graphView = (GraphView) view.findViewById(R.id.graph_view);
        // The adaptor is attached before the null check, so the graph has one even when there is
        // no result.
        FixedGraphAdaptor criterionAdaptor = new FixedGraphAdaptor();
        graphView.setGraphAdaptor(criterionAdaptor);

        // After this check, rotationTime is divided by 1000.0 and shown with two decimals, so 1234
        // shows as 1.23. The graph's Y values are taken straight from rotationSpeedData.
        if (golfResult == null) {
            return;
        }

        // 平均回転速度
        ((TextView)view.findViewById(R.id.text_view_rotation_speed)).setText(INTEGER_FORMAT.format(golfResult.rotationSpeed));
        // 評価
        ((ImageView)view.findViewById(R.id.image_view_speed)).setImageResource(getSpeedImageView(golfResult.scoreSpeed));
        // 回転時間
        ((TextView)view.findViewById(R.id.text_view_rotation_time)).setText(DECIMAL_FORMAT.format(golfResult.rotationTime/1000.0));
        // 評価
        ((ImageView)view.findViewById(R.id.image_view_time)).setImageResource(getTimeImageView(golfResult.scoreTime));

        // グラフ
        criterionAdaptor.setYDataArray(golfResult.rotationSpeedData);
        // 可飛距離
        final double yardPotentialDistance = (golfResult.potentialDistance * 1.09361);
        // A factor of 1.09361 turns 460 into 503.06, which is at or above 500 and so shows the
        // default string. The value 150 becomes 164.04 and is shown as 164.
        if (yardPotentialDistance <= 0 || yardPotentialDistance >= 500) {
            ((TextView) view.findViewById(R.id.text_view_potential_distance)).setText(R.string.default_string);
        } else {
            ((TextView) view.findViewById(R.id.text_view_potential_distance)).setText(POTENTIAL_DISTANCE_FORMAT.format(yardPotentialDistance));
        }
    }

    /**
     * 項目ごとに評価と対応した画像を返す。
     * @param score 評価値
     * @return 画像を返す
     */
    private int getSpeedImageView(final double score) {
        // Each 5-point band adds one star: 12.3 gives img_stars_3, and 20 or more gives
        // img_stars_5. Negative scores fail every test and get img_stars_0, and so does NaN,
        // because every comparison with NaN is false.
        if ( 0.0 <= score && score < 5.0 ) {
            return R.drawable.img_stars_1;
        } else if (5.0 <= score && score < 10.0) {
            return R.drawable.img_stars_2;
        } else if (10.0 <= score && score < 15.0) {
            return R.drawable.img_stars_3;
        } else if (15.0 <= score && score < 20.0) {
            return R.drawable.img_stars_4;
        } else if (20.0 <= score) {
            return R.drawable.img_stars_5;
        } else {
            // 測定不能(0.0未満)
            return R.drawable.img_stars_0;
        }
    }

    /**
     * 項目ごとに評価と対応した星画像を返す。
     * @param score 評価値
     * @return 星画像を返す
     */
    private int getTimeImageView(final double score) {
        // Uses the same 5-point bands as getSpeedImageView, with the same fallback to img_stars_0
        // for negative or NaN scores.
        if ( 0.0 <= score && score < 5.0 ) {
            return R.drawable.img_stars_1;
        } else if (5.0 <= score && score < 10.0) {
            return R.drawable.img_stars_2;
        } else if (10.0 <= score && score < 15.0) {
            return R.drawable.img_stars_3;
        } else if (15.0 <= score && score < 20.0) {
            return R.drawable.img_stars_4;
        } else if (20.0 <= score) {
            return R.drawable.img_stars_5;
        } else {
            // 測定不能(0.0未満)
            return R.drawable.img_stars_0;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_mt_rotation_speed;
    }
}
