/*
 * Handles a tap on a subsection content guide item. An item with nested groups drills down in
 * place, replacing the title and the adapter's groups. An item without them opens its section by
 * id, with fast_section_switcher as the source.
 */
package flipboard.gui.board

import android.view.View
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.SubsectionContentGuideAdapter
import flipboard.model.FeedItem
import flipboard.util.ActivityUtil

internal class SubsectionGuideItemClickHandler(private val activity: FlipboardActivity, private val titleView: TextView, private val contentGuideProgressView: View)
    : (FeedItem, SubsectionContentGuideAdapter) -> Unit {
    override fun invoke(feedItem: FeedItem, contentGuideAdapter: SubsectionContentGuideAdapter) {
        val sidebarGroups = feedItem.items
        if (sidebarGroups != null && sidebarGroups.isNotEmpty()) {
            titleView.text = feedItem.title
            // Hides the view passed in as contentGuideProgressView, which
            // SubsectionContentGuideSetup supplies as its followers line.
            contentGuideProgressView.visibility = View.GONE
            contentGuideAdapter.sidebarGroups = sidebarGroups
            // Signals a full data-set change because the whole group list was replaced.
            contentGuideAdapter.notifyDataSetChanged()
        } else {
            ActivityUtil.openSectionById(activity, feedItem.remoteid, feedItem.feedType, feedItem.title,
                    feedItem.service, feedItem.imageURL, "fast_section_switcher")
        }
    }
}
