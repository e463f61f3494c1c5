package radio.rabble.android;

public final class R {
  private R() {}

  public static final class animator {
    private animator() {}

    public static int splash_signal_out_alpha = 0x7f010000;

    public static int splash_signal_out_alpha_outer = 0x7f010001;

    public static int splash_signal_out_scale = 0x7f010002;

    public static int splash_signal_out_scale_outer = 0x7f010003;
  }

  public static final class color {
    private color() {}

    public static int brand_cream = 0x7f040002;

    public static int brand_red = 0x7f040003;

    public static int brand_teal = 0x7f040004;

    public static int ic_launcher_background = 0x7f040012;
  }

  public static final class drawable {
    private drawable() {}

    public static int avd_splash_monogram = 0x7f060001;

    public static int ic_launcher_foreground = 0x7f06001d;

    /**
     * Monochrome notification small-icon.
     */
    public static int ic_notification = 0x7f06001e;

    public static int ic_splash_monogram = 0x7f06001f;
  }

  public static final class font {
    private font() {}

    public static int fraunces_black = 0x7f070000;

    public static int inter_bold = 0x7f070001;

    public static int inter_medium = 0x7f070002;

    public static int inter_regular = 0x7f070003;

    public static int inter_semibold = 0x7f070004;
  }

  public static final class integer {
    private integer() {}

    public static int room_service_types = 0x7f090000;
  }

  public static final class interpolator {
    private interpolator() {}

    public static int signal_out = 0x7f0a0000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class plurals {
    private plurals() {}

    public static int host_count = 0x7f0d0000;

    public static int like_count = 0x7f0d0001;

    public static int listener_count = 0x7f0d0002;

    public static int session_count = 0x7f0d0003;

    public static int share_count = 0x7f0d0004;

    public static int weekly_shows_left = 0x7f0d0005;
  }

  public static final class string {
    private string() {}

    public static int about = 0x7f0f0000;

    public static int about_support_kofi = 0x7f0f0001;

    public static int about_version = 0x7f0f0002;

    public static int action_cancel = 0x7f0f0003;

    public static int action_clear_search = 0x7f0f0004;

    public static int action_close = 0x7f0f0005;

    public static int action_copied = 0x7f0f0006;

    public static int action_copy_link = 0x7f0f0007;

    public static int action_done = 0x7f0f0008;

    public static int action_edit = 0x7f0f0009;

    public static int action_invite = 0x7f0f000a;

    public static int action_join = 0x7f0f000b;

    public static int action_leave = 0x7f0f000c;

    public static int action_listen = 0x7f0f000d;

    public static int action_log_out = 0x7f0f000e;

    public static int action_not_now = 0x7f0f000f;

    public static int action_open = 0x7f0f0010;

    public static int action_opening_ellipsis = 0x7f0f0011;

    public static int action_pause = 0x7f0f0012;

    public static int action_play = 0x7f0f0013;

    public static int action_retry = 0x7f0f0014;

    public static int action_save = 0x7f0f0015;

    public static int action_saving_ellipsis = 0x7f0f0016;

    public static int action_share = 0x7f0f0017;

    public static int action_sign_in = 0x7f0f0018;

    public static int action_start_a_show = 0x7f0f0019;

    public static int action_starting_ellipsis = 0x7f0f001a;

    public static int action_stay = 0x7f0f001b;

    public static int action_working_ellipsis = 0x7f0f001c;

    public static int admin = 0x7f0f001d;

    public static int admin_ban = 0x7f0f001e;

    public static int admin_ban_confirm_title = 0x7f0f001f;

    public static int admin_ban_reason_display = 0x7f0f0020;

    public static int admin_ban_reason_label = 0x7f0f0021;

    public static int admin_banned_pill = 0x7f0f0022;

    public static int admin_build_running = 0x7f0f0023;

    public static int admin_build_unknown = 0x7f0f0024;

    public static int admin_error_action = 0x7f0f0025;

    public static int admin_error_load = 0x7f0f0026;

    public static int admin_kick = 0x7f0f0027;

