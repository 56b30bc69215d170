/*
 * Holds one feed section in memory: its descriptor, metadata, items, table-of-contents and cover
 * items, sidebar groups, and the flags that steer fetching and saving. Items come either from the
 * on-disk section data cache (loadItems, getItemsObservable) or from a server update. In a server
 * update, the inner UpdateObserver receives begin, item and end callbacks, rebuilds the item list
 * and then posts END_UPDATE, which can be held back until the sidebar's end marker arrives.
 * Listeners hear about changes through the inherited observer messages, the events and itemEvents
 * buses, and the changes subject. A metadata edit sets meta.modified and posts MetaModified, and
 * the init block debounces these events into saveChanges on the IO scheduler.
 */
package flipboard.service

import android.os.Bundle
import android.support.v4.util.ArrayMap
import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.section.ItemDisplayUtil
import flipboard.io.NetworkManager
import flipboard.io.SectionDataCache
import flipboard.json.JsonSerializable
import flipboard.json.JsonSerializationWrapper
import flipboard.model.Commentary
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FirstRunSection
import flipboard.model.Image
import flipboard.model.Invite
import flipboard.model.SearchResultItem
import flipboard.model.SectionListItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.UserService
import flipboard.toolbox.Format
import flipboard.toolbox.HttpUtil
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.Observable
import flipboard.toolbox.observeOnComputation
import flipboard.toolbox.observeOnIo
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.rx.RxBus
import flipboard.toolbox.rx.RxBusOld
import flipboard.util.Log
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.Transient
import rx.Subscription
import rx.functions.Action0
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

/**
 * A section with its items, sidebar groups and metadata.
 */
class Section(tocSection: TocSection) : Observable<Section, Section.Message, Any>(), DatabaseRow {

    /** The section's descriptor.  */
    @JvmField
    var tocSection: TocSection = tocSection

    /** Items not in this.items: things read as content items that are part of this section  */
    private var extraItems = setOf<FeedItem>()

    /**
     * One of the conditions isEditableBy requires: while this is false, the section is not
     * editable by any user.
     */
    @JvmField
    var canUpdate = true

    /** Observable source of events  */
    @JvmField
    val events: RxBus<SectionEvent> = RxBus()
    /** Observable source of events  */
    @JvmField
    val itemEvents = RxBusOld<SectionItemEvent, SectionItemMessage>()

    /** Observable source of changes  */
    @JvmField
    val changes: SerializedSubject<SectionChanged, SectionChanged> = PublishSubject.create<SectionChanged>().toSerialized()

    /**
     * Starts as an empty non-null list, so getSidebarGroupsObservable emits it without touching
     * disk. refresh sets it to null, which makes the next call read the sidebar from disk. A
     * server "sidebar" item in handleSidebarItem replaces it with a copy of that item's groups.
     */
    @JvmField
    var sidebarGroups: List<SidebarGroup>? = ArrayList<SidebarGroup>(4)

    /**
     * Events carried on the events bus. Each one names its section, so a subscriber such as the
     * init block's debounced saver knows which section to act on.
     */
    sealed class SectionEvent(@JvmField val section: Section) {
        class ContributorsUpdated(section: Section) : SectionEvent(section)
        class MetaModified(section: Section) : SectionEvent(section)
    }

    /**
     * Metadata persisted as JSON through SectionDataCache.metaPersister. The modified flag is
     * JVM-transient, so JSON serializers that skip transient fields leave it out, and a freshly
     * loaded Meta starts with it false.
     */
    class Meta : JsonSerializable() {
        @Transient
        var modified: Boolean = false
        var authorUsername: String? = null
        var authorDisplayName: String? = null
        var partnerId: String? = null
        var ecommerceCheckoutURL: String? = null
        var campaignTarget: String? = null
        var magazineTarget: String? = null
        /**
         * Defaults to public, so isPublicMagazine is true until a server update sets another
         * visibility.
         */
        var magazineVisibility: MagazineVisibility = MagazineVisibility.publicMagazine
        var profileSectionLink: FeedSectionLink? = null
        // if true, wait for sidebar groups before sending END_UPDATE
        var shouldWaitForSidebar: Boolean = false
        var numbered: Boolean = false
        /**
         * Read-only view of numbered, which the ContentDrawerListItemSection constructor copies
         * from the item's enumerated flag.
         */
        val isNumbered: Boolean
            get() = numbered
        var contentService: String? = null
        var rootTopic: String? = null
        var magazineContributorsCanInviteOthers: Boolean = false
        var noItemsText: String? = null
        var mastheadLogoLight: Image? = null
        var mastheadLogoDark: Image? = null
        var topicImage: Image? = null
    }

    /** Section metadata, read from the section data cache on first use.  */
    val meta: Meta by lazy {
        // Loaded on first access, keyed by the remoteid at that moment; a missing entry gives a
        // fresh Meta. Because lazy keeps the first result, a later remoteid change in
        // notifyBeginUpdate does not reload it.
        SectionDataCache.metaPersister.load(tocSection.remoteid, Meta::class.java) ?: Meta()
    }

    /** The same metadata as [meta].  */
    val meta2: Meta
        get() = meta

    /** Cached list of feed items; loaded from disk if/when needed.  */
    @JvmField
    var items = listOf<FeedItem>()
    @JvmField
    val updating = AtomicBoolean()
    /**
     * Set while a fetch runs. setInProgress flips it and notifies observers, and refresh and reset
     * skip their work while it is set.
     */
    @JvmField
    val inProgress = AtomicBoolean()
    private var isGoogleReader = false

    /**
     * A descriptor without a service gets the default service name. The subscription below
     * collapses a burst of MetaModified events: with pageSize of 1000 used as milliseconds, events
     * 300 ms apart produce one saveChanges, 1000 ms after the last of them, on the IO scheduler.
     */
    init {
        if (this.tocSection.service == null) {
            this.tocSection.service = flipboardServiceName
        }
        isGoogleReader = this.tocSection.service != null && this.tocSection.service == "googlereader"
        // Debounced handling of section events
        events.observe().filter { it is SectionEvent.MetaModified }.debounce(pageSize.toLong(), TimeUnit.MILLISECONDS).observeOnIo()
                .subscribe { it.section.saveChanges() }
    }

    /**
     * Sidebar group items that arrived before any group with their id existed. They wait here
     * until the "EOS" item retries them.
     */
    private val pendingSidebarItems = mutableListOf<FeedItem>()

    // database fields
    @JvmField
    var databaseId: Int = 0
    /**
     * Copied from the "pos" column by fromDatabase.
     */
    @JvmField
    var position: Int = 0

