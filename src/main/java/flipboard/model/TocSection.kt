/*
 * Models a table-of-contents section that Gson-backed JSON serialization fills in, keeping any
 * JSON fields it doesn't map in _more through the unknown-elements hooks. Changing a section's
 * title to a different value posts that section on the shared sectionTitleBus.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName

import flipboard.json.JsonSerializable
import flipboard.json.PreserveUnknownElements
import flipboard.toolbox.rx.RxBus

val sectionTitleBus = RxBus<TocSection>()

class TocSection(var remoteid: String) : JsonSerializable(), PreserveUnknownElements {

    var service: String? = null

    var title: String? = null
        set(value) {
            // Posting only on a real change means setting the same title again sends nothing.
            if (field != value) {
                field = value
                sectionTitleBus.post(this)
            }
        }

    var description: String? = null
    var sectionTitle: String? = null
    var feedType: String? = null

    @SerializedName("private")
    var _private: Boolean = false

    var image: Image? = null
    var imageURL: String? = null

    // Reads imageURL first, then the image's URL; the setter replaces image only, so the set value
    // reads back only while imageURL is null.
    var imageUrl: String?
        get() = imageURL ?: image?.image
        set(value) {
            image = Image(null, value, null, null, null, null)
        }

    var userid: String? = null
    var prominenceOverrideType: String? = null
    var isFollowingAuthor: Boolean = false
    var isBlockingAuthor: Boolean = false
    var isLibrarySection: Boolean = false
    var boardId: String? = null
    val rootTopic: TopicInfo? = null

    val version: Int = -1
    val subsections: List<TopicInfo> = emptyList()

    var _more: Map<String, Any>? = null

    override fun getUnknownElements(): Map<String, Any>? = _more

    override fun setUnknownElements(unknown: Map<String, Any>?) {
        _more = unknown
    }
}
