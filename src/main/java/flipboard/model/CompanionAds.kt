package flipboard.model

import flipboard.json.JsonSerializable

class CompanionAds(val companion_ad: Ad?) : JsonSerializable() {
    /**
     * Sentinels are negative, so they never collide with the 0-based positions the getter returns.
     */
    companion object {
        @JvmField
        var INDEX_LAST_CAROUSEL_ITEM = -3
        @JvmField
        var INDEX_BEFORE_PROMOTED_ITEM = -2 // the carousel appears before the 1st ad
        @JvmField
        var INDEX_AFTER_PROMOTED_ITEM = -1 // the carousel appears after the 1st ad
    }

    // the field holds the raw JSON value; the getter is the only way to read it
    var index: Int = 0
        get() = if (field > 0) field - 1 else field // shift positive indices down by 1 to a 0-based index
        /**
         * Example: raw 3 reads as 2, raw 0 stays 0, negatives stay unchanged.
         */
        private set

    /**
     * Only the two promoted-item sentinels count; INDEX_LAST_CAROUSEL_ITEM and real positions stay
     * inside.
     */
    val isOutsideCarousel: Boolean
        get() = index == INDEX_BEFORE_PROMOTED_ITEM || index == INDEX_AFTER_PROMOTED_ITEM
}
