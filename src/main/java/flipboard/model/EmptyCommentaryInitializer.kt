/*
 * Returns a new CommentaryResult.Item from make() each time it is invoked.
 */
package flipboard.model

internal object EmptyCommentaryInitializer : () -> CommentaryResult.Item {
    override fun invoke() = CommentaryResult.Item.make()
}
