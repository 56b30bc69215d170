/*
 * Builds analytics events from an action, a category, a product type, a free-form event_data map
 * and a Properties snapshot, then hands them to the shared UsageManager through submit. Instances
 * come only from create, which first tries to reuse an event from a RecycleBin keyed by class
 * before allocating a new one. recycle returns events to that bin, and the bin callbacks reset
 * their data on reuse. The nested enums and string constants supply the names and values that set
 * writes into event_data.
 */
package flipboard.toolbox.usage;

import android.support.v4.util.ArrayMap;

import flipboard.toolbox.RecycleBin;

import java.util.List;

/**
 * UsageEvent, a piece of analytics event data, which can be a single 'flip' to see an article,
 * or a click for 'add to cart'.
 * <p/>
 * There're some internal usages of RecycleBin.
 */

public class UsageEvent implements RecycleBin.Recyclable {

	/**
	 * These are plain strings stored as event_data values. For example,
	 * set(CommonEventData.source, SOURCE_EMAIL) stores "source" -> "email".
	 */
	public static final String SOURCE_NOTIFICATION = "pushNotification";
	public static final String SOURCE_SINGLE_ITEM_BACK = "single_item_back";
	public static final String SOURCE_EMAIL = "email";

	/**
	 * These are values for the nav_from key. For example, set(CommonEventData.nav_from,
	 * NAV_FROM_TOC) stores "nav_from" -> "toc". NAV_FROM_EMAIL and SOURCE_EMAIL hold the same
	 * string, so only the key tells the two apart.
	 */
	public static final String NAV_FROM_TOC = "toc";
	public static final String NAV_FROM_DEFAULT_TOC = "default_toc";
	public static final String NAV_FROM_LAYOUT = "layout";
	public static final String NAV_FROM_DETAIL = "detail";
	public static final String NAV_FROM_ADVERTISEMENT = "advertisement";
	public static final String NAV_FROM_BACKGROUND = "background";
	public static final String NAV_FROM_BOARDS = "boards";
	public static final String NAV_FROM_ABOUT = "about";
	public static final String NAV_FROM_WIDGET = "widget";
	public static final String NAV_FROM_HELP = "help";
	public static final String NAV_FROM_SETTINGS = "settings";
	public static final String NAV_FROM_PROFILE = "profile";
	public static final String NAV_FROM_PAGEBOX = "pagebox";
	public static final String NAV_FROM_MAGAZINE_COVER = "magazine_cover";
	public static final String NAV_FROM_FLIP_FEED = "flip_feed";
	public static final String NAV_FROM_MAGAZINE_CREATE = "magazine_create";
	public static final String NAV_FROM_LAYOUT_VIDEO_INDICATOR = "layout_video_indicator";
	public static final String NAV_FROM_MAGAZINE_MENU = "magazine_menu";
	public static final String NAV_FROM_BIG_CAPTION = "big_caption";
	public static final String NAV_FROM_FOLLOWERS_LIST = "followers_list";
	public static final String NAV_FROM_FIND_YOUR_PASSION = "find_your_passion";
	public static final String NAV_FROM_INVITE = "invite";
	public static final String NAV_FROM_SOCIAL_CARD = "social_card";
	public static final String NAV_FROM_CONTENT_GUIDE = "content_guide";
	public static final String NAV_FROM_SUBTOPIC_PICKER = "subtopic_picker";
	public static final String NAV_FROM_SIGNIN = "signin";
	public static final String NAV_FROM_SIGNUP = "signup";
	public static final String NAV_FROM_MAGAZINE_CONTRIBUTORS = "magazine_contributors";
	public static final String NAV_FROM_OTHER_APP = "other_app";
	public static final String NAV_FROM_FLIP_COMPOSE = "flip_compose";
	public static final String NAV_FROM_EMAIL = "email";

	public static final String NAV_FROM_BRIEFING = "briefing";
	public static final String NAV_FROM_BRIEFING_DEFAULT = "briefing_default";
	public static final String NAV_FROM_STARTUP = "startup";

	public static final String NAV_FROM_SIMPLE_CONTENT_GUIDE = "simple_content_guide";

