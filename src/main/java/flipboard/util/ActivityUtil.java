package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import flipboard.FlavorModule;
import flipboard.activities.AccountLoginActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.SettingsActivity;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;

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
    public static final int FRAGMENT_TYPE_LICENSES = 15;
    public static final int FRAGMENT_TYPE_FLIPBOARD_AUTHENTICATOR = 13;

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

    // -------------------------------------------------------------------------------------------------------------
    // items

    /**
     * An Intent that shows an item of a section in the detail screen.
     *
     * @param canOpenDetail whether the item is shown in detail right away rather than in its section
     * @param fromNotification whether the item is opened from a notification (going back leads home)
     */
    public static Intent getDetailIntent(Context context, String itemId, String sectionId, boolean canOpenDetail,
                                         boolean fromNotification, String navFrom) {
        Intent intent = new Intent(context, canOpenDetail ? DetailActivity.class : SectionActivity.class);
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
}
