/*
 * Models one item of a feed as it arrives from JSON, including articles, images, videos, albums,
 * groups, ads, sections and synthetic client items, and derives display and social state from
 * those raw fields. Many getters fall back along related items: the primary item (the first
 * non-comment entry of referredByItems), the original reached through original and originalFlip,
 * the parent group and nested inline or album items. Social state lives in the lazily created
 * commentary. setActivity, setNewCommentary and setShared replace or mutate it on the main thread
 * and then tell weakly held CommentaryChangedObservers. Fields marked transient hold runtime-only
 * state that is not serialized.
 */
package flipboard.model

import android.support.v4.util.ArrayMap
import android.text.TextUtils
import com.facebook.ads.NativeAd
import com.google.gson.annotations.SerializedName
import flipboard.activities.FLPreferenceFragment
import flipboard.app.FlipboardApplication
import flipboard.json.JsonSerializable
import flipboard.service.FlipboardManager
import flipboard.service.ItemUtil
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.HttpUtil
import flipboard.toolbox.areUnrelated
import flipboard.toolbox.mutableLazy
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FLTextUtil
import flipboard.util.VideoUtil
import okhttp3.HttpUrl
import java.lang.ref.WeakReference

/**
 * Cloneable through a shallow super.clone(), so a clone shares its lists, images and commentary
 * with the source item.
 */
class FeedItem : JsonSerializable, Cloneable {

    /**
     * Time until which fetched activity stays fresh; it starts at 0, so shouldFetchActivity is
     * true for any non-negative expiry time until setActivity stores a real value.
     */
    @Transient
    var activityExpires: Long = 0

