/*
 * Observes a comment deletion request. On error it shows a toast built from the unable-to-delete
 * format. On completion it removes the comment from the adapter's display list, notifies that
 * position and refetches commentary with the adapter's source tag.
 */
package flipboard.gui.comments

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.Commentary
import flipboard.model.FlapObjectResult
import flipboard.model.flapresponse.CommentaryObject
import flipboard.toolbox.Format
import flipboard.toolbox.rx.ObserverAdapter

class RemoveReplyObserver internal constructor(private val adapter: CommentaryAdapter, private val activity: FlipboardActivity, private val commentary: Commentary?) : ObserverAdapter<FlapObjectResult<Map<String, Any>>>() {
    override fun onError(e: Throwable) {
        val format = activity.getString(R.string.unable_to_delete_x)
        val title = activity.getString(R.string.remove_it)
        activity.toast.showError(Format.format(format, title))
    }

    /**
     * The commentary is cast to CommentaryObject and looked up in displayList, and the same index
     * drives both the removal and the change notification.
     */
    override fun onCompleted() {
        // get comment index
        val index = adapter.displayList.indexOf(commentary as CommentaryObject)
        // remove item from data set
        adapter.displayList.removeAt(index)
        // notify holders of change
        adapter.notifyItemRemoved(index)
        adapter.commentsView.fetchCommentary(adapter.sourceTag)
    }
}
