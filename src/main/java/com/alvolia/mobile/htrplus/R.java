package com.alvolia.mobile.htrplus;

public final class R {

    public static final class attr {
        public static final int adSize = 2130771968;
        public static final int adSizes = 2130771969;
        public static final int adUnitId = 2130771970;
    }

    public static final class drawable {
        public static final int app_icon = 2130837504;
        public static final int wasabi_background_transparent = 2130837505;
        public static final int wasabi_close_button = 2130837506;
        public static final int wasabi_popup_container = 2130837507;
        public static final int wasabi_popup_rating_background = 2130837508;
        public static final int wasabi_round_logo = 2130837509;
        public static final int wasabi_round_logo_pressed = 2130837510;
        public static final int wasabi_thumbs_background = 2130837511;
        public static final int wasabi_thumbs_down = 2130837512;
        public static final int wasabi_thumbs_down_black = 2130837513;
        public static final int wasabi_thumbs_down_black_pressed = 2130837514;
        public static final int wasabi_thumbs_down_push = 2130837515;
        public static final int wasabi_thumbs_up = 2130837516;
        public static final int wasabi_thumbs_up_black = 2130837517;
        public static final int wasabi_thumbs_up_black_pressed = 2130837518;
        public static final int wasabi_thumbs_up_push = 2130837519;
        public static final int wasabi_upper_logo = 2130837520;
    }

    public static final class integer {
        public static final int google_play_services_version = 2130903040;
    }

    public static final class string {
        public static final int app_name = 2130968584;
        public static final int common_google_play_services_unknown_issue = 2130968576;
        public static final int s1 = 2130968577;
        public static final int s2 = 2130968578;
        public static final int s3 = 2130968579;
        public static final int s4 = 2130968580;
        public static final int s5 = 2130968581;
        public static final int s6 = 2130968582;
        public static final int s7 = 2130968583;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131034112;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
    }
}
