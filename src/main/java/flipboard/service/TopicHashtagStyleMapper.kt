/*
 * Maps a topic string to its hashtag-styled form, converted to a plain String so any spans are
 * dropped.
 */
package flipboard.service

// Function1 for String -> ItemDisplayUtil.styleHashtag(it)
object TopicHashtagStyleMapper : Function1<String, String> {
    override fun invoke(p1: String): String {
        return flipboard.gui.section.ItemDisplayUtil.styleHashtag(p1).toString()
    }
}
