package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import flipboard.FlavorModule;
import flipboard.activities.AccountLoginActivity;
import flipboard.activities.CommentsActivity;
import flipboard.activities.ComposeActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.ProfileActivity;
import flipboard.activities.SearchTabletActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.ServiceListActivity;
import flipboard.activities.SettingsActivity;
import flipboard.activities.TOCActivity;
import flipboard.activities.UpdateAccountActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.board.HomeCarouselActivityKt;
import flipboard.gui.discovery.SearchActivity;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Magazine;
import flipboard.model.SectionListItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.widget.FlipboardWidgetManager;

/**
 * Builds the Intents that move between the app's screens, and starts them.
 */
public class ActivityUtil {
    public static final String EXTRA_SECTION_ID = "sid";
    public static final String EXTRA_NAV_FROM = "flipboard_nav_from";
    public static final String EXTRA_CURRENT_ITEM = "extra_current_item";
    public static final String EXTRA_OPEN_DETAIL = "extra_open_detail";
    public static final String EXTRA_FROM_NOTIFICATION = "extra_from_notification";

    /** GenericFragmentActivity's fragment types. */
    public static final int FRAGMENT_TYPE_SUGGESTED_USERS = 5;
    public static final int FRAGMENT_TYPE_MAGAZINE_GRID = 10;
    public static final int FRAGMENT_TYPE_FLIPBOARD_AUTHENTICATOR = 13;
    public static final int FRAGMENT_TYPE_LICENSES = 15;
    public static final int FRAGMENT_TYPE_MAGAZINE_CONTRIBUTORS = 16;
    public static final int FRAGMENT_TYPE_DISCOVERY = 26;

    private ActivityUtil() {
    }

    /**
     * The start of the app: a first-time user goes to first launch, a returning user to home.
     */
    public static Intent buildMainIntent(Context context) {
        if (FlipboardManager.isFirstLaunch()) {
            return createFirstLaunchIntent(context);
        }
        return LaunchActivity.getLaunchIntent(context);
    }

    /**
     * First launch: the cover on a phone, the category picker on a tablet.
     */
    public static Intent createFirstLaunchIntent(Context context) {
        return FlavorModule.createFirstLaunchIntent(context);
    }

    // -------------------------------------------------------------------------------------------------------------
    // sections

    /**
     * An Intent that shows the section with the given remote id.
     */
    public static Intent getSectionIntent(Context context, String sectionId, String navFrom) {
        Intent intent = new Intent(context, SectionActivity.class);
        intent.putExtra(EXTRA_SECTION_ID, sectionId);
        intent.putExtra(EXTRA_NAV_FROM, navFrom);
        return intent;
    }

    /**
     * Shows the section; the user keeps it (so that the section screen finds it by its id) while it is shown.
     */
    public static void openSection(Context context, Section section, String navFrom) {
        if (context == null || section == null) {
            return;
        }
        User user = FlipboardManager.INSTANCE.getUser();
        String sectionId = section.getRemoteId();
        if (user.findSection(sectionId) == null) {
            user.addPendingSection(section);
        }
        context.startActivity(getSectionIntent(context, sectionId, navFrom));
    }

    /**
     * Shows the section that a link in an item points to.
     */
    public static void openSectionLink(Context context, FeedSectionLink link, String navFrom) {
        if (link == null) {
            return;
        }
        openSection(context, new Section(link), navFrom);
    }

    /**
     * Shows the section with the given remote id: the one the user has, or a new one made of what the caller knows.
     */
    public static void openSectionById(Context context, String remoteId, String feedType, String title, String service,
                                       String imageUrl, String navFrom) {
        if (remoteId == null) {
            return;
        }
        Section section = FlipboardManager.INSTANCE.getUser().findSection(remoteId);
        if (section == null) {
            section = new Section(remoteId, feedType, title, service, imageUrl, false);
        }
        openSection(context, section, navFrom);
    }

    /**
     * Shows a magazine as a section.
     */
    public static void openMagazine(Context context, Magazine magazine, String navFrom) {
        if (magazine == null) {
            return;
        }
        String imageUrl = magazine.imageURL;
        if (imageUrl == null && magazine.image != null) {
            imageUrl = magazine.image.getLargestAvailableUrl();
        }
        openSectionById(context, magazine.remoteid, magazine.feedType, magazine.title, magazine.service, imageUrl, navFrom);
    }

    /**
     * Shows the items a user liked (the user's own likes when {@code userId} is the user's).
     */
    public static void openLikes(Context context, String userId, String navFrom) {
        User user = FlipboardManager.INSTANCE.getUser();
        String likesId = userId == null || userId.equals(user.uid) ? Section.likesId : Section.likesId + "%2F" + userId;
        openSectionById(context, likesId, null, context.getString(R.string.like_board_title), "flipboard", null, navFrom);
    }

