/*
 * Holds three enums that tie each golf setting choice (club, gender, handedness) to a fixed
 * integer code, a fixed locale-independent token from getXmlString and, for two of them, Android
 * string resource labels. Each constant supplies its behaviour through its own class body
 * implementing the enum's abstract methods, while the integer code lives in a shared final field
 * set by the constructor. Reverse lookups go through static valueOf(int) and ordinalOf(int) scans,
 * which throw IllegalArgumentException for unknown input instead of returning null. The codes and
 * ordinals currently coincide, so both lookups return the same constant for the same number.
 */
package jp.co.dradania.exilimconnectnext.golf;

import android.content.Context;

import jp.co.dradania.exilimconnectnext.R;

/**
 * Only a holder for the nested enums, with no state or methods of its own.
 */
public class MTGolfConstant {

    /**
     * クラブ種別
     */
    public enum ClubType {
        /**
         * Codes run 0x00 to 0x0C without gaps in declaration order, so each code equals the
         * constant's ordinal; inserting or reordering a constant breaks that match and makes
         * valueOf(int) and ordinalOf(int) disagree.
         */
        CLUB_1W (0x00) {
            @Override
            public String getString(Context context) {
                // The label comes from the Context's resources, so it follows the device locale
                // and needs a non-null Context; getXmlString below returns a literal that is the
                // same in every locale.
                return context.getString(R.string.label_select_club_1w);
            }

            @Override
            public String getSettingItemString(Context context) {
                // A second resource label, separate from getString's, so the two texts can differ
                // per club.
                return context.getString(R.string.label_select_setting_item_club_1w);
            }

            @Override
            public String getXmlString() {
                return "1W";
            }
        },
        CLUB_3W (0x01) {
            @Override
            public String getString(Context context) {
                return context.getString(R.string.label_select_club_3w);
            }

            @Override
            public String getSettingItemString(Context context) {
                return context.getString(R.string.label_select_setting_item_club_3w);
            }

            @Override
            public String getXmlString() {
                return "3W";
            }
        },
        CLUB_5W (0x02) {
            @Override
            public String getString(Context context) {
                return context.getString(R.string.label_select_club_5w);
            }

            @Override
            public String getSettingItemString(Context context) {
                return context.getString(R.string.label_select_setting_item_club_5w);
            }

            @Override
            public String getXmlString() {
                return "5W";
            }
        },
        CLUB_3I (0x03) {
            @Override
            public String getString(Context context) {
                return context.getString(R.string.label_select_club_3i);
            }

            @Override
            public String getSettingItemString(Context context) {
                return context.getString(R.string.label_select_setting_item_club_3i);
            }

            @Override
            public String getXmlString() {
                return "3I";
            }
        },
        CLUB_4I (0x04) {
            @Override
            public String getString(Context context) {
                return context.getString(R.string.label_select_club_4i);
            }

            @Override
            public String getSettingItemString(Context context) {
                return context.getString(R.string.label_select_setting_item_club_4i);
            }

            @Override
            public String getXmlString() {
                return "4I";
            }
        },
        CLUB_5I (0x05) {
            @Override
            public String getString(Context context) {
                return context.getString(R.string.label_select_club_5i);
            }

            @Override
            public String getSettingItemString(Context context) {
                return context.getString(R.string.label_select_setting_item_club_5i);
            }

            @Override
            public String getXmlString() {
                return "5I";
            }
        },
        CLUB_6I (0x06) {
            @Override
            public String getString(Context context) {
                return context.getString(R.string.label_select_club_6i);
            }

            @Override
            public String getSettingItemString(Context context) {
                return context.getString(R.string.label_select_setting_item_club_6i);
            }

            @Override
            public String getXmlString() {
                return "6I";
            }
        },
        CLUB_7I (0x07) {
            @Override
            public String getString(Context context) {
                return context.getString(R.string.label_select_club_7i);
            }

            @Override
            public String getSettingItemString(Context context) {
                return context.getString(R.string.label_select_setting_item_club_7i);
            }

            @Override
            public String getXmlString() {
                return "7I";
            }
        },
        CLUB_8I (0x08) {
            @Override
            public String getString(Context context) {
                return context.getString(R.string.label_select_club_8i);
            }

            @Override
            public String getSettingItemString(Context context) {
                return context.getString(R.string.label_select_setting_item_club_8i);
            }

            @Override
            public String getXmlString() {
                return "8I";
            }
        },
        CLUB_9I (0x09) {
            @Override
            public String getString(Context context) {
                return context.getString(R.string.label_select_club_9i);
            }

            @Override
            public String getSettingItemString(Context context) {
                return context.getString(R.string.label_select_setting_item_club_9i);
            }

            @Override
            public String getXmlString() {
                return "9I";
            }
        },
        /**
         * 0x0A is 10 in decimal, which is also CLUB_PW's ordinal, so valueOf(10) and ordinalOf(10)
         * both return CLUB_PW.
         */
        CLUB_PW (0x0A) {
            @Override
            public String getString(Context context) {
                return context.getString(R.string.label_select_club_pw);
            }

            @Override
            public String getSettingItemString(Context context) {
                return context.getString(R.string.label_select_setting_item_club_pw);
            }

            @Override
            public String getXmlString() {
                return "PW";
            }
        },
        CLUB_AW (0x0B) {
            @Override
            public String getString(Context context) {
                return context.getString(R.string.label_select_club_aw);
            }

            @Override
            public String getSettingItemString(Context context) {
                return context.getString(R.string.label_select_setting_item_club_aw);
            }

            @Override
            public String getXmlString() {
                return "AW";
            }
        },
        CLUB_SW (0x0C) {
            @Override
            public String getString(Context context) {
                return context.getString(R.string.label_select_club_sw);
            }

            @Override
            public String getSettingItemString(Context context) {
                return context.getString(R.string.label_select_setting_item_club_sw);
            }

            @Override
            public String getXmlString() {
                return "SW";
            }
        }
        /**
         * The semicolon ends the constant list; the field, constructor and methods below are
         * shared by all constants.
         */
        ;

