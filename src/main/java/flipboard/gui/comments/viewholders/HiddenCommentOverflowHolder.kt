/*
 * Shows a row counting the hidden comments of a result item, under a fixed message read from
 * string resources when the holder is created, and passes those hidden comments to a listener on
 * tap. HiddenCommentOverflowObject is the row model: it is typed TYPE_HIDDEN_COMMENT_OVERFLOW and
 * carries no comment, and bind keeps both the item and that model on the holder.
 */
package flipboard.gui.comments.viewholders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import butterknife.ButterKnife
import butterknife.bindView

import flipboard.app.R
import flipboard.gui.comments.CommentaryAdapter
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.flapresponse.CommentaryObject

class HiddenCommentOverflowHolder(private val listener: OnHiddenCommentOverflowClickListener?, view: View) : RecyclerView.ViewHolder(view) {
    interface OnHiddenCommentOverflowClickListener {
        fun onHiddenOverflowClick(hiddenComments: List<Commentary>, viewHolder: HiddenCommentOverflowHolder)
    }

    companion object {
        /**
         * Kept on the companion, so it is shared by every holder rather than held per instance.
         */
        var layoutId: Int = R.layout.comment_overflow_item
    }

    private val displayMessageTextView: TextView by bindView(R.id.hidden_comment_message_tv)

    private val overflowCountTextView: TextView by bindView(R.id.commentOverflowText)

    init {
        ButterKnife.bind(this, view)
        displayMessageTextView.text = view.context.resources.getString(R.string.hidden_comments_info_display_message)
    }

    var item: CommentaryResult.Item? = null
    var displayObject: HiddenCommentOverflowObject? = null

    fun bind(item: CommentaryResult.Item, displayObject: HiddenCommentOverflowObject) {
        this.item = item
        this.displayObject = displayObject

        // Only entries whose hidden flag is true are counted, and the click handler captures this
        // same list, so a tap delivers the hidden comments as of the latest bind.
        val adjustedItems = item.commentary.filter { it.hidden == true }

        overflowCountTextView.text = adjustedItems.size.toString()

        itemView.setOnClickListener {
            listener?.onHiddenOverflowClick(adjustedItems, this)
        }
    }

    class HiddenCommentOverflowObject(override val commentaryResultItem: CommentaryResult.Item) : CommentaryObject {
        override val commentaryType: Int
            get() = CommentaryAdapter.TYPE_HIDDEN_COMMENT_OVERFLOW

        override val comment: Commentary?
            get() = null
    }
}
