package flipboard.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import flipboard.app.FlipboardApplication;
import flipboard.gui.section.GroupFranchiseMeta;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Connectivity;
import flipboard.toolbox.Observable;
import flipboard.usage.UsageHelper;
import flipboard.util.ActivityUtil;
import flipboard.util.Load;
import flipboard.util.Log;

import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Requests, places and tracks ads for a single section.
 */
public class FLAdManager extends Observable<FLAdManager, FLAdManager.Message, Ad> {

    /**
     * Shared by every instance; the static tracking helpers below log here too.
     */
    public static final Log log = Log.getLog("admanager");

    /** Cached touch exploration state; ads are disabled while it is on. */
    private static Boolean touchExplorationEnabled;

    /**
     * Sent to observers when a new ad is accepted; the data argument is that Ad.
     */
    public enum Message {
        AD_RECEIVED
    }

    /**
     * The key of each event is what is sent to the ad server; only IMPRESSION also hits the ad's
     * third-party tracking URLs.
     */
    public enum ImpressionEvent {
        // ad displayed on screen
        IMPRESSION("impression"),
        // page containing ad was skipped before user even landed on the ad
        SKIPPED("skipped"),
        // ad was received but never landed on screen
        UNPLACED("unplaced");

        public final String key;

        ImpressionEvent(String key) {
            this.key = key;
        }
    }

    private final FeedItem item;
    private final String sectionId;

    /**
     * Callback of the ad request in flight, or null. Each new request replaces it, and a reply
     * whose callback is no longer this value is reported as unplaced instead of used.
     */
    volatile Flap.TypedResultObserver<Ad> pendingQuery;

    /** Current ad asset */
    volatile AdAsset currentAsset;

    /** This is the last ad with the highest index we saw. This does not represent the current ad. */
    volatile Ad lastAd;

    /** Number of pages shown since the last ad, compared against min_pages_before_shown */
    public volatile int pagesShown;

    /** Placed ads, keyed by pageIndex*2, or pageIndex*2 - 1 for ads without an asset. */
    private AdPageIndices adPageIndices;

    /**
     * Used to record the current page index and found out the page traversed for backward and forward scroll.
     */
    private volatile int currentPageIndex;

    /**
     * Used to record the last page that wrap content was displayed
     */
    private volatile int lastPageIndexShown;

    /**
     * Used to record the number of items displayed since the last ad was shown.
     */
    private volatile int itemsShownSinceLastAd;

    /**
     * Native ad that was received but not landed on yet
     */
    public Ad unseenNativeAd;

    /**
     * Flag indicating whether FLAdManager should show or request ads.
     */
    private boolean adsEnabled;

    /**
     * Provides the size of the current page.
     */
    private PageDimensionRetriever pageDimensionRetriever;

    /**
     * item may be null; requests then carry no partner ID and no subscription status.
     */
    private FLAdManager(String sectionId, FeedItem item, PageDimensionRetriever pageDimensionRetriever) {
        this.sectionId = sectionId;
        this.item = item;
        this.pageDimensionRetriever = pageDimensionRetriever;
    }

    public interface PageDimensionRetriever {
        /**
         * @return the size of the current page.
         */
        Point getPageSize();
    }

    /**
     * asset may be null; such ads are stored under the odd key pageIndex*2 - 1 so they never
     * collide with an asset ad on the same page.
     */
    public static class AdAsset {
        public final Ad ad;
        public Ad.Asset asset;

        public AdAsset(Ad ad, Ad.Asset asset) {
            this.ad = ad;
            this.asset = asset;
        }
    }

    /** maps page index to placed ad asset. */
    static class AdPageIndices {
        /**
         * Doubling the page index gives each page two slots while keeping keys ordered by page:
         * page 4 uses 7 for an ad without an asset and 8 for one with an asset.
         */
        TreeMap<Integer, AdAsset> assetsByIndex = new TreeMap<Integer, AdAsset>();

    }

    public static FLAdManager create(String sectionId, PageDimensionRetriever pageDimensionRetriever) {
        return new FLAdManager(sectionId, null, pageDimensionRetriever);
    }

