/*
 * Drives a two-column vertical grid of magazine tiles from two magazine lists, then board tiles,
 * with text headers between non-empty groups. `setItems` rebuilds the shared `items` list, and
 * `MagazineAdapter` reads that list directly for counts, view types and binding. Tile clicks come
 * back through the presenter's `onClick` to `onMagazineSelected`. While the view is attached, a
 * `BOARD_REMOVED` event on the user's bus drops the matching board tile and reports the new count
 * through `onCountChanged`. With dragging on, an `ItemTouchHelper` lets the adapter reorder
 * `items` and then sends the new magazine order to the network.
 */
package flipboard.gui.section.component

import flipboard.app.R
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import butterknife.bindView

import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.MagazineTileView
import flipboard.gui.board.addMagazineCarouselOverflowOptions
import flipboard.gui.board.showSectionOptions
import flipboard.gui.recyclerutil.DraggableItemTouchHelperCallback
import flipboard.gui.toc.TileView
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.ColorFilterUtil
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.ActionSheet.Companion.addActionFromResource
import flipboard.util.ActionSheet.Companion.addActionWithDefaults
import flipboard.util.Load
import flipboard.util.bindTo
import flipboard.util.getFlipboardActivity

import rx.functions.Action1

class MagazineGridPresenter(magazineRecyclerView: RecyclerView, dragEnabled: Boolean, showActionMenu: Boolean, onCountChanged: ((Int) -> Unit)?) : View.OnClickListener {
    /**
     * Called with the remaining board count after a board tile is removed; may be null, in which
     * case removals are not reported.
     */
    private val onCountChanged: ((Int) -> Unit)?
    internal val recyclerView: RecyclerView
    @JvmField
    val adapter: MagazineAdapter
    @JvmField
    val items: MutableList<MagazineGridItem> = mutableListOf()
    /**
     * When null, tile clicks do nothing.
     */
    var onMagazineSelected: OnMagazineSelectedListener? = null
    @JvmField
    var dataLoaded: Boolean = false
    internal val showActionMenu: Boolean
    /**
     * Set from the board list size in `setItems` and lowered by one per removed board, never below
     * zero.
     */
    private var boardCount: Int = 0
    private val context: Context

