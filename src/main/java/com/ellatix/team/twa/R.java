package com.ellatix.team.twa;

public final class R {
    public static final class color {
        public static int ic_launcher_background = 2131099705;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230818;
        public static int ic_launcher_foreground = 2131230819;
        public static int splash = 2131230835;
        public static int ic_stat_notify = 2131230820;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        private mipmap() {}
    }

    public static final class string {
        public static int title_activity_main = 2131623997;
        public static int package_name = 2131623992;
        public static int custom_url_scheme = 2131623979;
        public static int app_name = 2131623964;
        public static int service_title = 2131623995;
        public static int service_text = 2131623994;
        public static int channel_service = 2131623977;
        public static int channel_messages = 2131623976;
        public static int channel_calls = 2131623975;
        public static int call_ongoing_title = 2131623973;
        public static int call_ongoing_text = 2131623972;
        public static int channel_call_ongoing = 2131623974;
        private string() {}
    }

    public static final class style {
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme = 2131689477;
        private style() {}
    }
    
    private R() {}

    public static final class xml {
        public static int file_paths = 2131820545;
        public static int config = 2131820544;
        private xml() {}
    }
}
