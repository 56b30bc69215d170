package flipboard.service

import flipboard.model.FeedItem

// Function1 for FeedItem -> authorSectionLink?.title, null when the title contains the CDN host
object PublisherNameMapper : Function1<Any?, String?> {
    override fun invoke(p1: Any?): String? {
        val item = p1 as FeedItem
        // A missing link or title also yields null, so callers must handle null.
        val link = item.authorSectionLink?.title
        if (link != null && link.contains("cdn.newsapp.example")) return null
        return link
    }
}
