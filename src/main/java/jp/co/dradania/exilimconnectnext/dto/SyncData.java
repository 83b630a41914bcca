/*
 * Holds one bvh file name together with an offset and five named timing values, all kept as
 * strings and mapped by Simple XML, where each field becomes an element named after that field
 * under the root. The constructor sets every field and the class offers only getters, so an
 * instance does not change after it is created.
 */
package jp.co.dradania.exilimconnectnext.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class SyncData {
    @Element
    private String bvhFileName;    ///!<bvhのファイル名
    @Element
    private String bvhOffsetTimeUs;
    @Element
    private String addressTimeUs;
    @Element
    private String topTimeUs;
    @Element
    private String downTimeUs;
    @Element
    private String impactTimeUs;
    @Element
    private String followTimeUs;


    /**
     * コンストラクタ
     */
    public SyncData(String bvhFileName,
              String bvhOffsetTimeUs,
              String addressTimeUs,
              String topTimeUs,
              String downTimeUs,
              String impactTimeUs,
              String followTimeUs) {
        // Values are stored exactly as given, with no parsing or null check, so a null or
        // non-numeric time reaches the getters unchanged.
        this.bvhFileName = bvhFileName;
        this.bvhOffsetTimeUs = bvhOffsetTimeUs;
        this.addressTimeUs = addressTimeUs;
        this.topTimeUs = topTimeUs;
        this.downTimeUs = downTimeUs;
        this.impactTimeUs = impactTimeUs;
        this.followTimeUs = followTimeUs;
    }
    public String getBvhFileName() {
        return bvhFileName;
    }
    public String getBvhOffsetTimeUs() {
        return bvhOffsetTimeUs;
    }
    public String getAddressTimeUs() {
        return addressTimeUs;
    }
    public String getTopTimeUs() {
        return topTimeUs;
    }
    public String getDownTimeUs() {
        return downTimeUs;
    }
    public String getImpactTimeUs() {
        return impactTimeUs;
    }
    public String getFollowTimeUs() {
        return followTimeUs;
    }


}
