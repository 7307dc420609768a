/*
 * Describes one analytics event: an action, a category, a product type, free-form event data and a
 * Properties snapshot. Instances come from create, which reuses a pooled object when one is
 * available and otherwise builds a new one, then stamps the action, category and product. Callers
 * chain set calls and then submit, which forwards the event to the shared UsageManager. recycle
 * returns events to the pool, and onRemoveFromBin empties the data and refreshes Properties so a
 * reused instance starts clean. The manager is resolved lazily from the getUsageManager supplier
 * and cached in sharedUsageManager. The string constants and enums supply the keys and values
 * callers put in event data.
 */
package flipboard.toolbox.usage;

import androidx.collection.ArrayMap;

import app.toolbox.ObjectPool;

import java.util.List;

import kotlin.jvm.functions.Function0;

public class UsageEvent implements ObjectPool.Recyclable {
	/**
	 * Shared pool keyed by UsageEvent.class: create takes instances from it and recycle puts them
	 * back.
	 */
	private static final ObjectPool<Class> recycleBin = new ObjectPool<>(1, 15);
	/**
	 * A registered {@link UsageManager}.
	 * Will throw an NPE if trying to call {@link UsageEvent#create(EventAction, EventCategory)}
	 * without setting this.
	 */
	public static Function0<UsageManager> getUsageManager;

	/**
	 * Source names stored as event data values.
	 */
	public static final String SOURCE_EMAIL = "email";
	public static final String SOURCE_SINGLE_ITEM_BACK = "single_item_back";

