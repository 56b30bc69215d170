/*
 * Rx filter that passes a pair of text and feed items only when it holds at least three items; for
 * example, two items are rejected.
 */
package flipboard.activities

import android.util.Pair
import flipboard.model.FeedItem
import rx.functions.Func1

internal class HasEnoughItemsFilter(private val observer: RelatedSectionPreloadObserver) : Func1<Any?, Boolean> {

    override fun call(o: Any?): Boolean {
        val pair = o as Pair<CharSequence, List<FeedItem>>
        return pair.second.size > 2
    }
}