    /**
     * Lists the magazines of the user that the (profile) section belongs to.
     */
    public static void showMagazines(Context context, Section section, String navFrom) {
        if (section == null) {
            return;
        }
        Intent intent = GenericFragmentActivity.createIntent(context, section.getTitle(), FRAGMENT_TYPE_MAGAZINE_GRID, navFrom);
        intent.putExtra("extra_section_id", section.getRemoteId());
        context.startActivity(intent);
    }

    /**
     * Lists the contributors of a magazine (its owner can remove them there).
     */
    public static void showContributors(Context context, String sectionId, String navFrom) {
        Intent intent = GenericFragmentActivity.createIntent(context, null, FRAGMENT_TYPE_MAGAZINE_CONTRIBUTORS, navFrom);
        intent.putExtra("extra_section_id", sectionId);
        context.startActivity(intent);
    }

    /**
     * Shows people the user may want to follow.
     */
    public static void openFindFriends(Context context, String userId, String navFrom) {
        Intent intent = GenericFragmentActivity.createIntent(context, context.getString(R.string.menu_suggested_follows),
                FRAGMENT_TYPE_SUGGESTED_USERS, navFrom);
        intent.putExtra("extra_user_id", userId);
        context.startActivity(intent);
    }

    /**
     * Shows the pages of a service the user is connected to (its lists, for example), under {@code pageKey}.
     */
    public static void openServicePage(Context context, ConfigService service, String pageKey, String title) {
        Intent intent = new Intent(context, ServiceListActivity.class);
        intent.putExtra("key_account_id", service != null ? service.id : null);
        intent.putExtra("key_pagekey", pageKey);
        intent.putExtra("key_title", title);
        context.startActivity(intent);
    }

    /**
     * Shows a folder of a service's sections.
     */
    public static void openServiceFolder(Context context, ConfigService service, SectionListItem folder) {
        Intent intent = new Intent(context, ServiceListActivity.class);
        intent.putExtra("key_account_id", service != null ? service.id : null);
        intent.putExtra("key_title", folder.getTitle());
        intent.putExtra("key_section_list_item", JsonSerializationWrapper.toJson(folder));
        context.startActivity(intent);
    }

    // -------------------------------------------------------------------------------------------------------------
    // home, profile, search