    // Falls back to the parent group's usage when this item has none of its own
    var additionalUsage: Map<String, Any>? = null
        get() = field ?: parentGroup?.additionalUsage
    var albumArtImage: Image? = null
    var article: FeedArticle? = null
    var artist: String? = null
    var audioURL: String? = null
    var backgroundColor: String? = null
    /**
     * Falls back to actionTitle when no explicit call-to-action text was given.
     */
    var callToActionText: String? = null
        get() = field ?: actionTitle
    var actionTitle: String? = null
    var action: String? = null
    var canRead: Boolean = false
    var contentService: String? = null
    var coverImage: Image? = null
        get() {
            val coverImage = field ?: section?.tileImage ?: tileImage ?: section?.image
            return coverImage ?: availableImage
        }
    var crossPosts: List<FeedItem>? = null
    var dateCreated: Long = 0
    var description: String? = null
    var duration: Float = 0.toFloat()
    var endOfArticleHTML: String? = null
    var excerptText: String? = null
    var strippedExcerptText: String? = null
        /**
         * Synchronized because the first read converts excerptText and then nulls it; two
         * unsynchronized readers could otherwise see excerptText cleared before the stripped copy
         * was stored.
         */
        @Synchronized get() {
            if (field == null && excerptText != null) {
                // Strips HTML and truncates once; after this the raw excerpt is dropped, so later
                // reads of excerptText return null.
                field = FLTextUtil.truncateForPreview(HttpUtil.stripHtml(excerptText!!))
                excerptText = null
            }
            return field
        }
    var feedTitle: String? = null
    var feedType: String? = null
    var flipboardSocialId: String? = null
        private set
    var fullText: String? = null
    var groupId: String? = null
    var groupRenderHints: FeedItemRenderHints? = null
    var groupType: String? = null
    var groups: List<SidebarGroup>? = null
    var h264URL: String? = null
    var hashCode: Long = 0
    var hideCaretIcon: Boolean = false
    var hideContributors: Boolean = false
    var hideOnCover: Boolean = false
    var hideTimelineDate: Boolean = false
    var hostDisplayName: String? = null
    var id: String? = null
    var image: Image? = null
    var imageAttribution: String? = null
    var imageURL: String? = null
    var impressionTrackingUrls: List<String>? = null
    var impressionValue: String? = null
    var inlineImage: Image? = null
    var inlineItems: List<FeedItem>? = null
    var invite: Invite? = null
    var isRead: Boolean = false
    var isRetweetText: Boolean = false
        private set
    var itemPrice: String? = null
    var items: List<FeedItem>? = null
    var language: String? = null
    var license: String? = null
    var clickTrackingUrls: List<String>? = null
    var clickValue: String? = null
    var magazineTarget: String? = null
    var magazineVisibility: String? = null
    var mainItem: FeedItem? = null
    var meteringEnabled: Boolean = false
    var neverLoadMore: Boolean = false
    /**
     * Falls back to the item id, so an item with no explicit page key pages from its own id.
     */
    var nextPageKey: String? = null
        get() = field ?: id
    var noItemsText: String? = null
    var notificationType: String? = null
    var nsfw: Int = 0
    /**
     * Link to the item this one was derived from; findOriginal follows it before originalFlip.
     */
    private var original: FeedItem? = null
    var originalFlip: FeedItem? = null
    var pageKey: String? = null
    var partnerID: String? = null
    var postedBy: String? = null
    var posterImage: Image? = null
        private set
    var preselected: Boolean = false
    var profileSectionLink: FeedSectionLink? = null
    var publisher: String? = null
    var referredByItems: List<FeedItem>? = null
    var refersTo: FeedItem? = null
    var remoteid: String? = null
    var rssBaseURL: String? = null
    var rssCustomClasses: String? = null
    var rssText: String? = null
    var section: FeedSection? = null
        private set
    var sectionID: String? = null
    var sectionLinks: List<FeedSectionLink>? = null
    var sidebarType: String? = null
    var similarItems: List<FeedItem>? = null
    var sourceAMPURL: String? = null
    var sourceDomain: String? = null
    var sourceMagazineURL: String? = null
    // Falls back along the chain of primary items until one has a source URL
    var sourceURL: String? = null
        get() {
            // An item with its own URL stops here; otherwise the lookup recurses into the primary
            // item, and ends with null when the item is its own primary.
            field?.let { return it }
            val primaryItem = primaryItem
            return if (primaryItem === this) null else primaryItem.sourceURL
        }
    var subhead: String? = null
    var subtitle: String? = null
    var subtype: String? = null
    var success: Boolean = false
    var text: String? = null
    var textColor: String? = null
    var tileImage: Image? = null
    var time: Long = 0
    var title: String? = null
    var totalCount: Int = 0
    var urls: List<String>? = null
    var urlsToPrepareForMinimalOffline: List<String>? = null
    var user: UserServices? = null
    var videoEmbedHTML: String? = null
    var videoInfo: Ad.VideoInfo? = null
    var videoService: String? = null
    var videoSiteURL: String? = null
    var visibilityDisplayName: String? = null
    var wantsFullPage: Boolean = false
    var pinnedNotification: Boolean = false
    /**
     * Default weight of 0.5 when the feed gives none.
     */
    var prominence = 0.5f
    @Transient
    var facebookNativeAd: NativeAd? = null
    var sponsored: Boolean = false
    var EOS: Boolean = false
    var canLike = true
    var canUnlike = true
    var canFetchCommentary = true
    var canReply = true
    var canShare = true
    var canShareLink = true
    var canUnread = true
    var canAutoplay = true
    var canSaveImage = true

    /**
     * The delegate is transient so the observer list is never serialized; it is created on first
     * access through mutableLazy.
     */
    @delegate:Transient
    var commentaryChangedObservers: MutableList<WeakReference<CommentaryChangedObserver>> by mutableLazy<MutableList<WeakReference<CommentaryChangedObserver>>>(CommentaryChangedObserversInitializer)

    /**
     * Maps the JSON key "private" onto a Kotlin-friendly property name.
     */
    @SerializedName("private")
    var _private: Boolean = false

    var metricValues: AdNativeImpressionValues? = null
    /**
     * Set at runtime on children of a group so that additionalUsage can inherit the group's usage
     * data.
     */
    @Transient
    var parentGroup: FeedItem? = null
    @Transient
    var flintAd: Ad? = null
    @Transient
    var hideCaptionInAttribution: Boolean = false
    @Transient
    var hideAvatar: Boolean = false

