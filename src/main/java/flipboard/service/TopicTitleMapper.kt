/*
 * Maps a feed item to the title of its topic section link, or to null when the item has no such
 * link.
 */
package flipboard.service

import flipboard.model.FeedItem

// Function1 for FeedItem -> topicSectionLink?.title
object TopicTitleMapper : Function1<Any?, String?> {
    override fun invoke(p1: Any?): String? {
        val item = p1 as FeedItem
        return item.topicSectionLink?.title
    }
}