    /**
     * Goes to the home screen (the carousel, or the table of contents).
     */
    public static void openHomeFeed(Context context, String navFrom) {
        Intent intent = LaunchActivity.getLaunchIntent(context);
        intent.putExtra(EXTRA_NAV_FROM, navFrom);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Shows the user's profile: the carousel's profile page, or the profile screen where the home is the table of
     * contents.
     */
    public static void openProfile(Activity activity, String navFrom) {
        if (FlipboardManager.getRootScreenStyle() == FlipboardManager.RootScreenStyle.HOME_CAROUSEL) {
            activity.startActivity(createCarouselProfileIntent(activity, navFrom));
        } else {
            Intent intent = new Intent(activity, ProfileActivity.class);
            intent.putExtra(EXTRA_NAV_FROM, navFrom);
            activity.startActivity(intent);
        }
    }

    /**
     * Shows the table of contents of the user's sections: on the carousel's profile page, or the TOC screen.
     */
    public static void openToc(Activity activity, String navFrom) {
        if (FlipboardManager.getRootScreenStyle() == FlipboardManager.RootScreenStyle.HOME_CAROUSEL) {
            activity.startActivity(createCarouselProfileIntent(activity, navFrom));
        } else {
            Intent intent = new Intent(activity, TOCActivity.class);
            intent.putExtra(EXTRA_NAV_FROM, navFrom);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
    }

    private static Intent createCarouselProfileIntent(Context context, String navFrom) {
        Intent intent = HomeCarouselActivity.createIntent(context, navFrom);
        intent.putExtra(HomeCarouselActivityKt.getOpenTargetKey(), HomeCarouselActivityKt.getProfileKey());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Shows the content guide (the discovery screen).
     */
    public static void openContentGuide(Activity activity, String navFrom) {
        activity.startActivity(GenericFragmentActivity.createIntent(activity, null, FRAGMENT_TYPE_DISCOVERY, navFrom));
    }

    /**
     * Opens search, with the query filled in when there is one.
     */
    public static void openSearch(Context context, String query) {
        Intent intent;
        if (FlipboardApplication.instance.isTablet2()) {
            intent = new Intent(context, SearchTabletActivity.class);
            intent.putExtra("search_requested", true);
            intent.putExtra("search_term", query);
        } else {
            intent = new Intent(context, SearchActivity.class);
            if (query != null && !query.isEmpty()) {
                intent.putExtra("search_text", query);
            }
        }
        context.startActivity(intent);
    }

    /**
     * Once the app has been brought up from outside, remembers where it was opened from for the launch event.
     */
    public static void handlePendingNavigation(Activity activity, String navFrom) {
        if (navFrom != null && FlipboardManager.getPendingNavigation() == null) {
            FlipboardManager.setPendingNavigation(navFrom);
        }
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    // -------------------------------------------------------------------------------------------------------------
    // items

    /**
     * An Intent that shows an item of a section in the detail screen.
     *
     * @param canOpenDetail whether the item can be shown in detail (kept as an extra; the widget, url handlers and
     *                      image details open the detail screen with false too, with their own extras)
     * @param fromNotification whether the item is opened from a notification (going back leads home)
     */
    public static Intent getDetailIntent(Context context, String itemId, String sectionId, boolean canOpenDetail,
                                         boolean fromNotification, String navFrom) {
        Intent intent = new Intent(context, DetailActivity.class);
        if (itemId != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, itemId);
        }
        if (sectionId != null) {
            intent.putExtra(EXTRA_SECTION_ID, sectionId);
        }
        intent.putExtra(EXTRA_OPEN_DETAIL, canOpenDetail);
        intent.putExtra(EXTRA_FROM_NOTIFICATION, fromNotification);
        intent.putExtra(EXTRA_NAV_FROM, navFrom);
        return intent;
    }

    /**
     * Shows an item of a section in the detail screen.
     */
    public static void openItem(Context context, FeedItem item, Section section, String navFrom) {
        if (context == null || item == null) {
            return;
        }
        String sectionId = section != null ? section.getRemoteId() : null;
        if (section != null && FlipboardManager.INSTANCE.getUser().findSection(sectionId) == null) {
            FlipboardManager.INSTANCE.getUser().addPendingSection(section);
        }
        context.startActivity(getDetailIntent(context, item.getId(), sectionId, true, false, navFrom));
    }

    /**
     * Whether the item can be shown in the detail screen (rather than only in its section).
     */
    public static boolean canOpenDetail(Activity activity, FeedItem item) {
        if (item == null) {
            return false;
        }
        return !(item.isSection() || item.isSectionCover() || item.isPagebox() || item.isSidebar()
                || item.isPromotedAction() || item.isRateMe());
    }

    /**
     * Starts the Intent of an item (see {@link #getDetailIntent}); the section is kept by the user while it is shown.
     */
    public static void startItemActivity(Activity activity, FeedItem item, Section section, Intent intent, int requestCode) {
        startItemActivityWithOptions(activity, item, section, intent, requestCode, null);
    }

    /**
     * As {@link #startItemActivity}, with the options of the animation that opens it.
     */
    public static void startItemActivityWithOptions(Activity activity, FeedItem item, Section section, Intent intent,
                                                    int requestCode, Bundle options) {
        if (section != null && FlipboardManager.INSTANCE.getUser().findSection(section.getRemoteId()) == null) {
            FlipboardManager.INSTANCE.getUser().addPendingSection(section);
        }
        if (item != null && !intent.hasExtra(EXTRA_CURRENT_ITEM)) {
            intent.putExtra(EXTRA_CURRENT_ITEM, item.getId());
        }
        ActivityCompat.startActivityForResult(activity, intent, requestCode, options);
    }

    /**
     * Plays the video of an item, once its detail screen has been opened.
     */
    public static void openVideoItem(Activity activity, FeedItem item, Section section, String navFrom, FeedItem videoItem) {
        if (activity == null || videoItem == null) {
            return;
        }
        VideoUtil.playVideo(activity, section, videoItem, false);
    }

    /**
     * Shows an item's social card: its comments (and likes), with the item on top when {@code showPreview}, and the
     * keyboard open to reply when {@code showKeyboard}, addressed to {@code fromUser}.
     */
    public static void openSocialCard(Activity activity, Section section, FeedItem item, String navFrom, boolean showKeyboard,
                                      boolean showPreview, String fromUser) {
        if (activity == null || section == null || item == null) {
            return;
        }
        Intent intent = CommentsActivity.createIntent(activity, section, item, navFrom);
        intent.putExtra("show_keyboard", showKeyboard);
        intent.putExtra("show_preview", showPreview);
        if (fromUser != null) {
            intent.putExtra("from_user", fromUser);
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Opens a link (of an ad, for example) in the web detail screen.
     */
    public static void openUrl(Context context, String url, Ad ad, Section section) {
        Intent intent = getDetailIntent(context, null, section != null ? section.getRemoteId() : null, true, false,
                ad != null ? "advertisement" : null);
        intent.putExtra("detail_open_url", url);
        if (ad != null) {
            intent.putExtra("extra_referring_ad_id", ad.ad_id);
            intent.putExtra("extra_referring_ad_type", ad.ad_type);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Composes a post for a section (with the account of the service its profile belongs to, when the user has it).
     */
    public static void openCompose(Activity activity, FeedSectionLink profileLink, String sectionId) {
        Intent intent = new Intent(activity, ComposeActivity.class);
        if (sectionId != null) {
            intent.putExtra("extra_section_id", sectionId);
        }
        if (profileLink != null && profileLink.service != null
                && FlipboardManager.INSTANCE.getUser().getAccountForService(profileLink.service) != null) {
            intent.putExtra("flipboard.extra.selectedAccount", profileLink.service);
        }
        activity.startActivity(intent);
    }

    // -------------------------------------------------------------------------------------------------------------
    // accounts

    /**
     * An Intent for the Flipboard account screen: sign in ({@code isSignIn}) or create an account.
     */
    public static Intent createLoginIntent(Context context, boolean isSignIn, boolean fromFirstLaunch, String navFrom) {
        Intent intent = new Intent(context, AccountLoginActivity.class);
        intent.putExtra(AccountLoginActivity.KEY_IS_SIGN_IN, isSignIn);
        intent.putExtra(AccountLoginActivity.KEY_FROM_FIRST_LAUNCH, fromFirstLaunch);
        intent.putExtra(AccountLoginActivity.KEY_USAGE_SOURCE, navFrom);
        return intent;
    }

    /**
     * Shows the Flipboard account screen and hands its result back with {@code requestCode}.
     */
    public static void openLogin(Activity activity, boolean isSignIn, boolean fromFirstLaunch, String navFrom, int requestCode) {
        activity.startActivityForResult(createLoginIntent(activity, isSignIn, fromFirstLaunch, navFrom), requestCode);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Shows the screen that creates a Flipboard account.
     */
    public static void openCreateAccount(Context context, boolean fromFirstLaunch, String navFrom) {
        context.startActivity(createLoginIntent(context, false, fromFirstLaunch, navFrom));
    }

    /**
     * Shows the Flipboard account screen to sign in ({@code isSignIn}) or to create an account.
     */
    public static void openAccountScreen(Context context, boolean isSignIn, String navFrom) {
        if (context == null) {
            return;
        }
        context.startActivity(createLoginIntent(context, isSignIn, false, navFrom));
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, 0);
        }
    }

    /**
     * Shows the user's Flipboard account: name, picture, email and password.
     */
    public static void openAccount(Context context) {
        Intent intent = new Intent(context, UpdateAccountActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Shows the screen that lets another device or web page sign in with this account; {@code tokenUri} holds the
     * token that it shows, if it was opened from a link.
     */
    public static void authorizeWebLogin(Context context, Uri tokenUri, String navFrom) {
        Intent intent = new Intent(context, GenericFragmentActivity.class);
        intent.putExtra("generic_fragment_type", FRAGMENT_TYPE_FLIPBOARD_AUTHENTICATOR);
        intent.putExtra("extra_token_uri", tokenUri);
        intent.putExtra("extra_nav_from", navFrom);
        context.startActivity(intent);
    }

    // -------------------------------------------------------------------------------------------------------------
    // settings

    /**
     * An Intent for the settings: the given section of them, and optionally the dialog of a preference opened.
     */
    public static Intent getSettingsIntent(Context context, int sectionKey, String dialogKey) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("pref_section_key", sectionKey);
        if (dialogKey != null) {
            intent.putExtra("pref_dialog", dialogKey);
        }
        return intent;
    }

    public static void openSettingsSection(Context context, int sectionKey) {
        context.startActivity(getSettingsIntent(context, sectionKey, null));
    }

    /**
     * Opens the settings at a section, with the dialog of the preference {@code prefKey} shown.
     */
    public static void openSettingsAtPreference(Context context, int sectionKey, String prefKey) {
        Intent intent = getSettingsIntent(context, sectionKey, prefKey);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Shows the licences of the libraries that the app uses.
     */
    public static void openLicenses(Context context, String navFrom) {
        Intent intent = new Intent(context, GenericFragmentActivity.class);
        Bundle args = new Bundle();
        args.putInt("generic_fragment_type", FRAGMENT_TYPE_LICENSES);
        args.putString("extra_nav_from", navFrom);
        intent.putExtras(args);
        context.startActivity(intent);
    }

    /**
     * Sets how often the home-screen widgets fetch new items ({@code interval} in milliseconds, 0 for never on their
     * own): stores it in the widget preferences and sets the update alarm again. {@code settingKey} names the setting
     * that holds the interval.
     */
    public static void setWidgetUpdateInterval(Context context, int interval, String settingKey) {
        FlipboardWidgetManager.getPrefs(context).edit().putInt("widget_updates", interval).apply();
        Log.getLog("widget").debug("%s set to %d ms", settingKey, interval);
        FlipboardWidgetManager.getInstance().resetAlarm(interval);
    }
}
