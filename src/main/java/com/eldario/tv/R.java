package com.eldario.tv;

public final class R {

    public static final class color {
        public static int brand_accent = 2131099681;
        public static int brand_bg = 2131099682;
        public static int brand_primary = 2131099683;
        public static int brand_surface = 2131099684;
        public static int brand_surface_light = 2131099685;
        public static int brand_text = 2131099686;
        public static int brand_text_secondary = 2131099687;
        public static int trailer_dim = 2131099752;
        public static int warning = 2131099753;

        private color() {
        }
    }

    private R() {
    }

    public static final class dimen {
        public static int screen_pad = 2131165337;
        public static int tile_h = 2131165338;
        public static int tile_w = 2131165339;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int banner = 2131230799;
        public static int bg_announce = 2131230800;
        public static int bg_avatar = 2131230801;
        public static int bg_badge = 2131230802;
        public static int bg_button = 2131230803;
        public static int bg_button_primary = 2131230804;
        public static int bg_card = 2131230805;
        public static int bg_chip = 2131230806;
        public static int bg_fade_bottom = 2131230807;
        public static int bg_hero_bottom = 2131230808;
        public static int bg_hero_left = 2131230809;
        public static int bg_input = 2131230810;
        public static int bg_list = 2131230811;
        public static int bg_nav = 2131230812;
        public static int bg_placeholder = 2131230813;
        public static int bg_poster_item = 2131230814;
        public static int bg_poster_shape = 2131230815;
        public static int bg_tile = 2131230816;
        public static int ic_close = 2131230912;
        public static int ic_eye = 2131230913;
        public static int ic_live = 2131230914;
        public static int ic_logo = 2131230915;
        public static int ic_logout = 2131230916;
        public static int ic_movie = 2131230917;
        public static int ic_nav_home = 2131230918;
        public static int ic_nav_live = 2131230919;
        public static int ic_nav_movie = 2131230920;
        public static int ic_nav_series = 2131230921;
        public static int ic_nav_sports = 2131230922;
        public static int ic_search = 2131230923;
        public static int ic_series = 2131230924;
        public static int ic_settings = 2131230925;
        public static int ic_sports = 2131230926;
        public static int logo_full = 2131230927;

        private drawable() {
        }
    }