	public static final String NAV_FROM_NOTIFICATION = "notification";
	public static final String NAV_FROM_PUSH_NOTIFICATION = "push_notification";
	public static final String NAV_FROM_LAYOUT_ITEM = "layout_item";
	public static final String NAV_FROM_LAYOUT_OVERFLOW = "layout_overflow";
	public static final String NAV_FROM_NOTIFICATION_LIST = "notification_list";

	public static final String NAV_FROM_MAIN_SEARCH = "main_search";
	public static final String NAV_FROM_AUTO_SEARCH = "auto_search";
	public static final String NAV_FROM_TRENDING_SEARCH = "trending_search";
	public static final String NAV_FROM_TYPEAHEAD_SEARCH = "typeahead_search";
	public static final String NAV_FROM_RECENT_SEARCH = "recent_search";
	public static final String NAV_FROM_FLIPBOARD_DATA_LIB = "flipboard_data_lib";
	public static final String NAV_FROM_HOME_CAROUSEL = "home_carousel";

	public static final String NAV_FROM_FIND_FRIENDS = "find_friends";
	public static final String NAV_FROM_FIND_FRIENDS_FLIPBOARD = "find_friends_flipboard";
	public static final String NAV_FROM_FIND_FRIENDS_CONTACTS = "find_friends_contacts";
	public static final String NAV_FROM_FIND_FRIENDS_TWITTER = "find_friends_twitter";
	public static final String NAV_FROM_FIND_FRIENDS_GOOGLEPLUS = "find_friends_googleplus";
	public static final String NAV_FROM_FIND_FRIENDS_FACEBOOK = "find_friends_facebook";
	public static final String NAV_FROM_FIND_FRIENDS_WEIBO = "find_friends_weibo";

	public static final String NAV_FROM_PARTNER_END_CARD = "partner_end_card";
	public static final String NAV_FROM_SOCIAL_LOGIN = "social_login";

	public static final String NAV_FROM_TOC_PEOPLE = "toc_people";
	public static final String NAV_FROM_TOC_TOPICS = "toc_topics";
	public static final String NAV_FROM_FIRSTLAUNCH = "firstlaunch";
	public static final String NAV_FROM_SELF_FOLLOWERS_LIST = "self_followers_list";
	public static final String NAV_FROM_FACEBOOK_APP = "facebook_app";
	public static final String NAV_FROM_APP_LINK = "app_link";
	public static final String NAV_FROM_SYSTEM_SETTINGS = "system_settings";
	public static final String NAV_FROM_TOPIC_TAG = "topic_tag";
	public static final String NAV_FROM_TOPIC_PICKER = "topic_picker";

	public static final String NAV_FROM_SPOTLIGHT = "spotlight";
	public static final String NAV_FROM_FAST_SECTION_SWITCHER = "fast_section_switcher";
	public static final String NAV_FROM_DETAIL_PAGE_FLIP = "detail_page_flip";
	public static final String NAV_FROM_DETAIL_BUTTON = "detail_button";
	public static final String NAV_FROM_ENDCARD = "endcard";
	public static final String NAV_FROM_LAYOUT_BUTTON = "layout_button";
	public static final String NAV_FROM_REMINDER_NOTIFICATION = "reminder_notification";
	public static final String NAV_FROM_EXTERNAL_LINK = "external_link";

	public static final String NAV_FROM_SSTREAM = "sstream";
	public static final String NAV_FROM_SSTREAM_DEFAULT = "sstream_default";
	public static final String NAV_FROM_SOCIAL_CARD_VIEW = "social_card_view";
	public static final String NAV_FROM_SECTION_ITEM = "section_item";

	/**
	 * This pool holds spare events. Both create and recycle use the UsageEvent.class key, so every
	 * pooled instance comes back as a UsageEvent.
	 */
	private static final RecycleBin<Class> recycleBin = new RecycleBin<Class>(1, 15);


	/**
	 * These are the categories stored in event_category. create copies the given category as is
	 * and does not check it for null.
	 */
	public static enum EventCategory {
		app,
		alert,
		email,
		firstlaunch,
		general,
		item,
		magazine,
		partner,
		performance,
		profile,
		push_message,
		search,
		section,
		social,
		system_notification,
		toc,
		widget
	}

