/*
 * Shows one article as a paginated web page inside a flipping container, cutting the web content
 * into fixed-size pages and mixing native ad views in between them. The constructor sets up the
 * web view and a JavaScript object that hands the page a JSON blob of window data; the first
 * layout fills that blob with page sizes in dp, orientation, subscription and audio state, then
 * loads the article URL. The page talks back through URLs routed to the inner web view client's
 * handleFlipboardUrl and handleFlipmagUrl, and native code calls into the page through the Flipmag
 * bridge. Page count is the reported scroll size divided by the web view size, plus the ad pages;
 * drawPage and setCurrentPage map a flip page to either an ad view or an offset into the web
 * content.
 */
package flipboard.gui.item;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.flipboard.goldengate.Callback;

import flipboard.activities.DetailActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ImagePopupActivity;
import flipboard.activities.VideoActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.app.flipping.FlippableChild;
import flipboard.app.flipping.FlippingContainer;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLToast;
import flipboard.gui.FLViewFlipper;
import flipboard.gui.FLWebView;
import flipboard.gui.SocialBarTablet;
import flipboard.io.NetworkManager;
import flipboard.json.JsonSerializable;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemUtil;
import flipboard.service.User;
import flipboard.service.audio.FLAudioManager;
import flipboard.service.audio.FLMediaPlayer;
import flipboard.service.audio.MediaPlayerService;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.Observer;
import flipboard.toolbox.flipping.FLViewIntf;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.usage.UsageTracker;
import flipboard.util.ActivityUtil;
import flipboard.util.FLWebViewClient;
import flipboard.util.FlipboardUtil;
import flipboard.util.Log;
import flipboard.util.MeteringHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.subjects.ReplaySubject;
import rx.subjects.Subject;

/**
 * Detail view that renders a flipmag article in a paginated web view.
 */
@SuppressLint("AddJavascriptInterface")
public class FlipmagDetailView extends FLViewFlipper implements FlippableChild, DetailView, FLViewIntf {
    public static final Log log = Log.getLog("flipmag");
    /**
     * Shared with the FLBridge created in the constructor, so values written here in onLayout are
     * what the page receives whenever it calls getFlipmagVariables.
     */
    final WindowData windowData = new WindowData();
    public final FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
    /**
     * Set from the "flipmag_to_flipmag_links" preference; when true, page loads also trigger
     * fetchSourceMagazineUrls and a debug dump of the page HTML.
     */
    boolean flipmagLinksEnabled = false;
    Map<String, String> sourceMagazineUrls; // map between URLs and their sourceMagazineURLs
    List<String> pendingSourceUrls; // URLs to look up sourceMagazineURLs for
    /**
     * Created lazily on the first audio command from the page and removed in onDetachedFromWindow;
     * while it is non-null, later audio commands do not register a second observer.
     */
    Observer<FLAudioManager, FLAudioManager.AudioMessage, Object> audioObserver;
    /**
     * Web view size in dp, rounded up, taken at the first layout that loads the article.
     */
    float pageWidthDp;
    float pageHeightDp;
    protected float density = 1;
    protected float webViewHeight = 0;
    protected float webViewWidth = 0;
    protected float contentHeight = 0;
    protected float contentWidth = 0;
    protected FeedItem item;
    final FLAudioManager audioManager = flipboardManager.getAudioManager();
    protected Map<Integer, String> socialBarStyles;
    /**
     * Source of this detail view, reported with usage events.
     */
    public String detailSource;
    /**
     * Starts true and is cleared by hideLoadingIndicator; shouldOverrideUrlLoading opens links in
     * a detail view only after it is cleared.
     */
    protected boolean touchEnabled;
    /**
     * Stays null when the constructor skips web view setup (status items or items without a
     * flipmag URL), which is why callers check it before use.
     */
    public Flipmag flipmagBridge;
    /**
     * Holds the flipmag URL until the next layout, where onLayout loads it and clears the field so
     * the load and window data setup run only once.
     */
    private String pendingAudioUrl;
    /**
     * Makes sure articleViewIsVisible is sent as true at most once, on the first layout that finds
     * this view visible.
     */
    private boolean articleViewShown = false;
    /**
     * Replays up to two events, so a subscriber that arrives after pagination finished still
     * receives the true value and the completion.
     */
    Subject<Boolean, Boolean> pageLoadSubject = ReplaySubject.<Boolean>createWithSize(2).toSerialized();

