/*
 * Turns a pair of text and feed items into a simple post list page for the section and appends it
 * to the activity's flip container. It then raises the current flipmag detail view's page count
 * and limits ads. Errors are ignored.
 */
package flipboard.activities

import android.util.Pair
import flipboard.gui.item.FlipmagDetailView
import flipboard.gui.item.SimplePostItemList
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.rx.SubscriberAdapter

internal class PostItemListSubscriber(private val observer: RelatedSectionPreloadObserver, private val section: Section) : SubscriberAdapter<Any?>() {

    override fun onError(e: Throwable?) {
        // do nothing
    }

    override fun onNext(o: Any?) {
        val pair = o as Pair<CharSequence, List<FeedItem>>
        val postItemList = SimplePostItemList.create(observer.activity, pair.first, pair.second, section,
                observer.activity.currentItem2, observer.activity.navFrom)
        // Requires flipViews to be set already, which ShowDetailRunnable does only for flipmag
        // items.
        observer.activity.flipViews!!.appendFlippableView(postItemList)

        val currentView = observer.activity.flipViews!!.currentView.child
        if (currentView is FlipmagDetailView) {
            currentView.flipmagBridge.incrementPageCount()
        }
        observer.activity.adsLimited = true
    }
}
