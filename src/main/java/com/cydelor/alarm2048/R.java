package com.cydelor.alarm2048;

/** Resource references. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_stage_bg = 0x7f040034;
    }

    public static final class drawable {
        private drawable() {}

        public static int extra_ic_tile = 0x7f06005e;
        public static int ic_fg_s1 = 0x7f060065;
        public static int ic_fg_s2 = 0x7f060066;
        public static int ic_fg_s3 = 0x7f060067;
        public static int ic_fg_s4 = 0x7f060068;
        public static int stage_face_1 = 0x7f060076;
        public static int stage_face_2 = 0x7f060077;
        public static int stage_face_3 = 0x7f060078;
        public static int stage_face_4 = 0x7f060079;
    }

    public static final class id {
        private id() {}

        public static int extra_face = 0x7f070055;
        public static int extra_root = 0x7f070056;
        public static int extra_time = 0x7f070057;
    }

    public static final class layout {
        private layout() {}

        public static int extra_widget = 0x7f0a001d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher_round_s1 = 0x7f0b0000;
        public static int ic_launcher_round_s2 = 0x7f0b0001;
        public static int ic_launcher_round_s3 = 0x7f0b0002;
        public static int ic_launcher_round_s4 = 0x7f0b0003;
        public static int ic_launcher_s1 = 0x7f0b0004;
        public static int ic_launcher_s2 = 0x7f0b0005;
        public static int ic_launcher_s3 = 0x7f0b0006;
        public static int ic_launcher_s4 = 0x7f0b0007;
    }

    public static final class raw {
        private raw() {}

        public static int adhd_air_horn = 0x7f0c0000;
        public static int adhd_crash_alarm = 0x7f0c0001;
        public static int adhd_industrial_buzzer = 0x7f0c0002;
        public static int adhd_train_horn = 0x7f0c0003;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d001c;
        public static int extra_sc_board = 0x7f0d0024;
        public static int extra_sc_new = 0x7f0d0025;
        public static int extra_sc_quick = 0x7f0d0026;
        public static int extra_tile_label = 0x7f0d0027;
        public static int extra_widget_desc = 0x7f0d0028;
    }

    public static final class xml {
        private xml() {}

        public static int extra_widget_info = 0x7f100000;
    }
}
