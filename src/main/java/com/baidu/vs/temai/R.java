package com.baidu.vs.temai;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int bg=0x7f020001;
        public static final int ic_action_next_item=0x7f020002;
        public static final int ic_action_previous_item=0x7f020003;
        public static final int ic_action_remove=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int logo=0x7f020006;
        public static final int screen=0x7f020007;
        public static final int tmscreen=0x7f020008;
    }
    public static final class id {
        public static final int backBtn=0x7f060000;
        public static final int tv=0x7f060001;
        public static final int tm_browser=0x7f060002;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int tm_browser=0x7f030001;
    }
    public static final class string {
        public static final int activity_name=0x7f050002;
        public static final int app_name=0x7f050000;
        public static final int launcher_name=0x7f050001;
        public static final int user_id=0x7f050003;
        public static final int device_type=0x7f050004;
        public static final int version=0x7f050005;
        public static final int trade_id=0x7f050006;
        public static final int v=0x7f050007;
        public static final int user_push_switch=0x7f050008;
        public static final int user_image_switch=0x7f050009;
        public static final int app_version=0x7f05000a;
        public static final int app_version_detail=0x7f05000b;
    }
    public static final class xml {
        public static final int config=0x7f040000;
        public static final int defautvalue=0x7f040001;
    }
}
