package com.evmetor.sdk;

public final class R {
    private R() {}
    public static final class color {
        public static final int create_account_botton_text=0x7f060034;
        public static final int dialog_title=0x7f060036;
        public static final int login_screen_background=0x7f060050;
        public static final int title_bar_background=0x7f060083;
        public static final int title_bar_background_clicked=0x7f060084;
        private color() {}
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070056;
        public static final int activity_vertical_margin=0x7f070057;
        public static final int button_height=0x7f070082;
        public static final int button_margin=0x7f070083;
        public static final int button_width=0x7f070084;
        public static final int create_account_button_text=0x7f070092;
        public static final int create_account_text_size=0x7f070093;
        public static final int dialog_height=0x7f070095;
        public static final int dialog_height_small=0x7f070096;
        public static final int dialog_logo_margin=0x7f070097;
        public static final int dialog_width=0x7f070098;
        public static final int medium_padding=0x7f0700b4;
        public static final int phone_button_width=0x7f0700c6;
        public static final int sign_in_button_text=0x7f0700dd;
        public static final int sign_up_card_width=0x7f0700de;
        public static final int space_between_buttons=0x7f0700df;
        public static final int space_between_logo_and_buttons=0x7f0700e0;
        public static final int text_size_small=0x7f0700ef;
        private dimen() {}
    }
    public static final class drawable {
        public static final int ab_cancel=0x7f080000;
        public static final int ic_evmetor=0x7f08009f;
        public static final int title_bar_button_selector=0x7f0800d3;
        private drawable() {}
    }
    public static final class id {
        public static final int action_settings=0x7f09003c;
        public static final int dialogWebView=0x7f0900e0;
        public static final int dismissButton=0x7f0900e9;
        private id() {}
    }
    public static final class layout {
        public static final int activity_sign_in=0x7f0c0021;
        public static final int test_layout=0x7f0c0091;
        private layout() {}
    }
    public static final class menu {
        public static final int sign_in=0x7f0d0005;
        private menu() {}
    }
    public static final class string {
        public static final int action_settings=0x7f100028;
        public static final int app_name=0x7f100042;
        public static final int cancel=0x7f100091;
        public static final int signin_button_text=0x7f1001ca;
        public static final int signin_dialog_title=0x7f1001cb;
        public static final int title_activity_sign_in=0x7f1001e7;
        public static final int version_name=0x7f100205;
        private string() {}
    }
    public static final class style {
        public static final int EvmetorSDKTheme=0x7f1100a9;
        private style() {}
    }
}
