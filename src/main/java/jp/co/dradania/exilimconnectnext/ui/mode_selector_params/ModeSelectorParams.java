/*
 * Serves as the base of the mode-selector parameter sets and holds the static factories that
 * choose a set by camera. Every getter here returns null or 0, so a subclass supplies data only
 * for what it overrides. For example, none of the record-mode subclasses overrides
 * getClickableViewIds, so that call yields null for them. RecMode, Interval and MakeUp return
 * concrete subclasses, while Flash, SelfTimer, WideMode and GolfBsMode return null for every
 * camera.
 */
package jp.co.dradania.exilimconnectnext.ui.mode_selector_params;

import jp.co.dradania.exilimconnectnext.camera.CameraManager;

/** ModeSelector用パラメータ定義 */
public class ModeSelectorParams {
    /** コンストラクタ */
    public ModeSelectorParams() {
    }

    public int[] getViewIds() {
        return null;
    }

    public int[] getClickableViewIds() {
        return null;
    }

    public int[] getValues() {
        return null;
    }

    /**
     * ボタン背景リソースID
     * @return ボタン背景リソースIDの配列 ドローアブルが未定義の場合はnullを返す
     */
    public int[] getButtonBackgroundIds() {
        return null;
    }

    /**
     * 各ボタンのアイコンNormale状態のリソースIDを取得
     * @return 各ボタンのアイコン画像リソースID
     */
    public int[] getNormalDrawableResIDs() {
        return null;
    }

    /**
     * 各ボタンのアイコンSelect状態のリソースIDを取得
     * @return 各ボタンのアイコン画像リソースID
     */
    public int[] getSelectedDrawableResIDs() {
        return null;
    }

    /**
     * 0 stands for no layout resource; each concrete subclass returns its own layout.
     */
    public int getLayoutResID() {
        return 0;
    }

    /**
     * このカメラの各種撮影モードに対応したパラメータを取得
     * @param cm カメラマネージャー
     * @param showSaModes SAモード用ランチャーを表示か
     * @return 各種パラメータ
     */
    public static ModeSelectorParams RecMode(CameraManager cm, boolean showSaModes) {
        // The checks run in a fixed order: the SA flag wins over any camera type, TR is tested
        // before FR, and within FR the wide check comes before the KX1504 and KX1507 checks, so an
        // FR camera that is both wide and KX1507 gets FR200.
        if (showSaModes) {
            return new RecModeSelectorParamsSA();
        }

        if (cm.isCameraSeriesTR()) {
            return new RecModeSelectorParamsTR();
        }

        if (cm.isCameraSeriesFR()) {
            // FRSeries
            if (cm.isWideCamera()) {
                return new RecModeSelectorParamsFR200();
            } else if (cm.isKx1504Camera()) {
                return new RecModeSelectorParamskx1504();
            } else if (cm.isKx1507Camera()) {
                return new RecModeSelectorParamskx1507();
            }
            // An FR camera that matches none of the three sub-checks gets the plain five-button FR
            // set.
            return new RecModeSelectorParamsFR();
        }

        // Cameras that are neither TR nor FR fall through to the three-button default set.
        return new RecModeSelectorParams();
    }

    /**
     * このカメラの各種撮影モードに対応したパラメータを取得
     * @param cm カメラマネージャー
     * @return 各種パラメータ
     */
    public static ModeSelectorParams Interval(CameraManager cm) {
        // KX1507 is the only camera test for interval modes; every other camera gets the
        // two-button set.
        if (cm.isKx1507Camera()) {
            return new IntervalModeSelectorParamsKx1507();
        }
        return new IntervalModeSelectorParams();
    }

    /**
     * メイクアップの撮影モードに対応したパラメータを取得
     * @return 各種パラメータ
     */
    public static ModeSelectorParams MakeUp() {
        return new MakeUpModeSelectorParams();
    }

    public static ModeSelectorParams Flash(CameraManager cm) {
        // Returns null whatever the camera; SelfTimer, WideMode and GolfBsMode below behave the
        // same way.
        return null;
    }

    public static ModeSelectorParams SelfTimer(CameraManager cm) {
        return null;
    }

    public static ModeSelectorParams WideMode(CameraManager cm) {
        return null;
    }

    public static ModeSelectorParams GolfBsMode(CameraManager cm) {
        return null;
    }
}
