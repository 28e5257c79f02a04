package jp.rallerel.micssoft.crashdetect;

public final class R {
    private R() {}
    public static final class color { private color() {}
        public static int white = 0x7f050313;
        public static int black = 0x7f050021; 
        public static int danger_red = 0x7f05003b;
        public static int ok_green = 0x7f0502fc;
    }
    public static final class id { private id() {}
        public static int inputPhone = 0x7f0800f0;
        public static int inputDial = 0x7f0800ed;
        public static int inputImpactG = 0x7f0800ee; 
        public static int inputStillnessSec = 0x7f0800f1;
        public static int inputLikeAmount = 0x7f0800ef;
        public static int btnSave = 0x7f080067;
        public static int btnLike = 0x7f080065;
        public static int btnStop = 0x7f08006a;
        public static int btnStart = 0x7f080069;
        public static int btnOk = 0x7f080066;
        public static int txtStatus = 0x7f0801f5;
        public static int btnSettings = 0x7f080068;
        public static int btnTest = 0x7f08006b;
        public static int btnDisclaimer = 0x7f080064;
        public static int txtTimer = 0x7f0801f6;
        public static int msg = 0x7f08012c;
        public static int labelPhone = 0x7f0800fb;
        public static int labelDial = 0x7f0800f8;
        public static int labelImpactG = 0x7f0800f9; 
        public static int labelStillness = 0x7f0800fc;
        public static int labelLikeAmount = 0x7f0800fa;
        public static int title = 0x7f0801e3;
    }
    public static final class layout { private layout() {}
        public static int activity_main = 0x7f0b001d;
        public static int activity_settings = 0x7f0b001e;
        public static int activity_alert = 0x7f0b001c;
    }

    public static final class mipmap { private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string { private string() {}
        public static int app_name = 0x7f0f001e;
        public static int i_am_ok = 0x7f0f004d;
        public static int countdown_prefix = 0x7f0f0043;
        public static int seconds = 0x7f0f00bd;
        public static int disclaimer_button = 0x7f0f0044;
    public static int disclaimer_title = 0x7f0f0046;
        public static int disclaimer_text = 0x7f0f0045;
    public static int alert_title = 0x7f0f001c;
    public static int alert_message = 0x7f0f001b;

        public static int start_service = 0x7f0f00c0;
        public static int stop_service = 0x7f0f00c4;
        public static int status_idle = 0x7f0f00c2;
    public static int status_running = 0x7f0f00c3;
    }

    public static final class style { private style() {}
        public static int Theme_CrashDetectApp = 0x7f100221;
        public static int Theme_CrashDetectApp_FullScreen = 0x7f100222;
    }
}
