package com.dorderen.knotifications;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131099710;
        public static int purple_200 = 2131099888;
        public static int purple_500 = 2131099889;
        public static int purple_700 = 2131099890;
        public static int teal_200 = 2131099904;
        public static int teal_700 = 2131099905;
        public static int white = 2131099910;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131231180;
        public static int ic_launcher_foreground = 2131231181;
        public static int knotif_background = 2131231201;
        public static int notification_bg_scaled = 2131231388;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558430;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689474;
        public static int ic_launcher_round = 2131689477;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131886179;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Knotifications = 2131951976;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082690;

        private xml() {
        }
    }
}