	// nav_from
	public static final String NAV_FROM_APP_ICON = "app_icon";
	/**
	 * Each constant is the literal nav_from value recorded in event data.
	 */
	public static final String NAV_FROM_ADVERTISEMENT = "advertisement";
	public static final String NAV_FROM_APP_LINK = "app_link";
	public static final String NAV_FROM_BACKGROUND = "background";
	public static final String NAV_FROM_BIXBY_FLIPBOARD_LOGO = "bixby_flipboard_logo";
	public static final String NAV_FROM_BIXBY_HOME_CUSTOMIZE = "bixby_home_customize";
	public static final String NAV_FROM_BIXBY_HOME_FIRST_LAUNCH = "bixby_home_first_launch";
	public static final String NAV_FROM_BIXBY_VIEW_MORE = "bixby_view_more";
	public static final String NAV_FROM_BOARDS = "boards";
	public static final String NAV_FROM_BOTTOM_NAV = "bottom_nav";
	public static final String NAV_FROM_BRIEFING = "briefing";
	public static final String NAV_FROM_BRIEFING_READ_MORE = "briefing_read_more";
	public static final String NAV_FROM_BRIEFING_COVER = "briefing_cover";
	public static final String NAV_FROM_BRIEFING_LAYOUT = "briefing_layout";
	public static final String NAV_FROM_BRIEFING_PROFILE = "briefing_profile";
	public static final String NAV_FROM_BRIEFING_PUSH_NOTIFICATION = "briefing_push_notification";
	public static final String NAV_FROM_BRIEFING_SEARCH = "briefing_search";
	public static final String NAV_FROM_BRIEFING_SECTION_LINK = "briefing_section_link";
	public static final String NAV_FROM_BRIEFING_TOC = "briefing_toc";
	public static final String NAV_FROM_BRIEFING_TOPIC_CARD = "briefing_topic_card";
	public static final String NAV_FROM_BRIEFING_TOPIC_TAG = "briefing_topic_tag";
	public static final String NAV_FROM_BRIEFING_TOP_STORIES = "briefing_top_stories";
	public static final String NAV_FROM_COMPLETE_PROFILE_MODAL = "complete_profile_modal";
	public static final String NAV_FROM_CONTINUE = "continue";
	public static final String NAV_FROM_CONTRIBUTOR_LIST = "contributor_list";
	public static final String NAV_FROM_DEFAULT_TOC = "default_toc";
	public static final String NAV_FROM_DETAIL = "detail";
	public static final String NAV_FROM_DETAIL_BUTTON = "detail_button";
	public static final String NAV_FROM_EDIT_HOME = "edit_home";
	public static final String NAV_FROM_EMAIL = "email";
	public static final String NAV_FROM_ENDCARD = "endcard";
	public static final String NAV_FROM_EXTERNAL_LINK = "external_link";
	public static final String NAV_FROM_FACEBOOK_APP = "facebook_app";
	public static final String NAV_FROM_FAST_SECTION_SWITCHER = "fast_section_switcher";
	public static final String NAV_FROM_FIND_FRIENDS = "find_friends";
	public static final String NAV_FROM_FIND_FRIENDS_CONTACTS = "find_friends_contacts";
	public static final String NAV_FROM_FIND_FRIENDS_FLIPBOARD = "find_friends_flipboard";
	public static final String NAV_FROM_FIND_FRIENDS_TWITTER = "find_friends_twitter";
	public static final String NAV_FROM_FIND_FRIENDS_WEIBO = "find_friends_weibo";
	public static final String NAV_FROM_FIND_YOUR_PASSION = "find_your_passion";
	public static final String NAV_FROM_FLIPBOARD_DATA_LIB = "flipboard_data_lib";
	public static final String NAV_FROM_FLIPBOARD_TV_HOME = "flipboard_tv_home";
	public static final String NAV_FROM_FLIPBOARD_TV_MANAGEMENT = "flipboard_tv_management";
	public static final String NAV_FROM_FLIPBOARD_TV_PITCH = "flipboard_tv_pitch";
	public static final String NAV_FROM_FLIPBOARD_TV_ROADBLOCK = "flipboard_tv_roadblock";
	public static final String NAV_FROM_FLIP_COMPOSE = "flip_compose";
	public static final String NAV_FROM_FLIP_FEED = "flip_feed";
	public static final String NAV_FROM_FLIP_UI = "flip_ui";
	public static final String NAV_FROM_FOLLOWERS_LIST = "followers_list";
	public static final String NAV_FROM_FOLLOW_BUTTON = "follow_button";
	public static final String NAV_FROM_FOLLOW_DISCOVERY = "follow_discovery";
	public static final String NAV_FROM_FIRSTLAUNCH = "firstlaunch";
	public static final String NAV_FROM_FRANCHISE_MORE = "franchise_more";
    public static final String NAV_FROM_FRANCHISE_OPT_OUT = "franchise_opt_out";
	public static final String NAV_FROM_GROUP = "group";
	public static final String NAV_FROM_GROUP_MAGAZINE_ACCEPT_INVITE = "group_magazine_invite_accept";
	public static final String NAV_FROM_GROUP_MAGAZINE_NOT_NOW = "group_magazine_not_now";
	public static final String NAV_FROM_GROUP_MEMBER_LIST = "group_member_list";
	public static final String NAV_FROM_HOME_CAROUSEL = "home_carousel";
	public static final String NAV_FROM_JOIN_GROUP_PROMPT = "join_group_prompt";
	public static final String NAV_FROM_INVITE = "invite";
	public static final String NAV_FROM_LAYOUT = "layout";
	public static final String NAV_FROM_LAYOUT_BUTTON = "layout_button";
	public static final String NAV_FROM_LAYOUT_END_OF_FEED = "layout_end_of_feed";
	public static final String NAV_FROM_LAYOUT_ITEM = "layout_item";
	public static final String NAV_FROM_LAYOUT_OVERFLOW = "layout_overflow";
	public static final String NAV_FROM_LAYOUT_NAV_BAR = "layout_nav_bar";
	public static final String NAV_FROM_LAYOUT_VIDEO_INDICATOR = "layout_video_indicator";
	public static final String NAV_FROM_LOGOUT = "logout";
	public static final String NAV_FROM_MAGAZINE_CONTRIBUTORS = "magazine_contributors";
	public static final String NAV_FROM_MAGAZINE_COVER = "magazine_cover";
	public static final String NAV_FROM_MAGAZINE_CREATE = "magazine_create";
	public static final String NAV_FROM_MAGAZINE_VIEW = "magazine_view";
	public static final String NAV_FROM_MAIN_SEARCH = "main_search";
	public static final String NAV_FROM_MEDIA_NOTIFICATION = "media_notification";
	public static final String NAV_FROM_MEDIA_PLAYER = "media_player";
	public static final String NAV_FROM_NGL_CAROUSEL = "ngl_carousel";
	public static final String NAV_FROM_NOTIFICATION = "notification";
	public static final String NAV_FROM_NOTIFICATION_LIST = "notification_list";
	public static final String NAV_FROM_OTHER_APP = "other_app";
	public static final String NAV_FROM_PACKAGE_AUTHOR = "package_author";
	public static final String NAV_FROM_PAGEBOX = "pagebox";
	public static final String NAV_FROM_PARTNER_END_CARD = "partner_end_card";
	public static final String NAV_FROM_PROFILE = "profile";
	public static final String NAV_FROM_PUSH_NOTIFICATION = "push_notification";
	public static final String NAV_FROM_REMINDER_NOTIFICATION = "reminder_notification";
	public static final String NAV_FROM_RECENT_SEARCH = "recent_search";
	public static final String NAV_FROM_SAMSUNG_DAILY = "samsung_daily";
	public static final String NAV_FROM_SETTINGS = "settings";
	public static final String NAV_FROM_SHORTCUT_ACTION = "shortcut_action";
	public static final String NAV_FROM_SIMPLE_CONTENT_GUIDE = "simple_content_guide";
	public static final String NAV_FROM_SOCIAL_CARD = "social_card";
	public static final String NAV_FROM_SOCIAL_CARD_VIEW = "social_card_view";
	public static final String NAV_FROM_SOCIAL_LOGIN = "social_login";
	public static final String NAV_FROM_SPOTLIGHT = "spotlight";
	public static final String NAV_FROM_SSTREAM = "sstream";
	/**
	 * The receiver tags sections added from a broadcast with this value, and also passes the same
	 * literal to addFirstRunSections.
	 */
	public static final String NAV_FROM_SSTREAM_DEFAULT = "sstream_default";
	public static final String NAV_FROM_STARTUP = "startup";
	public static final String NAV_FROM_STORY_BOARD = "story_board";
	public static final String NAV_FROM_SUBTOPIC_PICKER = "subtopic_picker";
	public static final String NAV_FROM_SYSTEM_SETTINGS = "system_settings";
	public static final String NAV_FROM_TOC = "toc";
	public static final String NAV_FROM_TOPIC_PICKER = "topic_picker";
	public static final String NAV_FROM_TYPEAHEAD_SEARCH = "typeahead_search";
	public static final String NAV_FROM_TRENDING_SEARCH = "trending_search";
	public static final String NAV_FROM_UNKNOWN = "unknown";
	public static final String NAV_FROM_WIDGET = "widget";
	public static final String NAV_FROM_SUBTAB = "subtab";
	public static final String NAV_FROM_TOPIC_TAG = "topic_tag";
	public static final String NAV_FROM_SECTION_ITEM = "section_item";
	public static final String NAV_FROM_SECTIONLINK = "sectionLink";
	public static final String NAV_FROM_SIGNUP = "signup";
	public static final String NAV_FROM_SIGNIN = "signin";
	public final static String NAV_FROM_ABOUT = "about";

