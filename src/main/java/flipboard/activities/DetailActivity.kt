/*
 * Shows one feed item full-screen and, when the intent carries a list of item ids, lets the user
 * flip between neighbouring items in a FlipTransitionViews stack. onCreate resolves the current
 * item from saved state or extras, picks a child view and shows it either alone or as the first
 * page of the stack. Flip events from the stack's event bus drive onPageFlipped and loadMorePages,
 * and FLIP_FINISHED trims extra pages. Idle magazine pages feed refreshAds and insertAdPage, which
 * share adManager, adObserver and adsByPage under lock. Time and flip counters build up across
 * pause, saved state and child activities and are reported when an item is left.
 */
package flipboard.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Pair
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.app.flipping.FlipTransitionViews
import flipboard.app.flipping.FlipUtil
import flipboard.app.flipping.FlippableChild
import flipboard.app.flipping.FlippableChildWrapper
import flipboard.gui.Interstitial
import flipboard.gui.RoadBlock
import flipboard.gui.SocialBarTablet
import flipboard.gui.OpenOriginSectionClickListener
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.item.DetailView
import flipboard.gui.item.Flipmag2DetailView
import flipboard.gui.item.FlipmagDetailView
import flipboard.gui.item.ImageDetailTabletView
import flipboard.gui.item.ImageDetailView
import flipboard.gui.item.RssDetailView
import flipboard.gui.item.VideoDetailView
import flipboard.gui.item.WebDetailView
import flipboard.gui.section.ItemUsage
import flipboard.gui.section.LoadingPage
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.json.JsonSerializationWrapper
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.ItemUtil
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.Format
import flipboard.toolbox.Observer
import flipboard.toolbox.rx.BindTransformer
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.usage.UsageHelper
import flipboard.util.ActivityUtil
import flipboard.util.Download
import flipboard.util.FlipboardUtil
import flipboard.util.HappyUser
import flipboard.util.HelpshiftHelper
import flipboard.util.ImageSave
import flipboard.util.Load
import flipboard.util.Log
import flipboard.util.MeteringHelper
import flipboard.util.SocialHelper
import flipboard.util.TimeUtil
import flipboard.util.VideoUtil
import flipboard.util.YouTubeHelper
import flipboard.widget.FlipboardWidgetManager
import it.sephiroth.android.library.imagezoom.ImageViewTouch
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers

/**
 * Each instance shows either one standalone child or a flip stack, never both: isSingleView
 * decides which in onCreate, and only one of standaloneChild and flipViews is ever assigned.
 */
open class DetailActivity : FeedActivity() {

    /**
     * Set when the intent asks for a fresh section fetch; together with a missing current item it
     * makes onCreate show a loading page and refresh the section, instead of finishing for lack of
     * a child.
     */
    @JvmField
    internal var fetchNewSection: Boolean = false

    /**
     * The child shown without a flip stack; onBackPressed checks it so an embedded web page can go
     * back in its own history first.
     */
    private var standaloneChild: FlippableChild? = null
    /**
     * Placeholder page shown while the section refreshes; exposed as a plain JVM field for access
     * from outside the class.
     */
    @JvmField
    internal var loadingPage: LoadingPage? = null
    /**
     * Ordered ids of the items the user can flip through; loadMorePages picks the neighbour of an
     * edge page's item by its index here. Once onCreate has read the extras it is never null, only
     * empty when the intent gives no ids.
     */
    private var itemIds: List<String>? = null
    /**
     * Finger distance recorded when a two-finger gesture starts; 0 means no pinch in progress,
     * which disables both the scaling and the pinch-to-close check.
     */
    private var pinchBaseDistance: Double = 0.toDouble()
    /**
     * True when the child is shown alone without a flip stack; it also turns off pinch handling in
     * dispatchTouchEvent and stops neighbours from loading.
     */
    private var isSingleView: Boolean = false
    /**
     * These three flags remember which onboarding page was opened, so onDestroy can send the exit
     * event matching the enter event sent in onCreate.
     */
    private var openedTos: Boolean = false
    private var openedPrivacyPolicy: Boolean = false
    private var openedForgotPassword: Boolean = false

    /**
     * Read from the intent extra; originSection and flipboardButtonTitle are only filled when it
     * is true, and setupSocialBar then adds a button leading back to the origin section.
     */
    private var launchedBySStream: Boolean = false

    private var originSection: Section? = null
    private var flipboardButtonTitle: String? = null
    /**
     * Flips counted outside the current flip stack: restored state that arrived before a stack
     * existed and counts returned by started activities. finish and onSaveInstanceState add the
     * stack's own pageCount to it.
     */
    private var savedFlipCount: Int = 0

    /**
     * When true, a banner ad from nextAdToPlace is placed only if its page lies inside the
     * magazine's current page count.
     */
    internal var adsLimited: Boolean = false
    internal var navFrom: String? = null
    internal var imageUrl: String? = null
    @JvmField
    internal var adManager: FLAdManager? = null
    /**
     * Pages since the last ad, read from the intent, passed to adManager.reinit, refreshed from
     * adManager.pagesShown after each landed page and returned to the caller in finish.
     */
    internal var pagesSinceLastAd: Int = 0
    private var isFlipmag: Boolean = false
    private var useCloseAnimation: Boolean = false
    /**
     * Monitor for creating adManager and adObserver, since refreshAds runs on the computation
     * scheduler from onCreate, onResume and onPageFlipped and calls may overlap.
     */
    private val lock = Object()

    /**
     * Gives the ad manager the flip stack's current size; while flipViews is null it reports 0 by
     * 0.
     */
    private val pageDimensionRetriever = object : FLAdManager.PageDimensionRetriever {
        override fun getPageSize(): Point {
            val displaySize = Point()
            flipViews?.let { d -> displaySize.set(d.width, d.height) }
            return displaySize
        }
    }
    /**
     * Ads keyed by the magazine page they were placed on; SparseArray keeps keys sorted ascending,
     * so keyAt(size - 1) in insertAdPage is the highest page holding an ad.
     */
    internal var adsByPage: SparseArray<Ad> = SparseArray()

    /**
     * Observer that refreshAds registers on adManager; it is removed before the manager is
     * replaced and again in onDestroy.
     */
    private var adObserver: Observer<FLAdManager, FLAdManager.Message, Ad>? = null
    /**
     * Last WebDetailView created by createChild or createChildForItem; each new web child
     * overwrites it, and it drives back navigation, swipe-to-close and the about:blank load in
     * onDestroy.
     */
    private var webDetailView: WebDetailView? = null
    internal var flipViews: FlipTransitionViews? = null
    @JvmField
    internal var currentItem2: FeedItem? = null
    /**
     * Most fingers seen during the current gesture; pinch-to-close fires only when it stayed at
     * exactly two.
     */
    internal var maxPointerCount = 0
    /**
     * viewStartTime is the elapsed-realtime mark of when viewing resumed, 0 while paused;
     * timeSpent holds time banked by onPause. logItemViewTime adds the two together and resets
     * both.
     */
    internal var viewStartTime: Long = 0
    internal var timeSpent: Long = 0
    /**
     * meteringActive means metering is on and the item's service matches the section's;
     * meteringRequired means a roadblock or interstitials may be needed. Either one enables
     * interstitial pruning, metering pages in loadMorePages and finishing on pause.
     */
    internal var meteringActive = false
    internal var meteringRequired = false
    /**
     * Pages added to the stack, the first one included; loading stops once it passes
     * maxLoadedPages, and FLIP_FINISHED removes pages to bring it back down.
     */
    internal var addedPageCount = 0
    internal var preloadDistance = 1 //item ids to preload in both directions
    /**
     * Raised from 3 to 5, with preloadDistance from 1 to 2, in onCreate when the heap limit
     * exceeds 300 MiB and metering is off.
     */
    internal var maxLoadedPages = 3
    /**
     * Whether the last magazine page was reached for the current item; trackItemViewed reports it
     * as success, then logItemViewTime clears it.
     */
    internal var reachedEnd = false
    /**
     * Flips that land on the same item count here; it starts at 1 for the first view and goes back
     * to 1 when a new item is logged.
     */
    internal var pageViewCount = 1

