/*
 * Filter that keeps a feed item only when the item is non-null and has a non-null, non-empty list
 * of child items.
 */
package flipboard.activities

import flipboard.model.FeedItem
import rx.functions.Func1

internal class NonEmptyItemFilter(private val observer: RelatedSectionPreloadObserver) : Func1<Any?, Boolean> {

    override fun call(o: Any?): Boolean {
        val item = o as FeedItem?
        val items = item?.items
        return items != null && !items.isEmpty()
    }
}
