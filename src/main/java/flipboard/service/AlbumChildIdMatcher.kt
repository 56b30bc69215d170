package flipboard.service

import flipboard.model.FeedItem

// Function1<Any?, Boolean> for FeedItem whose id matches targetId
class AlbumChildIdMatcher(private val targetId: String?) : Function1<Any?, Boolean> {
    /**
     * Non-FeedItem input throws on the cast; a null targetId matches items whose id is null.
     */
    override fun invoke(p1: Any?): Boolean {
        val item = p1 as FeedItem
        return item.id == targetId
    }
}