	/**
	 * This is the product type stored in prod_type. The two-argument create reads it from
	 * sharedUsageManager on each call.
	 */
	public static enum ProductType {
		android,
		briefing,
		notification,
		seneca
	}

	/**
	 * These are the names of common event_data keys. set(CommonEventData, Object) uses toString(),
	 * which for these constants is the constant name, so ad_id becomes the key "ad_id".
	 */
	public static enum CommonEventData {
		ad_id,
		ad_type,
		ads_tracking_id,
		display_style,
		duration,
		flip_count,
		item_density_override,
		item_id,
		item_partner_id,
		item_sponsored_campaign,
		item_type,
		lat,
		layout_time_spent,
		limit_ads_tracking,
		lon,
		magazine_category,
		magazine_id,
		magazine_list,
		magazine_name,
		magazine_settings,
		magazine_type,
		method,
		nav_from,
		num_items,
		number_items,
		page_num,
		partner_id,
		partner_paywall_access_level,
		partner_paywall_status,
		referring_section_id,
		search_term,
		section_id,
		server_properties,
		source,
		stream_id,
		success,
		tap_count,
		target_id,
		time_spent,
		type,
		url,
		view_count
	}

	/**
	 * These are the actions stored in event_action. create pairs each one with a category.
	 */
	public static enum EventAction {
		accept_contributor_invite,
		activated,
		ad_screen_size,
		add_to_cart,
		ads_blocked,
		block,
		click,
		click_notification,
		comment,
		compose,
		connect_find_friends,
		crash_report,
		create,
		disable_notifications,
		display,
		display_item,
		display_page,
		edit,
		edit_home,
		enable_notifications,
		enter,
		enter_bar,
		enter_signin,
		enter_signup,
		exit,
		exit_signin,
		exit_signup,
		favorite,
		flap_timer,
		flip,
		follow,
		follow_all_find_friends,
		hint,
		hint_dismiss,
		hint_tap,
		init,
		install_attribution,
		interact,
		introduced_4_0,
		invite_contributor,
		like,
		login,
		long_click,
		moat_init,
		moat_kill,
		mute,
		navigate,
		network_usage,
		open_flipboard,
		open_helpshift_chat,
		pagebox_display,
		pagebox_tap,
		playback,
		preload_article_data,
		preview,
		push_message,
		read_later,
		receive,
		receive_contributor_invite,
		reload,
		report,
		save_image,
		schedule_notification,
		share,
		share_image_data,
		show_find_friends,
		show_hidden_comment,
		show_less,
		show_user_profile,
		social_card_view,
		subscribe,
		system_notification,
		tap,
		tap_action,
		tap_adds,
		tap_create,
		tap_fast_section_switcher,
		tap_edit,
		tap_flip,
		tap_followers,
		tap_following,
		tap_invite_contributor,
		tap_item_overflow,
		tap_likes,
		tap_logo,
		tap_magazines,
		tap_mute_site,
		tap_overflow,
		tap_report,
		tap_share,
		tap_show_less,
		tap_view_on_web,
		timing,
		trigger_notification,
		unfavorite,
		unfollow,
		unlike,
		unsubscribe,
		unwanted,
		use_preloaded_data,
		view_cart,
		viewed,
		vote_comment
	}

	/**
	 * set stores any Object, so passing one of these constants as a value puts the enum constant
	 * itself into event_data, not its name string.
	 */
	public static enum EventDataType {
		add_another_magazine,
		add_to_home,
		category_selector,
		change_cover,
		connect,
		create_account,
		delete,
		edit_privacy,
		edit_title_description,
		edit_sources,
		find_your_passion,
		meet_your_new_profile,
		personalize,
		private_mag,
		public_mag,
		remove_from_home,
		splash_page,
		tap_profile_overflow_button_follow,
		tap_profile_overflow_button_magazine,
		this_is_your_home
	}

	public static enum EventDataMethod {
		with_caption,
		without_caption
	}

	public static enum InviteTarget {
		email
	}

	public static enum SourceData {
		id,
		original_id,
		original_service_id,
		service_id
	}

