/*
 * Hosts one section's pages in a FlipView and connects them to a SectionPaginator, an adapter, ad
 * impression tracking and usage reporting. The constructor builds the view tree and listeners;
 * setup() then creates the adapter and feeds cached and live item events into the paginator;
 * destroy() undoes that wiring. Page changes drive the paginator's current page and the
 * activate/deactivate pair. A session starts with an "enter" usage event and ends with one
 * "viewed" event carrying time, taps, flips and item counts. The boolean suspended is true from
 * activate() until deactivate(), and sessionStarted guards against sending duplicate enter or
 * viewed events.
 */
package flipboard.gui.section

import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.util.Pair
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver

import com.trello.rxlifecycle.android.ActivityEvent

import flipboard.activities.ContentDrawerTabletActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardPageFragment
import flipboard.activities.SearchTabletActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.app.flipping.FlipUtil
import flipboard.flip.FlipView
import flipboard.flip.ViewPagerInterface
import flipboard.gui.board.showHomeFeedContentGuide
import flipboard.gui.board.showMagazineContentGuide
import flipboard.gui.board.showMagazineSettings
import flipboard.gui.board.showProfileContentGuide
import flipboard.gui.board.showSectionContentGuide
import flipboard.gui.board.showServiceContentGuide
import flipboard.gui.board.showTopicContentGuide
import flipboard.gui.section.item.SectionViewHolder
import flipboard.io.NetworkManager
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Account
import flipboard.service.FLAdManager
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SyncJob
import flipboard.toolbox.AppStateHelper
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnBackground
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.OneByOne
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.usage.UsageHelper
import flipboard.util.ActivityUtil
import flipboard.util.HappyUser
import flipboard.util.Log
import flipboard.util.SocialHelper
import flipboard.util.bindTo

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1

/**
 * Also the click, long-click and toolbar-menu listener for the views it hands to the adapter.
 * getActivity is called again whenever an activity is needed, and every use checks for null, so
 * the presenter may outlive its activity.
 */
