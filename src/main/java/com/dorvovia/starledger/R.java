package com.dorvovia.starledger;

public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_background = 2130968582;

        public static int ic_launcher_foreground = 2130968583;

        public static int vibe_add = 2130968597;

        public static int vibe_arrow_down = 2130968598;

        public static int vibe_arrow_up = 2130968599;

        public static int vibe_back = 2130968600;

        public static int vibe_check = 2130968601;

        public static int vibe_chevron_right = 2130968602;

        public static int vibe_close = 2130968603;

        public static int vibe_download = 2130968604;

        public static int vibe_home = 2130968605;

        public static int vibe_image = 2130968606;

        public static int vibe_me = 2130968607;

        public static int vibe_merch = 2130968608;

        public static int vibe_mic = 2130968609;

        public static int vibe_more = 2130968610;

        public static int vibe_more_vert = 2130968611;

        public static int vibe_palette = 2130968612;

        public static int vibe_search = 2130968613;

        public static int vibe_show = 2130968614;

        public static int vibe_sparkle = 2130968615;

        public static int vibe_star = 2130968616;

        public static int vibe_text = 2130968617;

        public static int vibe_trash = 2130968618;

        public static int vibe_tune = 2130968619;

        public static int vibe_upload = 2130968620;

        public static int vibe_warning = 2130968621;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131296257;
    }

    public static final class style {

        private style() {}

        public static int Theme_StarLedger = 2131361802;
    }

    public static final class xml {

        private xml() {}

        public static int network_security_config = 2131492864;
    }
}