	/**
	 * EVENT DATA
	 */
	public enum EventDataType {
		/**
		 * Enum values reach event data through their constant names, so renaming a constant
		 * changes the value that is sent.
		 */
		add_another_magazine, add_to_home, adjust_deep_link, category_selector, change_cover, connect, create_account,
		curation_edu, delete, edit_privacy, edit_title_description, edit_sources, empty_token, flipboard_tv_pitch,
		home_tab, group_magazine_invite_accept, no_network, personalize, private_mag, public_mag, reader_mode,
		remove_from_home, user_cancelled, user_cancelled_smartlock
	}

	public enum EventDataMethod{
		with_caption, without_caption
	}

	public enum SourceData{
		id, original_id, original_service_id, service_id
	}


	/**
	 * Keys for set(CommonEventData, Object); each key string is the constant's name, so nav_from
	 * becomes the key "nav_from".
	 */
	public enum CommonEventData {
		ad_id, ad_type, ads_tracking_id, display_style, duration, flip_count,
		item_density_override, item_id, item_partner_id, item_sponsored_campaign, item_type, item_why,
		lat, layout_time_spent, limit_ads_tracking, lon, magazine_category, magazine_id,
		magazine_list, magazine_name, magazine_settings, magazine_type, method, nav_from,
		num_items, number_items, page_num, partner_id, partner_paywall_access_level, partner_paywall_status,
		referring_section_id, search_term, section_id, server_properties, source, stream_id,
		success, top_result_offered, top_result_selected, tap_count, target_id, time_spent,
		type, url, view_count
	}

