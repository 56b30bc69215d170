/*
 * Stores per-section data in three disk caches under the app cache directory (feed items, sidebar
 * groups and meta), each keyed by the section's tocSection.remoteid. Each DiskPersister is built
 * lazily on first use, creating its directory then. Saves and clears run on the calling thread,
 * while the two Observable readers load on the IO scheduler. Most calls first run type(), which
 * passes a label to AndroidUtil.checkOperation.
 */
package flipboard.io

import flipboard.app.FlipboardApplication
import flipboard.json.FlipboardSerializer
import flipboard.json.TypeDescriptor
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.persist.DiskPersister
import java.io.File
import rx.Observable

object SectionDataCache {
    private var itemCacheDirName = "item-cache"
    private val sidebarCacheDirName = "sidebar-cache"
    private val metaCacheDirName = "meta-cache"

    private val itemPersister by lazy {
        val itemCacheDir = File(FlipboardApplication.getInstance().cacheDir, itemCacheDirName).apply {
            this.mkdir()
        }
        DiskPersister(itemCacheDir, FlipboardSerializer())
    }

    private val sidebarPersister by lazy {
        DiskPersister(File(FlipboardApplication.getInstance().cacheDir, sidebarCacheDirName).apply { mkdir() }, FlipboardSerializer())
    }

    val metaPersister by lazy {
        DiskPersister(File(FlipboardApplication.getInstance().cacheDir, metaCacheDirName).apply { mkdir() }, FlipboardSerializer())
    }

    @JvmStatic
    fun saveItemsToDisk(section: Section?) {
        type("ItemCache:saveItemsToDisk")
        // A null section or one with no items saves nothing, so any entry saved earlier stays in
        // place.
        if (section != null && section.items.isNotEmpty()) {
            val items = mutableListOf<FeedItem>()
            // The cap counts a group's children, and a group is added whole even if it overshoots.
            // With a cap of 5 and items plain, group of 3, plain, plain, the count goes 1, 4, 5,
            // and the loop stops before the fourth item. A group with null items counts as 1.
            val maxSavedItemCount = FlipboardManager.instance.configSetting.MaxSavedItemCount
            var itemCount = 0
            for (item in section.items) {
                if (itemCount >= maxSavedItemCount) {
                    break
                }
                items.add(item)
                itemCount += if (item.isGroup) (item.items?.size ?: 1) else 1
            }
            itemPersister.save(section.tocSection.remoteid, items)
        }
    }

    @JvmStatic
    fun clearSection(section: Section?) {
        type("ItemCache:clear")
        if (section != null) {
            // Removes the section's entry from all three caches.
            itemPersister.remove(section.tocSection.remoteid)
            sidebarPersister.remove(section.tocSection.remoteid)
            metaPersister.remove(section.tocSection.remoteid)
        }
    }

    fun readItemsForSection(section: Section?): List<FeedItem> {
        return if (section == null) mutableListOf() else readItemsFromDisk(section.tocSection.remoteid)
    }

    @JvmStatic
    fun readItemsFromDisk(sectionId: String?): List<FeedItem> {
        type("ItemCache:readItemsFromDisk")
        // The anonymous subclass keeps the ArrayList<FeedItem> element type at runtime so the
        // serializer can rebuild typed items.
        val cachedItemsType = object : TypeDescriptor<ArrayList<FeedItem>>() {}.type
        // A null id or a missing entry gives an empty list, never null.
        return (if (sectionId == null) null
        else itemPersister.load(sectionId, cachedItemsType) as List<FeedItem>?) ?: emptyList()
    }

    fun readItemsFromDiskAsync(section: Section): Observable<List<FeedItem>> {
        // Results arrive on the IO thread, because unlike readSidebarFromDisk this chain has no
        // observeOnMainThread.
        return Observable.from(arrayOf(section)).subscribeOnIo().map { readItemsForSection(it) }
    }

    fun saveSidebarToDisk(section: Section?) {
        type("ItemCache:saveSidebarToDisk")
        if (section != null) {
            sidebarPersister.save(section.tocSection.remoteid, section.sidebarGroups)
        }
    }

    fun readSidebarFromDisk(section: Section): Observable<List<SidebarGroup>> {
        return Observable.from(arrayOf(section)).map {
            val listType = object : TypeDescriptor<ArrayList<SidebarGroup>>() {}.type
            (if (it == null) null
            else sidebarPersister.load(it.tocSection.remoteid, listType) as List<SidebarGroup>?) ?: emptyList()
        }.subscribeOnIo().observeOnMainThread()
    }

    @JvmStatic
    fun saveMetaToDisk(section: Section?) {
        type("ItemCache:saveMetaToDisk")
        if (section != null) {
            metaPersister.save(section.tocSection.remoteid, section.meta)
        }
    }

    @JvmStatic
    fun clearAll() {
        itemPersister.clear()
        sidebarPersister.clear()
        metaPersister.clear()
    }

    /**
     * Any exception from the check is swallowed, so it never stops the save, read or clear that
     * called it.
     */
    private fun type(from: String) {
        try {
            AndroidUtil.checkOperation(from)
        } catch (ignore: Exception) {
            /* Exceptions are ignored */
        }
    }
}
