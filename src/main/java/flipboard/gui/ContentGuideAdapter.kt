/*
 * Flattens a list of content-guide groups into one RecyclerView list of header rows and section
 * rows, and opens the section a user taps. The flat list is built once, when the adapter is
 * constructed. getItemViewType reads each entry's view type, onCreateViewHolder inflates the
 * matching holder, and onBindViewHolder fills that holder from the entry. Profile and magazine
 * rows both use openSection as their click handler, which builds a Section and passes it to
 * ActivityUtil. Because groups is read only at construction, later changes to that list never
 * reach the adapter.
 */
package flipboard.gui

import flipboard.app.R
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import butterknife.bindView

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.AttributionBadgeView
import flipboard.model.flapresponse.ContentGuideGroup
import flipboard.model.flapresponse.ContentGuideItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ActivityUtil
import flipboard.util.Load

class ContentGuideAdapter(private val activity: FlipboardActivity, private val groups: List<ContentGuideGroup>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * onCreateViewHolder and getItemViewType dispatch on these values, so each one must be
     * distinct.
     */
    private val headerType: Int = 0
    private val profileType: Int = 1
    private val magazineType: Int = 2

    private val inflater: LayoutInflater = LayoutInflater.from(activity)

    // Each group becomes a header row followed by its displayable sections
    private val listItems: List<ContentGuideListItem> = groups.flatMap { group ->
        listOf(ContentGuideListItem(group.title, headerType, null)) +
            group.sections.mapNotNull { item ->
                when {
                    // The order of the branches matters: an item with a service becomes a profile
                    // row even when its feedType is "magazine". Items that match neither branch
                    // are dropped, so a group with no displayable sections still yields a lone
                    // header. For example, a group with 3 sections, one of which has no service
                    // and feedType "topic", yields 1 header and 2 rows.
                    item.service != null -> {
                        ContentGuideListItem(null, profileType, item)
                    }
                    // A "profile" feed that has no service is drawn with the magazine layout.
                    item.feedType == "magazine" || item.feedType == "profile" -> {
                        ContentGuideListItem(null, magazineType, item)
                    }
                    else -> null
                }
            }
    }

    /**
     * The count includes the header rows as well as the section rows.
     */
    override fun getItemCount() = listItems.size

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder?, position: Int) {
        val item = listItems[position]
        when (viewHolder) {
            is ViewHolderHeader -> {
                viewHolder.title.setTextSize2(0, activity.resources.getDimensionPixelSize(R.dimen.text_size_small))
                viewHolder.title.typeface = FlipboardManager.normalTypeface
                // Header entries carry the group title and no item.
                viewHolder.title.text = item.title?.toUpperCase()
            }
            is ViewHolderProfile -> {
                val guideItem = item.item
                val loader = Load.with(inflater.context)
                // The placeholder is shown while the image loads, and also when the item has no
                // image.
                loader.circleCrop().placeholder(R.drawable.icon_feed_placeholder).load(guideItem?.image).into(viewHolder.resultIcon)
                val service = guideItem?.service
                // Holders are recycled, so both branches must set the badge visibility. Otherwise
                // a badge left over from an earlier Twitter row would stay visible.
                if (service == "twitter") {
                    viewHolder.iconBadge.setAttribution(AttributionBadgeView.AttributionType.TWEET)
                    viewHolder.iconBadge.visibility  = View.VISIBLE
                } else {
                    viewHolder.iconBadge.visibility  = View.GONE
                }
                viewHolder.titleText.text    = guideItem?.title
                viewHolder.subTitleText.text = guideItem?.description

                // The listener is replaced on every bind, so a recycled view never opens the
                // previous row's section.
                viewHolder.itemView.setOnClickListener { guideItem?.let { openSection(it) } }
            }
            is ViewHolderMagazine -> {
                val guideItem = item.item
                val loader = Load.with(inflater.context)
                loader.placeholder(R.drawable.flipboard_logo_placeholder).load(guideItem?.image).into(viewHolder.magazineImage)
                viewHolder.titleText.text      = guideItem?.title
                viewHolder.magazineMetrics.text = guideItem?.description
                // The description is shown in the metrics field, so the layout's own description
                // and author fields are hidden.
                viewHolder.descText.visibility    = View.GONE
                viewHolder.authorName.visibility = View.GONE

                viewHolder.itemView.setOnClickListener { guideItem?.let { openSection(it) } }
            }
        }
    }

    /**
     * Does nothing when the item has no remoteid. The image stays null unless the item has one, in
     * which case its largest available URL is used.
     */
    fun openSection(item: ContentGuideItem) {
        if (item.remoteid != null) {
            var image: String? = null
            val contentImage = item.image
            if (contentImage != null)
                image = contentImage.getLargestAvailableUrl()

            ActivityUtil.openSection(activity, Section(item.remoteid, item.feedType, item.title, item.service, image, false), "fast_section_switcher")
        }
    }

    override fun getItemViewType(position: Int) = listItems[position].viewType

    /**
     * Returns null for an unknown type, but listItems only ever holds the three types declared
     * above.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        val holder: RecyclerView.ViewHolder? = when (viewType) {
            headerType  -> ViewHolderHeader(parent)
            profileType -> ViewHolderProfile(parent)
            magazineType -> ViewHolderMagazine(parent)
            else -> null
        }
        return holder
    }

    /**
     * Each holder inflates its own layout without attaching it, leaving attachment to the
     * RecyclerView. bindView looks up the child views lazily.
     */
    class ViewHolderHeader(parent: ViewGroup) : android.support.v7.widget.RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.grid_view_list_header, parent, false)) {
        val title: FLTextView by bindView(R.id.title)
    }

    class ViewHolderProfile(parent: ViewGroup) : android.support.v7.widget.RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.compact_cell_metadata_user, parent, false)) {
        val resultIcon: ImageView by bindView(R.id.result_icon)
        val iconBadge: AttributionBadgeView by bindView(R.id.icon_badge)
        val titleText: UsernameTextView by bindView(R.id.title_text)
        val subTitleText: FLStaticTextView by bindView(R.id.subtitle_text)
    }

    class ViewHolderMagazine(parent: ViewGroup) : android.support.v7.widget.RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.grid_view_item_light, parent, false)) {
        val magazineImage: FLMediaView by bindView(R.id.magazine_image)
        val descText: FLTextView by bindView(R.id.magazine_description)
        val authorName: FLStaticTextView by bindView(R.id.author_name)
        val titleText: FLStaticTextView by bindView(R.id.title_text)
        val magazineMetrics: FLStaticTextView by bindView(R.id.magazine_metrics)
    }

    /**
     * Only header entries set title, and only section entries set item.
     */
    class ContentGuideListItem(val title: String?, val viewType: Int, val item: ContentGuideItem?)
}
