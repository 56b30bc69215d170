/*
 * Once a block-user request completes, this refetches the comments view's commentary with a null
 * tag; only completion is handled here.
 */
package flipboard.gui.comments

import flipboard.model.FlapObjectResult
import flipboard.toolbox.rx.ObserverAdapter

class BlockUserObserver internal constructor(private val adapter: CommentaryAdapter) : ObserverAdapter<FlapObjectResult<Any>>() {
    override fun onCompleted() {
        adapter.commentsView.fetchCommentary(null)
    }
}
