/*
 * Drives the table-of-contents grid of the user's followed sections, with a search field, a sort
 * and filter menu, pull-to-refresh and drag reordering. The user's sections, minus a leading cover
 * stories section, are kept in `sections`. refreshList derives displayList from them using the
 * current category, text and order, and the adapter reads only displayList. Scroll stops, layouts,
 * pulls and section change events lead to refreshVisibleSections, which requests updates for stale
 * sections near the visible range. Drags are allowed only while displayList mirrors sections, and
 * each drop is saved to the user with a flag so the resulting change event is ignored.
 */
package flipboard.gui.personal

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import butterknife.bindContextColor
import butterknife.bindContextDimen
import com.jakewharton.rxbinding.widget.RxTextView
import flipboard.activities.ContentDrawerActivity
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLSwipeRefreshLayout
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.TopSpacingItemDecoration
import flipboard.gui.recyclerutil.DraggableItemTouchHelperCallback
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardManager.RootScreenStyle.HOME_CAROUSEL
import flipboard.service.FlipboardManager.RootScreenStyle.TOC
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.ColorFilterUtil
import flipboard.toolbox.observeOnMainThread
import flipboard.util.ActionSheet
import flipboard.util.ActionSheet.Companion.addActionFromResource
import flipboard.util.ActionSheet.Companion.addDivider
import flipboard.util.ActivityUtil
import flipboard.util.Log
import flipboard.util.bindToView
import flipboard.util.findActivity
import java.util.concurrent.TimeUnit

private val tocLog = Log.getLog("toc")
/**
 * Column count for the grid layout manager and for both spacing decorations.
 */
private val defaultColumns = 2
private val defaultRows = 2
// Tiles on either side of the visible ones (one screen of tiles) that are refreshed too
private val refreshBuffer = defaultColumns * defaultRows

// Accessors for the tile helpers of this package (TocGridTileClickListener, RefreshStopRunnable)
internal fun getActivity(presenter: TocPresenter): () -> FlipboardActivity? = presenter.getActivity

/**
 * Returns the live displayList, so callers that index by position see the latest rebuild and any
 * drag moves.
 */
internal fun getSectionListToDisplay(presenter: TocPresenter): List<Section> = presenter.displayList

/**
 * True only when the last refreshList had category ALL, blank text and user order; dragging and
 * "set as top item" depend on it.
 */
internal fun isUnfiltered(presenter: TocPresenter): Boolean = presenter.unfiltered

internal fun getSwipeRefreshLayout(presenter: TocPresenter): FLSwipeRefreshLayout = presenter.swipeRefreshLayout

/**
 * getActivity may return null, in which case tile clicks do nothing; onSearchFocus, when given,
 * runs on each touch-down in the search field.
 */
class TocPresenter(context: Context, internal val getActivity: () -> FlipboardActivity?, private val onSearchFocus: (() -> Unit)?) {

    /**
     * Used as the spinner's start offset, as the grid's top spacing and as the farthest the filter
     * bar slides up.
     */
    private val filterBarHeight: Int by context.bindContextDimen(R.dimen.filter_bar_height)
    val contentView: View = LayoutInflater.from(context).inflate(R.layout.toc, null)
    private val filterBarContainer: View
    private val searchField: EditText
    private val sortButton: FLChameleonImageView
    internal val swipeRefreshLayout: FLSwipeRefreshLayout

    private val swipeRefreshOffset: Int by context.bindContextDimen(R.dimen.swipe_to_refresh_offset)
    private val grayMedium: Int by context.bindContextColor(R.color.gray_medium)
    private val brandRed: Int by context.bindContextColor(R.color.brand_red)

    private val recyclerView: RecyclerView
    private val adapter: TocGridAdapter = TocGridAdapter()
    private val layoutManager = GridLayoutManager(context, defaultColumns, LinearLayoutManager.VERTICAL, false)
    // All sections in user-defined order
    private val sections: MutableList<Section> = mutableListOf()
    // `sections` after applying the current filter/sort settings
    internal val displayList: MutableList<Section> = mutableListOf()
    // To skip extra work if we aren't doing any filtering AND we are displaying by user-defined order
    internal var unfiltered = false
    // Set while a reorder started here is being saved, so the resulting change event is ignored
    private var reorderPending = false