    public static int admin_no_users = 0x7f0f0028;

    public static int admin_stat_banned = 0x7f0f0029;

    public static int admin_stat_live_now = 0x7f0f002a;

    public static int admin_stat_live_shows_run = 0x7f0f002b;

    public static int admin_stat_shows = 0x7f0f002c;

    public static int admin_stat_users = 0x7f0f002d;

    public static int admin_unban = 0x7f0f002e;

    public static int admin_users_section = 0x7f0f002f;

    public static int app_name = 0x7f0f0033;

    public static int audience_followers_hint = 0x7f0f0034;

    public static int audience_followers_label = 0x7f0f0035;

    public static int audience_following_hint = 0x7f0f0036;

    public static int audience_following_label = 0x7f0f0037;

    public static int audience_invite_empty = 0x7f0f0038;

    public static int audience_invite_label = 0x7f0f0039;

    public static int audience_invite_placeholder = 0x7f0f019e;

    public static int audience_invite_remove = 0x7f0f003a;

    public static int audience_invite_search_placeholder = 0x7f0f003b;

    public static int audience_invited_hint = 0x7f0f003c;

    public static int audience_invited_label = 0x7f0f003d;

    public static int audience_locked_note = 0x7f0f003e;

    public static int audience_public_hint = 0x7f0f003f;

    public static int audience_public_label = 0x7f0f0040;

    public static int audience_who_can_join = 0x7f0f0041;

    public static int back = 0x7f0f0042;

    public static int clip_label_following_feed_url = 0x7f0f004a;

    public static int count_audience = 0x7f0f005f;

    public static int count_listening = 0x7f0f0060;

    public static int create_back = 0x7f0f019f;

    public static int create_cancel = 0x7f0f01a0;

    public static int create_error_generic = 0x7f0f0061;

    public static int create_mode_now_hint = 0x7f0f0062;

    public static int create_mode_now_label = 0x7f0f0063;

    public static int create_mode_schedule_hint = 0x7f0f0064;

    public static int create_mode_schedule_label = 0x7f0f0065;

    public static int create_picker_next = 0x7f0f01a1;

    public static int create_picker_set = 0x7f0f01a2;

    public static int create_schedule_hint = 0x7f0f0066;

    public static int create_schedule_label = 0x7f0f0067;

    public static int create_schedule_locked_note = 0x7f0f0068;

    public static int create_schedule_note = 0x7f0f0069;

    public static int create_submit_now = 0x7f0f006a;

    public static int create_submit_schedule = 0x7f0f006b;

    public static int create_submitting = 0x7f0f006c;

    public static int create_tags_count = 0x7f0f006d;

    public static int create_tags_label = 0x7f0f006e;

    public static int create_title = 0x7f0f006f;

    public static int create_title_label = 0x7f0f0070;

    public static int create_title_optional = 0x7f0f0071;

    public static int create_title_placeholder_now = 0x7f0f0072;

    public static int create_title_placeholder_schedule = 0x7f0f0073;

    public static int create_title_required_schedule = 0x7f0f0074;

    public static int create_when_label = 0x7f0f0075;

    public static int error_title = 0x7f0f0079;

    public static int feedback_category_idea = 0x7f0f007b;

    public static int feedback_category_other = 0x7f0f007c;

    public static int feedback_category_problem = 0x7f0f007d;

    public static int feedback_details_label = 0x7f0f007e;

    public static int feedback_details_placeholder = 0x7f0f007f;

    public static int feedback_error_required = 0x7f0f0080;

    public static int feedback_error_send_failed = 0x7f0f0081;

    public static int feedback_prompt = 0x7f0f0082;

    public static int feedback_report_a_problem = 0x7f0f0083;

    public static int feedback_send_report = 0x7f0f0084;

    public static int feedback_sending_ellipsis = 0x7f0f0085;

    public static int feedback_sent_body = 0x7f0f0086;

    public static int feedback_sent_title = 0x7f0f0087;

    public static int following_feed_description = 0x7f0f0088;

    public static int following_feed_title = 0x7f0f0089;

