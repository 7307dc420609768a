/*
 * Gives fixed int values to a long list of names and holds nothing else: no methods, no mutable
 * state and no call order to keep. Every field is public static final with a literal initializer,
 * so each is a compile-time constant that javac copies into any class reading it. A changed value
 * therefore reaches those classes only when they are recompiled as well. Values climb down the
 * file from ALT to zoom, with a few numbers skipped, and being distinct constants they can sit
 * together as case labels in one switch.
 */
package app.resources;

/**
 * The class is final, so no subclass can add names to it, and every member is static, so readers
 * use ResourceIds.NAME without an instance. Declaration order follows the character codes of the
 * names, and uppercase letters come before lowercase ones in those codes. That is why ALT through
 * TOP_START lead the file and take the smallest values, ahead of every lowercase name.
 */
public final class ResourceIds {
  /**
   * Lowest value in the class. The highest, zoom, is 2131298134, so the range spans 2131298134 -
   * 2131296256 = 1878 steps above ALT. A value derived from these constants can be checked against
   * that range before it is used as an offset from ALT.
   */
  public static final int ALT = 2131296256;

  public static final int BOTTOM_END = 2131296257;

  public static final int BOTTOM_START = 2131296258;

  public static final int CTRL = 2131296259;

  public static final int FUNCTION = 2131296260;

  public static final int META = 2131296261;

  public static final int SHIFT = 2131296262;

  public static final int SYM = 2131296263;

  /**
   * TOP_END sorts before TOP_START because 'E' comes before 'S', so TOP_END takes 2131296264 and
   * TOP_START the next value, 2131296265, even though the two names share the TOP_ prefix.
   */
  public static final int TOP_END = 2131296264;

  public static final int TOP_START = 2131296265;

  /**
   * First lowercase name, one above TOP_START: 2131296265 + 1 = 2131296266. The uppercase and
   * lowercase groups meet here with no skipped value between them.
   */
  public static final int about_build_date = 2131296266;

  public static final int about_fcm_token = 2131296267;

  public static final int about_flipboard_copyright = 2131296268;

  public static final int about_flipboard_logo = 2131296269;

  public static final int about_flipboard_version = 2131296270;

  public static final int about_licenses = 2131296271;

  public static final int about_privacy_policy = 2131296272;

  public static final int about_terms_of_use = 2131296273;

  public static final int about_udid = 2131296274;

  public static final int about_userid = 2131296275;

  public static final int accessibility_action_clickable_span = 2131296276;

  /**
   * The numbered series runs in text order, not numeric order: _0 is 2131296277 and _1 is
   * 2131296278, then _10 through _19 take 2131296279 to 2131296288 before _2 gets 2131296289.
   * Adding an index n to _0 therefore does not give the value for suffix n.
   */
  public static final int accessibility_custom_action_0 = 2131296277;

  public static final int accessibility_custom_action_1 = 2131296278;

  public static final int accessibility_custom_action_10 = 2131296279;

  public static final int accessibility_custom_action_11 = 2131296280;

  public static final int accessibility_custom_action_12 = 2131296281;

  public static final int accessibility_custom_action_13 = 2131296282;

  public static final int accessibility_custom_action_14 = 2131296283;

  public static final int accessibility_custom_action_15 = 2131296284;

  public static final int accessibility_custom_action_16 = 2131296285;

  public static final int accessibility_custom_action_17 = 2131296286;

  public static final int accessibility_custom_action_18 = 2131296287;

  public static final int accessibility_custom_action_19 = 2131296288;

  /**
   * Worked example of the text ordering: _2 is 2131296289, which is _0 + 12 rather than _0 + 2,
   * because the ten names _10 to _19 sit between _1 and _2.
   */
  public static final int accessibility_custom_action_2 = 2131296289;

  public static final int accessibility_custom_action_20 = 2131296290;

  public static final int accessibility_custom_action_21 = 2131296291;

  public static final int accessibility_custom_action_22 = 2131296292;

  public static final int accessibility_custom_action_23 = 2131296293;

  public static final int accessibility_custom_action_24 = 2131296294;

  public static final int accessibility_custom_action_25 = 2131296295;

  public static final int accessibility_custom_action_26 = 2131296296;

  public static final int accessibility_custom_action_27 = 2131296297;

  public static final int accessibility_custom_action_28 = 2131296298;

  public static final int accessibility_custom_action_29 = 2131296299;

  /**
   * _3 follows _29 here for the same reason: "3" sorts after "29" as text, so _3 = 2131296300,
   * eleven values above _2.
   */
  public static final int accessibility_custom_action_3 = 2131296300;

  public static final int accessibility_custom_action_30 = 2131296301;

  public static final int accessibility_custom_action_31 = 2131296302;

  public static final int accessibility_custom_action_4 = 2131296303;

  public static final int accessibility_custom_action_5 = 2131296304;

  public static final int accessibility_custom_action_6 = 2131296305;

  public static final int accessibility_custom_action_7 = 2131296306;

  public static final int accessibility_custom_action_8 = 2131296307;

  /**
   * _9 holds the largest value of the series, 2131296308, which is 31 above _0. The series fills
   * 2131296277 to 2131296308 with no hole, so a check of _0 <= v <= _9 matches exactly these
   * names. It cannot say which suffix v has without a lookup.
   */
  public static final int accessibility_custom_action_9 = 2131296308;

  /**
   * The next name continues straight on at 2131296309, so nothing separates the numbered series
   * from the names that follow it.
   */
  public static final int account_avatar = 2131296309;

  public static final int account_login_avatar = 2131296310;

  public static final int account_login_buttons_header = 2131296311;

  public static final int account_login_buttons_skip = 2131296312;

  public static final int account_login_buttons_stub = 2131296313;

  public static final int account_login_buttons_stub_new = 2131296314;

  public static final int account_login_buttons_subheader = 2131296315;

  public static final int account_login_details_next_button = 2131296316;

  public static final int account_login_email_button = 2131296317;

  public static final int account_login_email_header = 2131296318;

  public static final int account_login_email_next_button = 2131296319;

  public static final int account_login_email_subheader = 2131296320;

  public static final int account_login_facebook_button = 2131296321;

  public static final int account_login_full_name = 2131296322;

  public static final int account_login_google_button = 2131296323;

  public static final int account_login_help_link = 2131296324;

  public static final int account_login_password = 2131296325;

  public static final int account_login_password_input_layout = 2131296326;

  public static final int account_login_samsung_button = 2131296327;

  public static final int account_login_tos_and_privacy_policy = 2131296328;

  public static final int account_login_twitter_button = 2131296329;

  public static final int account_login_username = 2131296330;

  public static final int account_login_username_or_email = 2131296331;

  public static final int account_login_username_or_email_input_layout = 2131296332;

  public static final int account_login_viewflipper = 2131296333;

  public static final int action0 = 2131296334;

  public static final int action_bar = 2131296335;

  public static final int action_bar_activity_content = 2131296336;

  public static final int action_bar_container = 2131296337;

  public static final int action_bar_root = 2131296338;

  public static final int action_bar_spinner = 2131296339;

  public static final int action_bar_subtitle = 2131296340;

  public static final int action_bar_title = 2131296341;

  public static final int action_container = 2131296342;

  public static final int action_context_bar = 2131296343;

  public static final int action_divider = 2131296344;

  public static final int action_image = 2131296345;

  public static final int action_list_item_description = 2131296346;

  public static final int action_list_item_icon = 2131296347;

  public static final int action_list_item_selected_icon = 2131296348;

  public static final int action_list_item_title = 2131296349;

  public static final int action_menu_divider = 2131296350;

  public static final int action_menu_presenter = 2131296351;

  public static final int action_mode_bar = 2131296352;

  public static final int action_mode_bar_stub = 2131296353;

  public static final int action_mode_close_button = 2131296354;

  public static final int action_text = 2131296355;

  public static final int actionbar_franchise_header_image = 2131296356;

  public static final int actionbar_franchise_more_text = 2131296357;

  public static final int actionbar_franchise_opt_out = 2131296358;

  public static final int actionbar_franchise_promoted_text = 2131296359;

  public static final int actionbar_franchise_title = 2131296360;

  public static final int actions = 2131296361;

  public static final int activated = 2131296362;

  public static final int activepage_wrapper_recyclerview_id = 2131296363;

  public static final int activity_chooser_view_content = 2131296364;

  public static final int activity_item_avatar = 2131296365;

  public static final int activity_item_comment = 2131296366;

  public static final int activity_item_divider_bottom = 2131296367;

  public static final int activity_item_icon = 2131296368;

  public static final int activity_item_title = 2131296369;

  public static final int ad_buttons = 2131296370;

  public static final int add = 2131296371;

  public static final int additional_feedback = 2131296372;

  public static final int adjust_height = 2131296373;

  public static final int adjust_width = 2131296374;

  public static final int admin_attach_screenshot_button = 2131296375;

  public static final int admin_attachment_imageview = 2131296376;

  public static final int admin_attachment_message_layout = 2131296377;

  public static final int admin_attachment_request_text = 2131296378;

  public static final int admin_date_text = 2131296379;

  public static final int admin_image_attachment_message_container = 2131296380;

  public static final int admin_image_message_layout = 2131296381;

  public static final int admin_message = 2131296382;

  public static final int admin_message_container = 2131296383;

  public static final int admin_message_text = 2131296384;

  public static final int admin_review_message_layout = 2131296385;

  public static final int admin_suggestion_message = 2131296386;

  public static final int admin_suggestion_message_layout = 2131296387;

  public static final int admin_text_message_layout = 2131296388;

  public static final int agent_screenshot_request_message_layout = 2131296389;

  public static final int agent_typing_container = 2131296390;

  public static final int agent_typing_indicator = 2131296391;

  public static final int album_item_action_bar = 2131296392;

  public static final int album_item_title = 2131296393;

  public static final int alertTitle = 2131296394;

  /**
   * Value 2131296395 is skipped: alertTitle has 2131296394 and always has 2131296396. A table
   * indexed by value minus ALT would need a slot for offset 139 that no name here fills, and
   * always lands at offset 140.
   */
  public static final int always = 2131296396;

  public static final int animated_gif_loading_tag = 2131296397;

  public static final int appwidget_loading_logo = 2131296398;

  public static final int appwidget_sample = 2131296399;

  public static final int appwidget_sample_cta = 2131296400;

  public static final int appwidget_sample_logo = 2131296401;

  public static final int appwidget_sample_subtitle = 2131296402;

  public static final int appwidget_sample_title = 2131296403;

  public static final int arrowDown = 2131296404;

  public static final int async = 2131296405;

  public static final int attachment_date = 2131296406;

  public static final int attachment_file_name = 2131296407;

  public static final int attachment_file_size = 2131296408;

  public static final int attachment_file_type = 2131296409;

  public static final int attachment_icon = 2131296410;

  public static final int attribution = 2131296411;

  public static final int attribution_avatar = 2131296412;

  public static final int attribution_badge = 2131296413;

  public static final int attribution_comment_button = 2131296414;

  public static final int attribution_face_pile = 2131296415;

  public static final int attribution_flipped = 2131296416;

  public static final int attribution_like_button = 2131296417;

  public static final int attribution_reason = 2131296418;

  public static final int attribution_retweet_author = 2131296419;

  public static final int attribution_service_icon = 2131296420;

  public static final int attribution_share_button = 2131296421;

  public static final int attribution_status_body = 2131296422;

  public static final int attribution_subtitle = 2131296423;

  public static final int attribution_title = 2131296424;

  public static final int attribution_title_container = 2131296425;

  public static final int attribution_topic_tag = 2131296426;

  public static final int audio_item_center_container = 2131296427;

  public static final int auth_cancel = 2131296428;

  public static final int auth_progress = 2131296429;

  public static final int auth_text = 2131296430;

  public static final int auth_web_view = 2131296431;

  public static final int authentication_failed_body = 2131296432;

  public static final int authentication_failed_title = 2131296433;

  public static final int author_avatar = 2131296434;

  public static final int author_name = 2131296435;

  public static final int author_text = 2131296436;

  public static final int auto = 2131296437;

  public static final int automatic = 2131296438;

  public static final int autoplay_play_button = 2131296439;

  public static final int autoplay_progress_bar = 2131296440;

  public static final int autoplay_video_action_bar = 2131296441;

  public static final int autoplay_video_image = 2131296442;

  public static final int autoplay_video_publisher = 2131296443;

  public static final int autoplay_video_title = 2131296444;

  public static final int autoplay_video_view = 2131296445;

  public static final int avatar = 2131296446;

  public static final int avatar_chooser_option_row_icon = 2131296447;

  public static final int avatar_chooser_option_row_text = 2131296448;

  public static final int avatar_image = 2131296449;

  public static final int avatar_rectangle_color = 2131296450;

  public static final int back_to_flipboard_button = 2131296451;

  public static final int background = 2131296452;

  public static final int background_image = 2131296453;

  public static final int bag_board_search_field = 2131296454;

  public static final int bag_board_source_check = 2131296455;

  public static final int bag_board_source_image = 2131296456;

  public static final int bag_board_source_subtitle = 2131296457;

  public static final int bag_board_source_title = 2131296458;

  public static final int bag_board_sources_recyclerview = 2131296459;

  /**
   * 2131296460 is skipped between bag_board_sources_recyclerview (2131296459) and beginning
   * (2131296461). Counting names from ALT therefore falls one short of the value offset from this
   * point on.
   */
  public static final int beginning = 2131296461;

  public static final int blocked_list = 2131296462;

