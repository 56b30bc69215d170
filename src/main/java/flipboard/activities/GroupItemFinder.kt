/*
 * Maps a list of feed items to the first item marked as a group, or to null when no item is, for
 * use as an Rx map step.
 */
package flipboard.activities

import flipboard.model.FeedItem
import rx.functions.Func1

internal class GroupItemFinder(private val observer: RelatedSectionPreloadObserver) : Func1<Any?, Any?> {

    override fun call(o: Any?): Any? {
        val items = o as List<FeedItem>
        for (feedItem in items) {
            if (feedItem.isGroup) {
                return feedItem
            }
        }
        return null
    }
}
