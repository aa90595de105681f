package com.evvonor.fotaagent;

public final class R {

    public static final class xml {
        public static final int device_admin = 2131230720;
        public static final int provider_paths = 2131230721;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131165184;
        public static final int AppTheme = 2131165185;
    }

    public static final class string {
        public static final int action_settings = 2131099648;
        public static final int app_name = 2131099649;
        public static final int app_subtitle = 2131099650;
        public static final int app_version = 2131099651;
        public static final int path = 2131099652;
        public static final int title_activity_change_csc = 2131099653;
        public static final int title_activity_change_debug = 2131099654;
        public static final int title_activity_make_ud = 2131099655;
    }

    public static final class menu {
        public static final int change_csc = 2131034112;
        public static final int change_debug = 2131034113;
        public static final int main = 2131034114;
        public static final int make_ud = 2131034115;
    }

    public static final class layout {
        public static final int change_debug = 2130968576;
        public static final int csc_list = 2130968577;
        public static final int editpath = 2130968578;
        public static final int main = 2130968579;
    }

    public static final class id {
        public static final int action_settings = 2130903040;
        public static final int cancel = 2130903041;
        public static final int cscList = 2130903042;
        public static final int currentSalesCode = 2130903043;
        public static final int imageView1 = 2130903044;
        public static final int imgMainLogo = 2130903045;
        public static final int insertPath = 2130903046;
        public static final int install = 2130903047;
        public static final int textView1 = 2130903048;
        public static final int textView2 = 2130903049;
        public static final int textViewTitle = 2130903050;
        public static final int textViewVersion = 2130903051;
    }

    public static final class drawable {
        public static final int fdm_logo = 2130837504;
        public static final int fdmsigniture = 2130837505;
        public static final int splash_bg = 2130837506;
        public static final int splash_bg_vertical = 2130837507;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2130771968;
        public static final int activity_vertical_margin = 2130771969;
    }
}