	// 'method' event data can have one of following values:
	public static enum MethodEventData {
		anonymous_user,
		existing_user,
		content_guide,
		cover,
		favorites_full,
		long_press,
		new_user,
		overflow_menu,
		personalize,
		unknown
	}

	public UsageEvent.EventAction event_action;
	public UsageEvent.EventCategory event_category;
	public ProductType prod_type;
	/**
	 * This map starts empty for a new event and is cleared in onRemoveFromBin for a reused one, so
	 * leftover keys should not carry over.
	 */
	public ArrayMap<String, Object> event_data;
	/**
	 * This is the device, session and time snapshot. It is built once per instance and refreshed
	 * through init when the event is reused.
	 */
	public Properties properties;

	/**
	 * Assign this before calling create, submit or onRemoveFromBin. Each of them dereferences it,
	 * directly or through Properties, so a null value throws NullPointerException.
	 */
	public static UsageManager sharedUsageManager;


	/**
	 * Delegates to the three-argument create with the product type that sharedUsageManager reports
	 * at the time of the call.
	 */
	public static UsageEvent create(UsageEvent.EventAction event_action, UsageEvent.EventCategory event_category) {
		return create(event_action, event_category, sharedUsageManager.getProductType());
	}

	/**
	 * Takes a recycled event if one is available, otherwise builds a new one.
	 */
	public static UsageEvent create(UsageEvent.EventAction event_action, UsageEvent.EventCategory event_category, ProductType prod_type) {
		// A non-null result is a reused event whose old objects stay in place; onRemoveFromBin
		// below is where they are cleared and refreshed. A null result means the pool had nothing,
		// so a fresh instance gets new Properties and an empty map.
		UsageEvent event = recycleBin.removeFromBin(UsageEvent.class, UsageEvent.class);
		if (event == null) {
			event = new UsageEvent();
			event.properties = new Properties(sharedUsageManager);
			event.event_data = new ArrayMap<String, Object>();
		}

		// These three fields are overwritten on every create, so a reused event never keeps the
		// previous action, category or product type.
		event.event_action = event_action;
		event.event_category = event_category;
		event.prod_type = prod_type;
		return event;
	}

	/**
	 * The constructor is private, so instances come only from create, which also attaches
	 * properties and event_data.
	 */
	@Deprecated
	private UsageEvent() {

	}

	/**
	 * Each event goes back into the shared pool, and create may hand it out again after clearing
	 * its data. Callers should therefore stop using an event once it is passed here. A null list
	 * throws NullPointerException.
	 */
	public static void recycle(List<UsageEvent> usageEvents) {
		for (UsageEvent usageEvent : usageEvents) {
			recycleBin.addToBin(UsageEvent.class, usageEvent);
		}
	}

	/**
	 * Puts a value into the event data, or removes the key when the value is null.
	 * @param key
	 * @param value
	 * @return
	 */
	public UsageEvent set(String key, Object value) {
		// A null key is ignored. A null value removes the key, so set("url", null) drops an
		// earlier "url". The method returns this for chaining, as in
		// create(...).set(...).set(...).submit().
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
	 * The enum name becomes the string key. A null enum key throws NullPointerException at
	 * toString(), before the null-key check in set(String, Object) is reached.
	 */
	public UsageEvent set(CommonEventData key, Object value) {
		return set(key.toString(), value);
	}

	/**
	 * Passes this event to sharedUsageManager without changing or recycling it here.
	 */
	public void submit() {
		sharedUsageManager.submit(this);
	}

	/**
	 * No state is cleared when the event is added, so it keeps its data while in the pool until
	 * onRemoveFromBin resets it.
	 */
	@Override
	public void onAddToBin(RecycleBin bin) {
	}

	/**
	 * Empties event_data, or creates it if it is null. Re-running init refreshes time, session,
	 * locale, network and the other per-event values. Fields set only by the Properties
	 * constructor, such as os, variant and the device fields, are kept.
	 */
	@Override
	public void onRemoveFromBin(RecycleBin bin) {
		if (event_data != null) {
			event_data.clear();
		} else {
			event_data = new ArrayMap<String, Object>();
		}
		if (properties != null) {
			properties.init(sharedUsageManager);
		} else {
			properties = new Properties(sharedUsageManager);
		}
	}
}
