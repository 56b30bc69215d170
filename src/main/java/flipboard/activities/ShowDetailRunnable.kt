/*
 * Builds the detail screen unless the activity is finishing. An album item is opened through
 * SocialHelper's detail opener, and this activity then closes. Any other item gets a child view
 * from the activity. A flipmag detail view is placed in a new DetailFlipTransitionViews that
 * counts completed flips until the activity is destroyed. Any other child's view becomes the
 * content directly.
 */
package flipboard.activities

import flipboard.app.FlipboardApplication
import flipboard.app.flipping.FlipUtil
import flipboard.gui.item.FlipmagDetailView
import flipboard.toolbox.rx.BindTransformer
import flipboard.util.SocialHelper

internal class ShowDetailRunnable(private val observer: DetailSectionLoadObserver) : Runnable {

    override fun run() {
        if (!observer.activity.isFinishing) {
            if (observer.activity.currentItem.isAlbum) {
                SocialHelper.openDetail(observer.activity.currentItem, observer.activity, observer.activity.navFrom.orEmpty())
                observer.activity.finish()
            } else {
                val flippableChild = observer.activity.createChildForItem(observer.activity.currentItem)
                observer.activity.applyOrientation()

                val activity = observer.activity
                if (flippableChild is FlipmagDetailView) {
                    val flipViews = DetailFlipTransitionViews(activity, activity, FlipboardApplication.instance.createFlipParams())
                    activity.flipViews = flipViews

                    // Each FLIP_WILL_COMPLETE event raises pageViewCount through
                    // FlipCompleteAction, and the binding ends the stream when the activity is
                    // destroyed.
                    flipViews.eventBus
                            .eventsOfType(FlipUtil.Message.FLIP_WILL_COMPLETE)
                            .compose(BindTransformer.bindUntilActivityDestroy<FlipUtil.FlipEvent>(activity))
                            .doOnNext(FlipCompleteAction(activity))
                            .subscribe(FlipMessageSubscriber(activity))
                    flipViews.setShouldHaveFlipToRefresh(false)
                    flipViews.insertFlippableView(-1, flippableChild)
                    // Counts the single page inserted just above.
                    activity.addedPageCount = activity.addedPageCount + 1
                    activity.registerView(flipViews)
                    activity.setContentView(flipViews)
                } else {
                    activity.setContentView(flippableChild!!.view)
                }
            }
        }
    }
}