  public static final int blocking = 2131296463;

  public static final int board_creator_boards_list = 2131296464;

  public static final int board_creator_bottom_line = 2131296465;

  public static final int board_creator_input = 2131296466;

  public static final int board_creator_loading_failed_viewstub = 2131296467;

  public static final int board_creator_loading_indicator = 2131296468;

  public static final int board_creator_mask = 2131296469;

  public static final int board_creator_search_icon = 2131296470;

  public static final int board_item_subtitle = 2131296471;

  public static final int board_item_title = 2131296472;

  public static final int board_list_header_title = 2131296473;

  public static final int board_related_topic_row_header = 2131296474;

  public static final int bottom = 2131296475;

  /**
   * bottomToTop (2131296476) sits between bottom (2131296475) and bottom_line (2131296477) because
   * 'T' has a lower character code than '_'. Mixed-case names are placed by code, not by a
   * case-blind alphabet.
   */
  public static final int bottomToTop = 2131296476;

  public static final int bottom_line = 2131296477;

  public static final int bottom_nav_ui_bottom_nav = 2131296478;

  public static final int bottom_nav_ui_view_flipper = 2131296479;

  public static final int bottom_nav_view_bottom_line = 2131296480;

  public static final int bottom_nav_view_dot = 2131296481;

  public static final int bottom_nav_view_icon = 2131296482;

  public static final int bottom_sheet_content_view = 2131296483;

  public static final int bottom_sheet_done_button = 2131296484;

  public static final int bottom_sheet_layout_id = 2131296485;

  public static final int bottomtext = 2131296486;

  public static final int box_count = 2131296487;

  public static final int brickAuthor = 2131296488;

  public static final int brickImage = 2131296489;

  public static final int brickImageContainer = 2131296490;

  public static final int brickTitle = 2131296491;

  public static final int brick_gradient = 2131296492;

  public static final int browser_actions_header_text = 2131296493;

  public static final int browser_actions_menu_item_icon = 2131296494;

  public static final int browser_actions_menu_item_text = 2131296495;

  public static final int browser_actions_menu_items = 2131296496;

  public static final int browser_actions_menu_view = 2131296497;

  public static final int btn_inventory_pager = 2131296498;

  public static final int btn_preview = 2131296499;

  public static final int btn_preview_icon = 2131296500;

  public static final int btn_preview_label = 2131296501;

  public static final int btn_preview_left_space = 2131296502;

  public static final int btn_preview_loading = 2131296503;

  public static final int btn_preview_right_space = 2131296504;

  public static final int btn_preview_title = 2131296505;

  public static final int btn_texts = 2131296506;

  public static final int button = 2131296507;

  /**
   * buttonPanel (2131296508) comes ahead of button_container (2131296509) for the same reason: the
   * uppercase 'P' sorts before the underscore.
   */
  public static final int buttonPanel = 2131296508;

  public static final int button_container = 2131296509;

  public static final int button_containers = 2131296510;

  public static final int button_retry = 2131296511;

  public static final int camera_icon = 2131296512;

  public static final int cancel_action = 2131296513;

  public static final int cancel_button = 2131296514;

  public static final int canvas = 2131296515;

  public static final int caption_layout = 2131296516;

  public static final int caption_text = 2131296517;

  public static final int carousel = 2131296518;

  public static final int carousel_background_darkening = 2131296519;

  public static final int carousel_background_pager = 2131296520;

  public static final int carousel_title = 2131296521;

  public static final int carousel_view = 2131296522;

  public static final int center = 2131296523;

  /**
   * Three values, 2131296524 to 2131296526, are skipped between center (2131296523) and change
   * (2131296527). This is the widest hole so far, so change - center = 4 although the two names
   * are neighbours.
   */
  public static final int change = 2131296527;

  public static final int checkbox = 2131296528;

  public static final int checked = 2131296529;

  public static final int checkmark = 2131296530;

  public static final int checkout_recycler_view = 2131296531;

  public static final int chip = 2131296532;

  public static final int chip_group = 2131296533;

  public static final int choose_link_web_view = 2131296534;

  public static final int chrome = 2131296535;

  public static final int chronometer = 2131296536;

  public static final int circular = 2131296537;

  public static final int clear_text = 2131296538;

  /**
   * 2131296539 and 2131296540 are skipped: clear_text is 2131296538 and close_corner is
   * 2131296541, a difference of 3 between adjacent names.
   */
  public static final int close_corner = 2131296541;

  public static final int collapseActionView = 2131296542;

  public static final int com_facebook_body_frame = 2131296543;

  public static final int com_facebook_button_xout = 2131296544;

  public static final int com_facebook_device_auth_instructions = 2131296545;

  public static final int com_facebook_fragment_container = 2131296546;

  public static final int com_facebook_login_fragment_progress_bar = 2131296547;

  public static final int com_facebook_smart_instructions_0 = 2131296548;

  public static final int com_facebook_smart_instructions_or = 2131296549;

  public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 2131296550;

  public static final int com_facebook_tooltip_bubble_view_text_body = 2131296551;

  public static final int com_facebook_tooltip_bubble_view_top_pointer = 2131296552;

  public static final int comment_actions_layout = 2131296553;

  public static final int comment_avatar = 2131296554;

  public static final int comment_body = 2131296555;

  public static final int comment_downvote = 2131296556;

  public static final int comment_name = 2131296557;

  public static final int comment_removing_progress = 2131296558;

  public static final int comment_removing_status_layout = 2131296559;

  public static final int comment_response_header = 2131296560;

  public static final int comment_service_icon = 2131296561;

  public static final int comment_stats = 2131296562;

  public static final int comment_timestamp = 2131296563;

  public static final int comment_upvote = 2131296564;

  public static final int comments_bottomsheet = 2131296565;

  public static final int comments_content_stub = 2131296566;

  public static final int comments_header_badge = 2131296567;

  public static final int comments_header_caption = 2131296568;

  public static final int comments_header_description = 2131296569;

  public static final int comments_header_social_stats = 2131296570;

  public static final int comments_header_user_avatar = 2131296571;

  public static final int comments_input = 2131296572;

  public static final int comments_input_container = 2131296573;

  public static final int comments_input_fab = 2131296574;

  public static final int comments_list = 2131296575;

  public static final int comments_preview = 2131296576;

  public static final int comments_progress = 2131296577;

  public static final int comments_view_global = 2131296578;

  public static final int community_group_contributor_item_avatar = 2131296579;

  public static final int community_group_contributor_item_follow_button = 2131296580;

  public static final int community_group_contributor_item_subtitle = 2131296581;

  public static final int community_group_contributor_item_title = 2131296582;

  public static final int community_group_contributors_description = 2131296583;

  public static final int community_group_contributors_tab = 2131296584;

  public static final int community_group_contributors_title = 2131296585;

  public static final int community_group_contributors_view_pager = 2131296586;

  public static final int community_group_header_image = 2131296587;

  public static final int community_group_header_metric_bar = 2131296588;

  public static final int community_group_header_subtitle = 2131296589;

  public static final int community_group_header_title = 2131296590;

  public static final int community_group_join_avatar = 2131296591;

  public static final int community_group_join_bio = 2131296592;

  public static final int community_group_join_button = 2131296593;

  public static final int community_group_join_description = 2131296594;

  public static final int community_group_join_full_name = 2131296595;

  public static final int community_group_join_title = 2131296596;

  public static final int confirm_button = 2131296597;

  public static final int confirm_email_confirm_button = 2131296598;

  public static final int confirm_email_message = 2131296599;

  public static final int confirm_email_title = 2131296600;

  public static final int confirm_email_user_email = 2131296601;

  public static final int confirmation_code = 2131296602;

  public static final int constructed_native_ad_advertiser = 2131296603;

  public static final int constructed_native_ad_background = 2131296604;

  public static final int constructed_native_ad_call_to_action = 2131296605;

  public static final int constructed_native_ad_choices_container = 2131296606;

  public static final int constructed_native_ad_dfp_mediaview = 2131296607;

  public static final int constructed_native_ad_dfp_wrapper = 2131296608;

  public static final int constructed_native_ad_excerpt = 2131296609;

  public static final int constructed_native_ad_facebook_mediaview = 2131296610;

  public static final int constructed_native_ad_image = 2131296611;

  public static final int constructed_native_ad_promoted_text = 2131296612;

  public static final int constructed_native_ad_publisher = 2131296613;

  public static final int constructed_native_ad_publisher_logo = 2131296614;

  public static final int constructed_native_ad_publisher_logo_container = 2131296615;

  public static final int constructed_native_ad_title = 2131296616;

  public static final int contact_us_button = 2131296617;

  public static final int contact_us_hint_text = 2131296618;

  public static final int contact_us_view = 2131296619;

  public static final int container = 2131296620;

  public static final int content = 2131296621;

  public static final int contentPanel = 2131296622;

  public static final int content_container = 2131296623;

  public static final int content_drawer_row_default_layout = 2131296624;

  public static final int content_drawer_row_root = 2131296625;

  public static final int conversation_closed_view = 2131296626;

  public static final int conversation_redacted_view = 2131296627;

  public static final int conversations_divider = 2131296628;

  public static final int coordinator = 2131296629;

  public static final int cover_flip_hint = 2131296630;

  public static final int create_magazine_button = 2131296631;

  public static final int create_magazine_content = 2131296632;

  public static final int create_magazine_description = 2131296633;

  public static final int create_magazine_mode_text = 2131296634;

  public static final int create_magazine_privacy_text = 2131296635;

  public static final int create_magazine_privacy_toggle = 2131296636;

  public static final int create_magazine_space = 2131296637;

  public static final int create_magazine_title = 2131296638;

  public static final int create_magazine_view_flipper = 2131296639;

  public static final int csat_dislike_msg = 2131296640;

  public static final int csat_like_msg = 2131296641;

  public static final int csat_message = 2131296642;

  public static final int csat_msg_container = 2131296643;

  public static final int csat_view_layout = 2131296644;

  public static final int curation_edu_next = 2131296645;

  public static final int curation_edu_page_header = 2131296646;

  public static final int curation_edu_page_image = 2131296647;

  public static final int curation_edu_page_subhead = 2131296648;

  public static final int curation_edu_pager = 2131296649;

  public static final int curation_edu_progress = 2131296650;

  public static final int custom = 2131296651;

  public static final int customPanel = 2131296652;

  public static final int cut = 2131296653;

  public static final int dark = 2131296654;

  public static final int date = 2131296655;

  public static final int date_picker_actions = 2131296656;

  public static final int debug_item_row_image = 2131296657;

  public static final int debug_item_row_subtext = 2131296658;

  public static final int debug_item_row_title = 2131296659;

  public static final int debug_json_menu_share = 2131296660;

  public static final int debug_json_search = 2131296661;

  public static final int debug_listview = 2131296662;

  public static final int debug_report_bug = 2131296663;

  public static final int debug_settings = 2131296664;

  public static final int decor_content_parent = 2131296665;

  public static final int default_activity_button = 2131296666;

  public static final int description = 2131296667;

  public static final int design_bottom_sheet = 2131296668;

  public static final int design_menu_item_action_area = 2131296669;

  public static final int design_menu_item_action_area_stub = 2131296670;

  public static final int design_menu_item_text = 2131296671;

  public static final int design_navigation_view = 2131296672;

  public static final int detail = 2131296673;

  public static final int details_fragment_container = 2131296674;

  public static final int dfp_debug_menu = 2131296675;

  public static final int dfp_mediaview_mute_button = 2131296676;

  public static final int dfp_mediaview_play_button = 2131296677;

  public static final int dialog_button = 2131296678;

  /**
   * 2131296679 is skipped before this constant, which is 2131296680, one more than two above
   * dialog_button (2131296678).
   */
  public static final int dimiss_button = 2131296680;

  /**
   * A second single skip follows at once: 2131296681 is unused, so disableHome is 2131296682. Two
   * holes in a row mean dialog_button to disableHome covers five values for three names.
   */
  public static final int disableHome = 2131296682;

  public static final int display_always = 2131296683;

  public static final int divider = 2131296684;

  public static final int down = 2131296685;

  public static final int download_attachment_progressbar = 2131296686;

  public static final int download_button = 2131296687;

  public static final int download_progressbar_container = 2131296688;

  public static final int dropdown_menu = 2131296689;

  public static final int dynamic = 2131296690;

  public static final int edit_query = 2131296691;

  public static final int edit_text = 2131296692;

  public static final int edu_module_background = 2131296693;

  public static final int edu_module_body = 2131296694;

  public static final int edu_module_button = 2131296695;

  public static final int edu_module_header_icon = 2131296696;

  public static final int edu_module_title = 2131296697;

  public static final int edu_sheet_action_primary = 2131296698;

  public static final int edu_sheet_action_secondary = 2131296699;

  public static final int edu_sheet_action_wrapper = 2131296700;

  public static final int edu_sheet_description = 2131296701;

  public static final int edu_sheet_title = 2131296702;

  public static final int empty = 2131296703;

  public static final int empty_button = 2131296704;

  public static final int empty_container = 2131296705;

  public static final int empty_spinner = 2131296706;

  public static final int empty_text = 2131296707;

  public static final int empty_title = 2131296708;

  public static final int empty_view = 2131296709;

  public static final int end = 2131296710;

  public static final int end_padder = 2131296711;

  /**
   * 2131296712 and 2131296713 are skipped: end_padder is 2131296711 and errorReplyTextView is
   * 2131296714. Each of these skips widens the difference between a name's value offset and its
   * position in the list.
   */
  public static final int errorReplyTextView = 2131296714;

