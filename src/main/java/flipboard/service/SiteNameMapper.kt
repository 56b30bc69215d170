/*
 * Maps a feed item to the source name ItemDisplayUtil gives for it; the input must be a FeedItem.
 */
package flipboard.service

import flipboard.model.FeedItem

// Function1 for FeedItem -> ItemDisplayUtil.getSourceName(it)
object SiteNameMapper : Function1<Any?, String?> {
    override fun invoke(p1: Any?): String? {
        val item = p1 as FeedItem
        return flipboard.gui.section.ItemDisplayUtil.getSourceName(item)
    }
}
