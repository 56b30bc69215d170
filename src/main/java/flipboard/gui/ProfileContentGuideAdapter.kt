/*
 * Shows a profile's sidebar groups as one flat RecyclerView list. Only groups whose usageType is
 * "magazines" or "contributor" are kept, each becoming an uppercase header row followed by one row
 * per item. getItemViewType maps each row type to a view type, onCreateViewHolder inflates the
 * matching holder, and onBindViewHolder casts the row at that position back to its type. Tapping a
 * magazine row opens its section.
 */
package flipboard.gui

import flipboard.app.R
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import butterknife.bindView
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ActivityUtil
import flipboard.util.Load

class ProfileContentGuideAdapter(private val activity: FlipboardActivity, private val section: Section,
                                 private var sidebarGroups: List<SidebarGroup>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Built once in init from the constructor's groups; adapter positions index directly into this
     * list.
     */
    private val listItems: MutableList<ContentGuideProfileListItem>
    /**
     * The two view-type values must differ, because onCreateViewHolder treats any value other than
     * headerViewType as a magazine row.
     */
    private var headerViewType = 0
    private val magazineViewType = 1

    init {
        // flatten magazine and contributor groups into a header followed by their items
        listItems = sidebarGroups.asSequence().filter {
            (it.usageType == "magazines" || it.usageType == "contributor")
        }.flatMap { group ->
            sequenceOf(ContentGuideProfileListItem.Header(group.title.toUpperCase())).plus(group.items.map {
                ContentGuideProfileListItem.Magazine(it)
            })
        }.toMutableList()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolderHeader) {
            // This cast is valid because getItemViewType returns the header type only for Header
            // rows.
            val title = (listItems[position] as ContentGuideProfileListItem.Header).title
            holder.title.setTextSize2(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimensionPixelSize(R.dimen.text_size_body))
            holder.title.setTypeface(FlipboardManager.normalTypeface)
            holder.title.text = title.toUpperCase()
        } else if (holder is ViewHolderMagazine) {
            val feedItem = (listItems[position] as ContentGuideProfileListItem.Magazine).feedItem
            Load.createLoader(activity).placeholder(R.drawable.filler_image_wide).load(feedItem.image).into(holder.magazineImage)
            holder.titleText.text = feedItem.title
            // The item description is shown in the metrics field, while the separate description
            // and author views are hidden.
            holder.magazineMetrics.text = feedItem.description
            holder.descText.visibility = View.GONE
            holder.authorName.visibility = View.GONE
            holder.itemView.setOnClickListener {
                // Rows whose item has no remoteid ignore taps.
                val sectionId = feedItem.remoteid ?: return@setOnClickListener
                // Builds a new Section from the item's id, feed type, title, service and largest
                // image URL, then opens it.
                ActivityUtil.openSection(activity, Section(sectionId, feedItem.feedType, feedItem.title,
                        feedItem.service, feedItem.image?.getLargestAvailableUrl(), false), "fast_section_switcher")
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            headerViewType -> ViewHolderHeader(parent)
            else -> ViewHolderMagazine(parent)
        }
    }

    override fun getItemCount(): Int {
        return listItems.size
    }

    override fun getItemViewType(position: Int): Int {
        return when (listItems[position]) {
            is ContentGuideProfileListItem.Header -> headerViewType
            else -> magazineViewType
        }
    }

    /**
     * Inflates with attachToRoot false, because RecyclerView attaches holder views itself.
     */
    class ViewHolderHeader (parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_header, parent, false)) {
        val title: FLTextView by bindView(R.id.title)
    }

    class ViewHolderMagazine (parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_grid_item, parent, false)) {
        val magazineImage: FLMediaView by bindView(R.id.magazine_grid_image)
        val titleText: FLStaticTextView by bindView(R.id.magazine_grid_title)
        val authorName: FLStaticTextView by bindView(R.id.magazine_grid_author)
        val descText: FLTextView by bindView(R.id.magazine_grid_desc)
        val magazineMetrics: FLStaticTextView by bindView(R.id.magazine_grid_metrics)
    }

    /**
     * Sealed, so the two subclasses are the only row kinds that getItemViewType and
     * onBindViewHolder distinguish.
     */
    sealed class ContentGuideProfileListItem {
        class Header(val title: String) : ContentGuideProfileListItem()
        class Magazine(val feedItem: FeedItem) : ContentGuideProfileListItem()
    }
}