    /**
     * When true, refresh keeps the in-memory items instead of saving and dropping them.
     */
    @JvmField
    var loaded: Boolean = false
    /**
     * Set by a "relogin" end action. Once true, a missing toc item alone no longer makes
     * needsUpdate return true.
     */
    var endReached: Boolean = false
    @JvmField
    var lastRefreshTime: Long = 0
    /**
     * True after a sidebar "EOS" item; a new "sidebar" item or a group merge sets it back to
     * false. When meta.shouldWaitForSidebar is set, this flag decides whether END_UPDATE is sent
     * right away or parked in pendingEndUpdate.
     */
    var sidebarComplete: Boolean = false
    /**
     * Marks an END_UPDATE held back for the sidebar. handleSidebarItem sends it on "EOS" when it
     * has an observer to build the extras.
     */
    var pendingEndUpdate: Boolean = false

    var style: String? = null

    /**
     * When set, getRemoteId returns this instead of the descriptor's remoteid.
     */
    var sectionIdOverride: String? = null

    @JvmField
    var unreadCount: Int = 0

    /** The section's name, as its TOC entry holds it. */
    val title: String?
        get() = tocSection.title

    /** The partner (e.g. "nytimes") whose section this is, from the section's metadata. */
    fun getPartnerId(): String? = meta.partnerId

    @JvmField
    var description: String? = null

    @JvmField
    var tocItem: FeedItem? = null

    /** The item to display as a cover story, or null if none.  */
    @JvmField
    var coverItem: FeedItem? = null

    @JvmField
    var noMoreItems: Boolean = false

    /** Whether we need to fetch updates the next time we show this section  */
    @JvmField
    var stale: Boolean = false

    /** True if the section is currently being displayed  */
    @JvmField
    var active: Boolean = false

    @JvmField
    var singleAuthor: Boolean = false
    @JvmField
    var hideBylineSource: Boolean = false
    var refreshRequested: Boolean = false
    @JvmField
    var lastFetchTime: Long = 0
    @JvmField
    var contributors: MutableList<Commentary>? = null

    /**
     * Set true by the two FeedItem constructors and by a neverLoadMore end. Cleared when a full
     * update begins, on refresh, and when items are read from disk. It feeds isExhausted.
     */
    @JvmField
    var hasFeedItems = false
    private var hasSidebarItems: Boolean = false
    /** Time at which meta was modified  */
    private var lastModifiedTime: Long = 0

    private var pendingItem: FeedItem? = null

    /**
     * True only for sections built from FeedItems. Such sections refuse refreshInternal, submit no
     * request in refreshPage, and are never editable.
     */
    private var isSystemSection = false

    /**
     * Set by markModified; saveChanges writes the items to disk and clears it.
     */
    private var needsSave: Boolean = false

    /**
     * The title is copied from sectionTitle, and a null service falls back to the default service
     * name. clearModifiedAsync then clears meta.modified later on the IO scheduler, so field
     * changes made during construction are not treated as unsaved metadata.
     */
    constructor(sectionId: String, feedType: String?, sectionTitle: String?, service: String?, imageUrl: String?, isPrivate: Boolean) : this(TocSection(sectionId)) {
        this.tocSection.sectionTitle = sectionTitle
        this.tocSection.title = tocSection.sectionTitle
        this.tocSection.imageUrl = imageUrl
        this.tocSection.feedType = feedType
        this.tocSection._private = isPrivate

        setServiceName(service ?: flipboardServiceName)
        clearModifiedAsync()
    }

    /**
     * The remote id comes from item.remoteid through toString().
     */
    constructor(item: SearchResultItem) : this(TocSection(item.remoteid.toString())) {
        this.tocSection.title = item.title
        this.tocSection.sectionTitle = item.title
        this.tocSection.imageUrl = item.imageURL
        this.tocSection.service = item.service
        clearModifiedAsync()
    }

    /**
     * sectionTitle falls back to the title. The enumerated flag goes into meta, and touching meta
     * here triggers its lazy load from the cache.
     */
    constructor(item: ContentDrawerListItemSection) : this(TocSection(item.remoteid.toString())) {
        this.tocSection.title = item.title
        this.tocSection.sectionTitle = item.sectionTitle ?: tocSection.title
        this.tocSection.imageUrl = item.imageURL
        this.tocSection._private = item._private

        meta.numbered = item.enumerated
        clearModifiedAsync()
        setServiceName(item.service ?: flipboardServiceName)
    }

    /**
     * Copies the link's descriptor fields, including following state and owner id, before setting
     * the link's service.
     */
    constructor(link: FeedSectionLink) : this(TocSection(link.remoteid)) {
        this.tocSection.title = link.title
        this.tocSection.sectionTitle = tocSection.title
        this.tocSection.imageUrl = link.getImage()
        this.tocSection._private = link._private
        this.tocSection.isFollowingAuthor = link.isFollowingAuthor
        this.tocSection.userid = link.userID
        this.tocSection.feedType = link.feedType
        clearModifiedAsync()
        setServiceName(link.service)
    }

    /**
     * Unlike the other constructors, this one marks the metadata modified, so the debounced saver
     * in init persists the new section.
     */
    constructor(frs: FirstRunSection, translatedTitle: String) : this(TocSection(frs.remoteid)) {
        this.tocSection.title = translatedTitle
        this.tocSection.sectionTitle  = tocSection.title
        this.tocSection.imageUrl = frs.imageURL
        this.tocSection.service = flipboardServiceName
        this.tocSection._private = false
        this.tocSection.feedType = frs.feedType
        markMetaModified()
    }

    /**
     * Create a Section that shows the list of user's boards.
     */
    constructor(us: UserService) : this(TocSection(us.service)) {
        // The service name doubles as the remote id. The title comes from the configured service's
        // name and stays null when no config service is found.
        this.tocSection.service = us.service
        this.tocSection.sectionTitle = FlipboardManager.getConfigService(us.service)?.name
        this.tocSection.title = tocSection.sectionTitle
        this.tocSection.imageUrl = us.getProfileImage()
        this.tocSection._private = true
        setServiceName(us.service)
        clearModifiedAsync()
    }


    /**
     * The cast selects the ContentDrawerListItemSection constructor.
     */
    constructor(cs: ConfigSection) : this(cs as ContentDrawerListItemSection) {
        if (this.tocSection.service == null) {
            this.tocSection.service = flipboardServiceName
        }
    }

    /**
     * With a user service, the service stays the default one that init assigned. Without one, the
     * account's own service is used. In both cases the section is private.
     */
    constructor(account: Account) : this(TocSection(accountRemoteId(account))) {

        val userService = account.getUserService()
        if (userService != null) {
            this.tocSection.title = account.name
            this.tocSection.imageUrl = userService.getProfileImage()
            this.tocSection._private = true
        } else {
            this.tocSection.service = account.service
            this.tocSection.title = account.name
            this.tocSection.imageUrl = account.getProfileImageUrl()
            this.tocSection._private = true
        }

        clearModifiedAsync()
    }

