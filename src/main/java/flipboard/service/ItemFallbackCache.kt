package flipboard.service

import flipboard.model.FeedItem
import java.util.WeakHashMap

object ItemFallbackCache {
    private var itemsById = WeakHashMap<String, FeedItem>(200)

    @JvmStatic
    fun cacheItem(item: FeedItem): FeedItem? {
        return itemsById.put(item.id, item)
    }

    @JvmStatic
    fun getCachedItem(id: String): FeedItem? {
        return itemsById.get(id)
    }
}
