package com.renlevel.health;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131230838;
        public static int rn_edit_text_material = 2131230859;
    }

    public static final class color {
        private color() {}

        public static int colorPrimary = 2131099694;
        public static int colorPrimaryDark = 2131099695;
        public static int iconBackground = 2131099717;
        public static int splashscreen_background = 2131099747;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131951620;
        public static int shortcuts = 2131951625;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 2131361797;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755037;
        public static int expo_runtime_version = 2131755101;
        public static int expo_splash_screen_resize_mode = 2131755102;
        public static int expo_splash_screen_status_bar_translucent = 2131755103;
        public static int shortcut_fasting_toggle_long = 2131755142;
        public static int shortcut_fasting_toggle_short = 2131755143;
        public static int shortcut_water_250_long = 2131755144;
        public static int shortcut_water_250_short = 2131755145;
        public static int shortcut_water_500_long = 2131755146;
        public static int shortcut_water_500_short = 2131755147;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820551;
        public static int ResetEditText = 2131820726;
        public static int Theme_App_SplashScreen = 2131820808;
    }
}