    /**
     * A private system section holding just this item; the item must have an id or the !! throws.
     */
    constructor(item: FeedItem) : this(item.id!!, item.feedType, null, item.service, null, true) {
        setItems(mutableListOf(item))
        hasFeedItems = true
        isSystemSection = true
    }

    /**
     * Wraps the item's children. Each child without a sourceURL inherits the parent's, and the
     * image is the primary item's author image.
     */
    constructor(item: FeedItem, primaryItem: FeedItem) : this(item.id!!, item.feedType, item.title, item.service, primaryItem.authorImage?.image, false) {
        setItems(ArrayList(item.items))
        items.filter { it.sourceURL == null }.forEach { it.sourceURL = item.sourceURL }
        hasFeedItems = true
        isSystemSection = true
    }

    /**
     * Without an explicit boardId, strips the board prefix and URL-decodes the rest. For example,
     * "auth/flipboard/board%2Fabc" gives "abc". A remoteid without that prefix is decoded whole.
     */
    fun getBoardId(): String {
        return tocSection.boardId ?: HttpUtil.urlDecode(tocSection.remoteid.removePrefix("auth/flipboard/board%2F"))
    }

    /**
     * The section's own prominence override wins; otherwise the current user's stored preference
     * is used.
     */
    fun getProminenceOverrideType(): String? {
        return tocSection.prominenceOverrideType ?: FlipboardManager.user.getStateSnapshot().state.data.prominenceOverrideType
    }

    /**
     * A group item is replaced by its first child when it has one.
     */
    fun setTocItem(r: FeedItem?) {
        tocItem = r
        if (r != null) {
            if (r.isGroup) {
                tocItem = r.items?.firstOrNull() ?: return
            }
        }
    }

    /**
     * The previous items move into extraItems, so findItemById can still find them after the list
     * is replaced. Each new item is also put in ItemFallbackCache.
     */
    fun setItems(items: List<FeedItem>) {
        addExtraItems(this.items)
        items.forEach { item -> ItemFallbackCache.cacheItem(item) }
        this.items = items

        singleAuthor = true
        var author: String? = null
        var coverItem: FeedItem? = null
        // Finds the first valid section-cover item and decides singleAuthor. The loop stops early
        // once a cover is found and singleAuthor is already false.
        for (r in this.items) {
            if (r.isSectionCover && ItemUtil.isValidItem(r) && coverItem == null) {
                coverItem = r
            }
            val primaryItem = r.primaryItem
            // Example: authors "a","a" keep singleAuthor true, while "a","b" clear it. An item
            // with no author username also clears it, even when it is the first item.
            if (author == null && primaryItem.authorUsername != null) {
                author = primaryItem.authorUsername
            } else if (primaryItem.authorUsername == null || author != primaryItem.authorUsername) {
                singleAuthor = false
                if (coverItem != null) break
            }
        }
        // Without a cover in the new list, the previous coverItem is kept.
        if (coverItem != null) {
            this.coverItem = coverItem
        }
    }

    /**
     * A section is active when it is being displayed in the UI.
     */
    fun setActive(x: Boolean) {
        // Leaving the screen marks the section stale, so needsUpdate asks for a fetch the next
        // time it is shown.
        if (this.active != x) {
            if (!x) {
                stale = true
            }
            this.active = x
        }
    }

    /**
     * Completes an empty observable on the IO scheduler just to clear meta.modified off the
     * calling thread.
     */
    private fun clearModifiedAsync(): Subscription = rx.Observable.empty<Any>().subscribeOnIo().doOnCompleted(object : Action0 {
        override fun call() {
            meta.modified = false
        }
    }).subscribe()

    /**
     * Keeps the googlereader flag in step with the descriptor's service.
     */
    fun setServiceName(service: String) {
        this.tocSection.service = service
        isGoogleReader = service == "googlereader"
    }

    fun getServiceName(): String {
        return tocSection.service ?: flipboardServiceName
    }

    /**
     * Prefers the content service from metadata and falls back to the section's service.
     */
    fun getContentServiceName(): String {
        return meta.contentService ?: getServiceName()
    }

    /**
     * Cover stories show a fixed resource string. Other sections use title, then sectionTitle.
     */
    fun getDisplayTitle(): String? {
        var v = if (isCoverStories) {
            FlipboardApplication.getInstance().resources.getString(R.string.flipboard_magazine)
        } else tocSection.title ?: tocSection.sectionTitle
        return v
    }

    val isPublicMagazine: Boolean get() = meta.magazineVisibility === MagazineVisibility.publicMagazine

    fun hasStyle(style: String): Boolean {
        return style == this.style
    }

    fun getRemoteId(): String {
        return sectionIdOverride ?: tocSection.remoteid
    }

    /**
     * getAndSet returns the old value, so observers hear IN_PROGRESS only on a real change: false
     * to true notifies, true to true does not.
     */
    fun setInProgress(inProgress: Boolean) {
        if (this.inProgress.getAndSet(inProgress) != inProgress) {
            this.notifyObservers(Message.IN_PROGRESS, inProgress)
        }
    }

    /**
     * Evaluates as stale || (tocItem == null && !endReached), because && binds tighter than ||.
     */
    fun needsUpdate(): Boolean {
        return this.stale || this.tocItem == null && !endReached
    }

    /**
     * In-memory items are emitted as they are. Otherwise the items are read from disk, installed
     * with setItems on the computation scheduler, and delivered on the main thread, with
     * hasFeedItems reset to false.
     */
    fun getItemsObservable(): rx.Observable<List<FeedItem>> {
        return if (items.isNotEmpty()) {
            rx.Observable.just(items)
        } else SectionDataCache.readItemsFromDiskAsync(this).observeOnComputation().map({ items: List<FeedItem> ->
            setItems(items)
            hasFeedItems = false
            items
        }).observeOnMainThread()
    }

    /**
     * A non-null sidebarGroups is emitted on the main thread. After refresh has nulled it, the
     * sidebar is read from disk and stored back.
     */
    fun getSidebarGroupsObservable(): rx.Observable<List<SidebarGroup>> {
        return sidebarGroups?.run {
            rx.Observable.just(this).observeOnMainThread()
        } ?: SectionDataCache.readSidebarFromDisk(this).map({ sideGroups: List<SidebarGroup>? ->
            sidebarGroups = sideGroups
            sideGroups
        })
    }

    /** Titles of the topics the section's items are tagged with, styled as hashtags.  */
    fun getTopicTitles(): List<String> = items.asSequence().map(TopicTitleMapper).filterNotNull()
            .filter(TopicTitleNotBlankFilter).map(TopicHashtagStyleMapper).distinct().toList()

