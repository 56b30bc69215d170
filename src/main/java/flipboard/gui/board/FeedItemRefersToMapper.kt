package flipboard.gui.board

import flipboard.model.FeedItem

internal object FeedItemRefersToMapper: (FeedItem?) -> FeedItem? {
    override fun invoke(item: FeedItem?): FeedItem? = item?.refersTo
}
