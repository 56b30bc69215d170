/*
 * Presents the user's sections as a checkable list. The init block turns the sections, minus cover
 * stories and any that shouldHide rejects, into Source rows once, then wires up the list and the
 * search button. SourcesAdapter draws each Source, and SourceHolder flips its selected flag on tap
 * and reports the full selection through sourcesUpdated.
 */
package flipboard.bag_board

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.setTextOrHide
import flipboard.util.Load

/**
 * shouldHide removes extra sections from the list, and showSearch receives this presenter when the
 * search button is tapped.
 */
class BagBoardSourcesPresenter(
        private val activity: FlipboardActivity,
        val sourcesUpdated: (List<Source>) -> Unit,
        private val shouldHide: (Section) -> Boolean,
        internal val showSearch: (BagBoardSourcesPresenter) -> Unit) {
    val view: View = View.inflate(activity, R.layout.bag_board_sources, null)
    /**
     * Filled once in init from the user's sections at that moment, so later section changes are
     * not picked up.
     */
    var sources: List<Source>
    val adapter: SourcesAdapter

    /**
     * Behaves like the primary constructor, with a shouldHide that keeps every section.
     */
    constructor(activity: FlipboardActivity, sourcesUpdated: (List<Source>) -> Unit, showSearch: (BagBoardSourcesPresenter) -> Unit) : this(activity, sourcesUpdated, { false }, showSearch)

    init {
        sources = FlipboardManager.user.sections.filter { !it.isCoverStories && !shouldHide(it) }.map {
            val remoteId = it.tocSection.remoteid
            val title = it.displayTitle ?: "Unknown"
            val subtitle = it.getAuthorName()
            // The image falls back in order to the TOC item's image, then the topic image, then an
            // Image built from the TOC section URL, and it may end up null.
            val image = it.tocItem?.availableImage ?: it.meta.topicImage ?: it.tocSection.imageUrl?.let { Image(it) }
            // Non-magazine sources get centerCrop, which later selects withResizeToOriginal when
            // loading.
            val centerCrop = !it.isMagazine
            Source(remoteId, title, subtitle, image, centerCrop)
        }
        adapter = SourcesAdapter(activity)
        (view.findViewById<View>(R.id.list) as RecyclerView).let {
            it.adapter = adapter
            it.layoutManager = LinearLayoutManager(it.context)
        }
        view.findViewById<View>(R.id.searchButton)!!.setOnClickListener {
            showSearch(this)
        }
    }

    inner class SourceHolder(val activity: FlipboardActivity, parent: ViewGroup) : RecyclerView.ViewHolder(activity.layoutInflater.inflate(R.layout.sources_item, parent, false)) {
        val imageView = itemView.findViewById<FLMediaView>(R.id.image)!!
        val titleView = itemView.findViewById<FLTextView>(R.id.title)!!
        val subtitleView = itemView.findViewById<FLTextView>(R.id.subtitle)!!
        val checkMarkView = itemView.findViewById<View>(R.id.checkmark)!!
        /**
         * Null until the holder is first bound, so a tap before then does nothing; each rebind
         * replaces it, so a tap toggles the source currently shown.
         */
        var source: Source? = null

        init {
            itemView.setOnClickListener {
                source?.let {
                    it.selected = !it.selected
                    checkMarkView.visibility = if (!it.selected) View.INVISIBLE else View.VISIBLE
                    // Reports the whole current selection in list order, not just the change: with
                    // B selected, tapping C sends [B, C].
                    sourcesUpdated.invoke(sources.filter { it.selected })
                }
            }
        }
    }

    inner class SourcesAdapter(private val activity: FlipboardActivity) : RecyclerView.Adapter<SourceHolder>() {
        override fun getItemCount() = sources.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SourceHolder(activity, parent)

        override fun onBindViewHolder(holder: SourceHolder, position: Int) {
            val source = sources[position]
            holder.source = source
            source?.let {
                Load.createLoader(holder.activity)
                        .let {
                            if (source.image != null) {
                                it.loadImage(source.image)
                            } else {
                                // Sources with no image use the configured default magazine image,
                                // with a small placeholder.
                                it.loadUrl(FlipboardManager.configSetting.DefaultMagazineImageURLString)
                                        .withPlaceholderResId(R.drawable.magazine_tile_placeholder_small)
                            }
                        }
                        .also {
                            if (source.centerCrop) {
                                it.withResizeToOriginal()
                            }
                        }
                        .intoMediaView(holder.imageView)
                holder.titleView.text = source.title
                holder.subtitleView.setTextOrHide(source.subtitle)
                // Holders are recycled, so the checkmark must be reset from the source on every
                // bind.
                holder.checkMarkView.visibility = if (source.selected) View.VISIBLE else View.INVISIBLE
            }
        }
    }
}
