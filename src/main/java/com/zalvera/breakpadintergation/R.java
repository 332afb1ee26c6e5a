package com.zalvera.breakpadintergation;

public final class R {
    public static final class string {
        public static final int app_name=2131034152;
        public static final int button_send=2131034157;
        public static final int hello_world=2131034153;
        public static final int menu_settings=2131034154;
        public static final int promt_message=2131034156;
        public static final int promt_title=2131034155;
        public static final int sending_crash_report=2131034158;
    }
}
