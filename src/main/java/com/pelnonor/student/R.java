package com.pelnonor.student;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int white = 0x7f05030d;
        public static int page = 0x7f0502f5;
        public static int line = 0x7f050062;
        public static int brand = 0x7f050021;
        public static int brand_dark = 0x7f050022;
        public static int warn = 0x7f05030c;
        public static int ok = 0x7f0502f4;
        public static int danger = 0x7f050031;
        public static int muted = 0x7f0502f1;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
        public static int login_title = 0x7f0e0038;
        public static int login_hint = 0x7f0e0037;
    }

    public static final class style {
        private style() {}
        public static int Theme_Pelnonor = 0x7f0f0225;
        public static int Text_Title = 0x7f0f0196;
        public static int Text_Body = 0x7f0f0194;
        public static int Text_Hint = 0x7f0f0195;
        public static int Btn_Primary = 0x7f0f011f;
    }

    public static final class layout {
        private layout() {}
        public static int activity_login = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int activity_practice = 0x7f0b001f;
        public static int activity_call = 0x7f0b001c;
    }

    public static final class id {
        private id() {}
        public static int etPhone = 0x7f0800bf;
        public static int etServer = 0x7f0800c0;
        public static int btnBind = 0x7f080063;
        public static int tvError = 0x7f0801f5;
        public static int tvHello = 0x7f0801f6;
        public static int tvIdentity = 0x7f0801f8;
        public static int tvPlanTitle = 0x7f0801fb;
        public static int tvPlanDesc = 0x7f0801f9;
        public static int tvPlanNote = 0x7f0801fa;
        public static int btnStartPractice = 0x7f08006a;
        public static int btnCall = 0x7f080064;
        public static int webCall = 0x7f080212;
        public static int btnClose = 0x7f080065;
        public static int tvStreakDays = 0x7f0801fe;
        public static int tvTeam = 0x7f080200;
        public static int tvBand = 0x7f0801f2;
        public static int swMirror = 0x7f0801c0;
        public static int swFakeHr = 0x7f0801be;
        public static int swLargeFont = 0x7f0801bf;
        public static int btnLogout = 0x7f080067;
        public static int preview = 0x7f080173;
        public static int videoStd = 0x7f080209;
        public static int tvSwapLabel = 0x7f0801ff;
        public static int camBox = 0x7f08006e;
        public static int videoBox = 0x7f080208;
        public static int tvBanner = 0x7f0801f3;
        public static int tvCamHint = 0x7f0801f4;
        public static int tvStatus = 0x7f0801fc;
        public static int tvHr = 0x7f0801f7;
        public static int btnMirror = 0x7f080068;
        public static int btnEnd = 0x7f080066;
        public static int btnPlay = 0x7f080069;
        public static int btnBack5 = 0x7f080062;
        public static int tvTitle = 0x7f080201;
        public static int tvStep = 0x7f0801fd;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f070090;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f110000;
    }
}
