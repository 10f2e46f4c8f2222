package co.galsavia.hybrgames;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;

        private color() {
        }
    }

    public static final class dimen {
        public static int fab_margin = 2131099792;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_stat_ic_notification = 2131165357;
        public static int letters = 2131165359;
        public static int logo = 2131165360;
        public static int splash = 2131165433;

        private drawable() {
        }
    }

    public static final class font {
        public static int hybr_bold = 2131230720;
        public static int hybr_light = 2131230721;
        public static int hybr_reg = 2131230722;

        private font() {
        }
    }

    public static final class id {
        public static int action_settings = 2131296324;
        public static int imageView = 2131296490;
        public static int imageView2 = 2131296491;
        public static int qr_code_result = 2131296629;
        public static int scan_surface = 2131296645;
        public static int splash_screen = 2131296682;
        public static int textView = 2131296725;
        public static int webview = 2131296769;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_game = 2131492892;
        public static int activity_main = 2131492893;
        public static int content_game = 2131492894;
        public static int content_main = 2131492895;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_main = 2131623936;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_settings = 2131886107;
        public static int announcement_notifications_channel_name = 2131886109;
        public static int app_name = 2131886110;
        public static int default_web_client_id = 2131886147;
        public static int gcm_defaultSenderId = 2131886154;
        public static int google_api_key = 2131886155;
        public static int google_app_id = 2131886156;
        public static int google_crash_reporting_api_key = 2131886157;
        public static int google_storage_bucket = 2131886158;
        public static int language_code = 2131886162;
        public static int project_id = 2131886268;
        public static int title_activity_game = 2131886276;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951627;
        public static int AppTheme_AppBarOverlay = 2131951628;
        public static int AppTheme_NoActionBar = 2131951629;
        public static int AppTheme_PopupOverlay = 2131951630;

        private style() {
        }
    }
}