  public static final int excerpt = 2131296715;

  /**
   * 2131296716 is skipped between excerpt (2131296715) and this constant (2131296717). The exo_
   * names after it run consecutively up to exo_vr at 2131296740.
   */
  public static final int exo_ad_overlay = 2131296717;

  public static final int exo_artwork = 2131296718;

  public static final int exo_buffering = 2131296719;

  public static final int exo_content_frame = 2131296720;

  public static final int exo_controller = 2131296721;

  public static final int exo_controller_placeholder = 2131296722;

  public static final int exo_duration = 2131296723;

  public static final int exo_error_message = 2131296724;

  public static final int exo_ffwd = 2131296725;

  public static final int exo_next = 2131296726;

  public static final int exo_overlay = 2131296727;

  public static final int exo_pause = 2131296728;

  public static final int exo_play = 2131296729;

  public static final int exo_position = 2131296730;

  public static final int exo_prev = 2131296731;

  public static final int exo_progress = 2131296732;

  public static final int exo_progress_placeholder = 2131296733;

  public static final int exo_repeat_toggle = 2131296734;

  public static final int exo_rew = 2131296735;

  public static final int exo_shuffle = 2131296736;

  public static final int exo_shutter = 2131296737;

  public static final int exo_subtitles = 2131296738;

  public static final int exo_track_selection_view = 2131296739;

  public static final int exo_vr = 2131296740;

  public static final int expand_activities_button = 2131296741;

  public static final int expanded_menu = 2131296742;

  public static final int explanation = 2131296743;

  public static final int explore_tab_list_view = 2131296744;

  public static final int extra = 2131296745;

  public static final int fade = 2131296746;

  public static final int faq_content_view = 2131296747;

  public static final int faq_fragment_container = 2131296748;

  public static final int favorites_remove_icon = 2131296749;

  public static final int favorites_reorder_count = 2131296750;

  public static final int favorites_reorder_icon = 2131296751;

  public static final int favorites_reorder_item_image = 2131296752;

  public static final int favorites_reorder_item_personalize = 2131296753;

  public static final int favorites_reorder_item_title_icon = 2131296754;

  public static final int favorites_reorder_item_title_text = 2131296755;

  public static final int favorites_reorder_recycler_view = 2131296756;

  public static final int feed_header_community_background_image = 2131296757;

  public static final int feed_header_community_metric_bar = 2131296758;

  public static final int feed_header_community_subtitle = 2131296759;

  public static final int feed_header_community_title = 2131296760;

  public static final int feed_header_magazine_author = 2131296761;

  public static final int feed_header_magazine_image = 2131296762;

  public static final int feed_header_magazine_image_container = 2131296763;

  public static final int feed_header_magazine_metric_bar = 2131296764;

  public static final int feed_header_magazine_subtitle = 2131296765;

  public static final int feed_header_magazine_title = 2131296766;

  public static final int feed_header_profile_header = 2131296767;

  public static final int feed_header_profile_metric_bar = 2131296768;

  public static final int feed_header_today_tab_description = 2131296769;

  public static final int feed_header_today_tab_title = 2131296770;

  public static final int feed_header_topic_followers_count = 2131296771;

  public static final int feed_header_topic_title = 2131296772;

  public static final int fill = 2131296773;

  /**
   * 2131296774 and 2131296775 are skipped, so filled is fill + 3 = 2131296773 + 3 = 2131296776,
   * although the names are adjacent.
   */
  public static final int filled = 2131296776;

  public static final int filter_chip = 2131296777;

  public static final int find_friends_button = 2131296778;

  /**
   * The first/second/third tile names are far apart because they sort by their first word:
   * firstSectionTile is 2131296779, secondSectionTile 2131297661 and thirdSectionTile 2131297895.
   * No step from one value gives the next.
   */
  public static final int firstSectionTile = 2131296779;

  public static final int first_launch_cover_2nd_row_square = 2131296780;

  public static final int first_launch_cover_3rd_row_rectangle = 2131296781;

  public static final int first_launch_cover_background = 2131296782;

  public static final int first_launch_cover_bottom_area = 2131296783;

  public static final int first_launch_cover_continue = 2131296784;

  public static final int first_launch_cover_header = 2131296785;

  public static final int first_launch_cover_logo = 2131296786;

  public static final int first_launch_cover_sign_in = 2131296787;

  public static final int first_launch_cover_subheader = 2131296788;

  public static final int first_launch_cover_subtitle = 2131296789;

  public static final int first_launch_cover_swipe_or_sign_in = 2131296790;

  public static final int first_launch_flipboard_logo = 2131296791;

  public static final int first_run_categories_grid = 2131296792;

  public static final int first_run_done_button = 2131296793;

  public static final int first_run_terms = 2131296794;

  public static final int first_run_tile_image = 2131296795;

  public static final int first_run_tile_overlay = 2131296796;

  public static final int first_run_tile_title = 2131296797;

  public static final int fit = 2131296798;

  /**
   * 2131296799 is skipped between fit (2131296798) and fixed (2131296800). fixed_height and
   * fixed_width then follow at 2131296801 and 2131296802 with no further hole.
   */
  public static final int fixed = 2131296800;

  public static final int fixed_height = 2131296801;

  public static final int fixed_width = 2131296802;

  public static final int fl_menu_layout = 2131296803;

  public static final int flip_button_edit_text = 2131296804;

  public static final int flip_compose_image_fullscreen = 2131296805;

  public static final int flip_compose_lower_layout = 2131296806;

  public static final int flip_compose_minimized_bottom = 2131296807;

  public static final int flip_compose_minimized_camera = 2131296808;

  public static final int flip_compose_minimized_link = 2131296809;

  public static final int flip_compose_post_button = 2131296810;

  public static final int flip_compose_toolbar_wrapper = 2131296811;

  public static final int flip_compose_vert_linear_layout = 2131296812;

  public static final int flip_hint = 2131296813;

  public static final int flip_it_button = 2131296814;

  public static final int flip_ui_commentary = 2131296815;

  public static final int flip_ui_header_text = 2131296816;

  public static final int flip_ui_item_description = 2131296817;

  public static final int flip_ui_item_image = 2131296818;

  public static final int flip_ui_item_title = 2131296819;

  public static final int flip_ui_layout = 2131296820;

  public static final int flipboard_api_requests = 2131296821;

  public static final int flipboard_authenticator_scan_qr_code = 2131296822;

  public static final int flipboard_tv_home_divider = 2131296823;

  public static final int flipboard_tv_home_following = 2131296824;

  public static final int flipboard_tv_home_group_header_title = 2131296825;

  public static final int flipboard_tv_home_group_header_view_all = 2131296826;

  public static final int flipboard_tv_home_item_carousel_duration = 2131296827;

  public static final int flipboard_tv_home_item_carousel_image = 2131296828;

  public static final int flipboard_tv_home_item_carousel_publisher_avatar = 2131296829;

  public static final int flipboard_tv_home_item_carousel_publisher_title = 2131296830;

  public static final int flipboard_tv_home_item_carousel_timestamp = 2131296831;

  public static final int flipboard_tv_home_item_carousel_title = 2131296832;

  public static final int flipboard_tv_home_logo = 2131296833;

  public static final int flipboard_tv_home_module_subscription_cta_subscribe_button = 2131296834;

  /**
   * These four tile names are consecutive, 2131296835 to 2131296838, because their suffixes 1 to 4
   * are single digits and sort in the same order as their numbers. So tile_n = tile_1 + (n - 1)
   * for n from 1 to 4.
   */
  public static final int flipboard_tv_home_publisher_grid_row_tile_1 = 2131296835;

  public static final int flipboard_tv_home_publisher_grid_row_tile_2 = 2131296836;

  public static final int flipboard_tv_home_publisher_grid_row_tile_3 = 2131296837;

  public static final int flipboard_tv_home_publisher_grid_row_tile_4 = 2131296838;

  public static final int flipboard_tv_home_publisher_grid_tile_image = 2131296839;

  public static final int flipboard_tv_home_publisher_grid_tile_title = 2131296840;

  public static final int flipboard_tv_home_recyclerview = 2131296841;

  /**
   * The section grid row names form runs of consecutive values: guideline_1 and _2 at 2131296842
   * to 2131296843, image_1 to _3 at 2131296844 to 2131296846, tile_1 to _3 at 2131296847 to
   * 2131296849 and title_1 to _3 at 2131296850 to 2131296852. Within each run, value minus the _1
   * member equals suffix minus 1.
   */
  public static final int flipboard_tv_home_section_grid_row_guideline_1 = 2131296842;

  public static final int flipboard_tv_home_section_grid_row_guideline_2 = 2131296843;

  public static final int flipboard_tv_home_section_grid_row_image_1 = 2131296844;

  public static final int flipboard_tv_home_section_grid_row_image_2 = 2131296845;

  public static final int flipboard_tv_home_section_grid_row_image_3 = 2131296846;

  public static final int flipboard_tv_home_section_grid_row_tile_1 = 2131296847;

  public static final int flipboard_tv_home_section_grid_row_tile_2 = 2131296848;

  public static final int flipboard_tv_home_section_grid_row_tile_3 = 2131296849;

  public static final int flipboard_tv_home_section_grid_row_title_1 = 2131296850;

  public static final int flipboard_tv_home_section_grid_row_title_2 = 2131296851;

  public static final int flipboard_tv_home_section_grid_row_title_3 = 2131296852;

  public static final int flipboard_tv_home_section_row_avatar = 2131296853;

  public static final int flipboard_tv_home_section_row_follow_button = 2131296854;

  public static final int flipboard_tv_home_section_row_title = 2131296855;

  public static final int flipboard_tv_home_settings = 2131296856;

  public static final int flipboard_tv_home_swipe_refresh = 2131296857;

  public static final int flipboard_tv_pitch_not_now_button = 2131296858;

  public static final int flipboard_tv_pitch_page_image = 2131296859;

  public static final int flipboard_tv_pitch_page_page_value_prop_container = 2131296860;

  public static final int flipboard_tv_pitch_page_value_prop = 2131296861;

  public static final int flipboard_tv_pitch_page_value_prop_description = 2131296862;

  public static final int flipboard_tv_pitch_pager = 2131296863;

  public static final int flipboard_tv_pitch_progress_bar = 2131296864;

  public static final int flipboard_tv_pitch_try_free_button = 2131296865;

  public static final int flipboard_tv_pitch_wordmark_logo = 2131296866;

  public static final int flipboard_tv_pitch_wordmark_text = 2131296867;

  public static final int flipped_attribution_title = 2131296868;

  public static final int flipped_author_name = 2131296869;

  public static final int flipped_service_icon = 2131296870;

  public static final int flipped_subtitle = 2131296871;

  public static final int flow_fragment_container = 2131296872;

  public static final int flow_list = 2131296873;

  /**
   * 2131296874 is skipped between flow_list (2131296873) and follow_button (2131296875). The
   * follow_ names after it continue without a gap.
   */
  public static final int follow_button = 2131296875;

  public static final int follow_button_flipper = 2131296876;

  public static final int follow_button_internal = 2131296877;

  public static final int follow_discovery_framing_header = 2131296878;

  public static final int follow_discovery_framing_sub_header = 2131296879;

  public static final int follow_discovery_list_header = 2131296880;

  public static final int follow_discovery_list_item_avatar = 2131296881;

  public static final int follow_discovery_list_item_follow_button = 2131296882;

  public static final int follow_discovery_list_item_subtitle = 2131296883;

  public static final int follow_discovery_list_item_title = 2131296884;

  public static final int follow_magazine_button = 2131296885;

  public static final int followers_list_empty_state_button = 2131296886;

  public static final int followers_list_empty_state_container = 2131296887;

  public static final int followers_list_empty_state_description = 2131296888;

  public static final int followers_list_empty_state_icon = 2131296889;

  public static final int followers_list_empty_state_title = 2131296890;

  public static final int followers_list_recyclerview = 2131296891;

  public static final int following_button_internal = 2131296892;

  public static final int footer_message = 2131296893;

  public static final int forever = 2131296894;

  public static final int fragment_container = 2131296895;

  public static final int fragment_container_view_tag = 2131296896;

  public static final int fragment_discovery_explore_tab = 2131296897;

  public static final int fragment_discovery_explore_view_pager = 2131296898;

  public static final int fullscreen_widget_widget = 2131296899;

  public static final int generic_attachment_preview = 2131296900;

  public static final int generic_webview_loading_progress = 2131296901;

  public static final int generic_webview_webview = 2131296902;

  public static final int ghost_view = 2131296903;

  public static final int ghost_view_holder = 2131296904;

  public static final int global_commentary_comment_overflow_count = 2131296905;

  public static final int global_commentary_remainder_display_message = 2131296906;

  public static final int global_commentary_reply_to_thread_button_avatar = 2131296907;

  public static final int global_commentary_reply_to_thread_button_badge = 2131296908;

  public static final int global_commentary_reply_to_thread_button_label = 2131296909;

  public static final int global_commentary_show_more_progress_bar = 2131296910;

  public static final int global_commentary_thread_overflow_count = 2131296911;

  public static final int global_commentary_thread_overflow_view = 2131296912;

  public static final int gone = 2131296913;

  public static final int gradient = 2131296914;

  public static final int gradient_bottom = 2131296915;

  public static final int grid = 2131296916;

  public static final int group_divider = 2131296917;

  public static final int group_items = 2131296918;

  public static final int group_items_scroller = 2131296919;

