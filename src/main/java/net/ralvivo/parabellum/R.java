package net.ralvivo.parabellum;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int icon_bg = 2130771970;
        public static int bg = 2130771969;
        public static int accent = 2130771968;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131099648;
        public static int widget_desc = 2131099659;
        public static int widget_map_desc = 2131099661;
        public static int widget_offline = 2131099662;
        public static int widget_signed_out = 2131099666;
        public static int widget_chat_desc = 2131099658;
        public static int widget_queue_desc = 2131099663;
        public static int widget_threat_desc = 2131099667;
        public static int widget_goods_desc = 2131099660;
        public static int shortcut_map = 2131099651;
        public static int shortcut_comms = 2131099650;
        public static int shortcut_base = 2131099649;
        public static int widget_refresh = 2131099665;
        public static int shortcut_market = 2131099652;
        public static int shortcut_reports = 2131099653;
        public static int wallpaper_desc = 2131099656;
        public static int wallpaper_name = 2131099657;
        public static int tile_threat = 2131099655;
        public static int tile_alerts = 2131099654;
        public static int widget_quiet = 2131099664;
    }

    public static final class id {
        private id() {}
        public static int w_root = 2130903087;
        public static int w_mood_row = 2130903084;
        public static int w_title = 2130903089;
        public static int w_line1b = 2130903077;
        public static int w_line1 = 2130903076;
        public static int w_line2 = 2130903078;
        public static int w_line3 = 2130903079;
        public static int w_line4 = 2130903080;
        public static int w_updated = 2130903090;
        public static int w_sub = 2130903088;
        public static int w_chrono = 2130903069;
        public static int w_mood = 2130903082;
        public static int w_refresh = 2130903086;
        public static int w_buttons = 2130903067;
        public static int w_go_base = 2130903070;
        public static int w_go_comms = 2130903071;
        public static int w_go_mil = 2130903073;
        public static int w_go_map = 2130903072;
        public static int w_label = 2130903075;
        public static int w_mood_bar = 2130903083;
        public static int widget_root = 2130903091;
        public static int w_caption = 2130903068;
        public static int w_map = 2130903081;
        public static int w_power = 2130903085;
        public static int w_icon = 2130903074;
        public static int c0 = 2130903040;
        public static int g0 = 2130903045;
        public static int c3 = 2130903043;
        public static int c4 = 2130903044;
        public static int c1 = 2130903041;
        public static int c2 = 2130903042;
        public static int r0 = 2130903057;
        public static int r1 = 2130903058;
        public static int r2 = 2130903059;
        public static int r3 = 2130903060;
        public static int r4 = 2130903061;
        public static int g2 = 2130903047;
        public static int g3 = 2130903048;
        public static int g5 = 2130903050;
        public static int g6 = 2130903051;
        public static int g7 = 2130903052;
        public static int g1 = 2130903046;
        public static int g4 = 2130903049;
        public static int rr0 = 2130903062;
        public static int rr1 = 2130903063;
        public static int rr2 = 2130903064;
        public static int rr3 = 2130903065;
        public static int rr4 = 2130903066;
        public static int gr0 = 2130903053;
        public static int gr1 = 2130903054;
        public static int gr2 = 2130903055;
        public static int gr3 = 2130903056;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat = 2130837504;
        public static int icon_admiralty = 2130837505;
        public static int icon_alert_bg = 2130837506;
        public static int icon_alert_fg = 2130837507;
        public static int icon_ascend = 2130837508;
        public static int icon_blueprint = 2130837509;
        public static int icon_contrast = 2130837510;
        public static int icon_crimson = 2130837511;
        public static int icon_daylight = 2130837512;
        public static int icon_desert = 2130837513;
        public static int icon_ember = 2130837514;
        public static int icon_frost = 2130837515;
        public static int icon_imperial = 2130837516;
        public static int icon_jungle = 2130837517;
        public static int icon_monoline = 2130837518;
        public static int icon_neon = 2130837519;
        public static int icon_night = 2130837520;
        public static int icon_parchment = 2130837521;
        public static int icon_patch = 2130837522;
        public static int icon_sandtable = 2130837523;
        public static int icon_signal = 2130837524;
        public static int icon_stealth = 2130837525;
        public static int icon_terminal = 2130837526;
        public static int icon_whiteout = 2130837527;
        public static int sc_map = 2130837530;
        public static int sc_base = 2130837528;
        public static int sc_comms = 2130837529;
        public static int sc_market = 2130837531;
        public static int sc_reports = 2130837532;
        public static int splash_admiralty = 2130837533;
        public static int splash_ascend = 2130837534;
        public static int splash_blank = 2130837535;
        public static int splash_blueprint = 2130837536;
        public static int splash_contrast = 2130837537;
        public static int splash_crimson = 2130837538;
        public static int splash_daylight = 2130837539;
        public static int splash_desert = 2130837540;
        public static int splash_ember = 2130837541;
        public static int splash_frost = 2130837542;
        public static int splash_imperial = 2130837543;
        public static int splash_jungle = 2130837544;
        public static int splash_monoline = 2130837545;
        public static int splash_neon = 2130837546;
        public static int splash_night = 2130837547;
        public static int splash_parchment = 2130837548;
        public static int splash_patch = 2130837549;
        public static int splash_sandtable = 2130837550;
        public static int splash_signal = 2130837551;
        public static int splash_stealth = 2130837552;
        public static int splash_terminal = 2130837553;
        public static int splash_whiteout = 2130837554;
        public static int widget_bg = 2130837555;
        public static int widget_bg_amoled = 2130837556;
        public static int widget_bg_dark = 2130837557;
        public static int widget_bg_threat = 2130837558;
        public static int widget_bg_you = 2130837559;
        public static int widget_btn_bg = 2130837560;
    }

    public static final class layout {
        private layout() {}
        public static int widget_goods = 2130968576;
        public static int widget_list = 2130968577;
        public static int widget_map = 2130968578;
        public static int widget_status = 2130968579;
        public static int widget_threat = 2130968580;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_admiralty = 2131034112;
        public static int ic_alert = 2131034113;
        public static int ic_contrast = 2131034116;
        public static int ic_daylight = 2131034118;
        public static int ic_night = 2131034127;
        public static int ic_ember = 2131034120;
        public static int ic_crimson = 2131034117;
        public static int ic_monoline = 2131034125;
        public static int ic_terminal = 2131034133;
        public static int ic_blueprint = 2131034115;
        public static int ic_patch = 2131034129;
        public static int ic_sandtable = 2131034130;
        public static int ic_imperial = 2131034122;
        public static int ic_ascend = 2131034114;
        public static int ic_jungle = 2131034123;
        public static int ic_whiteout = 2131034134;
        public static int ic_frost = 2131034121;
        public static int ic_neon = 2131034126;
        public static int ic_parchment = 2131034128;
        public static int ic_stealth = 2131034132;
        public static int ic_desert = 2131034119;
        public static int ic_signal = 2131034131;
        public static int ic_launcher = 2131034124;
    }

    public static final class style {
        private style() {}
        public static int Theme_Parabellum = 2131165184;
        public static int WidgetButton = 2131165185;
        public static int WidgetCell = 2131165186;
    }

    public static final class xml {
        private xml() {}
        public static int widget_queue_info = 2131230727;
        public static int widget_chat_info = 2131230723;
        public static int shortcuts = 2131230721;
        public static int network_security = 2131230720;
        public static int wallpaper = 2131230722;
        public static int widget_goods_info = 2131230724;
        public static int widget_info = 2131230725;
        public static int widget_map_info = 2131230726;
        public static int widget_threat_info = 2131230728;
    }
}
