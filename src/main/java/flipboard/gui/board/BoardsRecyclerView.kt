/*
 * Shows a vertical list of TopicInfo entries in which HeaderInfo entries become group headers and
 * all other entries become clickable board rows. The caller passes one flat list to setBoards, and
 * the inner adapter reads it on every bind, so headers and their boards must already be in display
 * order. While binding, each board row stores its TopicInfo in the view tag, and the row's click
 * handler reads that tag back to pass to onBoardClick. Colors follow the isRelatedResult flag on
 * HeaderInfo and SearchResultTopicInfo entries.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import butterknife.bindColor
import butterknife.bindDimen
import butterknife.bindString
import butterknife.bindView
import flipboard.app.R
import flipboard.gui.TopSpacingItemDecoration
import flipboard.gui.section.ItemDisplayUtil
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format
import flipboard.toolbox.setTextOrHide

class BoardsRecyclerView : RecyclerView {
    /**
     * While null, taps on board rows do nothing.
     */
    private var boardClickListener : ((TopicInfo)->Unit)? = null
    private val followersFormat by bindString(R.string.user_account_followers_format)
    private val withOneAndMoreFormat by bindString(R.string.user_account_with_one_and_more_format)
    private val withTwoAndMoreFormat by bindString(R.string.user_account_with_two_and_more_format)
    private val marginBetweenGroups by bindDimen(R.dimen.board_header_margin_between_groups)
    private val defaultHeaderColor by bindColor(R.color.text_gray)
    private val defaultItemColor by bindColor(R.color.gray)
    private val relatedHeaderColor by bindColor(R.color.flipboard_red)
    private val relatedItemColor by bindColor(R.color.flipboard_red)
    private val listAdapter = BoardsListAdapter()
    private var boards: List<TopicInfo> = emptyList()

    /**
     * The click handler reads this value at tap time, so replacing it takes effect without
     * rebinding any rows.
     */
    var onBoardClick : ((TopicInfo)->Unit)?
        set(value) {
            boardClickListener = value
        }
        get() {
            return boardClickListener
        }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
        init()
    }

    constructor(context: Context, attr: AttributeSet?, defStyle: Int) : super(context, attr, defStyle) {
        init()
    }

    /**
     * The list is kept by reference, not copied. The full data-set notification rebinds every
     * visible row.
     */
    fun setBoards(boardsList: List<TopicInfo>) {
        boards = boardsList
        listAdapter.notifyDataSetChanged()
    }

    private fun init() {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        addItemDecoration(TopSpacingItemDecoration(
                LinearLayoutManager.VERTICAL, resources.getDimensionPixelSize(R.dimen.divider_height)))
        overScrollMode = View.OVER_SCROLL_NEVER
        adapter = listAdapter
    }

    inner class BoardsListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Header rows use type 0 and board rows use type 1, and onCreateViewHolder treats any type
         * other than the header type as a board.
         */
        private var headerViewType = 0
        private val boardViewType = 1

        override fun getItemViewType(position: Int): Int {
            // The type is chosen by the entry's runtime class, so a HeaderInfo at any position
            // gets the header layout.
            return if (boards[position] is HeaderInfo) headerViewType else boardViewType
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == headerViewType) {
                HeaderViewHolder(parent)
            } else {
                BoardViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                val info = boards[position] as HeaderInfo

                val params = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
                // Holders are recycled, so the margin is reset on every bind. A header at position
                // 0 sits flush at the top, while a header at position 3 gets marginBetweenGroups
                // above it.
                params.topMargin = if (position > 0) marginBetweenGroups else 0

                holder.titleTextView.setTextColor(if (info.isRelatedResult) relatedHeaderColor else defaultHeaderColor)
                holder.titleTextView.text = info.title
            } else if (holder is BoardViewHolder) {
                val info = boards[position]
                // Only SearchResultTopicInfo carries a related flag, so a plain TopicInfo row
                // always uses the default color.
                val isRelated = info is SearchResultTopicInfo && info.isRelatedResult
                holder.titleTextView.setTextColor(if (isRelated) relatedItemColor else defaultItemColor)
                holder.titleTextView.text = info.title
                val subsections = info.subsections
                // The subtitle is chosen in this order: a CustomBoardInfo gets an empty string or
                // the locale warning; otherwise the titles of the first one or two subsections;
                // otherwise the follower count; otherwise null. For example, subsections A, B and
                // C give withTwoAndMoreFormat with A and B, subsections A alone give
                // withOneAndMoreFormat with A, and no subsections with 1500 followers give
                // followersFormat with the compact form of 1500.
                val subtitle: String? = if (info is CustomBoardInfo) {
                    if (FlipboardManager.instance.isTopicLocaleMatch()) {
                        ""
                    } else {
                        context.getString(R.string.magazine_controller_non_english_only_warning)
                    }
                } else if (subsections != null && subsections.isNotEmpty()) {
                    if (subsections.size > 1) {
                        Format.format(withTwoAndMoreFormat, subsections[0].title, subsections[1].title)
                    } else {
                        Format.format(withOneAndMoreFormat, subsections[0].title)
                    }
                } else {
                    val follower = info.followers
                    // Zero or negative follower counts give a null subtitle, which is passed to
                    // setTextOrHide.
                    if (follower >= 1) {
                        Format.format(followersFormat, ItemDisplayUtil.formatCompactNumber(follower))
                    } else {
                        null
                    }
                }
                holder.subtitleTextView.setTextOrHide(subtitle)
                // The click listener in BoardViewHolder reads this tag.
                holder.itemView.tag = info
            }
        }

        override fun getItemCount(): Int {
            return boards.size
        }
    }

    private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.board_header_item, parent, false)) {
        val titleTextView : TextView by bindView(R.id.board_header_title)
    }

    private inner class BoardViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.board_section_item, parent, false)) {
        internal val titleTextView : TextView by bindView(R.id.board_section_item_title)
        internal val subtitleTextView : TextView by bindView(R.id.board_section_item_subtitle)
        init {
            // The listener is set once per holder and looks up the entry through the tag, so it
            // reports the entry most recently bound to a recycled view.
            itemView.setOnClickListener { view ->
                boardClickListener?.invoke(view.tag as TopicInfo)
            }
        }
    }

    class SearchResultTopicInfo(val isRelatedResult: Boolean) : TopicInfo()

    /**
     * HeaderInfo extends TopicInfo so headers can sit in the same list as boards.
     */
    class HeaderInfo(title: String, val isRelatedResult: Boolean = false) : TopicInfo() {
        init {
            this.title = title
        }
    }

    class CustomBoardInfo(title: String) : TopicInfo() {
        init {
            this.title = title
        }
    }

}
