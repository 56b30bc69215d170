package flipboard.gui.board

import flipboard.model.FeedItem

internal object FeedItemIdentityMapper : (FeedItem) -> FeedItem {
    override fun invoke(item: FeedItem): FeedItem = item
}
