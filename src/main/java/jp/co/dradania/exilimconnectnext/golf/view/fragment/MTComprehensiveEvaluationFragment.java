/*
 * Overall evaluation screen. It plots five sub-scores on a pentagon radar chart and shows the
 * total score and an estimated distance converted to yards.
 */
package jp.co.dradania.exilimconnectnext.golf.view.fragment;

import android.view.View;
import android.widget.TextView;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.golf.view.view.graph.GraphView;
import jp.co.dradania.exilimconnectnext.golf.view.view.graph.PentagonRadarChartAdaptor;

/**
 * 総合評価画面.<br>
 */
public class MTComprehensiveEvaluationFragment extends MTBaseFragment {

    @Override
    public String getFragmentTag() {
        return MTComprehensiveEvaluationFragment.class.getSimpleName();
    }

    @Override
    protected void updateLayout(View view) {
        // グラフ
        GraphView graphView = (GraphView) view.findViewById(R.id.graph_view);
        // The adaptor is attached before the null check, so the chart has an adaptor even when
        // there is no result.
        PentagonRadarChartAdaptor criterionAdaptor = new PentagonRadarChartAdaptor();
        graphView.setGraphAdaptor(criterionAdaptor);

        if (golfResult == null) {
            return;
        }

        // The casts drop any fraction, so 17.9 is plotted as 17. The array order (speed, time,
        // rhythm, top angle, longitudinal rotation) sets which value goes to which chart vertex.
        criterionAdaptor.setDataArray(new int[]{
                (int) golfResult.scoreSpeed,
                (int) golfResult.scoreTime,
                (int) golfResult.scoreRhythm,
                (int) golfResult.scoreTopAngle,
                (int) golfResult.scoreLongitudinalRotationAngle});

        // 総合スコアー
        ((TextView)view.findViewById(R.id.text_view_total_score)).setText(INTEGER_FORMAT.format(golfResult.scoreTotal));
        // 推定飛距離
        final double yardPotentialDistance = (golfResult.potentialDistance * 1.09361);
        // The distance is multiplied by 1.09361; for example, 200 becomes 218.722 and is shown as
        // 219. Results of 0 or below, or 500 or above, show the default string instead of a
        // number.
        if (yardPotentialDistance <= 0 || yardPotentialDistance >= 500) {
            ((TextView)view.findViewById(R.id.text_view_potential_distance)).setText(R.string.default_string);
        } else {
            ((TextView)view.findViewById(R.id.text_view_potential_distance)).setText(POTENTIAL_DISTANCE_FORMAT.format(yardPotentialDistance));
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_mt_comprehensive_evaluation;
    }
}
