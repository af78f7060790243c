package com.torrerex.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_back = 0x7f070088;
        public static int ic_launcher_background = 0x7f07008c;
        public static int ic_launcher_foreground = 0x7f07008d;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0002;
        public static int ic_launcher_foreground = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int white = 0x7f05030b;
        public static int purple_200 = 0x7f0502f8;
        public static int purple_500 = 0x7f0502f9;
        public static int purple_700 = 0x7f0502fa;
        public static int teal_200 = 0x7f050307;
        public static int teal_700 = 0x7f050308;
        public static int ic_launcher_background = 0x7f050062;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        private string() {}
    }

    public static final class id {
        public static int btnOpenBrowser = 0x7f080069;
        public static int txtTitle = 0x7f0801e1;
        public static int btnBack = 0x7f080067;
        public static int btnBackIcon = 0x7f080068;
        public static int progressBar = 0x7f080167;
        public static int topBar = 0x7f0801d6;
        public static int webview = 0x7f0801f0;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int file_paths = 0x7f120002;
        private xml() {}
    }
}
