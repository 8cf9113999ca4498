package com.lanlalio.poc;

public final class R {

    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f07006f;
        public static int ic_launcher_foreground = 0x7f070070;
        public static int ic_launcher_monochrome = 0x7f070071;
        public static int ic_stat_wallpaper = 0x7f070072;
        public static int wallpaper_thumbnail = 0x7f070082;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int wallpaper_description = 0x7f0d0031;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int wallpaper = 0x7f100002;
    }
}
