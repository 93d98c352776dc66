package com.ralvetix.app;

public final class R {
    private R() {}

    public static final class bool {
        public static int mesh_vpn_supported = 0x7f030003;
        private bool() {}
    }

    public static final class color {
        public static int bitcoin_orange = 0x7f050020;
        public static int black = 0x7f050021;
        public static int surface_dark = 0x7f050054;
        public static int surface_card = 0x7f050053;
        public static int splash_background = 0x7f050052;
        public static int white = 0x7f05005f;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070070;
        public static int ic_launcher_foreground = 0x7f070071;
        public static int ic_logo = 0x7f070072;
        public static int ic_logo_wide = 0x7f070073;
        public static int ic_nav_back = 0x7f070074;
        public static int ic_nav_close = 0x7f070075;
        public static int ic_nav_forward = 0x7f070076;
        public static int ic_nav_newtab = 0x7f070077;
        public static int ic_nav_refresh = 0x7f070078;
        public static int ic_splash_logo = 0x7f070079;
        public static int bg_synthwave = 0x7f07005f;
        public static int bg_login_1 = 0x7f070059;
        public static int bg_login_5 = 0x7f07005d;
        public static int bg_login_6 = 0x7f07005e;
        public static int bg_login_2 = 0x7f07005a;
        public static int bg_login_4 = 0x7f07005c;
        public static int bg_login_3 = 0x7f07005b;
        private drawable() {}
    }

    public static final class font {
        public static int montserrat_bold = 0x7f080000;
        public static int montserrat_extrabold = 0x7f080001;
        public static int montserrat_medium = 0x7f080002;
        public static int montserrat_semibold = 0x7f080003;
        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class raw {
        public static int bump_hyprgate_hover = 0x7f0e0000;
        public static int bump_hyprgate_intro = 0x7f0e0001;
        private raw() {}
    }

    public static final class style {
        public static int Theme_Archipelago = 0x7f100113;
        public static int Theme_Archipelago_Splash = 0x7f100114;
        private style() {}
    }

    public static final class xml {
        public static int bump_apdu_service = 0x7f120000;
        public static int file_paths = 0x7f120001;
        public static int network_security_config = 0x7f120002;
        private xml() {}
    }

    public static final class string {
        public static int add_server_qr = 0x7f0f001b;
        public static int app_name = 0x7f0f001d;
        public static int back = 0x7f0f001e;
        public static int bump_title = 0x7f0f001f;
        public static int camera_permission_needed = 0x7f0f0027;
        public static int cancel = 0x7f0f0028;
        public static int close = 0x7f0f0029;
        public static int connect = 0x7f0f002c;
        public static int connect_landing_hint = 0x7f0f002d;
        public static int connect_to_node = 0x7f0f002e;
        public static int connecting = 0x7f0f002f;
        public static int connection_failed = 0x7f0f0030;
        public static int connection_timeout = 0x7f0f0031;
        public static int disconnect = 0x7f0f0034;
        public static int edit_server = 0x7f0f0036;
        public static int edit_server_title = 0x7f0f0037;
        public static int enter_manually = 0x7f0f0038;
        public static int forward = 0x7f0f0039;
        public static int gesture_hint_body = 0x7f0f003a;
        public static int gesture_hint_got_it = 0x7f0f003b;
        public static int gesture_hint_title = 0x7f0f003c;
        public static int get_started = 0x7f0f003d;
        public static int grant_camera_access = 0x7f0f003e;
        public static int invalid_pairing_qr = 0x7f0f0041;
        public static int mesh_party = 0x7f0f007a;
        public static int no_qr_in_image = 0x7f0f007c;
        public static int no_saved_servers = 0x7f0f007d;
        public static int open_in_browser = 0x7f0f0081;
        public static int pick_node_add = 0x7f0f0082;
        public static int pick_node_hint = 0x7f0f0083;
        public static int pick_node_title = 0x7f0f0084;
        public static int port_label = 0x7f0f0085;
        public static int refresh = 0x7f0f0088;
        public static int remote_input = 0x7f0f0089;
        public static int remote_input_hint = 0x7f0f008a;
        public static int remove_server = 0x7f0f008b;
        public static int retry = 0x7f0f008c;
        public static int save_changes = 0x7f0f008d;
        public static int saved_servers = 0x7f0f008e;
        public static int scan_node_qr = 0x7f0f008f;
        public static int scan_qr_hint = 0x7f0f0090;
        public static int scan_to_send = 0x7f0f0091;
        public static int scan_wallet_hint = 0x7f0f0092;
        public static int server_address_hint = 0x7f0f0095;
        public static int server_address_label = 0x7f0f0096;
        public static int server_address_placeholder = 0x7f0f0097;
        public static int server_name_label = 0x7f0f0098;
        public static int server_name_placeholder = 0x7f0f0099;
        public static int server_password_label = 0x7f0f0094;
        public static int server_unreachable = 0x7f0f009a;
        public static int torch_off = 0x7f0f00a1;
        public static int torch_on = 0x7f0f00a2;
        public static int update_app_for_qr = 0x7f0f00a3;
        public static int upload_qr_image = 0x7f0f00a4;
        public static int use_https = 0x7f0f00a5;
        public static int welcome_subtitle = 0x7f0f00a6;
        public static int welcome_title = 0x7f0f00a7;
        private string() {}
    }
}
