/*
 * Filter that passes a feed-item list only when it is non-null and has at least one element.
 */
package flipboard.activities

import flipboard.model.FeedItem
import rx.functions.Func1

internal class NonEmptyListFilter(private val observer: RelatedSectionPreloadObserver) : Func1<Any?, Boolean> {

    override fun call(o: Any?): Boolean {
        val items = o as List<FeedItem>?
        return items != null && !items.isEmpty()
    }
}
