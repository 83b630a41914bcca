/*
 * Base class for the result detail screens. onCreate takes a GolfResult from the arguments, or
 * from saved state when there are no arguments. onCreateView inflates the subclass layout, and
 * onViewCreated then passes that view to the subclass's updateLayout. The result is written back
 * into the saved state so it survives recreation. The shared number formats give each screen the
 * same display style.
 */
package jp.co.dradania.exilimconnectnext.golf.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;

import jp.co.dradania.exilimconnectnext.golf.model.GolfResult;

/**
 * BaseFragment.<br>
 */
public abstract class MTBaseFragment extends Fragment {

    /** BUNDLEキー：解析結果 */
    public static final String KEY_RESULT_VALUE = "itemResultValue";
    /** 小数点DecimalFormat */
    protected static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00");
    /** 整数DecimalFormat */
    protected static final DecimalFormat INTEGER_FORMAT = new DecimalFormat("0");
    /** 可飛距離 */
    protected static final DecimalFormat POTENTIAL_DISTANCE_FORMAT = new DecimalFormat("0");

    /** ゴルフ解析結果 */
    protected GolfResult golfResult;
    /**
     * The root view from the most recent onCreateView, also passed to updateLayout.
     */
    protected View currentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments win over saved state, which is read only when the fragment has no
        // arguments. After recreation, a result passed through setGolfResult is replaced by the
        // one in the arguments.
        if (getArguments() != null) {
            golfResult = (GolfResult) getArguments().getSerializable(KEY_RESULT_VALUE);
        } else {
            if (savedInstanceState != null) {
                golfResult = (GolfResult) savedInstanceState.getSerializable(KEY_RESULT_VALUE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        currentView = inflater.inflate(getLayoutId(), container, false);
        return currentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each time the view is recreated, the screen is filled from the current golfResult.
        updateLayout(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved even when null. The later getSerializable cast relies on GolfResult being
        // Serializable.
        outState.putSerializable(KEY_RESULT_VALUE, golfResult);

        super.onSaveInstanceState(outState);
    }

    /**
     * XMLレイアウトリソースID取得.<br>
     *
     * @return XMLレイアウトリソースID
     */
    public abstract int getLayoutId();

    /**
     * FragmentTag.<br>
     *
     * @return FragmentTag
     */
    public abstract String getFragmentTag();

    /**
     * レイアウト更新.<br>
     *
     * @param view {@link View}
     */
    protected abstract void updateLayout(View view);

    /**
     * {@link GolfResult}インスタンスセット.<br>
     *
     * @param golfResult {@link GolfResult}インスタンス
     */
    public void setGolfResult(GolfResult golfResult) {
        // Only stores the result. Screens that are already shown are not redrawn until
        // updateLayout runs again in the next onViewCreated.
        this.golfResult = golfResult;
    }
}
