/*
 * Casts the argument to FeedItem, so anything else throws ClassCastException; an item with no
 * child list adds nothing when the results are flattened.
 */
package flipboard.service

import flipboard.model.FeedItem

// Function1 that returns item.items?.asSequence() ?: emptySequence()
object AlbumChildItemsMapper : Function1<Any?, Sequence<FeedItem>> {
    override fun invoke(p1: Any?): Sequence<FeedItem> {
        val item = p1 as FeedItem
        return item.items?.asSequence() ?: emptySequence<FeedItem>()
    }
}