    /** Names of the publishers (authors' sections) of the section's items.  */
    fun getPublishers(): List<String> = items.asSequence().map(PublisherNameMapper).filterNotNull()
            .filter(PublisherNameNotBlankFilter).distinct().toList()

    /** Names of the sites the section's items come from.  */
    fun getSites(): List<String> = items.asSequence().map(SiteNameMapper).filterNotNull()
            .filter(SiteNameNotBlankFilter).distinct().toList()

    fun hasItemsExcludingCover(): Boolean = items.any(NonCoverItemFilter)

    /** The album (group) item of this section that holds the item with [childId], if any.  */
    fun findAlbumItemForChild(childId: String?): FeedItem? =
            items.firstOrNull { album -> AlbumChildItemsMapper(album).any(AlbumChildIdMatcher(childId)) }

    /** Whether a sidebar group asks for the profile cover layout on the first page.  */
    fun shouldShowProfileCover(): Boolean =
            sidebarGroups?.asSequence()?.flatMap(SidebarGroupRenderHintsMapper)?.any(ProfileCoverRenderHintMatcher) ?: false

    /** Loads the contributors of this magazine; they are announced with a [SectionEvent.ContributorsUpdated].  */
    fun fetchContributors() {
        // Uses the magazine target from metadata when present, else the section's own remote id.
        val target = meta.magazineTarget ?: tocSection.remoteid
        FlapClient.client.magazineContributors(target).subscribeOnIo().subscribe(ContributorsUpdateObserver(this))
    }

    /**
     * JvmName gives the property getter a JVM name different from the getDisplayTitle() function;
     * the same getter name would clash on the JVM. The same applies to authorName and
     * contentServiceName.
     */
    val displayTitle: String?
        @JvmName("displayTitleProperty") get() = getDisplayTitle()

    val authorName: String?
        @JvmName("authorNameProperty") get() = getAuthorName()

    /** The service the section belongs to ("flipboard" unless it is another service's).  */
    val service: String
        get() = getServiceName()

    /** Events about the section's items, by the name the section views use.  */
    val itemEventBus: RxBusOld<SectionItemEvent, SectionItemMessage>
        get() = itemEvents

    /** Set while the section's items are being fetched.  */
    val fetching: AtomicBoolean
        get() = inProgress

    val sectionChangedSubject: SerializedSubject<SectionChanged, SectionChanged>
        get() = changes

    fun observeItems(): rx.Observable<List<FeedItem>> = getItemsObservable()

    /** The item density the user chose for this section, if any ("highDensity", "lowDensity", "smartDensity").  */
    val density: String?
        get() = getProminenceOverrideType()

    val itemDensityOverride: String?
        get() = getProminenceOverrideType()

    // A section opened from an ad carries the ad's usage value in [adType] and the section it was in in [description]
    @JvmField
    var adType: String? = null

    val adId: Int
        get() = unreadCount

    val referringSectionId: String?
        get() = description

    val isBlocked: Boolean
        get() = isBlockingAuthor

    /** The current user's own profile.  */
    val isPersonalProfile: Boolean
        get() = isProfile && isOwnedBy(FlipboardManager.user)

    /** The home feed: the cover stories.  */
    fun isHomeFeed(): Boolean = isCoverStories

    /** A section of another service than Flipboard (Twitter, Facebook, ...).  */
    fun isService(): Boolean = getServiceName() != flipboardServiceName

    val contentServiceName: String
        @JvmName("contentServiceNameProperty") get() = getContentServiceName()

    val isExhausted: Boolean
        get() = hasFeedItems || hasSidebarItems

    fun hasItems(): Boolean {
        return items.isNotEmpty()
    }


    /**
     * Synchronized, and it replaces the set rather than mutating it. Nulls are dropped, items
     * already present (by equals) are not added twice, and an empty list changes nothing.
     */
    @Synchronized fun addExtraItems(addItems: List<FeedItem?>) {
        if (addItems.isNotEmpty()) {
            var sectionItems = extraItems
            sectionItems = sectionItems.plus(addItems.filterNotNull())
            extraItems = sectionItems
        }
    }

    /**
     * Load items from the database (if not already loaded), and returned the cached list.
     */
    fun loadItems(): List<FeedItem> {
        // Reads from the data cache only when the list is empty. Stored sidebar items are replayed
        // with a null observer, so a pending END_UPDATE is not sent from here, and a toc item is
        // chosen if none is set.
        if (items.isEmpty()) {
            setItems(SectionDataCache.readItemsForSection(this))
            for (item in items.filter { it.isSidebar }) {
                handleSidebarItem(item, null)
            }
            if (tocItem == null) {
                pickTocItemFromList(this)
            }
        }
        return items
    }

    /**
     * Always forgets extraItems and the sidebar. Stored items are saved and dropped from memory
     * only for a section that is not loaded, not fetching, not cover stories, and has items.
     */
    fun refresh() {
        extraItems = setOf()
        sidebarGroups = null

        if (!loaded && !inProgress.get() && !isCoverStories && items.isNotEmpty()) {
            saveChanges()
            setItems(listOf())
            hasFeedItems = false
        }
    }

    /**
     * A null id gives null. Otherwise the items are loaded first, then the current items are
     * searched before extraItems, with ItemFallbackCache as the last resort.
     */
    fun findItemById(id: String?): FeedItem? {
        if (id == null) {
            return null
        }

        loadItems()

        val item: FeedItem?
        item = (items.asSequence() + extraItems.asSequence()).mapNotNull { identifyItemById(it, id) }.firstOrNull()
                ?: ItemFallbackCache.getCachedItem(id)
        return item
    }

    /** Utility routine for [findItemById]. Returns null if not found.  */
    internal fun identifyItemById(item: FeedItem, s: String): FeedItem? {
        // A non-group item matches on its own id, its primary item's id, or the id of that
        // primary's original. Failing that, the search moves to its children, follows an activity
        // item's refersTo, or checks its similar items.
        var a = item
        while (!a.isGroup) {
            if (a.id != null && a.id == s) {
                return a
            } else if (a.primaryItem.id != null && a.primaryItem.id == s) {
                return a.primaryItem
            } else if (a.primaryItem.findOriginal().id != null && a.primaryItem.findOriginal().id == s) {
                return a.primaryItem.findOriginal()
            } else if (a.items != null && a.items!!.isNotEmpty()) {
                // Only the direct children are checked here, through NestedItemIdMatcher; there is
                // no recursion on this path.
                return a.items!!.asSequence().filter(NestedItemIdMatcher(s)).firstOrNull()
            } else if (a.isActivityItem && a.refersTo != null) {
                a = a.refersTo!!
                continue
            }
            return a.similarItems?.asSequence()?.filter(SimilarItemIdMatcher(s))?.firstOrNull()
        }
        // A group matches on its own id, then searches its children recursively, depth first,
        // returning the first match.
        if (a.id != null && a.id == s) {
            return a
        } else if (a.items != null) {
            for (child in a.items!!) {
                val found = identifyItemById(child, s)
                if (found != null) {
                    return found
                }
            }
        }

        return null
    }

