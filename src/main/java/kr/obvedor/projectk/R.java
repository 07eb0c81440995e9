package kr.obvedor.projectk;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050038;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;
        public static int project_k_icon = 0x7f070070;
        public static int self_study_art = 0x7f070071;
        public static int self_study_foreground = 0x7f070072;
        public static int self_study_legacy = 0x7f070073;
        public static int splash = 0x7f070074;
        public static int widget_background = 0x7f070078;
        public static int widget_button = 0x7f070079;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_action = 0x7f0800c3;
        public static int widget_brand_row = 0x7f0800c4;
        public static int widget_detail = 0x7f0800c5;
        public static int widget_heading = 0x7f0800c6;
        public static int widget_updated = 0x7f0800c7;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int learning_widget = 0x7f0b0021;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int custom_url_scheme = 0x7f0d0024;
        public static int package_name = 0x7f0d0026;
        public static int title_activity_main = 0x7f0d0029;
        public static int widget_action_accessibility = 0x7f0d002a;
        public static int widget_brand = 0x7f0d002b;
        public static int widget_description = 0x7f0d002c;
        public static int widget_empty_detail = 0x7f0d002d;
        public static int widget_empty_heading = 0x7f0d002e;
        public static int widget_empty_status = 0x7f0d002f;
        public static int widget_open = 0x7f0d0030;
        public static int widget_saved_at = 0x7f0d0031;
        public static int widget_saved_date = 0x7f0d0032;
        public static int widget_summary_label = 0x7f0d0033;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 0x7f100000;
        public static int file_paths = 0x7f100001;
        public static int learning_widget_info = 0x7f100002;

        private xml() {
        }
    }
}
