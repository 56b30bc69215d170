package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import okhttp3.HttpUrl
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * What the app knows about the kinds of feed items: which types it can show, which it can fetch activity for,
 * and how to get from a wrapper item (an activity, a flip) to the item it is about.
 */
object ItemUtil {

    /** Every item type the section views know how to show (lower case). */
    @JvmField
    val allItemTypes: Set<String> = setOf(
            "post", "image", "video", "audio", "album", "status", "section", "sectioncover", "group", "sidebar",
            "pagebox", "activity", "comment", "native-ad", "promotedaction", "promotedvideo",
            "synthetic-rate-me", "synthetic-action-refresh", "synthetic-client-unknown-item-type")

    /** Item types whose social activity (likes, comments, shares) can be fetched ahead of time. */
    @JvmField
    val preloadableItemTypes: Set<String> = setOf("post", "image", "video", "audio", "album", "status", "section")

    /** The pagebox render hints types a section page can show in a group. */
    @JvmField
    val pageboxTypes: Set<String> = setOf(
            SidebarGroup.RenderHints.PAGEBOX_GRID, SidebarGroup.RenderHints.PAGEBOX_LIST,
            SidebarGroup.RenderHints.PAGEBOX_EXPANDABLE, SidebarGroup.RenderHints.PAGEBOX_CAROUSEL,
            SidebarGroup.RenderHints.PAGEBOX_CREATE_ACCOUNT, SidebarGroup.RenderHints.PAGEBOX_ADD_SERVICE,
            SidebarGroup.RenderHints.PAGEBOX_FIND_FRIENDS, SidebarGroup.RenderHints.PAGEBOX_COMPLETE_PROFILE,
            SidebarGroup.RenderHints.PAGEBOX_SUGGESTED_FOLLOW_PEOPLE,
            SidebarGroup.RenderHints.PAGEBOX_SUGGESTED_FOLLOW_MAG_MAKERS,
            SidebarGroup.RenderHints.PAGEBOX_SUGGESTED_FOLLOW_MAGAZINES)

    // What the detail web views fetched, by kind (counted for the network usage events)
    @JvmField val imageFetchCount = AtomicInteger()
    @JvmField val imageFetchBytes = AtomicLong()
    @JvmField val flipmagFetchCount = AtomicInteger()
    @JvmField val flipmagFetchBytes = AtomicLong()
    @JvmField val rssFetchCount = AtomicInteger()
    @JvmField val rssFetchBytes = AtomicLong()
    @JvmField val otherFetchCount = AtomicInteger()
    @JvmField val otherFetchBytes = AtomicLong()

    /** An item can be shown when it has an id and a type the app knows. */
    @JvmStatic
    fun isValidItem(item: FeedItem?): Boolean {
        val type = item?.type ?: return false
        return item.id != null && allItemTypes.contains(type.toLowerCase())
    }

    /** The item an activity item is about (the item it refers to); other items stand for themselves. */
    @JvmStatic
    fun unwrapActivity(item: FeedItem?): FeedItem? {
        if (item != null && item.isActivityItem) {
            return item.refersTo ?: item
        }
        return item
    }

    /** The item to show for [item]: the one an activity is about, then the original of a flip. */
    @JvmStatic
    fun resolveItem(item: FeedItem?): FeedItem? = unwrapActivity(item)?.findOriginal()

    @JvmStatic
    fun resolveOriginal(item: FeedItem?): FeedItem? = resolveItem(item)

    /** The remote ids of the topics an item is tagged with (ads are targeted by them). */
    @JvmStatic
    fun getTopicSectionIds(item: FeedItem?): List<String> =
            item?.relatedTopics?.mapNotNull { it.remoteid } ?: emptyList()

    /** Right-to-left items (Arabic, Hebrew, Persian, Urdu) lay their image out on the left. */
    @JvmStatic
    fun isArabicItem(item: FeedItem?): Boolean {
        val language = item?.language?.toLowerCase() ?: return false
        return language.startsWith("ar") || language.startsWith("he") || language.startsWith("iw")
                || language.startsWith("fa") || language.startsWith("ur")
    }

    @JvmStatic
    fun shouldShowImageOnLeft(item: FeedItem?): Boolean = isArabicItem(item)

    /** The URL of a flipped magazine page as the detail view loads it: marked as asked for by this app. */
    @JvmStatic
    fun getFlipmagUrl(sourceMagazineURL: String?): String? {
        if (sourceMagazineURL == null) {
            return null
        }
        val url = HttpUrl.parse(sourceMagazineURL) ?: return sourceMagazineURL
        return url.newBuilder().setQueryParameter("client", "android").build().toString()
    }
}
