/*
 * Maps ids to feed items through weak references, so cached items disappear once nothing else
 * holds them, and caching an item returns the live item it replaced.
 */
package flipboard.service

import flipboard.model.FeedItem
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object ItemFallbackCache {
    private var itemsById = WeakHashMap<String, WeakReference<FeedItem>>(200)

    @JvmStatic
    fun cacheItem(item: FeedItem): FeedItem? {
        return itemsById.put(item.id, WeakReference(item))?.get()
    }

    @JvmStatic
    fun getCachedItem(id: String): FeedItem? {
        return itemsById.get(id)?.get()
    }
}
