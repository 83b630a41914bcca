/*
 * Groups the continuous-shot parameter types; PreRecordCsShots has one constant,
 * PRE_RECORD_CS_SHOTS_0, whose json value is 1, not 0.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * 連写パラメータ (contParam: "fps", "max", "past").
 */
public class ContParam {
    /**
     * プレ連写枚数 ("past").
     */
    public enum PreRecordCsShots {
        PRE_RECORD_CS_SHOTS_0(1);

        private final int mValue;

        PreRecordCsShots(int value) {
            mValue = value;
        }

        public int jsonValue() {
            return mValue;
        }

        /**
         * Unknown codes give PRE_RECORD_CS_SHOTS_0.
         */
        public static PreRecordCsShots fromJson(int jsonValue) {
            // Since the only value is 1, fromJson(1) and fromJson of any other number both return
            // PRE_RECORD_CS_SHOTS_0.
            for (PreRecordCsShots value : values()) {
                if (jsonValue == value.mValue) {
                    return value;
                }
            }
            return PRE_RECORD_CS_SHOTS_0;
        }
    }
}
