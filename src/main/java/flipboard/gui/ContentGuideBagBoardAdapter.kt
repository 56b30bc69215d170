/*
 * Lists a bag board's sources in a RecyclerView as a header row, an "add source" row, then one row
 * per TopicInfo in topics. Assigning topics rebuilds the flat items list and refreshes the view,
 * and getItemViewType tells onCreateViewHolder which of two holder classes to create. Binding a
 * source row finds or builds its Section, picks an image, and wires open and delete actions.
 * Delete sends the current version with the removal request, then replaces topics and version from
 * the response.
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
import flipboard.gui.board.trackMagazineEdit
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.model.Image
import flipboard.model.TopicInfo
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.setTextOrHide
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityUtil
import flipboard.util.Load

/**
 * Shows the source content for a bag board:
 * - header
 * - "add source" button
 * - list of sources
 */
class ContentGuideBagBoardAdapter(private val activity: FlipboardActivity, private val groups: Section, private val navMethod: UsageEvent.MethodEventData, private val navFrom: String, private val showSearch: (ContentGuideBagBoardAdapter) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(activity)
    /**
     * Sent with each removal request; starts at -1 and is overwritten with the version returned by
     * each successful removal.
     */
    var version = -1
    private var items = listOf<ContentGuideListItem>()

    /**
     * The setter rebuilds items, so every assignment refreshes the list, including the one in the
     * delete response handler.
     */
    var topics = listOf<TopicInfo>()
        set(value) {
            field = value
            buildItems()
        }

    init {
        // Builds the two fixed rows at construction, so the list always holds them even before any
        // topics are set.
        buildItems()
    }

    override fun getItemCount(): Int = items.size

    /**
     * Positions 0 and 1 are always the header and add-source rows, so topic i sits at position i +
     * 2; three topics give five items.
     */
    private fun buildItems() {
        val headerItems = listOf<ContentGuideListItem>(ContentGuideListItem.Header(activity.getString(R.string.source_magazines_title)), ContentGuideListItem.AddSource(activity.getString(R.string.add_sources_row_title)))
        val sourceItems = topics.map { ContentGuideListItem.Source(title = it.title, topicInfo = it) }
        items = headerItems + sourceItems
        // A full refresh, because the whole list is replaced rather than patched.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // Add-source rows also use ViewHolderSource, so the inner check on the item's class
        // separates them from real sources.
        if (holder is ViewHolderHeader) {
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.section_header_text_size).toFloat())
            holder.titleView.setTypeface(FlipboardManager.getNormalTypeface())
            holder.titleView.setText(item.title.toUpperCase())
        } else if (holder is ViewHolderSource) {
            if (item is ContentGuideListItem.Source) {
                val topicInfo = item.topicInfo
                // Prefers the user's own section with this remoteid so its metadata and images are
                // used; otherwise builds a new Section from the topic's fields.
                val section = FlipboardManager.instance.getUser().findSectionByRemoteId(topicInfo.remoteid)
                        ?: Section(topicInfo.remoteid, topicInfo.feedType, topicInfo.title, topicInfo.service, null, false)
                // Image fallback order: TOC item image, then meta topic image, then the TOC
                // section's imageUrl; if none exists, the configured default magazine image URL is
                // loaded.
                var image: Image? = section.tocItem?.availableImage ?: section.meta.topicImage
                if (image == null) {
                    image = section.tocSection.imageUrl?.let { Image(it) }
                }
                if (image != null) {
                    Load.createLoader(inflater.getContext())
                            .placeholder(R.drawable.placeholder_magazine_grid)
                            .load(image)
                            .into(holder.imageView)
                } else {
                    Load.createLoader(inflater.getContext())
                            .placeholder(R.drawable.placeholder_magazine_grid)
                            .load(FlipboardManager.instance.configSetting.DefaultMagazineImageURLString)
                            .into(holder.imageView)
                }
                holder.titleView.setText(topicInfo.title)
                holder.descriptionView.setTextOrHide(section.getAuthorName())
                holder.itemView.setOnClickListener {
                    ActivityUtil.openSection(activity, section, "fast_section_switcher")
                }
                // Reset to visible because holders are recycled and the add-source branch sets
                // this button to GONE.
                holder.deleteButton.setVisibility(View.VISIBLE)
                holder.deleteButton.setOnClickListener {
                    val dialog = FLProgressDialogFragment()
                    dialog.setMessage(R.string.snackbar_removing_topic)
                    dialog.showIfVisible(activity, "removing_source")
                    val sourceRemoteid = topicInfo.remoteid
                    // The request runs on the IO thread and its results arrive on the main thread,
                    // so the adapter can update views in the handlers.
                    FlapClient.network.updateBoardRemoveSection(groups.getBoardId(), sourceRemoteid, version)
                            .subscribeOnIo()
                            .observeOnMainThread()
                            .doOnNext {
                                trackMagazineEdit(section, UsageEvent.EventDataType.edit_sources, navMethod, navFrom, 1)
                                // The first result is taken as the updated board: its subsections
                                // become the new topics and its version is used for the next
                                // removal.
                                val tocSection = it.results.first()
                                this.topics = tocSection.subsections
                                buildItems()
                                version = tocSection.version
                            }
                            .doOnError {
                                // Tracks the same edit event as a success, but with 0 instead of
                                // 1.
                                trackMagazineEdit(section, UsageEvent.EventDataType.edit_sources, navMethod, navFrom, 0)
                                FLToast.showErrorToast(activity, activity.getString(R.string.snackbar_removing_topic_failed))
                            }
                            .finallyDo {
                                // Runs after either success or error, so the progress dialog is
                                // always dismissed.
                                dialog.dismiss()
                            }
                            .subscribe(ObserverAdapter())

                }
            } else {
                // The add-source row has a fixed icon and description, and a click passes this
                // adapter to the showSearch callback.
                holder.imageView.setImageResource(R.drawable.add_source)
                holder.titleView.setText(item.title)
                holder.descriptionView.setText(activity.getText(R.string.add_source_description))
                holder.itemView.setOnClickListener { this.showSearch(this)}
                holder.deleteButton.setVisibility(View.GONE)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The type comes from the item's subclass, using the values from the file-level getters.
        return items[position].type
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder? {
        // Add-source and source types share one layout. Any other type gets no holder.
        if (type == getHeaderType()) {
            return ContentGuideBagBoardAdapter.ViewHolderHeader(parent)
        } else if (type == getSourceType() || type == getAddSourceType()) {
            return ContentGuideBagBoardAdapter.ViewHolderSource(parent)
        }
        return null
    }


    /**
     * A row model: a title plus a view type fixed by the subclass. Only Source carries a
     * TopicInfo.
     */
    private abstract class ContentGuideListItem constructor(val title: String, val type: Int) {

        class Header(title: String) : ContentGuideBagBoardAdapter.ContentGuideListItem(title, getHeaderType())

        class Source(title: String, val topicInfo: TopicInfo) : ContentGuideBagBoardAdapter.ContentGuideListItem(title, getSourceType())

        class AddSource(title: String) : ContentGuideBagBoardAdapter.ContentGuideListItem(title, getAddSourceType())
    }

    /**
     * Its views are bound lazily by id from the inflated content_guide_toc_item layout, and the
     * add-source row reuses it as well.
     */
    class ViewHolderSource(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.content_guide_toc_item, parent, false)) {

        val imageView: FLMediaView by bindView(R.id.content_guide_topic_icon)
        val titleView: FLTextView by bindView(R.id.content_guide_topic_title)
        val descriptionView: FLTextView by bindView(R.id.content_guide_topic_description)
        val deleteButton: View by bindView(R.id.content_guide_topic_delete)
    }

    class ViewHolderHeader(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.section_header_item, parent, false)) {
        val titleView: FLTextView by bindView(flipboard.app.R.id.title)
    }
}
