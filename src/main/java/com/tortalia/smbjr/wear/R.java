package com.tortalia.smbjr.wear;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f02000b;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        private string() {}
    }

    public static final class style {
        public static int SmbGameTheme = 0x7f0a0000;
        public static int SmbLauncherTheme = 0x7f0a0001;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080002;
        public static int ic_launcher_foreground = 0x7f080001;
        private mipmap() {}
    }
}