	/**
	 * Actions performed
	 */
	public enum EventAction {
		/**
		 * Constant names are in lowercase snake case like the string keys, because the constant
		 * name itself is the value an event carries.
		 */
		accept_contributor_invite, activated, ad_screen_size, add_to_cart, ad_placement, article_sent, associate_board, block, click,
		click_notification, comment, compose, connect_find_friends, crash_report, create, disable_notifications, display, display_error, display_item,
		display_page, edit, edit_home, enable_notifications, end_of_feed, enter, enter_bar, enter_signin, enter_signup, exit, exit_signin, exit_signup, favorite, flap_timer, flip,
		follow, follow_all_find_friends, hint, hint_dismiss, hint_tap, init, install_attribution, interact, invite_contributor, join_group, leave_group, like, login,
		long_click, mute, navigate, network_usage, open_flipboard, open_helpshift_chat, pagebox_display, pagebox_tap, playback, push_message,
		receive, receive_contributor_invite, reload, remove_flipboard_icon, report, save_image, schedule_notification, share, share_image_data,
		show_find_friends, show_hidden_comment, show_less, show_user_profile, social_card_view, subscribe, swipe, system_notification, tap, tap_action,
		tap_adds, tap_create, tap_fast_section_switcher, tap_edit, tap_flip, tap_followers, tap_following, tap_groups,
		tap_invite_contributor, tap_item_overflow, tap_likes, tap_magazines, tap_mute_site, tap_overflow, tap_report,
		tap_save, tap_share, tap_show_less, tap_storyboards, tap_view_on_web, timing, toggle_on,
		trigger_notification, unfavorite, unfollow, unlike, unsubscribe, use_preloaded_data, view_cart, viewed, vote_comment, quartile
	}

	/**
	 * Default comes from the manager's getProductType when the two-argument create is used.
	 */
	public enum ProductType {
		android, briefing_plus, notification, seneca
	}

	public enum EventCategory {
		app, alert, email, firstlaunch, general, item, magazine, partner, profile, push_message,
		search, section, social, system_notification, toc, widget
	}

	public enum TargetId {
		briefing, flipboard, play_store, pull_down, try_free, skip
	}

	public enum PlaybackStartMethodData {
		auto_next_countdown, auto_next_manual, replay, manual_previous, manual_next, item
	}

	public enum MethodEventData {
		anonymous_user, existing_user, content_guide, cover, favorites_full, feed_module,
		group_magazine_invite_accept, home_carousel, long_press, magazine_view, new_user, overflow_menu,
		personalize, roadblock, scrollable_pitch, unknown,
	}

	/**
	 * Progress markers at 0, 25, 50, 75 and 100 percent.
	 */
	public enum QuartileEventData{
		q0, q25, q50, q75, q100
	}

	public enum InviteTarget {
		email
	}

    public EventAction event_action;
    public EventCategory event_category;
    public ProductType prod_type;
    /**
     * Cleared rather than replaced when an instance is reused, so the same map object stays with
     * the event.
     */
    public ArrayMap<String, Object> event_data;
    /**
     * Hidden so instances are made through create and can be drawn from the pool.
     */
    @Deprecated
    private UsageEvent(){}
    public Properties properties;
    /**
     * Reset to false on reuse; submit(boolean) forwards its argument to the manager instead of
     * reading this field.
     */
    boolean alsoSendToFirebase;

