/*
 * Passes a commentary result only when it is non-null and its item list is non-null with at least
 * one item.
 */
package flipboard.service

import flipboard.model.CommentaryResult
import rx.functions.Func1

object NonEmptyCommentaryResultFilter : Func1<CommentaryResult?, Boolean> {

    override fun call(commentaryResult: CommentaryResult?): Boolean {
        return commentaryResult != null && commentaryResult.items != null
                && !commentaryResult.items.isEmpty()
    }
}
