/*
 * Meters reads of metered content per content service: each service has its own SharedPreferences
 * file, opened on first use and cached in a static map. The file holds a read timestamp per
 * article, keyed by its URL with the scheme removed, plus a running count and the start time of
 * the current period. getArticlesReadThisPeriod clears the count and start time once the
 * configured number of calendar days, weeks or months has passed, or the year changes.
 * getAccessType decides whether an item may be opened, recordArticleRead adds it to the count, and
 * getMeteringFooter builds the "n of max" message from a string resource chosen by the service's
 * time unit.
 */
package flipboard.util;

import android.content.Context;
import android.content.SharedPreferences;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.json.JsonSerializable;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MeteringHelper {
    static Log log = Log.getLog("metering");
    /**
     * Per-service preference files keyed by content service name; null until the first
     * ensurePreferences call, so every reader calls ensurePreferences before using it.
     */
    public static Map<String, SharedPreferences> meteringPreferences;

    public enum MeteringViewUsageType {
        roadblockPage,
        interstitialPage,
    }

    public enum ExitPath {
        signIn,
        cancel,
        readArticle,
        subscribe
    }

    /**
     * FULL is returned for unmetered, entitled or already read and unexpired items, COUNTED for
     * items allowed while under the limit, and NONE once the limit is reached.
     */
    public enum AccessType {
        FULL, COUNTED, NONE
    }

    public static class MeteringFooter extends JsonSerializable {
        public final String meterMessage;

        public MeteringFooter(String meterMessage) {
            this.meterMessage = meterMessage;
        }
    }

    /**
     * Returns a footer only for metered items with a service config whose user lacks full access,
     * and only once the count reaches the config's minimum; every other case returns null.
     */
    public static MeteringFooter getMeteringFooter(Context context, FeedItem item) {
        if (item.getMeteringEnabled()) {
            final ConfigService s = item.getContentConfigService();
            if (s != null) {
                Account account = FlipboardManager.INSTANCE.getUser().getAccountForService(s.id);
                if (account == null || !account.hasFullAccess()) {
                    // Fetched first because this call may reset an elapsed period, so a stale
                    // count is never shown.
                    int articlesReadThisPeriod = getArticlesReadThisPeriod(context, item.getContentService());
                    ensurePreferences(context, item.getContentService());
                    String url = stripUrlScheme(item.getSourceURL());
                    // An article not yet recorded is counted as if it were being read now, so the
                    // footer includes the current item; e.g. 2 recorded plus this new one gives 3.
                    if (!meteringPreferences.get(item.getContentService()).contains(url)) {
                        articlesReadThisPeriod++;
                    }
                    ConfigService contentConfigService = item.getContentConfigService();
                    if (contentConfigService != null) {
                        String message = getPeriodNamePlural(contentConfigService);
                        if (message != null && articlesReadThisPeriod >= contentConfigService.minimumReadArticlesBeforeMeteringShown) {
                            // The shown count is capped at the maximum; e.g. with a maximum of 5
                            // and 5 recorded, a new article makes 6, which is formatted as 5 of 5
                            // with the service name.
                            String meterMessage = Format.format(message, Math.min(articlesReadThisPeriod, s.meteringMaxArticleCountPerSession), s.meteringMaxArticleCountPerSession, s.displayName());
                            return new MeteringFooter(meterMessage);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A null or "day" unit picks the day string, "week" picks the week string, and any other value
     * falls back to the month string.
     */
    public static String getPeriodNameSingular(ConfigService config) {
        int resId;
        if (config.meteringTimeUnit == null || config.meteringTimeUnit.equals("day")) {
            resId = R.string.metering_this_day_singular;
        } else if (config.meteringTimeUnit.equals("week")) {
            resId = R.string.metering_this_week_singular;
        } else {
            resId = R.string.metering_this_month_singular;
        }
        return FlipboardApplication.instance.getString(resId);
    }

    /**
     * Same mapping as the singular form; the result is used as a format string taking the count,
     * the maximum and the service name.
     */
    public static String getPeriodNamePlural(ConfigService config) {
        int resId;
        if (config.meteringTimeUnit == null || config.meteringTimeUnit.equals("day")) {
            resId = R.string.metering_this_day_plural;
        } else if (config.meteringTimeUnit.equals("week")) {
            resId = R.string.metering_this_week_plural;
        } else {
            resId = R.string.metering_this_month_plural;
        }
        return FlipboardApplication.instance.getString(resId);
    }

    /**
     * Null items, unmetered items and items without a content service get FULL, as do users with
     * an entitled account. Otherwise an unexpired earlier read gives FULL, a count below the
     * maximum gives COUNTED, and anything else gives NONE.
     */
    public static AccessType getAccessType(Context context, FeedItem item) {
        AccessType accessType = AccessType.NONE;
        if (item != null && item.getMeteringEnabled() && item.getContentService() != null) {
            Account account = FlipboardManager.INSTANCE.getUser().getAccountForService(item.getContentService());
            if (account != null && account.hasFullAccess()) {
                log.debug("Allowed to read item because user is entitled");
                accessType = AccessType.FULL;
            } else {
                ensurePreferences(context, item.getContentService());
                FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
                ConfigService configService = FlipboardManager.getConfigService(item.getContentService());
                SharedPreferences preferences = meteringPreferences.get(item.getContentService());
                String url = stripUrlScheme(item.getSourceURL());
                if (preferences.contains(url)) {
                    log.debug("We've seen this article before: %s", url);
                    long lastRead = preferences.getLong(url, -1);
                    final long elapsed = System.currentTimeMillis() - lastRead;
                    // The expiration time is in seconds and is converted to milliseconds; e.g.
                    // 86400 lets a read article stay open for one day after it was recorded.
                    if (elapsed > configService.meteringReadArticleExpirationTime * 1000L) {
                        log.debug("But it's expired, last used %d ms ago", elapsed);
                        // Removing the entry makes the article count as new again, so
                        // recordArticleRead will count it on the next read.
                        preferences.edit().remove(url).apply();
                    } else {
                        accessType = AccessType.FULL;
                    }
                }
                // Read after the expiry check, and it may clear an elapsed period before the
                // comparison below.
                int itemsRead = getArticlesReadThisPeriod(context, item.getContentService());
                // Only items not already FULL can become COUNTED; e.g. with a maximum of 10, a new
                // article is COUNTED at 9 read and stays NONE at 10.
                if (accessType == AccessType.NONE && itemsRead < configService.meteringMaxArticleCountPerSession) {
                    log.debug("Allowed to read item because we havent reached the daily limit yet (%d/%d)", itemsRead, configService.meteringMaxArticleCountPerSession);
                    accessType = AccessType.COUNTED;
                }
            }
        } else {
            log.debug("Allowed to read item because item is not NYT or not metered");
            accessType = AccessType.FULL;
        }
        log.debug("Allowed to read item? %s", accessType);
        return accessType;
    }

    /**
     * Records only metered items that have a config, and only the first read of a URL; re-reading
     * a recorded URL leaves the count unchanged.
     */
    public static void recordArticleRead(Context context, FeedItem item) {
        if (item.getMeteringEnabled()) {
            final ConfigService config = item.getContentConfigService();
            if (config != null) {
                ensurePreferences(context, item.getContentService());
                SharedPreferences preferences = meteringPreferences.get(item.getContentService());
                String url = stripUrlScheme(item.getSourceURL());
                if (!preferences.contains(url)) {
                    // The +1 includes this article; reads past the maximum are not stored, so this
                    // method never raises the count above meteringMaxArticleCountPerSession.
                    int docCount = getArticlesReadThisPeriod(context, item.getContentService()) + 1;
                    if (docCount <= config.meteringMaxArticleCountPerSession) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("items_read_this_period", docCount);
                        long now = System.currentTimeMillis();
                        editor.putLong(url, now);
                        // The period start is written only on the first recorded read of a period,
                        // so the period is anchored to that read rather than to a calendar
                        // boundary.
                        if (!preferences.contains("start_of_period")) {
                            editor.putLong("start_of_period", now);
                        }
                        // apply writes to disk asynchronously, but the in-memory preferences show
                        // the new values to the next call at once.
                        editor.apply();
                        log.debug("Item not read yet, items read today including this one: %d", docCount);
                    } else {
                        log.debug("Item count has exceeded metering units");
                    }
                }
            }
        }
    }

    /** Counts the article as read towards its service's meter (same as {@link #recordArticleRead}). */
    public static void recordArticleView(Context context, FeedItem item) {
        recordArticleRead(context, item);
    }

    /** How many articles of the service were read in the current metering period. */
    public static int getViewedArticleCount(Context context, String contentService) {
        return getArticlesReadThisPeriod(context, contentService);
    }

    /** The format of the interstitial's footer ("%s of %s articles read ..."), for the service's period. */
    public static String getInterstitialFooterFormat(ConfigService config) {
        return getPeriodNamePlural(config);
    }

    /**
     * Creates the static map on first use, then opens the private file "shared_prefs_metering_"
     * plus the service name once per service; later calls reuse the cached instance.
     */
    private static void ensurePreferences(Context context, String contentService) {
        if (meteringPreferences == null) {
            meteringPreferences = new HashMap<String, SharedPreferences>(10);
        }
        if (!meteringPreferences.containsKey(contentService)) {
            SharedPreferences prefs = context.getSharedPreferences("shared_prefs_metering_" + contentService, Context.MODE_PRIVATE);
            meteringPreferences.put(contentService, prefs);
        }
    }

    /**
     * Returns the stored count, or 0 when nothing is recorded, after clearing the count and period
     * start once the period has elapsed.
     */
    public static int getArticlesReadThisPeriod(Context context, String contentService) {
        ensurePreferences(context, contentService);
        SharedPreferences preferences = meteringPreferences.get(contentService);
        if (preferences.contains("start_of_period")) {
            long startOfPeriod = preferences.getLong("start_of_period", 0);
            FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
            ConfigService configService = FlipboardManager.getConfigService(contentService);
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(startOfPeriod);
            Calendar nowCal = Calendar.getInstance();
            // determine period based on meteringTimeUnit
            int field;
            if (configService.meteringTimeUnit == null || configService.meteringTimeUnit.equals("day")) {
                field = Calendar.DAY_OF_YEAR;
            } else if (configService.meteringTimeUnit.equals("week")) {
                field = Calendar.WEEK_OF_YEAR;
            } else {
                field = Calendar.MONTH;
            }
            // Compares calendar field numbers, not elapsed time; e.g. with unit "week" and
            // meteringUnitsPerSession 1, a start in week 10 resets once the current week is 11,
            // and any later year also resets.
            if (nowCal.get(field) - startCal.get(field) >= configService.meteringUnitsPerSession || nowCal.get(Calendar.YEAR) > startCal.get(Calendar.YEAR)) {
                // Removing the period start lets the next recordArticleRead open a new period.
                preferences.edit().remove("start_of_period").remove("items_read_this_period")
                        .apply();
            }
        }
        return preferences.getInt("items_read_this_period", 0);
    }

    /**
     * Removes everything before the first ":" in a string, keeping the ":".
     * <p>
     * Turns "http://example.com/foobar" into "://example.com/foobar".
     */
    private static String stripUrlScheme(String url) {
        if (url != null) {
            int schemeEndIndex = url.indexOf(':');
            // With no colon or a colon at index 0 the string is returned unchanged, and null stays
            // null.
            if (schemeEndIndex > 0) {
                url = url.substring(schemeEndIndex);
            }
        }
        return url;
    }

}
