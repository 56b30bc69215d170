package flipboard.model

internal object FeedItemCommentaryClosure2 : () -> CommentaryResult.Item {
    override fun invoke() = CommentaryResult.Item.make()
}