    /**
     * Inflates the tablet or phone layout, wires the social bar, shows the loading indicator, and
     * configures the web view only when the item has a flipmag URL and is not a status item.
     */
    private FlipmagDetailView(DetailActivity activity, FeedItem item, String detailSource, byte ignored) {
        super(activity);
        this.item = item;
        this.detailSource = detailSource;
        socialBarStyles = new ArrayMap<>();
        // The tablet layout also has a social bar container; on phones socialBarContainer stays
        // null and the toolbar serves as socialBar.
        if (FlipboardApplication.instance.isTablet2()) {
            View.inflate(activity, R.layout.detail_flipmag_tablet, this);
            socialBar = findViewById(R.id.socialBar);
            socialBarContainer = findViewById(R.id.socialBarContainer);
        } else {
            View.inflate(activity, R.layout.detail_flipmag, this);
            socialBar = findViewById(R.id.toolbar);
        }
        DetailActivity.setupSocialBar(this, item, activity);
        loadingView = (FLBusyView) findViewById(R.id.loadingView);
        loadingIndicator = findViewById(R.id.loadingIndicator);

        // show the loading indicator
        if (isVisibleInContainer()) {
            FlipboardUtil.checkUIThread("FlipmagDetailViewTablet:showLoadingIndicator");
            // Tablets use the plain loading indicator and phones the busy view; the fade-in runs
            // only when the view is visible in its container.
            View loadingIndicatorView = FlipboardApplication.instance.isTablet2() ? loadingIndicator : loadingView;
            if (loadingIndicatorView != null && loadingIndicatorView.getVisibility() != View.VISIBLE) {
                if (isVisibleInContainer()) {
                    loadingIndicatorView.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
                }
                loadingIndicatorView.setVisibility(View.VISIBLE);
            }
        }
        // Touch stays enabled while loading; hideLoadingIndicator flips this once pagination
        // finishes or loading fails.
        touchEnabled = true;
        String type = item.getType();
        // A null result here means there is nothing to load, so the web view, bridge and pending
        // URL are all left unset.
        String sourceMagazineUrl = ItemUtil.getFlipmagUrl(item.getSourceMagazineURL());
        density = getResources().getDisplayMetrics().density;
        prefs = FlipboardManager.getPrefs();
        if (prefs.getBoolean("flipmag_to_flipmag_links", false)) {
            flipmagLinksEnabled = true;
        }
        // Status items never get a web view even when they carry a flipmag URL.
        if (!"status".equals(type) && sourceMagazineUrl != null) {
            webView = (FLWebView) findViewById(R.id.webView_2);
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return touchEnabled;
                }
            });
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.setPadding(0, 0, 0, 0);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setHapticFeedbackEnabled(false);
            // Returning true consumes the long press, so the web view's own long-press handling
            // does not run.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });
            WebSettings settings = webView.getSettings();
            settings.setPluginState(WebSettings.PluginState.OFF);
            settings.setLoadWithOverviewMode(false);
            settings.setUseWideViewPort(false);
            settings.setBuiltInZoomControls(false);
            settings.setSupportZoom(false);
            settings.setJavaScriptEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            // Appends the OS release, SDK level, manufacturer and model to the default user agent,
            // separated by slashes, so the server sees the device details.
            settings.setUserAgentString(settings.getUserAgentString() + "/" + Build.VERSION.RELEASE + "("
                    + Build.VERSION.SDK_INT + ")/" + Build.MANUFACTURER + "/" + Build.MODEL);
            // The page reads its setup through the "FLBridgeAndroid" JavaScript object, backed by
            // the same windowData that onLayout fills.
            FLBridge bridge = new FLBridge(windowData);
            webView.addJavascriptInterface(bridge, "FLBridgeAndroid");
            webView.setWebViewClient(new FlipmagWebViewClient(getContext()));
            // A view keeps a single touch listener, so this one takes over from the one set above:
            // it consumes only ACTION_MOVE events and lets taps and other events through to the
            // web view.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
            // Native-to-page calls such as didFlipToPageAtIndex and getScrollHeight go through
            // this bridge.
            flipmagBridge = new FlipmagBridge(webView);
            // Loading is deferred to onLayout because the window data needs the web view's
            // laid-out size.
            pendingAudioUrl = sourceMagazineUrl;
        }
    }

    /**
     * Public entry point; delegates to the private constructor that does all the setup.
     */
    public FlipmagDetailView(DetailActivity activity, FeedItem item, String detailSource) {
        this(activity, item, detailSource, (byte) 0);
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
    }

    /**
     * Emits true once pagination finishes and then completes; replayed for late subscribers.
     */
    public Observable<Boolean> getPageLoadObservable() {
        return pageLoadSubject.asObservable();
    }

    /**
     * Issues one source-magazine lookup per pending URL and records each successful answer in
     * sourceMagazineUrls, keyed by the URL that was looked up; failures are only logged.
     */
    final void fetchSourceMagazineUrls() {
        if (pendingSourceUrls == null || pendingSourceUrls.isEmpty()) {
            return;
        }
        for (final String url : pendingSourceUrls) {
            // The map is created before any request is sent so the callbacks always have a
            // non-null object to lock on.
            if (sourceMagazineUrls == null) {
                sourceMagazineUrls = new ArrayMap<>();
            }
            flipboardManager.getFlapClient().new SourceMagazineURLRequest(flipboardManager.getUser()).fetch(HttpUtil.urlEncode(url), new Flap.TypedResultObserver() {
                @Override
                public final void notifySuccess(Object json) {
                    Map<String, Object> jo = (Map<String, Object>) json;
                    log.debug("notifySuccess %s for url %s", jo, url);
                    // An answer is stored only when it reports success and carries a
                    // sourceMagazineURL; anything else leaves the map unchanged for that URL.
                    if (JavaUtil.getBoolean(jo, "success", false) && JavaUtil.getString(jo, "sourceMagazineURL") != null) {
                        // Puts from the callbacks go through a lock on the map itself, so any
                        // reader should synchronize on the same object.
                        synchronized (sourceMagazineUrls) {
                            sourceMagazineUrls.put(url, JavaUtil.getString(jo, "sourceMagazineURL"));
                        }
                    }
                }

                @Override
                public final void notifyFailure(String reason) {
                    log.debug("notifyFailure %s for url %s", reason, url);
                }
            });
        }
    }

    /**
     * Stretches every child to the full size of this view, then on the first layout with a pending
     * URL builds the window data the page needs and starts loading the article.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Each child, including the web content and any ad pages, gets the same bounds, so any of
        // them can be shown or drawn as a full page.
        for (int i = getChildCount(); --i >= 0; ) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
        if (pendingAudioUrl != null) {
            boolean hasRawView = false;
            final String url = pendingAudioUrl;
            // On SDK 19 and later the load starts right away, before the window data below is
            // filled; on older versions it starts only at the end, after the data is complete.
            if (Build.VERSION.SDK_INT >= 19) {
                hasRawView = true;
                webView.loadUrl(url);
            }
            // Example: a 1081 px wide web view at density 3 is 360.33 dp, rounded up to 361.
            pageWidthDp = (float) Math.ceil(webView.getWidth() / density);
            pageHeightDp = (float) Math.ceil(webView.getHeight() / density);
            webViewHeight = webView.getHeight();
            webViewWidth = webView.getWidth();

            log.debug("FlipmagDetailView density %f, w %f, h %f, -> w %f, h %f = %f", density, webView.getWidth(), webView.getHeight(), pageWidthDp,
                    pageHeightDp, webViewHeight);

            // The current orientation decides which page size is measured from the web view and
            // which is estimated from the display.
            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

            int socialBarHeight = socialBar.getHeight();
            log.debug("socialBarHeight %s", socialBarHeight);
            final Activity hostingActivity = (Activity) getContext();
            final int displayWidthPixels = AndroidUtil.getDisplayWidth(hostingActivity);
            final int displayHeightPixels = AndroidUtil.getDisplayHeight(hostingActivity);
            final int statusHeightPixels = AndroidUtil.getStatusBarHeight(getContext());
            final float navBarPortraitPixels = AndroidUtil.getNavigationBarHeight(hostingActivity, Configuration.ORIENTATION_PORTRAIT);
            final float navBarLandscapePixels = AndroidUtil.getNavigationBarHeight(hostingActivity, Configuration.ORIENTATION_LANDSCAPE);

            log.debug("display: width: %s , length: %s", displayWidthPixels, displayHeightPixels);
            log.debug("status bar height: %s", statusHeightPixels);
            log.debug("nav bar height: port: %s , land: %s", navBarPortraitPixels, navBarLandscapePixels);

            // Determine the absolute max sizes for the content (minus the status bar & nav bar)
            float portraitWidthPixels = 0.0f;
            float portraitHeightPixels = 0.0f;
            float landscapeWidthPixels = 0.0f;
            float landscapeHeightPixels = 0.0f;
            // Only the current orientation uses real web view bounds; the other is guessed from
            // the display by swapping its width and height and removing the status and navigation
            // bars. Example in portrait: display 1080 x 1920 px, status bar 72, landscape nav bar
            // 126, gives a landscape page of 1920 x 882 px, which at density 3 is 640 x 294 dp.
            if (isPortrait) {
                portraitWidthPixels = webView.getWidth();
                portraitHeightPixels = webView.getHeight();
                landscapeWidthPixels = displayHeightPixels; // Page height is field width in landscape
                landscapeHeightPixels = displayWidthPixels - statusHeightPixels - navBarLandscapePixels; // Page width is field height in landscape
            } else {
                portraitWidthPixels = displayWidthPixels;
                portraitHeightPixels = displayHeightPixels - statusHeightPixels - navBarPortraitPixels;
                landscapeWidthPixels = webView.getWidth();
                landscapeHeightPixels = webView.getHeight();
            }

            log.debug("page sizes: port: %s x %s , land: %s x %s", portraitWidthPixels, portraitHeightPixels, landscapeWidthPixels, landscapeHeightPixels);

            // Convert page sizes to density-independent pixels...
            final float portraitWidthDp = portraitWidthPixels / density;
            final float portraitHeightDp = portraitHeightPixels / density;
            final float landscapeWidthDp = landscapeWidthPixels / density;
            final float landscapeHeightDp = landscapeHeightPixels / density;

            // Both sizes are sent to the page in dp so its layout does not depend on pixel
            // density.
            final PageSizes sizes = new PageSizes(new Size(portraitWidthDp, portraitHeightDp), new Size(landscapeWidthDp, landscapeHeightDp));
            log.debug("page sizes (modified): %s", sizes);

            windowData.flipboardPageSizes = sizes;
            // Orientation is sent as an angle: 0 for portrait and 90 for anything else.
            windowData.flipboardOrientation = isPortrait ? 0 : 90;
            windowData.flipboardMagazine = true;
            windowData.flipboardCloseAction = true;
            windowData.flipboardSignalTapToClose = true;
            windowData.flipboardNeedsPageReady = true;
            windowData.flipboardBridgeEnabled = true;
            windowData.flipboardShowImageEnabled = true;
            windowData.flipboardNativeFlip = true;
            windowData.flipboardUsageEnabled = true;
            windowData.flipboardUseClickEventsInsteadOfTaps = true;
            windowData.flipboardAndroidAllowMultipleImageParams = true;
            windowData.flipboardNativeAdManagerEnabled = true;
            // Sent in dp, like the page sizes.
            windowData.flipboardSocialBarHeight = socialBarHeight / density;

            // Metering data is added only when the helper returns a footer for this item;
            // otherwise the field stays null.
            MeteringHelper.MeteringFooter meteringFooter;
            meteringFooter = MeteringHelper.getMeteringFooter(getContext(), item);
            if (meteringFooter != null) {
                windowData.flipboardMagazineData = meteringFooter;
            }
            // Debug preference that asks the page to show click rectangles.
            if (prefs.getBoolean("show_hitrects_for_ads", false)) {
                windowData.flipboardShowClickRect = true;
            }
            // Only for items from one specific partner ID: the linked account's user ID is passed
            // to the page, with an empty ID sent as null so the page sees it as absent.
            if (item.getArticle() != null && item.getArticle().partnerID != null && item.getArticle().partnerID.equals("ft")) {
                Account account = flipboardManager.getUser().getAccountForService("ft");
                if (account != null) {
                    String eid = account.userService.userid;
                    if (eid == null || eid.length() <= 0) {
                        eid = null;
                    }
                    windowData.flipboardFtEid = eid;
                }
            }
            // Only the first layout that finds the view visible reports true; any later layout, or
            // one while hidden, reports false.
            if (isVisibleInContainer() && !articleViewShown) {
                articleViewShown = true;
                windowData.articleViewIsVisible = true;
            } else {
                windowData.articleViewIsVisible = false;
            }

            //  subscription services
            String subStatus = null;
            // An empty subscription status is turned into null so the page never receives an empty
            // string.
            if (item != null && item.getContentService() != null) {
                subStatus = flipboardManager.getUser().getSubscriptionStatus(item.getContentService());
            }
            if (subStatus == null || subStatus.length() <= 0) {
                subStatus = null;
            }
            windowData.flipboardServiceSubscriptionStatus = subStatus;

            // Chooses the HTML shown at the end of the article, from the content service's
            // subscription states when the item names one, or else from the item's own
            // end-of-article HTML.
            String endOfArticleHTML = null;
            if (item != null) {
                if (!JavaUtil.isBlank(item.getContentService())) {
                    final User user = flipboardManager.getUser();
                    ConfigService configService = FlipboardManager.getConfigService(item.getContentService());
                    // Only services that came from the server config and are marked as
                    // subscription services get subscription HTML; any other service yields none.
                    if (configService.fromServer && configService.isSubscriptionService) {
                        // Phones get the smartphone variants of each HTML state and every other
                        // device gets the tablet variants.
                        final boolean canShowSubscribeWall = FlipboardApplication.instance.isPhone();
                        final Account sourceServiceAccount = user.getAccountForService(configService.id);
                        boolean showBuySubscription = false;
                        // The buy option is offered only on standard devices, and only when there
                        // is no linked account or the account allows subscribing.
                        if (FlipboardManager.isStandardDevice && (sourceServiceAccount == null || sourceServiceAccount.userService.allowedToSubscribe)) {
                            showBuySubscription = true;
                        }
                        // Linked account cases: subscribed with full access gets no HTML,
                        // subscribed without full access gets the non-entitled state, and not
                        // subscribed gets the non-subscriber state.
                        if (sourceServiceAccount != null) {
                            if (sourceServiceAccount.hasSubscription()) {
                                if (!sourceServiceAccount.hasFullAccess()) {
                                    // Subscriber without full access
                                    if (canShowSubscribeWall) {
                                        endOfArticleHTML = configService.stateAuthenticatedNonEntitledSmartphoneHTML(showBuySubscription);
                                    } else {
                                        endOfArticleHTML = configService.stateAuthenticatedNonEntitledTabletHTML(showBuySubscription);
                                    }
                                }
                            } else if (canShowSubscribeWall) {
                                endOfArticleHTML = configService.stateAuthenticatedNonSubscriberSmartphoneHTML(showBuySubscription);
                            } else {
                                endOfArticleHTML = configService.stateAuthenticatedNonSubscriberTabletHTML(showBuySubscription);
                            }
                        } else {
                            if (canShowSubscribeWall) {
                                endOfArticleHTML = configService.stateNonAuthenticatedSmartphoneHTML(showBuySubscription);
                            } else {
                                endOfArticleHTML = configService.stateNonAuthenticatedTabletHTML(showBuySubscription);
                            }
                            // Without an account the device-specific state is tried first, then
                            // the generic non-authenticated HTML as a fallback.
                            if (endOfArticleHTML == null) {
                                endOfArticleHTML = FlipboardManager.getDynamicString(configService.stateNonAuthenticatedHTML);
                            }
                        }
                    }
                } else if (!JavaUtil.isBlank(item.getEndOfArticleHTML())) {
                    endOfArticleHTML = item.getEndOfArticleHTML();
                }
            }
            // An empty string is never sent; the field stays unset instead.
            if (endOfArticleHTML != null && endOfArticleHTML.length() > 0) {
                windowData.flipboardEndOfArticleHTML = endOfArticleHTML;
            }

            windowData.flipboardAudio = true;
            // Audio fields are filled only when a player is active with a current song, so the
            // page can restore its audio controls to match.
            if (audioManager != null) {
                if (audioManager.isPlayerActive() && audioManager.getCurrentSong() != null) {
                    windowData.flipboardAudioUrl = audioManager.getCurrentSong().url;
                    windowData.flipboardAudioState = 1; // playbackstate stopped
                    if (audioManager.isPlaying()) {
                        windowData.flipboardAudioState = 3; // playbackstate playing
                    } else if (audioManager.isPaused()) {
                        windowData.flipboardAudioState = 2; // playbackstate paused
                    }
                    // The position is sent divided by 1000, for example 93500 becomes 93; a paused
                    // or stopped player reports 0.
                    windowData.flipboardAudioTime = audioManager.isPlaying() ? audioManager.getCurrentPosition() / 1000 : 0;
                }
            }

            // Pre-19 path: now that the window data is complete, start the load.
            if (!hasRawView) {
                webView.loadUrl(url);
            }
            // Clearing the URL keeps later layouts from reloading the page or rebuilding the
            // window data.
            pendingAudioUrl = null;
        }
    }

    /**
     * Fades out and hides the active loading indicator, then disables touch so later link taps
     * open in a detail view.
     */
    final void hideLoadingIndicator() {
        final View loadingIndicatorView = FlipboardApplication.instance.isTablet2() ? loadingIndicator : loadingView;
        if (loadingIndicatorView != null && loadingIndicatorView.getVisibility() == View.VISIBLE) {
            FlipboardManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    int delay = 0;
                    // When the view is not visible the fade is skipped and the delay stays 0, so
                    // the indicator is hidden on the next post.
                    if (isVisibleInContainer()) {
                        Animation outAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                        loadingIndicatorView.startAnimation(outAnim);
                        delay = (int) outAnim.getDuration();
                    }
                    // Hiding waits for the fade-out to finish, so the animation is not cut short
                    // by GONE.
                    flipboardManager.postDelayed(delay, new Runnable() {
                        @Override
                        public void run() {
                            loadingIndicatorView.setVisibility(GONE);
                        }
                    });
                }
            });
        }
        // Cleared even when no indicator was visible.
        touchEnabled = false;
    }

    /**
     * Starts a detail activity for the item's section with the image URL as an extra, using a
     * zoom-in transition.
     */
    final void openImageDetail(final String imageUrl) {
        FlipboardActivity activity = (FlipboardActivity) getContext();
        Intent i = ActivityUtil.getDetailIntent(activity, null, item.getSectionID(), false, false, "detail");
        i.putExtra("detail_image_url", imageUrl);
        getContext().startActivity(i);
        activity.overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
    }

    /**
     * Native ad pages, keyed by the page they are inserted at
     */
    private SparseArray<View> adPages = new SparseArray<>();

    /**
     * Must run on the UI thread. An ad already registered at the same page is removed before the
     * new one is added and stored, so each page key has at most one ad view.
     */
    public final void addAdPage(int afterPage, View nativeAdPage) {
        FlipboardUtil.checkUIThread("FlipmagDetailView:addAdPage");
        if (adPages.get(afterPage) != null) {
            removeView(adPages.get(afterPage));
            adPages.remove(afterPage);
        }
        // New ad views are appended after existing children; setCurrentPage picks child 1 + the
        // number of earlier ad pages, which matches only when ads sit in ascending page order
        // after child 0.
        addView(nativeAdPage);
        adPages.put(afterPage, nativeAdPage);
    }


    /**
     * Stops audio callbacks into this view and pauses the web view while it is off screen.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (audioManager != null) {
            if (audioObserver != null) {
                audioManager.removeObserver(audioObserver);
            }
        }
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * Resumes the web view paused in onDetachedFromWindow.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * JSON shape of the page sizes sent to the page: one dp size for portrait and one for
     * landscape.
     */
    public static class PageSizes extends JsonSerializable {
        public final Size portrait;
        public final Size landscape;

        PageSizes(Size portrait, Size landscape) {
            this.portrait = portrait;
            this.landscape = landscape;
        }
    }

    /**
     * A width and height in dp, serialized as JSON.
     */
    public static class Size extends JsonSerializable {
        public final float width;
        public final float height;

        Size(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * JavaScript-facing object registered as "FLBridgeAndroid"; it only logs messages and
     * serializes the shared window data.
     */
    static class FLBridge {
        private WindowData windowData;

        FLBridge(WindowData windowData) {
            this.windowData = windowData;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void log(String message) {
            log.debug("androidjs.log %s", message);
        }

        /**
         * Serializes windowData at the moment of the call, so the page sees whatever onLayout has
         * filled in by then.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getFlipmagVariables() {
            return JsonSerializationWrapper.toJson(windowData);
        }
    }

    /**
     * Calls from native code into the page: page changes, visibility, audio state and requests for
     * scroll size and HTML, with results returned through callbacks.
     */
    @SuppressWarnings("unused")
    public interface Flipmag {
        void didFlipToPageAtIndex(int index);

        void incrementPageCount();

        void articleViewBecameVisible();

        void audioPlaybackDidFinish();

        void audioPlaybackDidStart(final String articleUrl);

        void audioPlaybackDidPause(final String articleUrl);

        void audioPlaybackDidFinish(final String articleUrl);

        void audioBufferingDidStart(final String articleUrl);

        void getScrollWidth(final Callback<Integer> callback);

        void getScrollHeight(final Callback<Integer> callback);

        void getHtml(final Callback<String> callback);

    }

    /**
     * Everything the page receives from getFlipmagVariables. Boxed fields left unset stay null,
     * while flipboardSocialBarHeight is primitive and is 0 until onLayout sets it.
     */
    public static class WindowData extends JsonSerializable {
        PageSizes flipboardPageSizes;
        Integer flipboardOrientation;
        Boolean flipboardMagazine;
        Boolean flipboardCloseAction;
        Boolean flipboardNeedsPageReady;
        Boolean flipboardBridgeEnabled;
        Boolean flipboardShowImageEnabled;
        Boolean flipboardUsageEnabled;
        Boolean flipboardSignalTapToClose;
        Boolean flipboardAudio;
        Boolean flipboardNativeFlip;
        Boolean flipboardUseClickEventsInsteadOfTaps;
        Boolean flipboardAndroidAllowMultipleImageParams;
        String flipboardFtEid;
        String flipboardAudioUrl;
        Integer flipboardAudioTime;
        Integer flipboardAudioState;
        float flipboardSocialBarHeight;
        Boolean flipboardShowClickRect;
        Boolean flipboardNativeAdManagerEnabled;
        MeteringHelper.MeteringFooter flipboardMagazineData;
        String flipboardEndOfArticleHTML;
        String flipboardServiceSubscriptionStatus;
        Boolean articleViewIsVisible;
    }

    /**
     * Null when the constructor skipped web view setup.
     */
    FLWebView webView;
    private View socialBar, socialBarContainer;
    private View loadingIndicator;
    private FLBusyView loadingView;
    private SharedPreferences prefs;
    /**
     * The flip page last passed to setCurrentPage, counting ad pages.
     */
    private int currentPage;
    private int nextViewIndex;

    /**
     * Routes page navigation and page-to-native URLs for this view; any URL this class does not
     * open itself is consumed.
     */
    class FlipmagWebViewClient extends FLWebViewClient {
        public FlipmagWebViewClient(Context context) {
            super(context, item);
        }

        /**
         * After the HTML loads, asks the page for its scroll size so getPageCount can work, and
         * starts source-magazine lookups when flipmag links are on.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            log.debug("onPageFinished %s", url);
            requestScrollMetrics();
            if (flipmagLinksEnabled) fetchSourceMagazineUrls();
        }

        /**
         * A load error still hides the loading indicator and enables link opening, so the user is
         * not left with a spinner.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            log.debug("Error code: %d - %s", errorCode, description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            logger.debug("Error code: %d - %s", errorCode, description);
            hideLoadingIndicator();
        }

        /**
         * Records an add-to-cart usage event for URLs containing "flipCart=1", then always returns
         * true so the web view never navigates on its own.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            logger.debug("load url %s - %s", url, touchEnabled);
            if (url != null && url.contains("flipCart=1")) {
                UsageEvent.create(UsageEvent.EventAction.add_to_cart, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.item_partner_id, item.getPartnerID())
                        .set(UsageEvent.CommonEventData.url, item.getSourceURL())
                        .set(UsageEvent.CommonEventData.item_id, item.getId())
                        .submit();
            }
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            } else {
                // Links the base client does not handle open in a detail view only after loading
                // has finished; before that they are consumed without opening anything.
                if (!touchEnabled) {
                    FlipboardUtil.openUrlInDetail(getContext(), url, item.getSectionID());
                }
                return true;
            }
        }

        /**
         * Handles page-to-native URLs. Anything the base class takes is done; "//audio" commands
         * drive playback; every other URL is also consumed by returning true.
         */
        @Override
        public final boolean handleFlipboardUrl(String urlString, Uri url, WebView view) throws UnsupportedEncodingException {
            log.debug("processflipboardBridge %s", urlString);
            if (super.handleFlipboardUrl(urlString, url, view)) {
                return true;
            } else if (urlString.startsWith("//audio")) {
                FLAudioManager.log.debug("uri %s", url);
                String audioUrl = url.getQueryParameter("audioURL");
                FLAudioManager.log.debug("audioUrl %s", audioUrl);
                String streamUrl = null;
                if (audioUrl == null && urlString.contains("audioURL=")) {
                    // support malformed audio urls
                    int keyValueIndex = urlString.indexOf("audioURL=");
                    int start = keyValueIndex + "audioURL=".length();
                    if (start >= 0) {
                        int end = urlString.indexOf("&", start);
                        if (end >= 0) {
                            streamUrl = urlString.substring(start, end);
                        } else {
                            streamUrl = urlString.substring(start);
                        }
                    }
                } else if (audioUrl != null) {
                    try {
                        streamUrl = URLDecoder.decode(audioUrl, "UTF-8");
                    } catch (IllegalArgumentException e) {
                        Log.main.errorException(e);
                    }
                }
                FLAudioManager.log.debug("audioUrl %s - streamUrl %s", audioUrl, streamUrl);

                // The same raw-string fallback is used for action, except on URLs starting
                // "//audio?title=". Example: "...&action=pause" yields "pause", and a trailing
                // "action=" yields an empty action.
                String action = url.getQueryParameter("action");
                // Support malformed audio url
                if (action == null && !urlString.startsWith("//audio?title=")) {
                    int keyValueIndex = urlString.indexOf("action=");
                    int start = keyValueIndex + "action=".length();
                    if (keyValueIndex >= 0) {
                        int end = urlString.indexOf("&", start);
                        if (end >= 0) {
                            action = urlString.substring(start, end);
                        } else {
                            action = urlString.substring(start);
                        }
                    }
                }
                FLAudioManager.log.debug("audioUrl %s - action %s", audioUrl, action);
                // A toast is shown when neither a stream nor an action could be found.
                if (streamUrl == null && action == null) {
                    FLToast.showError((FlipboardActivity) getContext(), getResources().getString(R.string.invalid_audio_url));
                }
                if (audioManager == null) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(streamUrl), "audio/*");
                    getContext().startActivity(intent);
                    flipmagBridge.audioPlaybackDidFinish();
                    return true;
                }
                // Only the first audio command registers an observer; it keeps the stream URL from
                // that command and reports it in every later event.
                if (audioObserver == null) {
                    final String currentStreamUrl = streamUrl;
                    audioManager.addObserver(audioObserver = new Observer() {
                        @Override
                        public final void onEvent(Object observable, final Object o, Object arg) {
                            switch ((FLAudioManager.AudioMessage) o) {
                                case PLAYERSTATE_CHANGED:
                                    final FLMediaPlayer.PlayerState playerState = (FLMediaPlayer.PlayerState) arg;
                                    log.debug("got playerstate changed with %s", playerState);
                                    // Player state changes are posted to the main thread before
                                    // reaching the bridge; PREPARING, STARTED, PAUSED and STOPPED
                                    // map to buffering, start, pause and finish, and EMPTY is
                                    // ignored.
                                    FlipboardManager.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            switch (playerState) {
                                                case PREPARING:
                                                    flipmagBridge.audioBufferingDidStart(currentStreamUrl);
                                                    break;
                                                case STARTED:
                                                    flipmagBridge.audioPlaybackDidStart(currentStreamUrl);
                                                    break;
                                                case PAUSED:
                                                    flipmagBridge.audioPlaybackDidPause(currentStreamUrl);
                                                    break;
                                                case STOPPED:
                                                    flipmagBridge.audioPlaybackDidFinish(currentStreamUrl);
                                                    break;
                                                case EMPTY:
                                                    break;
                                            }
                                        }
                                    });
                                    break;
                                // Errors show a toast only when the hosting activity is active,
                                // with a different message when the device has no network.
                                case PLAYER_ERROR:
                                    if (getContext() instanceof FlipboardActivity) {
                                        FlipboardActivity activity = (FlipboardActivity) getContext();
                                        if (activity.isActive) {
                                            if (!NetworkManager.instance.isConnected()) {
                                                FLToast.showError(activity, getContext().getString(R.string.audio_no_connection));
                                            } else {
                                                FLToast.showError(activity, getContext().getString(R.string.audio_error));
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                    });
                }
                // No action means play: the item's matching audio item is used when one exists,
                // otherwise the bare URL with the title and artist query values.
                if (action == null) {
                    FeedItem audio = item.getAudioItem(streamUrl);
                    if (audio != null) {
                        audioManager.playItem(audio, flipboardManager.getUser().findSection(item.getSectionID()), "playFromFlipmag");
                    } else {
                        audioManager.playUrl(streamUrl,
                                url.getQueryParameter("title"),
                                url.getQueryParameter("artist"),
                                "playFromFlipmag");
                    }
                } else if (action.equals("pause")) {
                    audioManager.pause("pauseFromFlipmag");
                } else if (action.equals("")) {
                    if (audioManager.isServiceConnected()) {
                        MediaPlayerService service = audioManager.mediaPlayerService;
                        if (service.currentSong != null && service.currentSong.url.equals(streamUrl)) {
                            service.startPlayer();
                        } else {
                            service.playTrack(streamUrl, null, null);
                        }
                    }
                }
                return true;
            } else {
                return true;
            }
        }

        /**
         * Handles flipmag protocol messages after the base class declines them; every message is
         * consumed, including ones that are only logged.
         */
        @SuppressLint("NewApi")
        @Override
        public final boolean handleFlipmagUrl(String urlString, Uri url, WebView view) throws UnsupportedEncodingException {
            if (super.handleFlipmagUrl(urlString, url, view)) {
                return true;
            }
            logger.debug("processFlipmagBridge - %s", urlString);
            // Pagination done: hide the loader, re-measure the content, and publish the page-load
            // event; the subject completes here, so any later true is not delivered.
            if (urlString.equals("pagination-did-finish")) {
                hideLoadingIndicator();
                requestScrollMetrics();
                if (flipmagLinksEnabled) {
                    flipmagBridge.getHtml(new Callback<String>() {
                        @Override
                        public final void onResult(String html) {
                            log.debug("html %s", html);
                        }
                    });
                }
                pageLoadSubject.onNext(true);
                pageLoadSubject.onCompleted();
            } else if (urlString.equals("pageready")) {
                System.out.println("Page ready");
                if (UsageTracker.loadItemId != null && item != null && item.getId().equals(UsageTracker.loadItemId)
                        && UsageTracker.loadStartTime > 0) {
                    long now = System.currentTimeMillis();
                    long delta = now - UsageTracker.loadStartTime;
                    String url1 = null;
                    if (FlipmagDetailView.this.webView != null) {
                        url1 = FlipmagDetailView.this.webView.getUrl();
                    }
                    FlipboardUsageManager.submitTimingEvent(UsageEvent.EventAction.timing, "flipmag_load", null, item.getSectionID(), detailSource, item.getPartnerID(), url1, delta);
                    UsageTracker.loadStartTime = 0;
                }
            } else if (urlString.startsWith("//log?msg=")) {
                String msg = urlString.substring(10);
            } else if (urlString.startsWith("//play-video")) {
                String videoUrl = urlString.substring(12);
                String uriString = "flvideo://";
                if (videoUrl.endsWith(".mp4") || (videoUrl.contains("html5"))) {
                    uriString = uriString + "h264";
                } else {
                    uriString = uriString + "video";
                }
                uriString = uriString + videoUrl;
                Uri uri = Uri.parse(uriString);

                Intent i = new Intent(getContext(), VideoActivity.class);
                i.putExtra("uri", uri);
                i.putExtra("sid", item.getSectionID());
                getContext().startActivity(i);
            } else if (urlString.startsWith("//showHTML")) {
                logger.debug("FLBridge showHtml %s", urlString);
                Intent intent = ActivityUtil.getDetailIntent(getContext(), null, item.getSectionID(), true, false, "detail");
                // Everything after "//showHTML?url=" is passed on as is, without URL decoding.
                intent.putExtra("flipmag_show_html", urlString.replace("//showHTML?url=", ""));
                getContext().startActivity(intent);
            } else if (urlString.startsWith("//showImage")) {
                try {
                    String imageUrl = url.getQueryParameter("url");
                    logger.debug("FLBridge showImage %s, imageUrl %s", urlString, imageUrl);
                    String clientRect = url.getQueryParameter("clientRect");
                    if (clientRect == null) {
                        openImageDetail(imageUrl);
                    } else {
                        try {
                            JSONObject rect = new JSONObject(clientRect);
                            // The rect comes in CSS pixels and is scaled by density. Example at
                            // density 2: left 10, top 20, width 100, height 50 becomes Rect(20,
                            // 40, 220, 140).
                            float scaling = getContext().getResources().getDisplayMetrics().density;
                            int offsetLeft = (int) (rect.getInt("left") * scaling);
                            int offsetTop = (int) (rect.getInt("top") * scaling);
                            int width = (int) (rect.getInt("width") * scaling);
                            int height = (int) (scaling * rect.getInt("height"));
                            Rect r = new Rect(offsetLeft, offsetTop, offsetLeft + width, offsetTop + height);
                            Intent intent = ImagePopupActivity.createIntent(getContext(), imageUrl, item.getSourceURL(), r,
                                    ContextCompat.getColor(context, R.color.transparent_50_pct));
                            getContext().startActivity(intent);
                            ((Activity) context).overridePendingTransition(0, 0);
                        } catch (JSONException e) {
                            logger.errorException(e);
                            openImageDetail(imageUrl);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    Log.main.errorException(e);
                }
            } else if (urlString.startsWith("//update-pagecount?pageCount=")) {
                try {
                    int pageCount = Integer.parseInt(urlString.substring("//update-pagecount?pageCount=".length()));
                    logger.debug("update pagecount for %d", pageCount);
                    requestScrollMetrics();
                } catch (NumberFormatException nfe) {
                    logger.errorException(nfe);
                }

            } else if (urlString.startsWith("//update-pageindex?pageIndex=")) {
                try {
                    int pageIndex = Integer.parseInt(urlString.substring("//update-pageindex?pageIndex=".length()));
                    logger.debug("update page index for %d", pageIndex);
                } catch (NumberFormatException nfe) {
                    logger.errorException(nfe);
                }
            } else if (urlString.startsWith("//update-snapshot?pageIndex=")) {
                try {
                    int pageIndex = Integer.parseInt(urlString.substring("//update-snapshot?pageIndex=".length()));
                    logger.debug("update snapshot for %d", pageIndex);
                } catch (NumberFormatException nfe) {
                    logger.errorException(nfe);
                }
            } else if (urlString.startsWith("//update-stats?stats=")) {

            } else if (urlString.startsWith("//set-socialbar-styles?barstyles=")) {
                try {
                    JSONObject config = new JSONObject(URLDecoder.decode(urlString.substring("//set-socialbar-styles?barstyles=".length()), "UTF-8"));
                    Iterator<String> keys = config.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        socialBarStyles.put(Integer.parseInt(key), config.get(key).toString());
                    }
                } catch (Exception e) {
                    Log.main.errorException(e);
                }
            } else if (urlString.startsWith("//request-jsonp?url=")) {
                try {
                    String originalUrl = URLDecoder.decode(urlString.substring("//request-jsonp?url=".length()), "UTF-8");
                    logger.debug("request jsonp with %s", originalUrl);
                } catch (IllegalArgumentException e) {
                    Log.main.errorException(e);
                }
            }
            return true;
        }

        /**
         * Serves web font requests from the app's "fonts" assets, trying the other of .otf and
         * .ttf when the exact file is missing; all other requests go to the base client.
         */
        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (url.contains("/assets/fonts/")) {
                try {
                    // The file name is everything after the last slash, for example "Serif.otf"
                    // from ".../assets/fonts/Serif.otf".
                    String fontName = url.substring(url.lastIndexOf("/") + 1);
                    if (hasFontAsset(fontName)) {
                        return new WebResourceResponse("text/css", "UTF-8", getContext().getAssets().open("fonts/" + fontName));
                    } else {
                        // try the same font with the other extension
                        if (fontName.endsWith(".otf")) {
                            fontName = fontName.replace(".otf", ".ttf");
                        } else {
                            fontName = fontName.replace(".ttf", ".otf");
                        }
                        if (hasFontAsset(fontName)) {
                            return new WebResourceResponse("text/css", "UTF-8", getContext().getAssets().open("fonts/" + fontName));
                        }
                    }
                } catch (IOException e) {
                    Log.main.errorException(e);
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Lists the "fonts" asset folder on each call and checks for an exact name match.
         */
        private boolean hasFontAsset(String fontName) throws IOException {
            List<String> assetList = Arrays.asList(getResources().getAssets().list("fonts"));
            return assetList.contains(fontName);
        }
    }

    /**
     * Web pages are content size over web view size, rounded, plus one page per ad. Example on a
     * tablet: content 3000 px wide in a 1000 px web view with two ads gives 3 + 2 = 5. Before
     * metrics arrive and layout runs, 0/0 is NaN, which rounds to 0, so only ad pages are counted.
     */
    @Override
    public int getPageCount() {
        return Math.round((FlipboardApplication.instance.isTablet2() ? contentWidth / webViewWidth : contentHeight / webViewHeight)) + adPages.size();
    }

    @Override
    public void setNextViewIndex(int index) {
        nextViewIndex = index;
    }

    public int getNextViewIndex() {
        return nextViewIndex;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Counts ad pages keyed strictly below the given flip page. Example: ads at 2 and 5, page 6
     * gives 2.
     */
    private int countAdPagesBefore(int page) {
        int numAdPages = adPages.size();
        int numAdPagesBefore = 0;
        for (int i = 0; i < numAdPages; i++) {
            if (adPages.keyAt(i) < page) {
                numAdPagesBefore++;
            }
        }
        return numAdPagesBefore;
    }

    /**
     * Draws one flip page: an ad view when one is registered at that page, otherwise the matching
     * slice of the web view with the social bar.
     */
    @Override
    public final void drawPage(Canvas canvas, int page) {
        View adPage = adPages.get(page);
        if (adPage != null) {
            adPage.draw(canvas);
        } else {
            canvas.save();
            // Converts the flip page to a web page index by removing earlier ad pages. Example:
            // ads at 2 and 5, flip page 6 is web page 4.
            page = page - countAdPagesBefore(page);
            // Tablets page horizontally by web view width; phones draw the toolbar on top, clip to
            // one page height below it, and shift the web view up by whole pages.
            if (FlipboardApplication.instance.isTablet2()) {
                canvas.translate(-webViewWidth * page, 0);
            } else {
                socialBar.draw(canvas);
                canvas.clipRect(0, socialBar.getHeight(), canvas.getWidth(), socialBar.getHeight() + webViewHeight);
                canvas.translate(0, -webViewHeight * page);
            }
            webView.draw(canvas);
            canvas.restore();
            // The tablet social bar is drawn unless the page's style is "hidden"; the lookup uses
            // the web page index, just as setCurrentPage does.
            if (FlipboardApplication.instance.isTablet2() && (!socialBarStyles.containsKey(page) || !socialBarStyles.get(page).equals("hidden"))) {
                if (this.socialBar != null) {
                    // The toolbar flag is set for the snapshot to match what setCurrentPage shows
                    // (hidden on the first web page) and restored afterwards, so the live bar is
                    // unchanged.
                    boolean didToolbarVisibleBefore = page > 0;
                    canvas.save();
                    canvas.translate(0, canvas.getHeight() - socialBar.getHeight());
                    SocialBarTablet s = (SocialBarTablet) this.socialBar;
                    boolean wasToolbarVisible = s.toolbarVisible;
                    s.toolbarVisible = didToolbarVisibleBefore;
                    s.draw(canvas);
                    s.toolbarVisible = wasToolbarVisible;
                    canvas.restore();
                }
                if (this.socialBarContainer != null) {
                    this.socialBarContainer.draw(canvas);
                }
            }
        }
    }

    /**
     * Shows either the ad view for this flip page or the web content scrolled to the matching web
     * page, and tells the page which web page is now current.
     */
    @Override
    public void setCurrentPage(int position) {
        currentPage = position;
        View adPage = adPages.get(position);
        int numAdPagesBefore = countAdPagesBefore(position);
        position = position - numAdPagesBefore;
        if (adPage != null) {
            // Child 0 is the web content, and ad views follow in the order they were added.
            setDisplayedChild(1 + numAdPagesBefore);
        } else {
            setDisplayedChild(0);
            if (flipmagBridge != null) {
                flipmagBridge.didFlipToPageAtIndex(position);
            }
            if (FlipboardApplication.instance.isTablet2() && webView != null) {
                // On tablets the web view itself scrolls to the page, since pages are laid out
                // side by side.
                webView.scrollTo((int) (webViewWidth * position), 0);
            }
            if (FlipboardApplication.instance.isTablet2()) {
                final SocialBarTablet socialBar = (SocialBarTablet) FlipmagDetailView.this.socialBar;
                // Social bar visibility follows the style the page set for this web page; when
                // shown, its toolbar is hidden only on the first web page.
                if (socialBarStyles.containsKey(position) && socialBarStyles.get(position).equals("hidden")) {
                    AndroidUtil.setVisibility(socialBar, GONE);
                    AndroidUtil.setVisibility(socialBarContainer, GONE);
                } else {
                    AndroidUtil.setVisibility(socialBar, VISIBLE);
                    AndroidUtil.setVisibility(socialBarContainer, VISIBLE);
                    if (position == 0) {
                        socialBar.setToolbarVisible(false);
                    } else {
                        socialBar.setToolbarVisible(true);
                    }
                }
            }
        }
    }


    @Override
    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    /**
     * Tells the page its article became visible when a flip starts; flip ends send nothing.
     */
    @Override
    public final void setFlipping(boolean flipping) {
        if (flipping && flipmagBridge != null) {
            flipmagBridge.articleViewBecameVisible();
        }
    }

    /**
     * A view outside a FlippingContainer always counts as visible; inside one, it follows the
     * container's visible flag.
     */
    public final boolean isVisibleInContainer() {
        return !(getParent() instanceof FlippingContainer) || ((FlippingContainer) getParent()).visible;
    }

    /**
     * Asks the page for its scroll height and width; the answers arrive later through the
     * callbacks, so getPageCount keeps using the old values until then.
     */
    final void requestScrollMetrics() {
        if (flipmagBridge == null) {
            return;
        }
        flipmagBridge.getScrollHeight(new Callback<Integer>() {
            @Override
            public final void onResult(Integer scrollHeight) {
                log.debug("flbridge contentheight %s", scrollHeight);
                // The page reports CSS pixels, scaled here to device pixels and rounded up.
                // Example: 1001 at density 1.5 gives 1501.5, stored as 1502.
                setContentHeight((int) Math.ceil(scrollHeight * density));
            }
        });
        flipmagBridge.getScrollWidth(new Callback<Integer>() {
            @Override
            public final void onResult(Integer scrollWidth) {
                log.debug("flbridge contentWidth %s", scrollWidth);
                setContentWidth((int) Math.ceil(scrollWidth * density));
            }
        });
    }

    public void setContentWidth(int contentWidth) {
        this.contentWidth = contentWidth;
    }

}
