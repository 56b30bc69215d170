package flipboard.model;

import flipboard.json.JsonSerializable;
import flipboard.toolbox.JavaUtil;

import java.util.List;
import java.util.Map;

/**
 * Defines default app settings.
 */
public class ConfigSetting extends JsonSerializable {
    public boolean AllowSharingImageData = true;

    public String AccountHelpURLString;

    public String AppDownloadURL;

    /**
     * This is the link that will be displayed in a rate-me alert box
     */
    public String AppRatingURL;

    public String AppLatestVersion;

    /**
     * If the current version of the app is less than this version
     * then the app must update to continue
     */
    public String AppMinimumVersion;

    /**
     * Goal number of articles to fetch (if available) per fetch of a magazine.
     */
    public int FeedFetchInitialItemCount = 10;

    /**
     * Number of additional articles to fetch beyond what has currently been fetched
     * when loading more.
     */
    public int FeedFetchLoadMoreItemCount = 20;

    public List<PinWrapper> Pins;

    /**
     * Comma-separated permission names, all kept in a single string.
     */
    public String FacebookSingleSignOnReadPermissions =
            "read_stream," +
                    "user_photos," +
                    "friends_photos," +
                    "user_likes," +
                    "user_groups," +
                    "read_friendlists," +
                    "email";

    public String FacebookSingleSignOnPublishPermissions =
            "publish_stream," +
                    "manage_pages";

    /**
     * The maximum number of "Favorite" tiles the user is allowed to have
     */
    public int MaxFavoritesCount = 10;

    /**
     * Specifies the maximum amount of items that the user can save.
     */
    public int MaxSavedItemCount = 30;

    public int maxNumberWidgetItems = 30;

    /**
     * Defaults to empty strings, not null.
     */
    public String PrivacyPolicyURLString = "";
    public String TermsOfUseURLString = "";

    public int RefetchSectionsAndConfigJSONBackgroundDuration;

    /**
     * Determine whether or not to enable JS in WebViews
     */
    public boolean EnableWebViewJavascript = true;

    public boolean EnableSuggestedFollows;

    public boolean DisableNetworkUsageLogging;

    public int MinLaunchesToDisplayUpdate;

    /**
     * This is the minimum number of app launches before the app will display a rate-me alert
     */
    public int MinLaunchesToDisplayRateMe;

    public float MinTimeToDisplayRateMe;

    public float MinTimeToDisplayRateMeAfterRateLater;

    /**
     * This is the number of times to rate me
     */
    public int MaxTimesToDisplayRateMe = 2;

    public int ShortenedURLCharacterCount;

    /**
     * Specifies whether to allow using the preload Article Content
     */
    public boolean AllowUsingPreloadedArticleContent = true;

    public List<String> TopicCountryCodes;

    public float UsageSessionRefreshInterval;

    public List<String> TopicLocales;

    public List<String> TopicLanguageCodes;

    public int NotificationFetchLimitOverride = 50;

    /**
     * Default 0L.
     */
    public long MagazineFetchInterval = 0L;

    /**
     * Specifies whether to upload anonymous user information
     */
    public boolean EnableUploadAnonymousData;

    public int confirmEmailPromptDelayDays = 7;

    public List<String> PushNotificationSettings;

    public Map<String, Object> PushNotificationSettingsDefaults;

    public String GoogleNotificationSenderID = String.valueOf("YOUR_GCM_SENDER_ID");

    public List<String> SystemFontLanguages;

    /**
     * Default 600. The max below is 2 * 60 * 60 = 7,200, which is two hours when counted in
     * seconds.
     */
    public int DaydreamFeedFetchInterval = 600;

    public int DaydreamFeedFetchIntervalMax = 2 * 60 * 60;

    public int FeedFetchLibraryTimeoutInterval = 100;

    public float PerformanceUsageSample = 0.01f;

    public long PauseNetworkAfterBackgroundedDelay = 60L;

    /**
     * Field initializers run in textual order, so this copies the default of 60 from the field
     * above. A value assigned to that field later does not carry over. This line must stay below
     * that field.
     */
    public long PauseNetworkAfterBackgroundedDelayWifi = PauseNetworkAfterBackgroundedDelay;

    public int HappyUserMinimumDaysSinceLastCrash = 7;

    public int HappyUserMinimumFlipsSinceLastCrash = 70;

    public int HappyUserMinimumDetailViewsSinceLastCrash = 2;

    public boolean HappyUserHasOwnLocale = true;

    public int HappyUserMinimumConnectedServices = 0;

    public int ActiveUserMinimumAppUsesPeriod = 7;

    public int ActiveUserMinimumAppUsesLastPeriod = 4;

    public int ActiveUserMinimumMagazineCount = 1;

    public boolean ActiveUserHasAccount = true;

    /**
     * 24 * 60 * 60 = 86,400, which is one day when counted in seconds.
     */
    public long FirstRunNotificationInitialDelay = 24 * 60 * 60;

    /**
     * Period once we've reminded the user to remind them again, in seconds.
     * Default is 4 days.
     */
    public long FirstRunNotificationRepeatDelay = 4 * 24 * 60 * 60;

    public int FirstRunNotificationMaxTimes = 3;

    public boolean EnableFlipHint = true;

    public int ArticlesOpenedBeforeDisplayingFlipHint = 2;

    /**
     * Whether to modify the user agent when opening WebViews for sign in from a tablet.
     */
    public boolean ModifyUserAgentForTabletServiceLogin = true;

    /**
     * The maximum number of e-mails to send to a server in one batch.
     */
    public int MaxNumberEmailsPerLookupRequest = 100;

    /**
     * 1800 is 30 minutes when counted in seconds.
     */
    public long AutomaticReloadMinimumTimeIntervalAway = 1800L;

    /**
     * Number of seconds to wait before getting upset about the network connection timing out.
     */
    public long NetworkConnectionTimeoutSeconds = 40L;

    /**
     * Number of seconds to wait before giving up on waiting for a read operation to complete.
     */
    public long NetworkReadTimeoutSeconds = 40L;

    /**
     * Number of seconds to wait before giving up on waiting for a write operation to complete.
     */
    public long NetworkWriteTimeoutSeconds = 40L;

    /**
     * List of social domains to disallow saving photos to the user's device from.
     */
    public List<String> PhotoSaveDomainBlacklist = JavaUtil.listOf("www.500px.com");

    public String DefaultMagazineImageURLString = "http://cdn.app.example/assets/invite-contributor/empty-page-background.jpg";

    public String FeedTemplateHTMLURLString;

    public String WebViewRefererString;

    public boolean BlockAdsInWebViews = true;
    public String AdBlockListUrl = "https://cdn.app.example/dev_O/blocklist/domains.txt";

    public List<String> WebViewAppIntentBlacklist;

    public List<String> UserSupportBlackList = JavaUtil.listOf("1506401209");

    public boolean EnforceNetworkPaused = true;

    public int MaxUpdateAlerts;

    public String UsageV2Host = "https://ue.app.example/usage";

    public String BetaUsageV2Host = "https://ue-test.app.example/usage";

    public long NotificationIdRefreshOnServerInterval;

    public List<ConditionalSection> ConditionalFirstLaunchSections;

    /**
     * Turns "%@" placeholders into "%s" for String.format. A null setting gives an empty string
     * rather than null.
     */
    public String getWebViewRefererString() {
        return WebViewRefererString != null
                ? WebViewRefererString.replace("%@", "%s")
                : "";
    }
}
