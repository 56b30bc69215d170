package flipboard.activities

import android.util.Pair
import flipboard.gui.section.ItemDisplayUtil
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import rx.functions.Func1
import java.util.ArrayList

internal class PostSelector(private val observer: RelatedSectionPreloadObserver, private val section: Section) : Func1<Any?, Any?> {

    override fun call(o: Any?): Any? {
        val group = o as FeedItem
        val items = group.items ?: emptyList<FeedItem>()
        val selection = ArrayList<FeedItem>()
        // At most five items: a cover story, if found, takes one slot, e.g. cover plus four posts.
        var maxItems = 5
        val user = FlipboardManager.instance.user
        val sectionId = section.tocSection.remoteid
        val coverStory = ItemDisplayUtil.pickCoverItem(items)
        if (coverStory != null) {
            maxItems--
            selection.add(coverStory)
        }

        for (item in items) {
            if (maxItems <= 0) {
                break
            }
            // Skips the cover so it is not listed twice, plus non-posts and items the user muted.
            if (item !== coverStory && item.isPost() && !user.isItemMuted(item)) {
                selection.add(item)
                maxItems--
            }
        }

        return android.util.Pair(group.title, selection)
    }
}
