package flipboard.model

import flipboard.json.JsonSerializable

class CompanionAds(val companion_ad: Ad?) : JsonSerializable() {
    companion object {
        @JvmField
        var INDEX_LAST_CAROUSEL_ITEM = -3
        @JvmField
        var INDEX_BEFORE_PROMOTED_ITEM = -2 // the carousel appears before the 1st ad
        @JvmField
        var INDEX_AFTER_PROMOTED_ITEM = -1 // the carousel appears after the 1st ad
    }

    private var index: Int = 0 // never use this directly. call getter instead

    fun getIndex(): Int = if (index > 0) index - 1 else index // shift positive indices down by 1 to a 0-based index

    fun isOutsideCarousel() = getIndex() == INDEX_BEFORE_PROMOTED_ITEM || getIndex() == INDEX_AFTER_PROMOTED_ITEM
}
