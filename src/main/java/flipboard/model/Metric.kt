package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.app.R
import flipboard.json.JsonSerializable
import flipboard.service.FlipboardManager

/** Represents display information about a numbered item. */
class Metric(val type: String) : JsonSerializable() {

    /** Override of {@link #chooseDisplayName(String, int)} to get a custom title. */
    @SerializedName("displayName")
    private var displayNameOverride: String? = null

    /** Display name of this metric. */
    val displayName: String
        get() = displayNameOverride ?: chooseDisplayName(type, raw)

    /** Value of this metric. */
    val value: String = "0"

    /** Non-formatted, raw value of this metric typically used for automatic pluralization (@see chooseDisplayName(String, int)). */
    val raw: Int = 0

    companion object {
        const val TYPE_READERS = "readers"
        /**
         * These are mutable Java statics, and chooseDisplayName compares against their current
         * values, so reassigning one changes which label it picks.
         */
        @JvmField
        var TYPE_FOLLOWING = "follow"
        @JvmField
        var TYPE_FOLLOWERS = "follower"
        @JvmField
        var TYPE_ARTICLES = "articles"
        @JvmField
        var TYPE_MAGAZINE_COUNT = "magazineCount"
        @JvmField
        var TYPE_FAVORITE = "favorite"

        /**
         * Chooses the default label for a given metric type.
         *
         * @param raw The raw value of the metric to decide whether to pluralize.
         */
        fun chooseDisplayName(type: String, raw: Int): String {
            // Only exactly 1 counts as singular, so 0 and negative values take the plural string.
            val isSingle = raw == 1
            var resId = 0
            if (type == TYPE_ARTICLES) {
                resId = if (isSingle) R.string.metric_articles_one else R.string.metric_articles_other
            } else if (type == TYPE_MAGAZINE_COUNT) {
                resId = if (isSingle) R.string.metric_magazine_count_one else R.string.metric_magazine_count_other
            } else if (type == TYPE_FAVORITE) {
                resId = if (isSingle) R.string.metric_favorite_one else R.string.metric_favorite_other
            } else if (type == TYPE_FOLLOWING) {
                resId = if (isSingle) R.string.metric_following_one else R.string.metric_following_other
            }
            var label = ""
            // Types with no branch above, including TYPE_READERS and TYPE_FOLLOWERS, get an empty
            // label. Otherwise resources2 must already be set, or the !! throws.
            if (resId != 0) {
                label = FlipboardManager.instance.resources2!!.getString(resId)
            }
            return label
        }
    }
}