    public static int gcm_defaultSenderId = 0x7f0f008a;

    /**
     * API key for Firebase Services
     */
    public static int google_api_key = 0x7f0f008b;

    /**
     * Application ID for Crashlytics and Firebase Services
     */
    public static int google_app_id = 0x7f0f008c;

    /**
     * API key for Crashlytics.
     */
    public static int google_crash_reporting_api_key = 0x7f0f008d;

    /**
     * Bucket for Firebase Storage
     */
    public static int google_storage_bucket = 0x7f0f008e;

    public static int home_error_load = 0x7f0f008f;

    public static int home_error_start = 0x7f0f0090;

    public static int home_for_you_subtitle = 0x7f0f0091;

    public static int home_no_shows = 0x7f0f0092;

    public static int home_no_shows_signed_in = 0x7f0f0093;

    public static int home_no_shows_signed_out = 0x7f0f0094;

    public static int home_search_empty = 0x7f0f0095;

    public static int home_search_label = 0x7f0f0096;

    public static int home_search_placeholder = 0x7f0f0097;

    public static int home_searching_ellipsis = 0x7f0f0098;

    public static int home_section_for_you = 0x7f0f0099;

    public static int home_section_on_air = 0x7f0f009a;

    public static int home_section_popular = 0x7f0f009b;

    public static int home_section_popular_mixed = 0x7f0f009c;

    public static int home_section_stations = 0x7f0f009d;

    public static int home_sign_in_to_start = 0x7f0f009e;

    public static int home_stations_subtitle = 0x7f0f009f;

    public static int home_subtitle = 0x7f0f00a0;

    public static int home_title = 0x7f0f00a1;

    public static int host_follow_desc = 0x7f0f00a2;

    public static int host_following_desc = 0x7f0f00a3;

    public static int listen_limit_reached = 0x7f0f00a7;

    public static int listen_limit_remaining = 0x7f0f00a8;

    public static int listen_limit_resets_at = 0x7f0f00a9;

    public static int listen_limit_upgrade_link = 0x7f0f00aa;

    public static int login_title = 0x7f0f00ab;

    public static int me_debug_crash_label = 0x7f0f00ee;

    public static int me_episodes_empty = 0x7f0f00ef;

    public static int me_error_load = 0x7f0f00f0;

    public static int me_error_not_signed_in = 0x7f0f00f1;

    public static int me_error_start = 0x7f0f00f2;

    public static int me_follow_section = 0x7f0f00f3;

    public static int me_hosted_empty = 0x7f0f00f4;

    public static int me_hosted_section = 0x7f0f00f5;

    public static int me_joined_empty = 0x7f0f00f6;

    public static int me_joined_section = 0x7f0f00f7;

    public static int me_start_show_body = 0x7f0f00f8;

    public static int me_title = 0x7f0f00f9;

    public static int member_fallback_listener = 0x7f0f00fa;

    public static int member_host_label = 0x7f0f00fb;

    public static int member_suffix_hand_raised = 0x7f0f00fc;

    public static int member_suffix_host = 0x7f0f00fd;

    public static int member_suffix_muted = 0x7f0f00fe;

    public static int member_you = 0x7f0f00ff;

    public static int music_label = 0x7f0f0100;

    public static int on_air_badge = 0x7f0f0103;

    public static int paid_tag = 0x7f0f0104;

    public static int pill_off_air = 0x7f0f0105;

    public static int pill_off_air_reminded = 0x7f0f0106;

    public static int pill_replay = 0x7f0f0107;

    public static int pill_scheduled = 0x7f0f0108;

    public static int pill_scheduled_reminded = 0x7f0f0109;

    public static int project_id = 0x7f0f010a;

    public static int room_notification_channel = 0x7f0f010d;

    public static int room_notification_channel_description = 0x7f0f010e;

    public static int room_notification_pause = 0x7f0f010f;

    public static int room_notification_resume = 0x7f0f0110;

    public static int share_feed_chooser_title = 0x7f0f0112;

    public static int share_show_chooser_title = 0x7f0f0113;

