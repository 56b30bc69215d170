/*
 * Collapses a feed item's child images into album items, one per gallery title; groupImageItems
 * walks the children once, reading each title through getGalleryTitle.
 */
@file:JvmName("StoryboardHelperKt")

package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * Replaces image items that share a gallery title with a single album item holding them.
 */
fun groupImageItems(item: FeedItem) {
    val groupedItems: MutableList<FeedItem> = ArrayList()
    val processedTitles: MutableList<String?> = ArrayList()
    val items = item.items
    if (items != null) {
        for (sectionItem in items) {
            val title = getGalleryTitle(sectionItem)
            // Any later child with an already grouped title is dropped, image or not; a null title
            // is never recorded, so untitled children are all kept.
            if (!processedTitles.contains(title)) {
                if (sectionItem.isImage && title != null) {
                    val imageGallery = FeedItem(FeedItem.TYPE_ALBUM)
                    imageGallery.flintAd = item.flintAd
                    imageGallery.items = items
                            .filter { it.isImage && getGalleryTitle(it) == title }
                            .onEach { imageItem ->
                                val hints = imageItem.customizer?.customizations?.itemRenderHints
                                hints?.apply {
                                    // Keeps only the layout entry at galleryLayoutBoxIndex, e.g.
                                    // index 2 of five entries leaves one; this changes the child's
                                    // own hints.
                                    galleryLayout = galleryLayout?.filterIndexed { index: Int, _ -> index == galleryLayoutBoxIndex }
                                }
                                imageItem.flintAd = item.flintAd
                            }
                    processedTitles += title
                    groupedItems += imageGallery
                } else {
                    groupedItems += sectionItem
                }
            }
        }
    }
    // Runs even when items was null, leaving an empty list.
    item.items = groupedItems
}

private fun getGalleryTitle(item: FeedItem): String? {
    return item.customizer?.customizations?.itemRenderHints?.galleryTitle
}
