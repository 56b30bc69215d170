/*
 * Builds a flat list of rows for a section's contributor panel and shows it in a RecyclerView. The
 * constructor fills items once from its arguments. getItemViewType maps each row's kind to an
 * integer, onCreateViewHolder turns that integer into a holder, and onBindViewHolder fills the
 * holder from the same row and sets its tap action. Nothing here changes the list after
 * construction, so positions stay stable for the adapter's life.
 */
package flipboard.gui

import flipboard.app.R
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.model.Commentary
import flipboard.model.FeedSectionLink
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ActivityUtil
import flipboard.util.Load
import flipboard.util.ShareHelper

/**
 * Takes the contributors to list, an optional group of related sections, and whether to add an
 * invite row. The activity supplies strings, images and navigation.
 */
class ContentGuideContributorAdapter(
        private val activity: FlipboardActivity,
        private val section: Section,
        private val contributors: List<Commentary>,
        private val sidebarGroup: SidebarGroup?,
        private val showInvite: Boolean) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes: each row kind needs its own value so that onCreateViewHolder and
     * getItemViewType agree. Invite rows have no code of their own and fall to defaultViewType.
     */
    private var editViewType = 0
    private val contributorViewType = 1
    private val defaultViewType = 2
    private val headerViewType = 3
    private val sectionViewType = 4

    /**
     * Rows in display order, filled only in init.
     */
    private val items = mutableListOf<ContentGuideContributorListItem>()

    /**
     * Example: two contributors, a section owned by the current user, showInvite true and a
     * sidebar group of three items give nine rows: header, edit, invite, two contributors, header,
     * three sections. With no contributors there is no header or edit row, though the invite row
     * can still appear.
     */
    init {
        if (!contributors.isEmpty()) {
            val title = activity.getString(R.string.contributors_header)
            items.add(ContentGuideContributorListItem.Header(title))
            if (section.isOwnedBy(FlipboardManager.user)) {
                items.add(ContentGuideContributorListItem.EditItem())
            }
        }

        if (showInvite) {
            items.add(ContentGuideContributorListItem.Invite())
        }

        items.addAll(contributors.map { ContentGuideContributorListItem.Contributor(it) })

        // The sidebar block is skipped when the group is null or has no items, so its header never
        // appears alone.
        if (sidebarGroup != null && !sidebarGroup.items.isEmpty()) {
            items.add(ContentGuideContributorListItem.Header(sidebarGroup.title))
            items.addAll(sidebarGroup.items.map { ContentGuideContributorListItem.Section(it) })
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Invite rows also land here, since their default view type creates this holder.
        if (holder is ContentGuideContributorItem) {
            val item = items[position]
            if (item is ContentGuideContributorListItem.Invite) {

                holder.resultIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_magazine_plus_g_image))
                holder.titleText.text = activity.resources.getString(R.string.create_new_flipboards)
                holder.subTitleText.text = activity.resources.getString(
                        R.string.collect_interesting_articles)
                // Listeners are set on every bind, so the action left on a recycled holder is
                // replaced.
                holder.itemView.setOnClickListener {
                    ShareHelper.shareSection(activity, section, "magazine_contributors")
                }
            } else if (item is ContentGuideContributorListItem.Contributor) {
                Load.with(activity).circleCrop().placeholder(R.drawable.default_avatar).load(item.commentary.resolveAuthorImage()).into(holder.resultIcon)

                holder.titleText.text = item.commentary.authorDisplayName
                // Falls back to the username when there is no description.
                holder.subTitleText.text = item.commentary.authorDescription ?: item.commentary.authorUsername

                holder.itemView.setOnClickListener {
                    // An owner row opens the section's own profile link, and other rows open the
                    // contributor's first section link. A missing link makes the tap do nothing.
                    val profileLink: FeedSectionLink? = if (item.commentary.type == "owner") {
                        section.meta.profileSectionLink
                    } else {
                        item.commentary.sectionLinks.firstOrNull()
                    }
                    if (profileLink != null) {
                        ActivityUtil.openSectionLink(activity, profileLink, "fast_section_switcher")
                    }
                }
            }
        } else if (holder is ContentGuideContributorEditItem) {
            if (contributors.isNotEmpty()) {
                holder.contributorEditButton.visibility = View.VISIBLE
                holder.itemView.setOnClickListener {
                    // Reads the section's current contributors at tap time, not the list passed to
                    // the constructor.
                    val contributors = section.contributors
                    if (contributors != null && !contributors.isEmpty()) {
                        ActivityUtil.showContributors(activity, section.tocSection.remoteid, "magazine_menu")
                    }
                }
            } else {
                holder.contributorEditButton.visibility = View.GONE
            }
        } else if (holder is ViewHolderHeader) {
            val item = items[position]
            if (item is ContentGuideContributorListItem.Header) {
                holder.title.text = item.title.toUpperCase()
            }
        } else if (holder is ViewHolderSectionItem) {
            val item = items[position]
            if (item is ContentGuideContributorListItem.Section) {
                val feedItem = item.feedItem

                val imageUrl = feedItem.image
                if (imageUrl == null) {
                    holder.icon.visibility = View.GONE
                } else {
                    // a recycled holder may have hidden the icon before
                    holder.icon.visibility = View.VISIBLE
                    Load.with(activity).placeholder(R.drawable.generic_section_placeholder).load(imageUrl).into(holder.icon)
                }

                holder.titleText.text = feedItem.title

                holder.itemView.setOnClickListener {
                    // Rows without a remote id do nothing when tapped. Otherwise a new Section is
                    // built from the feed item's fields and opened.
                    if (feedItem.remoteid != null) {
                        ActivityUtil.openSection(activity, Section(feedItem.remoteid!!, feedItem.feedType, feedItem.title,
                                feedItem.service, feedItem.imageURL, false), "fast_section_switcher")
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any other type, including defaultViewType, gets the contributor row layout.
        return when(viewType) {
            headerViewType -> ViewHolderHeader(parent)
            editViewType -> ContentGuideContributorEditItem(parent)
            contributorViewType -> ContentGuideContributorItem(parent)
            sectionViewType -> ViewHolderSectionItem(parent)
            else -> ContentGuideContributorItem(parent)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when {
            item is ContentGuideContributorListItem.Header -> headerViewType
            item is ContentGuideContributorListItem.EditItem -> editViewType
            item is ContentGuideContributorListItem.Contributor -> contributorViewType
            item is ContentGuideContributorListItem.Section -> sectionViewType
            else -> defaultViewType
        }
    }
}
