/*
 * Predicate matching feed items whose id equals the given id; null or non-FeedItem input fails the
 * cast.
 */
package flipboard.service

import flipboard.model.FeedItem

// Filter: itemId == item.id
internal class NestedItemIdMatcher(private val targetId: String) : Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean {
        val item = p1 as FeedItem
        return item.id == targetId
    }
}