    public static FLAdManager create(String sectionId, FeedItem item,
                                     PageDimensionRetriever pageDimensionRetriever) {
        return new FLAdManager(sectionId, item, pageDimensionRetriever);
    }

    /**
     * Reinitialize the ad manager. Sends an ad request to get an ad for this section.
     */
    public final void reinit(int page, int pagesShown, final List<String> impressionUrls) {
        // Runs before the fields are reset, so a waiting asset is reported as unplaced, or a query
        // in flight is dropped, while the old state is still there.
        discardUnplacedAd(-1, false);
        log.debug("Reinit ad manager");
        currentAsset = null;
        unseenNativeAd = null;
        this.pagesShown = pagesShown;
        itemsShownSinceLastAd = 0;
        // -1 means no page landed on yet; the first landing then always counts as a new furthest
        // page.
        lastPageIndexShown = -1;
        lastAd = null;
        pendingQuery = null;
        currentPageIndex = -1;
        adPageIndices = new AdPageIndices();

        // Read again on every reinit, so a change to this preference applies from the next one.
        adsEnabled = FlipboardManager.getSharedPrefs().getBoolean("enable_ads", true);

        // Touch exploration is read once per process and kept in the static field; later changes
        // are not seen.
        if (touchExplorationEnabled == null) {
            final AccessibilityManager accessibilityManager =
                    (AccessibilityManager) FlipboardApplication.instance.getSystemService(Context.ACCESSIBILITY_SERVICE);
            touchExplorationEnabled = accessibilityManager.isTouchExplorationEnabled();
        }
        adsEnabled &= !touchExplorationEnabled; /* Our ads aren't accessible */
        if (adsEnabled) {
            // First request for the section: sent with reinit set and no previous impression.
            requestAd(true, page, null, pagesShown, null, null, impressionUrls);
        }
    }

    public final int getPagesShown() {
        return pagesShown;
    }

    public final int getItemsShownSinceLastAd() {
        return itemsShownSinceLastAd;
    }

