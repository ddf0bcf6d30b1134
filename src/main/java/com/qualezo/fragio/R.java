package com.qualezo.fragio;

@SuppressWarnings("unused")
public final class R {
    private R() {
    }

    public static final class layout {
        public static int memory_calendar_day = 0x7f080003;

        private layout() {
        }
    }

    public static final class attr {
        public static int fragioAccent = 0x7f010024;

        private attr() {
        }
    }

    public static final class drawable {
        public static int arrow_forward_24 = 0x7f040000;
        public static int calendar_day_cover = 0x7f040001;
        public static int calendar_month_24 = 0x7f040002;
        public static int checklist_24 = 0x7f040003;
        public static int fragio_dialog_background = 0x7f040004;
        public static int fragio_menu_background = 0x7f040005;
        public static int group_24 = 0x7f040006;
        public static int ic_calendar_next = 0x7f040007;
        public static int ic_calendar_previous = 0x7f040008;
        public static int ic_check = 0x7f04000f;
        public static int ic_close = 0x7f040010;
        public static int ic_comments = 0x7f040011;
        public static int ic_comments_empty = 0x7f040012;
        public static int ic_delete = 0x7f040013;
        public static int ic_expand_more = 0x7f040014;
        public static int ic_more = 0x7f040015;
        public static int ic_profile = 0x7f040016;
        public static int ic_send = 0x7f040017;
        public static int person_24 = 0x7f040025;
        public static int return_to_timeline = 0x7f040026;
        public static int settings_24 = 0x7f040027;
        public static int todo_checkbox = 0x7f040028;
        public static int todo_checked = 0x7f040029;
        public static int todo_unchecked = 0x7f04002a;

        private drawable() {
        }
    }

    public static final class font {
        public static int source_sans = 0x7f050000;
        public static int source_sans_bold = 0x7f050001;
        public static int source_sans_medium = 0x7f050002;
        public static int source_sans_regular = 0x7f050003;
        public static int source_sans_semibold = 0x7f050004;
        public static int source_serif_regular = 0x7f050005;
        public static int source_serif_semibold = 0x7f050006;

        private font() {
        }
    }

    public static final class id {
        public static int calendar_day_cover = 0x7f060040;
        public static int calendar_day_marker = 0x7f060041;
        public static int calendar_day_number = 0x7f060042;

        private id() {
        }
    }

    public static final class mipmap {
        public static int fragio_icon = 0x7f090000;

        private mipmap() {
        }
    }

    public static final class plurals {
        public static int comment_count = 0x7f0a0000;
        public static int entity_memory_count = 0x7f0a0001;
        public static int importing_photos = 0x7f0a0002;
        public static int photos_added = 0x7f0a0003;

        private plurals() {
        }
    }

    public static final class raw {
        public static int flashback = 0x7f0b0000;

        private raw() {
        }
    }

