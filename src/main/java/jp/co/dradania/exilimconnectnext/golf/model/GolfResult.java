package jp.co.dradania.exilimconnectnext.golf.model;

import java.io.Serializable;

/**
 * ゴルフ結果
 */
public class GolfResult implements Serializable {

    /**
     * シリアルバージョン
     */
    private static final long serialVersionUID = -2410577253009944976L;

    //region 基本情報
    /**
     * 日時
     */
    public long dateTime;
    /**
     * クラブ種別
     */
    public int clubType;

    /**
     * 潜在的な飛距離
     */
    public double potentialDistance;
    //endregion

    //region 角度 -> Angle

    //region アドレス時の角度
    /**
     * アドレス時の用手角
     */
    public double angleAddressHorizontal;
    /**
     * アドレス時の前傾角
     */
    public double angleAddressForwardTilt;
    /**
     * アドレス時の捻転角
     */
    public double angleAddressRotation;
    //endregion

    //region 正面時の角度
    /**
     * 正面時の用手角
     */
    public double angleFrontHorizontal;
    /**
     * 正面時の前傾角
     */
    public double angleFrontForwardTilt;
    /**
     * 正面時の捻転角
     */
    public double angleFrontRotation;
    //endregion

    //region トップ時の角度
    /**
     * トップ時の用手角
     */
    public double angleTopHorizontal;
    /**
     * トップ時の前傾角
     */
    public double angleTopForwardTilt;
    /**
     * トップ時の捻転角
     */
    public double angleTopRotation;
    //endregion

    //region フィニッシュ時の角度
    /**
     * フィニッシュ時の用手角
     */
    public double angleFinishHorizontal;
    /**
     * フィニッシュ時の前傾角
     */
    public double angleFinishForwardTilt;
    /**
     * フィニッシュ時の捻転角
     */
    public double angleFinishRotation;
    //endregion

    //region 最大変化量
    /**
     * 用手角の最大
     */
    public double angleChangeHorizontalMax;
    /**
     * 用手角の最小
     */
    public double angleChangeHorizontalMin;
    /**
     * 用手角の変化量
     */
    public double angleChangeHorizontalWidth;
    /**
     * 前傾角の最大
     */
    public double angleChangeForwardTiltMax;
    /**
     * 前傾角の最小
     */
    public double angleChangeForwardTiltMin;
    /**
     * 前傾角の変化量
     */
    public double angleChangeForwardTiltWidth;
    /**
     * 捻転角の最大
     */
    public double angleChangeRotationMax;
    /**
     * 捻転角の最小
     */
    public double angleChangeRotationMin;
    /**
     * 捻転角の変化量
     */
    public double angleChangeRotationWidth;
    //endregion

    //endregion

    //region 移動量 -> Movement

    //region アドレス→トップ
    /**
     * 左右アドレス→トップ
     */
    public double movementLeftRightAddressTop;
    /**
     * 上下アドレス→トップ
     */
    public double movementUpDownAddressTop;
    /**
     * 前後ろアドレス→トップ
     */
    public double movementBeforeAfterAddressTop;
    /**
     * 左右アドレス→トップのレベルインデックス
     */
    public int movementLeftRightAddressTopLevel;
    /**
     * 上下アドレス→トップのレベルインデックス
     */
    public int movementUpDownAddressTopLevel;
    /**
     * 前後ろアドレス→トップのレベルインデックス
     */
    public int movementBeforeAfterAddressTopLevel;
    //endregion

    //region トップ→正面
    /**
     * 左右トップ→正面
     */
    public double movementLeftRightTopFront;
    /**
     * 上下トップ→正面
     */
    public double movementUpDownTopFront;
    /**
     * 前後ろトップ→正面
     */
    public double movementBeforeAfterTopFront;
    /**
     * 左右トップ→正面のレベルインデックス
     */
    public int movementLeftRightTopFrontLevel;
    /**
     * 上下トップ→正面のレベルインデックス
     */
    public int movementUpDownTopFrontLevel;
    /**
     * 前後ろトップ→正面のレベルインデックス
     */
    public int movementBeforeAfterTopFrontLevel;
    //endregion

    //region 正面→フィニッシュ
    /**
     * 左右正面→フィニッシュ
     */
    public double movementLeftRightFrontFinish;
    /**
     * 上下正面→フィニッシュ
     */
    public double movementUpDownFrontFinish;
    /**
     * 前後ろ正面→フィニッシュ
     */
    public double movementBeforeAfterFrontFinish;
    /**
     * 左右正面→フィニッシュのレベルインデックス
     */
    public int movementLeftRightFrontFinishLevel;
    /**
     * 上下正面→フィニッシュのレベルインデックス
     */
    public int movementUpDownFrontFinishLevel;
    /**
     * 前後ろ正面→フィニッシュのレベルインデックス
     */
    public int movementBeforeAfterFrontFinishLevel;
    //endregion

    //endregion

    //region スイングスピード -> RotationSpeed

    /**
     * 最大回転速度
     */
    public double rotationSpeed;
    /**
     * 最大回転速度に達するまでにかかった時間
     */
    public long rotationTime;
    /**
     * 回転速度
     */
    public double[] rotationSpeedData;
    //endregion

    //region リズム -> SwingRhythm

    /**
     * アドレス→トップの時間
     */
    public long swingRhythmAddressTop;
    /**
     * トップ→正面の時間
     */
    public long swingRhythmTopFront;
    /**
     * 正面→フィニッシュの時間
     */
    public long swingRhythmFrontFinish;
    /**
     * トータルの時間
     */
    public long swingRhythmTotal;

    //endregion

    //region 総合評価 ->  ComprehensiveEvaluation

    /**
     * トータルスコア
     */
    public double scoreTotal;
    /**
     * トップの角度
     */
    public double scoreTopAngle;
    /**
     * 縦軸の回転角度
     */
    public double scoreLongitudinalRotationAngle;
    /**
     * スイングのスピード
     */
    public double scoreSpeed;
    /**
     * スイングのリズム
     */
    public double scoreRhythm;
    /**
     * スイングにかかった時間
     */
    public double scoreTime;

    //endregion
}
