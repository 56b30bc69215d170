/*
 * Fills a subsection's content guide from its sidebar groups. Sidebar items that have both a title
 * and a remote id form the list, and the first followers metric becomes the followers line. The
 * section's profile-link image is loaded when one exists. Item taps go to
 * SubsectionGuideItemClickHandler, which can swap the adapter's groups in place.
 */
package flipboard.gui.board

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLTextView
import flipboard.gui.SubsectionContentGuideAdapter
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.service.Section
import flipboard.toolbox.setTextOrHide
import flipboard.util.Load
import rx.functions.Action1

class SubsectionContentGuideSetup(private val activity: FlipboardActivity, private val section: Section, private val titleView: FLTextView, private val imageView: ImageView, private val profileImageView: ImageView, private val followersView: FLTextView, private val recyclerView: RecyclerView) : Action1<List<SidebarGroup>> {

    override fun call(groups: List<SidebarGroup>) {
        // Only groups with a sidebar render hint and non-null items contribute, and their items
        // are joined in group order.
        val items = groups.filter { it.renderHints.any { it.type == "sidebar" } && it.items != null }.flatMap { it.items }
        val itemsWithSource = items.filter { it.title != null && it.remoteid != null }
        // Metrics from every group are searched, not only sidebar groups; the first followers
        // entry is used, so followerCount is null when there is none.
        val metrics = groups.filter { it.metrics != null }.flatMap { it.metrics }.filter { it != null && it.type == Metric.TYPE_FOLLOWERS }
        val followerCount = metrics.firstOrNull()?.raw

        val adapter = SubsectionContentGuideAdapter(activity, section, itemsWithSource, SubsectionGuideItemClickHandler(activity, titleView,
                // the section's followers count no longer applies once a subsection's items are shown
                followersView))

        val image = section.meta.profileSectionLink?.image
        if (image != null) {
            // Without an image, the profile image view keeps its current visibility.
            profileImageView.visibility = View.VISIBLE
            Load.createLoader(activity).loadImage(image).intoImageView(profileImageView)
        }

        // The raw count is converted to Int before formatting, and a null count hides the
        // followers view.
        followersView.setTextOrHide(followerCount?.let { formatFollowersCount(activity, it.toInt()) })

        // With no usable items, the list is neither attached nor shown.
        if (itemsWithSource.isNotEmpty()) {
            recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            recyclerView.adapter = adapter
            recyclerView.visibility = View.VISIBLE
        }
    }
}
