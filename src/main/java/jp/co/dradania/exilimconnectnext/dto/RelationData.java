package jp.co.dradania.exilimconnectnext.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * モーションデータ(BVHファイル)とmovファイルとの関係のデータ定義クラス
 */
@Root
public class RelationData {
    @Element
    private String bvhFilePath; //!< モーションデータ(BVHファイル)のフルパス
    @Element
    private String swgFilePath; //!< スイングデータファイルのフルパス
    @Element
    private String movLocalIdentifier; //!< movファイルのidentifier値

    //以下ユーザーデータ
    @Element
    private String Handedness; //!<利き腕
    @Element
    private String Gender; //!<性別
    @Element
    private String Age; //!<年齢
    @Element
    private String HeightMillimeter; //!<身長
    @Element
    private String WeightGram; //!<体重
    @Element
    private String GolfCulb; //!<クラブ種類
    @Element
    private String Tag; //!<解析用タグ

    /**
     * コンストラクタ
     *
     * @param bvhFilePath モーションデータ(BVHファイル)のフルパス
     * @param swgFilePath スイングデータファイルのフルパス
     * @param movLocalIdentifier movファイルのidentifier値
     * @param Handedness 利き腕
     * @param Gender 性別
     * @param Age 年齢
     * @param HeightMillimeter 身長
     * @param WeightGram 体重
     * @param GolfCulb クラブ種類
     * @param Tag 解析用タグ
     */
    public RelationData(
            String bvhFilePath,
            String swgFilePath,
            String movLocalIdentifier,
            String Handedness,
            String Gender,
            String Age,
            String HeightMillimeter,
            String WeightGram,
            String GolfCulb,
            String Tag) {
        // Values are kept exactly as given, with no checks or conversion; age, height and weight
        // stay strings.
        this.bvhFilePath = bvhFilePath;
        this.swgFilePath = swgFilePath;
        this.movLocalIdentifier = movLocalIdentifier;
        this.Handedness = Handedness;
        this.Gender = Gender;
        this.Age = Age;
        this.HeightMillimeter = HeightMillimeter;
        this.WeightGram = WeightGram;
        this.GolfCulb = GolfCulb;
        this.Tag = Tag;
    }

    /**
     * スイングデータファイルのフルパスを取得
     *
     * @return スイングデータファイルのフルパス
     */
    public String getSwgFilePath() {
        return swgFilePath;
    }

    /**
     * モーションデータ(BVHファイル)のフルパスを取得
     *
     * @return モーションデータ(BVHファイル)のフルパス
     */
    public String getBvhFilePath() {
        return bvhFilePath;
    }

    /**
     * movファイルのidentifier値を取得
     *
     * @return movファイルのidentifier値
     */
    public String getMovLocalIdentifier() {
        return movLocalIdentifier;
    }
}