        //region フィールド
        private final int value;
        //endregion

        //region コンストラクタ
        ClubType(int value) {
            // Set once per constant when the enum class initialises; getValue exposes it and
            // valueOf(int) matches against it.
            this.value = value;
        }
        //endregion

        //region 抽象メソッド
        public abstract String getString(Context context);
        /**
         * Because these methods are abstract, each constant's body must implement all three; a new
         * constant missing one does not compile.
         */
        public abstract String getSettingItemString(Context context);
        public abstract String getXmlString();
        //endregion

        //region getter/setter
        public int getValue() {
            return this.value;
        }
        //endregion

        //region ヘルパーメソッド
        public static ClubType valueOf(int value) {
            // Linear scan over values(), which returns a fresh array on every call; valueOf(0x0C)
            // walks all thirteen constants before returning CLUB_SW. This int overload sits beside
            // the generated valueOf(String), which matches constant names such as "CLUB_1W", not
            // tokens such as "1W".
            for (ClubType clubType : ClubType.values()) {
                if (clubType.value == value) {
                    return clubType;
                }
            }
            // Unknown codes throw rather than return null: valueOf(13) or valueOf(-1) raises
            // "Invalid value:13" or "Invalid value:-1", so callers must catch this or keep codes
            // within 0 to 12.
            throw new IllegalArgumentException("Invalid value:" + value);
        }
        /**
         * Looks up by declaration position instead of by code; ordinalOf(3) returns CLUB_3I
         * because it is the fourth constant, and this result follows any reordering of the list
         * while valueOf(int) does not.
         */
        public static ClubType ordinalOf(int ordinal) {
            for (ClubType clubType : ClubType.values()) {
                if (clubType.ordinal() == ordinal) {
                    return clubType;
                }
            }
            // Positions outside 0 to 12 throw, e.g. ordinalOf(13) gives "Invalid ordinal:13".
            throw new IllegalArgumentException("Invalid ordinal:" + ordinal);
        }
        //endregion

    }