    /**
     * This method should be called after each page transition.
     *
     * @param forPageIndex which page we just transitioned onto
     * @param ad           Ad on that page, or null if no ad
     */
    public final void onPageLanded(final int forPageIndex, final Ad ad, int itemCount, final List<String> impressionUrls) {
        boolean needNewAd = false;
        int newAdPagesShown = -1; /* -1 means use pagesShown */
        if (adsEnabled) {
            String impressionValue = null;
            ImpressionEvent impressionEvent = null;
            List<String> impressionUrl = null;
            // trigger _skipped for ad we passed
            final NavigableMap<Integer, AdAsset> skippedPages;
            // Ads between the old and new page were passed without being landed on. Both bounds
            // are exclusive and keys are doubled, so going forward from page 3 to 6 covers keys 7
            // to 11: asset ads on pages 4 and 5 are reported skipped, while one on page 6 (key 12)
            // is not.
            if (forPageIndex > currentPageIndex) {
                skippedPages = adPageIndices.assetsByIndex.subMap(currentPageIndex * 2, false, forPageIndex * 2,
                        false);
                log.debug("forward adPages %s => %s(current, %s): %s", currentPageIndex, forPageIndex, false,
                        skippedPages.keySet());
            } else {
                skippedPages = adPageIndices.assetsByIndex.subMap(forPageIndex * 2, false, currentPageIndex * 2, false);
                log.debug("backward adPages %s(current,%s) <= %s: %s", forPageIndex, false, currentPageIndex,
                        skippedPages.keySet());
            }
            // Reported outside the lock, as each report starts a network request.
            for (AdAsset skippedAdAsset : skippedPages.values()) {
                trackImpression(skippedAdAsset.ad.getImpressionValue(), ImpressionEvent.SKIPPED,
                        skippedAdAsset.ad.impression_tracking_urls);
            }

            // Shared with the ad request callback, which reads and sets currentAsset, pendingQuery
            // and unseenNativeAd.
            synchronized (this) {
                currentPageIndex = forPageIndex;

                // landed on an ad
                if (ad != null) {
                    impressionValue = ad.getImpressionValue();
                    impressionEvent = ImpressionEvent.IMPRESSION;
                    impressionUrl = ad.impression_tracking_urls;

                    // Landing on the waiting native ad frees the slot, so the next native ad is
                    // accepted instead of being reported unplaced.
                    if (ad == unseenNativeAd) {
                        unseenNativeAd = null;
                        log.debug("landed on ad, making it no longer unseen: %s", ad);
                    }

                    // Recorded on the main thread, after this lock has been released.
                    if (ad.dfpAd != null) {
                        FlipboardManager.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ad.dfpAd.recordImpression();
                            }
                        });
                    }

                    // Nothing waiting, nothing requested, an earlier ad exists and no native ad is
                    // unseen: a new ad is asked for and the counters restart at this page.
                    if (currentAsset == null && pendingQuery == null && lastAd != null && unseenNativeAd == null) {
                        // last ad we're going to get
                        log.info("last ad with query %s, lastAdPageIndex=%s", forPageIndex, lastAd
                                .getPage());
                        // use up all min_pages_before_shown
                        pagesShown = 0;
                        itemsShownSinceLastAd = 0;
                        // set highest page index we've seen, just in case we skip over the last ad. don't set
                        // currentAd to "lastAd" index since lastAd could be something we have no idea about.
                        lastPageIndexShown = forPageIndex;
                        needNewAd = true;
                    }
                } else {
                    // landed on non-ad. only request new ad if we just passed lastAdPageIndex.
                    if (lastPageIndexShown < 0 || forPageIndex > lastPageIndexShown) {
                        // Only pages beyond the furthest one shown count, so scrolling back and
                        // forth does not bring the next ad closer. Shown up to 5: landing on 4
                        // adds nothing, landing on 6 adds one page and its items.
                        pagesShown += 1;
                        itemsShownSinceLastAd += itemCount;
                        lastPageIndexShown = forPageIndex;
                    }

                    // skipped w.r.t. server--not client
                    if (currentAsset == null && pendingQuery == null && lastAd != null &&
                            forPageIndex >= lastAd.getPage() && unseenNativeAd == null) {
                        log.info("issuing new query because we skipped past last ad %s", forPageIndex);
                        // The local counter already holds this page (1), but the request reports 0
                        // pages shown.
                        needNewAd = true;
                        // already used one page by having forPageIndex land on new page
                        pagesShown = 1;
                        itemsShownSinceLastAd = itemCount;
                        newAdPagesShown = 0;
                        lastPageIndexShown = forPageIndex;
                    }
                }
            }
            log.info(
                    "landed on page page=%s landedOnAd=%s pagesShown=%s lastPageIndexShown=%s itemsShownSinceLastAd=%s " +
                            "unseenNativeAd=%s",
                    forPageIndex, ad != null, pagesShown, lastPageIndexShown, itemsShownSinceLastAd, unseenNativeAd);

            // need new ad to replace one we just crossed
            if (needNewAd) {
                // When a request goes out, the impression of the ad just landed on travels with it
                // instead of being tracked on its own.
                requestAd(false, forPageIndex, impressionValue, newAdPagesShown < 0 ? pagesShown : newAdPagesShown,
                        impressionEvent, impressionUrl, impressionUrls);
            } else if (impressionValue != null) {
                // impressionValue is only set when an ad was landed on, so ad is not null here.
                trackImpression(impressionValue, impressionEvent, ad.impression_tracking_urls);
            }
        }
    }

    private void requestAd(final boolean reinit, final int page, final String impressionOfPreviousAd, final int pagesShown, final ImpressionEvent impressionEvent, List<String> impressionUrls, final List<String> impressionUrlOfVisibleAndroidAds) {
        // Assigning here makes any earlier request stale; its reply fails the identity check
        // below.
        pendingQuery = new Flap.TypedResultObserver<Ad>() {
            @Override
            public void notifyFailure(String errorMessage) {
                log.error("QUERY FAIL %s", errorMessage);
            }

            @Override
            public void notifySuccess(Ad ad) {
                boolean didUpdateAd = false;
                Ad.Asset handleAsset = null;

                // dont use this ad if we've got a new pendingQuery
                if (this == pendingQuery) {
                    synchronized (FLAdManager.this) {
                        // get rid of the pendingQuery since we got ad from the server
                        if (this == pendingQuery) {
                            pendingQuery = null;
                            // Only take the ad if no unplaced ad is waiting.
                            if (ad != null && currentAsset == null) {
                                didUpdateAd = true;
                                ad.setTime(System.currentTimeMillis());
                                // Only non-native ads become currentAsset; native ads are handed
                                // out through unseenNativeAd after the lock is released.
                                if (!ad.isNative()) {
                                    Point deviceSize = pageDimensionRetriever.getPageSize();
                                    // A page with no size yet falls back to the screen size; this
                                    // changes the Point the retriever returned.
                                    if (deviceSize.x == 0 || deviceSize.y == 0) {
                                        deviceSize.set(AndroidUtil.getScreenWidth(), AndroidUtil.getScreenHeight());
                                    }
                                    Ad.Asset bestAssetToDisplay = ad.getBestAssetToDisplay(deviceSize.x, deviceSize.y, false);
                                    currentAsset = new AdAsset(ad, bestAssetToDisplay);
                                    handleAsset = currentAsset.asset;

                                }
                            }
                        }
                    }
                }

                if (didUpdateAd) {
                    // non-synchronized callbacks
                    if (ad.isNative()) {
                        if (unseenNativeAd == null) {
                            lastAd = ad;
                            unseenNativeAd = ad;
                            notifyObservers(Message.AD_RECEIVED, ad);
                        } else {
                            trackImpression(ad.getImpressionValue(), ImpressionEvent.UNPLACED, ad
                                    .impression_tracking_urls);
                        }
                    } else { /* overlay ad */
                        notifyObservers(Message.AD_RECEIVED, ad);
                    }
                } else if (ad != null) {
                    // Stale replies, and ads that arrive while an asset is waiting, are reported
                    // as unplaced.
                    trackImpression(ad.getImpressionValue(), ImpressionEvent.UNPLACED, ad.impression_tracking_urls);
                }
                if (handleAsset != null) {
                    // The chosen asset is prefetched outside the lock, before the ad is placed.
                    Load.createLoader(FlipboardApplication.instance).load(handleAsset.url).prefetch();
                }
            }
        };
        String partnerID = item != null ? item.getPartnerID() : null;
        String subscriptionStatus = (item != null) ? FlipboardManager.INSTANCE.getUser().getSubscriptionStatus(
                item.getService()) : null;

        NetworkInfo info = Connectivity.getActiveNetworkInfo(FlipboardManager.INSTANCE.appContext);
        String connectionType;
        if (Connectivity.isWifi(info)) {
            connectionType = "wifi";
        } else if (Connectivity.isMobile(info)) {
            connectionType = "mobile";
        } else {
            connectionType = "none";
        }
        // The subtype is only sent for mobile connections; wifi and no connection send 0.
        int networkType = connectionType.equals("mobile") ? info.getSubtype() : 0;

        String topic = null;
        Section section = FlipboardManager.INSTANCE.getUser().findSection(sectionId);
        if (section != null) {
            topic = section.getMeta2().getRootTopic();
        }

        // pendingQuery is passed as the request's callback, so it must be assigned before this
        // call.
        FlipboardManager.getFlapClient().new AdQueryRequest(FlipboardManager.INSTANCE.getUser())
                .submit(sectionId, partnerID, reinit, page,
                        impressionOfPreviousAd, impressionEvent != null ? impressionEvent.key : null, System.currentTimeMillis(), pagesShown,
                        subscriptionStatus, pendingQuery, connectionType, networkType, topic, impressionUrlOfVisibleAndroidAds);

        // Third-party URLs are only hit for IMPRESSION; other events reach only the ad server.
        trackImpressionsForVisibleAds(impressionEvent, impressionUrls);
    }

    /**
     * Reports an impression event for an ad.
     */
    public static void trackImpression(final String impression, final ImpressionEvent event, final List<String> impressionUrls) {
        long currentTimeHttps = System.currentTimeMillis();
        // A null event is sent with a null key. Failures are only logged.
        FlipboardManager.getFlapClient().new AdImpressionRequest(FlipboardManager.INSTANCE.getUser())
                .submit(impression, event != null ? event.key : null, currentTimeHttps, new Flap.TypedResultObserver() {
                    @Override
                    public void notifyFailure(String errorMessage) {
                        log.error("IMPRESSION FAIL %s", errorMessage);
                    }

                    @Override
                    public void notifySuccess(Object r) {
                        // no-op
                    }
                });
        trackImpressionsForVisibleAds(event, impressionUrls);
    }

    /**
     * Logs an ad metric for the given tracking URL.
     *
     * @param trackingUrl
     */
    public static void trackMetric(final String trackingUrl) {
        // A null or empty URL sends nothing.
        if (!TextUtils.isEmpty(trackingUrl)) {
            long currentTimeHttps = System.currentTimeMillis();
            sendMetricRequest(trackingUrl, currentTimeHttps, 0);
        }
    }

    /**
     * Logs an ad metric with a duration for the given tracking URL.
     *
     * @param trackingUrl
     * @param duration
     */
    public static void trackMetric(final String trackingUrl, final long duration) {
        long currentTimeHttps = System.currentTimeMillis();
        sendMetricRequest(trackingUrl, currentTimeHttps, duration);
    }

    private static void sendMetricRequest(final String trackingUrl, long timestamp, long duration) {
        log.info("logging ad metric: " + trackingUrl);
        FlipboardManager.getFlapClient().new AdMetricRequest(FlipboardManager.INSTANCE.getUser())
                .submit(trackingUrl, duration, timestamp, new Flap.TypedResultObserver() {
                    @Override
                    public void notifyFailure(String errorMessage) {
                        log.error("IMPRESSION FAIL %s", errorMessage);
                    }

                    @Override
                    public void notifySuccess(Object r) {
                        // no-op
                    }
                });
    }

    /**
     * If this is an impression event and there are tracking URLs, hit them.
     */
    private static void trackImpressionsForVisibleAds(ImpressionEvent impressionEvent, final List<String> impressionUrls) {
        // A null or empty list hits nothing.
        if (impressionEvent == ImpressionEvent.IMPRESSION && impressionUrls != null && impressionUrls.size() > 0) {
            trackImpressionUrls(impressionUrls);
        }
    }

    public static void trackImpressionUrls(List<String> impressionUrls) {
        // impressionUrls must not be null. Empty entries are skipped; every other URL goes out on
        // its own request that retries on failure.
        for (String url : impressionUrls) {
            if (!TextUtils.isEmpty(url)) {
                Flap.HttpRetryRequest httpRetryRequest = FlipboardManager.getFlapClient().new HttpRetryRequest(
                        FlipboardManager.INSTANCE.getUser());
                httpRetryRequest.retryOnFailure = true;
                httpRetryRequest.send(url);
            }
        }
    }

    /**
     * Track a click on the wrap content area.
     *
     * @param clickUrl
     * @param impressionUrls
     */
    public static void trackClick(final String clickUrl, List<String> impressionUrls) {
        // An empty clickUrl only skips the click report; the impression URLs below are still hit.
        if (!TextUtils.isEmpty(clickUrl)) {
            log.info("logging ad click: " + clickUrl);

            FlipboardManager.getFlapClient().new AdClickRequest(FlipboardManager.INSTANCE.getUser())
                    .submit(clickUrl, System.currentTimeMillis(), new Flap.TypedResultObserver() {
                        @Override
                        public void notifyFailure(String errorMessage) {
                            log.warn("ad click request failed with error: %s", errorMessage);
                        }

                        @Override
                        public void notifySuccess(Object data) {
                        }
                    });
        }

        if (impressionUrls != null && !impressionUrls.isEmpty()) {
            trackImpressionUrls(impressionUrls);
        }
    }

    /**
     * Open a link in an ad.
     *
     * @param ad  optional.
     * @param url
     */
    public static void openAdLink(Context context, Section section, Ad ad, String url) {
        if (url != null) {
            if (url.startsWith("market:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            } else if (url.startsWith("flipboard:")) {
                Uri uri = Uri.parse(url);
                if ("showSection".equalsIgnoreCase(uri.getHost())) {
                    String remoteid = uri.getLastPathSegment();
                    // A showSection link without a last path segment opens nothing.
                    if (!TextUtils.isEmpty(remoteid)) {
                        String title = uri.getQueryParameter("title");
                        String coverURL = uri.getQueryParameter("imageURL");
                        String from = uri.getQueryParameter("referrer");
                        if (TextUtils.isEmpty(from)) {
                            // Referrer used when the link gives none.
                            from = "advertisement";
                        }
                        Intent intentLaunchAsSectionAd = openAsSectionAd(context, ad, section, remoteid, title, coverURL, from);
                        context.startActivity(intentLaunchAsSectionAd);
                    }
                } else if (!FlipboardUrlHandler.handleUrl(context, uri, "advertisement", null)) {
                    ActivityUtil.openUrl(context, url, ad, section);
                }
            } else {
                ActivityUtil.openUrl(context, url, ad, section);
            }
        }
    }

    // Open the ad's target as a section
    private static Intent openAsSectionAd(Context context, Ad ad, Section sourceOfAnalytics, String remoteid, String title, String coverURL, String from){
        // A section the user does not have is built from the link's title and image and added as
        // pending before the intent is made for its remote id.
        Section section = FlipboardManager.INSTANCE.getUser().findSection(remoteid);
        if (section == null) {
            section = new Section(remoteid, null, title, "flipboard", coverURL, false);
            FlipboardManager.INSTANCE.getUser().addPendingSection(section);
        }
        // record which ad opened the section
        section.unreadCount = ad.ad_id;
        section.adType = UsageHelper.describeAd(ad);
        // associate this ad with the section it was opened from
        section.description = sourceOfAnalytics.tocSection.getRemoteid();

        return ActivityUtil.getSectionIntent(context, section.tocSection.getRemoteid(), from);
    }

    /**
     * Does this manager currently have a valid ad to place?
     */
    public final boolean isAdReady() {
        boolean ready = false;
        if (adsEnabled) {
            AdAsset ad = currentAsset;

            if (ad != null) {
                long now = System.currentTimeMillis();
                // An expired ad counts as ready so nextAdToPlace gets to discard it and request
                // another; otherwise it is ready once enough pages were shown since the last ad.
                ready = ad.ad.isExpired(now) || pagesShown >= ad.ad.min_pages_before_shown;
            }
        }
        return ready;
    }

    /**
     * If an ad has been loaded, and min_pages_before_shown is satisfied, and ! expired, then this function returns an AdAsset
     * that's ready to be added to the section. An expired ad is discarded and a new one is requested.
     *
     * @param page           page number we're currently at
     * @param wrapInfo       the group's page position, or null
     * @param impressionUrls
     * @return the ad to place, or null
     */
    public final AdAsset nextAdToPlace(int page, GroupFranchiseMeta wrapInfo, List<String> impressionUrls) {
        AdAsset result = null;
        if (adsEnabled) {
            log.debug("next ad %s, currentPageIndex=%s", currentAsset != null, page);
            if (isAdReady()) {
                Ad discardWrapContent = null;
                synchronized (this) {
                    AdAsset current = currentAsset;
                    // Ads are placed only outside a group or on its last page: with pageCount 3,
                    // only pageIndex 2 qualifies.
                    boolean adLanded = wrapInfo == null || wrapInfo.pageIndex == wrapInfo.pageCount - 1;
                    if (current != null && adLanded) {
                        final Ad ad = current.ad;
                        long now = System.currentTimeMillis();

                        if (ad.isExpired(now)) {
                            currentAsset = null; /* we've discarded ad */
                            log.info("nextAdToPlace: discarding expired ad, %s ms ago", now - ad.getTime());
                            discardWrapContent = ad;
                        } else if (pagesShown >= ad.min_pages_before_shown) {

                            // place the ad on the page after the furthest one shown
                            int adPage = Math.max(page, lastPageIndexShown) + 1;
                            // With page 4 and lastPageIndexShown 6 the ad goes on page 7; with
                            // lastPageIndexShown -1 it goes on page + 1.
                            log.info("next ad at %s at %s, lastPageIndexShown=%s pagesShownSinceLastAd=%s " +
                                            "itemsShownSinceLastAd=%s",
                                    adPage, page, lastPageIndexShown, pagesShown,
                                    itemsShownSinceLastAd);
                            // Clearing currentAsset lets the next reply be accepted; lastAd keeps
                            // the placed page so onPageLanded can tell when it has been passed.
                            currentAsset = null;
                            ad.setPage(adPage);
                            lastAd = ad;

                            // Page 7 gives key 13 without an asset and 14 with one.
                            if (current.asset == null) {
                                adPageIndices.assetsByIndex.put(adPage * 2 - 1, current);
                            } else {
                                adPageIndices.assetsByIndex.put(adPage * 2, current);
                            }

                            result = current;
                        }
                    }
                }

                // The replacement is requested after the lock is released, reporting the expired
                // ad as unplaced.
                if (discardWrapContent != null) {
                    log.debug("No unplaced ad, trying to get a new one");
                    requestAd(false, page, discardWrapContent.getImpressionValue(), pagesShown,
                            ImpressionEvent.UNPLACED, discardWrapContent.impression_tracking_urls,
                            impressionUrls);
                }
            }
        }
        return result;
    }

    /**
     * Whether debug hit rects should be shown for ads.
     */
    public static boolean shouldShowHitRects() {
        SharedPreferences prefs = FlipboardManager.getSharedPrefs();
        return prefs.getBoolean("show_hitrects_for_ads", false);
    }

    public static boolean isFrequencyCapDisabled() {
        SharedPreferences prefs = FlipboardManager.getSharedPrefs();
        return prefs.getBoolean("disable_ad_frequency_cap", false);
    }

    /**
     * Discards without asking for a replacement.
     */
    public final void discardAd() {
        discardUnplacedAd(-1, false);
    }

    /**
     * Called when the section's pages go away: reports an unplaced ad, drops the query in flight so that its
     * answer is ignored, and stops showing or requesting ads.
     */
    public final void destroy() {
        // Must run before adsEnabled is cleared, since discardUnplacedAd does nothing once ads are
        // disabled.
        discardAd();
        synchronized (this) {
            // A reply to the dropped query then fails the identity check and is reported unplaced.
            pendingQuery = null;
            currentAsset = null;
            unseenNativeAd = null;
            adsEnabled = false;
        }
    }

    /**
     * If an ad has been loaded, but not placed, discard it.
     */
    public final void discardUnplacedAd(int atPage, boolean newQuery) {
        if (adsEnabled) {
            // A replacement request needs a page of 0 or more.
            assert !newQuery || atPage >= 0;
            AdAsset discard = null;
            boolean removePendingQuery = false;
            synchronized (this) {
                // Only one thing is dropped: a waiting asset first, otherwise the query in flight.
                // unseenNativeAd is left as it is.
                if (currentAsset != null) {
                    discard = currentAsset;
                    currentAsset = null;
                } else if (pendingQuery != null) {
                    pendingQuery = null;
                    removePendingQuery = true;
                }
            }
            if (discard != null) {
                log.debug("Discarding unplaced ad, replacing: " + newQuery);
                // With a replacement, the discarded ad's impression goes along with the new
                // request; without one, it is reported on its own.
                if (newQuery) {
                    requestAd(false, atPage, discard.ad.getImpressionValue(), pagesShown,
                            ImpressionEvent.UNPLACED, discard.ad.impression_tracking_urls, null);
                } else {
                    trackImpression(discard.ad.getImpressionValue(), ImpressionEvent.UNPLACED,
                            discard.ad.impression_tracking_urls);
                }
            } else if (newQuery && removePendingQuery) {
                // The dropped query's reply is reported unplaced by its own callback, so this
                // request carries no impression value.
                log.info("discarding in progress ad");

                requestAd(false, atPage, null, pagesShown, ImpressionEvent.UNPLACED, null, null);
            } else {
                log.debug("no ad to discard");
            }
        }
    }

}