    /**
     * The settings that refreshList last applied. It stores them after rebuilding, and each menu
     * choice or search passes the other two through unchanged.
     */
    private var filterCategory = FilterCategory.ALL
    private var filterText: CharSequence = ""
    private var sortOrder = SortOrder.USER_DEFINED

    init {
        filterBarContainer = contentView.findViewById(R.id.toc_filter_bar_container)!!
        searchField = contentView.findViewById<View>(R.id.toc_search) as EditText
        sortButton = contentView.findViewById<View>(R.id.toc_sort) as FLChameleonImageView

        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // intrinsic size first.
        with(ContextCompat.getDrawable(context, R.drawable.search)) {
            colorFilter = ColorFilterUtil.getColorFilterForResource(context, R.color.gray_medium)
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            searchField.setCompoundDrawables(this, null, null, null)
        }

        // Rebuilds the list on the main thread once typing pauses for 500 ms, using the latest
        // text with the current category and order; each rebuild scrolls to the top.
        RxTextView.textChanges(searchField)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOnMainThread()
                .doOnNext { refreshList(filterCategory, it, sortOrder) }
                .subscribe()
        searchField.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                onSearchFocus?.invoke()
                searchField.requestFocus()
            }
            // Returning false leaves the touch to the EditText's normal handling.
            false
        }

        sortButton.setOnClickListener {
            // Each choice changes only its own setting and keeps the other two, and the check
            // marks show the current values.
            with(ActionSheet.create(context)) {
                addActionFromResource(R.string.toc_sort_by_user, isChecked = sortOrder == SortOrder.USER_DEFINED) {
                    refreshList(filterCategory, filterText, SortOrder.USER_DEFINED)
                }
                addActionFromResource(R.string.toc_sort_by_alpha, isChecked = sortOrder == SortOrder.ALPHABETICAL) {
                    refreshList(filterCategory, filterText, SortOrder.ALPHABETICAL)
                }
                addDivider()
                addActionFromResource(R.string.toc_all, isChecked = filterCategory == FilterCategory.ALL) {
                    refreshList(FilterCategory.ALL, filterText, sortOrder)
                }
                addActionFromResource(R.string.toc_user_profiles, isChecked = filterCategory == FilterCategory.PROFILES) {
                    refreshList(FilterCategory.PROFILES, filterText, sortOrder)
                }
                addActionFromResource(R.string.toc_magazines, isChecked = filterCategory == FilterCategory.MAGAZINES) {
                    refreshList(FilterCategory.MAGAZINES, filterText, sortOrder)
                }
                addActionFromResource(R.string.toc_social_sources, isChecked = filterCategory == FilterCategory.SOCIAL_SOURCES) {
                    refreshList(FilterCategory.SOCIAL_SOURCES, filterText, sortOrder)
                }
                show()
            }
        }

        swipeRefreshLayout = contentView.findViewById<View>(R.id.toc_swipe_refresh_layout) as FLSwipeRefreshLayout
        // The spinner starts at the filter bar's height and travels swipeRefreshOffset further, so
        // it appears below the bar.
        swipeRefreshLayout.setProgressViewOffset(false, filterBarHeight, filterBarHeight + swipeRefreshOffset.toInt())
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_red)
        recyclerView = contentView.findViewById<View>(R.id.toc_grid_recycler_view) as RecyclerView
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.addItemDecoration(TopSpacingItemDecoration(defaultColumns, filterBarHeight))
        recyclerView.addItemDecoration(GridSpacingItemDecoration(context, defaultColumns))
        // Drag callbacks come back to the adapter's canDragItem, onItemMoving and onItemMoved.
        ItemTouchHelper(DraggableItemTouchHelperCallback(adapter, layoutManager, true)).attachToRecyclerView(recyclerView)
        recyclerView.setAdapter(adapter)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var lastState: Int = 0
            private var translationY = 0F
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // When a scroll stops, the sections around the new visible range are refreshed.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    refreshVisibleSections()
                }
                // The keyboard is hidden only on the change from idle to a moving state, so it
                // happens once when a scroll starts, not on every state change.
                if (lastState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    AndroidUtil.hideSoftKeyboard(contentView.findActivity() as Activity)
                }
                lastState = newState
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // RecyclerView reports a zero scroll when a layout changes the visible range, so
                // sections are also refreshed after layouts such as the first one, without any
                // scrolling.
                if (dx == 0 && dy == 0) {
                    refreshVisibleSections()
                }
                // Scrolling down moves the filter bar up by the same amount until it is fully
                // hidden. With filterBarHeight 48, a dy of 30 gives -30, and another 30 gives -48,
                // not -60.
                translationY = (translationY - dy).coerceAtLeast(-filterBarHeight.toFloat())
                filterBarContainer.translationY = translationY
            }
        })

        // Copies the list, drops a leading cover stories section, then rebuilds without scrolling.
        // For example, [cover, A, B] keeps [A, B], which is why moves saved to the user add 1 to
        // each position.
        fun setSections(sections: List<Section>) {
            val filtered = ArrayList(sections)
            if (filtered.firstOrNull()?.isCoverStories == true) {
                filtered.removeAt(0)
            }
            this.sections.clear()
            this.sections.addAll(filtered)
            refreshList(filterCategory, filterText, sortOrder, false)
        }
        setSections(FlipboardManager.user.sections)

        swipeRefreshLayout.setOnRefreshListener {
            // Zeroing every lastRefreshTime makes the age test in refreshVisibleSections count
            // from zero, and the update request is created with forceRefresh set.
            FlipboardManager.sections.forEach { it.lastRefreshTime = 0 }
            refreshVisibleSections(forceRefresh = true)
        }

        swipeRefreshLayout.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewDetachedFromWindow(v: View) {
            }

            // A new subscription is made on every attach and passed through bindToView with this
            // layout.
            override fun onViewAttachedToWindow(v: View) {
                FlipboardManager.user.eventBus
                        .eventsOfType(User.Message.SECTIONS_CHANGED)
                        .bindToView(v)
                        .observeOnMainThread()
                        .doOnNext {
                            // If the change was from a reorder initiated by us, don't worry about it
                            if (!reorderPending) {
                                setSections(it.user.sections)
                                refreshVisibleSections(forceRefresh = false)
                            }
                            // Cleared after every event, so only the first change following a drop
                            // is skipped.
                            reorderPending = false
                        }
                        .subscribe()
            }
        })
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    /**
     * categoryOf returns only the last three values; ALL means no category filter.
     */
    enum class FilterCategory {
        ALL,
        PROFILES,
        MAGAZINES,
        SOCIAL_SOURCES
    }

    enum class SortOrder {
        USER_DEFINED,
        ALPHABETICAL
    }

    /**
     * Rebuilds displayList from sections and records the settings. With ALL, blank text and user
     * order, the list is copied as is and unfiltered becomes true; otherwise the category and text
     * filters run, followed by a title sort if ALPHABETICAL is chosen. The sort button turns brand
     * red when the category or the order differs from the default, but not for text alone. Text
     * "news" with ALL and user order leaves it gray, yet dragging is still disabled.
     */
    private fun refreshList(category: FilterCategory, text: CharSequence, order: SortOrder, scrollToTop: Boolean = true) {
        displayList.clear()

        val noFilter = category == FilterCategory.ALL
        // Text made only of whitespace counts as no text filter.
        val noTextFilter = text.isBlank()
        val userOrder = order == SortOrder.USER_DEFINED

        val fastRefresh = noFilter && noTextFilter && userOrder
        if (fastRefresh) {
            displayList.addAll(sections)
        } else {
            var filtered: Sequence<Section> = sections.asSequence()

            if (!noFilter) {
                filtered = filtered.filter { category == it.categoryOf() }
            }

            if (!noTextFilter) {
                filtered = filtered.filter { it.matchesText(text) }
            }

            if (order == SortOrder.ALPHABETICAL) {
                // sortedBy is stable and puts null titles first, so equal titles keep their user
                // order; it sorts on title, not on displayTitle.
                filtered = filtered.sortedBy { it.title }
            }

            displayList.addAll(filtered.toList())
        }
        adapter.notifyDataSetChanged()
        if (scrollToTop) {
            scrollToTop()
        }

        unfiltered = fastRefresh
        filterCategory = category
        filterText = text
        sortOrder = order

        val isUserOrder = noFilter && userOrder
        sortButton.setDefaultColor(if (isUserOrder) grayMedium else brandRed)
    }

    /**
     * Sends one update request for sections within refreshBuffer positions of the visible range
     * whose last refresh is more than ten minutes old. It then stops the spinner 800 ms later,
     * whether or not a request was sent. Example: visible 6 to 9 with 20 sections checks indices 2
     * to 13. With an empty displayList the end index is -1, so nothing is checked.
     */
    private fun refreshVisibleSections(forceRefresh: Boolean = false) {
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        val visibleCount = lastVisible - firstVisible + 1

        tocLog.info("Visible indices: [%s, %s] | total: %s", firstVisible, lastVisible, visibleCount)
        if (visibleCount != 0) {
            val sections = ArrayList(displayList)
            val refreshRangeStart = Math.max(0, firstVisible - refreshBuffer)
            val refreshRangeEnd = Math.min(lastVisible + refreshBuffer, sections.size - 1)
            tocLog.debug("Attempting to refresh sections at indices: %s -> %s", refreshRangeStart, refreshRangeEnd)

            // Keyed by display position only for the debug log.
            val sectionsToRefresh: SparseArray<Section> = SparseArray(refreshRangeEnd - refreshRangeStart + 1)
            val now = SystemClock.elapsedRealtime()
            for (i in refreshRangeStart..refreshRangeEnd) {
                val section = sections[i]
                // 60 * 1000 * 10 ms is ten minutes, measured against elapsedRealtime.
                if (now - section.lastRefreshTime > 60 * 1000 * 10) {
                    sectionsToRefresh.put(i, section)
                }
            }

            if (sectionsToRefresh.size() > 0) {
                val request = FlipboardManager.createUpdateRequest(FlipboardManager.user, forceRefresh)
                request.setType(3)
                for (i in 0..sectionsToRefresh.size() - 1) {
                    val section = sectionsToRefresh.valueAt(i)
                    tocLog.debug("Refreshing %s: %s", sectionsToRefresh.keyAt(i), section.displayTitle)
                    request.addSection(section)
                }
                request.submit()
            }

            swipeRefreshLayout.postDelayed({
                swipeRefreshLayout.isRefreshing = false
            }, 800)
        }
    }

    /**
     * Binds tiles from displayList and applies drag moves to both lists; dragging is enabled only
     * while unfiltered.
     */
    internal inner class TocGridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DraggableItemTouchHelperCallback.DraggableItemTouchHelperAdapter {

        // The presenter this adapter shows the sections of
        internal val presenter: TocPresenter get() = this@TocPresenter

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
            return TocGridTileViewHolder(parent)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
            val holder = viewHolder as TocGridTileViewHolder

            holder.tile.imageView.reset()
            // Placeholder colors cycle through the four tileIds by position; for example, position
            // 5 gets toc_1.
            holder.tile.placeholderDrawableId = holder.tileIds[i % holder.tileIds.size]

            holder.tile.setSection(displayList[i])
            // The context button gets a listener holding this bind's position. Its click opens the
            // tile's current section, as a click on the tile does.
            holder.tile.findViewById<View>(R.id.gridTileContextButton)!!.setOnClickListener(BindClickListener(holder, i))
        }

        override fun getItemCount(): Int {
            return displayList.size
        }

        /**
         * Moves the dragged item in both local lists while it passes over another item.
         */
        override fun onItemMoving(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            // The indices mean the same thing in both lists only because dragging requires
            // unfiltered, where displayList matches sections in order. Example: dragging from 2
            // over 3 moves the section to index 3 in each list.
            val origIndex = draggedViewHolder.adapterPosition
            val targetIndex = hoverOverViewHolder.adapterPosition

            sections.add(targetIndex, sections.removeAt(origIndex))
            displayList.add(targetIndex, displayList.removeAt(origIndex))
            notifyItemMoved(origIndex, targetIndex)
        }

        /**
         * Called once per drop with the drag's start and end positions. reorderPending is set
         * before the save so the change event it causes does not rebuild the list. Example: a drag
         * from 0 to 2 becomes moveSection(1, 3).
         */
        override fun onItemMoved(origin: Int, draggedItemViewHolder: RecyclerView.ViewHolder, target: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            if (origin != target) {
                reorderPending = true
                // +1 offsets needed due to cover stories section
                FlipboardManager.user.moveSection(origin + 1, target + 1)
            }
        }

        override fun canDragItem(viewHolder: RecyclerView.ViewHolder) = unfiltered

        /**
         * Opens the tile's section. HOME_CAROUSEL goes through ActivityUtil with "toc", and TOC
         * opens it in a ContentDrawerActivity with "contentGuide"; other styles, other activities
         * or a null activity do nothing.
         */
        private inner class BindClickListener(private val holder: TocGridTileViewHolder, private val position: Int) : View.OnClickListener {
            override fun onClick(v: View) {
                getActivity()?.let {
                    with(holder.tile.section) {
                        if (FlipboardManager.rootScreenStyle == HOME_CAROUSEL) {
                            ActivityUtil.openSection(it, this@with, "toc")
                        } else if (FlipboardManager.rootScreenStyle == TOC && it is ContentDrawerActivity) {
                            it.openSection(this@with, "contentGuide")
                        }
                    }
                }
            }
        }

        internal inner class TocGridTileViewHolder internal constructor(parent: ViewGroup) :
                RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.toc_as_grid_tile, parent, false)) {

            /**
             * The layout's root must be a TocGridTile, or this cast throws.
             */
            internal val tile: TocGridTile = itemView as TocGridTile
            // The adapter that holds this tile
            internal val adapter: TocGridAdapter get() = this@TocGridAdapter
            internal val tileIds = intArrayOf(R.color.toc_0, R.color.toc_1, R.color.toc_2, R.color.toc_3)

            init {
                tile.setOnClickListener { v ->
                    val i = recyclerView.getChildAdapterPosition(v)
                    val section = displayList[i]

                    getActivity()?.let {
                        val style = FlipboardManager.rootScreenStyle
                        if (style == HOME_CAROUSEL) {
                            ActivityUtil.openSection(it, section, "toc")
                        } else if (style == TOC && it is ContentDrawerActivity) {
                            it.openSection(section, "contentGuide")
                        }
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Empty text matches everything. Otherwise a section matches if any of six fields contains
         * the text, ignoring case, and null fields never match. Example: "news" matches a section
         * whose author username is "dailynews" even if its titles don't.
         */
        private fun Section.matchesText(text: CharSequence): Boolean {
            if (text.isEmpty()) {
                return true
            }
            fun String?.matchesText() = (this?.contains(text, ignoreCase = true) ?: false)

            return title.matchesText()
                || displayTitle.matchesText()
                || meta.authorDisplayName.matchesText()
                || meta.authorUsername.matchesText()
                || getServiceName().matchesText()
                || description.matchesText()
        }

        private fun Section.categoryOf(): FilterCategory {
            return when {
                // Any section whose service isn't "flipboard" counts as social, even a profile;
                // among flipboard sections, profiles go to PROFILES and the rest to MAGAZINES.
                getServiceName() != "flipboard" -> TocPresenter.FilterCategory.SOCIAL_SOURCES
                isProfile -> TocPresenter.FilterCategory.PROFILES
                else -> TocPresenter.FilterCategory.MAGAZINES
            }
        }
    }
}
