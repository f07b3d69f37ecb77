package com.nostra13.universalimageloader;

public final class R {
    public static final class anim {
        public static final int reg_anim_in = 0x7f040000;
        public static final int reg_anim_out = 0x7f040001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int button = 0x7f020000;
        public static final int button2 = 0x7f020001;
        public static final int button_s = 0x7f020002;
        public static final int comments = 0x7f020003;
        public static final int comments2 = 0x7f020004;
        public static final int comments_s = 0x7f020005;
        public static final int fon_menu_lay = 0x7f020006;
        public static final int head = 0x7f020007;
        public static final int ic_action_search = 0x7f020008;
        public static final int ic_action_search2 = 0x7f020009;
        public static final int ic_action_search_s = 0x7f02000a;
        public static final int ic_launcher = 0x7f02000b;
        public static final int icon = 0x7f02000c;
        public static final int kot = 0x7f02000d;
        public static final int like = 0x7f02000e;
        public static final int like2 = 0x7f02000f;
        public static final int like_s = 0x7f020010;
        public static final int makaka = 0x7f020011;
        public static final int orel = 0x7f020012;
        public static final int panda = 0x7f020013;
        public static final int pes = 0x7f020014;
        public static final int set_s = 0x7f020015;
        public static final int sett_no = 0x7f020016;
        public static final int sett_ok = 0x7f020017;
        public static final int settings = 0x7f020018;
        public static final int settings2 = 0x7f020019;
        public static final int settings_s = 0x7f02001a;
        public static final int share = 0x7f02001b;
        public static final int share2 = 0x7f02001c;
        public static final int share_s = 0x7f02001d;
        public static final int start_fon = 0x7f02001e;
        public static final int test_ic = 0x7f02001f;
        public static final int vk_share = 0x7f020020;
        public static final int vk_share2 = 0x7f020021;
        public static final int vk_share_s = 0x7f020022;
    }
    public static final class id {
        public static final int MDKstar = 0x7f070019;
        public static final int ORLYstar = 0x7f07001b;
        public static final int Splash = 0x7f070001;
        public static final int imageView1 = 0x7f070003;
        public static final int item_iv = 0x7f070000;
        public static final int main_comments = 0x7f07000d;
        public static final int main_image_view_1 = 0x7f070008;
        public static final int main_lay_bottom = 0x7f070006;
        public static final int main_lay_top = 0x7f070007;
        public static final int main_like = 0x7f07000e;
        public static final int main_likes_tv = 0x7f070009;
        public static final int main_num_comm = 0x7f070012;
        public static final int main_search = 0x7f07000b;
        public static final int main_settings = 0x7f07000a;
        public static final int main_share = 0x7f07000f;
        public static final int main_vk_share = 0x7f070010;
        public static final int num_comm_lay = 0x7f070011;
        public static final int pager = 0x7f070005;
        public static final int pre_button = 0x7f070014;
        public static final int pre_iv = 0x7f070013;
        public static final int progressBar1M = 0x7f07000c;
        public static final int set_Clear = 0x7f07001e;
        public static final int set_Logout = 0x7f07001c;
        public static final int set_MDK = 0x7f070018;
        public static final int set_Orly = 0x7f07001a;
        public static final int stat = 0x7f070002;
        public static final int textView0 = 0x7f070017;
        public static final int textView1 = 0x7f070015;
        public static final int textView2 = 0x7f070016;
        public static final int textView3 = 0x7f07001d;
        public static final int textView4 = 0x7f07001f;
        public static final int webView1 = 0x7f070004;
    }
    public static final class layout {
        public static final int item_image = 0x7f030000;
        public static final int login_lay = 0x7f030001;
        public static final int main = 0x7f030002;
        public static final int main_lay = 0x7f030003;
        public static final int pre_login_lay = 0x7f030004;
        public static final int settings_lay = 0x7f030005;
    }
    public static final class string {
        public static final int app_name = 0x7f050001;
        public static final int hello = 0x7f050000;
    }
    public static final class style {
        public static final int AppTheme = 0x7f060000;
    }
}
