package flipboard.model

import java.lang.ref.WeakReference

internal object FeedItemCommentaryChangedObserversClosure2 :
        () -> ArrayList<WeakReference<FeedItem.CommentaryChangedObserver>> {

    override fun invoke() = ArrayList<WeakReference<FeedItem.CommentaryChangedObserver>>(5)
}