  /**
   * 2131296920 is skipped: group_items_scroller is 2131296919 and header 2131296921.
   */
  public static final int header = 2131296921;

  public static final int header_drop_arrow = 2131296922;

  public static final int header_title = 2131296923;

  public static final int header_title_image = 2131296924;

  public static final int helpful_button = 2131296925;

  public static final int hero = 2131296926;

  /**
   * 2131296927 is skipped between hero (2131296926) and highlight (2131296928). This is the third
   * single skip within ten values of header.
   */
  public static final int highlight = 2131296928;

  public static final int history_loading_layout_view = 2131296929;

  public static final int home = 2131296930;

  public static final int homeAsUp = 2131296931;

  public static final int home_carousel_header_edit_home = 2131296932;

  public static final int home_carousel_header_wrapper = 2131296933;

  public static final int home_carousel_title_slider = 2131296934;

  public static final int home_carousel_viewpager = 2131296935;

  public static final int homescreen_mraid_ad_container = 2131296936;

  public static final int horizontal = 2131296937;

  public static final int horizontal_separator = 2131296938;

  public static final int host = 2131296939;

  /**
   * The hs__ names, with two underscores, come ahead of hs_download_foreground_view (2131297007)
   * because the second '_' sorts before 'd'. The whole hs__ block therefore fills 2131296940 to
   * 2131297006 first.
   */
  public static final int hs__action_done = 2131296940;

  public static final int hs__addAttachmentBtn = 2131296941;

  public static final int hs__attach_screenshot = 2131296942;

  public static final int hs__bottom_sheet = 2131296943;

  public static final int hs__bottom_sheet_container = 2131296944;

  public static final int hs__bottomsheet_coordinator = 2131296945;

  public static final int hs__collapsed_picker_header_text = 2131296946;

  public static final int hs__confirmation = 2131296947;

  public static final int hs__contact_us = 2131296948;

  /**
   * conversationDetail (2131296949), conversationDetailWrapper (2131296950) and conversation_icon
   * (2131296951) sit in this order because "Detail" sorts before "_icon" ('D' before '_'), and a
   * shorter name sorts before a longer one that extends it.
   */
  public static final int hs__conversationDetail = 2131296949;

  public static final int hs__conversationDetailWrapper = 2131296950;

  public static final int hs__conversation_icon = 2131296951;

  public static final int hs__csat_option = 2131296952;

  public static final int hs__email = 2131296953;

  public static final int hs__emailWrapper = 2131296954;

  public static final int hs__empty_picker_view = 2131296955;

  public static final int hs__expanded_picker_header_text = 2131296956;

  public static final int hs__messageText = 2131296957;

  public static final int hs__messagesList = 2131296958;

  public static final int hs__new_conversation = 2131296959;

  public static final int hs__new_conversation_btn = 2131296960;

  public static final int hs__new_conversation_footer_reason = 2131296961;

  public static final int hs__notification_badge = 2131296962;

  public static final int hs__notification_badge_padding = 2131296963;

  public static final int hs__option = 2131296964;

  public static final int hs__optionsList = 2131296965;

  public static final int hs__picker_action_back = 2131296966;

  public static final int hs__picker_action_clear = 2131296967;

  public static final int hs__picker_action_collapse = 2131296968;

  public static final int hs__picker_action_expand = 2131296969;

  public static final int hs__picker_action_search = 2131296970;

  public static final int hs__picker_collapsed_header = 2131296971;

  public static final int hs__picker_collapsed_shadow = 2131296972;

  public static final int hs__picker_expanded_header = 2131296973;

  public static final int hs__picker_expanded_shadow = 2131296974;

  public static final int hs__picker_header_container = 2131296975;

  public static final int hs__picker_header_search = 2131296976;

  public static final int hs__screenshot = 2131296977;

  public static final int hs__search = 2131296978;

  public static final int hs__sendMessageBtn = 2131296979;

  public static final int hs__si_background_dim_view = 2131296980;

  public static final int hs__si_collapsed_shadow = 2131296981;

  public static final int hs__si_edit_text_view = 2131296982;

  public static final int hs__si_empty_search_result_view = 2131296983;

  public static final int hs__si_error_reply_text_view = 2131296984;

  public static final int hs__si_header_action_button_container = 2131296985;

  public static final int hs__si_header_collapse_button = 2131296986;

  public static final int hs__si_header_collapsed_text = 2131296987;

  public static final int hs__si_header_collapsed_view_container = 2131296988;

  public static final int hs__si_header_container = 2131296989;

  public static final int hs__si_header_cross_button = 2131296990;

  public static final int hs__si_header_expand_button = 2131296991;

  public static final int hs__si_header_expanded_shadow = 2131296992;

  public static final int hs__si_header_expanded_text = 2131296993;

  public static final int hs__si_header_expanded_view_container = 2131296994;

  public static final int hs__si_intents_recycler_view = 2131296995;

  public static final int hs__si_scrollable_view_container = 2131296996;

  public static final int hs__si_send_button_view = 2131296997;

  public static final int hs__smart_intent_container_layout = 2131296998;

  public static final int hs__smart_intent_next_icon_view = 2131296999;

  public static final int hs__smart_intent_text_View = 2131297000;

  public static final int hs__smart_intent_title_text_View = 2131297001;

  public static final int hs__start_new_conversation = 2131297002;

  public static final int hs__support_ui_parent_container = 2131297003;

  public static final int hs__toolbar = 2131297004;

  public static final int hs__username = 2131297005;

  public static final int hs__usernameWrapper = 2131297006;

  public static final int hs_download_foreground_view = 2131297007;

  public static final int hs_logo = 2131297008;

  public static final int icon = 2131297009;

  public static final int icon_button_icon = 2131297010;

  public static final int icon_button_loading_indicator = 2131297011;

  public static final int icon_button_loading_text = 2131297012;

  public static final int icon_button_loading_viewgroup = 2131297013;

  public static final int icon_button_text = 2131297014;

  public static final int icon_group = 2131297015;

  public static final int icon_only = 2131297016;

  public static final int ifRoom = 2131297017;

  public static final int image = 2131297018;

  public static final int image_container = 2131297019;

  public static final int image_load_subscriber_tag = 2131297020;

  public static final int imageview_container = 2131297021;

  public static final int info = 2131297022;

  public static final int infoOver = 2131297023;

  public static final int infoUnder = 2131297024;

  public static final int infoUnderWithExtra = 2131297025;

  public static final int info_icon = 2131297026;

  public static final int inline = 2131297027;

  public static final int install_card_app_icon = 2131297028;

  public static final int install_card_bar_pull = 2131297029;

  public static final int install_card_body = 2131297030;

  public static final int install_card_icon_layout = 2131297031;

  public static final int install_card_primary_action = 2131297032;

  public static final int install_card_secondary_action = 2131297033;

  public static final int install_card_title = 2131297034;

  public static final int install_sheet_app_icon = 2131297035;

  public static final int install_sheet_app_subtitle_text = 2131297036;

  public static final int install_sheet_app_title_text = 2131297037;

  public static final int install_sheet_background = 2131297038;

  public static final int install_sheet_button_app = 2131297039;

  public static final int install_sheet_button_web = 2131297040;

  public static final int install_sheet_loading = 2131297041;

  public static final int install_sheet_progress_bar = 2131297042;

  public static final int install_sheet_title_text = 2131297043;

  public static final int inter_container = 2131297044;

  public static final int inventory_icon = 2131297045;

  public static final int inventory_icon_full = 2131297046;

  public static final int inventory_icon_text = 2131297047;

  public static final int inventory_primary = 2131297048;

  public static final int inventory_primary_placeholder = 2131297049;

  public static final int inventory_root = 2131297050;

  public static final int inventory_secondary = 2131297051;

  public static final int inventory_secondary_placeholder = 2131297052;

  public static final int invisible = 2131297053;

  public static final int issue_publish_id_label = 2131297054;

  public static final int italic = 2131297055;

  public static final int item_action_bar = 2131297056;

  public static final int item_action_bar_attribution = 2131297057;

  public static final int item_action_bar_caption = 2131297058;

  public static final int item_action_bar_comment_box = 2131297059;

  public static final int item_action_bar_flip_button = 2131297060;

  public static final int item_action_bar_like_button = 2131297061;

  public static final int item_action_bar_more_button = 2131297062;

  public static final int item_action_bar_overflow = 2131297063;

  public static final int item_action_bar_social_text = 2131297064;

  public static final int item_album_topic_tag = 2131297065;

  public static final int item_details = 2131297066;

  public static final int item_duration = 2131297067;

  public static final int item_host = 2131297068;

  public static final int item_image = 2131297069;

  public static final int item_image_phone_attribution_text = 2131297070;

  public static final int item_image_phone_attribution_wrapper = 2131297071;

  public static final int item_image_phone_service_icon = 2131297072;

  public static final int item_image_phone_topic_tag = 2131297073;

  public static final int item_image_tablet_site_attribution = 2131297074;

  public static final int item_play_overlay = 2131297075;

  public static final int item_post_attribution_small = 2131297076;

  public static final int item_post_cover_attribution_small = 2131297077;

  public static final int item_post_cover_excerpt = 2131297078;

  public static final int item_post_cover_image = 2131297079;

  public static final int item_post_cover_section_actions = 2131297080;

  public static final int item_post_cover_title = 2131297081;

  public static final int item_post_cover_video = 2131297082;

  public static final int item_post_cover_video_indicator = 2131297083;

  public static final int item_post_excerpt = 2131297084;

  public static final int item_post_image = 2131297085;

  public static final int item_post_image_attribution = 2131297086;

  public static final int item_post_item_action_bar = 2131297087;

  public static final int item_post_publisher = 2131297088;

  public static final int item_post_tablet_attribution = 2131297089;

  public static final int item_post_tablet_buttons_container = 2131297090;

  public static final int item_post_tablet_excerpt = 2131297091;

  public static final int item_post_tablet_flip_button = 2131297092;

  public static final int item_post_tablet_image = 2131297093;

  public static final int item_post_tablet_image_attribution = 2131297094;

  public static final int item_post_tablet_overflow_button = 2131297095;

  public static final int item_post_tablet_title = 2131297096;

  public static final int item_post_title = 2131297097;

  public static final int item_post_topic_tag = 2131297098;

  public static final int item_post_video = 2131297099;

  public static final int item_post_video_indicator = 2131297100;

  public static final int item_reason = 2131297101;

  public static final int item_service_icon = 2131297102;

  public static final int item_subtitle = 2131297103;

  public static final int item_title = 2131297104;

  public static final int item_touch_helper_previous_elevation = 2131297105;

  public static final int iv_background = 2131297106;

  public static final int iv_logo = 2131297107;

  public static final int join_group_layout = 2131297108;

  public static final int json = 2131297109;

  public static final int label = 2131297110;

  public static final int labeled = 2131297111;

  public static final int large = 2131297112;

  public static final int largeLabel = 2131297113;

  public static final int left = 2131297114;

  public static final int leftToRight = 2131297115;

  public static final int light = 2131297116;

  public static final int like_status = 2131297117;

  /**
   * line1 and line3 hold adjacent values, 2131297118 and 2131297119, so the digits in these names
   * do not predict the distance between their values.
   */
  public static final int line1 = 2131297118;

  public static final int line3 = 2131297119;

  public static final int linear_link_layout = 2131297120;

  public static final int linear_photo_layout = 2131297121;

  public static final int link_icon = 2131297122;

  public static final int link_post_button = 2131297123;

  public static final int list = 2131297124;

  public static final int listMode = 2131297125;

  public static final int list_empty_text = 2131297126;

  public static final int list_fragment_container = 2131297127;

  public static final int list_header_action = 2131297128;

  public static final int list_header_title = 2131297129;

  public static final int list_item = 2131297130;

  public static final int list_item_action = 2131297131;

  public static final int list_item_description = 2131297132;

  public static final int list_item_icon = 2131297133;

  public static final int list_item_icon_badge = 2131297134;

  public static final int list_item_title = 2131297135;

  public static final int listview_icon = 2131297136;

  public static final int listview_icon_ctr = 2131297137;

  public static final int loading = 2131297138;

  /**
   * 2131297139 is skipped: loading is 2131297138 and loading_error_state_view 2131297140.
   */
  public static final int loading_error_state_view = 2131297140;

  public static final int loading_error_tap_to_retry = 2131297141;

  public static final int loading_failed_action_button = 2131297142;

  public static final int loading_failed_subtitle = 2131297143;

  public static final int loading_failed_title = 2131297144;

  public static final int loading_indicator_spinner = 2131297145;

  public static final int loading_indicator_with_text = 2131297146;

  public static final int loading_progressbar = 2131297147;

  public static final int loading_state_view = 2131297148;

  public static final int local_tv_back_button = 2131297149;

  public static final int local_tv_follow_button = 2131297150;

  public static final int local_tv_loading = 2131297151;

  public static final int local_tv_location_selector_container = 2131297152;

  public static final int local_tv_location_spinner = 2131297153;

  public static final int local_tv_main = 2131297154;

  public static final int locale = 2131297155;

  public static final int login_button = 2131297156;

  public static final int logo = 2131297157;

  /**
   * 2131297158 is skipped between logo (2131297157) and this constant (2131297159). The magazine_
   * names after it run without holes up to magazine_topics_text at 2131297178.
   */
  public static final int magazine_action_privacy_text = 2131297159;

  public static final int magazine_action_privacy_toggle = 2131297160;

  public static final int magazine_by_line = 2131297161;