    /**
     * Filled on the first getUsageManager call and reused after that.
     */
    public static UsageManager sharedUsageManager;

    /**
     * Looks up the manager first, so the supplier must be set before the first event is created.
     */
    public static UsageEvent create(EventAction eventAction, EventCategory eventCategory) {
		return create(eventAction, eventCategory, getUsageManager().getProductType());
	}

	/**
	 * Synchronized so concurrent first calls resolve and cache a single manager; if the supplier
	 * returns null, it is asked again on the next call.
	 */
	private static synchronized UsageManager getUsageManager() {
		if (sharedUsageManager == null) {
			sharedUsageManager = getUsageManager.invoke();
		}
		return sharedUsageManager;
	}

	/**
	     * use create() method to create a new usage event
	     * @param eventAction
	     * @param eventCategory
	     * @param productType
	     */
	public static UsageEvent create(EventAction eventAction, EventCategory eventCategory, ProductType productType) {
		// A null from the pool means nothing was available, so a fresh event is built with its own
		// Properties and data map; a pooled event keeps its existing objects.
		UsageEvent usageEvent = recycleBin.acquire(UsageEvent.class, UsageEvent.class);
		if (usageEvent == null) {
			usageEvent = new UsageEvent();
			usageEvent.properties = new Properties(getUsageManager());
			usageEvent.event_data = new ArrayMap<>();
		}
		// Always overwritten so values from an earlier use never carry over.
		usageEvent.event_action = eventAction;
		usageEvent.event_category = eventCategory;
		usageEvent.prod_type = productType;
		return usageEvent;
	}

	/**
	 * This is to recycle all created usageEvents.
	 * @param list of usage events
	 */
	public static void recycle(List<UsageEvent> list) {
		// Every listed event goes back to the pool and may be handed out again by create, so
		// callers should not keep using these instances.
		for (UsageEvent usageEvent : list) {
			recycleBin.release(UsageEvent.class, usageEvent);
		}
	}

	@Override
	public void onAddToBin(ObjectPool pool) {
	}

	@Override
	public void onRemoveFromBin(ObjectPool pool) {
		// The data map is emptied, or created if missing, so set calls start from an empty map.
		if (event_data != null) {
			event_data.clear();
		} else {
			event_data = new ArrayMap<>();
		}
		if (properties != null) {
			// Re-running init refreshes time, ids and experiments while keeping the OS and device
			// fields from construction.
			properties.init(getUsageManager());
		} else {
			properties = new Properties(getUsageManager());
		}
		alsoSendToFirebase = false;
	}

	/**
	 * used set() to parse usage event data
	 * @param key
	 * @param value
	 * @return UsageEvent object, so that create() and set() can be used chained in a line
	 */
	public UsageEvent set(final String key, final Object value) {
		// A null key is ignored, and a null value deletes the key, so set("url", null) undoes an
		// earlier set("url", x). Returning this lets calls chain.
		if (key != null) {
			if (value == null) {
				event_data.remove(key);
			} else {
				event_data.put(key, value);
			}
		}
		return this;
	}

	/**
	 * use submit() to submit usage event
	 */
	public void submit() {
		// Defaults to not also sending the event to Firebase.
		submit(false);
	}

	/**
	 * Call {@link UsageManager#submit(UsageEvent, boolean)}.
	 * @param alsoSendToFirebase whether to also send the event to Firebase.
	 */
	public void submit(boolean alsoSendToFirebase) {
		// The event itself is handed to the manager; what happens next is the manager's concern.
		getUsageManager().submit(this, alsoSendToFirebase);
	}

	/**
	 * Set the value of an event data you wish to parse.
	 * @param commonEventData the name of the key
	 * @param value the value
	 * @return the UsageEvent
	 */
	public UsageEvent set(CommonEventData commonEventData, Object value) {
		// Delegates using the enum's name as the key; for example section_id becomes "section_id".
		return set(commonEventData.toString(), value);
	}
}