    /**
     * Does nothing while a fetch is in progress. Otherwise it empties items and the sidebar, lets
     * pickTocItemFromList clear the toc item and notify, and deletes the section's cached data.
     */
    fun reset() {
        if (!inProgress.get()) {
            setItems(listOf())
            coverItem = null
            pendingItem = null
            sidebarGroups = ArrayList(4)
            pickTocItemFromList(this)
            SectionDataCache.clearSection(this)
        }
    }

    /**
     * Every section row uses the key "sections", and the row id is databaseId.
     */
    override fun getRowKey(): String {
        return "sections"
    }

    override fun getRowId(): Int {
        return databaseId
    }

    /**
     * All six conditions must hold. A system section, one owned by the user, a magazine in the
     * user's own magazine list, a private profile style, or a blocked author each rule out
     * editing.
     */
    fun isEditableBy(user: User): Boolean {
        return (
                !isSystemSection
                        && canUpdate
                        && !isOwnedBy(user)
                        && !(isMagazine && user.findMagazine(tocSection.remoteid) != null)
                        && hasStyle(privateProfileId).not()
                        && isBlockingAuthor.not()
                )
    }

    /**
     * databaseId is filled from the "id" column by fromDatabase; any non-zero value counts as
     * followed, as does following the author.
     */
    val isFollowing: Boolean
        get() = databaseId != 0 || tocSection.isFollowingAuthor

    val isBlockingAuthor: Boolean
        get() = isProfile && tocSection.isBlockingAuthor

    val isCoverStories: Boolean
        get() = coverStoriesId == tocSection.remoteid


    /**
     * Matches the exact remote id, or an id without "auth/" whose prefixed form equals the remote
     * id. For example, "flipboard/x" matches "auth/flipboard/x".
     */
    fun matchesRemoteId(id: String): Boolean {
        val a = id == tocSection.remoteid
        return  a || !id.startsWith("auth/") && ("auth/$id" == tocSection.remoteid) || a
    }

    fun matchesLink(link: FeedSectionLink?): Boolean {
        return link != null && link.remoteid != null && matchesRemoteId(link.remoteid!!)
    }

    /**
     * Returns false without a request when feeds are frozen, when c is false and the network is
     * restricted, or for a system section. The count i is passed to the request; refreshSection
     * uses -1.
     */
    fun refreshInternal(c: Boolean, extras: Bundle?, i: Int): Boolean {
        if (FlipboardManager.isFeedsFrozen() || !c && NetworkManager.instance.isRestricted() || isSystemSection) {
            return false
        }
        val flapClient = FlipboardManager.flapClient
        val user = FlipboardManager.user
        val request = flapClient.createUpdateRequest(user, c)
        request.setCount(i)
        if (request.addSection(this, null, extras)) {
            request.submit()
            return true
        }
        return false
    }

    /**
     * Refuses while feeds are frozen, while sidebar items are set, after a "refresh" end action,
     * or on a restricted network when c is false. Past those checks it returns true, even when no
     * request is submitted.
     */
    fun refreshPage(c: Boolean, nextPage: String?, extras: Bundle?): Boolean {
        if (FlipboardManager.isFeedsFrozen() || hasSidebarItems || refreshRequested || !c && NetworkManager.instance.isRestricted()) {
            return false
        }
        if (!isSystemSection) {
            val request = FlipboardManager.flapClient.createUpdateRequest(FlipboardManager.user, c)
            if (request.addSection(this, nextPage, extras)) {
                request.submit()
            }
        }
        return true;
    }

    /**
     * Rejects null, untyped, cover, sidebar, id-less and muted items. Returns true when the item
     * (or, for a group, one of its children) is acceptable as toc item.
     */
    fun pickAsTocItem(item: FeedItem?, runnable: Runnable?): Boolean {
        var result = true
        if (item == null || item.type == null || item.isSectionCover || item.isSidebar || item.id == null) {
            log.debug("item is not valid for picking as tocItem: %s", item)
            result = false
        } else if (isMuted(item)) {
            log.debug("not picking item as toc item, is muted: %s", item)
            result = false
        } else if (item.isGroup) {
            // any stops at the first child that gets picked; a group without children returns
            // false.
            val iter = item.items ?: return false;
            result = iter.any { pickAsTocItem(it, runnable) }
        } else {
            // An item needs an available image or an image URL to be shown as toc item.
            if (item.availableImage == null && item.imageUrl == null) {
                result = false
            } else {
                val oldItem = tocItem
                setTocItem(item)
                // The runnable and NEW_TOC_ITEM fire only when the toc item changes, yet an
                // unchanged item still returns true.
                if (oldItem == null || oldItem != item) {
                    runnable?.run()
                    log.debug("NEW TOC ITEM for %s: old=%s new=%s", tocSection.remoteid, if (oldItem == null) null else oldItem.id, item.id)
                    notifyObservers(Message.NEW_TOC_ITEM, tocItem)
                }
            }
        }
        return result
    }

    fun isSameSection(s: Section): Boolean {
        return tocSection.remoteid == s.tocSection.remoteid
    }

    /**
     * Records when the section changed. needsSave tells the next saveChanges to write the items to
     * disk.
     */
    fun markModified(needsSave: Boolean) {
        lastModifiedTime = System.currentTimeMillis()
        this.needsSave = needsSave
    }

    /**
     * Two independent saves: modified metadata goes to the user's saved sections on the IO thread,
     * and a pending items save goes to the data cache. Each flag is cleared after its save is
     * started.
     */
    fun saveChanges() {
        if (meta.modified) {
            log.debug("save section %s", this)
            FlipboardManager.postOnIo { user.saveSection(this@Section) }
            meta.modified = false
        }
        if (needsSave) {
            SectionDataCache.saveItemsToDisk(this)
            needsSave = false
        }
    }

    /**
     * Sets the flag and posts MetaModified; the debounce in init turns a burst of such posts into
     * one saveChanges.
     */
    fun markMetaModified() {
        meta.modified = true
        events.post(SectionEvent.MetaModified(this))
    }

