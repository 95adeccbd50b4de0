package com.syvero.tv;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f010000;
        public static int ic_settings = 0x7f010001;
        public static int tv_banner = 0x7f010002;
        public static int wallpaper_forest = 0x7f010003;
        public static int wallpaper_ocean = 0x7f010004;
        public static int wallpaper_sky = 0x7f010005;
        public static int wallpaper_snow_mountain = 0x7f010006;

        private drawable() {
        }
    }

    public static final class string {
        public static int add_app = 0x7f020000;
        public static int add_app_accessibility = 0x7f020001;
        public static int add_app_subtitle = 0x7f020002;
        public static int add_app_symbol = 0x7f020003;
        public static int add_selected_apps = 0x7f020004;
        public static int app_added_to_home = 0x7f020005;
        public static int app_launch_failed = 0x7f020006;
        public static int app_now_hidden = 0x7f020007;
        public static int app_now_shown = 0x7f020008;
        public static int app_popup_hide = 0x7f020009;
        public static int app_popup_hide_description = 0x7f02000a;
        public static int app_popup_uninstall = 0x7f02000b;
        public static int app_popup_uninstall_description = 0x7f02000c;
        public static int app_reordered = 0x7f02000d;
        public static int app_state_hidden = 0x7f02000e;
        public static int app_state_home = 0x7f02000f;
        public static int app_state_not_added = 0x7f020010;
        public static int apps_added_count = 0x7f020011;
        public static int apps_loading = 0x7f020012;
        public static int cancel = 0x7f020013;
        public static int choose_apps_selected = 0x7f020014;
        public static int choose_apps_title = 0x7f020015;
        public static int close = 0x7f020016;
        public static int default_launcher_settings_unavailable = 0x7f020017;
        public static int default_launcher_subtitle = 0x7f020018;
        public static int default_launcher_title = 0x7f020019;
        public static int deselect_all_apps = 0x7f02001a;
        public static int generic_app = 0x7f02001b;
        public static int home_apps_title = 0x7f02001c;
        public static int home_date_pattern = 0x7f02001d;
        public static int home_long_press_hint = 0x7f02001e;
        public static int home_visible_count = 0x7f02001f;
        public static int image_wallpaper_current_subtitle = 0x7f020020;
        public static int image_wallpaper_pick_subtitle = 0x7f020021;
        public static int manage_action_add = 0x7f020022;
        public static int manage_action_add_description = 0x7f020023;
        public static int manage_action_hide = 0x7f020024;
        public static int manage_action_hide_description = 0x7f020025;
        public static int manage_action_open = 0x7f020026;
        public static int manage_action_open_description = 0x7f020027;
        public static int manage_action_show = 0x7f020028;
        public static int manage_action_show_description = 0x7f020029;
        public static int manage_action_uninstall_description = 0x7f02002a;
        public static int manage_apps_description = 0x7f02002b;
        public static int manage_apps_summary = 0x7f02002c;
        public static int manage_apps_title = 0x7f02002d;
        public static int manage_filter_all = 0x7f02002e;
        public static int manage_filter_hidden = 0x7f02002f;
        public static int manage_filter_home = 0x7f020030;
        public static int manage_filter_not_added = 0x7f020031;
        public static int move_boundary_first = 0x7f020032;
        public static int move_boundary_last = 0x7f020033;
        public static int move_mode_cancelled = 0x7f020034;
        public static int move_mode_completed = 0x7f020035;
        public static int move_mode_current_item = 0x7f020036;
        public static int move_mode_hint_remote = 0x7f020037;
        public static int move_mode_hint_touch = 0x7f020038;
        public static int no_apps_to_add = 0x7f020039;
        public static int return_home = 0x7f02003a;
        public static int return_settings = 0x7f02003b;
        public static int select_all_apps = 0x7f02003c;
        public static int settings_accessibility = 0x7f02003d;
        public static int settings_description = 0x7f02003e;
        public static int settings_hidden_apps_subtitle = 0x7f02003f;
        public static int settings_summary = 0x7f020040;
        public static int settings_title = 0x7f020041;
        public static int settings_wallpaper_subtitle = 0x7f020042;
        public static int system_settings_fallback = 0x7f020043;
        public static int system_settings_subtitle = 0x7f020044;
        public static int system_settings_title = 0x7f020045;
        public static int system_settings_unavailable = 0x7f020046;
        public static int transfer_dialog_title = 0x7f020047;
        public static int transfer_expiry = 0x7f020048;
        public static int transfer_instructions = 0x7f020049;
        public static int transfer_network_unavailable = 0x7f02004a;
        public static int transfer_qr_failed = 0x7f02004b;
        public static int transfer_server_start_failed = 0x7f02004c;
        public static int transfer_timed_out = 0x7f02004d;
        public static int uninstall_permission_denied = 0x7f02004e;
        public static int uninstall_screen_missing = 0x7f02004f;
        public static int uninstall_screen_unavailable = 0x7f020050;
        public static int uninstall_unknown_app = 0x7f020051;
        public static int upload_cancelled_preserved = 0x7f020052;
        public static int video_play_failed_preserved = 0x7f020053;
        public static int video_save_failed_preserved = 0x7f020054;
        public static int video_switch_failed_preserved = 0x7f020055;
        public static int video_wallpaper_current_subtitle = 0x7f020056;
        public static int video_wallpaper_load_failed = 0x7f020057;
        public static int video_wallpaper_pick_subtitle = 0x7f020058;
        public static int video_wallpaper_updated = 0x7f020059;
        public static int wallpaper_chevron = 0x7f02005a;
        public static int wallpaper_currently_used = 0x7f02005b;
        public static int wallpaper_description = 0x7f02005c;
        public static int wallpaper_image_picker_unavailable = 0x7f02005d;
        public static int wallpaper_image_read_failed = 0x7f02005e;
        public static int wallpaper_import_cancelled = 0x7f02005f;
        public static int wallpaper_import_directory_failed = 0x7f020060;
        public static int wallpaper_import_empty = 0x7f020061;
        public static int wallpaper_import_failed = 0x7f020062;
        public static int wallpaper_import_read_failed = 0x7f020063;
        public static int wallpaper_import_space_failed = 0x7f020064;
        public static int wallpaper_import_timeout = 0x7f020065;
        public static int wallpaper_import_too_large = 0x7f020066;
        public static int wallpaper_load_failed_preserved = 0x7f020067;
        public static int wallpaper_loading_copy = 0x7f020068;
        public static int wallpaper_loading_validate = 0x7f020069;
        public static int wallpaper_loading_video = 0x7f02006a;
        public static int wallpaper_phone_transfer = 0x7f02006b;
        public static int wallpaper_phone_transfer_subtitle = 0x7f02006c;
        public static int wallpaper_pick_image = 0x7f02006d;
        public static int wallpaper_pick_video = 0x7f02006e;
        public static int wallpaper_preset_applied = 0x7f02006f;
        public static int wallpaper_retry = 0x7f020070;
        public static int wallpaper_save_failed_preserved = 0x7f020071;
        public static int wallpaper_switch_failed_preserved = 0x7f020072;
        public static int wallpaper_title = 0x7f020073;
        public static int wallpaper_updated = 0x7f020074;
        public static int wallpaper_validation_timeout = 0x7f020075;
        public static int wallpaper_video_picker_unavailable = 0x7f020076;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f030000;

        private style() {
        }
    }
}
