/*
 * Shows, in a comment list row, how many comments lie beyond those counted as visible, and
 * forwards taps on that row to a listener along with the holder itself. CommentOverflowObject is
 * the row model: it is typed TYPE_COMMENT_OVERFLOW and carries no comment, and bindItem stores the
 * item so the listener can read it back.
 */
package flipboard.gui.comments.viewholders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import butterknife.bindView

import flipboard.app.R
import flipboard.gui.comments.CommentaryAdapter
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.flapresponse.CommentaryObject
import flipboard.service.FlipboardManager

class CommentOverflowHolder(private var listener: OnCommentOverflowClickListener?, view: View) : RecyclerView.ViewHolder(view) {
    interface OnCommentOverflowClickListener {
        fun onOverflowClick(viewHolder: CommentOverflowHolder)
    }

    private val remainderDisplay: TextView by bindView(R.id.commentOverflowText)

    val progressBar: ProgressBar by bindView(R.id.commentOverflowProgressBar)

    var item: CommentaryResult.Item? = null

    fun bindItem(item: CommentaryResult.Item?) {
        this.item = item
        // A null item hides the whole row; the text and click handler are set only when the item
        // has a commentary list.
        if (item == null) {
            itemView.visibility = View.GONE
            return
        } else
            itemView.visibility = View.VISIBLE

        item.commentary?.let {
            val filtered = it.filter {
                it.isComment && !it.hidden && !FlipboardManager.instance.user.isUserBlocked(it.userid)
            }

            // Visible means a comment that is not hidden and whose author the current user has not
            // blocked; e.g. commentCount 12 with 5 such entries shows 7.
            val displayedCount = item.commentCount - filtered.size

            remainderDisplay.text = displayedCount.toString()

            itemView.setOnClickListener {
                listener?.onOverflowClick(this)
            }
        }
    }

    class CommentOverflowObject(override val commentaryResultItem: CommentaryResult.Item) : CommentaryObject {
        override val commentaryType: Int
            get() = CommentaryAdapter.TYPE_COMMENT_OVERFLOW

        override val comment: Commentary?
            get() = null
    }
}