    public static int share_show_link_desc = 0x7f0f0114;

    public static int share_show_text = 0x7f0f0115;

    public static int show_anon_listen_body = 0x7f0f0116;

    public static int show_anon_listening_count = 0x7f0f0117;

    public static int show_anon_listening_suffix = 0x7f0f0118;

    public static int show_audience_empty = 0x7f0f0119;

    public static int show_audience_scheduled_note = 0x7f0f011a;

    public static int show_back_to_room = 0x7f0f011b;

    public static int show_become_host = 0x7f0f011c;

    public static int show_becoming_host = 0x7f0f011d;

    public static int show_call_in = 0x7f0f011e;

    public static int show_details_description_label = 0x7f0f011f;

    public static int show_details_title = 0x7f0f0120;

    public static int show_details_title_label = 0x7f0f0121;

    public static int show_details_topics_note = 0x7f0f0122;

    public static int show_duration_ends_in = 0x7f0f0123;

    public static int show_duration_reached_limit = 0x7f0f0124;

    public static int show_ended_pill = 0x7f0f0125;

    public static int show_error_connect = 0x7f0f0126;

    public static int show_error_invite = 0x7f0f0127;

    public static int show_error_load = 0x7f0f0128;

    public static int show_error_on_air_state = 0x7f0f0129;

    public static int show_error_save_details = 0x7f0f012a;

    public static int show_error_stage_action = 0x7f0f012b;

    public static int show_follow_host = 0x7f0f012c;

    public static int show_follow_host_only = 0x7f0f012d;

    public static int show_follow_off_body = 0x7f0f012e;

    public static int show_follow_on_body = 0x7f0f012f;

    public static int show_followed_multiple = 0x7f0f0130;

    public static int show_followed_single = 0x7f0f0131;

    public static int show_following_host = 0x7f0f0132;

    public static int show_go_off_air = 0x7f0f0133;

    public static int show_go_on_air = 0x7f0f0134;

    public static int show_host_fallback = 0x7f0f0135;

    public static int show_host_follow_off_body = 0x7f0f0136;

    public static int show_host_follow_on_body = 0x7f0f0137;

    public static int show_hostless_notice = 0x7f0f0138;

    public static int show_invite_all_invited = 0x7f0f0139;

    public static int show_invite_body = 0x7f0f013a;

    public static int show_invite_no_listeners = 0x7f0f013b;

    public static int show_invite_no_matches = 0x7f0f013c;

    public static int show_invite_search_placeholder = 0x7f0f013d;

    public static int show_invite_title = 0x7f0f013e;

    public static int show_invite_to_stage_title = 0x7f0f013f;

    public static int show_invited_status = 0x7f0f0140;

    public static int show_join_live_body = 0x7f0f0141;

    public static int show_join_offair_body = 0x7f0f0142;

    public static int show_join_stage = 0x7f0f0143;

    public static int show_leave_body_deletes = 0x7f0f0144;

    public static int show_leave_body_last_on_stage = 0x7f0f0145;

    public static int show_leave_body_listener = 0x7f0f0146;

    public static int show_leave_body_stage = 0x7f0f0147;

    public static int show_leave_desc = 0x7f0f0148;

    public static int show_leave_title = 0x7f0f0149;

    public static int show_limit_reached = 0x7f0f014a;

    public static int show_listening_section = 0x7f0f014b;

    public static int show_lower_hand = 0x7f0f014c;

    public static int show_music_actions_desc = 0x7f0f014d;

    public static int show_music_error = 0x7f0f014e;

    public static int show_music_invite_desc = 0x7f0f014f;

    public static int show_music_live_note = 0x7f0f0150;

    public static int show_music_none = 0x7f0f0151;

    public static int show_music_preshow_note = 0x7f0f0152;

    public static int show_music_remove = 0x7f0f0153;

    public static int show_mute_mic = 0x7f0f0154;

    public static int show_next_up_prefix = 0x7f0f0155;

    public static int show_not_started = 0x7f0f0156;

    public static int show_not_started_scheduled = 0x7f0f0157;

