package com.wellarex.game;

/** Resource identifiers. */
public final class R {
    private R() {
        // Resource holder only.
    }

    public static final class color {
        private color() {
            // Resource holder only.
        }

        public static int ic_launcher_background = 2131034187;
        public static int purry_paper = 2131034210;
    }
    public static final class drawable {
        private drawable() {
            // Resource holder only.
        }

        public static int ic_launcher_background = 2131165304;
        public static int ic_launcher_foreground = 2131165305;
        public static int splash = 2131165323;
    }
    public static final class layout {
        private layout() {
            // Resource holder only.
        }

        public static int activity_main = 2131427356;
    }
    public static final class mipmap {
        private mipmap() {
            // Resource holder only.
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }
    public static final class string {
        private string() {
            // Resource holder only.
        }

        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623991;
        public static int package_name = 2131624011;
        public static int title_activity_main = 2131624021;
    }
    public static final class style {
        private style() {
            // Resource holder only.
        }

        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }
    public static final class xml {
        private xml() {
            // Resource holder only.
        }

        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        public static int update_paths = 2131820547;
    }
}
