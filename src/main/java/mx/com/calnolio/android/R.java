package mx.com.calnolio.android;

/**
 * Android resource ids.
 */
public final class R {
    private R() {}

    public static final class id {
        public static int drawerLayout = 0x7f0800b5;
        public static int webView = 0x7f08021d;
        public static int txtLog = 0x7f08020b;
        public static int topBar = 0x7f0801fc;
        public static int configPanel = 0x7f080088;
        public static int spinnerMode = 0x7f0801be;
        public static int btnConfig = 0x7f080069;
        public static int btnTestPrint = 0x7f08006c;
        public static int btnTestTcp = 0x7f08006d;
        public static int btnSaveConfig = 0x7f08006b;
        public static int btnLoadConfig = 0x7f08006a;
        public static int logScrollView = 0x7f080109;
        public static int checkDrawer = 0x7f08007c;
        public static int inputIp = 0x7f0800f7;
        public static int inputPort = 0x7f0800f8;
        public static int spinnerPaper = 0x7f0801bf;
        public static int checkCut = 0x7f08007b;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class drawable {
        public static int calnolio_naranja = 0x7f070082;
        public static int ic_launcher_background = 0x7f070094;
        public static int ic_launcher_foreground = 0x7f070095;
        public static int splash_background = 0x7f070123;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {}
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int calnolio_primary = 0x7f050031;
        public static int calnolio_on_primary = 0x7f050030;
        public static int calnolio_secondary = 0x7f050033;
        public static int calnolio_primary_dark = 0x7f050032;
        public static int white = 0x7f0503c4;

        private color() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;

        private xml() {}
    }

    public static final class style {
        public static int Theme_CalnoLioAndroid_Splash = 0x7f1002a9;
        public static int Base_Theme_CalnoLioAndroid = 0x7f100058;
        public static int Theme_CalnoLioAndroid = 0x7f1002a8;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }
}
