package com.renlalia.xiaoke;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_stat = 0x7F040000;
        public static int login_bg = 0x7F040002;
        public static int launch_bg = 0x7F040001;
    }
    public static final class color {
        private color() {}
        public static int bg = 0x7F020000;
        public static int gold = 0x7F020001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7F090000;
    }
    public static final class style {
        private style() {}
        public static int Theme_Xiaoke = 0x7F0A0005;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7F080000;
    }
}