    /**
     * 性別
     */
    public enum Gender {
        /**
         * NON holds code 0x00, so Gender.valueOf(0) returns NON rather than failing; codes 0 to 2
         * match the ordinals, as in ClubType.
         */
        NON (0x00)  {
            @Override
            public String getString(Context context) {
                return context.getString(R.string.label_select_gender_non);
            }

            @Override
            public String getXmlString() {
                return "non";
            }
        },
        MALE (0x01) {
            @Override
            public String getString(Context context) {
                return context.getString(R.string.label_select_gender_male);
            }

            @Override
            public String getXmlString() {
                return "male";
            }
        },
        FEMALE (0x02)   {
            @Override
            public String getString(Context context) {
                return context.getString(R.string.label_select_gender_female);
            }

            @Override
            public String getXmlString() {
                return "female";
            }
        };

        //region フィールド
        private final int value;
        //endregion

        //region コンストラクタ
        Gender(int value) {
            this.value = value;
        }
        //endregion

        //region 抽象メソッド
        public abstract String getString(Context context);
        public abstract String getXmlString();
        //endregion

        //region getter/setter
        public int getValue() {
            return this.value;
        }
        //endregion

        //region ヘルパーメソッド
        public static Gender valueOf(int value) {
            // Same scan as ClubType.valueOf(int): valueOf(2) returns FEMALE and any code outside 0
            // to 2 throws IllegalArgumentException.
            for (Gender gender : Gender.values()) {
                if (gender.value == value) {
                    return gender;
                }
            }
            throw new IllegalArgumentException("Invalid value:" + value);
        }
        /**
         * Agrees with valueOf(int) only while the codes 0, 1 and 2 stay in declaration order.
         */
        public static Gender ordinalOf(int ordinal) {
            for (Gender gender : Gender.values()) {
                if (gender.ordinal() == ordinal) {
                    return gender;
                }
            }
            throw new IllegalArgumentException("Invalid ordinal:" + ordinal);
        }
        //endregion

    }

    /**
     * 利き手
     */
    public enum Handedness {
        /**
         * Unlike the other two enums, Handedness has no resource label, only the token from
         * getXmlString; RIGHTY is code 0 and LEFTY code 1.
         */
        RIGHTY (0x00)  {
            @Override
            public String getXmlString() {
                return "righty";
            }

        },
        LEFTY (0x01)   {
            @Override
            public String getXmlString() {
                return "lefty";
            }

        };

        //region フィールド
        private final int value;
        //endregion

        //region コンストラクタ
        Handedness(int value) {
            this.value = value;
        }
        //endregion

        //region 抽象メソッド
        public abstract String getXmlString();
        //endregion

        //region getter/setter
        public int getValue() {
            return this.value;
        }
        //endregion

        //region ヘルパーメソッド
        public static Handedness valueOf(int value) {
            for (Handedness handedness : Handedness.values()) {
                if (handedness.value == value) {
                    return handedness;
                }
            }
            throw new IllegalArgumentException("Invalid value:" + value);
        }
        public static Handedness valueOf(boolean isLeftHandedness) {
            // Maps the flag directly without a scan and cannot throw: true gives LEFTY, false
            // gives RIGHTY, matching valueOf(1) and valueOf(0) respectively.
            return isLeftHandedness ? LEFTY : RIGHTY;
        }

        public static Handedness ordinalOf(int ordinal) {
            for (Handedness handedness : Handedness.values()) {
                if (handedness.ordinal() == ordinal) {
                    return handedness;
                }
            }
            // Only 0 and 1 are valid positions; ordinalOf(2) throws.
            throw new IllegalArgumentException("Invalid ordinal:" + ordinal);
        }
        //endregion
    }

}
