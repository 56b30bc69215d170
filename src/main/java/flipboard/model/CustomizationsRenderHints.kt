/*
 * Holds render hints for one item: autoplay, page span, overlays, gallery layout, title and
 * description, and click-out button labels and URLs.
 */
package flipboard.model

import flipboard.json.JsonSerializable

/**
 * Only overlays and galleryLayout are mutable after construction.
 */
class CustomizationsRenderHints(
        val autoplay: Boolean,
        val multipageSpan: Int,
        var overlays: List<OverlayCustomizations>?,
        val galleryLayoutBoxIndex: Int,
        val galleryTitle: String?,
        var galleryLayout: List<GalleryCustomizations>?,
        val galleryDescription: String?,
        val galleryClickOutButtonText: String?,
        val galleryClickOutButtonURL: String?,
        val clickOutButtonText: String?,
        val clickOutButtonURL: String?
) : JsonSerializable()
