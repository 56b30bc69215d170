/*
 * Builds the profile screen: a header, a metric bar and a ViewFlipper that holds four pages
 * (account activity cover, likes cover, magazine grid and table of contents). The constructor
 * inflates the layout, wires the listeners and fills the flipper, then forces the initial TOC
 * page. Metric taps go through setContentPage, which keeps contentPage, the flipper's displayed
 * child, the selected metric and the FAB's visibility in step. When attached, the page subscribes
 * to user, cache and section events that refresh counts, boards and covers. The board list is
 * fetched on the IO thread and applied on the main thread by refreshBoards.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper
import butterknife.bindString
import butterknife.bindView
import flipboard.activities.UpdateAccountActivity
import flipboard.app.R
import flipboard.gui.MetricBar
import flipboard.gui.ProfileCoverView
import flipboard.gui.board.ProfileContentPage.*
import flipboard.gui.personal.TocPresenter
import flipboard.gui.section.component.MagazineGridPresenter
import flipboard.io.UserDataCache
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.ColorFilterUtil
import flipboard.toolbox.Observer
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityUtil
import flipboard.util.OnboardingTracker
import flipboard.util.bindToView

class ProfilePage(context: Context) : CoordinatorLayout(context) {

    /**
     * setContentPage compares against this value, so it must always name the page the flipper is
     * showing.
     */
    internal var contentPage: ProfileContentPage = ProfileContentPage.TOC

    /*
     * Views
     */

    internal val appBarLayout: AppBarLayout by bindView(R.id.profile_app_bar)

    internal val profileHeaderView: ProfileHeaderView by bindView(R.id.profile_header)

    internal val metricBar: MetricBar by bindView(R.id.profile_metric_bar)

    internal val viewFlipper: ViewFlipper by bindView(R.id.profile_view_flipper)

    private val createMagazineFab: FloatingActionButton by bindView(R.id.create_magazine_fab)


    /*
     * State
     */

    internal val preferences: SharedPreferences = FlipboardManager.sharedPrefs

    /**
     * Assigned in init before bindSectionCover and onAttachedToWindow read it. It is either the
     * user's existing likes section or a new pending one.
     */
    internal lateinit var tocSection: Section
    /**
     * Stays null when the user has no "flipboard" service account, so every use is null-guarded.
     */
    internal var accountSection: Section? = null


    private val accountCoverView: ProfileCoverView
    private val tocCoverView: ProfileCoverView

    /**
     * Must be assigned before refreshBoards(null) runs in init, because the fetch callback writes
     * into it.
     */
    internal val magazineGridPresenter: MagazineGridPresenter

    internal val followersCountFormat: String by bindString(R.string.followers_count_format)

    init {
        LayoutInflater.from(context).inflate(R.layout.profile_page, this)
        // Starts with the app bar collapsed while onboarding is in STATE_ONE.
        if (OnboardingTracker.state == OnboardingTracker.STATE_ONE) {
            appBarLayout.setExpanded(false)
        }

        profileHeaderView.setOnProfileClickListener {
            context.startActivity(Intent(context, UpdateAccountActivity::class.java))
        }
        profileHeaderView.setOnFollowersClickListener(ProfileFollowersClickAction(context))
        profileHeaderView.bindProfile(context)


        metricBar.setMetrics(listOf(
                Metric(Metric.TYPE_ARTICLES),
                Metric(Metric.TYPE_FAVORITE),
                Metric(Metric.TYPE_MAGAZINE_COUNT),
                Metric(Metric.TYPE_FOLLOWING)), { false })
        // Following count is the number of sections minus one. The SECTIONS_CHANGED handler in
        // onAttachedToWindow uses the same formula.
        metricBar.setMetricValue(Metric.TYPE_FOLLOWING, FlipboardManager.sections.size - 1)

        val magazinesRecyclerView = RecyclerView(context)

        // The count callback sets the magazine metric to contributor magazines plus
        // user.allMagazines. refreshBoards writes the same metric with its own sum, so whichever
        // runs last is what shows.
        magazineGridPresenter = MagazineGridPresenter(magazinesRecyclerView, true, true, {
            numContributorMagazines: Int ->
            metricBar.setMetricValue(Metric.TYPE_MAGAZINE_COUNT, numContributorMagazines + FlipboardManager.user.allMagazines.size)
        })

        magazineGridPresenter.onMagazineSelected = ProfileMagazineSelectedListener()
        // First board load. It is a no-op for users without a Flipboard account.
        refreshBoards(null)

        val color = ContextCompat.getColor(context, R.color.brand_accent)
        // SRC_IN keeps the icon's shape but paints it entirely in the brand accent colour.
        createMagazineFab.drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        createMagazineFab.setOnClickListener(CreateMagazineFabClickListener(context))

        // The callback collapses the app bar with animation whenever the TOC presenter asks for
        // it.
        val tocPresenter = TocPresenter(context, ProfileTocActivityProvider(context), {
            appBarLayout.setExpanded(false, true)
        })

        tocCoverView = ProfileCoverView(context)
        var coverDrawable = ContextCompat.getDrawable(context, R.drawable.likes).apply {
            colorFilter = ColorFilterUtil.getColorFilterForResource(context, R.color.brand_accent)
        }
        tocCoverView.showZeroState(coverDrawable, context.resources.getString(R.string.last_liked_article), context.resources.getString(R.string.items_i_like_appear_here))
        val likesId = Section.likesId
        // If the user has no likes section yet, one is created locally and registered as pending,
        // so the cover and clicks have a section to work with.
        tocSection = FlipboardManager.user.findSection(likesId) ?: Section(likesId, null, context.getString(R.string.like_board_title), null, null, false).apply {
            FlipboardManager.user.addPendingSection(this)
        }
        // Opens the likes list only once the section's toc item exists and refers to an item.
        // Before that, taps do nothing.
        tocCoverView.setOnClickListener {
            tocSection.tocItem?.let { tocItem ->
                if (tocItem.refersTo != null) {
                    ActivityUtil.openLikes(context, FlipboardManager.user.uid, "profile")
                }
            }
        }

        // With no item yet, bindSectionCover only activates the section and leaves the zero state
        // showing. The FETCH_ENDED subscription set up on attach binds the cover later.
        bindSectionCover(tocSection, tocCoverView, tocSection.tocItem?.refersTo)

        accountCoverView = ProfileCoverView(context)
        coverDrawable = ContextCompat.getDrawable(context, R.drawable.history).apply {
            colorFilter = ColorFilterUtil.getColorFilterForResource(context, R.color.brand_accent)
        }
        accountCoverView.showZeroState(coverDrawable, context.resources.getString(R.string.last_account_activity), null)

        FlipboardManager.user.getAccountForService("flipboard")?.let {
            accountSection = Section(it).apply {
                accountCoverView.setOnClickListener {
                    // Reads accountSection when the click happens, so the check sees the section's
                    // current toc item.
                    if (accountSection?.tocItem != null) {
                        ActivityUtil.openSection(context, accountSection, "profile")
                    }
                }
            }
            // The account cover uses the toc item itself, unlike the likes cover, which uses the
            // item it refers to.
            bindSectionCover(accountSection, accountCoverView, accountSection?.tocItem)
        }

        // The add order fixes the child indexes. setContentPage selects a child by pageType.index,
        // so this order must match each page type's index.
        viewFlipper.addView(accountCoverView) // ARTICLES
        viewFlipper.addView(tocCoverView) // LIKES
        viewFlipper.addView(magazinesRecyclerView) // MAGAZINES
        viewFlipper.addView(tocPresenter.contentView) // TOC

        // Forced because contentPage already equals TOC. Without force nothing would set the
        // flipper, metric selection or FAB. Because the page does not change, no usage event is
        // sent.
        setContentPage(TOC, true)

        // Taps are ignored entirely for users without a Flipboard account. Favorites also require
        // a non-null uid. Tapping magazines or following while that page is already showing
        // returns false, so the list scrolls to the top instead.
        metricBar.setOnMetricClickListener { metricType ->
            FlipboardManager.user.apply {
                if (!hasNoFlipboardAccount()) {
                    if (metricType == Metric.TYPE_MAGAZINE_COUNT) {
                        if (!setContentPage(MAGAZINES, false)) {
                            // we are already on the MAGAZINES page, so make sure that we are visible
                            magazineGridPresenter.recyclerView.scrollToPosition(0)
                        }
                    } else if (metricType == Metric.TYPE_FOLLOWING) {
                        if (!setContentPage(TOC, false)) {
                            // we are already on the TOC page, so make sure that we are visible
                            tocPresenter.scrollToTop()
                        }
                    } else if (metricType == Metric.TYPE_ARTICLES) {
                        setContentPage(ARTICLES, false)
                    } else if (metricType == Metric.TYPE_FAVORITE && uid != null) {
                        setContentPage(LIKES, false)
                    }
                }
            }
        }

        // Builds an id from the user's uid and requests its commentary. The results go to
        // ProfileMetricsCommentaryObserver, which holds this page.
        val xid = "flipboard-_posts_:m:${FlipboardManager.user.uid}-0"
        FlipboardManager.fetchCommentary(listOf(xid), ProfileMetricsCommentaryObserver(this))
    }

    /**
     * Passes true to setStates exactly when there is no item, so a null item puts the cover back
     * in its zero state.
     */
    internal fun bindCover(coverView: ProfileCoverView, item: FeedItem?) {
        coverView.setCover(item)
        coverView.setStates(item == null)
    }

    /**
     * Activating the section instead of binding lets the later FETCH_ENDED event supply the cover.
     */
    private fun bindSectionCover(section: Section?, coverView: ProfileCoverView, item: FeedItem?) {
        if (item == null) {
            section?.let { it.setActive(true) }
        } else {
            bindCover(coverView, item)
        }
    }

    /**
     * remoteId, when given (for example from a newly added magazine or board), scrolls the grid to
     * that entry after the items are set. Pass null to keep the current position.
     */
    internal fun refreshBoards(remoteId: String?) {
        FlipboardManager.user.apply {
            if (!hasNoFlipboardAccount()) {
                FlapClient.getAllBoards()
                        .subscribeOnIo()
                        .observeOnMainThread()
                        .doOnNext { response ->
                            val ownedMagazines = FlipboardManager.user.magazines
                            val contributorMagazines = FlipboardManager.user.contributorMagazines
                            // Boards missing either id are dropped before both the grid and the
                            // count see them.
                            val boards = response.results.filter {
                                !it.boardId.isNullOrEmpty() && !it.remoteid.isNullOrEmpty()
                            }
                            magazineGridPresenter.setItems(ownedMagazines, contributorMagazines, boards)
                            remoteId?.apply {
                                magazineGridPresenter.scrollToRemoteId(remoteId)
                            }
                            // Example: 3 owned, 2 contributor, and 4 boards of which one has an
                            // empty remoteid gives 3 + 2 + 3 = 8.
                            metricBar.setMetricValue(Metric.TYPE_MAGAZINE_COUNT, ownedMagazines.size + contributorMagazines.size + boards.size)
                        }
                        .subscribe(ObserverAdapter<BoardsResponse>())
            }
        }
    }

    /**
     * On each FETCH_ENDED from the section, the cover is rebound to mapper(section.tocItem). The
     * likes cover maps to refersTo, while the account cover uses the item unchanged. The
     * subscription's lifetime is tied to tocCoverView through bindToView.
     */
    private fun bindSectionCoverWithMapper(section: Section, coverView: ProfileCoverView, mapper: ((FeedItem?) -> FeedItem?)) {
        section.itemEvents.events().bindToView(tocCoverView).observeOnMainThread().subscribe { event ->
            if (event.message == Section.SectionItemMessage.FETCH_ENDED) {
                bindCover(coverView, mapper(section.tocItem))
            }
        }
    }

    /**
     * Uses navFrom if a caller set it, otherwise "swipe_right". It is then cleared so the next
     * entry falls back to the default again.
     */
    fun recordEnterEvent() {
        val eventBuilder = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.profile)
        eventBuilder.set(UsageEvent.CommonEventData.nav_from, navFrom ?: "swipe_right")
        navFrom = null
        eventBuilder.submit()
    }

    var navFrom: String? = null
    internal var isVisible = false

    /**
     * Reacts only to Flipboard account creation or update. The header rebind is posted to the
     * view's queue rather than run inside the callback.
     */
    internal inner class SectionsAndAccountObserver : Observer<FlipboardManager, FlipboardManager.SectionsAndAccountMessage, Any?> {
        internal val profilePage: ProfilePage
            get() = this@ProfilePage

        override fun onEvent(o: FlipboardManager, arg: FlipboardManager.SectionsAndAccountMessage, arg2: Any?) {
            if (arg == FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED
                    || arg == FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_CREATED) {
                post(ProfileHeaderRebindRunnable(this))
            }
        }
    }

    private val sectionsAndAccountObserver = SectionsAndAccountObserver()

    /**
     * Returns true when it acted (page changed or forced) and false when the page was already
     * showing. Callers use false to scroll to the top. The usage event fires only on a real
     * change, so a forced refresh of the same page is not logged.
     */
    internal fun setContentPage(pageType: ProfileContentPage, force: Boolean): Boolean {
        if (force || contentPage != pageType) {
            if (contentPage != pageType) {
                UsageEvent.create(pageType.usageType, UsageEvent.EventCategory.profile).submit()
            }
            contentPage = pageType

            // The create-magazine button appears only on the magazines page.
            createMagazineFab.visibility = if (pageType === MAGAZINES) View.VISIBLE else View.GONE

            when (pageType) {
                ARTICLES -> {
                    appBarLayout.setExpanded(false, true)
                    // Entering ARTICLES activates the account section and rebinds its cover from
                    // whatever toc item it holds now. With no account, the cover is reset to its
                    // zero state.
                    accountSection?.let { it.setActive(true) }
                    bindCover(accountCoverView, accountSection?.tocItem)
                }
                TOC -> {
                }
                MAGAZINES -> {
                }
                LIKES -> {
                    appBarLayout.setExpanded(false, true)
                    // Entering LIKES does the same for the likes section, binding the item its toc
                    // item refers to.
                    tocSection.setActive(true)
                    bindCover(tocCoverView, tocSection.tocItem?.refersTo)
                }
            }
            metricBar.setSelectedMetric(pageType.metricType)
            viewFlipper.displayedChild = pageType.index
            return true
        }
        return false
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Added here and removed in onDetachedFromWindow, so only an attached page receives
        // account events.
        FlipboardManager.addSectionsObserver(sectionsAndAccountObserver)

        // The bindToView subscriptions end with this view. On METRICS_CHANGED, the like and flip
        // counts are read from preferences and default to 0 when unset.
        FlipboardManager.user.eventBus
                .eventsOfType(User.Message.MAGAZINES_CHANGED, User.Message.SECTIONS_CHANGED, User.Message.METRICS_CHANGED)
                .bindToView(this)
                .observeOnMainThread()
                .doOnNext { event: User.UserEvent ->
                    if (event.message == User.Message.MAGAZINES_CHANGED) {
                        refreshBoards(null)
                    } else if (event.message == User.Message.SECTIONS_CHANGED) {
                        metricBar.setMetricValue(Metric.TYPE_FOLLOWING, FlipboardManager.sections.size - 1)
                    } else if (event.message === User.Message.METRICS_CHANGED) {
                        metricBar.setMetricValue(Metric.TYPE_FAVORITE, preferences.getInt("local_like_count", 0))
                        metricBar.setMetricValue(Metric.TYPE_ARTICLES, preferences.getInt("local_flip_count", 0))
                    }
                }.subscribe()
        // Newly added magazines and boards both trigger a reload that scrolls the grid to the
        // added item.
        UserDataCache.eventBus.observe()
                .bindToView(this)
                .observeOnMainThread()
                .doOnNext { userEvent ->
                    if (userEvent is UserDataCache.UserDataCacheEvent.MagazineAddedEvent) {
                        refreshBoards(userEvent.remoteId)
                    } else if (userEvent is UserDataCache.UserDataCacheEvent.BoardAddedEvent) {
                        refreshBoards(userEvent.remoteId)
                    }
                }.subscribe()
        // Covers are rebound whenever their section finishes fetching
        bindSectionCoverWithMapper(tocSection, tocCoverView, { it?.refersTo })
        // The mapper is the identity here, since the account cover shows the toc item itself.
        accountSection?.let { bindSectionCoverWithMapper(it, accountCoverView, { it }) }
    }

    public override fun onDetachedFromWindow() {
        // The observer is removed before super so no account event is handled once detachment
        // begins.
        FlipboardManager.removeSectionsObserver(sectionsAndAccountObserver)
        super.onDetachedFromWindow()
    }

    /**
     * Magazine tiles open the magazine. Board tiles open a board section by its remote id, title
     * and service. Any other item type is ignored.
     */
    private inner class ProfileMagazineSelectedListener : MagazineGridPresenter.OnMagazineSelectedListener {
        override fun onMagazineSelected(magazineGridItem: MagazineGridPresenter.MagazineGridItem) {
            if (magazineGridItem is MagazineGridPresenter.MagazineTileItem) {
                ActivityUtil.openMagazine(context, magazineGridItem.magazine, "profile")
            } else if (magazineGridItem is MagazineGridPresenter.BoardTileItem) {
                magazineGridItem.boardInfo.let {
                    ActivityUtil.openSectionById(context,
                            it.remoteid,
                            Section.TYPE_BOARD,
                            it.title,
                            it.service,
                            null,
                            "profile")
                }
            }
        }
    }
}
