/*
 * Lets Format read a feed item by its id; a null id is passed on as null.
 */
package flipboard.service

import flipboard.model.FeedItem
import flipboard.toolbox.Format

// Selector for FeedItem -> FeedItem.getId()
internal object FeedItemIdSelector : Format.Selector<FeedItem> {
    override fun select(item: FeedItem): String? {
        return item.id
    }
}