    override fun toString(): String {
        return ("Section[id=" + databaseId
                + ", pos=" + position
                + ": service=" + getServiceName()
                + ", sectionId=" + tocSection.remoteid
                + ", remoteId=" + tocSection.remoteid
                + ", title=" + getDisplayTitle()
                + ", nitems=" + items.size
                + ", meta=" + meta
                + ", observers=" + size()
                + "]")
    }

    val isBoard: Boolean
        get() = tocSection.feedType == boardFeedType

    /**
     * A board counts as unrooted while its metadata has no root topic.
     */
    val isUnrootedBoard: Boolean
        get() = isBoard && meta.rootTopic == null

    val isMagazine: Boolean
        get() = tocSection.feedType == magazineFeedType

    val isTopic: Boolean
        get() = tocSection.feedType == topicFeedType

    fun getAuthorName(): String? {
        return if (!TextUtils.isEmpty(meta.authorDisplayName)) {
            meta.authorDisplayName
        } else meta.authorUsername
    }

    val isProfile: Boolean
        get() = tocSection.feedType == profileFeedType

    val isFlipboardProfile: Boolean
        get() = isProfile && "flipboard" == getServiceName()

    /** A Twitter list: a feed of the "list" type from the twitter service.  */
    val isTwitterList: Boolean
        get() = "twitter" == getServiceName() && "list" == tocSection.feedType

    fun isOwnedBy(user: User): Boolean {
        return isUserId(user.uid)
    }

    /**
     * Null and "0" never match, so an unset user id never owns a section.
     */
    fun isUserId(s: String?): Boolean {
        return s != null && s != "0" && s == tocSection.userid
    }

    /**
     * Handles three sidebarType values; other values are ignored. "sidebar" replaces all groups,
     * "group" updates one group, and "EOS" ends the sidebar stream.
     */
    fun handleSidebarItem(item: FeedItem, observer: UpdateObserver?) {
        if (item.sidebarType == "sidebar") {
            sidebarGroups = ArrayList(item.groups)
            // A new profile link is stored and also posted as MetaModified, so it is saved through
            // the debounce.
            if (meta.profileSectionLink != item.profileSectionLink) {
                meta.profileSectionLink = item.profileSectionLink
                meta.modified = true
                markMetaModified()
            }
            sidebarComplete = false
        } else if (item.sidebarType == "group") {
            // A group with no match yet is queued, because its sidebar may arrive later in the
            // stream.
            if (findSideGroup(item) == null) {
                pendingSidebarItems.add(item)
            }
        } else if (item.sidebarType == "EOS") {
            // Queued groups get one more merge attempt; those still without a match are dropped by
            // clear.
            for (r in pendingSidebarItems) {
                findSideGroup(r)
            }
            pendingSidebarItems.clear()
            this.notifyObservers(Message.NEW_SIDEBAR_DATA, null)
            sidebarComplete = true
            // Sends an END_UPDATE that notifyEndUpdate held back while waiting for the sidebar,
            // then writes the sidebar to disk.
            if (pendingEndUpdate && observer != null) {
                pendingEndUpdate = false
                notifyObservers(Message.END_UPDATE, observer.createEndExtras())
            }
            SectionDataCache.saveSidebarToDisk(this)
        }
    }

    /** Merges a sidebar group item into the matching existing group; returns null if none matches.  */
    private fun findSideGroup(item: FeedItem): SidebarGroup? {
        // Clearing the flag makes a later END_UPDATE wait again until "EOS" when the section waits
        // for the sidebar.
        sidebarComplete = false
        val q = sidebarGroups
        var returnValue = q?.asSequence()?.filter(SidebarGroupIdMatcher(item))?.firstOrNull()

        // A matching group's items are replaced, not appended. Its impression value changes only
        // when the item carries one.
        if (returnValue != null) {
            returnValue.clearItems()
            returnValue.addItems(item.items)
            if (item.impressionValue != null) {
                returnValue.impressionValue = item.impressionValue
            }
        }

        return returnValue
    }

    /** The services of services.json, as sections see them.  */
    object Services {
        /** Whether [serviceId] is a service of services.json that the user signs in to (and so has an account section).  */
        fun isAccountService(serviceId: String?): Boolean =
                serviceId != null && FlipboardManager.getConfigServices().containsKey(serviceId)
    }