  public static final int magazine_carousel_list = 2131297162;

  public static final int magazine_content_from = 2131297163;

  public static final int magazine_contributors_list = 2131297164;

  public static final int magazine_grid_floating_action_button = 2131297165;

  public static final int magazine_grid_header_text = 2131297166;

  public static final int magazine_name = 2131297167;

  public static final int magazine_name_byline_right_guideline = 2131297168;

  public static final int magazine_rec_framing_header = 2131297169;

  public static final int magazine_rec_framing_subheader = 2131297170;

  public static final int magazine_tile_icons_right_spacer = 2131297171;

  public static final int magazine_tile_image = 2131297172;

  public static final int magazine_tile_options = 2131297173;

  public static final int magazine_tile_private_icon = 2131297174;

  public static final int magazine_tile_subtitle = 2131297175;

  public static final int magazine_tile_title = 2131297176;

  public static final int magazine_tile_type_icon = 2131297177;

  public static final int magazine_topics_text = 2131297178;

  public static final int main = 2131297179;

  public static final int mainOnly = 2131297180;

  public static final int masked = 2131297181;

  /**
   * 2131297182 is skipped after masked (2131297181). The md_button names that follow take
   * consecutive values 2131297183 to 2131297185 in the order Negative, Neutral, Positive, which is
   * their text order.
   */
  public static final int md_buttonDefaultNegative = 2131297183;

  public static final int md_buttonDefaultNeutral = 2131297184;

  public static final int md_buttonDefaultPositive = 2131297185;

  public static final int md_content = 2131297186;

  /**
   * md_content (2131297186) precedes md_contentListViewFrame, md_contentRecyclerView and
   * md_contentScrollView (2131297187 to 2131297189), because a name sorts before any longer name
   * that starts with it.
   */
  public static final int md_contentListViewFrame = 2131297187;

  public static final int md_contentRecyclerView = 2131297188;

  public static final int md_contentScrollView = 2131297189;

  public static final int md_control = 2131297190;

  public static final int md_customViewFrame = 2131297191;

  public static final int md_icon = 2131297192;

  public static final int md_label = 2131297193;

  public static final int md_minMax = 2131297194;

  public static final int md_promptCheckbox = 2131297195;

  public static final int md_root = 2131297196;

  public static final int md_title = 2131297197;

  public static final int md_titleFrame = 2131297198;

  public static final int media_actions = 2131297199;

  public static final int media_controller_auto_next_button = 2131297200;

  public static final int media_controller_auto_next_cancel_button = 2131297201;

  public static final int media_controller_auto_next_countdown = 2131297202;

  public static final int media_controller_auto_next_group = 2131297203;

  public static final int media_controller_auto_next_guideline_end = 2131297204;

  public static final int media_controller_auto_next_guideline_start = 2131297205;

  public static final int media_controller_auto_next_video_duration = 2131297206;

  public static final int media_controller_auto_next_video_image = 2131297207;

  public static final int media_controller_auto_next_video_publisher = 2131297208;

  public static final int media_controller_auto_next_video_title = 2131297209;

  public static final int media_controller_bottom_elements_guideline = 2131297210;

  public static final int media_controller_duration = 2131297211;

  public static final int media_controller_fullscreen = 2131297212;

  public static final int media_controller_manual_next_group = 2131297213;

  public static final int media_controller_next = 2131297214;

  public static final int media_controller_play = 2131297215;

  public static final int media_controller_playtime = 2131297216;

  public static final int media_controller_previous = 2131297217;

  public static final int media_controller_seek_bar = 2131297218;

  public static final int menu_comment = 2131297219;

  public static final int menu_flip = 2131297220;

  public static final int menu_flip_compose = 2131297221;

  public static final int menu_invite_contributors = 2131297222;

  public static final int menu_like = 2131297223;

  public static final int menu_list_common = 2131297224;

  public static final int menu_mark_unread = 2131297225;

  public static final int menu_reader_view_mode = 2131297226;

  public static final int menu_report = 2131297227;

  public static final int menu_save_image = 2131297228;

  public static final int menu_search = 2131297229;

  public static final int menu_share_social = 2131297230;

  public static final int menu_share_system = 2131297231;

  public static final int menu_show_less_like_this = 2131297232;

  public static final int menu_sign_out = 2131297233;

  public static final int menu_view_on_web = 2131297234;

  public static final int merchant_action_background = 2131297235;

  public static final int merchant_action_loading = 2131297236;

  public static final int merchant_action_progress_bar = 2131297237;

  public static final int message = 2131297238;

  public static final int messenger_send_button = 2131297239;

  public static final int metric_name = 2131297240;

  public static final int metric_value = 2131297241;

  public static final int middle = 2131297242;

  public static final int mini = 2131297243;

  public static final int month_grid = 2131297244;

  public static final int month_navigation_bar = 2131297245;

  public static final int month_navigation_fragment_toggle = 2131297246;

  public static final int month_navigation_next = 2131297247;

  public static final int month_navigation_previous = 2131297248;

  public static final int month_title = 2131297249;

  public static final int mraid_close_indicator = 2131297250;

  public static final int mraid_container = 2131297251;

  public static final int mtrl_calendar_day_selector_frame = 2131297252;

  public static final int mtrl_calendar_days_of_week = 2131297253;

  public static final int mtrl_calendar_frame = 2131297254;

  public static final int mtrl_calendar_main_pane = 2131297255;

  public static final int mtrl_calendar_months = 2131297256;

  public static final int mtrl_calendar_selection_frame = 2131297257;

  public static final int mtrl_calendar_text_input_frame = 2131297258;

  public static final int mtrl_calendar_year_selector_frame = 2131297259;

  public static final int mtrl_card_checked_layer_id = 2131297260;

  public static final int mtrl_child_content_container = 2131297261;

  public static final int mtrl_internal_children_alpha_tag = 2131297262;

  public static final int mtrl_picker_fullscreen = 2131297263;

  public static final int mtrl_picker_header = 2131297264;

  public static final int mtrl_picker_header_selection_text = 2131297265;

  public static final int mtrl_picker_header_title_and_selection = 2131297266;

  public static final int mtrl_picker_header_toggle = 2131297267;

  public static final int mtrl_picker_text_input_date = 2131297268;

  public static final int mtrl_picker_text_input_range_end = 2131297269;

  public static final int mtrl_picker_text_input_range_start = 2131297270;

  public static final int mtrl_picker_title_text = 2131297271;

  public static final int multiply = 2131297272;

  public static final int navigation_header_container = 2131297273;

  public static final int networkErrorFooter = 2131297274;

  public static final int networkErrorFooterText = 2131297275;

  public static final int networkErrorIcon = 2131297276;

  public static final int networkErrorProgressBar = 2131297277;

  public static final int never = 2131297278;

  public static final int never_display = 2131297279;

  /**
   * 2131297280 is skipped between never_display (2131297279) and no_content (2131297281).
   */
  public static final int no_content = 2131297281;

  public static final int no_content_busy = 2131297282;

  public static final int no_content_button = 2131297283;

  public static final int no_content_description = 2131297284;

  public static final int no_content_root = 2131297285;

  public static final int no_content_subtitle = 2131297286;

  public static final int no_content_text = 2131297287;

  public static final int no_faqs_view = 2131297288;

  public static final int none = 2131297289;

  public static final int normal = 2131297290;

  public static final int notification_background = 2131297291;

  public static final int notification_main_column = 2131297292;

  public static final int notification_main_column_container = 2131297293;

  public static final int notification_refresh_button = 2131297294;

  public static final int notification_sub_sliding_tabs = 2131297295;

  public static final int notification_sub_tab_pager = 2131297296;

  public static final int notification_sub_tab_settings = 2131297297;

  public static final int notification_sub_tab_title = 2131297298;

  public static final int notifications_list = 2131297299;

  public static final int off = 2131297300;

  public static final int offline_error_view = 2131297301;

  public static final int on = 2131297302;

  /**
   * 2131297303 is skipped: the value before is 2131297302 and open_graph is 2131297304.
   */
  public static final int open_graph = 2131297304;

  public static final int option_list_item_layout = 2131297305;

  public static final int option_text = 2131297306;

  public static final int options_header = 2131297307;

  public static final int options_message_view = 2131297308;

  public static final int other = 2131297309;

  public static final int outline = 2131297310;

  public static final int overlay_cancel = 2131297311;

  public static final int overlay_progress = 2131297312;

  public static final int overlay_web_chrome = 2131297313;

  public static final int overlay_web_view = 2131297314;

  public static final int package_action_bar_back_button = 2131297315;

  public static final int package_action_bar_buttons_container = 2131297316;

  public static final int package_action_bar_flip_button = 2131297317;

  public static final int package_action_bar_flip_compose_button = 2131297318;

  public static final int package_action_bar_flipboard_button = 2131297319;

  public static final int package_action_bar_follow_button = 2131297320;

  public static final int package_action_bar_share_button = 2131297321;

  public static final int package_action_bar_title = 2131297322;

  public static final int package_actions_footer_description = 2131297323;

  public static final int package_actions_footer_title = 2131297324;

  public static final int package_actions_large_share_button = 2131297325;

  public static final int package_actions_small_share_button = 2131297326;

  public static final int package_franchise_carousel_description = 2131297327;

  public static final int package_franchise_carousel_item_author_avatar = 2131297328;

  public static final int package_franchise_carousel_item_author_byline = 2131297329;

  public static final int package_franchise_carousel_item_author_detail_container = 2131297330;

  public static final int package_franchise_carousel_item_button_container = 2131297331;

  public static final int package_franchise_carousel_item_follow_button = 2131297332;

  public static final int package_franchise_carousel_item_list = 2131297333;

  public static final int package_franchise_carousel_item_metric_text = 2131297334;

  public static final int package_franchise_carousel_item_storyboard_item_count = 2131297335;

  public static final int package_franchise_carousel_item_tile_image = 2131297336;

  public static final int package_franchise_carousel_item_title = 2131297337;

  public static final int package_franchise_carousel_item_type = 2131297338;

  public static final int package_franchise_carousel_item_type_container = 2131297339;

  public static final int package_franchise_carousel_item_type_indicator_image = 2131297340;

  public static final int package_franchise_carousel_item_view_button = 2131297341;

  public static final int package_franchise_carousel_title = 2131297342;

  public static final int package_franchise_single_gateway_item_author_detail_container = 2131297343;

  public static final int package_franchise_single_gateway_item_description = 2131297344;

  public static final int package_franchise_single_gateway_item_detail_container = 2131297345;

  public static final int package_franchise_single_gateway_item_header = 2131297346;

  public static final int package_franchise_single_gateway_item_tile_image = 2131297347;

  public static final int package_franchise_single_gateway_item_title = 2131297348;

  public static final int package_group_carousel_title_description_container = 2131297349;

  public static final int package_group_header_opt_out = 2131297350;

  public static final int package_group_header_subtitle = 2131297351;

  public static final int package_group_header_title = 2131297352;

  public static final int package_header_author = 2131297353;

  public static final int package_header_author_container = 2131297354;

  public static final int package_header_author_follow_button = 2131297355;

  public static final int package_header_avatar = 2131297356;

  public static final int package_header_corner_bracket_bottom_right = 2131297357;

  public static final int package_header_corner_bracket_top_left = 2131297358;

  public static final int package_header_image = 2131297359;

  public static final int package_header_image_attribution = 2131297360;

  public static final int package_header_image_container = 2131297361;

  public static final int package_header_subtitle = 2131297362;

  public static final int package_header_timestamp = 2131297363;

  public static final int package_header_title = 2131297364;

  public static final int package_hidden_item_manage_muted_sources = 2131297365;

  public static final int package_hidden_item_message = 2131297366;

  public static final int package_item_action_bar_container = 2131297367;

  public static final int package_item_action_bar_flip = 2131297368;

  public static final int package_item_action_bar_like = 2131297369;

  public static final int package_item_action_bar_overflow = 2131297370;

  public static final int package_item_action_bar_timestamp = 2131297371;

  public static final int package_item_attribution_actor_avatar = 2131297372;

  public static final int package_item_attribution_actor_name = 2131297373;

  public static final int package_item_attribution_container = 2131297374;

  public static final int package_item_attribution_reason = 2131297375;

  public static final int package_item_generic_excerpt = 2131297376;

  public static final int package_item_generic_image_aspect_ratio_frame_layout = 2131297377;

  public static final int package_item_generic_image_background = 2131297378;

  public static final int package_item_generic_image_container = 2131297379;

  public static final int package_item_generic_image_group = 2131297380;

  public static final int package_item_generic_publisher_avatar = 2131297381;

  public static final int package_item_generic_publisher_name = 2131297382;

  public static final int package_item_generic_title = 2131297383;

  public static final int package_item_home_carousel_cover_left_image = 2131297384;

  public static final int package_item_home_carousel_cover_left_image_container = 2131297385;

  public static final int package_item_home_carousel_cover_left_item = 2131297386;

  public static final int package_item_home_carousel_cover_left_overflow = 2131297387;

  public static final int package_item_home_carousel_cover_left_publisher_name = 2131297388;

  public static final int package_item_home_carousel_cover_left_title = 2131297389;

  public static final int package_item_home_carousel_cover_main_image = 2131297390;

  public static final int package_item_home_carousel_cover_main_item = 2131297391;

  public static final int package_item_home_carousel_cover_main_overflow = 2131297392;

  public static final int package_item_home_carousel_cover_main_publisher_avatar = 2131297393;

  public static final int package_item_home_carousel_cover_main_publisher_name = 2131297394;