    public static final class string {
        public static int about = 0x7f0c0000;
        public static int about_message = 0x7f0c0001;
        public static int about_title = 0x7f0c0002;
        public static int accent_black = 0x7f0c0003;
        public static int accent_blue = 0x7f0c0004;
        public static int accent_color = 0x7f0c0005;
        public static int accent_cyan = 0x7f0c0006;
        public static int accent_green = 0x7f0c0007;
        public static int accent_lime = 0x7f0c0008;
        public static int accent_magenta = 0x7f0c0009;
        public static int accent_orange = 0x7f0c000a;
        public static int accent_pink = 0x7f0c000b;
        public static int accent_purple = 0x7f0c000c;
        public static int accent_selected = 0x7f0c000d;
        public static int accent_yellow = 0x7f0c000e;
        public static int add_comment = 0x7f0c000f;
        public static int add_photo_accessibility = 0x7f0c0010;
        public static int add_photos = 0x7f0c0011;
        public static int add_selected = 0x7f0c0012;
        public static int add_step = 0x7f0c0013;
        public static int app_name = 0x7f0c0015;
        public static int avatar_crop_apply = 0x7f0c0017;
        public static int avatar_crop_hint = 0x7f0c0018;
        public static int avatar_crop_title = 0x7f0c0019;
        public static int back = 0x7f0c001a;
        public static int birthday_title = 0x7f0c001b;
        public static int blur = 0x7f0c001c;
        public static int blurred_memory_accessibility = 0x7f0c001d;
        public static int calendar_cover_error = 0x7f0c001e;
        public static int calendar_cover_picker_unavailable = 0x7f0c001f;
        public static int calendar_cover_reset = 0x7f0c0020;
        public static int calendar_cover_saved = 0x7f0c0021;
        public static int calendar_has_cover = 0x7f0c0022;
        public static int calendar_has_memories = 0x7f0c0023;
        public static int calendar_legend = 0x7f0c0024;
        public static int calendar_month_pattern = 0x7f0c0025;
        public static int calendar_replace_cover = 0x7f0c0026;
        public static int calendar_reset_cover = 0x7f0c0027;
        public static int calendar_selected = 0x7f0c0028;
        public static int cancel = 0x7f0c0030;
        public static int cancel_todo = 0x7f0c0031;
        public static int change_birthday = 0x7f0c0032;
        public static int change_date = 0x7f0c0033;
        public static int choose_accent_color = 0x7f0c0034;
        public static int choose_birthday = 0x7f0c0035;
        public static int choose_date = 0x7f0c0036;
        public static int choose_photos = 0x7f0c0037;
        public static int choose_year = 0x7f0c0038;
        public static int close_photo = 0x7f0c003a;
        public static int close_settings = 0x7f0c003b;
        public static int close_sidebar = 0x7f0c003d;
        public static int collapse_comments = 0x7f0c003e;
        public static int collapsed = 0x7f0c003f;
        public static int comment_context = 0x7f0c0040;
        public static int comment_hint = 0x7f0c0041;
        public static int comments = 0x7f0c0042;
        public static int complete_todo = 0x7f0c0043;
        public static int completed = 0x7f0c0044;
        public static int composer_hint = 0x7f0c0045;
        public static int confirm_date = 0x7f0c0046;
        public static int date_short_pattern = 0x7f0c0047;
        public static int delete = 0x7f0c004a;
        public static int delete_comment = 0x7f0c004b;
        public static int delete_memory_confirmation = 0x7f0c004c;
        public static int delete_photo = 0x7f0c004d;
        public static int delete_photo_confirmation = 0x7f0c004e;
        public static int delete_step = 0x7f0c004f;
        public static int display_name = 0x7f0c0050;
        public static int edit_memory = 0x7f0c0052;
        public static int edit_profile = 0x7f0c0053;
        public static int edit_text = 0x7f0c0054;
        public static int empty_timeline_year = 0x7f0c0055;
        public static int entity_add_info = 0x7f0c0056;
        public static int entity_blur_all = 0x7f0c0057;
        public static int entity_collapse_year = 0x7f0c0058;
        public static int entity_delete_confirmation = 0x7f0c0059;
        public static int entity_delete_friend = 0x7f0c005a;
        public static int entity_delete_memories = 0x7f0c005b;
        public static int entity_delete_memories_message = 0x7f0c005c;
        public static int entity_delete_tag = 0x7f0c005d;
        public static int entity_duplicate_name = 0x7f0c005e;
        public static int entity_edit_info = 0x7f0c005f;
        public static int entity_expand_year = 0x7f0c0060;
        public static int entity_invalid_name = 0x7f0c0061;
        public static int entity_load_error = 0x7f0c0062;
        public static int entity_loading = 0x7f0c0063;
        public static int entity_more = 0x7f0c0064;
        public static int entity_new_candidate = 0x7f0c0065;
        public static int entity_no_friends = 0x7f0c0066;
        public static int entity_no_memories = 0x7f0c0067;
        public static int entity_no_tags = 0x7f0c0068;
        public static int entity_photo_limit = 0x7f0c0069;
        public static int entity_rename = 0x7f0c006a;
        public static int entity_replace_photo = 0x7f0c006b;
        public static int entity_retry = 0x7f0c006c;
        public static int entity_reveal_all = 0x7f0c006d;
        public static int entity_save_error = 0x7f0c006e;
        public static int entity_search_friends = 0x7f0c006f;
        public static int entity_search_tags = 0x7f0c0070;
        public static int entity_show_grid = 0x7f0c0071;
        public static int entity_show_list = 0x7f0c0072;
        public static int expanded = 0x7f0c0073;
        public static int filter_all = 0x7f0c0074;
        public static int filter_completed = 0x7f0c0075;
        public static int filter_in_progress = 0x7f0c0076;
        public static int flashback_accessibility = 0x7f0c0077;
        public static int flashback_animation_error = 0x7f0c0078;
        public static int flashback_menu = 0x7f0c0079;
        public static int flashback_no_photos = 0x7f0c007a;
        public static int flashback_permission_required = 0x7f0c007b;
        public static int flashback_photo_error = 0x7f0c007c;
        public static int flashback_photo_not_ready = 0x7f0c007d;
        public static int flashback_timeout = 0x7f0c007e;
        public static int friends = 0x7f0c007f;
        public static int go_to_year = 0x7f0c0080;
        public static int hidden_memory = 0x7f0c0081;
        public static int match_photo_permission = 0x7f0c0084;
        public static int match_photos_date = 0x7f0c0085;
        public static int match_photos_day = 0x7f0c0086;
        public static int memory_date = 0x7f0c0087;
        public static int memory_save_error = 0x7f0c0088;
        public static int memory_time_format = 0x7f0c0089;
        public static int memory_title = 0x7f0c008a;
        public static int mood = 0x7f0c008b;
        public static int name_hint = 0x7f0c008c;
        public static int named_timeline = 0x7f0c008d;
        public static int next_month = 0x7f0c008f;
        public static int no_camera = 0x7f0c0090;
        public static int no_comments = 0x7f0c0091;
        public static int no_mood = 0x7f0c0092;
        public static int no_photos_day = 0x7f0c0093;
        public static int no_search_results = 0x7f0c0094;
        public static int no_todos = 0x7f0c0095;
        public static int no_todos_hint = 0x7f0c0096;
        public static int ok = 0x7f0c0098;
        public static int open_friend = 0x7f0c0099;
        public static int open_sidebar = 0x7f0c009a;
        public static int photo_access_error = 0x7f0c009b;
        public static int photo_access_unavailable = 0x7f0c009c;
        public static int photo_import_error = 0x7f0c009d;
        public static int photo_stack_accessibility = 0x7f0c009e;
        public static int photo_unavailable = 0x7f0c009f;
        public static int photos_date = 0x7f0c00a0;
        public static int previous_month = 0x7f0c00a1;
        public static int profile = 0x7f0c00a2;
        public static int profile_add_name = 0x7f0c00a3;
        public static int profile_add_signature = 0x7f0c00a4;
        public static int profile_avatar_error = 0x7f0c00a5;
        public static int profile_avatar_removed = 0x7f0c00a6;
        public static int profile_avatar_saved = 0x7f0c00a7;
        public static int profile_change_avatar = 0x7f0c00a8;
        public static int profile_nickname = 0x7f0c00a9;
        public static int profile_placeholder = 0x7f0c00aa;
        public static int profile_remove_avatar = 0x7f0c00ab;
        public static int profile_saving_avatar = 0x7f0c00ac;
        public static int profile_signature = 0x7f0c00ad;
        public static int remaining = 0x7f0c00b0;
        public static int retry = 0x7f0c00b1;
        public static int return_latest_year = 0x7f0c00b2;
        public static int reveal = 0x7f0c00b3;
        public static int save = 0x7f0c00b4;
        public static int save_memory = 0x7f0c00b5;
        public static int search = 0x7f0c00b6;
        public static int search_hint = 0x7f0c00b7;
        public static int search_memories = 0x7f0c00b8;
        public static int search_results = 0x7f0c00b9;
        public static int send_comment = 0x7f0c00bb;
        public static int settings = 0x7f0c00bc;
        public static int settings_show_time_labels = 0x7f0c00bd;
        public static int settings_time_label_alignment = 0x7f0c00be;
        public static int settings_timeline = 0x7f0c00bf;
        public static int skip = 0x7f0c00c0;
        public static int startup_failed_body = 0x7f0c00c2;
        public static int startup_failed_copied = 0x7f0c00c3;
        public static int startup_failed_copy = 0x7f0c00c4;
        public static int startup_failed_newer = 0x7f0c00c5;
        public static int startup_failed_relaunch = 0x7f0c00c6;
        public static int startup_failed_title = 0x7f0c00c7;
        public static int step_hint_break = 0x7f0c00cc;
        public static int step_title_hint = 0x7f0c00cd;
        public static int tag = 0x7f0c00d0;
        public static int tags = 0x7f0c00d1;
        public static int take_photo = 0x7f0c00d2;
        public static int time_label_align_center = 0x7f0c00d4;
        public static int time_label_align_end = 0x7f0c00d5;
        public static int time_label_align_start = 0x7f0c00d6;
        public static int time_label_date_pattern = 0x7f0c00d7;
        public static int time_label_year_date_pattern = 0x7f0c00d8;
        public static int time_label_yesterday = 0x7f0c00d9;
        public static int timeline = 0x7f0c00da;
        public static int timeline_setup_message = 0x7f0c00db;
        public static int timeline_setup_title = 0x7f0c00dc;
        public static int today = 0x7f0c00dd;
        public static int today_context = 0x7f0c00de;
        public static int todo = 0x7f0c00df;
        public static int todo_filter = 0x7f0c00e0;
        public static int todo_incomplete = 0x7f0c00e1;
        public static int todo_invalid_json = 0x7f0c00e2;
        public static int todo_save_error = 0x7f0c00e3;
        public static int todo_stale = 0x7f0c00e4;
        public static int todo_steps_count = 0x7f0c00e5;
        public static int todo_summary_detail = 0x7f0c00e6;
        public static int travel_to_date = 0x7f0c00e7;
        public static int unable_to_save = 0x7f0c00e8;
        public static int uncomplete_todo = 0x7f0c00e9;
        public static int untitled_todo = 0x7f0c00ea;
        public static int weekly_ruler = 0x7f0c00eb;
        public static int year = 0x7f0c00ec;
        public static int year_navigation_hint = 0x7f0c00ed;

        private string() {
        }
    }

    public static final class style {
        public static int FragioAccentBlack = 0x7f0d0002;
        public static int FragioAccentBlue = 0x7f0d0003;
        public static int FragioAccentCyan = 0x7f0d0004;
        public static int FragioAccentGreen = 0x7f0d0005;
        public static int FragioAccentLime = 0x7f0d0006;
        public static int FragioAccentMagenta = 0x7f0d0007;
        public static int FragioAccentOrange = 0x7f0d0008;
        public static int FragioAccentPink = 0x7f0d0009;
        public static int FragioAccentPurple = 0x7f0d000a;
        public static int FragioAccentYellow = 0x7f0d000b;
        public static int FragioAlertDialog = 0x7f0d000c;
        public static int FragioPopupMenu = 0x7f0d000d;
        public static int FragioTheme = 0x7f0d000e;

        private style() {
        }
    }
}
