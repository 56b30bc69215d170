package flipboard.gui.board

import flipboard.model.FeedItem

internal object ProfilePageOnAttachedToWindowClosure4 : (FeedItem) -> FeedItem {
    override fun invoke(item: FeedItem): FeedItem = item
}