  public static final int package_item_home_carousel_cover_main_title = 2131297395;

  public static final int package_item_home_carousel_cover_right_image = 2131297396;

  public static final int package_item_home_carousel_cover_right_image_container = 2131297397;

  public static final int package_item_home_carousel_cover_right_item = 2131297398;

  public static final int package_item_home_carousel_cover_right_overflow = 2131297399;

  public static final int package_item_home_carousel_cover_right_publisher_name = 2131297400;

  public static final int package_item_home_carousel_cover_right_title = 2131297401;

  public static final int package_item_home_carousel_cover_section_actions = 2131297402;

  public static final int package_item_image_image = 2131297403;

  public static final int package_item_image_subtitle = 2131297404;

  public static final int package_item_image_title = 2131297405;

  public static final int package_item_intro_author_description = 2131297406;

  public static final int package_item_intro_author_name = 2131297407;

  public static final int package_item_intro_text = 2131297408;

  public static final int package_item_playback_duration = 2131297409;

  public static final int package_item_playback_play_pause_icon = 2131297410;

  public static final int package_item_section_author = 2131297411;

  public static final int package_item_section_avatar = 2131297412;

  public static final int package_item_section_flip = 2131297413;

  public static final int package_item_section_image = 2131297414;

  public static final int package_item_section_like = 2131297415;

  public static final int package_item_section_overflow = 2131297416;

  public static final int package_item_section_title = 2131297417;

  public static final int package_item_status_embedded_avatar = 2131297418;

  public static final int package_item_status_embedded_container = 2131297419;

  public static final int package_item_status_embedded_image = 2131297420;

  public static final int package_item_status_embedded_image_container = 2131297421;

  public static final int package_item_status_embedded_publisher_name = 2131297422;

  public static final int package_item_status_embedded_title = 2131297423;

  public static final int package_item_status_number = 2131297424;

  public static final int package_item_status_text = 2131297425;

  public static final int package_item_video_media = 2131297426;

  public static final int package_item_video_media_title_barrier_bottom = 2131297427;

  public static final int package_item_video_publisher_avatar = 2131297428;

  public static final int package_item_video_publisher_name = 2131297429;

  public static final int package_item_video_timestamp = 2131297430;

  public static final int package_item_video_title = 2131297431;

  public static final int package_see_more_text = 2131297432;

  public static final int package_sponsor_header_icon = 2131297433;

  public static final int package_sponsor_header_name = 2131297434;

  public static final int packed = 2131297435;

  public static final int page = 2131297436;

  public static final int pagebox_grid_description = 2131297437;

  public static final int pagebox_grid_title = 2131297438;

  public static final int pager_tabs = 2131297439;

  public static final int panning_background_image = 2131297440;

  public static final int parallax = 2131297441;

  public static final int parent = 2131297442;

  public static final int parentPanel = 2131297443;

  public static final int parent_matrix = 2131297444;

  public static final int password = 2131297445;

  public static final int password_toggle = 2131297446;

  /**
   * 2131297447 is skipped between password_toggle (2131297446) and percent (2131297448).
   */
  public static final int percent = 2131297448;

  public static final int persistent_video_ad_caption = 2131297449;

  public static final int persistent_video_ad_cta = 2131297450;

  public static final int persistent_video_ad_dismiss = 2131297451;

  public static final int persistent_video_ad_label = 2131297452;

  public static final int persistent_video_ad_progress = 2131297453;

  public static final int persistent_video_ad_video_container = 2131297454;

  public static final int persistent_video_ad_video_loading_indicator = 2131297455;

  public static final int persistent_video_ad_video_play_button = 2131297456;

  public static final int persistent_video_ad_video_player_view = 2131297457;

  public static final int picker_list = 2131297458;

  public static final int pin = 2131297459;

  public static final int pin_button = 2131297460;

  public static final int pin_input = 2131297461;

  public static final int popup_root = 2131297462;

  public static final int post_number = 2131297463;

  public static final int preference_contextual_help = 2131297464;

  public static final int preview_image = 2131297465;

  public static final int preview_label_container = 2131297466;

  public static final int preview_source = 2131297467;

  public static final int preview_title = 2131297468;

  public static final int private_magazine_accept_cover_author = 2131297469;

  public static final int private_magazine_accept_cover_avatar = 2131297470;

  public static final int private_magazine_accept_cover_image = 2131297471;

  public static final int private_magazine_accept_cover_layout = 2131297472;

  public static final int private_magazine_accept_cover_title = 2131297473;

  public static final int profile_anonymous_signup_button = 2131297474;

  public static final int profile_header_avatar = 2131297475;

  public static final int profile_header_avatar_placeholder = 2131297476;

  public static final int profile_header_bio = 2131297477;

  public static final int profile_header_card = 2131297478;

  public static final int profile_header_followers_count = 2131297479;

  public static final int profile_header_followers_count_separator = 2131297480;

  public static final int profile_header_metric_bar = 2131297481;

  public static final int profile_header_name = 2131297482;

  public static final int profile_header_username = 2131297483;

  public static final int profile_header_username_and_followers_count = 2131297484;

  public static final int profile_page_anonymous_edu = 2131297485;

  public static final int profile_page_app_bar_layout = 2131297486;

  public static final int profile_page_content_container = 2131297487;

  public static final int profile_page_header = 2131297488;

  public static final int profile_page_header_find_friends = 2131297489;

  public static final int profile_page_header_notifications = 2131297490;

  public static final int profile_page_header_notifications_dot = 2131297491;

  public static final int profile_page_header_settings = 2131297492;

  public static final int profile_page_header_share_profile = 2131297493;

  public static final int progress = 2131297494;

  public static final int progress_bar = 2131297495;

  public static final int progress_circular = 2131297496;

  public static final int progress_description_text_view = 2131297497;

  public static final int progress_horizontal = 2131297498;

  public static final int progressbar = 2131297499;

  public static final int promo_banner = 2131297500;

  public static final int promo_card = 2131297501;

  public static final int promo_carousel = 2131297502;

  public static final int promo_footer = 2131297503;

  public static final int promo_page_indicator = 2131297504;

  public static final int promo_pager = 2131297505;

  public static final int promo_pager_fake_footer = 2131297506;

  public static final int promo_pager_title = 2131297507;

  public static final int promo_product_description = 2131297508;

  public static final int promo_product_subtitle = 2131297509;

  public static final int promo_product_title = 2131297510;

  public static final int promo_root = 2131297511;

  public static final int promo_subtitle = 2131297512;

  public static final int promo_title = 2131297513;

  public static final int promoted_label = 2131297514;

  public static final int promoted_video_call_to_action = 2131297515;

  public static final int promoted_video_description = 2131297516;

  public static final int promoted_video_fallback_image = 2131297517;

  public static final int promoted_video_frame = 2131297518;

  public static final int promoted_video_play_button = 2131297519;

  public static final int promoted_video_progress_bar = 2131297520;

  public static final int promoted_video_text = 2131297521;

  public static final int promoted_video_title = 2131297522;

  public static final int promoted_video_video_view = 2131297523;

  public static final int provenance = 2131297524;

  public static final int provenance_image = 2131297525;

  public static final int pull_to_refresh_arrow = 2131297526;

  public static final int pull_to_refresh_text = 2131297527;

  public static final int question_footer = 2131297528;

  public static final int question_footer_message = 2131297529;

  public static final int question_list = 2131297530;

  public static final int radio = 2131297531;

  public static final int rate_me_after_bottom = 2131297532;

  public static final int rate_me_after_top = 2131297533;

  public static final int rate_me_message = 2131297534;

  public static final int rate_me_middle = 2131297535;

  public static final int rate_me_no_button = 2131297536;

  public static final int rate_me_support_button = 2131297537;

  public static final int rate_me_yes_button = 2131297538;

  public static final int ratingBar = 2131297539;

  public static final int read_count = 2131297540;

  public static final int reader_edu_text = 2131297541;

  public static final int reader_view_preview = 2131297542;

  public static final int reader_view_root_layout = 2131297543;

  public static final int related_magazines_grid = 2131297544;

  public static final int relative_layout_small_camera = 2131297545;

  public static final int relative_layout_small_link = 2131297546;

  public static final int removed_text = 2131297547;

  public static final int replyBoxLabelLayout = 2131297548;

  public static final int replyBoxLayout = 2131297549;

  public static final int replyFieldLabel = 2131297550;

  public static final int reply_footer_container = 2131297551;

  public static final int reply_footer_divider = 2131297552;

  public static final int report_issue = 2131297553;

  public static final int report_issue_area_input = 2131297554;

  public static final int report_issue_area_input_layout = 2131297555;

  public static final int report_issue_back_button = 2131297556;

  public static final int report_issue_description_input = 2131297557;

  public static final int report_issue_description_input_layout = 2131297558;

  public static final int report_issue_heading_attachments = 2131297559;

  public static final int report_issue_heading_details = 2131297560;

  public static final int report_issue_reporter_chip_group = 2131297561;

  public static final int report_issue_reporter_input = 2131297562;

  public static final int report_issue_reporter_input_layout = 2131297563;

  public static final int report_issue_screenshot = 2131297564;

  public static final int report_issue_send_button = 2131297565;

  public static final int report_issue_summary_input = 2131297566;

  public static final int report_issue_summary_input_layout = 2131297567;

  public static final int report_issue_title = 2131297568;

  public static final int report_issue_top_divider = 2131297569;

  public static final int report_issue_type_input = 2131297570;

  public static final int report_issue_type_input_layout = 2131297571;

  public static final int resolution_accepted_button = 2131297572;

  public static final int resolution_question_text = 2131297573;

  public static final int resolution_rejected_button = 2131297574;

  public static final int result_icon = 2131297575;

  public static final int result_icon_badge = 2131297576;

  public static final int retweet_icon = 2131297577;

  public static final int review_request_button = 2131297578;

  public static final int review_request_date = 2131297579;

  public static final int review_request_message = 2131297580;

  public static final int review_request_message_container = 2131297581;

  public static final int right = 2131297582;

  public static final int rightToLeft = 2131297583;

  public static final int right_icon = 2131297584;

  public static final int right_side = 2131297585;

  public static final int road_block_logo = 2131297586;

  public static final int root = 2131297587;

  public static final int root_container = 2131297588;

  public static final int root_layout = 2131297589;

  public static final int rounded = 2131297590;

  public static final int row_notification_attribution_badge = 2131297591;

  public static final int row_notification_author_avatar = 2131297592;

  public static final int row_notification_follow_button = 2131297593;

  public static final int row_notification_indicator_view = 2131297594;

  public static final int row_notification_item_image = 2131297595;

  public static final int row_notification_reply_button = 2131297596;

  public static final int row_notification_text = 2131297597;

  public static final int row_notification_title_text = 2131297598;

  public static final int save = 2131297599;

  public static final int save_non_transition_alpha = 2131297600;

  public static final int save_overlay_view = 2131297601;

  public static final int sb__action = 2131297602;

  public static final int sb__divider = 2131297603;

  public static final int sb__inner = 2131297604;

  public static final int sb__text = 2131297605;

  public static final int scale = 2131297606;

  public static final int screen = 2131297607;

  public static final int screenshot_loading_indicator = 2131297608;

  public static final int screenshot_preview = 2131297609;

  public static final int screenshot_view_container = 2131297610;

  /**
   * 2131297611 is skipped after screenshot_view_container (2131297610). scrollIndicatorDown,
   * scrollIndicatorUp and scrollView (2131297612 to 2131297614) come before scroll_indicator
   * (2131297615), since uppercase letters sort ahead of '_'.
   */
  public static final int scrollIndicatorDown = 2131297612;

  public static final int scrollIndicatorUp = 2131297613;

  public static final int scrollView = 2131297614;

  public static final int scroll_indicator = 2131297615;

  public static final int scroll_jump_button = 2131297616;

  public static final int scrollable = 2131297617;

  public static final int search_auto_suggest_icon = 2131297618;

  public static final int search_auto_suggest_text = 2131297619;

  public static final int search_badge = 2131297620;

  public static final int search_bar = 2131297621;

  public static final int search_box_place_holder = 2131297622;

  public static final int search_button = 2131297623;

  public static final int search_close_btn = 2131297624;

  public static final int search_edit_frame = 2131297625;

  public static final int search_edit_text = 2131297626;

  public static final int search_go_btn = 2131297627;

  public static final int search_list = 2131297628;

  public static final int search_list_footer_divider = 2131297629;

  public static final int search_mag_icon = 2131297630;

  public static final int search_no_results_text = 2131297631;

  public static final int search_plate = 2131297632;

  public static final int search_result = 2131297633;

  public static final int search_result_general_image_view = 2131297634;

  public static final int search_result_general_subtitle_text = 2131297635;

  public static final int search_result_general_title_text = 2131297636;

  public static final int search_result_header_separator = 2131297637;

  public static final int search_result_header_title = 2131297638;

  public static final int search_result_loading_spinner = 2131297639;

  public static final int search_result_magazine_author_text = 2131297640;

  public static final int search_result_magazine_image_view = 2131297641;

  public static final int search_result_magazine_metrics_text = 2131297642;

  public static final int search_result_magazine_title_text = 2131297643;

  public static final int search_result_message = 2131297644;

  public static final int search_result_more_item_text = 2131297645;

  public static final int search_result_story_attribution_text = 2131297646;

  public static final int search_result_story_image_view = 2131297647;

  public static final int search_result_story_title_text = 2131297648;

  public static final int search_result_tab_title_tabs = 2131297649;