    /**
     * Tries to place one ad into the magazine being viewed, acting only when no flip is running
     * and the current page is a FlipmagDetailView. It first asks adManager for a banner ad; only
     * when none with an asset comes back does it fall back to an unseen native promoted video. It
     * must run on the UI thread, which the next line enforces; the FLIPS_IDLE pipeline in onCreate
     * switches to the main thread before calling it.
     */
    fun insertAdPage() {
        FlipboardUtil.checkUIThread("tryInsertAdPage")
        if (flipViews!!.runningFlips == 0) {
            val view = flipViews!!.currentView.child
            if (view is FlipmagDetailView) {
                val flipmagView = view
                val currentPage = flipmagView.currentPage
                val interstitial = adManager!!.nextAdToPlace(currentPage, null, ItemUtil.getTopicSectionIds(currentItem2))
                if (interstitial != null && interstitial.asset != null) {
                    val page = interstitial.ad.page
                    if (!adsLimited || page < flipmagView.pageCount) {
                        val imageUrl = interstitial.asset.url
                        // Both branches yield an observable that completes, so onCompleted places
                        // the ad: with no image URL a single null value completes at once; with a
                        // URL the download must emit a non-null result, or the thrown exception
                        // routes to onError, which discards the ad.
                        val downloadObservable: Observable<*>?
                        if (imageUrl != null) {
                            downloadObservable = Download.downloadAsync(imageUrl)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .compose(BindTransformer.bindTo(this))
                                    .doOnNext(Action1<Any> { image ->
                                        if (image as Pair<*, *>? == null) {
                                            throw RuntimeException("unsuccessful download of ad")
                                        }
                                    })
                        } else {
                            downloadObservable = Observable.just<Any>(null)
                        }
                        @Suppress("UNCHECKED_CAST")
                        (downloadObservable as Observable<Pair<ByteArray, String>>).subscribe(object : SubscriberAdapter<Pair<ByteArray, String>>() {

                            override fun onCompleted() {
                                // Recorded before the view is added, so onPageLanded and the
                                // native-ad placement below see this page as holding an ad.
                                adsByPage.put(page, interstitial.ad)
                                val adItemView = View.inflate(this@DetailActivity, R.layout.item_ad, null) as AdItemView
                                adItemView.bindAd(section, interstitial, "detail")
                                adItemView.setVideoInfo(interstitial.ad)
                                adItemView.bind(section, currentItem2)
                                flipmagView.addAdPage(page, adItemView)
                            }

                            // A failed download hands the page back to the manager as unplaced
                            // instead of leaving an empty ad slot.
                            override fun onError(e: Throwable) {
                                FLAdManager.log.errorException(e)
                                adManager!!.discardUnplacedAd(page, true)
                            }
                        })
                    }
                } else {
                    // No usable banner ad, so a native promoted video is tried instead.
                    val topImage = adManager!!.unseenNativeAd
                    if (topImage != null) {
                        val pageAd = if (adsByPage.size() > 0) adsByPage.keyAt(adsByPage.size() - 1) else 0
                        val currentEnd = flipmagView.currentPage + 1
                        // The page must be at least min_pages_before_shown past the last ad page
                        // and no earlier than the page after the current one; the check below then
                        // accepts only exactly that next page. Example: last ad on page 2, minimum
                        // 3, current page 6 gives max(5, 7) = 7 = currentEnd, so it is placed; at
                        // current page 3 it gives max(5, 4) = 5, past currentEnd 4, so it waits.
                        val page = Math.max(pageAd + topImage.min_pages_before_shown, currentEnd)
                        if (page < flipmagView.pageCount && page <= currentEnd
                                && topImage.item != null && topImage.item.isPromotedVideo) {
                            adsByPage.put(page, topImage)
                            val adItemView = LayoutInflater.from(this).inflate(R.layout.item_video_ad, flipmagView, false) as VideoAdItemView
                            adItemView.setAdItem(section, topImage.item)
                            flipmagView.addAdPage(page, adItemView)
                            // Cleared so the same native ad is not placed again on a later idle
                            // event.
                            adManager!!.unseenNativeAd = null
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the single-view child for the three URL-based extras, checked in this order: an image
     * URL, inline HTML, then a web URL. With none present the wrapper holds a null view; onCreate
     * only calls this when the image or open-URL key exists.
     */
    private fun createChild(extras: Bundle): FlippableChild {
        var view: FrameLayout? = null
        if (extras.containsKey("detail_image_url")) {
            // Swipe-to-close stays off for image pages; a single tap closes instead, and
            // useCloseAnimation gives that close the fast fade used in finish.
            swipeToCloseEnabled = false
            imageUrl = extras.getString("detail_image_url")
            val imageDetailView = ImageDetailView(this, imageUrl)
            view = imageDetailView
            imageDetailView.setOnSingleTapListener(object : ImageViewTouch.OnImageViewTouchSingleTapListener {
                override fun onSingleTapConfirmed() {
                    finish()
                }
            })
            useCloseAnimation = true
        } else if (extras.containsKey("flipmag_show_html")) {
            webDetailView = WebDetailView(this, true)
            view = webDetailView
            val html = extras.getString("flipmag_show_html")
            // A null HTML extra loads an empty document.
            webDetailView!!.webView.loadData(html.orEmpty(), "text/html", "utf-8")
        } else if (extras.containsKey("detail_open_url")) {
            var enableAction = true
            // Pages opened from an ad get a WebDetailView with its action disabled.
            if (extras.containsKey("extra_referring_ad_id")) {
                enableAction = false
            }
            webDetailView = WebDetailView(this, enableAction)
            view = webDetailView
            val url = extras.getString("detail_open_url")
            // Wide viewport and overview mode default to on and are switched together by this one
            // extra.
            val useWide = extras.getBoolean("use_wide_viewport", true)
            webDetailView!!.webView.settings.setUseWideViewPort(useWide)
            webDetailView!!.webView.settings.setLoadWithOverviewMode(useWide)
            webDetailView!!.loadUrl(url)
        }
        return FlippableChildWrapper(view)
    }

    /**
     * Chooses the view for one feed item, testing in order: magazine (source magazine URL present
     * and access not NONE), image, video, AMP, RSS, then a web page as fallback. It returns null
     * for a null item, and also in the RSS case that hands the item elsewhere and finishes the
     * activity. It may set isFlipmag, swipeToCloseEnabled, useCloseAnimation and webDetailView as
     * side effects.
     */
    fun createChildForItem(item: FeedItem?): FlippableChild? {
        var child: FlippableChild? = null
        if (item != null) {
            val accessType = MeteringHelper.getAccessType(this, item)
            if (item.sourceMagazineURL != null && accessType != MeteringHelper.AccessType.NONE) {
                var partnerId: String? = null
                if (section != null) {
                    partnerId = section!!.meta2.partnerId
                }
                // The shared preference picks between the two magazine renderers; only the first
                // one sets isFlipmag, which onCreate and applyOrientation read.
                if (!FlipboardManager.getSharedPrefs().getBoolean("flipmag2_enabled", false)) {
                    val flipmagDetailView = FlipmagDetailView(this, item, partnerId)
                    isFlipmag = true
                    child = flipmagDetailView
                } else {
                    child = Flipmag2DetailView(this, item)
                }
            } else if (item.isImage) {
                swipeToCloseEnabled = false
                // The tablet image layout is used only on tablets while paging through a list of
                // ids; a lone image gets the tap-to-close ImageDetailView.
                if (FlipboardApplication.instance.isTablet2 && itemIds != null && !itemIds!!.isEmpty()) {
                    val imageDetailTabletView = View.inflate(this, R.layout.detail_image_tablet, null) as ImageDetailTabletView
                    imageDetailTabletView.setItem(item)
                    child = FlippableChildWrapper(imageDetailTabletView as View)
                } else {
                    val imageDetailView = ImageDetailView(this, section, item)
                    imageDetailView.setOnSingleTapListener(object : ImageViewTouch.OnImageViewTouchSingleTapListener {
                        override fun onSingleTapConfirmed() {
                            finish()
                        }
                    })
                    child = FlippableChildWrapper(imageDetailView)
                    useCloseAnimation = true
                }
            } else if (item.isVideo) {
                val videoDetailView = View.inflate(this, R.layout.detail_video, null) as VideoDetailView
                videoDetailView.setItem(item)
                child = FlippableChildWrapper(videoDetailView as View)
            } else if (item.isAMP) {
                webDetailView = WebDetailView(this, item)
                child = FlippableChildWrapper(webDetailView)
            } else if (item.rssText != null && item.rssBaseURL != null) {
                // With no RSS template URL from preferences or config, the item opens outside: in
                // an app that can handle the source URL, otherwise in a web detail screen, and
                // this activity finishes with a null child.
                if (FlipboardManager.getPrefs().getString("override_rss_html", flipboardManager.configSetting.FeedTemplateHTMLURLString) == null) {
                    // launch external browser activity
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceURL))
                    if (AndroidUtil.canResolve(this, i)) {
                        startActivity(i)
                    } else {
                        FlipboardUtil.openUrlInDetail(this, item.sourceURL, item.sectionID)
                    }
                    finish()
                } else {
                    child = FlippableChildWrapper(RssDetailView(this, item))
                }
            } else {
                webDetailView = WebDetailView(this, item)
                child = FlippableChildWrapper(webDetailView)
            }
        }
        return child
    }

    /**
     * The view at the stack's current index, or null without a stack or when the index is past the
     * last page.
     */
    private val currentPageView: View?
        get() = if (flipViews != null && flipViews!!.currentViewIndex < flipViews!!.numberOfPages)
            flipViews!!.getChildViewAt(flipViews!!.currentViewIndex)
        else
            null

    override fun getItemType(): String = "item"

    /**
     * Single-element list of the current item; it holds null when no item was resolved.
     */
    override fun getFeedItems(): List<FeedItem> = Collections.singletonList<FeedItem>(currentItem2)

    /**
     * Sets up the screen in a fixed order: metering flags first, since they decide preload sizes
     * and whether a roadblock replaces the item; then the id list and current item; then read and
     * enter tracking; then the child view; and finally either the flip stack with its event
     * pipelines or a standalone content view. Any path that produces no child while not waiting on
     * a section fetch reports the problem and leaves.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) {
            return
        }
        val extras = intent.extras ?: Bundle()

        // An empty Bundle stands in for missing extras, so size() is never called on null; with no
        // section, only an intent with two or more extras gets past this check.
        if (section == null && extras.size() <= 1) {
            Log.main.debug("exiting, no section present")
            finish()
            return
        }

        registered = true

        this.pagesSinceLastAd = extras.getInt("pages_since_last_ad")

        val opinedFromWidget = extras.getBoolean("extra_opened_from_widget", false)
        // Opening from a widget clears openedInApp, which later makes pinch-to-close use
        // navigateBack and lets the toolbar show where the item came from.
        openedInApp = !opinedFromWidget and openedInApp

        if (currentItem != null) {
            // Metering is active only when the item's content service equals the section's.
            // Required is true in that case; for another service it is required only when flips
            // are allowed and shouldShowRoadblock agrees. Example: metered item of service X in a
            // section of service Y gives active false and required from shouldShowRoadblock(X).
            val serviceMatches = currentItem!!.contentService != null
                    && currentItem!!.contentService == section!!.contentServiceName
            meteringActive = currentItem!!.meteringEnabled && serviceMatches
            if (currentItem!!.meteringEnabled) {
                if (serviceMatches) {
                    meteringRequired = true
                } else if (FlipboardApplication.instance.isFlipAllowed) {
                    meteringRequired = FlipboardManager.shouldShowRoadblock(currentItem!!.contentService)
                } else {
                    meteringRequired = false
                }
            } else {
                meteringRequired = false
            }
        }

        // 300 * 1024 * 1024 bytes is 300 MiB of maximum heap; above that, with metering off, two
        // neighbours each way are preloaded and up to 5 pages kept.
        if (Runtime.getRuntime().maxMemory() > 300 * 1024 * 1024 && !meteringActive) {
            preloadDistance = 2
            maxLoadedPages = 5
        }

        val itemIdArray = extras.getStringArray("extra_item_ids")
        itemIds = if (itemIdArray != null) Arrays.asList<String>(*itemIdArray) else ArrayList<String>(0)

        // Saved state wins over the intent, so after recreation the item reached by flipping is
        // restored rather than the one first opened.
        val itemId: String?
        if (savedInstanceState != null && savedInstanceState.containsKey("extra_current_item")) {
            itemId = savedInstanceState.getString("extra_current_item")
        } else {
            // Fetch the current item id from the extras
            itemId = extras.getString("extra_current_item")
        }

        if (section != null) {
            currentItem2 = section!!.findItemById(itemId)
            // Resolved to its original item before use, as onPageFlipped also does when it
            // switches items.
            currentItem2 = ItemUtil.resolveOriginal(currentItem2)
            if (currentItem2 == null && savedInstanceState != null) {
                val json = savedInstanceState.getString("state_item_json")
                if (json != null) {
                    // restore the current item from the json if it wasn't already in the section
                    currentItem2 = JsonSerializationWrapper.fromJson(json, FeedItem::class.java)
                    if (section != null && currentItem2 != null) {
                        // Adding the restored item to the section lets later findItemById calls
                        // find it again.
                        section!!.addExtraItems(Collections.singletonList<FeedItem>(currentItem2))
                    }
                }
            }

            // For launches from outside the app, a widget tap is tracked with the section's remote
            // id and the section is asked to load its items.
            if (!openedInApp) {
                if (opinedFromWidget) {
                    FlipboardWidgetManager.trackWidgetTap(intent, section!!.tocSection.remoteid, itemId, currentItem2)
                }
                section!!.loadItems()
            }
        }

        navFrom = extras.getString("flipboard_nav_from")
        val enteredItem: FeedItem
        // With no resolved item, a synthetic item carrying the requested id, plus an Ad when the
        // referring ad id is above 0, is built so read and enter tracking still receive an item.
        if (currentItem2 == null) {
            val unknownItem = FeedItem("synthetic-client-unknown-item-type")
            unknownItem.id = itemId
            val referringAdId = extras.getInt("extra_referring_ad_id")
            if (referringAdId > 0) {
                unknownItem.flintAd = Ad()
                unknownItem.flintAd!!.ad_id = referringAdId
                unknownItem.flintAd!!.ad_type = extras.getString("extra_referring_ad_type")
            }
            enteredItem = unknownItem
        } else {
            enteredItem = currentItem2!!
        }

        markItemRead(enteredItem, section)
        trackItemEntered(enteredItem, section, navFrom)

        var child: FlippableChild? = null
        // A roadblock replaces everything when metering is required and access is NONE; the view
        // is single, so no neighbours load behind it.
        val type = MeteringHelper.getAccessType(this, currentItem)
        if (meteringRequired && type == MeteringHelper.AccessType.NONE) {
            // If metering is turned on, and we've already paywalled for this account, show a paywall.
            val roadBlock = View.inflate(this, R.layout.road_block, null) as RoadBlock
            roadBlock.setService(currentItem!!.contentService)
            child = FlippableChildWrapper(roadBlock)
            isSingleView = true
        } else {
            if (extras.getBoolean("section_fetch_new", false)) {
                fetchNewSection = true
            }

            // The origin section is the one named in the extras, looked up among the user's
            // sections or created and added as pending; with no id given it is the current
            // section.
            launchedBySStream = extras.getBoolean("launched_by_sstream", false)
            if (launchedBySStream) {
                flipboardButtonTitle = extras.getString("extra_flipboard_button_title")
                val originSectionId = intent.getStringExtra("extra_origin_section_id")
                if (originSectionId != null) {
                    originSection = flipboardManager.user.findSectionById(originSectionId)
                    if (originSection == null) {
                        originSection = Section(originSectionId, null, null, null, null, false)
                        flipboardManager.user.addPendingSection(originSection!!)
                    }
                } else {
                    originSection = section
                }
            }

            if (extras.containsKey("detail_image_url")) {
                val temp = createChild(extras)
                child = temp
                isSingleView = true
            } else if (extras.containsKey("detail_open_url")) {
                val temp = createChild(extras)
                child = temp
                val openUrl = intent.extras!!.getString("detail_open_url")
                val usageType: String?
                if (openUrl != null) {
                    // Compared against the configured terms, privacy and account-help URLs;
                    // account help is a prefix match, so any URL under it counts. A match sets the
                    // flag for the exit event in onDestroy and sends an enter event now.
                    if (openUrl == FlipboardManager.instance.configSetting.TermsOfUseURLString) {
                        openedTos = true
                        usageType = "tos"
                    } else if (openUrl == FlipboardManager.instance.configSetting.PrivacyPolicyURLString) {
                        openedPrivacyPolicy = true
                        usageType = "privacy_policy"
                    } else if (openUrl.startsWith(FlipboardManager.instance.configSetting.AccountHelpURLString)) {
                        openedForgotPassword = true
                        usageType = "forget_username_pwd"

                        // webDetailView was just set by createChild for this URL; the action
                        // button is created only if missing, then relabelled and rewired to open
                        // the contact screen.
                        if (webDetailView != null) {
                            val detailView = webDetailView!!
                            val forgetUsernamePasswordButton = View.OnClickListener { HelpshiftHelper.openContactUs(this@DetailActivity, "detail") }
                            // Add the contact button to the web detail view's button container
                            if (detailView.buttonContainer != null) {
                                if (detailView.actionButton == null) {
                                    detailView.actionButton = LayoutInflater.from(detailView.context)
                                            .inflate(R.layout.tab_action_button, detailView.buttonContainer, false) as Button
                                    detailView.buttonContainer.addView(detailView.actionButton)
                                }
                                detailView.actionButton.setText(R.string.done_button)
                                detailView.actionButton.setOnClickListener(forgetUsernamePasswordButton)
                            }
                        }
                    } else {
                        usageType = null
                    }

                    if (usageType != null) {
                        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                                .set(UsageEvent.CommonEventData.type, usageType)
                                .submit()
                    }
                }
                isSingleView = true
            } else if (currentItem == null && fetchNewSection) {
                // No item yet but a fresh fetch was asked for: with no section this is recorded as
                // unwanted and fetchNewSection is cleared, so the failure branch below leaves;
                // otherwise the section refreshes with an observer attached while a loading page
                // shows.
                if (section == null) {
                    FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted, "DetailActivity_section_null_from_sstream")
                    fetchNewSection = false
                    child = null
                } else {
                    section!!.addObserver(DetailSectionLoadObserver(this))
                    Section.refreshSection(section!!, true)

                    loadingPage = LoadingPage(this, section, navFrom.orEmpty())
                    loadingPage!!.setLoading()
                    child = FlippableChildWrapper(loadingPage)
                    isSingleView = true
                }
            } else if (currentItem2 != null) {
                child = createChildForItem(currentItem2)
                MeteringHelper.recordArticleView(this, currentItem2)
                // Stays single only when there are no ids to flip through and the child is not the
                // first magazine renderer.
                isSingleView = itemIds!!.isEmpty() && !isFlipmag
            }
        }

        // Reports a crash with the section, item id and extras, then leaves: back navigation for
        // widget launches, finish otherwise.
        if (child == null && !fetchNewSection) {
            Log.main.debug("exiting, can't find a fitting detailview")
            val e = IllegalStateException("can't find a fitting detailview")
            val severity = FlipboardUtil.ErrorSeverity.WARNING
            FlipboardUtil.reportCrash(e, "section is $section, item id is $currentItemId, extras: $extras")
            FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted, "DetailActivity_item_null")
            if (opinedFromWidget) {
                navigateBack()
            } else {
                finish()
            }
            return
        }

        if (!isSingleView) {
            val flipParams = FlipboardApplication.instance.createFlipParams()
            // The overrides return fixed values: four textures, canStartFlip false, a cancel
            // distance equal to touchSlop, and an empty onFlipCheck.
            flipViews = object : FlipTransitionViews(this, flipParams) {
                override fun onFlipCheck() {}

                override fun getDesiredNumberOfTextures(): Int {
                    return 4
                }

                override fun canStartFlip(): Boolean {
                    return false
                }

                override fun getCancelDistance(): Int {
                    return touchSlop
                }
            }
            flipViews!!.setShouldHaveFlipToRefresh(false)

            // Bound to the activity's lifecycle and delivered on the main thread:
            // FLIP_WILL_COMPLETE updates the current item and preloads, FLIP_FINISHED trims pages
            // and prunes out-of-date interstitials.
            flipViews!!.eventBus.eventsOfType(FlipUtil.Message.FLIP_WILL_COMPLETE, FlipUtil.Message.FLIP_FINISHED)
                    .compose(BindTransformer.bindTo(this))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(Action1<Any> { event ->
                        event as FlipUtil.FlipEvent
                        if (event.message == FlipUtil.Message.FLIP_WILL_COMPLETE) {
                            this@DetailActivity.onPageFlipped(event.direction)
                        } else if (event.message == FlipUtil.Message.FLIP_FINISHED) {
                            // Once addedPageCount passes maxLoadedPages, one page is trimmed from
                            // the side opposite the flip. Example: maxLoadedPages 3 and
                            // addedPageCount 4 after flipping NEXT to index 2 removes page 0 and
                            // brings the count to 3. Going PREVIOUS, the last page is removed only
                            // if more than preloadDistance pages lie after the current one, so
                            // preloaded next items stay.
                            val direction = event.direction
                            // Keep the number of loaded pages bounded
                            if (addedPageCount > maxLoadedPages) {
                                detailTabLog.debug("and even removing one")
                                if (direction == FlipUtil.Direction.NEXT && flipViews!!.currentViewIndex > 0) {
                                    flipViews!!.removeFlippableViewAt(0)
                                    addedPageCount--
                                } else if (direction == FlipUtil.Direction.PREVIOUS && flipViews!!.numberOfPages - flipViews!!.currentViewIndex - 1 > preloadDistance) {
                                    flipViews!!.removeFlippableViewAt(flipViews!!.numberOfPages - 1)
                                    addedPageCount--
                                }
                            }

                            // Drop interstitials whose displayed count no longer matches
                            val pageCount = flipViews!!.numberOfPages
                            detailTabLog.debug("Number of pages: %d, current index: %d", pageCount, flipViews!!.currentViewIndex)
                            // Interstitials keep the viewed-article count they were built with in
                            // displayFlags; once the count has changed, the page is marked as left
                            // by reading an article and removed. Views are collected first and
                            // removed after the scan, so indexes stay valid during the loop.
                            if (meteringActive || meteringRequired) {
                                val toRemove = ArrayList<View>(pageCount)
                                for (i in 0..pageCount - 1) {
                                    val v = flipViews!!.getChildViewAt(i)
                                    if (v is Interstitial) {
                                        val interstitial = v
                                        if (MeteringHelper.getViewedArticleCount(interstitial.context, interstitial.service)
                                                != interstitial.displayFlags) {
                                            interstitial.setExitPath(MeteringHelper.ExitPath.readArticle)
                                            toRemove.add(v)
                                        }
                                    }
                                }

                                for (vv in toRemove) {
                                    flipViews!!.removeFlippableView(vv)
                                }
                            }

                        }
                    }).subscribe()

            // The first child goes in at offset -1, the same offset loadMorePages uses for NEXT.
            flipViews!!.insertFlippableView(-1, child)
            registerView(flipViews!!)

            // preload the related sections
            if (FlipboardApplication.instance.isFlipAllowed) {
                // When flips are allowed, the item's more-stories section, if it has a non-empty
                // remote id, is refreshed in the background with an observer attached.
                val relatedSections = currentItem2!!.moreStoriesSectionLink
                if (relatedSections != null && !TextUtils.isEmpty(relatedSections.remoteid)) {
                    val preloadSection = FlipboardManager.instance.user.sectionFromLink(relatedSections)
                    preloadSection.addObserver(RelatedSectionPreloadObserver(this))
                    Section.refreshSection(preloadSection, true)
                }
            }

            // Counts the first page, then after 300 ms loads one neighbour in each direction.
            addedPageCount++
            FlipboardManager.postDelayed(300L, Runnable {
                this@DetailActivity.loadMorePages(FlipUtil.Direction.NEXT)
                this@DetailActivity.loadMorePages(FlipUtil.Direction.PREVIOUS)
            })

            setContentView(flipViews)
        } else {
            standaloneChild = child
            if (child != null) {
                setContentView(child.view)
            }
        }

        // Ads are set up only for a flip stack showing a known item; the first refresh runs on the
        // computation scheduler with recreate true.
        if (currentItem != null && flipViews != null) {
            val index = flipViews!!.currentViewIndex
            Observable.just<Any>(null)
                    .compose(BindTransformer.bindTo(this))
                    .observeOn(Schedulers.computation())
                    .doOnNext(Action1<Any> { this.refreshAds(index, true) })
                    .subscribe()

            // Runs on the computation scheduler for both FLIPS_IDLE and FLIP_WILL_COMPLETE events
            // on magazine pages: it creates the ad manager if still missing, and on idle records
            // whether the last page was reached and reports the landed page with any ad placed
            // there. Every event passes through unchanged, so the filter below can keep only idle
            // events for insertAdPage.
            fun isFlipmagLanded(event: FlipUtil.FlipEvent): FlipUtil.FlipEvent {
                val container = event.container
                if (container != null) {
                    val flippableView = container.child
                    if (flippableView is FlipmagDetailView) {
                        val flipmagView = flippableView
                        if (adManager == null) {
                            refreshAds(index, false)
                        }

                        if (event.message == FlipUtil.Message.FLIPS_IDLE) {
                            val page = flipmagView.currentPage
                            // Sticky: once true it stays true until logItemViewTime resets it.
                            // Example: with 10 pages, landing on page 9 sets it.
                            reachedEnd = reachedEnd || page == flipmagView.pageCount - 1

                            if (adManager != null) {
                                val ad = adsByPage.get(page)
                                adManager!!.onPageLanded(page, ad, 0, ItemUtil.getTopicSectionIds(currentItem2))
                                pagesSinceLastAd = adManager!!.pagesShown
                            }
                        }
                    }
                }
                return event
            }

            // Order matters: landing work runs off the main thread, then the stream moves to the
            // main thread because insertAdPage checks for the UI thread and adds views.
            flipViews!!.eventBus.eventsOfType(FlipUtil.Message.FLIPS_IDLE, FlipUtil.Message.FLIP_WILL_COMPLETE)
                    .compose(BindTransformer.bindTo(this))
                    .observeOn(Schedulers.computation())
                    .map(Func1<Any, Any> { flipEvent -> isFlipmagLanded(flipEvent as FlipUtil.FlipEvent) })
                    .filter(Func1<Any, Boolean> { flipEvent -> (flipEvent as FlipUtil.FlipEvent).message == FlipUtil.Message.FLIPS_IDLE })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(Action1<Any> { this.insertAdPage() })
                    .subscribe()
        }
        HappyUser.trackDetailOpened()
    }

    /**
     * Saves the item id (only with a flip stack), the item as JSON so it can be restored even if
     * the section no longer holds it, and the flips so far: savedFlipCount plus the stack's
     * pageCount.
     */
    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        var flipCount = savedFlipCount
        if (flipViews != null) {
            if (currentItem2 != null && currentItem2!!.id != null) {
                bundle.putString("extra_current_item", currentItem2!!.id)
            }
            flipCount += flipViews!!.pageCount
        }
        if (currentItem2 != null) {
            bundle.putString("state_item_json", JsonSerializationWrapper.toJson(currentItem2))
        }
        // onRestoreInstanceState adds 1 to this value. Example: savedFlipCount 2 and pageCount 3
        // save 5, which restores as 6.
        bundle.putInt("extra_flipcount", flipCount)
    }

    /** The screen turned or changed size: the pages are laid out again for it. */
    private fun updateLayoutForConfiguration() {
        applyOrientation()
        flipViews?.requestLayout()
    }

    /** Whether the toolbar names where the item was opened from: when it was opened from outside the app. */
    internal val showsNavFrom: Boolean
        get() = !openedInApp

    /**
     * Orientation rules are applied again on each configuration change, because applyOrientation
     * depends on whether a magazine is shown.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLayoutForConfiguration()
    }

    /**
     * Tears down in this order: the ad observer and any unplaced ad, a screen-size event when the
     * stack has a measured size, the final view-time record for the current item, the onboarding
     * exit event, and the web view's page.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (adManager != null) {
            if (adObserver != null) {
                adManager!!.removeObserver(adObserver)
                adObserver = null
            }
            // The same -1 and false arguments are passed by refreshAds before it replaces the
            // manager.
            adManager!!.discardUnplacedAd(-1, false)
        }

        var view: View? = null
        if (flipViews != null) {
            val width = flipViews!!.width
            val height = flipViews!!.height
            if (width > 0 && height > 0) {
                UsageHelper.createScreenSizeEvent(width, height, "detail")?.submit()
            }

            // The current page is passed on so a magazine view's page count goes into the viewed
            // event.
            val index = flipViews!!.currentViewIndex
            if (flipViews!!.numberOfPages > index) {
                view = flipViews!!.getChildViewAt(index)
            }
        }
        logItemViewTime(currentItem2, view)

        var usageType: String? = null
        if (openedTos) {
            usageType = "tos"
        } else if (openedPrivacyPolicy) {
            usageType = "privacy_policy"
        } else if (openedForgotPassword) {
            usageType = "forget_username_pwd"
        }

        if (usageType != null) {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, usageType)
                    .submit()
        }

        if (webDetailView != null && webDetailView!!.webView != null) {
            // Loading about:blank replaces the shown page so its content stops after the activity
            // is gone.
            webDetailView!!.webView.loadUrl("about:blank")
        }
    }

    /**
     * Returns the flip count, the current item id when paging through ids, whether the current
     * page is a magazine, and pagesSinceLastAd. Example: savedFlipCount 2 and a stack pageCount of
     * 4 report 1 + 2 + 4 = 7.
     */
    override fun finish() {
        val resultIntent = Intent()
        resultIntent.putExtra("usage_intent_extra_flipcount", 1 + savedFlipCount + if (flipViews != null) flipViews!!.pageCount else 0)
        if (itemIds != null && !itemIds!!.isEmpty()) {
            if (currentItem2 != null && currentItem2!!.id != null) {
                resultIntent.putExtra("extra_result_item_id", currentItem2!!.id)
            }
        }
        if (section != null) {
            // Section time is read through a FlipboardActivity-typed reference: its timeSpent
            // plus, when resumeTime is above 0, the wall-clock span since then; the total is
            // posted on the item usage bus.
            val base: FlipboardActivity = this
            var vst = base.timeSpent
            if (base.resumeTime > 0) {
                vst += System.currentTimeMillis() - base.resumeTime
            }
            SectionViewUsageTracker.itemUsageBus.post(ItemUsage(section!!, vst))
        }

        val view = currentPageView
        if (view is FlipmagDetailView) {
            resultIntent.putExtra("extra_result_is_flipmag", true)
        }

        resultIntent.putExtra("pages_since_last_ad", pagesSinceLastAd)
        setResult(3, resultIntent)
        super.finish()

        // overridePendingTransition must follow finish to replace the exit animation; image pages
        // and pinch closes fade out fast.
        if (useCloseAnimation) {
            overridePendingTransition(0, R.anim.fade_out_fast)
        }
    }

    /**
     * Flip counts returned by started activities are added to savedFlipCount, so they show up in
     * this activity's own result and saved state.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                val flipCount = extras.getInt("usage_intent_extra_flipcount", 0)
                savedFlipCount += flipCount
            }
        }
    }

    /**
     * The current item's article URL when there is one, otherwise the superclass value.
     */
    override fun getItemUrl(): String? {
        val url = currentItem2?.article?.url
        return url ?: super.getItemUrl()
    }

    /**
     * Trackball input is consumed and ignored, here and in dispatchTrackballEvent.
     */
    override fun onTrackballEvent(event: MotionEvent): Boolean {
        return true
    }

    override fun dispatchTrackballEvent(ev: MotionEvent?): Boolean {
        return true
    }

    /**
     * On tablets with a flip stack, two-finger movement scales the content root's first child
     * down, never above 1, and a release where the fingers did not spread apart closes the screen.
     * Elsewhere, with a web child, swipe-to-close is on only when the page is at its left edge or
     * several fingers are down. The event then goes to normal dispatch.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        var handled = false
        if (FlipboardApplication.instance.isTablet2 && !isSingleView) {
            // On action 0 the count restarts from this event; otherwise it keeps the largest count
            // seen in the gesture.
            maxPointerCount = if (event.action == 0) event.pointerCount else Math.max(event.pointerCount, maxPointerCount)
            val action = event.action
            if (event.pointerCount == 2) {
                val diffX = Math.abs(event.getX(0) - event.getX(1))
                val diffY = Math.abs(event.getY(0) - event.getY(1))
                val d = Math.sqrt(Math.pow(diffY.toDouble(), 2.0) + Math.pow(diffX.toDouble(), 2.0))

                val rootView = findContentRoot() as ViewGroup?
                if (rootView == null || rootView.childCount == 0) {
                    return handled
                }

                val item = rootView.getChildAt(0)
                // pinch to expand
                if (pinchBaseDistance > 0) {
                    // Example: a pinch starting 400 px apart and now 300 px apart scales to 0.75;
                    // spreading to 500 px stays at 1.
                    val scale = Math.min(1f, (d / pinchBaseDistance).toFloat())
                    item.scaleX = scale
                    item.scaleY = scale
                }

                if (action == 0 || action == 261) {
                    pinchBaseDistance = d
                }

                // Closes when the release distance is at most 110% of the start and exactly two
                // fingers were used. Example: start 400 px, release at 430 px closes since 430 <=
                // 440; at 450 px it does not, and the base resets to 0.
                if (action == 1 || (action and 6) == 6) {
                    // pinch to close
                    if (pinchBaseDistance > 0 && d <= pinchBaseDistance * 1.1 && maxPointerCount == 2) {
                        // In-app opens finish with the fade animation; other launches navigate
                        // back.
                        if (openedInApp) {
                            useCloseAnimation = true
                            finish()
                        } else {
                            navigateBack()
                        }
                        return true
                    }
                    pinchBaseDistance = 0.0
                }
            }
        } else if (webDetailView != null) {
            // track whether the web page is at its left edge or more than one pointer is down
            swipeToCloseEnabled = webDetailView!!.webView == null || webDetailView!!.webView.scrollX == 0 || event.pointerCount > 1
        }

        // An IllegalArgumentException from dispatch is logged and the event reported as unhandled
        // instead of propagating.
        try {
            handled = super.dispatchTouchEvent(event)
        } catch (e: IllegalArgumentException) {
            // Log and continue.
            Log.main.errorException(e)
        }
        return handled
    }

    override fun startActivity(intent: Intent) {
        if (intent.action != null) {
            if (intent.action == Intent.ACTION_VIEW && intent.categories != null && intent.categories.contains(Intent.CATEGORY_BROWSABLE)) {
                val dataString = intent.dataString
                if (dataString != null && dataString.contains("flipmag://")) {
                    // flipmag:// links are not opened.
                    return
                }
            }
        }
        super.startActivity(intent)
    }


    /**
     * Marks the item as read if it hasn't been already.
     *
     * @param item     the item to mark as read
     * @param section2 the section the item belongs to
     */
    private fun markItemRead(item: FeedItem?, section2: Section?) {
        // Only readable items not yet read are marked.
        if (item != null && item.canRead) {
            if (!item.isRead) {
                FlipboardManager.instance.markRead(section2, item)
                FlipboardManager.instance.markRead(section2, null as FeedItem?)
            }
        }
    }

    /**
     * Sends a viewed event for the item with banked time plus time since viewing resumed, then
     * resets the counters so the next item starts fresh, with viewStartTime set to now. Values
     * above 43200000 ms, twelve hours, or below zero are reported as unwanted and sent as 0.
     * Example: timeSpent 5000 and resumed 3000 ms ago give 8000 ms.
     */
    private fun logItemViewTime(item: FeedItem?, view: View?) {
        if (item != null) {
            val pageCount = if (view is FlipmagDetailView) view.pageCount else 0
            var spent = timeSpent + if (viewStartTime > 0L) SystemClock.elapsedRealtime() - viewStartTime else 0L
            if (spent > 43200000L || spent < 0L) {
                Log.main.warn("time_spent on item_viewed event is too high/low to be accurate")
                FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted, "invalid_time_spent_on_item_viewed")
                spent = 0L
            }
            trackItemViewed(item, section, reachedEnd, pageViewCount, pageCount, spent, navFrom)
            reachedEnd = false
            pageViewCount = 1
            timeSpent = 0L
            viewStartTime = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Called when a flip is about to complete. Landing on the same item only counts a page view; a
     * different item becomes currentItem2, is marked read and entered, the previous item's time is
     * logged against the page it came from, and ads are refreshed. A different item, or a page
     * with no item such as an interstitial, may then trigger loading more pages.
     */
    fun onPageFlipped(direction: FlipUtil.Direction?) {
        // log page views and more pages forceLoad
        if (flipViews != null) {
            var isSameItem: Boolean
            val view = currentPageView
            var currentItem: FeedItem? = null
            if (view != null && view is DetailView) {
                currentItem = view.item
            }
            if (currentItem != null) {
                if (currentItem == currentItem2) {
                    isSameItem = true
                    pageViewCount++
                } else {
                    isSameItem = false
                    val oldItem = currentItem2
                    currentItem2 = ItemUtil.resolveOriginal(currentItem)
                    val index = flipViews!!.currentViewIndex
                    // The page left behind is one before the current index after a NEXT flip and
                    // one after it otherwise; out of range gives null, so no magazine page count
                    // is sent.
                    val otherViewIndex = if (direction == FlipUtil.Direction.NEXT)
                        index - 1
                    else
                        index + 1
                    val otherView = if (flipViews != null && flipViews!!.numberOfPages > otherViewIndex && otherViewIndex >= 0)
                        flipViews!!.getChildViewAt(otherViewIndex)
                    else
                        null

                    markItemRead(currentItem2, section)
                    logItemViewTime(oldItem, otherView)

                    navFrom = "detail_page_flip"
                    trackItemEntered(currentItem, section, navFrom)
                    MeteringHelper.recordArticleView(this, currentItem)

                    Observable.just<Any>(null)
                            .compose(BindTransformer.bindTo(this))
                            .observeOn(Schedulers.computation())
                            .doOnNext(Action1<Any> { element -> this.refreshAds(index, true) })
                            .subscribe()
                }
            } else {
                isSameItem = false
            }

            if (!isSameItem) {
                // pagesToEdge counts pages between the current one and the edge in the flip
                // direction. Example: 5 pages at index 3 going NEXT gives 5 - 3 - 1 = 1, which
                // loads only when preloadDistance is 2; going PREVIOUS loads only at index 0.
                // Nothing loads once addedPageCount exceeds maxLoadedPages.
                var pagesToEdge = flipViews!!.currentViewIndex
                val totalPages = flipViews!!.numberOfPages
                detailTabLog.debug("Number of pages: %d, current index: %d", totalPages, pagesToEdge)
                if (direction == FlipUtil.Direction.NEXT) {
                    pagesToEdge = totalPages - pagesToEdge - 1
                }
                detailTabLog.debug("Direction: %s, pagesToEdge: %d", direction, pagesToEdge)
                if ((direction == FlipUtil.Direction.NEXT && pagesToEdge < preloadDistance && flipViews!!.numberOfPages > 0
                                || direction == FlipUtil.Direction.PREVIOUS && pagesToEdge <= 0)
                        && addedPageCount <= maxLoadedPages) {
                    // Posted to the main thread rather than run inline inside the flip event.
                    FlipboardManager.runOnMainThread(Runnable {
                        loadMorePages(direction)
                    })
                } else {
                    detailTabLog.debug("Not loading more")
                }
            }
        }
    }

    /**
     * Adds the item after the last page for NEXT or before the first for PREVIOUS. It scans inward
     * from that edge past non-item pages to the nearest DetailView, takes the neighbouring id in
     * itemIds and finds it in the section; a RoadBlock met during the scan stops loading. Under
     * metering, a counted item becomes an interstitial and an item with no access becomes a
     * roadblock instead of its page.
     */
    fun loadMorePages(direction: FlipUtil.Direction?) {
        var currOffset = -1
        val pageCount = flipViews!!.numberOfPages
        var index = if (direction == FlipUtil.Direction.PREVIOUS) 0 else pageCount - 1
        var foundItemId = -1
        var foundDetailView = false
        while (!foundDetailView && index >= 0 && index < pageCount) {
            val testView = flipViews!!.getChildViewAt(index)
            if (testView is RoadBlock) {
                break
            }

            foundDetailView = testView is DetailView
            if (testView is DetailView) {
                val detailView = testView
                val indexOfItem = itemIds!!.indexOf(detailView.item.id)
                // Example: an edge item at index 4 of itemIds gives 5 for NEXT and 3 for PREVIOUS;
                // indexes outside 0 until size yield no item.
                foundItemId = indexOfItem + if (direction == FlipUtil.Direction.NEXT) 1 else -1
                // foundDetailView is now true, so the loop exits without moving index.
                continue
            }

            if (direction == FlipUtil.Direction.NEXT) {
                index--
            } else {
                index++
            }
        }

        var item: FeedItem? = null
        if (foundItemId >= 0 && foundItemId < itemIds!!.size) {
            item = section!!.findItemById(itemIds!![foundItemId])
        }

        // Offset 0 for PREVIOUS, -1 for NEXT.
        if (direction != FlipUtil.Direction.NEXT) {
            currOffset = 0
        }

        if (item != null && (meteringActive || meteringRequired)) {
            val currentItem = flipViews!!.getChildViewAt(flipViews!!.currentViewIndex)
            // No new metering page is added while the user is on an interstitial or roadblock.
            if (currentItem !is Interstitial && currentItem !is RoadBlock) {
                val type = MeteringHelper.getAccessType(this, item)
                if (type == MeteringHelper.AccessType.COUNTED) {
                    val interstitial = View.inflate(this, R.layout.page_interstitial, null) as Interstitial
                    val sectionTitle = section!!.displayTitle
                    interstitial.titleView.text = item.title
                    interstitial.detailView.text = sectionTitle
                    interstitial.service = item.contentService
                    // dateCreated is multiplied by 1000, so it is treated as seconds and turned
                    // into milliseconds.
                    val timeText = "${TimeUtil.formatRelativeTime(interstitial.context, item.dateCreated * 1000L)}"
                    val config = FlipboardManager.getConfigService(interstitial.service)
                    Load.with(interstitial.context).load(config.meteringInterstitialBackgroundUrl).into(interstitial.backgroundView)
                    val footerText = MeteringHelper.getInterstitialFooterFormat(config)
                    if (footerText != null) {
                        // The viewed-article count is kept in displayFlags so FLIP_FINISHED can
                        // drop this page once the count changes; the footer is filled with that
                        // count, the session maximum and the service's display name.
                        interstitial.displayFlags = MeteringHelper.getViewedArticleCount(interstitial.context, interstitial.service)
                        interstitial.footerTextView.text = Format.format(footerText,
                                interstitial.displayFlags, config.meteringMaxArticleCountPerSession, config.displayName())
                    }
                    val linkText = Format.format(interstitial.resources.getString(R.string.interstitial_link_format), config.displayName())
                    interstitial.linkView.text = linkText
                    val author = item.authorDisplayName
                    if (author != null) {
                        interstitial.descriptionView.text = author + " | " + timeText.toUpperCase()
                    } else {
                        interstitial.descriptionView.text = timeText.toUpperCase()
                    }
                    Load.with(interstitial.context).load(config.meteringPartnerLogo).into(interstitial.serviceLogo)
                    interstitial.serviceLogo.tag = interstitial.service
                    flipViews!!.insertFlippableView(currOffset, FlippableChildWrapper(interstitial))
                    // Clearing item stops the item page itself from being added below, so only the
                    // interstitial or roadblock goes in and addedPageCount is not raised for it.
                    item = null
                } else if (type == MeteringHelper.AccessType.NONE) {
                    val roadBlock = View.inflate(this, R.layout.road_block, null) as RoadBlock
                    roadBlock.setService(item.contentService)
                    flipViews!!.insertFlippableView(currOffset, FlippableChildWrapper(roadBlock))
                    item = null
                }
            }
        }

        if (item != null) {
            flipViews!!.insertFlippableView(currOffset, createChildForItem(item))
            // Only item pages count toward the load limit.
            addedPageCount++
            val count = flipViews!!.numberOfPages
            detailTabLog.debug("Number of pages: %d, current index: %d", count, flipViews!!.currentViewIndex)
        } else {
            detailTabLog.debug("No next item")
        }
    }

    /**
     * Magazines follow the superclass rule except on one device model, which is forced to
     * portrait; every other view lets the user rotate freely.
     */
    override fun applyOrientation() {
        if (isFlipmag) {
            if (Build.MANUFACTURER.toLowerCase().contains("amazon") && Build.MODEL.toLowerCase() == "kftt") {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                super.applyOrientation()
            }
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }

    fun onCloseCornerPressed(v: View) {
        navigateBack()
    }

    /**
     * Ignored while a touch is held or dragging. Images open in a new detail screen; YouTube
     * videos, when the helper reports it available, open in the player with the v query parameter
     * of the video or source URL as id; other videos go to VideoUtil.
     */
    fun onDetailImageClicked(v: View) {
        if (!FlipboardManager.isTouchHeld() && !FlipboardManager.isTouchDragging()) {
            if (v.tag is FeedItem) {
                val item = v.tag as FeedItem
                if (item.isImage) {
                    startActivityForResult(ActivityUtil.getDetailIntent(this, item.id, section!!.tocSection.remoteid, true, false, "detail"), 101)
                } else if (item.isVideo) {
                    val videoService = item.videoService
                    if (YouTubeHelper.isAvailable() && videoService != null && videoService == "youtube") {
                        var videoUrl = item.videoSiteURL
                        if (videoUrl == null) {
                            videoUrl = item.sourceURL
                        }
                        val uri = Uri.parse(videoUrl)
                        val youtubeID = uri.getQueryParameter("v")
                        val youtubePlayer = Intent(this@DetailActivity, YouTubePlayerActivity::class.java)
                        youtubePlayer.putExtra("youtube_video_id", youtubeID)
                        youtubePlayer.putExtra("extra_current_item", item.idString)
                        youtubePlayer.putExtra("sid", section!!.tocSection.remoteid)
                        youtubePlayer.putExtra("fromInsideitem", true)
                        YouTubeHelper.log.debug("starting youtube player activity")
                        startActivityForResult(youtubePlayer, 101)
                    } else {
                        VideoUtil.playVideo(this, section, item, false)
                    }
                }
            }
        }
    }

    /**
     * Banks the time viewed so far and marks viewing as stopped. Under metering, leaving while a
     * roadblock or interstitial is shown finishes the activity.
     */
    override fun onPause() {
        super.onPause()
        timeSpent += SystemClock.elapsedRealtime() - viewStartTime
        viewStartTime = 0L
        // leave when a roadblock or interstitial is showing
        if (flipViews != null && flipViews!!.numberOfPages > 0 && (meteringActive || meteringRequired)) {
            val currentView = flipViews!!.getChildViewAt(flipViews!!.currentViewIndex)
            if (currentView is RoadBlock || currentView is Interstitial) {
                finish()
            }
        }
    }

    /**
     * Restarts the view clock and refreshes ads without recreating the manager; the refresh
     * returns early when there is no item or flip stack.
     */
    override fun onResume() {
        super.onResume()
        viewStartTime = SystemClock.elapsedRealtime()

        val index = if (flipViews != null) flipViews!!.currentViewIndex else 0
        Observable.just<Any>(null)
                .compose(BindTransformer.bindTo(this))
                .observeOn(Schedulers.computation())
                .doOnNext(Action1<Any> { element -> this.refreshAds(index, false) })
                .subscribe()
    }

    /**
     * With a stack the count goes to its pageCount; without one it is kept in savedFlipCount for
     * finish and save.
     */
    override fun onRestoreInstanceState(bundle: Bundle) {
        super.onRestoreInstanceState(bundle)
        if (flipViews != null) {
            flipViews!!.pageCount = 1 + bundle.getInt("extra_flipcount")
        } else {
            savedFlipCount = 1 + bundle.getInt("extra_flipcount")
        }
    }

    /**
     * Back first steps through the web page's history, for the standalone child or the current
     * flip page; only when that cannot go back do the fragment back stack and then default
     * handling get the press.
     */
    override fun onBackPressed() {
        var acceptBack: Boolean
        if (isSingleView && standaloneChild != null && standaloneChild!!.view is WebDetailView) {
            acceptBack = !(standaloneChild!!.view as WebDetailView).goBackIfPossible()
        } else {
            acceptBack = currentPageView !is WebDetailView || !(currentPageView as WebDetailView).goBackIfPossible()
        }
        if (acceptBack) {
            // The top back-stack fragment is removed and popped explicitly; if its id finds no
            // fragment, default back handling runs.
            if (supportFragmentManager.backStackEntryCount > 0) {
                // Get the last fragment in the stack
                val entry = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)
                val fragment = supportFragmentManager.findFragmentById(entry.id)
                if (fragment != null) {
                    supportFragmentManager.beginTransaction().remove(fragment).commit()
                    supportFragmentManager.popBackStack()
                    return
                }
            }
            super.onBackPressed()
        }
    }

    /**
     * Shares the FeedItem stored in the clicked view's tag; any other tag is ignored.
     */
    fun onShareClicked(v: View) {
        if (v.tag != null && v.tag is FeedItem) {
            val item = v.tag as FeedItem
            SocialHelper.share(this, section, item, "detail")
        }
    }

    /**
     * Creates or reuses the ad manager, attaches the observer, reinitialises the manager and
     * reports the current magazine page. recreate true discards any old manager and builds one for
     * currentItem2; false keeps an existing manager without reinit. Creation is checked again
     * under lock because calls from onCreate, onResume and flips run on the computation scheduler.
     */
    fun refreshAds(index: Int, recreate: Boolean) {
        var newObserver: AdReceivedObserver? = null
        var shouldInit = true
        val item = currentItem2

        if (item == null || flipViews == null) {
            return
        }

        if (adManager != null) {
            if (recreate) {
                synchronized(lock) {
                    if (adObserver != null) {
                        adManager!!.removeObserver(adObserver)
                        adObserver = null
                    }
                    adManager!!.discardUnplacedAd(-1, false)
                    adManager = FLAdManager.create(section!!.tocSection.remoteid, item, pageDimensionRetriever)
                }
            } else {
                shouldInit = false
            }
        } else {
            synchronized(lock) {
                if (adManager == null) {
                    adManager = FLAdManager.create(section!!.tocSection.remoteid, item, pageDimensionRetriever)
                } else {
                    shouldInit = false
                }
            }
        }

        // The observer is created under lock but added to the manager outside it, and only by the
        // call that created it.
        if (adObserver == null) {
            synchronized(lock) {
                if (adObserver == null) {
                    newObserver = AdReceivedObserver(this)
                    adObserver = newObserver
                }
            }
        }
        if (newObserver != null) {
            adManager!!.addObserver(newObserver)
        }
        if (shouldInit) {
            // Reinit gets the current stack index, pagesSinceLastAd and the item's topic section
            // ids.
            adManager!!.reinit(index, pagesSinceLastAd, ItemUtil.getTopicSectionIds(item))
        }

        val flippableView = flipViews!!.currentView
        val flipView = flippableView.child
        // Reports the page a magazine view currently shows, with any ad already placed there, and
        // takes pagesShown back as pagesSinceLastAd.
        if (flipView is FlipmagDetailView) {
            val flipmagView = flipView
            val page = flipmagView.currentPage
            val ad = adsByPage.get(page)
            adManager!!.onPageLanded(page, ad, 0, ItemUtil.getTopicSectionIds(item))
            pagesSinceLastAd = adManager!!.pagesShown
        }
    }

    companion object {
        @JvmField
        val detailTabLog: Log = Log.getLog("detail-tab")

        /**
         * Sends an item enter event with its nav_from; a null item sends nothing.
         */
        @JvmStatic
        fun trackItemEntered(item: FeedItem?, section: Section?, navFrom: String?) {
            if (item == null) {
                return
            }

            UsageHelper.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, section, item, null)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit()
        }

        /**
         * success is set only when true, and time_spent and page_num only when positive, so zeros
         * are left out of the event.
         */
        @JvmStatic
        fun trackItemViewed(item: FeedItem?, section: Section?, success: Boolean, flipCount: Int, pageNum: Int, timeSpent: Long, navFrom: String?) {
            if (item == null) {
                return
            }

            val usageEvent = UsageHelper.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.viewed, section, item, null)
            if (success) {
                usageEvent.set(UsageEvent.CommonEventData.success, 1)
            }
            usageEvent.set(UsageEvent.CommonEventData.flip_count, flipCount)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
            if (timeSpent > 0) {
                usageEvent.set(UsageEvent.CommonEventData.time_spent, timeSpent)
            }
            if (pageNum > 0) {
                usageEvent.set(UsageEvent.CommonEventData.page_num, pageNum)
            }
            usageEvent.submit()
        }

        /**
         * Binds the detail chrome for an item's view. With a social bar, the bar is shown and
         * bound to the item's album container or the item itself, using the original of its
         * commentary item when there is one. Otherwise the view's toolbar is set up for the
         * current item, or given a save-image entry on image URL pages, then configured with the
         * navigation label and an origin-section button.
         */
        @JvmStatic
        fun setupSocialBar(v: View, item: FeedItem?, activity: DetailActivity) {
            if (item != null && item.id != null && v.findViewById<View>(R.id.socialBar) != null) {
                val socialBar = v.findViewById<View>(R.id.socialBar) as SocialBarTablet
                socialBar.visibility = View.VISIBLE

                // Only an album counts as the container; a parent that is not an album, or none,
                // falls back to the item.
                var albumItem = activity.section!!.findAlbumItemForChild(item.id)
                // If container is an ImageAlbum, then set the commentary to the image itself.
                if (albumItem == null || !albumItem.isAlbum) {
                    albumItem = item
                }
                val containerItem = albumItem
                socialBar.containerItem = containerItem
                socialBar.commentaryItem = containerItem.primaryItem
                socialBar.commentaryItem = if (socialBar.commentaryItem.findOriginal() != null) socialBar.commentaryItem.findOriginal() else socialBar.commentaryItem

                socialBar.section = activity.section
                if (!containerItem.hasSocialContext() && !containerItem.isGoogleReaderItem) {
                    socialBar.serviceConfig = FlipboardManager.getConfigService("flipboard")
                } else {
                    socialBar.serviceConfig = FlipboardManager.getConfigService(socialBar.commentaryItem.service)
                }
                socialBar.commentaryItem.addObserver(socialBar)

                socialBar.sourceItem = socialBar.commentaryItem.findOriginal()
                socialBar.sourceItem.addObserver(socialBar)

                socialBar.bindItem(socialBar)

                socialBar.toolbar = socialBar.findViewById<View>(R.id.toolbar) as FLToolbar
                socialBar.toolbar.configure(false, false, null)
                socialBar.toolbar.setupMenu(socialBar.section, socialBar.commentaryItem, true, socialBar.containerItem, "detail")
                val context = socialBar.context as FeedActivity
                FeedActivity.populateMenu(socialBar.toolbar, socialBar.containerItem, socialBar.section, context)

                // For launches from the stream, a button titled with the given title, or else the
                // origin section's title, opens the origin section.
                if (activity.launchedBySStream && activity.originSection != null) {
                    val originSection = activity.originSection
                    val navFrom = activity.navFrom
                    var buttonTitle: String? = activity.flipboardButtonTitle

                    val flipBoardButton = socialBar.findViewById<View>(R.id.flipBoardButton) as Button
                    flipBoardButton.visibility = View.VISIBLE
                    if (buttonTitle == null) {
                        buttonTitle = originSection!!.displayTitle
                    }

                    if (buttonTitle != null) {
                        flipBoardButton.text = buttonTitle
                    } else {
                        flipBoardButton.text = originSection!!.displayTitle
                    }
                    flipBoardButton.setOnClickListener(OpenOriginSectionClickListener(socialBar, originSection, navFrom))
                }
            } else {
                // Looks for the toolbar id first, then detail_toolbar; with neither present the
                // method returns.
                val toolbar = (v.findViewById<View>(R.id.toolbar) ?: v.findViewById<View>(R.id.detail_toolbar)) as FLToolbar? ?: return
                val menu = toolbar.menu
                if (activity.currentItem != null) {
                    setupToolbar(toolbar, activity)
                } else if (activity.imageUrl != null) {
                    // only can save image detail for now
                    menu.add(0, R.id.menu_item_save_image, 0, R.string.save_image_menu)
                    toolbar.addMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {

                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            var handled = false
                            if (item.itemId == R.id.menu_item_save_image) {
                                // Builds a synthetic item whose image and source URL are the
                                // page's image URL, for ImageSave.
                                val downloadItem = FeedItem("synthetic-client-unknown-item-type")
                                downloadItem.image = Image(null, null, activity.imageUrl, null, null, null)
                                downloadItem.sourceURL = activity.imageUrl
                                ImageSave.saveImage(activity, downloadItem, activity.section)
                                handled = true
                            }
                            return handled
                        }
                    })
                }

                // The label names the origin only for launches from outside the app.
                val navFrom = if (activity.showsNavFrom) activity.navFrom else null
                toolbar.configure(true, !activity.openedInApp, navFrom)

                if (activity.launchedBySStream && activity.originSection != null) {
                    toolbar.addSectionButton(activity.originSection, activity.navFrom, activity.flipboardButtonTitle)
                }
            }
        }

        /**
         * Sets up and populates the menu for the current item, allowing replies when its primary
         * item can be replied to, then tints the icons. Always returns true.
         */
        @JvmStatic
        fun setupToolbar(toolbar: FLToolbar, activity: DetailActivity): Boolean {
            if (activity.currentItem != null) {
                val commentaryItem = activity.currentItem!!.primaryItem
                toolbar.setupMenu(activity.section, activity.currentItem, commentaryItem.canReply, activity.currentItem, "detail")
                FeedActivity.populateMenu(toolbar, activity.currentItem, activity.section, activity)
            }
            toolbar.tintMenuIcons()
            return true
        }
    }
}