    init {
        this.recyclerView = magazineRecyclerView
        this.showActionMenu = showActionMenu
        this.onCountChanged = onCountChanged
        adapter = MagazineAdapter()
        context = recyclerView.context
        // Two columns; the item decoration below is given the same span count of 2.
        val manager = GridLayoutManager(this.context, 2, GridLayoutManager.VERTICAL, false)
        recyclerView.apply {
            layoutManager = manager
            addItemDecoration(GridSpacingItemDecoration(context, 2))
            adapter = this@MagazineGridPresenter.adapter
            (layoutManager as GridLayoutManager).spanSizeLookup = MagazineGridPresenterSpecialInlinedApplyLambda1(this@MagazineGridPresenter, manager)
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // Registered each time the view attaches; only board tiles can be removed by
                    // this subscription.
                    FlipboardManager.instance.user.eventBus.eventsOfType(User.Message.BOARD_REMOVED).bindTo(recyclerView).observeOnMain().doOnNext(Action1 { event ->
                        val section = event.section
                        // Sections without a remote id cannot be matched to a tile and are
                        // ignored.
                        if (section?.tocSection?.remoteid != null) {
                            // Only `BoardTileItem` entries are searched, and only the first match
                            // is removed.
                            val sectionItem = items.filterIsInstance<BoardTileItem>().firstOrNull { it.boardInfo.remoteid == section.tocSection?.remoteid }
                            if (sectionItem != null) {
                                items.remove(sectionItem)
                                this@MagazineGridPresenter.adapter.notifyDataSetChanged()
                                // With `boardCount` already 0, the result stays 0 instead of
                                // becoming -1.
                                boardCount = (boardCount - 1).coerceAtLeast(0)
                                onCountChanged?.invoke(boardCount)
                            }
                        }
                    }).subscribe()
                }

                override fun onViewDetachedFromWindow(v: View) {}
            })
        }
        if (dragEnabled) {
            // The adapter is passed in because it implements the drag callbacks `canDragItem`,
            // `onItemMoving` and `onItemMoved` used during a drag.
            val draggableItemTouchHelperCallback = DraggableItemTouchHelperCallback(this.adapter, manager, true)
            val touchHelper = ItemTouchHelper(draggableItemTouchHelperCallback)
            touchHelper.attachToRecyclerView(recyclerView)
        }
    }

    /**
     * Null lists count as empty. A header is added before a group only if something already
     * precedes it; for example, 2 magazines in the first list, 1 shared and 3 boards give [M, M,
     * Header, M, Header, B, B, B], while an empty first list puts the shared magazines first with
     * no header.
     */
    fun setItems(myMagazines: List<Magazine>?, sharedMagazines: List<Magazine>?, boards: List<TocSection>?) {
        dataLoaded = true
        items.clear()
        if (myMagazines != null) {
            for (magazine in myMagazines) {
                items.add(MagazineTileItem(magazine))
            }
        }
        if (sharedMagazines.isNullOrEmpty().not()) {
            if (items.size > 0) {
                items.add(HeaderItem(FlipboardManager.resources.getString(R.string.contributor_magazines_title)))
            }
            for (magazine in sharedMagazines.orEmpty()) {
                items.add(MagazineTileItem(magazine))
            }
        }
        if (boards.isNullOrEmpty().not()) {
            boardCount = boards.orEmpty().size
            if (items.size > 0) {
                items.add(HeaderItem(FlipboardManager.resources.getString(R.string.smart_magazines_title)))
            }

            for (boardInfo in boards.orEmpty()) {
                items.add(BoardTileItem(boardInfo))
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Scrolls to the first magazine or board tile whose remote id matches; headers are skipped and
     * nothing happens when there is no match.
     */
    fun scrollToRemoteId(remoteId: String) {
        for (i in 0 until items.size) {
            val item = items[i]
            if (item is MagazineTileItem && item.magazine.remoteid == remoteId) {
                recyclerView.scrollToPosition(i)
                break
            } else if (item is BoardTileItem && item.boardInfo.remoteid == remoteId) {
                recyclerView.scrollToPosition(i)
                break
            }
        }
    }

    /**
     * Only tile views get this listener (see `onCreateViewHolder`), and only magazine and board
     * types are forwarded to the listener.
     */
    override fun onClick(v: View) {
        onMagazineSelected?.apply {
            val position = recyclerView.getChildAdapterPosition(v)
            when (adapter.getItemViewType(position)) {
                MagazineGridItem.MAGAZINE_TYPE -> onMagazineSelected(items[position])
                MagazineGridItem.BOARD_TYPE -> onMagazineSelected(items[position])
            }
        }
    }

    inner class MagazineAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DraggableItemTouchHelperCallback.DraggableItemTouchHelperAdapter {
        /** The presenter whose items this adapter shows */
        val presenter: MagazineGridPresenter
            get() = this@MagazineGridPresenter


        /**
         * Every non-header type shares one tile view and holder class, and each tile reports
         * clicks to the presenter.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == MagazineGridItem.HEADER_TYPE) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.toc_header, parent, false)
                HeaderViewHolder(view)
            } else {
                val magazineTileView = MagazineTileView(parent.context)
                magazineTileView.setOnClickListener(this@MagazineGridPresenter)
                MagazineTileViewHolder(magazineTileView)
            }
        }

        /**
         * Holders are recycled, so each branch resets icons, text and images before setting them
         * for the new item.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is MagazineTileViewHolder -> {
                    val item = items[position]
                    // The placeholder gradient cycles by position; with 4 gradients, position 5
                    // would use index 1.
                    val backgroundResourceId = TileView.gradientBackgrounds[position % TileView.gradientBackgrounds.size]
                    val magazineTileView = holder.tileView
                    val dataLoaded = this@MagazineGridPresenter.dataLoaded
                    val showActionMenu = this@MagazineGridPresenter.showActionMenu
                    if (item is MagazineTileItem) {
                        val magazine = item.magazine
                        // Clearing first keeps a recycled tile from showing the previous item's
                        // image while the new one loads.
                        magazineTileView.backgroundImageView.clear()
                        Load.with(magazineTileView.context).placeholder(backgroundResourceId).load(magazine.image).into(magazineTileView.backgroundImageView)
                        magazineTileView.privateIcon.visibility = View.GONE
                        magazineTileView.typeIcon.visibility = View.GONE
                        magazineTileView.subtitleTextView.text = ""
                        magazineTileView.titleTextView.text = magazine.title
                        if (dataLoaded) {
                            magazineTileView.privateIcon.visibility = if (magazine.isMagazineVisible) View.GONE else View.VISIBLE
                            // mark author icon for shared magazines
                            if (magazine.author?.userid != FlipboardManager.instance.user.uid) {
                                magazineTileView.typeIcon.setImageResource(R.drawable.ic_author)
                                magazineTileView.typeIcon.visibility = View.VISIBLE
                                magazineTileView.subtitleTextView.text = magazine.author?.authorDisplayName?.run {
                                    Format.format(magazineTileView.resources.getString(R.string.magazine_author_attribution), magazine.author?.authorDisplayName)
                                }
                            }
                        }
                        magazineTileView.actionMenu.visibility = if (showActionMenu) View.VISIBLE else View.GONE
                    } else if (item is BoardTileItem) {
                        val board = item.boardInfo
                        magazineTileView.backgroundImageView.clear()
                        // Boards show only the position's gradient; no remote image is loaded.
                        magazineTileView.backgroundImageView.setDrawable(ResourcesCompat.getDrawable(magazineTileView.resources, backgroundResourceId, null))
                        magazineTileView.subtitleTextView.text = ""
                        magazineTileView.titleTextView.text = board.title
                        // The private icon is shown on every board tile; the type icon is shown
                        // only for boards with a root topic.
                        magazineTileView.privateIcon.visibility = View.VISIBLE
                        magazineTileView.typeIcon.visibility = if (board.rootTopic != null) View.VISIBLE else View.GONE
                        magazineTileView.typeIcon.setImageResource(R.drawable.ic_carousel_board)
                        magazineTileView.actionMenu.visibility = if (showActionMenu) View.VISIBLE else View.GONE
                    }

                    // The listener is reset on each bind and reads `adapterPosition` at click
                    // time, so a tile moved by dragging since binding still resolves to its
                    // current item.
                    holder.actonMenu.setOnClickListener { v ->
                        val position = holder.adapterPosition
                        if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                        ActionSheet.create(holder.itemView.context).apply {
                            val sheet = this
                            when (val gridItem = this@MagazineGridPresenter.items[position]) {
                                is MagazineTileItem -> {
                                    val magazineItem = gridItem.magazine
                                    // "Move to top" is offered only for a draggable magazine that
                                    // is not already at position 0.
                                    if (canDragItem(holder) && position != 0) {
                                        sheet.addActionFromResource(R.string.menu_move_to_top, onActionClickListener =
                                            MagazineGridPresenterMagazineAdapterOnClickActionMenuInlinedApplyLambda1(magazineItem, this@MagazineAdapter, position, holder))
                                    }
                                    // This section backs both the remove action and the overflow
                                    // options below.
                                    val magazineItemSection = FlipboardManager.instance.user.getOrCreateSection(magazineItem.remoteid, magazineItem.feedType,
                                        magazineItem.title, magazineItem.service, magazineItem.imageURL)
                                    // Removal is offered only for magazines whose author is the
                                    // current user.
                                    if (!isForeignMagazine(magazineItem)) {
                                        sheet.addActionWithDefaults(Format.format(this@MagazineGridPresenter.context.getString(R.string.menu_remove_title_format), magazineItem.title), null,
                                            0, 0, null, 0, false,
                                            MagazineGridPresenterMagazineAdapterOnClickActionMenuInlinedApplyLambda2(magazineItemSection, magazineItem, this@MagazineAdapter, position, holder))
                                    }
                                    sheet.addMagazineCarouselOverflowOptions(holder.itemView.getFlipboardActivity(),
                                        magazineItemSection, UsageEvent.MethodEventData.overflow_menu, "profile", false)
                                }
                                is BoardTileItem -> {
                                    val boardItem = gridItem.boardInfo
                                    // Boards without a board id get no actions added before the
                                    // sheet is shown.
                                    if (boardItem.boardId != null) {
                                        // An existing section for the board is reused; otherwise a
                                        // new one is built from the board data and given the board
                                        // feed type.
                                        var boardItemSection = FlipboardManager.instance.user.findSection(boardItem.remoteid)
                                        if (boardItemSection == null) {
                                            boardItemSection = Section(boardItem).also {
                                                it.tocSection.feedType = Section.boardFeedType
                                            }
                                        }
                                        // Boards without a root topic get a remove action; boards
                                        // with one get a red "unfollow" action instead.
                                        if (boardItem.rootTopic == null) {
                                            sheet.addActionWithDefaults(Format.format(this@MagazineGridPresenter.context.getString(R.string.menu_remove_title_format), boardItem.title),
                                                null, 0, 0, null, 0, false,
                                                MagazineGridPresenterMagazineAdapterOnClickActionMenuInlinedApplyLambda3(boardItemSection, this@MagazineAdapter, position, holder))
                                        } else {
                                            // The icon is tinted red and sized as a square whose
                                            // side is the `profile_menu_icon_size` dimension.
                                            var d = ContextCompat.getDrawable(holder.itemView.getFlipboardActivity(), R.drawable.ic_carousel_board)
                                            d.setColorFilter(ColorFilterUtil.getColorFilterForResource(holder.itemView.getFlipboardActivity(), R.color.red))
                                            val cSize = holder.itemView.getFlipboardActivity().resources.
                                                getDimensionPixelSize(R.dimen.profile_menu_icon_size)
                                            d.setBounds(0, 0, cSize, cSize)
                                            sheet.addActionFromResource(R.string.unfollow, 0, 0, R.color.red, false,
                                                d, false,
                                                MagazineGridPresenterMagazineAdapterOnClickActionMenuInlinedApplyLambda4(boardItemSection, this@MagazineAdapter, position, holder))
                                        }
                                        sheet.showSectionOptions(holder.itemView.getFlipboardActivity(), boardItemSection, UsageEvent.MethodEventData.overflow_menu, "profile")
                                    }
                                }
                            }
                        }.show()
                    }
                }
                is HeaderViewHolder -> {
                    val view = holder.headerTextView
                    // The cast holds because header holders are created only for `HEADER_TYPE`,
                    // which `getItemViewType` returns only for `HeaderItem`.
                    view.text = (items[position] as HeaderItem).title
                }
            }
        }

        /**
         * The type comes from the item's class rather than the items' private `viewType` fields;
         * anything that is neither header nor board is treated as a magazine.
         */
        override fun getItemViewType(position: Int): Int {
            return when (items[position]) {
                is HeaderItem -> MagazineGridItem.HEADER_TYPE
                is BoardTileItem -> MagazineGridItem.BOARD_TYPE
                else -> MagazineGridItem.MAGAZINE_TYPE
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Only magazine tiles can be dragged, only after data has loaded, and only when the
         * current user is the author.
         */
        override fun canDragItem(viewHolder: RecyclerView.ViewHolder): Boolean {
            return dataLoaded && viewHolder.itemViewType == MagazineGridItem.MAGAZINE_TYPE &&
                    !isForeignMagazine((items[viewHolder.adapterPosition] as MagazineTileItem).magazine)
        }

        /**
         * Runs on each hover step, so `items` keeps matching the visible order during the drag;
         * for example, [A, B, C] moving from 0 to 2 becomes [B, C] after removal and then [B, C,
         * A].
         */
        override fun onItemMoving(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            // this item moves to the hover position of the other item
            val from = draggedViewHolder.adapterPosition
            val to = hoverOverViewHolder.adapterPosition
            items.add(to, items.removeAt(from))
            // notify the adapter that the movement has happened
            notifyItemMoved(from, to)
        }

        /**
         * Runs after the drop. The item just before the new position is sent as the anchor, and a
         * drop at position 0 sends null. The request runs on the IO scheduler and its result is
         * not used.
         */
        override fun onItemMoved(fromPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, toPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            // update the flap client with the new magazine ordering
            val magazineTarget = (items[draggedItemViewHolder.adapterPosition] as MagazineTileItem).magazine.magazineTarget
            val beforeAuthorName = if(toPosition == 0) null else (items[toPosition - 1] as MagazineTileItem).magazine.magazineTarget
            FlapClient.network.moveMagazine(magazineTarget, beforeAuthorName).subscribeOnIo().subscribe(SubscriberAdapter<Any>())
        }

        /**
         * Keeps a typed reference to the tile view; the action menu icon is looked up by the
         * `action_menu` id.
         */
        inner class MagazineTileViewHolder(magazineTileView: MagazineTileView) : RecyclerView.ViewHolder(magazineTileView) {
            val actonMenu: ImageView by bindView(R.id.action_menu)
            internal val tileView = magazineTileView
        }

        inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val headerTextView: TextView by bindView(R.id.header_text)
        }
    }

    /**
     * View type constants used by the adapter: header 0, magazine 1, board 2.
     */
    interface MagazineGridItem {
        companion object {
            var MAGAZINE_TYPE: Int = 1
                private set
            var BOARD_TYPE: Int = 2
                private set
            val HEADER_TYPE: Int = 0
        }
    }

    /**
     * Wraps one magazine for the grid.
     */
    class MagazineTileItem(@JvmField val magazine: Magazine) : MagazineGridItem {
        private val viewType : Int = MagazineGridItem.MAGAZINE_TYPE
    }

    /**
     * Wraps one board's table-of-contents entry for the grid.
     */
    class BoardTileItem(val boardInfo: TocSection) : MagazineGridItem {
        private val viewType : Int = MagazineGridItem.BOARD_TYPE
    }

    /**
     * A group title row placed between non-empty groups.
     */
    class HeaderItem(val title: String) : MagazineGridItem {
        private val viewType : Int = MagazineGridItem.HEADER_TYPE
    }

    /**
     * Receives the grid item behind a clicked magazine or board tile.
     */
    interface OnMagazineSelectedListener {
        fun onMagazineSelected(item: MagazineGridItem)
    }
    companion object {

        /**
         * True when the magazine's author user id differs from the current user's id; this decides
         * removal, dragging and the author marker on tiles.
         */
        @JvmStatic fun isForeignMagazine(magazine: Magazine): Boolean {
            return FlipboardManager.instance.user.uid != magazine.author.userid
        }
    }


}