  public static final int search_result_tab_view_pager = 2131297650;

  public static final int search_result_topic_tag = 2131297651;

  public static final int search_src_text = 2131297652;

  public static final int search_suggested_header_clear_text = 2131297653;

  public static final int search_suggested_header_title_text = 2131297654;

  public static final int search_suggested_item_text_view = 2131297655;

  public static final int search_view_back_button = 2131297656;

  public static final int search_view_input = 2131297657;

  public static final int search_view_result_view_flipper = 2131297658;

  public static final int search_view_spinner = 2131297659;

  public static final int search_voice_btn = 2131297660;

  public static final int secondSectionTile = 2131297661;

  public static final int secondary_button = 2131297662;

  public static final int section_block_user_toggle = 2131297663;

  public static final int section_button = 2131297664;

  public static final int section_content_guide_content = 2131297665;

  public static final int section_content_guide_header = 2131297666;

  public static final int section_content_guide_header_author_avatar = 2131297667;

  public static final int section_content_guide_header_author_name = 2131297668;

  public static final int section_content_guide_header_author_row = 2131297669;

  public static final int section_content_guide_header_description = 2131297670;

  public static final int section_content_guide_header_options = 2131297671;

  public static final int section_content_guide_header_section_avatar = 2131297672;

  public static final int section_content_guide_header_title = 2131297673;

  public static final int section_cover_author = 2131297674;

  public static final int section_cover_background_image = 2131297675;

  public static final int section_cover_bottom_gradient = 2131297676;

  public static final int section_cover_contributor_avatars = 2131297677;

  public static final int section_cover_contributors_info = 2131297678;

  public static final int section_cover_info = 2131297679;

  public static final int section_cover_invite_contributors = 2131297680;

  public static final int section_cover_metric_bar = 2131297681;

  public static final int section_cover_privacy_icon = 2131297682;

  public static final int section_cover_subtitle = 2131297683;

  public static final int section_cover_title = 2131297684;

  public static final int section_edit_magazine = 2131297685;

  public static final int section_flip_into = 2131297686;

  public static final int section_flip_view = 2131297687;

  public static final int section_header_bar_topic_more = 2131297688;

  public static final int section_header_bar_topic_title = 2131297689;

  public static final int section_header_profile_header = 2131297690;

  public static final int section_header_profile_metric_bar = 2131297691;

  public static final int section_item_container = 2131297692;

  public static final int section_item_prominence_override = 2131297693;

  public static final int section_link_author = 2131297694;

  public static final int section_link_content = 2131297695;

  public static final int section_link_description = 2131297696;

  public static final int section_link_image = 2131297697;

  public static final int section_link_name = 2131297698;

  public static final int section_list = 2131297699;

  public static final int section_main = 2131297700;

  public static final int section_main_container = 2131297701;

  public static final int section_main_loading = 2131297702;

  public static final int section_mute_user = 2131297703;

  public static final int section_open_search = 2131297704;

  public static final int section_pager = 2131297705;

  public static final int section_remove_self_as_contributor = 2131297706;

  public static final int section_report_user = 2131297707;

  public static final int section_reset_cover_magazine = 2131297708;

  public static final int section_scrubber = 2131297709;

  public static final int section_scrubber_left_label = 2131297710;

  public static final int section_scrubber_right_label = 2131297711;

  public static final int section_scrubber_spinner = 2131297712;

  public static final int section_share_section = 2131297713;

  public static final int section_shopping_cart = 2131297714;

  public static final int section_to_top = 2131297715;

  public static final int section_view_flipview = 2131297716;

  public static final int section_view_scrubber = 2131297717;

  public static final int select_dialog_listview = 2131297718;

  public static final int select_question_view = 2131297719;

  public static final int selectable_option_skip = 2131297720;

  public static final int selectable_option_text = 2131297721;

  public static final int selectable_options_container = 2131297722;

  public static final int selected = 2131297723;

  public static final int send_anyway_button = 2131297724;

  public static final int service_button = 2131297725;

  public static final int service_icon = 2131297726;

  public static final int service_login_native_help = 2131297727;

  public static final int service_prompt = 2131297728;

  public static final int service_prompt_description = 2131297729;

  public static final int service_prompt_icon = 2131297730;

  public static final int service_prompt_name = 2131297731;

  public static final int service_prompt_text1 = 2131297732;

  public static final int service_prompt_text2 = 2131297733;

  public static final int settings_click_row_checkbox = 2131297734;

  public static final int settings_click_row_footer = 2131297735;

  public static final int settings_click_row_image = 2131297736;

  public static final int settings_click_row_text = 2131297737;

  public static final int settings_click_row_text_value = 2131297738;

  public static final int settings_listview = 2131297739;

  public static final int settings_root = 2131297740;

  public static final int share = 2131297741;

  public static final int share_package_article_background_image = 2131297742;

  public static final int share_package_article_flipboard_logo = 2131297743;

  public static final int share_package_article_image_attribution = 2131297744;

  public static final int share_package_article_publisher = 2131297745;

  public static final int share_package_article_text_container = 2131297746;

  public static final int share_package_article_title = 2131297747;

  public static final int shortcut = 2131297748;

  public static final int showCustom = 2131297749;

  public static final int showHome = 2131297750;

  public static final int showTitle = 2131297751;

  public static final int sign_in_link = 2131297752;

  public static final int similar_items_recycler_view = 2131297753;

  public static final int similar_story_publisher = 2131297754;

  public static final int similar_story_title = 2131297755;

  public static final int similar_story_view = 2131297756;

  public static final int simple_post_item_attribution = 2131297757;

  public static final int simple_post_item_commentary_count = 2131297758;

  public static final int simple_post_item_commentary_icon = 2131297759;

  public static final int simple_post_item_image = 2131297760;

  public static final int simple_post_item_publisher = 2131297761;

  public static final int simple_post_item_separator = 2131297762;

  public static final int simple_post_item_title = 2131297763;

  public static final int simple_post_item_toolbar = 2131297764;

  public static final int simple_post_item_topic_flip_button = 2131297765;

  public static final int simple_post_item_touch_feedback = 2131297766;

  public static final int single_question_container = 2131297767;

  public static final int skipBubbleTextView = 2131297768;

  /**
   * 2131297769 is skipped: skipBubbleTextView is 2131297768 and skipOuterBubble 2131297770.
   */
  public static final int skipOuterBubble = 2131297770;

  public static final int slide = 2131297771;

  public static final int sliding_composite_image_view = 2131297772;

  public static final int sliding_composite_text_view = 2131297773;

  public static final int sliding_image_image_view = 2131297774;

  public static final int sliding_image_text_view = 2131297775;

  public static final int sliding_title_strip_background = 2131297776;

  public static final int sliding_title_strip_bottom_line = 2131297777;

  public static final int sliding_title_strip_container = 2131297778;

  public static final int sliding_title_strip_scroll_view = 2131297779;

  public static final int sliding_title_strip_underline = 2131297780;

  public static final int sliding_title_text_view = 2131297781;

  public static final int small = 2131297782;

  public static final int smallLabel = 2131297783;

  public static final int snackbar_action = 2131297784;

  public static final int snackbar_text = 2131297785;

  /**
   * Two values, 2131297786 and 2131297787, are skipped between snackbar_text (2131297785) and
   * social_bar (2131297788), so social_bar - snackbar_text = 3.
   */
  public static final int social_bar = 2131297788;

  public static final int source = 2131297789;

  public static final int source_names = 2131297790;

  public static final int spacer = 2131297791;

  public static final int spherical_gl_surface_view = 2131297792;

  public static final int split_action_bar = 2131297793;

  public static final int sponsoredView = 2131297794;

  public static final int spread = 2131297795;

  public static final int spread_inside = 2131297796;

  public static final int src_atop = 2131297797;

  public static final int src_in = 2131297798;

  public static final int src_over = 2131297799;

  public static final int standard = 2131297800;

  public static final int start = 2131297801;

  public static final int status_age = 2131297802;

  public static final int status_author = 2131297803;

  public static final int status_author_icon = 2131297804;

  public static final int status_author_line = 2131297805;

  public static final int status_avatar = 2131297806;

  public static final int status_bar_latest_event_content = 2131297807;

  public static final int status_comment_box_decoration = 2131297808;

  public static final int status_container_original = 2131297809;

  public static final int status_item_item_action_bar = 2131297810;

  public static final int status_item_item_attribution = 2131297811;

  public static final int status_original_author_icon = 2131297812;

  public static final int status_quotation = 2131297813;

  public static final int status_text = 2131297814;

  public static final int status_topborder = 2131297815;

  public static final int status_username = 2131297816;

  public static final int storyboard_album_button = 2131297817;

  public static final int storyboard_album_item_button = 2131297818;

  public static final int storyboard_album_subtitle = 2131297819;

  public static final int storyboard_album_title = 2131297820;

  public static final int storyboard_carousel_header_opt_out = 2131297821;

  public static final int storyboard_carousel_page = 2131297822;

  public static final int storyboard_carousel_right_spacer = 2131297823;

  public static final int storyboard_carousel_subtitle = 2131297824;

  public static final int storyboard_carousel_title = 2131297825;

  public static final int storyboard_hero_item_action_bar_overflow = 2131297826;

  public static final int storyboard_hero_item_bracket_corner_bottom_right = 2131297827;

  public static final int storyboard_hero_item_bracket_corner_top_left = 2131297828;

  public static final int storyboard_hero_item_image = 2131297829;

  public static final int storyboard_hero_item_publisher_detail_container = 2131297830;

  public static final int storyboard_hero_item_title = 2131297831;

  public static final int storyboard_item_action_bar = 2131297832;

  public static final int storyboard_item_articles_count = 2131297833;

  public static final int storyboard_item_bracket_corner_bottom_right = 2131297834;

  public static final int storyboard_item_bracket_corner_top_left = 2131297835;

  public static final int storyboard_item_description = 2131297836;

  public static final int storyboard_item_image = 2131297837;

  public static final int storyboard_item_publisher_avatar = 2131297838;

  public static final int storyboard_item_publisher_detail_container = 2131297839;

  public static final int storyboard_item_publisher_name = 2131297840;

  public static final int storyboard_item_title = 2131297841;

  public static final int storyboard_progress_bar = 2131297842;

  public static final int storyboard_top_line = 2131297843;

  public static final int storyboard_video_frame = 2131297844;

  public static final int storyboard_video_play_button = 2131297845;

  public static final int storyboard_video_view = 2131297846;

  public static final int stretch = 2131297847;

  public static final int sub_title = 2131297848;

  public static final int sub_title_text = 2131297849;

  public static final int subhead = 2131297850;

  public static final int subhead_divider = 2131297851;

  public static final int submenuarrow = 2131297852;

  public static final int submit = 2131297853;

  public static final int submit_area = 2131297854;

  public static final int subscribe_link = 2131297855;

  public static final int subtitle = 2131297856;

  public static final int suggested_users_pager = 2131297857;

  public static final int suggested_users_tab_strip = 2131297858;

  /**
   * suggestionsListStub (2131297859) follows suggested_users_tab_strip (2131297858) because
   * "suggesti" sorts after "suggeste" ('i' after 'e').
   */
  public static final int suggestionsListStub = 2131297859;

  public static final int support_fragment_container = 2131297860;

  public static final int surface_view = 2131297861;

  public static final int swipe_container = 2131297862;

  public static final int system = 2131297863;

  public static final int system_message = 2131297864;

  public static final int tabMode = 2131297865;

  public static final int tag_accessibility_actions = 2131297866;

  public static final int tag_accessibility_clickable_spans = 2131297867;

  public static final int tag_accessibility_heading = 2131297868;

  public static final int tag_accessibility_pane_title = 2131297869;

  public static final int tag_screen_reader_focusable = 2131297870;

  public static final int tag_transition_group = 2131297871;

  public static final int tag_unhandled_key_event_manager = 2131297872;

  public static final int tag_unhandled_key_listeners = 2131297873;

  public static final int terms_of_use_dialog_continue_button = 2131297874;

  public static final int terms_of_use_dialog_terms = 2131297875;

  public static final int test_checkbox_android_button_tint = 2131297876;

  public static final int test_checkbox_app_button_tint = 2131297877;

  /**
   * text (2131297878) and text2 (2131297879) are adjacent, since the shorter name sorts first and
   * '2' sorts before any letter.
   */
  public static final int text = 2131297878;

  public static final int text2 = 2131297879;

  /**
   * 2131297880 is skipped between text2 (2131297879) and textSpacerNoButtons (2131297881).
   */
  public static final int textSpacerNoButtons = 2131297881;

  public static final int textSpacerNoTitle = 2131297882;

  /**
   * Another single skip: 2131297883 is unused between textSpacerNoTitle (2131297882) and
   * textViewFailureMessage (2131297884). The text_ names come after the textV names because
   * uppercase 'V' sorts ahead of '_'.
   */
  public static final int textViewFailureMessage = 2131297884;

  public static final int textViewLoadingText = 2131297885;

  public static final int text_input_end_icon = 2131297886;

  public static final int text_input_start_icon = 2131297887;

  public static final int textcard_body = 2131297888;

  public static final int textcard_layout = 2131297889;

  public static final int textcard_title = 2131297890;

  public static final int textinput_counter = 2131297891;

  public static final int textinput_error = 2131297892;

  public static final int textinput_helper_text = 2131297893;

  public static final int texture_view = 2131297894;

  public static final int thirdSectionTile = 2131297895;

  public static final int thumb = 2131297896;

