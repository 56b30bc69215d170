/*
 * Packs topic tags into rows of at most four whose total measured width fits the screen, and hands
 * a recycler adapter one of three lists depending on the display state. Each tag's width comes
 * from an off-screen tag view and is cached by title. addTopics skips topics whose remoteid is
 * already stored and first tops up the last existing row. It then opens new rows until every new
 * topic is placed or dropped, and notifies the adapter only while the original list is shown.
 * setDisplayState swaps which list is shown and refreshes everything.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.FLViewGroup
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo

class TopicPickerList(private val adapter: TopicPickerCloud.TopicPickerListAdapter, screenWidth: Int) {

    private val columns = 4
    val topics = ArrayList<TopicInfo>()
    /**
     * Only topics flagged as selected are put here by addTopics.
     */
    val topicsByRemoteId = HashMap<String, TopicInfo>()

    interface ItemRow {
        fun getViewType(): Int

        companion object {
            val TOPIC_VIEW_TYPE = 0
            val HEADER_VIEW_TYPE = 1
        }
    }
    val items = mutableListOf<ItemRow>()
    val topicRows = ArrayList<TopicRow>()
    /**
     * Keyed by title, so topics sharing a title reuse one measurement.
     */
    private val titleWidthCache = HashMap<String, Int>()

    val searchResults = ArrayList<ItemRow>()
    val selectedTopics = ArrayList<TopicInfo>()
    val seenTitles = HashSet<String>()
    @JvmField
    var displayState = DisplayState.ORIGINAL_LIST

    private val measureView: TopicTagView
    private val maxRowWidth: Int

    enum class DisplayState { ORIGINAL_LIST, SEARCH_RESULTS, HIDE_ALL }

    val displayedItems: List<ItemRow>
        get() = when (displayState) {
            // A new empty list is built on each read, so nothing added to it is kept.
            DisplayState.HIDE_ALL -> mutableListOf()
            DisplayState.SEARCH_RESULTS -> searchResults
            else -> items
        }
    /**
     * measureView is never shown; it is inflated against measureViewGroup only so its layout
     * params are resolved for measuring.
     */
    init {
        val inflater = LayoutInflater.from(FlipboardApplication.instance)
        val measureViewGroup = inflater.inflate(R.layout.view_topic_picker, null) as ViewGroup
        measureView = inflater.inflate(R.layout.book_topic_tag_view_grid, measureViewGroup, false) as TopicTagView
        // maxRowWidth is the screen width less the picker layout's left and right padding.
        maxRowWidth = screenWidth - measureViewGroup.paddingLeft - measureViewGroup.paddingRight
    }

    /**
     * Assigning the public displayState field directly skips this adapter refresh.
     */
    fun setDisplayState(displayState: DisplayState) {
        this.displayState = displayState
        adapter.notifyDataSetChanged()
    }

    fun addTopics(sectionList: List<TopicInfo>) {
        // filter for duplicates in topics
        val newTopics = ArrayList<TopicInfo>()
        for (newTopic in sectionList) {
            // Only topics stored by earlier calls are checked, so repeats within sectionList
            // itself are all kept.
            if (topics.any { newTopic.remoteid == it.remoteid }) {
                continue
            } else {
                newTopics.add(newTopic)
            }
        }

        topics.addAll(newTopics)
        newTopics.filter { it.isSelected }.forEach {
            topicsByRemoteId[it.remoteid] = it
        }

        // Filling the last row first keeps rows packed across calls; fillRow also removes whatever
        // it places from newTopics.
        if (topicRows.isNotEmpty()) {
            val topicRow = topicRows[topicRows.size - 1]
            val topicRowChanged = fillRow(topicRow, newTopics)

            if (topicRowChanged && displayState == DisplayState.ORIGINAL_LIST) {
                adapter.notifyItemChanged(indexOfItem(topicRow))
            }
        }

        val oldSize = items.size
        var newRowCount = 0
        // Each pass removes at least one topic, because on an empty row the first tag is either
        // dropped as too wide or fits.
        while (newTopics.isNotEmpty()) {
            val topicRow = TopicRow()
            fillRow(topicRow, newTopics)
            topicRows.add(topicRow)
            items.add(topicRow)
            newRowCount++
        }
        if (displayState == DisplayState.ORIGINAL_LIST) {
            // New rows are appended after the old items, e.g. 10 existing items and 2 new rows
            // notify positions 10 and 11.
            adapter.notifyItemRangeInserted(oldSize, newRowCount)
        }
    }

    /**
     * Returns true if at least one topic was added. For example, with maxRowWidth 1000 and a row
     * of two tags at width 700, a 250 tag is added (width 950), then a 100 tag stops the loop
     * because 1050 exceeds 1000.
     */
    internal fun fillRow(topicRow: TopicRow, unprocessedTopics: MutableList<TopicInfo>): Boolean {
        val iterator = unprocessedTopics.iterator()
        val processed = ArrayList<TopicInfo>()
        var result = false

        while (iterator.hasNext()) {
            val topicTagWithImage = iterator.next()

            var measuredWidth = titleWidthCache[topicTagWithImage.title]
            if (measuredWidth == null) {
                measureView.setTopicText(topicTagWithImage.title)
                // UNSPECIFIED specs let the tag report its natural single-line width.
                measureView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                measuredWidth = FLViewGroup.getOuterWidth(measureView)
                titleWidthCache[topicTagWithImage.title] = measuredWidth
            }

            if (measuredWidth > maxRowWidth) {
                // a tag too wide for any row is dropped
                processed.add(topicTagWithImage)
            } else if (topicRow.topics.size < columns && topicRow.width + measuredWidth <= maxRowWidth) {
                // add the tag to the current row if it will fit
                processed.add(topicTagWithImage)
                topicRow.topics.add(topicTagWithImage)
                topicRow.width = topicRow.width + measuredWidth
                result = true
            } else {
                // if the tag should go on the next row, break the while loop
                break
            }
        }

        // remove all the topics processed in this pass
        unprocessedTopics.removeAll(processed)
        return result
    }

    /**
     * Compares by identity and searches from the end, where rows being topped up sit; returns -1
     * if absent.
     */
    private fun indexOfItem(itemRow: ItemRow): Int {
        for (i in items.indices.reversed()) {
            if (items[i] === itemRow) {
                return i
            }
        }
        return -1
    }

    class TopicRow : ItemRow {
        internal val topics = ArrayList<TopicInfo>(4)
        internal var width = 0

        override fun getViewType(): Int {
            return ItemRow.TOPIC_VIEW_TYPE
        }
    }

    class HeaderRow : ItemRow {
        internal var title: String? = null

        override fun getViewType(): Int {
            return ItemRow.HEADER_VIEW_TYPE
        }
    }

}