    public static final class id {
        public static int about = 2131361798;
        public static int account = 2131361832;
        public static int announcement = 2131361857;
        public static int avatar = 2131361859;
        public static int avatars = 2131361860;
        public static int backdrop = 2131361861;
        public static int backdrop_frame = 2131361862;
        public static int btn_clear_favs = 2131361866;
        public static int btn_clear_history = 2131361867;
        public static int btn_fav = 2131361868;
        public static int btn_logout = 2131361869;
        public static int btn_play = 2131361870;
        public static int btn_profiles = 2131361871;
        public static int btn_refresh = 2131361872;
        public static int btn_search = 2131361873;
        public static int btn_switch_account = 2131361874;
        public static int btn_trailer = 2131361875;
        public static int cast = 2131361878;
        public static int categories = 2131361879;
        public static int category_panel = 2131361880;
        public static int category_tab = 2131361881;
        public static int channels = 2131361884;
        public static int clock = 2131361888;
        public static int count = 2131361892;
        public static int director = 2131361898;
        public static int empty = 2131361902;
        public static int ep_plot = 2131361905;
        public static int ep_sub = 2131361906;
        public static int ep_title = 2131361907;
        public static int epg_next = 2131361908;
        public static int epg_now = 2131361909;
        public static int episodes = 2131361910;
        public static int hero = 2131361971;
        public static int hero_block = 2131361972;
        public static int hero_image = 2131361973;
        public static int hero_info = 2131361974;
        public static int hero_label = 2131361975;
        public static int hero_meta = 2131361976;
        public static int hero_play = 2131361977;
        public static int hero_plot = 2131361978;
        public static int hero_shade = 2131361979;
        public static int hero_text = 2131361980;
        public static int hero_title = 2131361981;
        public static int hero_video = 2131361982;
        public static int hint_full = 2131361984;
        public static int intro = 2131361992;
        public static int items = 2131361996;
        public static int login = 2131362001;
        public static int logo = 2131362002;
        public static int manage = 2131362003;
        public static int meta = 2131362007;
        public static int name = 2131362010;
        public static int nav_home = 2131362011;
        public static int nav_live = 2131362012;
        public static int nav_movies = 2131362013;
        public static int nav_profile = 2131362014;
        public static int nav_rail = 2131362015;
        public static int nav_search = 2131362016;
        public static int nav_series = 2131362017;
        public static int nav_settings = 2131362018;
        public static int nav_sports = 2131362019;
        public static int now_title = 2131362026;
        public static int number = 2131362027;
        public static int overlay = 2131362031;
        public static int pass = 2131362033;
        public static int player_view = 2131362034;
        public static int plot = 2131362035;
        public static int poster = 2131362037;
        public static int preview = 2131362038;
        public static int preview_frame = 2131362039;
        public static int preview_hint = 2131362040;
        public static int profile_name = 2131362041;
        public static int profile_pin = 2131362042;
        public static int profiles = 2131362043;
        public static int progress = 2131362044;
        public static int query = 2131362047;
        public static int rating = 2131362049;
        public static int rb_hero_off = 2131362050;
        public static int rb_hero_on = 2131362051;
        public static int rb_hero_sound = 2131362052;
        public static int rb_intro_mute = 2131362053;
        public static int rb_intro_off = 2131362054;
        public static int rb_intro_sound = 2131362055;
        public static int rb_m3u8 = 2131362056;
        public static int rb_ts = 2131362057;
        public static int results = 2131362059;
        public static int root = 2131362062;
        public static int rows_container = 2131362063;
        public static int scroll = 2131362065;
        public static int seasons = 2131362079;
        public static int seasons_label = 2131362080;
        public static int section_title = 2131362081;
        public static int sort_row = 2131362087;
        public static int status = 2131362095;
        public static int support = 2131362099;
        public static int thumb = 2131362120;
        public static int tile = 2131362121;
        public static int title = 2131362123;
        public static int toggle_pass = 2131362126;
        public static int trailer_close = 2131362129;
        public static int trailer_frame = 2131362130;
        public static int trailer_message = 2131362131;
        public static int trailer_progress = 2131362132;
        public static int trailer_root = 2131362133;
        public static int type_row = 2131362134;
        public static int user = 2131362139;
        public static int watched = 2131362146;
        public static int web_holder = 2131362147;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_browse = 2131558428;
        public static int activity_detail = 2131558429;
        public static int activity_home = 2131558430;
        public static int activity_live = 2131558431;
        public static int activity_login = 2131558432;
        public static int activity_player = 2131558433;
        public static int activity_profiles = 2131558434;
        public static int activity_search = 2131558435;
        public static int activity_settings = 2131558436;
        public static int activity_splash = 2131558437;
        public static int dialog_profile = 2131558439;
        public static int dialog_trailer = 2131558440;
        public static int item_channel = 2131558453;
        public static int item_chip = 2131558454;
        public static int item_chip_small = 2131558455;
        public static int item_episode = 2131558456;
        public static int item_platform = 2131558457;
        public static int item_poster = 2131558458;
        public static int item_profile = 2131558459;
        public static int item_text = 2131558460;

        private layout() {
        }
    }

    public static final class raw {
        public static int intro = 2131689472;

        private raw() {
        }
    }