  public static final int tile_gradient = 2131297897;

  public static final int time = 2131297898;

  public static final int title = 2131297899;

  public static final int titleDividerNoCustom = 2131297900;

  public static final int title_template = 2131297901;

  public static final int title_text = 2131297902;

  public static final int toc_back_button = 2131297903;

  public static final int toc_filter_bar_container = 2131297904;

  public static final int toc_filter_button = 2131297905;

  public static final int toc_frame_layout = 2131297906;

  public static final int toc_grid_tile_gradient_overlay = 2131297907;

  /**
   * The three hover title names are consecutive, 2131297908 to 2131297910, so title_n = title_1 +
   * (n - 1) for n from 1 to 3.
   */
  public static final int toc_grid_tile_hover_title_1 = 2131297908;

  public static final int toc_grid_tile_hover_title_2 = 2131297909;

  public static final int toc_grid_tile_hover_title_3 = 2131297910;

  public static final int toc_grid_tile_hover_views_stub = 2131297911;

  public static final int toc_grid_tile_icon = 2131297912;

  public static final int toc_grid_tile_image = 2131297913;

  public static final int toc_grid_tile_options = 2131297914;

  public static final int toc_grid_tile_options_container = 2131297915;

  public static final int toc_grid_tile_spinner = 2131297916;

  public static final int toc_grid_tile_subtitle = 2131297917;

  public static final int toc_grid_tile_title = 2131297918;

  public static final int toc_header_title = 2131297919;

  public static final int toc_overflow_button = 2131297920;

  public static final int toc_page_account = 2131297921;

  public static final int toc_page_avatar = 2131297922;

  public static final int toc_page_logo = 2131297923;

  public static final int toc_page_notifications = 2131297924;

  public static final int toc_page_notifications_badge = 2131297925;

  public static final int toc_page_notifications_container = 2131297926;

  public static final int toc_page_refresh = 2131297927;

  public static final int toc_page_search = 2131297928;

  public static final int toc_page_sections_container = 2131297929;

  public static final int toc_page_user_info = 2131297930;

  public static final int toc_page_user_name = 2131297931;

  public static final int toc_recyclerview = 2131297932;

  public static final int toc_refresh_button = 2131297933;

  public static final int toc_search_bar = 2131297934;

  public static final int toolbar = 2131297935;

  public static final int toolbar_up_text = 2131297936;

  public static final int top = 2131297937;

  public static final int topPanel = 2131297938;

  public static final int topToBottom = 2131297939;

  /**
   * topic_1 to topic_4 hold consecutive values, 2131297940 to 2131297943, so a suffix n in 1..4
   * maps to topic_1 + (n - 1). The rule holds here only because each suffix is one digit.
   */
  public static final int topic_1 = 2131297940;

  public static final int topic_2 = 2131297941;

  public static final int topic_3 = 2131297942;

  public static final int topic_4 = 2131297943;

  public static final int topic_customize_done = 2131297944;

  public static final int topic_customize_nav_back_button = 2131297945;

  public static final int topic_customize_picker = 2131297946;

  public static final int topic_customize_search_bar = 2131297947;

  public static final int topic_customize_search_icon = 2131297948;

  public static final int topic_customize_search_wrapper = 2131297949;

  public static final int topic_customize_title = 2131297950;

  public static final int topic_header_follow_button = 2131297951;

  public static final int topic_header_follower_count = 2131297952;

  public static final int topic_header_subsections_bar = 2131297953;

  public static final int topic_header_tag = 2131297954;

  public static final int topic_name = 2131297955;

  public static final int topic_picker_continue_button = 2131297956;

  public static final int topic_picker_list = 2131297957;

  public static final int topic_picker_login_button = 2131297958;

  public static final int topic_picker_logo = 2131297959;

  public static final int topic_picker_retry_button = 2131297960;

  public static final int topic_picker_topic_row_topic_tag = 2131297961;

  public static final int topic_picker_tos_and_privacy_policy = 2131297962;

  public static final int topic_select = 2131297963;

  public static final int topic_space_loading = 2131297964;

  public static final int topic_space_section_container = 2131297965;

  public static final int topic_space_subsections_bar = 2131297966;

  public static final int topic_space_subsections_bar_recyclerview = 2131297967;

  public static final int topic_space_subsections_bar_title_text = 2131297968;

  public static final int topic_space_subsections_bar_title_underline = 2131297969;

  public static final int toptext = 2131297970;

  public static final int toptext_suffix = 2131297971;

  public static final int touch_outside = 2131297972;

  public static final int transition_current_scene = 2131297973;

  public static final int transition_layout_save = 2131297974;

  public static final int transition_position = 2131297975;

  public static final int transition_scene_layoutid_cache = 2131297976;

  public static final int transition_transform = 2131297977;

  public static final int triangle = 2131297978;

  public static final int tv_cta = 2131297979;

  public static final int tv_player_control_auto_next_button = 2131297980;

  public static final int tv_player_control_auto_next_cancel_button = 2131297981;

  public static final int tv_player_control_auto_next_countdown = 2131297982;

  public static final int tv_player_control_auto_next_group = 2131297983;

  public static final int tv_player_control_auto_next_guideline_end = 2131297984;

  public static final int tv_player_control_auto_next_guideline_start = 2131297985;

  public static final int tv_player_control_auto_next_video_duration = 2131297986;

  public static final int tv_player_control_auto_next_video_image = 2131297987;

  public static final int tv_player_control_auto_next_video_publisher = 2131297988;

  public static final int tv_player_control_auto_next_video_title = 2131297989;

  public static final int tv_player_control_bottom_elements_guideline = 2131297990;

  public static final int tv_player_control_exo_play_pause = 2131297991;

  public static final int tv_player_control_fullscreen = 2131297992;

  public static final int tv_player_control_manual_next_group = 2131297993;

  public static final int tv_player_control_next = 2131297994;

  public static final int tv_player_control_previous = 2131297995;

  public static final int tv_player_feed_header_title = 2131297996;

  public static final int tv_player_item_playback_duration = 2131297997;

  public static final int tv_player_item_video_media = 2131297998;

  public static final int tv_player_item_video_publisher_avatar = 2131297999;

  public static final int tv_player_item_video_publisher_name = 2131298000;

  public static final int tv_player_item_video_timestamp = 2131298001;

  public static final int tv_player_item_video_title = 2131298002;

  public static final int tv_player_playback_play_pause_icon = 2131298003;

  public static final int tv_player_video_media_title_barrier_bottom = 2131298004;

  public static final int tv_subscription_dialog_not_now_button = 2131298005;

  public static final int tv_subscription_dialog_try_free_button = 2131298006;

  public static final int tv_title = 2131298007;

  public static final int tv_video_back_button = 2131298008;

  public static final int tv_video_back_title_group = 2131298009;

  public static final int tv_video_feed_container = 2131298010;

  public static final int tv_video_fullscreen_title = 2131298011;

  public static final int tv_video_loading = 2131298012;

  public static final int tv_video_main = 2131298013;

  /**
   * tv_video_playerView (2131298014) sorts ahead of tv_video_player_control_view (2131298015)
   * because 'V' comes before '_'.
   */
  public static final int tv_video_playerView = 2131298014;

  public static final int tv_video_player_control_view = 2131298015;

  public static final int tv_video_publisher_avatar = 2131298016;

  public static final int tv_video_publisher_name = 2131298017;

  public static final int tv_video_thick_divider = 2131298018;

  public static final int tv_video_timestamp = 2131298019;

  public static final int tv_video_title = 2131298020;

  public static final int tv_welcome_start_watching = 2131298021;

  public static final int tw__spinner = 2131298022;

  public static final int tw__web_view = 2131298023;

  /**
   * txtAttachmentLabel (2131298024) follows tw__web_view (2131298023) because "tx" sorts after
   * "tw". The lowercase-first-letter ordering holds right up to the last names.
   */
  public static final int txtAttachmentLabel = 2131298024;

  public static final int unchecked = 2131298025;

  public static final int unhelpful_button = 2131298026;

  public static final int uniform = 2131298027;

  public static final int unknown = 2131298028;

  public static final int unlabeled = 2131298029;

  public static final int unreadCount = 2131298030;

  public static final int unread_indicator_red_dot = 2131298031;

  public static final int unread_indicator_red_dot_image_view = 2131298032;

  public static final int up = 2131298033;

  public static final int update_account_avatar = 2131298034;

  public static final int update_account_edit_bio = 2131298035;

  public static final int update_account_edit_username = 2131298036;

  public static final int update_account_more = 2131298037;

  public static final int update_account_name_edittext = 2131298038;

  public static final int update_account_password = 2131298039;

  public static final int update_account_toggle_private = 2131298040;

  public static final int update_account_toggle_private_container = 2131298041;

  public static final int update_button = 2131298042;

  public static final int update_password_button = 2131298043;

  public static final int update_password_existing = 2131298044;

  public static final int update_password_existing_input_layout = 2131298045;

  public static final int update_password_new = 2131298046;

  public static final int update_password_new_input_layout = 2131298047;

  public static final int upload_attachment_progressbar = 2131298048;

  /**
   * 2131298049 is skipped: upload_attachment_progressbar is 2131298048 and useLogo 2131298050.
   * This is the last hole before the end of the range.
   */
  public static final int useLogo = 2131298050;

  public static final int user_attachment_container = 2131298051;

  public static final int user_attachment_imageview = 2131298052;

  public static final int user_attachment_message_layout = 2131298053;

  public static final int user_date_text = 2131298054;

  public static final int user_image_message_layout = 2131298055;

  public static final int user_list_follower_count = 2131298056;

  public static final int user_list_row_avatar = 2131298057;

  public static final int user_list_row_description = 2131298058;

  public static final int user_list_row_title = 2131298059;

  public static final int user_list_view = 2131298060;

  public static final int user_message_container = 2131298061;

  public static final int user_message_retry_button = 2131298062;

  public static final int user_message_text = 2131298063;

  public static final int user_name = 2131298064;

  public static final int user_text_message_layout = 2131298065;

  public static final int username = 2131298066;

  public static final int vast_call_to_action = 2131298067;

  public static final int vast_video_caption = 2131298068;

  public static final int vast_video_footer = 2131298069;

  public static final int vast_video_label = 2131298070;

  public static final int verified_image = 2131298071;

  public static final int vertical_divider = 2131298072;

  public static final int video_container = 2131298073;

  public static final int video_decoder_gl_surface_view = 2131298074;

  public static final int video_landscape_layout = 2131298075;

  public static final int video_loading_indicator = 2131298076;

  public static final int video_play_button = 2131298077;

  public static final int video_player_view = 2131298078;

  public static final int videoview_container = 2131298079;

  public static final int view_faqs_load_error = 2131298080;

  public static final int view_faqs_loading = 2131298081;

  public static final int view_no_faqs = 2131298082;

  public static final int view_offset_helper = 2131298083;

  public static final int view_pager_container = 2131298084;

  public static final int visible = 2131298085;

  public static final int visible_removing_fragment_view_tag = 2131298086;

  public static final int web_back = 2131298087;

  public static final int web_bottomsheet = 2131298088;

  public static final int web_chrome = 2131298089;

  public static final int web_chrome_custom_view = 2131298090;

  public static final int web_chrome_subtitle = 2131298091;

  public static final int web_chrome_title = 2131298092;

  public static final int web_chrome_top = 2131298093;

  public static final int web_close = 2131298094;

  public static final int web_controls = 2131298095;

  public static final int web_cta_icon = 2131298096;

  public static final int web_cta_layout = 2131298097;

  public static final int web_cta_text = 2131298098;

  public static final int web_dismiss_all_cards = 2131298099;

  public static final int web_forward = 2131298100;

  public static final int web_loading = 2131298101;

  public static final int web_loading_progress = 2131298102;

  public static final int web_open_app = 2131298103;

  public static final int web_open_app_icon = 2131298104;

  public static final int web_open_app_text = 2131298105;

  public static final int web_popup = 2131298106;

  public static final int web_popup_background = 2131298107;

  public static final int web_popup_web_view = 2131298108;

  public static final int web_preview = 2131298109;

  public static final int web_view = 2131298110;

  public static final int web_view_all_cards = 2131298111;

  public static final int web_view_container = 2131298112;

  public static final int web_webview = 2131298113;

  public static final int when_playing = 2131298114;

  public static final int white_border = 2131298115;

  public static final int wide = 2131298116;

  public static final int widget = 2131298117;

  public static final int widget_background_image = 2131298118;

  public static final int widget_card_widget = 2131298119;

  public static final int widget_chevron_layout = 2131298120;

  public static final int widget_chevron_next = 2131298121;

  public static final int widget_chevron_previous = 2131298122;

  public static final int widget_loading_dots = 2131298123;

  public static final int widget_logo = 2131298124;

  public static final int widget_plus = 2131298125;

  public static final int widget_plus_list = 2131298126;

  public static final int widget_progress_bar = 2131298127;

  public static final int widget_subtitle = 2131298128;

  public static final int widget_title = 2131298129;

  public static final int widget_webview = 2131298130;

  public static final int withText = 2131298131;

  public static final int wrap = 2131298132;

  /**
   * wrap (2131298132) and wrap_content (2131298133) are adjacent, the shorter name sorting first.
   */
  public static final int wrap_content = 2131298133;

  /**
   * Highest value in the class. It leaves 2147483647 - 2131298134 = 16185513 values below
   * Integer.MAX_VALUE, so values of this size still fit an int literal.
   */
  public static final int zoom = 2131298134;
}
