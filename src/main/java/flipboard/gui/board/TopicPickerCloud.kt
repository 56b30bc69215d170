/*
 * Provides a vertical RecyclerView that shows rows from an attached TopicPickerList, either header
 * rows or rows of up to four tappable topic tags. The inner adapter reads its items, view types
 * and counts from topicPickerList and returns empty results while that list is null. Tapping a tag
 * toggles the topic in the list's topicsByRemoteId map and notifies
 * onSelectedTopicsChangedListener. Every remote id that gets bound into a tag is recorded in
 * shownTopicsSet. A touch listener set from outside sees each event before normal dispatch.
 */
package flipboard.gui.board

import android.content.Context
import android.support.annotation.LayoutRes
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.gui.TopicTagView
import flipboard.gui.recyclerutil.FooterRecyclerViewAdapter
import flipboard.model.TopicInfo
import java.util.HashSet

class TopicPickerCloud(context: Context, attrs: AttributeSet?, defStyle: Int) : RecyclerView(context, attrs, defStyle) {
    lateinit var topicPickerListAdapter: TopicPickerListAdapter
    var topicPickerList: TopicPickerList?= null
    /**
     * Topics with a null or blank title are dropped before they reach the list. If no list is
     * attached, the call does nothing and returns null.
     */
    fun setTopics(topics: List<TopicInfo>) = topicPickerList?.addTopics(topics
                .filter { topic -> !topic.title.isNullOrBlank()})

    /**
     * Remote ids of every topic bound into a visible tag. It only grows here, because rebinding or
     * recycling never removes entries.
     */
    val shownTopicsSet: MutableSet<String> = HashSet()

    var onSelectedTopicsChangedListener: OnSelectedTopicsChangedListener? = null

    @LayoutRes
    var topicRowLayoutResId: Int = 0

    /**
     * The listener is stored instead of being handed to the base view, so it is called from
     * dispatchTouchEvent rather than through the normal onTouch path.
     */
    override fun setOnTouchListener(onTouchListener: View.OnTouchListener) {
        this.onTouchListener = onTouchListener
    }
    private var onTouchListener: View.OnTouchListener? = null

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        setUpList()
    }

    private fun setUpList() {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        overScrollMode = OVER_SCROLL_NEVER
        topicPickerListAdapter = TopicPickerListAdapter()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The listener's return value is ignored, so it can observe every event, including ones
        // that children would consume, but it cannot block them.
        onTouchListener?.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }
    fun hideAll() = topicPickerList?.let {
        it.displayState = TopicPickerList.DisplayState.HIDE_ALL
    }
    inner class TopicPickerListAdapter : FooterRecyclerViewAdapter<RecyclerView.ViewHolder>() {
        /**
         * Tapping toggles selection by remote id. A tap on an unselected topic adds it and marks
         * it selected, and a second tap removes it. The selectedTopics collection changes only
         * while the list is in SEARCH_RESULTS state. Quasi-topics are never added and always end
         * up deselected, but the listener is still notified.
         */
        private val clickListener = View.OnClickListener { v ->
            val list = topicPickerList ?: return@OnClickListener
            val info = v.tag as TopicInfo
            var selected = false
            if (!info.isQuasiTopic) {
                if (list.topicsByRemoteId.containsKey(info.remoteid)) {
                    list.topicsByRemoteId.remove(info.remoteid)
                    if (list.displayState === TopicPickerList.DisplayState.SEARCH_RESULTS) {
                        list.selectedTopics.remove(info)
                    }
                } else {
                    list.topicsByRemoteId[info.remoteid] = info
                    if (list.displayState === TopicPickerList.DisplayState.SEARCH_RESULTS) {
                        list.selectedTopics.add(info)
                    }
                    selected = true
                }
            }
            info.isSelected = selected
            onSelectedTopicsChangedListener?.onSelectedTopicsChanged(list.topicsByRemoteId, info)
            // The tag view's state is copied from the model after the listener runs, so the tag
            // view always matches info.isSelected.
            v.isSelected = info.isSelected
        }

        override fun getContentItemViewType(i: Int): Int {
            // Falls back to view type 0 when there is no list or no item.
            return topicPickerList?.items?.get(i)?.getViewType()?: 0
        }

        override fun onCreateContentViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == TopicPickerList.ItemRow.HEADER_VIEW_TYPE) {
                HeaderRowViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.whats_new_header_row, parent, false))
            } else {
                TopicRowViewHolder(LayoutInflater.from(parent.context).inflate(topicRowLayoutResId, parent, false), clickListener)
            }
        }

        override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val list = topicPickerList?: return
            val viewType = position.let { getContentItemViewType(it) }
            if (viewType == TopicPickerList.ItemRow.HEADER_VIEW_TYPE) {
                val headerRowViewHolder = holder as HeaderRowViewHolder
                headerRowViewHolder.headerRowTextView.text = (list.items[position] as TopicPickerList.HeaderRow).title
            } else {
                val topicRowViewHolder = holder as TopicRowViewHolder
                // Each row fills up to four tag views in order. A row with two topics shows tags 1
                // and 2 and sets tags 3 and 4 to GONE. Topics after the fourth are not shown.
                val row = list.items[position] as TopicPickerList.TopicRow
                row.topics.let {
                    for ((i, topicTagView) in topicRowViewHolder.topicTagViews.withIndex()) {
                        if (i < it.size) {
                            val topicInfo = it[i]
                            shownTopicsSet.add(topicInfo.remoteid)
                            topicTagView.tag = topicInfo
                            // The tag holds the TopicInfo so the shared click listener can tell
                            // which topic was tapped.
                            topicTagView.setTopicText(topicInfo.title ?: "")
                            topicTagView.isSelected = topicInfo.isSelected
                            topicTagView.visibility = View.VISIBLE
                        } else {
                            topicTagView.visibility = View.GONE
                        }
                    }
                }
            }
        }

        override fun getContentItemCount(): Int {
            return topicPickerList?.items?.size ?: 0
        }

        override fun createFooterViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            // The footer is an empty spacer with a fixed height taken from a dimension resource,
            // which leaves blank space after the last row.
            val view = View(parent.context)
            view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, parent.resources.getDimensionPixelSize(R.dimen.onboarding_topic_list_footer_height))
            return object : RecyclerView.ViewHolder(view) {

            }
        }
    }

    inner class TopicRowViewHolder constructor(itemView: View, onClickListener: View.OnClickListener) : RecyclerView.ViewHolder(itemView) {
        val topicTagViews: List<TopicTagView> = listOf(
                itemView.findViewById<View>(R.id.topic_1) as TopicTagView,
                itemView.findViewById<View>(R.id.topic_2) as TopicTagView,
                itemView.findViewById<View>(R.id.topic_3) as TopicTagView,
                itemView.findViewById<View>(R.id.topic_4) as TopicTagView)

        init {
            // Every tag in the row uses the same adapter click listener, which tells the topics
            // apart by the view's tag.
            topicTagViews.forEach { topicTag ->
                topicTag.setOnClickListener(onClickListener)
                topicTag.touchScalingEnabled = true
            }
        }
    }

    inner class HeaderRowViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerRowTextView: FLTextView
        init {
            headerRowTextView = itemView.findViewById<View>(R.id.header_row_text_view) as FLTextView
        }
    }

    interface OnSelectedTopicsChangedListener {
        /**
         * Receives the whole map of currently selected topics keyed by remote id, together with
         * the topic whose state just changed.
         */
        fun onSelectedTopicsChanged(selectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo)
    }

}
