/*
 * Creates an empty list of weak observer references with room for five, as a no-argument function.
 */
package flipboard.model

import java.lang.ref.WeakReference

internal object CommentaryChangedObserversInitializer :
        () -> ArrayList<WeakReference<FeedItem.CommentaryChangedObserver>> {

    override fun invoke() = ArrayList<WeakReference<FeedItem.CommentaryChangedObserver>>(5)
}
