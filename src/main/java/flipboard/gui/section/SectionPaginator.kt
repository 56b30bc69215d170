package flipboard.gui.section

import android.graphics.Point

import flipboard.activities.FlipboardActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.json.JsonSerializationWrapper
import flipboard.model.Ad
import flipboard.model.CompanionAds
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.ItemUtil
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.Observer
import flipboard.util.FlipboardUtil
import flipboard.util.reportError

import kotlin.reflect.KProperty

import rx.Observable
import rx.Subscription

/**
 * Paginates the items of a [Section] into [Group]s and places the loading group,
 * the cover group and ads between them.
 */
class SectionPaginator(
        val section: Section,
        private val notifyChanged: (groups: List<Group>) -> Unit,
        private val sectionCoverEnabled: Boolean,
        val getActivity: () -> FlipboardActivity?) {

    /**
     * The current page that the user is on.
     */
    var page = 0

    var subscription: Subscription? = null

    var viewWidth = 0
    var viewHeight = 0

    var entered by AdBoolean(false)
    private var adsNeedInit by AdBoolean(true)

    var items = listOf<FeedItem>()

    var groups = listOf<Group>()
        @Synchronized set(value) {
            field = value

            // The posted block reads groups when it runs, so the listener gets the newest list,
            // which may be later than this value.
            FlipboardManager.runOnMainThreadFunction {
                notifyChanged(groups)
            }
        }

    var headerGroup: Group? = null

    /** A native ad that's loaded and ready to go. Needs to be placed.  */
    private var pendingAd: Ad? = null

    /** Added as the last group on `groups` while more items are being fetched.  */
    private val loadingGroup = Grouper.loadingGroup()

    val coverGroup = Grouper.noContentGroup()

    val adManager: FLAdManager = FLAdManager.create(section.tocSection.remoteid, object : FLAdManager.PageDimensionRetriever {
        override fun getPageSize(): Point = Point(viewWidth, viewHeight)
    }).also {
        // Every ad manager event goes to handleAdCallback, which acts only on AD_RECEIVED.
        it.addObserver(object : Observer<FLAdManager, FLAdManager.Message, Ad> {
            override fun onEvent(o: FLAdManager, action: FLAdManager.Message, action2: Ad) {
                handleAdCallback(action, action2)
            }
        })
    }

    /**
     * Only writing true calls initAds. The initial value and writes of false never do, so initAds
     * clearing adsNeedInit cannot recurse.
     */
    inner class AdBoolean(private var value: Boolean) {

        operator fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
            return value
        }

        operator fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
            this.value = value

            if (value) {
                initAds()
            }
        }
    }

    /**
     * Adds a loading group, if it doesn't exist already.
     * @return Whether we added the group.
     */
    @Synchronized
    fun addLoadingGroup(): Boolean {
        // The loading group is kept at most once.
        if (!groups.contains(loadingGroup)) {
            groups += loadingGroup
            return true
        }
        return false
    }

    /**
     * Adds the given groups after the existing ones, skipping those already present.
     */
    @Synchronized
    fun addGroups(newGroups: List<Group>) {
        // New groups are checked only against the current groups, so duplicates within newGroups
        // itself are all added.
        groups += newGroups.filter { it !in groups }
    }

    /**
     * Shows or removes the loading group at the end.
     */
    @Synchronized
    fun setLoading(loading: Boolean) {
        if (loading) {
            addLoadingGroup()
        } else if (groups.contains(loadingGroup)) {
            groups -= loadingGroup
        }
    }

    /**
     * @return whether some items have been received but not paginated into groups yet
     */
    fun hasPendingItems(): Boolean = items.isNotEmpty()

    /**
     * Asks the section for more items when the user gets near the last groups.
     */
    fun prefetchItems() {
        fetchMoreIfNeeded(page)
    }

    /**
     * Pages the waiting items (the section may have been entered since the page was selected) and places an ad that is
     * waiting for a spot, now that the user has moved on.
     */
    @Synchronized
    fun updatePendingGroups() {
        // Pagination runs first so that ad placement has groups to count and index into.
        updateViewedGroup(page)
        insertPendingAd()
        placeFullPageAd()
    }

    /**
     * The user landed on the group at [position]: paginate the waiting items if there are too few groups ahead.
     */
    @Synchronized
    fun updateViewedGroup(position: Int) {
        page = position
        // groups.size - 1 - position is the number of groups after this one. For example, 10
        // groups at position 7 leaves 2.
        if (groups.size - 1 - position <= lookAheadCount) {
            // a finished section gets no more items: every one left gets a page
            paginate(if (section.isExhausted) 1 else if (FlipboardApplication.instance.isTablet2) 5 else 3)
        }
    }

    fun handleItemEvents(events: Observable<Section.SectionItemEvent>): Observable<Section.SectionItemEvent> {
        // This flag is kept per subscription. Until FETCH_STARTED is seen, NEW_ITEM events are
        // ignored and FETCH_ENDED takes the section's whole list instead.
        var sawFetchStarted = false

        return events.doOnNext { event ->
            if (paginatorLog.isEnabled) paginatorLog.debug("Got event of type " + event.message + " for " + section.getDisplayTitle())

            when (event.message) {
                Section.SectionItemMessage.FETCH_TRIGGERED -> {
                    if (paginatorLog.isEnabled) paginatorLog.debug("Got fetch triggered")
                    addLoadingGroup()
                }

                Section.SectionItemMessage.FETCH_STARTED -> {
                    if (paginatorLog.isEnabled) paginatorLog.debug("Seen a fetch started")
                    sawFetchStarted = true

                    if (!event.append) {
                        // If it's NOT an append fetch, we clear out everything that came before!
                        synchronized(this) {
                            items = listOf()
                            // Only the header, if there is one, and the loading group are kept.
                            groups = listOfNotNull(headerGroup, loadingGroup)
                        }
                        // Setting this to true calls initAds at once, so ads restart right away
                        // when the section is already entered.
                        adsNeedInit = true
                    } else {
                        addLoadingGroup()
                    }

                }

                Section.SectionItemMessage.NEW_ITEM -> {
                    if (sawFetchStarted && !FlipboardManager.user.isItemHidden(event.item) && event.item != null) {
                        addItem(event.item)
                    }
                }

                Section.SectionItemMessage.FETCH_ENDED -> {

                    updateItemsInManager(section.items)

                    if (!sawFetchStarted) {
                        items = section.items
                        if (paginatorLog.isEnabled) paginatorLog.debug("Paginating at the end, because we missed the fetch_started")
                        paginate(if (FlipboardApplication.instance.isTablet2) 5 else 3)
                    }

                    if (section.isExhausted) {
                        paginate(1)
                        // items still waiting for the page size keep the loading page until they are paginated
                        synchronized(this) {
                            if (groups.contains(loadingGroup) && !hasPendingItems()) {
                                groups -= loadingGroup
                            }
                        }


                    } else {

                        fetchMoreIfNeeded(page)
                    }
                    getActivity()?.let { activity ->
                        section.items.firstOrNull()?.let {
                            if (it.preselected) {
                                handleItemClick(it, section, groups, adManager.pagesShown, activity, true, null)
                                // A lone preselected item in an exhausted section is opened and
                                // the section activity is finished.
                                if (section.items.size == 1 && section.isExhausted) {
                                    AndroidUtil.runOnMainThread(SectionActivityFinishRunnable(activity))
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Adds one [FeedItem] to the items that still have to be paginated.
     */
    @Synchronized
    private fun addItem(item: FeedItem) {
        // Section covers are left out when the cover group is enabled.
        if (ItemUtil.isValidItem(item) && (!sectionCoverEnabled || !item.isSectionCover)) {
            items = items + item
            insertPendingAd()
            paginate(if (FlipboardApplication.instance.isTablet2) 5 else 3)
            placeFullPageAd()
        }
    }

    /**
     * Runs until all items are paginated to \a numItemsMin while also ensuring at least one regular group (not ad / carousel)
     */
    @Synchronized
    private fun paginate(numItemsMin: Int) {
        // Until the section is entered, only one regular group is built. After that, groups keep
        // being cut while at least numItemsMin items wait, so paginate(1) uses every item and a
        // smaller tail waits for more items.
        fun done() = items.isEmpty() || hasRegularGroups() && (items.size < numItemsMin || !entered)
        // With no view size yet, nothing is paginated and the items stay queued.
        while (!done() && viewWidth > 0 && viewHeight > 0) {
            val item = items.first()
            if (item.isGroup) {
                // the items leave before the groups change: a new group notifies the flip view, whose page change pages on
                items = items.drop(1)
                if (item.isStoryBoard) {
                    val group = Group(section, Grouper.defaultTemplate, item, Group.Type.REGULAR)
                    // The minus drops the loading group as soon as a real group is added.
                    groups = groups + group - loadingGroup
                } else {
                    groups = groups + Grouper.createGroups(section, item, groups, groups.size, viewHeight) - loadingGroup
                }
            } else {
                // The first regular group of a profile or topic section shares the page with a
                // header, so it gets the view height less that header's dimension.
                val isFirstRegularGroup = groups.all { it == loadingGroup || it == coverGroup }
                val topicHackHeightOffset = isFirstRegularGroup and section.isFlipboardProfile
                val topicHeightOffset = isFirstRegularGroup and section.isTopic

                val heightOffset = if (topicHackHeightOffset)
                    viewHeight - FlipboardApplication.instance.resources.getDimensionPixelSize(R.dimen.newsmag_grid_header_image_height)
                else if (topicHeightOffset)
                    viewHeight - FlipboardApplication.instance.resources.getDimensionPixelSize(R.dimen.section_grid_header)
                else
                    viewHeight

                val (newGroup, itemsRemoved) = Grouper.getGroup(section, items, groups, mutableListOf(), groups.size, heightOffset, false)

                items = items - itemsRemoved
                if (newGroup != null) {
                    groups = groups + newGroup - loadingGroup
                }
            }
        }
        // Check if exhausted and if so, add a section cover.

        if (section.isExhausted) {
            // all is true on an empty list, so an exhausted section with no items also ends on the
            // cover group.
            if (section.items.all { it.isSectionCover } && groups.lastOrNull() != coverGroup) {
                // Re-add, so that the cover group always appears at the end.
                groups = groups - coverGroup + coverGroup
            }
        }
    }

    private fun hasRegularGroups(): Boolean {
        return groups.any { it.type == Group.Type.REGULAR }
    }

    private fun fetchMoreIfNeeded(i: Int) {
        // Counts the current group and those after it. For example, 12 groups on page 8 gives 4,
        // so more items are loaded. The loading group is added only if the section is actually
        // updating.
        if (groups.size - i < 5 && section.hasItems() && !section.isExhausted) {
            if (paginatorLog.isEnabled) paginatorLog.debug("Fetching more")
            Section.loadMore(section, false)

            if (section.updating.get()) {
                addLoadingGroup()
            }
        }
    }

    @Synchronized
    fun handleAdCallback(message: FLAdManager.Message, ad: Ad) {
        if (paginatorLog.isEnabled) paginatorLog.debug("Got $message with $ad")

        if (message == FLAdManager.Message.AD_RECEIVED) {
            // The callback only posts here. The ad is handled on the main thread, under the same
            // lock as the other group edits.
            FlipboardManager.runOnMainThreadFunction {
                synchronized(this) {
                    if (!ad.isNative) {
                        if (paginatorLog.isEnabled) paginatorLog.debug("It's full page!")
                        FLAdManager.log.info("full page ad received with offset %s", ad.min_pages_before_shown)
                        placeFullPageAd()
                    } else {
                        if (paginatorLog.isEnabled) paginatorLog.debug("It's native!")
                        // Ads whose item the user has hidden are dropped.
                        if (!FlipboardManager.user.isItemHidden(ad.item)) {
                            // A second native ad overwrites the one still pending, and the old one
                            // is only reported.
                            if (pendingAd != null) {
                                IllegalStateException("Trying to place a new ad when we still had an ad to place")
                                        .reportError(FlipboardUtil.ErrorSeverity.WARNING,
                                                "Existing ad is:\n ${JsonSerializationWrapper.toJson(pendingAd)}\n\n"
                                                        + "New ad is:\n${JsonSerializationWrapper.toJson(ad)}\n\n"
                                                        + "Same: ${pendingAd === ad}")
                            }
                            pendingAd = ad
                            insertPendingAd()
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    private fun insertPendingAd() {
        pendingAd?.let { ad ->
            var itemsSeen = 0
            var i = 1 + page
            itemsSeen += adManager.itemsShownSinceLastAd
            // Counts items in the groups after the current page, starting from those shown since
            // the last ad. For example, on page 2 with 3 items since the last ad and a minimum of
            // 8, groups 3 and 4 holding 2 and 4 items reach 9 at i = 5, so the ad goes at index 5.
            while ((itemsSeen < ad.min_items_before_shown) && i < groups.size) {
                itemsSeen += groups[i].items.size
                i++
            }

            if (paginatorLog.isEnabled) {
                paginatorLog.debug(" it wants to go ${ad.min_items_before_shown} items away from the last ad. We're on page $page, and we've seen ${adManager.itemsShownSinceLastAd} items since last ad")
            }
            // The ad is never appended as the last group. If the count runs past the end, it stays
            // pending for a later call.
            if (i < groups.size) {
                if (paginatorLog.isEnabled) paginatorLog.debug("Inserting " + ad.item.title + " (" + ad.item.id + ") at index " + i)
                val items = when {
                    ad.item.isNativeAd -> listOfNotNull(ad.item.refersTo)
                    ad.item.isGroup -> ad.item.items ?: emptyList()
                    else -> listOf(ad.item)
                }
                // The section receives the native ad's referenced item, the group's children, or
                // else the ad item itself.
                section.addExtraItems(items)
                pendingAd = null

                var groupsToAdd = when {
                    ad.item.isGroup && !ad.item.isStoryBoard -> {
                        Grouper.createGroups(section, ad.item, emptyList<Group>(), i, viewHeight)
                    }
                    else -> {
                        listOf(Group(section, SectionPageTemplates.backupTemplate, ad.item, Group.Type.REGULAR))
                    }
                }

                ad.companion_ads?.firstOrNull()?.let {

                    // A companion ad outside the carousel gets its own page, placed before or
                    // after the promoted groups depending on its index.
                    if (it.companion_ad != null && it.isOutsideCarousel) {
                        val adGroup = Grouper.adGroup(section,
                                FLAdManager.AdAsset(it.companion_ad, ad.getBestAssetToDisplay(viewWidth, viewHeight, false)))
                        groupsToAdd =
                                if (it.index == CompanionAds.INDEX_BEFORE_PROMOTED_ITEM)
                                    listOf(adGroup) + groupsToAdd
                                else
                                    groupsToAdd + listOf(adGroup)
                    }
                }

                // A new list is built so the setter runs, and notifies, once.
                groups = ArrayList<Group>().apply {
                    addAll(groups)
                    addAll(i, groupsToAdd)
                }
            } else {
                if (paginatorLog.isEnabled) paginatorLog.debug("Couldn't insert because there weren't enough non-ads yet :(")
            }
        }
    }

    fun initAds() {
        // Ads start only once the section is entered and after every non-append fetch has reset
        // the groups.
        if (entered && adsNeedInit) {
            adManager.reinit(0, 0, null)
            adsNeedInit = false
        }
    }

    /**
     * Places a full page ad that is ready on the page the ad asks for.
     */
    @Synchronized
    private fun placeFullPageAd() {

        // an ad that comes before the section's first page waits for the next groups update
        if (adManager.isAdReady() && page < groups.size) {
            if (paginatorLog.isEnabled) paginatorLog.debug("Placing full page ad")
            // groups[page] needs page below groups.size, which is checked above.
            val assetSlot = adManager.nextAdToPlace(page, groups[page].franchiseMeta, null)
            // An index equal to groups.size appends, while any larger one would make add throw.
            if (assetSlot?.asset != null && assetSlot.ad.page <= groups.size) {
                if (paginatorLog.isEnabled) paginatorLog.debug("Adding the group on " + assetSlot.ad.page + ", current page is " + page)

                val pageGroup = Grouper.adGroup(section, assetSlot)
                groups = ArrayList<Group>().apply {
                    addAll(groups)
                    add(assetSlot.ad.page, pageGroup)
                }
            } else {
                if (paginatorLog.isEnabled) paginatorLog.debug("Ad was invalid :(")
            }
        }
    }

    companion object {

        /**
         * Passes the primary items of the list, of their refersTo items and of their child items to the manager.
         */
        private fun updateItemsInManager(list: List<FeedItem>) {
            // For example, one item with a refersTo and two children sends four items.
            val items = list + list.mapNotNull { it.refersTo } + list.flatMap { it.items ?: emptyList() }

            FlipboardManager.fetchActivityForFeedItems(items.map { it.primaryItem })
        }
    }
}