    public static int show_notice_host_changed = 0x7f0f0158;

    public static int show_notice_moved_to_audience = 0x7f0f0159;

    public static int show_notice_off_air_stopped = 0x7f0f015a;

    public static int show_notice_on_air = 0x7f0f015b;

    public static int show_notice_on_stage = 0x7f0f015c;

    public static int show_notified_on = 0x7f0f015d;

    public static int show_notify_me = 0x7f0f015e;

    public static int show_notify_off_body = 0x7f0f015f;

    public static int show_notify_on_body = 0x7f0f0160;

    public static int show_now_playing_prefix = 0x7f0f0161;

    public static int show_off_air_join_caption = 0x7f0f0162;

    public static int show_off_air_join_prompt = 0x7f0f0163;

    public static int show_off_air_notify_prompt = 0x7f0f0164;

    public static int show_offair_audience_body = 0x7f0f0165;

    public static int show_offair_host_body = 0x7f0f0166;

    public static int show_offair_stage_body = 0x7f0f0167;

    public static int show_open_studio = 0x7f0f0168;

    public static int show_page = 0x7f0f0169;

    public static int show_playback_position_desc = 0x7f0f016a;

    public static int show_raise_hand = 0x7f0f016b;

    public static int show_raised_hands_section = 0x7f0f016c;

    public static int show_react_with = 0x7f0f016d;

    public static int show_recorded_at = 0x7f0f016e;

    public static int show_replay_error = 0x7f0f016f;

    public static int show_replay_error_open = 0x7f0f0170;

    public static int show_replay_listen_to = 0x7f0f0171;

    public static int show_replay_subtitle = 0x7f0f0172;

    public static int show_room_preview_body = 0x7f0f0173;

    public static int show_section_on_stage = 0x7f0f0174;

    public static int show_section_the_room = 0x7f0f0175;

    public static int show_share_tile_desc = 0x7f0f0176;

    public static int show_sign_in_notify = 0x7f0f0177;

    public static int show_stage_empty_guest = 0x7f0f0178;

    public static int show_stage_empty_member = 0x7f0f0179;

    public static int show_stage_full = 0x7f0f017a;

    public static int show_stage_full_upgrade_hint = 0x7f0f017b;

    public static int show_status_anonymous = 0x7f0f017c;

    public static int show_step_down = 0x7f0f017d;

    public static int show_switch_body_last_on_stage = 0x7f0f017e;

    public static int show_switch_body_stage = 0x7f0f017f;

    public static int show_switch_title = 0x7f0f0180;

    public static int show_title_fallback = 0x7f0f0181;

    public static int show_unmute_mic = 0x7f0f0182;

    public static int start_show_body_signed_in = 0x7f0f0184;

    public static int start_show_body_signed_out = 0x7f0f0185;

    public static int start_show_title = 0x7f0f0186;

    public static int state_off = 0x7f0f0188;

    public static int state_on = 0x7f0f0189;

    public static int station_empty_body = 0x7f0f018a;

    public static int station_empty_title = 0x7f0f018b;

    public static int station_error_load = 0x7f0f018c;

    public static int station_on_air_suffix = 0x7f0f018d;

    public static int status_connecting_ellipsis = 0x7f0f018f;

    public static int status_listened = 0x7f0f0190;

    public static int status_loading_ellipsis = 0x7f0f0191;

    public static int status_on_stage = 0x7f0f0192;

    public static int status_pending_ellipsis = 0x7f0f0193;

    public static int theme_appearance_desc = 0x7f0f0197;

    public static int weekly_show_limit_message = 0x7f0f019a;

    public static int weekly_show_limit_next_slot = 0x7f0f019b;

    public static int wordmark_content_description = 0x7f0f019c;

    public static int wordmark_text = 0x7f0f019d;
  }

  public static final class style {
    private style() {}

    public static int Theme_Rabble = 0x7f100009;
  }

  public static final class xml {
    private xml() {}

    public static int locales_config = 0x7f120000;

    public static int network_security_config = 0x7f120001;
  }
}