    public static final class string {
        public static int about_text = 2131755035;
        public static int account_current = 2131755036;
        public static int account_item = 2131755037;
        public static int account_title = 2131755038;
        public static int accounts_title = 2131755039;
        public static int add_account = 2131755040;
        public static int add_profile = 2131755041;
        public static int app_name = 2131755043;
        public static int cancel = 2131755051;
        public static int cast_label = 2131755052;
        public static int categories_button = 2131755053;
        public static int categories_tab = 2131755054;
        public static int channel_title = 2131755055;
        public static int choose_avatar = 2131755056;
        public static int choose_channel = 2131755057;
        public static int clear_favs = 2131755058;
        public static int clear_history = 2131755059;
        public static int cleared = 2131755060;
        public static int close = 2131755061;
        public static int confirm_clear = 2131755062;
        public static int continue_at = 2131755063;
        public static int continue_episode = 2131755064;
        public static int continue_watching = 2131755065;
        public static int current_server = 2131755066;
        public static int delete = 2131755067;
        public static int delete_confirm = 2131755068;
        public static int director_label = 2131755069;
        public static int done = 2131755070;
        public static int edit_profile = 2131755071;
        public static int empty = 2131755072;
        public static int enter_pin_for = 2131755073;
        public static int epg_next = 2131755074;
        public static int epg_now = 2131755075;
        public static int episode_watched = 2131755076;
        public static int expired_on = 2131755129;
        public static int expires_on = 2131755130;
        public static int expires_soon = 2131755131;
        public static int fav_add = 2131755132;
        public static int fav_added = 2131755133;
        public static int fav_in = 2131755134;
        public static int fav_removed = 2131755135;
        public static int favorites = 2131755136;
        public static int featured = 2131755137;
        public static int fill_fields = 2131755138;
        public static int format_m3u8 = 2131755139;
        public static int format_ts = 2131755140;
        public static int hero_off = 2131755141;
        public static int hero_on = 2131755142;
        public static int hero_sound = 2131755143;
        public static int home = 2131755144;
        public static int intro_mute = 2131755145;
        public static int intro_off = 2131755146;
        public static int intro_sound = 2131755147;
        public static int lang_lat = 2131755148;
        public static int lang_sub = 2131755149;
        public static int live_short = 2131755150;
        public static int live_tv = 2131755151;
        public static int loading = 2131755152;
        public static int loading_epg = 2131755153;
        public static int login = 2131755154;
        public static int logout = 2131755155;
        public static int logout_confirm_msg = 2131755156;
        public static int logout_confirm_title = 2131755157;
        public static int logout_this = 2131755158;
        public static int manage_profiles = 2131755159;
        public static int manage_profiles_long = 2131755160;
        public static int min_chars = 2131755161;
        public static int minutes_left = 2131755162;
        public static int more_info = 2131755163;
        public static int movies = 2131755164;
        public static int n_seasons = 2131755165;
        public static int name_required = 2131755166;
        public static int new_profile = 2131755167;
        public static int no_continue = 2131755168;
        public static int no_epg = 2131755169;
        public static int no_episodes = 2131755170;
        public static int no_favorites = 2131755171;
        public static int no_recents = 2131755172;
        public static int no_results = 2131755173;
        public static int no_sports = 2131755174;
        public static int no_trailer = 2131755175;
        public static int no_youtube = 2131755176;
        public static int ok = 2131755177;
        public static int ok_fullscreen = 2131755178;
        public static int password = 2131755179;
        public static int pin_must_be_4 = 2131755180;
        public static int pin_optional = 2131755181;
        public static int play = 2131755182;
        public static int play_episode = 2131755183;
        public static int playback_error = 2131755184;
        public static int preparing_progress = 2131755185;
        public static int preparing_search = 2131755186;
        public static int profile_chip = 2131755187;
        public static int profile_name = 2131755188;
        public static int recents = 2131755189;
        public static int refresh_content = 2131755190;
        public static int refreshed = 2131755191;
        public static int results_n = 2131755192;
        public static int row_best = 2131755193;
        public static int row_continue = 2131755194;
        public static int row_fav_movies = 2131755195;
        public static int row_fav_series = 2131755196;
        public static int row_live_fav = 2131755197;
        public static int row_live_recent = 2131755198;
        public static int row_series_recent = 2131755199;
        public static int save = 2131755200;
        public static int search = 2131755201;
        public static int search_all = 2131755202;
        public static int search_hint = 2131755203;
        public static int searching = 2131755205;
        public static int season_n = 2131755206;
        public static int seasons_episodes = 2131755207;
        public static int series = 2131755208;
        public static int set_about = 2131755209;
        public static int set_content = 2131755210;
        public static int set_format = 2131755211;
        public static int set_hero = 2131755212;
        public static int set_history = 2131755213;
        public static int set_intro = 2131755214;
        public static int set_profiles = 2131755215;
        public static int settings = 2131755216;
        public static int settings_short = 2131755217;
        public static int show_password = 2131755218;
        public static int sort_az = 2131755219;
        public static int sort_rating = 2131755220;
        public static int sort_recent = 2131755221;
        public static int sort_server = 2131755222;
        public static int sports = 2131755223;
        public static int support_text = 2131755225;
        public static int switch_account = 2131755226;
        public static int trailer = 2131755227;
        public static int trailer_lat = 2131755228;
        public static int trailer_sub = 2131755229;
        public static int trailer_unavailable = 2131755230;
        public static int unlimited = 2131755231;
        public static int username = 2131755232;
        public static int watch_now = 2131755233;
        public static int who_watching = 2131755234;
        public static int wrong_pin = 2131755235;

        private string() {
        }
    }

    public static final class style {
        public static int ActionBtn = 2131820544;
        public static int BottomNavItem = 2131820706;
        public static int HeroBtn = 2131820739;
        public static int HomeRow = 2131820740;
        public static int HomeTile = 2131820741;
        public static int IconBtn = 2131820742;
        public static int NavItem = 2131820743;
        public static int SettingButton = 2131820771;
        public static int SettingRadio = 2131820772;
        public static int SettingTitle = 2131820773;
        public static int Theme_EldaRio = 2131820857;
        public static int Theme_EldaRio_Fullscreen = 2131820858;
        public static int TrailerDialog = 2131820868;

        private style() {
        }
    }
}
