package app.norvibex.widget;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f0b003c;
        public static final int activity_vertical_margin=0x7f0b003d;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02007c;
        public static final int wheel_bg=0x7f0200ae;
        public static final int wheel_val=0x7f0200b0;
    }
    public static final class layout {
        public static final int activity_main=0x7f03001f;
    }
    public static final class menu {
        public static final int menu_main=0x7f0f0002;
    }
    public static final class string {
        public static final int action_settings=0x7f07001d;
        public static final int app_name=0x7f070020;
        public static final int hello_world=0x7f07007e;
    }
}