    /**
     * Receives one server update: notifyBeginUpdate, then notifyNewItem for each item, then
     * notifyEndUpdate or notifyException. Items are gathered in updateItems and installed with
     * setItems only at the end, so the visible list changes once per update.
     */
    inner class UpdateObserver : Flap.UpdateObserver {
        private var updateItems: MutableList<FeedItem> = mutableListOf()
        private var firstUpdate: Boolean = false
        private var abbrevCount: Int = 0
        private var fullCount: Int = 0
        private var isMoreUpdate: Boolean = false

        override fun notifyBeginUpdate(meta: FeedItem, isMoreUpdate: Boolean) {
            this.isMoreUpdate = isMoreUpdate
            log.info("begin meta: %s", meta)
            if (meta.section != null) {
                // A changed remote id means stored items may belong to another section, so the
                // cache is cleared before the descriptor is overwritten.
                if (tocSection.remoteid != meta.section?.remoteid) {
                    // If we navigated to this section as a placeholder, we have now loaded the real section descriptor.
                    // Make sure to wipe the saved items in case they don't match.
                    SectionDataCache.clearSection(this@Section)
                }
                tocSection.remoteid = meta.section?.remoteid!!
                tocSection._private = meta.section?._private!!
                tocSection.service = meta.section?.service
            }
            if (meta.section?.title != null) {
                tocSection.title = meta.section?.title
            }
            if (meta.section?.image != null) {
                tocSection.imageUrl = meta.section?.getImage()
            }
            meta.section?.service?.let {
                setServiceName(it)
            }
            meta.section?.feedType?.let {
                tocSection.feedType = it
            }
            if (meta.section?.contentService != null) {
                this@Section.meta.contentService = meta.section?.contentService
            }
            if (meta.section?.userid != null) {
                tocSection.userid = meta.section?.userid
            }
            if (meta.section?.magazineVisibility != null) {
                this@Section.meta.magazineVisibility = meta.section!!.magazineVisibility
            }

            meta.section?.userid?.let {
                tocSection.userid = it
            }

            meta.section?.shouldWaitForSidebar?.let {
                this@Section.meta.shouldWaitForSidebar = it
            }

            // A "more" update starts from the current items and appends to them. A full update
            // starts from an empty list.
            updateItems = if (isMoreUpdate) items.toMutableList() else ArrayList<FeedItem>(30)

            if (!isMoreUpdate) {
                hasFeedItems = false
            }
            // Only a full update lets its first acceptable item become the new toc item.
            firstUpdate = !isMoreUpdate

            // Update the metadata
            val sectionMeta = this@Section.meta
            val section = meta.section
            // The six fields are compared as one group. Any difference copies all six, nulls
            // included, and posts a single MetaModified.
            if (!JavaUtil.equal(sectionMeta.partnerId, section?.partnerId) ||
                    !JavaUtil.equal(sectionMeta.ecommerceCheckoutURL, section?.ecommerceCheckoutURL) ||
                    !JavaUtil.equal(sectionMeta.campaignTarget, section?.campaignTarget) ||
                    !JavaUtil.equal(sectionMeta.authorDisplayName, section?.authorDisplayName) ||
                    !JavaUtil.equal(sectionMeta.authorUsername, section?.authorUsername) ||
                    !JavaUtil.equal(sectionMeta.magazineTarget, section?.magazineTarget)) {
                sectionMeta.partnerId = section?.partnerId
                sectionMeta.ecommerceCheckoutURL = section?.ecommerceCheckoutURL
                sectionMeta.campaignTarget = section?.campaignTarget
                sectionMeta.authorDisplayName = section?.authorDisplayName
                sectionMeta.authorUsername = section?.authorUsername
                sectionMeta.magazineTarget = section?.magazineTarget
                markMetaModified()
            }
            // An invite in the update is forwarded to subscribers of the changes subject.
            meta.invite?.let { sectionChangedSubject.onNext(SectionChanged.InviteToContribute(it)) }

            log.debug("section %s: starting: more=%s, size = %d", getDisplayTitle(), isMoreUpdate, updateItems.size)
            if (isDebugEnabled) {
                log.debug("existing items:\n   %s", Format.joinMapped("\n   ", updateItems, Format.Selector { item: FeedItem -> item.id }))
            }
            itemEvents.post(SectionItemEvent(SectionItemMessage.FETCH_STARTED, null, isMoreUpdate))
        }

        /**
         * Sidebar items go to handleSidebarItem and are neither counted nor added to updateItems.
         */
        override fun notifyNewItem(item: FeedItem, abbreviated: Boolean) {
            when {
                item.isSidebar -> {
                    handleSidebarItem(item, this)
                }
                else -> {
                    if (abbreviated) {
                        abbrevCount++
                    } else {
                        fullCount++
                    }
                    if (isDebugEnabled) {
                        log.debug("%s item %s", if (abbreviated) "abbrev" else "full", item.id)
                    }
                    updateItems.add(item)
                    // firstUpdate stays true until an item is actually picked. Example: if the
                    // first item has no image and the second has one, the second becomes the toc
                    // item.
                    if (firstUpdate) {
                        firstUpdate = !pickAsTocItem(item, null)
                    }
                    itemEvents.post(SectionItemEvent(SectionItemMessage.NEW_ITEM, item, isMoreUpdate))
                }
            }
        }

        /**
         * An action item ends the update without installing items; only "relogin" and "refresh"
         * have effects. In every case, END_UPDATE follows unless it is deferred for the sidebar.
         */
        override fun notifyEndUpdate(meta: FeedItem) {
            when {
                meta.action != null -> {
                    when (meta.action) {
                        "relogin" -> {
                            reset()
                            notifyObservers(Message.RELOGIN, meta.service)
                            endReached = true
                        }
                        "refresh" -> {
                            refreshRequested = true
                        }
                    }
                }
                else -> {
                    val sectionMeta = this@Section.meta
                    if (meta.noItemsText != null && meta.noItemsText != sectionMeta.noItemsText) {
                        sectionMeta.noItemsText = meta.noItemsText
                        markMetaModified()
                    }
                    log.debug("section %s: completed, %d abbrev, %d full", getDisplayTitle(), abbrevCount, fullCount)
                    // Keeps the old items findable through extraItems before the new list replaces
                    // them.
                    addExtraItems(items)

                    setItems(updateItems)
                    log.info("END UPDATE: %s", meta)
                    // The server says there are no further pages; with no items at all, the toc
                    // item is cleared.
                    if (meta.neverLoadMore) {
                        hasFeedItems = true
                        if (!hasItems()) {
                            setTocItem(null)
                        }
                    }

                    // Only a full update marks the items for saving, so saveChanges writes them to
                    // disk; a "more" update saves only modified metadata.
                    if (!isMoreUpdate) {
                        markModified(true)
                    }
                    saveChanges()

                    // After a full cover stories update with items, the next page is requested 100
                    // ms later.
                    if (!isMoreUpdate && isCoverStories && hasItems()) {
                        FlipboardManager.scheduleFunction(100L) { loadMore(this@Section, false) }
                    }
                    itemEvents.post(SectionItemEvent(SectionItemMessage.FETCH_ENDED, null, isMoreUpdate))
                }
            }

            // Defer END_UPDATE until the sidebar is complete when the section asks to wait for it
            if (!sidebarComplete && this@Section.meta.shouldWaitForSidebar) {
                pendingEndUpdate = true
            } else {
                notifyObservers(Message.END_UPDATE, createEndExtras())
            }
        }

        /**
         * Extras for END_UPDATE: "refresh" is true for a full update and false for a "more"
         * update.
         */
        fun createEndExtras(): Map<String, Any> {
            var extras: MutableMap<String, Any> = ArrayMap<String, Any>()

            extras["refresh"] = !isMoreUpdate
            return extras
        }

        /**
         * END_UPDATE follows EXCEPTION, so listeners waiting for an end message still finish.
         */
        override fun notifyException(e: Exception) {
            log.error("exception in section %s: %E", tocSection.remoteid, e)
            notifyObservers(Message.EXCEPTION, e)
            notifyObservers(Message.END_UPDATE, createEndExtras())
        }
    }

    /**
     * On success, the contributor is dropped from the local list before the caller and observers
     * are told. On failure, only the caller hears of it.
     */
    fun removeContributor(magazineTarget: String, contributorToRemove: Commentary, observer: Flap.TypedResultObserver<in Map<String, Any>>?) {
        FlipboardManager.removeMagazineContributor(magazineTarget, contributorToRemove.userid, object : Flap.TypedResultObserver<Map<String, Any>> {
            override fun notifySuccess(result: Map<String, Any>) {
                contributors?.remove(contributorToRemove)
                observer?.notifySuccess(result)
                notifyObservers(Message.CONTRIBUTORS_CHANGED, null)
            }

            override fun notifyFailure(msg: String) {
                observer?.notifyFailure(msg)
            }
        })
    }

    sealed class SectionChanged {
        class InviteToContribute(@JvmField val invite: Invite) : SectionChanged()
    }

