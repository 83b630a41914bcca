package androidx.viewpager;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int alpha = 2130968618;
        public static final int font = 2130968804;
        public static final int fontProviderAuthority = 2130968806;
        public static final int fontProviderCerts = 2130968807;
        public static final int fontProviderFetchStrategy = 2130968808;
        public static final int fontProviderFetchTimeout = 2130968809;
        public static final int fontProviderPackage = 2130968810;
        public static final int fontProviderQuery = 2130968811;
        public static final int fontStyle = 2130968812;
        public static final int fontVariationSettings = 2130968813;
        public static final int fontWeight = 2130968814;
        public static final int ttcIndex = 2130969070;

        private attr() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099777;
        public static final int notification_icon_bg_color = 2131099778;
        public static final int ripple_material_light = 2131099789;
        public static final int secondary_text_default_material_light = 2131099791;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165267;
        public static final int compat_button_inset_vertical_material = 2131165268;
        public static final int compat_button_padding_horizontal_material = 2131165269;
        public static final int compat_button_padding_vertical_material = 2131165270;
        public static final int compat_control_corner_material = 2131165271;
        public static final int compat_notification_large_icon_max_height = 2131165272;
        public static final int compat_notification_large_icon_max_width = 2131165273;
        public static final int notification_action_icon_size = 2131165384;
        public static final int notification_action_text_size = 2131165385;
        public static final int notification_big_circle_margin = 2131165386;
        public static final int notification_content_margin_start = 2131165387;
        public static final int notification_large_icon_height = 2131165388;
        public static final int notification_large_icon_width = 2131165389;
        public static final int notification_main_column_padding_top = 2131165390;
        public static final int notification_media_narrow_margin = 2131165391;
        public static final int notification_right_icon_size = 2131165392;
        public static final int notification_right_side_padding_top = 2131165393;
        public static final int notification_small_icon_background_padding = 2131165394;
        public static final int notification_small_icon_size_as_large = 2131165395;
        public static final int notification_subtext_size = 2131165396;
        public static final int notification_top_pad = 2131165397;
        public static final int notification_top_pad_large_text = 2131165398;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231357;
        public static final int notification_bg = 2131231358;
        public static final int notification_bg_low = 2131231359;
        public static final int notification_bg_low_normal = 2131231360;
        public static final int notification_bg_low_pressed = 2131231361;
        public static final int notification_bg_normal = 2131231362;
        public static final int notification_bg_normal_pressed = 2131231363;
        public static final int notification_icon_background = 2131231364;
        public static final int notification_template_icon_bg = 2131231365;
        public static final int notification_template_icon_low_bg = 2131231366;
        public static final int notification_tile_bg = 2131231367;
        public static final int notify_panel_notification_icon_bg = 2131231368;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131296313;
        public static final int action_divider = 2131296315;
        public static final int action_image = 2131296316;
        public static final int action_text = 2131296322;
        public static final int actions = 2131296325;
        public static final int async = 2131296339;
        public static final int blocking = 2131296347;
        public static final int chronometer = 2131296411;
        public static final int forever = 2131296470;
        public static final int icon = 2131296493;
        public static final int icon_group = 2131296500;
        public static final int info = 2131296558;
        public static final int italic = 2131296560;
        public static final int line1 = 2131296573;
        public static final int line3 = 2131296574;
        public static final int normal = 2131296608;
        public static final int notification_background = 2131296610;
        public static final int notification_main_column = 2131296611;
        public static final int notification_main_column_container = 2131296612;
        public static final int right_icon = 2131296663;
        public static final int right_side = 2131296664;
        public static final int tag_transition_group = 2131296751;
        public static final int tag_unhandled_key_event_manager = 2131296752;
        public static final int tag_unhandled_key_listeners = 2131296753;
        public static final int text = 2131296754;
        public static final int text2 = 2131296755;
        public static final int time = 2131296827;
        public static final int title = 2131296828;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361807;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131492992;
        public static final int notification_action_tombstone = 2131492993;
        public static final int notification_template_custom_big = 2131492994;
        public static final int notification_template_icon_group = 2131492995;
        public static final int notification_template_part_chronometer = 2131492996;
        public static final int notification_template_part_time = 2131492997;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131755753;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131820832;
        public static final int TextAppearance_Compat_Notification_Info = 2131820833;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820834;
        public static final int TextAppearance_Compat_Notification_Time = 2131820835;
        public static final int TextAppearance_Compat_Notification_Title = 2131820836;
        public static final int Widget_Compat_NotificationActionContainer = 2131821005;
        public static final int Widget_Compat_NotificationActionText = 2131821006;

        private style() {
        }
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 2;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFetchStrategy = 2;
        public static int FontFamily_fontProviderFetchTimeout = 3;
        public static int FontFamily_fontProviderPackage = 4;
        public static int FontFamily_fontProviderQuery = 5;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static final int[] ColorStateListItem = {16843173, 16843551, 2130968618};
        public static final int[] FontFamily = {2130968806, 2130968807, 2130968808, 2130968809, 2130968810, 2130968811};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968804, 2130968812, 2130968813, 2130968814, 2130969070};
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] GradientColorItem = {16843173, 16844052};

        private styleable() {
        }
    }
}
