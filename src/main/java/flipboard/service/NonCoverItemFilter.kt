/*
 * Predicate keeping feed items that are not section covers; input must be a non-null FeedItem.
 */
package flipboard.service

import flipboard.model.FeedItem

// Function1<FeedItem, Boolean>: filter non-cover items
object NonCoverItemFilter : Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean {
        val item = p1 as FeedItem
        return !item.isSectionCover
    }
}