class SectionViewPresenter(
        private val originalNavFrom: String,
        private val showSectionTitle: Boolean,
        val section: Section,
        private val fragment: FlipboardPageFragment?,
        private val showNavigation: Boolean,
        private val showOverflow: Boolean,
        sectionCoverEnabled: Boolean,
        headerGroup: Group?,
        val getActivity: () -> FlipboardActivity?) :
        Toolbar.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener {

    /**
     * Convenience form with navigation shown, no section cover and no header group; without a
     * header group, setup() activates the presenter at once.
     */
    constructor(originalNavFrom: String, showSectionTitle: Boolean, section: Section, fragment: FlipboardPageFragment?,
                showOverflow: Boolean, getActivity: () -> FlipboardActivity?) :
            this(originalNavFrom, showSectionTitle, section, fragment, true, showOverflow, false, null, getActivity)

    var pullToRefreshEnabled: Boolean = false
    var adapter: SectionViewAdapter? = null
    /**
     * Shared with the adapter, which counts displayed items into it; endSession() reads and resets
     * it for each viewed event.
     */
    private val itemDisplayedCounter = AtomicInteger(0)
    private val navExtras: Bundle = Bundle(1).apply { putString("flipboard_nav_from", "layout") }
    /**
     * Every subscription made in setup() goes here so that destroy() can unsubscribe them
     * together.
     */
    private var subscriptions: MutableList<Subscription> = mutableListOf()
    /**
     * Set by startSession() and cleared by endSession() with compareAndSet, so repeated calls of
     * either are no-ops until the other one runs.
     */
    private val sessionStarted = AtomicBoolean(false)
    /**
     * Replaced with a fresh tracker after each viewed event, so tap, flip and time counters are
     * per session.
     */
    private var usageTracker = SectionViewUsageTracker()
    /**
     * Starts as originalNavFrom and is replaced by endSession()'s argument, so the next enter
     * event reports where the user came back from.
     */
    private var navFrom = originalNavFrom
    val paginator: SectionPaginator
    private var contentGuideAnchor: View? = null
    /**
     * True from activate() until deactivate(); gates the app foreground/background handling in
     * setup() and the final deactivate() in destroy().
     */
    internal var suspended: Boolean = false
    val contentView: View
    val pager: ViewPagerInterface
    val flipView: FlipView
    /**
     * Non-null only on the tablet layout; every use goes through a safe call.
     */
    private val scrubber: SectionScrubber?
    private val flipStateListener: FlipView.OnFlipStateChangeListener
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener

    init {
        // When the paginator's groups change, they are pushed into the adapter and it is notified;
        // before setup() creates the adapter, the change is dropped here.
        this.paginator = SectionPaginator(section, { groups ->
            adapter?.let {
                it.groups = groups
                it.notifyDataSetChanged()
            }
        }, sectionCoverEnabled, getActivity)
        paginator.headerGroup = headerGroup

        val activity = getActivity()
        val flipView: FlipView
        val v: View
        // The tablet layout wraps the FlipView with a scrubber; elsewhere the bare FlipView is the
        // content view.
        if (FlipboardApplication.getInstance().isTablet2()) {
            v = View.inflate(activity, R.layout.section_flip_view_with_scrubber, null)
            flipView = v.findViewById<View>(R.id.section_flip_view) as FlipView
            scrubber = v.findViewById<View>(R.id.section_scrubber) as SectionScrubber
            // Keeps the scrubber's position in step with page flips made by swiping.
            flipView.addOnPageChangeListener(object: FlipView.OnPageChangeListener {
                override fun onPageSelected(position: Int) {
                    scrubber?.setPosition(position)
                }
            })
            scrubber?.setScrubberListener(ScrubberPageFlipListener(flipView))
            scrubber?.setLeftLabelClick(FlipToFirstPageClickListener(flipView))
            // The right label jumps to the last page, e.g. page 9 when the adapter reports 10
            // pages; nothing happens before an adapter exists.
            scrubber?.setRightLabelClick(View.OnClickListener {
                adapter?.let { adapter ->
                    flipView.flipToPage(adapter.getCount() - 1, true)
                }
            })
        } else {
            scrubber = null
            flipView = FlipView(activity)
            v = flipView
        }
        contentView = v
        // Keeps two pages on each side of the current one laid out.
        flipView.setOffscreenPageLimit(2)
        pager = flipView
        this.flipView = flipView

        flipStateListener = object : FlipView.OnFlipStateChangeListener {
            override fun onFlipStateChanged(state: FlipView.FlipState) {
                // Impressions and prefetching run only once a flip settles, not during
                // intermediate states.
                if (state == FlipView.FlipState.IDLE) {
                    val flipView = pager as FlipView
                    val paginator = this@SectionViewPresenter.paginator

                    val currentItemIndex = flipView.currentItem
                    if (paginatorLog.isEnabled) {
                        paginatorLog.debug("Landed on page " + currentItemIndex)
                    }
                    // The index can be past the known groups, for example on a tail over-flip
                    // page; then no ad or impression work happens, but prefetching below still
                    // runs.
                    val currentItem = if (currentItemIndex < paginator.groups.size) paginator.groups[currentItemIndex] else null
                    if (currentItem != null) {
                        val ad: Ad? = findAdForGroup(currentItem)
                        if (paginatorLog.isEnabled) {
                            paginatorLog.debug("Ad here: " + ad?.ad_id)
                        }
                        // The ad manager is told which page was landed on, its ad (possibly null)
                        // and how many items it holds.
                        paginator.adManager.onPageLanded(currentItemIndex, ad, currentItem.items.size, null)
                        // Each pagebox item with an impression value is tracked, then the
                        // pagebox's own impression value.
                        currentItem.pagebox?.let { pagebox ->
                            pagebox.items?.let {
                                for (pageboxItem in it) {
                                    if (pageboxItem.impressionValue != null) {
                                        FLAdManager.trackImpression(pageboxItem.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, null)
                                    }
                                }
                            }
                            if (pagebox.impressionValue != null) {
                                FLAdManager.trackImpression(pagebox.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, null)
                            }
                        }
                        // Sponsored items are tracked even when their impression value is null,
                        // passing their tracking URLs along.
                        for (feedItem in currentItem.items) {
                            if (feedItem.impressionValue != null || feedItem.sponsored) {
                                FLAdManager.trackImpression(feedItem.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, feedItem.impressionTrackingUrls)
                            }
                        }
                    }
                    paginator.prefetchItems()
                    paginator.updatePendingGroups()

                    // Only after leaving the first page, and only when HappyUser hands over its
                    // flag, which consumeHappyFlag() consumes.
                    if (currentItemIndex > 0 && HappyUser.consumeHappyFlag()) {
                        val synthetic = FeedItem()
                        synthetic.type = FeedItem.TYPE_RATE_ME
                        // The timestamp keeps the synthetic rate-me id different each time one is
                        // inserted.
                        synthetic.id = "synthethic-rate-me-" + System.currentTimeMillis()
                        // The synthetic rate-me item is placed before all existing items.
                        paginator.items = listOf(synthetic) + paginator.items
                        // Stores the app version code and the current time under the rate-me
                        // preferences.
                        with(FlipboardManager.getSharedPrefs().edit()) {
                            putInt(HappyUser.PREF_RATE_ME_VERSION, FlipboardApplication.getVersionCode())
                            putLong(HappyUser.PREF_RATE_ME_TIME, System.currentTimeMillis())
                            apply()
                        }
                    }
                }
            }

            // Group's own ad first, then the first item carrying an ad, then the franchise header item
            private fun findAdForGroup(group: Group): Ad? {
                var ad: Ad? = null
                group.adAsset?.ad?.let { ad = it }
                if (ad == null) {
                    group.items.firstOrNull { it.flintAd != null }?.flintAd?.let { ad = it }
                    if (ad == null && group.franchiseMeta != null) {
                        ad = group.franchiseMeta?.item?.flintAd
                    }
                }
                return ad
            }
        }
        flipView.addOnFlipStateChangeListener(flipStateListener)

        // Holds the previously shown page view so that it can be marked inactive when another page
        // is selected.
        val lastPageView = AtomicReference<View?>(flipView.currentView)
        flipView.addOnPageChangeListener(object: FlipView.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                lastPageView.get()?.let {
                    FlipUtil.setPageActive(it, false)
                }

                val newPageView = flipView.currentView
                FlipUtil.setPageActive(newPageView, true)
                lastPageView.set(newPageView)

                // The paginator learns the new page index before the viewed group is updated.
                with(paginator) {
                    page = position
                    updateViewedGroup(position)
                }

                // The header page ends the current session
                if (position == 0 && paginator.headerGroup != null) {
                    deactivate()
                } else if (!suspended) {
                    // Reached only while suspended is false; activate() sets it true, so later
                    // page changes skip this until deactivate() clears it.
                    activate()
                }
                // Every selected page counts as a flip, including moves back to the header page.
                usageTracker.flipCount++
            }
        })

        // Runs on every layout pass but acts only when the pager's size changed, e.g. on rotation
        // from 1080x1920 to 1920x1080.
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val paginator = this.paginator
            val width = pager.width
            val height = pager.height
            if (paginator.viewWidth != width || paginator.viewHeight != height) {
                paginator.viewWidth = width
                paginator.viewHeight = height
                // The empty observable completes at once on the background scheduler, so
                // PaginatorViewSizeUpdateAction runs off the main thread.
                Observable.empty<Any>().subscribeOnBackground().doOnCompleted(PaginatorViewSizeUpdateAction(paginator)).subscribe()
            }
        }
    }

    /**
     * A null anchor falls back to the content-guide button in the current page's header; the guide
     * opens only if some anchor is found and an activity exists.
     */
    internal fun showContentGuide(anchor: View?) {
        var contentGuideAnchor = anchor
        // Cover-stories sections never show a content guide and leave the stored anchor untouched.
        if (!section.isCoverStories) {
            if (contentGuideAnchor == null) {
                val currentView = pager.currentView
                contentGuideAnchor = currentView?.findViewById(R.id.header_content_guide_button)
            }
            val activity = getActivity()
            if (contentGuideAnchor != null && activity != null) {
                // The checks run in order, so a home feed gets the home guide even if later checks
                // would also match; the generic section guide is the fallback.
                if (section.isHomeFeed()) {
                    showHomeFeedContentGuide(activity, section, UsageEvent.MethodEventData.content_guide,
                            "fast_section_switcher")
                } else if (section.isProfile) {
                    showProfileContentGuide(activity, section, "fast_section_switcher")
                } else if (section.isMagazine) {
                    showMagazineContentGuide(activity, section, "fast_section_switcher")
                } else if (section.isTopic) {
                    showTopicContentGuide(activity, section, "fast_section_switcher")
                } else if (section.isService()) {
                    showServiceContentGuide(activity, section, "fast_section_switcher")
                } else {
                    showSectionContentGuide(activity, section, "fast_section_switcher")
                }
            }
            // Stored even when no anchor was found, replacing any earlier one with null.
            this.contentGuideAnchor = contentGuideAnchor
        }
    }

    /**
     * Must run once after construction: it creates the adapter, starts item loading and registers
     * all subscriptions; nothing happens if no activity is available.
     */
    fun setup() {
        val contentGuideClickListener = View.OnClickListener { v -> showContentGuide(v) }

        // Build section view adapter and connect observables
        getActivity()?.let { activity ->
            val adapter = SectionViewAdapter(activity, section, itemDisplayedCounter, this, this, this, contentGuideClickListener, navFrom, showSectionTitle, showNavigation, showOverflow)
            // Kept so that the paginator callback and the scrubber label can reach the adapter.
            this.adapter = adapter

            // before the paginator starts a fetch whose begin-update may bring the invite
            subscriptions.add(
                    section.sectionChangedSubject.asObservable()
                            .observeOn(AndroidSchedulers.mainThread())
                            .bindTo(activity)
                            .subscribe { sectionChanged ->
                                if (sectionChanged is Section.SectionChanged.InviteToContribute) {
                                    handleContributorInvite(activity, section, sectionChanged.invite)
                                }
                            })

            // Loading starts only when the paginator itself can reach an activity, since its
            // subscription is bound to that activity.
            val paginator = this.paginator
            val paginatorActivity = paginator.getActivity()
            if (paginatorActivity != null) {
                // Header and cover groups come first; either one is left out when null.
                paginator.addGroups(listOfNotNull(paginator.headerGroup, paginator.coverGroup))
                paginator.setLoading(true)
                var observable = paginator.section.itemEventBus.observe()
                // Cached items are replayed only when the section isn't fetching already;
                // otherwise only the live event bus is used.
                if (!paginator.section.fetching.get()) {
                    if (paginatorLog.isEnabled) {
                        paginatorLog.debug("Trying to use cached items")
                    }
                    // The cached list is framed by FETCH_STARTED and FETCH_ENDED events, like a
                    // live fetch; it passes EmptySectionRefreshAction and is then handed on
                    // through OneByOne and NewItemEventMapper.
                    val existingItems = Observable.just(Section.SectionItemEvent(Section.SectionItemMessage.FETCH_STARTED, null, false))
                            .concatWith(paginator.section.observeItems()
                                    .doOnNext(EmptySectionRefreshAction<List<FeedItem>>(paginator))
                                    .flatMap(OneByOne<FeedItem>())
                                    .map(NewItemEventMapper))
                            .concatWith(Observable.just(Section.SectionItemEvent(Section.SectionItemMessage.FETCH_ENDED, null, false)))
                    // Live item events are only subscribed to once the cached items have been handled
                    observable = observable.delaySubscription(paginator.handleItemEvents(existingItems).ignoreElements())
                } else if (paginatorLog.isEnabled) {
                    paginatorLog.debug("Not using cached items")
                }
                // Replaces the paginator's subscription; destroy() unsubscribes it and sets it to
                // null.
                paginator.subscription = paginator.handleItemEvents(observable).bindTo(paginatorActivity).subscribe()
            }
            // The adapter is attached only after the header and cover groups are in place.
            flipView.setAdapter(adapter)

            // The head over-flip page only exists when pullToRefreshEnabled was set before
            // setup(); changing it later has no effect.
            if (pullToRefreshEnabled) {
                (LayoutInflater.from(activity).inflate(R.layout.row_pull_to_refresh, flipView, false) as PullToRefreshPage).let { refreshPage ->
                    flipView.setHeadOverFlipView(refreshPage, object : FlipView.OnOverFlipListener {

                        override fun onOverFlip(distance: Float) {
                            // The page label shows whether releasing now would refresh, i.e.
                            // whether the pull distance exceeds the threshold.
                            refreshPage.setWillRefresh(distance > overFlipRefreshThreshold)
                        }

                        override fun onOverFlipRelease(distance: Float) {
                            if (distance > overFlipRefreshThreshold) {
                                Section.refresh(section, true)
                            }
                        }
                    })

                }
            }

            // In on-demand data mode, over-flipping past the end loads more items instead of
            // showing a blank tail page.
            if (NetworkManager.instance.getDataUseMode() == "ondemand") {
                (LayoutInflater.from(activity).inflate(R.layout.row_flip_for_more, flipView, false) as PullToRefreshPage).let { refreshPage ->
                    refreshPage.stateNotOverFlipTextId = R.string.flip_for_more
                    refreshPage.stateOverFlipTextId = R.string.release_to_load
                    flipView.setTailOverFlipView(refreshPage, object : FlipView.OnOverFlipListener {
                        override fun onOverFlip(distance: Float) {
                            refreshPage.setWillRefresh(distance > overFlipRefreshThreshold)
                        }

                        override fun onOverFlipRelease(distance: Float) {
                            if (distance > overFlipRefreshThreshold) {
                                Section.loadMore(section, true)
                                // If the paginator already holds pending items, the view moves
                                // forward one page right away rather than waiting for the load.
                                if (paginator.hasPendingItems()) {
                                    flipView.flipToPage(flipView.currentItem + 1, true)
                                }
                            }
                        }
                    })
                }
            }
            else {
                // Outside on-demand mode the tail is a plain dark page with no over-flip listener,
                // so flipping past the end does nothing.
                val endPage = View(activity);
                endPage.setBackgroundColor(ContextCompat.getColor(activity, android.support.design.R.color.background_material_dark));
                flipView.setTailOverFlipView(endPage, null);
            }

            // The scrubber's page count is set now and again on every adapter data change.
            scrubber?.setNumberOfPages(adapter.getCount());
            adapter.registerDataSetObserver(object : DataSetObserver() {
                override fun onChanged() {
                    scrubber?.setNumberOfPages(adapter.getCount());
                }
            });
            flipView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

            // App foreground and background events are acted on only while suspended is true:
            // returning to the foreground starts a session, going to the background ends it.
            subscriptions.add(AppStateHelper.events
                    .observeOnMainThread()
                    .doOnNext(Action1<AppStateHelper.Message> { message ->
                        if (suspended) {
                            when (message!!) {
                                AppStateHelper.Message.FOREGROUNDED -> startSession()
                                // The next enter event will then report "background" as its
                                // nav_from.
                                AppStateHelper.Message.BACKGROUNDED -> endSession("background")
                                else -> {}
                            }
                        }
                    })
                    .subscribe())

            // With a header group, activation waits until the user flips past page 0.
            if (paginator.headerGroup == null) {
                activate()
            }

            // Pause and resume of the activity are recorded in the tracker so that time spent
            // paused can be subtracted from the session time.
            subscriptions.add(
                    activity.observeActivityLifecycle()
                            .doOnNext(Action1<ActivityEvent> { activityEvent ->
                                if (activityEvent == ActivityEvent.PAUSE) {
                                    usageTracker.pauseStartTime = SystemClock.elapsedRealtime()
                                    usageTracker.paused = true
                                } else if (activityEvent == ActivityEvent.RESUME) {
                                    usageTracker.resume()
                                }
                            })
                            .subscribe())

            // Time spent in items of this section, matched by remote id, is added to the current
            // session's tracker.
            subscriptions.add(
                    SectionViewUsageTracker.itemUsageBus.observe()
                            .filter(Func1<ItemUsage, Boolean> { usage -> usage.section.tocSection.remoteid == section.tocSection.remoteid })
                            .doOnNext(Action1<ItemUsage> { usage -> usageTracker.itemTimeSpent += usage.time })
                            .subscribe())
        }
    }

    /**
     * Ignored while interactions are locked; the view's tag must hold the FeedItem to open.
     */
    override fun onClick(view: View) {
        if (FlipboardManager.isInteractionLocked()) {
            return
        }
        val item = view.tag as FeedItem?
        if (item == null || item.isSectionCover) {
            // Section cover items are not opened from here.
            presenterLog.debug("View had a null tag or item is section cover, can't handle click")
        } else {
            val section = section
            val activity = getActivity()
            if (activity != null) {
                // The paginator's groups and the ad manager's shown pages give the item handler
                // its context within the section.
                handleItemClick(item, section, paginator.groups, paginator.adManager.pagesShown, activity, false,
                        view)
                // A tap is counted only when an activity was there to handle it.
                usageTracker.tapCount++
            }
        }
    }

    /**
     * Returns true, consuming the long press, only when the activity is resumed; otherwise nothing
     * is logged or shown.
     */
    override fun onLongClick(clickedView: View): Boolean {
        if (FlipboardManager.isInteractionLocked()) return false

        var handled = false
        getActivity()?.let { activity ->
            if (activity.resumed) {
                UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.type, UsageEvent.EventAction.long_click)
                        .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                        .submit()

                handled = true
                // The clicked view must be a SectionViewHolder; its item feeds the overflow menu.
                val item = (clickedView as SectionViewHolder).item
                clickedView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                ItemActionOverflowMenu(activity, section, item, "layout_overflow").showOverflowMenu("layout")
            }
        }
        return handled
    }

    /**
     * Marks the presenter active, flags the paginator as entered and starts a session; on a first
     * run, a cover-stories visit also clears the first-visit preference.
     */
    fun activate() {
        this.suspended = true
        if (section.isCoverStories && FlipboardApplication.getInstance().isFirstRun()) {
            FlipboardManager.getSharedPrefs().edit().putBoolean(FlipboardManager.PREF_FIRST_COVER_STORIES_VISIT, false).apply()
        }
        paginator.entered = true
        startSession()
    }

    /**
     * Records the session start time and sends one enter event with the current navFrom.
     */
    fun startSession() {
        if (sessionStarted.compareAndSet(false, true)) {
            val tracker = usageTracker
            tracker.startTime = SystemClock.elapsedRealtime()
            val event = UsageHelper.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, section)
            event.set(UsageEvent.CommonEventData.nav_from, navFrom)
            event.submit()
        }
    }

    /**
     * Ends the current session and sets navFrom back to originalNavFrom for the next one.
     */
    fun deactivate() {
        paginator.entered = false
        this.suspended = false
        endSession(originalNavFrom)
    }

    /**
     * Sends the viewed event for the session, then resets the tracker and sets navFrom for the
     * next session.
     */
    fun endSession(nextSessionNavFrom: String) {
        if (sessionStarted.compareAndSet(true, false)) {
            val tracker = usageTracker
            // A session ending while paused first closes the pause with resume(), so the paused
            // time is included in pausedDuration.
            if (tracker.paused) {
                tracker.resume()
            }
            val event = UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section)
            event.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
            event.set(UsageEvent.CommonEventData.partner_id, section.meta.partnerId)
            event.set(UsageEvent.CommonEventData.item_density_override, section.itemDensityOverride)
            event.set(UsageEvent.CommonEventData.ad_type, section.adType)
            event.set(UsageEvent.CommonEventData.referring_section_id, section.referringSectionId)
            event.set(UsageEvent.CommonEventData.nav_from, navFrom)
            event.set(UsageEvent.CommonEventData.type, section.tocSection.feedType)
            event.set(UsageEvent.CommonEventData.layout_time_spent, tracker.getLayoutTimeSpent())
            event.set(UsageEvent.CommonEventData.tap_count, tracker.tapCount)
            // Reads and resets the shared counter, so each viewed event reports only items
            // displayed since the previous one.
            event.set(UsageEvent.CommonEventData.number_items, itemDisplayedCounter.getAndSet(0))
            // The first page counts as a flip, so two page changes report 3.
            event.set(UsageEvent.CommonEventData.flip_count, tracker.flipCount + 1)
            // Example: 60000 ms in the layout plus 30000 ms in items minus 10000 ms paused gives
            // 80000 ms, which is reported.
            val timeSpent = tracker.getLayoutTimeSpent() + tracker.itemTimeSpent - tracker.pausedDuration
            // Negative values or more than 12 hours are not reported
            if (timeSpent <= 43200000L && timeSpent >= 0L) {
                event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
            } else {
                Log.main.warn("time_spent in section is too high/low to be accurate")
                FlipboardUsageManager.logUnwanted(UsageEvent.EventAction.unwanted, "invalid_time_spent_in_section")
            }
            // Paywall status and access level are added only for paywall services.
            if (Account.isPaywallService(section.service)) {
                val user = FlipboardManager.instance.user
                val service = section.service
                event.set(UsageEvent.CommonEventData.partner_paywall_status, user.getPaywallStatus(service))
                event.set(UsageEvent.CommonEventData.partner_paywall_access_level, user.getPaywallAccessLevel(service))
            }
            event.submit()
            // A new tracker resets the tap, flip and time counters for the next session.
            usageTracker = SectionViewUsageTracker()
            this.navFrom = nextSessionNavFrom
        }
    }

    fun onPageboxClick(view: View) {
        println("Clicked " + view)
    }

    /**
     * Returns true for every menu id handled here, even when no activity was available; other ids
     * return false.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_invite_people -> {
                getActivity()?.let { activity -> ContentDrawerTabletActivity.open(activity, null) }
                return true
            }
            R.id.menu_item_compose_fast_share -> {
                    UsageHelper.createEvent("flip_compose").submit()
                    getActivity()?.let {
                        ActivityUtil.openCompose(it, section.meta.profileSectionLink, section.tocSection.remoteid)
                    }
                    return true
            }
            R.id.menu_item_scroll_to_top -> {
                // Jumps to the first page with animation.
                pager.flipToPage(0, true)
                return true
            }
            R.id.menu_item_email_section -> {
                val activity = getActivity() as FlipboardActivity

                // The section link is shortened first; the share mail is built only once the
                // shortened URL arrives.
                FlapClient.shortenSection(activity, section.tocSection.remoteid, section.title, section.tocSection.imageUrl, false).doOnNext(Action1<Pair<*, *>> { urlInfo ->
                    val link = FeedSectionLink(section, section.tocSection.feedType)
                    // The second value of the returned pair is used as the link's source URL.
                    link.sourceURL = urlInfo.second as String
                    SocialHelper.shareByEmail(activity, activity.shareSource, section, FeedItem(link), "layout")
                }).subscribe(ObserverAdapter())

                return true
            }
            R.id.menu_item_make_section_private -> {
                getActivity()?.let { activity -> showMagazineSettings(activity, section, UsageEvent.MethodEventData.overflow_menu, "layout") }

                return true
            }
            R.id.menu_item_unsubscribe -> {
                getActivity()?.let { activity -> SocialHelper.unfollow(section, activity) }

                return true
            }
            R.id.menu_item_subscribe -> {
                getActivity()?.let { activity -> joinGroupMagazine(activity, section) }

                return true
            }
            R.id.menu_item_email_magazine -> {
                getActivity()?.let { activity ->
                    FlapClient.shortenSection(activity, section.tocSection.remoteid, section.title, section.tocSection.imageUrl, false)
                            .doOnNext(SectionViewPresenterOnMenuItemClickInlinedLetLambda1(activity, this))
                            .bindTo(activity)
                            .subscribe(ObserverAdapter())
                }

                return true
            }
            R.id.menu_item_refresh -> {
                getActivity()?.let { activity -> SyncJob(activity, listOf(section)).start() }

                return true
            }
            // Opens tablet search only on tablets, yet the menu item counts as handled either way.
            R.id.menu_item_start_search_tablet -> {
                if (FlipboardApplication.getInstance().isTablet2()) {
                    val intent = Intent(getActivity(), SearchTabletActivity::class.java)
                    getActivity()?.startActivity(intent)
                }
                return true
            }
            else -> return false
        }
    }

    /**
     * Releases the ad manager, the paginator subscription, the listeners and the setup()
     * subscriptions, then ends the session if the presenter is still active.
     */
    fun destroy() {
        val paginator = this.paginator
        if (paginatorLog.isEnabled) {
            paginatorLog.debug("Destroying paginator " + paginator)
        }
        paginator.adManager.destroy()
        // Cleared to null as well, so nothing later sees the old subscription.
        paginator.subscription?.unsubscribe()
        paginator.subscription = null
        flipView.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        flipView.removeOnFlipStateChangeListener(flipStateListener)
        // Clearing the list after unsubscribing stops a second destroy() from unsubscribing them
        // again.
        for (s in subscriptions) {
            s.unsubscribe()
        }
        subscriptions.clear()
        // Sends the final viewed event only if activate() ran without a matching deactivate().
        if (suspended) {
            deactivate()
        }
    }
}
