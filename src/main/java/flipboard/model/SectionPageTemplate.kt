package flipboard.model

/**
 * Information about a group of items that is to be accompanied by a section title.
 * The class also holds information about the layout of the area.
 */
class SectionPageTemplate @JvmOverloads constructor(
    /** A name uniquely identifying this template. */
    val name: String,
    /** A human-readable description of what this template is meant for. */
    val description: String,
    /** What types of items this template is meant for. */
    val types: List<String>,
    /** Minimum item width required in dp to use this template. */
    val minWidthDp: Int = 0,
    /** Minimum item height required in dp to use this template. */
    val minHeightDp: Int = 0,
    /** Maximum item width required in dp to use this template. */
    val maxWidthDp: Int = Integer.MAX_VALUE,
    /** Maximum item height required in dp to use this template. */
    val maxHeightDp: Int = Integer.MAX_VALUE,
    /** Maximum number of template uses per section page. */
    val maxFrequency: Float = 0f,
    /** Definition of the sub-areas of the item area. */
    val areas: List<Area>,
    /** Alternate definition of the sub-areas for landscape orientation. */
    val landscapeAreas: List<Area>? = null,
    /** True if this type of template is allowed as the first page. */
    val canBeFirstPage: Boolean = false,
    /** True if this type of template is allowed as the first page for priority ordering. */
    val allowedAsFirstPageForPriorityOrdered: Boolean = false,
    /** Whether this template is meant for a tweet list (status items only). */
    val statusOnly: Boolean = false,
    /** Whether the template has one main (large) item area, the first one. */
    val hasMainItem: Boolean = false,
    /** Minimum aspect ratio (width / height) of the items this template is meant for; 0 for any. */
    val minAspectRatio: Float = 0f
) {

    /**
     * Landscape uses landscapeAreas only when they are given. Otherwise the portrait areas are
     * returned, and the Area getters transpose them.
     */
    fun getAreas(portrait: Boolean): List<Area> {
        return if (!portrait && landscapeAreas != null) {
            landscapeAreas
        } else areas
    }

    /**
     * Always counts the portrait areas, even when landscapeAreas is set.
     */
    val numberOfItems: Int
        get() = areas.size

    /**
     * && binds tighter than ||, so allowedAsFirstPageForPriorityOrdered allows either orientation,
     * while canBeFirstPage allows landscape only.
     */
    fun isAllowedAsFirstPage(portrait: Boolean): Boolean {
        return canBeFirstPage && !portrait || allowedAsFirstPageForPriorityOrdered
    }

    /** Instructions on where to place and how large to make a particular item. */
    class Area(
        /** Left edge of the cell relative to the area of the entire item. */
        val x: Float,
        /** Top edge of the cell relative to the area of the entire item. */
        val y: Float,
        /** Width of the cell relative to the area of the entire item. */
        val width: Float,
        /** Height of the cell relative to the area of the entire item. */
        val height: Float,
        /** Whether the cell bleeds fully in portrait. */
        val fullBleedPortrait: Boolean = false,
        /** Whether the cell bleeds fully in landscape. */
        val fullBleedLandscape: Boolean = false,
        /** Whether this area is for landscape items. */
        val isLandscape: Boolean = false
    ) {

        /**
         * A portrait-defined area shown in landscape has its axes swapped in all four getters. For
         * example, Area(x=0, y=0.5, width=1, height=0.5) gives landscape x=0.5, y=0, width=0.5,
         * height=1. Areas with isLandscape set always keep their values.
         */
        fun getWidth(portrait: Boolean): Float {
            return if (portrait || isLandscape) {
                width
            } else height
        }

        fun getHeight(portrait: Boolean): Float {
            return if (portrait || isLandscape) {
                height
            } else width
        }

        fun getX(portrait: Boolean): Float {
            return if (portrait || isLandscape) {
                x
            } else y
        }

        fun getY(portrait: Boolean): Float {
            return if (portrait || isLandscape) {
                y
            } else x
        }

    }
}