    /**
     * Posted on itemEvents; item is null for FETCH_STARTED and FETCH_ENDED.
     */
    class SectionItemEvent(message: SectionItemMessage, @JvmField val item: FeedItem?, @JvmField var isMore: Boolean) : RxBusOld.Event<SectionItemMessage>(message) {
        /** Whether the fetch appends to the items (a "more" fetch) rather than replacing them. */
        val append: Boolean
            get() = isMore
    }
    enum class SectionItemMessage {
       FETCH_TRIGGERED, FETCH_STARTED, NEW_ITEM, FETCH_ENDED
    }

    /**
     * SerializedName maps the JSON values "public" and "private" to these constants, and toString
     * returns that same key.
     */
    enum class MagazineVisibility(val key: String) {
        @SerializedName("public") publicMagazine("public"),
        @SerializedName("private") privateMagazine("private");

        override fun toString(): String {
            return key
        }
    }

    /**
     * isEndMessage is true for RELOGIN, END_UPDATE and EXCEPTION: the messages that close an
     * update.
     */
    enum class Message(val isEndMessage: Boolean) {
        IN_PROGRESS(false),
        NEW_TOC_ITEM(false),
        RELOGIN(true),
        END_UPDATE(true),
        EXCEPTION(true),
        NEW_COVER_ITEM(false),
        NEW_SIDEBAR_DATA(false),
        ACCEPT_INVITE(false),
        CONTRIBUTORS_CHANGED(false)
    }

    companion object {
        /**
         * Flag for activating section-related logs for debugging purposes.
         */
        val isDebugEnabled: Boolean = false

        val log: Log = Log.getLog("section")

        /**
         * Also used as the debounce time, in milliseconds, for metadata saves in init.
         */
        val pageSize = 1000

        val currentUser: User
            get() = FlipboardManager.user

        @JvmStatic
        val user: User
                get() = FlipboardManager.user

        val defaultFeedType = "profile"

        val pageboxProfileType = "pageboxProfile"

        /** The render hints type and style of the sidebar group that asks for a profile cover.  */
        @JvmStatic
        fun profileCoverType(): String = pageboxProfileType

        @JvmStatic
        fun profileCoverStyle(): String = "cover"

        /** The values of [TocSection.prominenceOverrideType] that the user can pick (null: the server's choice). */
        const val PROMINENCE_TYPE_DEFAULT = "default"
        const val PROMINENCE_TYPE_LISTED = "listed"
        const val PROMINENCE_TYPE_DETAILED = "detailed"

        const val FEED_TYPE_TOPIC = "topic"
        const val TYPE_BOARD = "board"

        @JvmField
        val defaultSectionType: String? = null

        @JvmStatic
        fun getServices(): Services = Services

        @JvmStatic
        fun refresh(section: Section, nitems: Boolean): Boolean = refreshSection(section, nitems)

        @JvmStatic
        fun setActive(section: Section, active: Boolean) {
            section.setActive(active)
        }

        @JvmStatic
        fun isMuted(item: FeedItem): Boolean {
            return user.isItemMuted(item)
        }

        @JvmStatic
        fun refreshSection(section: Section, nitems: Boolean): Boolean {
            return section.refreshInternal(nitems, null, -1)
        }

        /**
         * Pages on from the last item that has a next-page key; with none, the next page is null.
         */
        @JvmStatic
        fun loadMore(section: Section, c: Boolean): Boolean {
            var maxIds = section.items.mapNotNull { r -> r.nextPageKey }
            return section.refreshPage(c, maxIds.lastOrNull(), null)
        }

        /**
         * Stops at the first item pickAsTocItem accepts. If none is accepted, a previously set toc
         * item is cleared and NEW_TOC_ITEM is sent with null.
         */
        @JvmStatic
        fun pickTocItemFromList(section: Section) {
            for (item in section.items) {
                if (section.pickAsTocItem(item, null)) {
                    return
                }
            }
            if (section.tocItem != null) {
                section.tocItem = null
                section.notifyObservers(Message.NEW_TOC_ITEM, null)
            }
        }

        /**
         * Prefers the user service's profile section id, then the user service's name, then the
         * account's service.
         */
        private fun accountRemoteId(account: Account): String {
            val service = account.getUserService()
            val profileSection = service?.profileSection
            return profileSection?.remoteid ?: service?.service ?: account.service
        }

        /**
         * Returns null for a null item, other item types, or a type-8 item whose type is not
         * "feed".
         */
        @JvmStatic
        fun fromListItem(item: ContentDrawerListItem?): Section? {
            if (item != null) {
                if (item.itemType == 4) {
                    return Section(item as ConfigSection)
                } else if (item.itemType == 8) {
                    if ((item as SectionListItem).type == "feed") {
                        return Section(item as ContentDrawerListItemSection)
                    }
                }
            }
            return null
        }

        /**
         * Builds a section from the stored "descriptor" blob and takes position and id from the
         * "pos" and "id" columns. Any failure, including a descriptor without a remote id, is
         * printed and gives null.
         */
        @JvmStatic
        fun fromDatabase(dh: DatabaseHandler): Section? {
            val bs = dh.getBlob("descriptor")
            if (bs != null) {
                try {
                    val section = JsonSerializationWrapper.fromBytes(bs, TocSection::class.java)
                    if (section != null) {
                        // Thrown inside the try, so a descriptor without a remote id ends in the
                        // catch and the method returns null.
                        if (section.remoteid == null) {
                            throw TypeCastException("null cannot be cast to non-null type kotlin.String")
                        }
                        val section2 = Section(section)
                        section2.position = dh.getInt("pos")
                        section2.databaseId = dh.getInt("id")
                        return section2
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return null
        }

        const val notificationsId = "auth/flipboard/curator%2Fnotifications"
        const val likesId = "flipboard/curator%2Flikes"

        @JvmField
        val sharedWithYouId = "sharedWithYou"

        @JvmField
        val flipsByFriendsFeedType = "flipsByFriends"

        const val featuredMagazineId = "259206932"

        const val sharedWithYouMagazineId = "auth/flipboard/curator/magazine/sharedwithyou"

        const val fullContentGuideId = "synthetic/fullContentGuide"

        /**
         * isCoverStories compares the remote id with this value.
         */
        @JvmField
        var coverStoriesId = "auth/flipboard/coverstories"

        @JvmField
        var curatorLikesId = "auth/flipboard/curator%2Flikes"
        @JvmField
        val privateProfileId = "privateProfile"

        /**
         * Service name for the default, Flipboard service.
         */
        @JvmField
        var flipboardServiceName = "flipboard"

        @JvmField
        var boardFeedType = "board"
        @JvmField
        var profileFeedType = "profile"

        @JvmField
        var magazineFeedType = "magazine"
        @JvmField
        var topicFeedType = "topic"
        @JvmField
        var highDensityName = "highDensity"
        @JvmField
        var lowDensityName = "lowDensity"
        @JvmField
        var smartDensityName = "smartDensity"
    }
}
