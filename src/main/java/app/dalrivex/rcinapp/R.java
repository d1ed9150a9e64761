package app.dalrivex.rcinapp;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f0b003c;
        public static final int activity_vertical_margin=0x7f0b003d;
    }
    public static final class id {
        public static final int action_settings=0x7f0c00cd;
        public static final int btn_consumable_real=0x7f0c0076;
        public static final int btn_consumable_test=0x7f0c0073;
        public static final int btn_non_consumable_real=0x7f0c0075;
        public static final int btn_subscription_real=0x7f0c0077;
        public static final int llRealProduct=0x7f0c0074;
        public static final int llTestProduct=0x7f0c0072;
        public static final int progressBar=0x7f0c008b;
        public static final int tvHeaderView=0x7f0c0071;
    }
    public static final class layout {
        public static final int activity_asin_app_v3_actvity=0x7f03001a;
        public static final int activity_inapppurchase=0x7f03001d;
    }
    public static final class menu {
        public static final int menu_asin_app_v3_actvity=0x7f0f0001;
        public static final int menu_main=0x7f0f0002;
    }
    public static final class string {
        public static final int action_settings=0x7f07001d;
        public static final int app_name=0x7f070020;
        public static final int error_msg_base64key=0x7f07006b;
        public static final int error_msg_in_purchase=0x7f07006c;
        public static final int error_msg_not_support_inapp=0x7f07006d;
        public static final int error_msg_not_support_subs=0x7f07006e;
        public static final int error_msg_package_name=0x7f07006f;
        public static final int hello_world=0x7f07007e;
        public static final int title_activity_asin_app_v3_actvity=0x7f0700d0;
        public static final int title_activity_main=0x7f0700d1;
        public static final int tv_consumable=0x7f0700db;
        public static final int tv_header_real_product_text=0x7f0700dc;
        public static final int tv_header_test_product_text=0x7f0700dd;
        public static final int tv_header_text=0x7f0700de;
        public static final int tv_non_consumable=0x7f0700df;
        public static final int tv_subscription=0x7f0700e0;
    }
    public static final class style {
        public static final int AppTheme=0x7f0e0005;
        public static final int Theme_Transparent=0x7f0e00ed;
    }
}