    var customizer: FeedItemCustomizer? = null

    @delegate:Transient
    val plainText: String? by lazy(HtmlStrippedTextInitializer(this))

    var service: String? = null

    @delegate:Transient
    val strippedTitle: String? by lazy(HtmlStrippedTitleInitializer(this))

    @delegate:Transient
    var commentary: CommentaryResult.Item by mutableLazy<CommentaryResult.Item>(EmptyCommentaryInitializer)

    constructor() {}

    var authorDisplayName: String? = null
        get() = hostDisplayName ?: field ?: authorUsername
    var authorUsername: String? = null
    var userid: String? = null

    var authorImage: Image? = null
    var type: String? = null

    /**
     * Builds an item describing the author behind a section link, with the link's image URL as the
     * only image source.
     */
    constructor(link: FeedSectionLink) {
        this.service = link.service
        this.authorUsername = link.username
        this.userid = link.userID
        this.authorDisplayName = link.title
        this.sourceURL = link.sourceURL
        this.authorImage = Image(link.imageURL, null, null, null, null, null)
    }

    constructor(type: String) {
        this.type = type
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    fun canLike(service: ConfigService): Boolean {
        return service.supportsLike && canLike
    }

    fun canUnlike(service: ConfigService): Boolean {
        // Unliking requires liking to be possible first, then service support and the item's own
        // flag.
        return canLike(service) && service.supportsUnlike && canUnlike
    }

    fun canShare(service: ConfigService): Boolean {
        // Sharing also needs at least one share button title key on the service, since without one
        // there is no button to show.
        return canShare && service.canShare && (service.primaryShareButtonTitleKey != null || service.secondaryShareButtonTitleKey != null)
    }

    var isLiked: Boolean
        get() {
            // Like state is tracked per account; an item whose social service has no signed-in
            // account always reads as not liked.
            val account = FlipboardManager.user.getAccountForService(socialServiceName())
            return if (account != null) commentary.isLiked(account) else false
        }
        set(value) {
            val account = FlipboardManager.user.getAccountForService(socialServiceName())
            // Observers are told only when setLiked reports an actual change, so assigning the
            // current value is silent.
            if (account != null && commentary.setLiked(value, account)) {
                notifyCommentaryChanged()
            }
        }

    val flipboardSocialActivityId: String?
        get() = if ("flipboard" == service) id else flipboardSocialId

    val customizerVideoUrl: String?
        get() = customizer?.url

    fun findOriginal(): FeedItem {
        // Recursion goes to the deepest ancestor; the original chain is tried first and
        // originalFlip only when it yields nothing, and an item with neither link is its own
        // original.
        var original: FeedItem? = this.original?.findOriginal()
        if (original == null) {
            original = originalFlip?.findOriginal()
        }
        return original ?: this
    }

    fun canShowOnCover(): Boolean {
        return inlineImage?.canShowOnCover() == true || albumArtImage?.canShowOnCover() == true || image?.canShowOnCover() == true
    }

    fun hasImage(): Boolean {
        val image = availableImage
        return image != null && (image.hasValidUrl() || image.drawable != null)
    }

    fun getCroppableImages(maxImages: Int): List<Image> {
        // The item itself plus its inline image items, in that order; non-image inline items are
        // skipped.
        val images = listOf(this, *inlineItems?.filter { it.isImage }.orEmpty().toTypedArray())
                .mapNotNull { it.availableImage }
        // Images marked noCrop are dropped before the limit applies; for example three images with
        // the middle one noCrop and maxImages 1 yield only the first.
        return images.filter { !it.noCrop() }.take(maxImages)
    }

    fun getAudioItem(url: String?): FeedItem? {
        return if (url == null) {
            null
        } else if (isAudio && url == audioURL) {
            this
        } else {
            inlineItems?.find { it.isAudio && url == it.audioURL }
        }
    }

    fun getBestUrl(width: Int, height: Int): String? {
        val image = availableImage
        return if (image == null) {
            null
        } else {
            val largeUrl = image.largeURL
            // The GIF check runs only when the "animate_gifs" preference is on; that preference
            // defaults to the low-memory flag.
            val maybeVideo: String? = if (largeUrl != null && FlipboardManager.sharedPrefs.getBoolean("animate_gifs", FLPreferenceFragment.lowMemory)) HttpUtil.resolveMimeType(null, HttpUtil.getFileExtension(largeUrl)) else null
            // A large URL whose extension resolves to a MIME type containing "gif" is returned as
            // is, so the animation is kept; every other case gets the size-fitted URL.
            largeUrl.takeIf { maybeVideo != null && maybeVideo.contains("gif") }
                    ?: image.getBestFitUrl(width, height)
        }
    }

    fun getSectionLink(sectionLinkType: String): FeedSectionLink? {
        // The first link of the requested type, or null when there is none or sectionLinks is
        // null.
        return sectionLinks?.filter { it.isType(sectionLinkType) }?.getOrNull(0)
    }

    fun hasReferredByItems(): Boolean {
        return !referredByItems.isNullOrEmpty()
    }

    fun isType(type: String): Boolean {
        return this.type == type
    }

    val isActivityItem: Boolean
        get() = isType("activity")

    val isAlbum: Boolean
        get() = isType("album")

    val isAMP: Boolean
        get() = !TextUtils.isEmpty(sourceAMPURL)

    val isAudio: Boolean
        get() = isType("audio")

    val isComment: Boolean
        get() = TYPE_COMMENT == type

    val isImage: Boolean
        get() = isType("image")

    val isFlipboardItem: Boolean
        get() = "flipboard".equals(service, ignoreCase = true) || "googlereader".equals(service, ignoreCase = true)

    val isFlipmagItem: Boolean
        get() = sourceMagazineURL != null

    val isGoogleReaderItem: Boolean
        get() = "googlereader" == service && ("googlereader" == sectionID || sectionID != null && sectionID!!.startsWith("auth/googlereader"))

    val isGroup: Boolean
        get() = isType("group")

    fun isLikeSubtype(): Boolean {
        return "like" == subtype
    }

    val isMultiPage: Boolean
        get() {
            val span = customizer?.customizations?.itemRenderHints?.multipageSpan
            // A missing span or a span of zero or less means single page, matching the -1 default
            // of multiPageSpan.
            return span != null && span > 0
        }

    val isNativeAd: Boolean
        get() = isType(TYPE_NATIVE_AD)

    val isPagebox: Boolean
        get() = isType("pagebox")

    fun isPost(): Boolean {
        return isType("post")
    }

    val isPromotedAction: Boolean
        get() = isType(TYPE_PROMOTED_ACTION)

    val isPromotedVideo: Boolean
        get() = isType(TYPE_PROMOTED_VIDEO)

    val isRateMe: Boolean
        get() = isType(TYPE_RATE_ME)

    val isRoundUpPage: Boolean
        get() = !similarItems.isNullOrEmpty()

    val isRssItem: Boolean
        get() = rssText != null && rssBaseURL != null

    val isSection: Boolean
        get() = isType(TYPE_SECTION)

    val isSectionCover: Boolean
        get() = isType("sectionCover")

    val isSidebar: Boolean
        get() = isType("sidebar")

    val isStoryBoard: Boolean
        get() = FlipboardApplication.instance.isPhone && "carousel" == groupRenderHints?.preferredLayoutStyle

    val isVideo: Boolean
        get() = isType("video")

    val isAttributionAdd: Boolean
        get() = !isAttributionTweet && "status" == type

    val isAttributionLike: Boolean
        get() = "like" == type

    val isAttributionTweet: Boolean
        get() = "twitter" == service

    fun hasServiceItem(): Boolean {
        // True when a non-comment referring item exists to act as the primary item.
        return primaryItem !== this
    }

    fun hideTimelineDate(): Boolean {
        // A creation date of 0 is treated as unknown, so the date is hidden as if requested.
        return hideTimelineDate || dateCreated == 0L
    }

    fun canShareUrl(): Boolean {
        return canShareLink && !sourceURL.isNullOrEmpty()
    }

    fun addObserver(observer: CommentaryChangedObserver): Boolean {
        // Held weakly, so an observer that is otherwise unreachable is dropped the next time
        // observers are notified.
        return commentaryChangedObservers.add(WeakReference(observer))
    }

    fun removeObserver(observer: CommentaryChangedObserver) {
        // Matches are collected first and removed afterwards, so the list is not changed while it
        // is being filtered.
        commentaryChangedObservers.filter { it.get() === observer }.forEach { commentaryChangedObservers.remove(it) }
    }

    private fun notifyCommentaryChanged() {
        // For safety, iterate over a new list since observers can modify the list at runtime.
        for (weakObserver in ArrayList(commentaryChangedObservers)) {
            val observer = weakObserver.get()
            if (observer != null) {
                observer.onCommentaryChanged(this)
            } else {
                // Cleared references are pruned from the live list while the copy is iterated.
                commentaryChangedObservers.remove(weakObserver)
            }
        }
    }

    fun setActivity(activity: CommentaryResult.Item?, activityExpires: Long) {
        if (activity != null) {
            // The update is posted to the main thread, so the new commentary is not yet visible
            // when this method returns.
            FlipboardManager.runOnMainThread(Runnable {
                this.activityExpires = activityExpires
                // Checked before the replacement, since afterwards the two would no longer be
                // compared.
                val hasChanged = commentary.hasChanged(activity)
                commentary = commentary.withActivity(activity)
                val account = FlipboardManager.user.getAccountForService(socialServiceName())
                // Assigning isLiked goes through its setter, which notifies observers on its own
                // when setLiked reports a change.
                isLiked = commentary.isLiked(account)
                if (hasChanged) {
                    notifyCommentaryChanged()
                }
            })
        }
    }

    /**
     * Generates a single-argument overload for Java callers, with reset defaulting to true.
     */
    @JvmOverloads
    fun setNewCommentary(commentary: CommentaryResult.Item?, reset: Boolean = true) {
        if (commentary != null) {
            FlipboardManager.runOnMainThread(Runnable {
                val oldCommentary = this.commentary.commentary
                val newCommentary = commentary.commentary
                if (oldCommentary != null && newCommentary != null) {
                    if (reset) {
                        // When the fresh list has no facepile entries, those of the old list are
                        // copied into it so the facepile survives the reset.
                        val shouldAddFacepile = !newCommentary.any { it.isFacepile }
                        if (shouldAddFacepile) {
                            oldCommentary.filterTo(newCommentary) { it.isFacepile }
                        }
                        this.commentary = commentary
                    } else {
                        // Paging mode: new entries are appended to the existing list, and only the
                        // page key of the type of the first new entry is advanced.
                        oldCommentary.addAll(newCommentary)
                        when (newCommentary.getOrNull(0)?.type) {
                            "like" -> this.commentary.likesPageKey = commentary.likesPageKey
                            "share" -> this.commentary.sharesPageKey = commentary.sharesPageKey
                            "comment" -> this.commentary.commentsPageKey = commentary.commentsPageKey
                        }
                    }
                }
                val account = FlipboardManager.user.getAccountForService(socialServiceName())
                // Like state is read from the passed-in commentary in both modes, and observers
                // are notified even when neither list was updated.
                isLiked = commentary.isLiked(account)
                notifyCommentaryChanged()
            })
        }
    }

    /** Returns true if we should try going to the server for activity (item type is valid and we can get activity) */
    fun canFetchActivity(): Boolean {
        return ItemUtil.preloadableItemTypes.contains(type) && canFetchCommentary
    }

    fun shouldFetchActivity(expiryTime: Long): Boolean {
        // True once the stored expiry is at or before the given time; for example an expiry of
        // 1000 checked against 1000 fetches again.
        return activityExpires <= expiryTime
    }

    fun setShared() {
        FlipboardManager.runOnMainThread(Runnable {
            // Uses the item's raw service, not socialServiceName(), to find the account.
            val account = FlipboardManager.user.getAccountForService(service)
            if (account != null) {
                commentary.setShared(true, account)
                notifyCommentaryChanged()
            }
        })
    }

    fun hasAnyActivity(): Boolean {
        // Cross-posts are checked recursively, so activity on any nested cross-post counts.
        return commentary.anyActivity() || crossPosts?.any { it.hasAnyActivity() } == true
    }

    fun canShowFullBleedImage(width: Float, height: Float): Boolean {
        val image = availableImage
        if (image != null && nsfw <= 0) {
            val density = FlipboardApplication.instance.resources.displayMetrics.density
            // width and height are multiplied by the screen size in pixels and divided by density,
            // giving a target in dp; for example 1.0 of a 1080 px wide screen at density 3 is 360
            // dp.
            val widthDp = width * AndroidUtil.getScreenWidth() / density
            val heightDp = height * AndroidUtil.getScreenHeight() / density
            // The image's original pixel size is compared with the dp target, so a 360x320 dp
            // target needs an image at least 360 by 320.
            val imageTooSmall = image.original_width < widthDp || image.original_height < heightDp
            val isFullBleed = !imageTooSmall && image.canShowFullBleed()
            // Aspect ratios must differ by less than 0.5; a 360x320 target has ratio 1.125, so
            // images between 0.625 and 1.625 pass.
            return isFullBleed && Math.abs(image.aspectRatio() - widthDp / heightDp) < 0.5
        }
        return false
    }

    fun hasDoubleChinAttribution(): Boolean {
        val primaryItem = primaryItem
        val original = primaryItem.findOriginal()
        val primaryItemIsFlipboard = "flipboard" == primaryItem.service
        // Both attribution checks need the primary item to derive from another item; this one
        // applies when the primary comes from Flipboard, hasRetweetAttribution when it does not.
        return original !== primaryItem && primaryItemIsFlipboard
    }

    fun hasRetweetAttribution(): Boolean {
        val primaryItem = primaryItem
        val original = primaryItem.findOriginal()
        val primaryItemIsFlipboard = "flipboard" == primaryItem.service
        return original !== primaryItem && !primaryItemIsFlipboard
    }

    fun hasSocialContext(): Boolean {
        return isStatus || !referredByItems.isNullOrEmpty()
    }

    fun hasItemActionBarAttribution(): Boolean {
        return referredByItems?.any { it.authorDisplayName != null } ?: false
    }

    val activityId: String
        get() {
            val section = section
            // Section items use their section's social id when one exists; every other path ends
            // with the item id, which must be non-null at that point.
            return if (isSection && section != null && section.socialId != null) section.socialId else {
                val service = socialServiceName()
                val flipboardSocialId = flipboardSocialId
                if ("flipboard" == service && flipboardSocialId != null) flipboardSocialId else id!!
            }
        }

    val socialId: String?
        get() = flipboardSocialId ?: id

    val itemActivityId: String?
        get() {
            val service = socialServiceName()
            return if ("flipboard" == service && flipboardSocialId != null) flipboardSocialId else id
        }

    fun socialServiceName(): String? {
        // socialId equals flipboardSocialId whenever flipboardSocialId is set, so in effect any
        // item with a Flipboard social id reports "flipboard" and all others report their own
        // service.
        return if (socialId != null && flipboardSocialId != null && socialId == flipboardSocialId) "flipboard" else service
    }

    val authorSectionLink: FeedSectionLink?
        get() = getSectionLink("author")

    val articleUrl: String?
        get() = article?.url

    val detailSectionLink: FeedSectionLink?
        get() = getSectionLink("link")

    fun canSaveImage(): Boolean {
        val image = availableImage
        // All four conditions must hold before the source domain is checked; an item with no
        // source URL can never be saved.
        var canSave = canSaveImage && image != null && image.hasValidUrl() && image.canSaveImage
        val sourceURL = sourceURL ?: return false
        val host = HttpUrl.parse(sourceURL)?.host()
        val blacklist = FlipboardManager.remoteConfigSettings.PhotoSaveDomainBlacklist
        if (host != null && blacklist != null) {
            // blacklist entries are compared to the host without their "www." part
            val lowerHost = host.toLowerCase().removePrefix("www.")
            if (blacklist.any { lowerHost == it.replace(Regex("www."), "") }) {
                canSave = false
            }
        }
        return canSave
    }

    override fun equals(other: Any?): Boolean {
        // Equality needs two non-null ids that match and matching hashCode fields; the hash below
        // uses only the id, so equal items always hash alike.
        return other is FeedItem && id != null && other.id != null && other.id == id && hashCode == other.hashCode
    }

    override fun hashCode(): Int {
        return id?.hashCode() ?: 0
    }

    fun hasReason(): Boolean {
        return reason?.sectionLinks?.isNotEmpty() == true
    }

    fun isAuthor(user: User): Boolean {
        // Only an item whose primary is another item can have an author; a uid of "0" never counts
        // as a match.
        return if (primaryItem !== this) {
            val userid = primaryItem.userid
            user.uid != null && "0" != user.uid && user.uid == userid
        } else {
            false
        }
    }

    fun shouldAutoPlay(): Boolean {
        return customizer?.customizations?.itemRenderHints?.autoplay == true
    }

    val magazineSectionLink: FeedSectionLink?
        get() = getSectionLink("magazine")

    val moreStoriesSectionLink: FeedSectionLink?
        get() = getSectionLink("moreStories")

    val topicSectionLink: FeedSectionLink?
        get() = getSectionLink("topic")

    val isStatus: Boolean
        get() = isType("status")

    val originalWidth: Int
        get() = availableImage?.original_width ?: 0

    val originalHeight: Int
        get() = availableImage?.original_height ?: 0

    val idString: String?
        get() = if (id != null) id!!.toString() else null

    val availableImage: Image?
        get() {
            // A video's poster is preferred; an album uses the first image found among its items,
            // searched recursively, and falls through to the item's own images only when none has
            // one.
            if (isVideo && posterImage != null) {
                return posterImage
            } else if (isAlbum && items != null) {
                items?.mapNotNull { it.availableImage }?.firstOrNull()?.let {
                    return it
                }
            }
            return inlineImage ?: albumArtImage ?: image
        }

    val captionItem: FeedItem?
        get() {
            val primaryItem = primaryItem
            val plainText = primaryItem.plainText
            // A caption comes only from a distinct primary item whose plain text is non-empty and
            // is judged unrelated to this item's title.
            return if (primaryItem !== this && !TextUtils.isEmpty(plainText) && areUnrelated(title, plainText)) primaryItem else null
        }

    val imageCount: Int
        get() {
            // The item counts once if it has a usable croppable image, plus one per inline image
            // item that is not noCrop; for example an own image and two croppable inline images
            // give 3.
            val ownImageCount = if (hasImage() && availableImage?.noCrop() == false) 1 else 0
            val inlineImageCount = inlineItems?.count { it.isImage && it.availableImage?.noCrop() == false } ?: 0
            return ownImageCount + inlineImageCount
        }

    val imageUrl: String?
        get() = if (isVideo && posterImage != null) {
            posterImage!!.image
        } else if (isAlbum && items != null) {
            // Size is ranked above source: any medium URL from the three images wins over every
            // large one, and large over small.
            items?.mapNotNull { it.imageUrl }?.firstOrNull()
                    ?: inlineImage?.mediumURL ?: albumArtImage?.mediumURL ?: image?.mediumURL
                    ?: inlineImage?.largeURL ?: albumArtImage?.largeURL ?: image?.largeURL
                    ?: inlineImage?.smallURL ?: albumArtImage?.smallURL ?: image?.smallURL
        } else {
            inlineImage?.mediumURL ?: albumArtImage?.mediumURL ?: image?.mediumURL
                    ?: inlineImage?.largeURL ?: albumArtImage?.largeURL ?: image?.largeURL
                    ?: inlineImage?.smallURL ?: albumArtImage?.smallURL ?: image?.smallURL
        }

    /**
     * Maximal bounds request the biggest fitting URL, still subject to the GIF rule in getBestUrl.
     */
    fun getLargestUrl() = getBestUrl(Int.MAX_VALUE, Int.MAX_VALUE)

    val inlineH264OrYoutubeVideoItem: FeedItem?
        get() = inlineItems?.filter { it.isVideo && (it.h264URL != null || "youtube.com" == it.sourceDomain && it.sourceURL != null) }?.getOrNull(0)

    val overlayCustomizations: List<OverlayCustomizations>?
        get() = itemRenderHints?.overlays

    val multiPageSpan: Int
        get() {
            val span = customizer?.customizations?.itemRenderHints?.multipageSpan
            return span ?: -1
        }

    val galleryCustomizations: List<GalleryCustomizations>?
        get() = customizer?.customizations?.itemRenderHints?.galleryLayout

    val articlePartnerID: String?
        get()  {
            return article?.partnerID ?: partnerID
        }

    val contentConfigService: ConfigService?
        get() = contentService?.let { service ->
            FlipboardManager.getConfigService(service)
        }

    val itemRenderHints: CustomizationsRenderHints?
        get() = customizer?.customizations?.itemRenderHints

    val primaryItem: FeedItem
        get() {
            return referredByItems?.firstOrNull { !it.isComment } ?: this
        }

    val relatedTopics: List<FeedSectionLink>
        get() = sectionLinks?.filter { it.isType("topic") } ?: emptyList()

    val displayStyle: String
        get() = when {
            isFlipmagItem -> "magazine"
            isImage -> "image"
            isRssItem -> "rss"
            isVideo -> "video_" + VideoUtil.getVideoTypeName(VideoUtil.getVideoType(this))
            isAMP -> "amp_webview"
            else -> "embedded_webview"
        }

    val adMetricValues: AdNativeImpressionValues?
        get() = metricValues ?: flintAd?.metric_values

    val sectionIdToReportWhenFlagged: String?
        get() {
            val reason = reason
            // The first reason link's remote id is preferred over the item's own section id.
            val sectionID = reason?.sectionLinks?.firstOrNull()?.remoteid ?: sectionID
            // Cover-stories items report the author's section instead, taken from the primary
            // item, or from this item when only it has section links.
            if (Section.coverStoriesId == sectionID) {
                var item = primaryItem
                if (item.sectionLinks == null || item.sectionLinks!!.isEmpty()) {
                    // Fallback to item itself if primary item doesn't have section links.
                    if (sectionLinks?.isNotEmpty() == true) {
                        item = this
                    }
                }
                // An empty author remote id is treated as missing, falling back to the section id.
                return item.authorSectionLink?.remoteid?.takeIf { it.isNotEmpty() } ?: sectionID
            }
            return sectionID
        }

    var reason: Note? = null

    class Note : JsonSerializable() {

        var text: String? = null
        var sectionLinks: List<FeedSectionLink>? = null
    }

    val source: List<Map<String, Any>>?
        get() = referredByItems?.map { item ->
            val role = ArrayMap<String, Any>()
            item.userid?.let { role[UsageEvent.SourceData.id.name] = it }
            item.service?.let { role[UsageEvent.SourceData.service_id.name] = it }
            userid?.let { role[UsageEvent.SourceData.original_id.name] = it }
            service?.let { role[UsageEvent.SourceData.original_service_id.name] = it }
            role
        }

    interface CommentaryChangedObserver {
        fun onCommentaryChanged(item: FeedItem)
    }

    companion object {

        /**
         * JvmField vars expose plain static fields to Java callers; TYPE_COMMENT is a compile-time
         * constant instead.
         */
        @JvmField var TYPE_ALBUM = "album"
        @JvmField var TYPE_NATIVE_AD = "native-ad"
        @JvmField var TYPE_PROMOTED_ACTION = "promotedAction"
        @JvmField var TYPE_PROMOTED_VIDEO = "promotedVideo"
        @JvmField var TYPE_RATE_ME = "synthetic-rate-me"
        @JvmField var TYPE_SECTION = "section"
        const val TYPE_COMMENT = "comment"

        @JvmField var TYPE_REFRESH = "synthetic-action-refresh"
        @JvmField var TYPE_UNKNOWN = "synthetic-client-unknown-item-type"
    }
}
