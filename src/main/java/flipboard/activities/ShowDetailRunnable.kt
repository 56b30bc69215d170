package flipboard.activities

import flipboard.app.FlipboardApplication
import flipboard.app.flipping.FlipUtil
import flipboard.gui.item.FlipmagDetailView
import flipboard.toolbox.rx.BindTransformer
import flipboard.util.SocialHelper
import rx.Observable

internal class ShowDetailRunnable(private val observer: DetailActivityClosure14) : Runnable {

    override fun run() {
        if (!observer.activity.isFinishing) {
            if (observer.activity.currentItem.isAlbum) {
                SocialHelper.openDetail(observer.activity.currentItem, observer.activity, observer.activity.navFrom)
                observer.activity.finish()
            } else {
                val flippableChild = observer.activity.createChildForItem(observer.activity.currentItem)
                observer.activity.applyOrientation()

                val activity = observer.activity
                if (flippableChild is FlipmagDetailView) {
                    activity.flipViews = DetailFlipTransitionViews(activity, activity, FlipboardApplication.instance.createFlipParams())

                    Observable.a(FlipMessageSubscriber(activity), activity.flipViews.eventBus
                            .a(FlipUtil.Message.FLIP_WILL_COMPLETE)
                            .a<FlipUtil.FlipEvent>(BindTransformer.bindUntilActivityDestroy(activity))
                            .b(FlipCompleteAction(activity)))
                    activity.flipViews.setShouldHaveFlipToRefresh(false)
                    activity.flipViews.insertFlippableView(-1, flippableChild)
                    activity.addedPageCount = activity.addedPageCount + 1
                    activity.setupFlipViews(activity.flipViews)
                    activity.setContentView(activity.flipViews)
                } else {
                    activity.setContentView(flippableChild.view)
                }
            }
        }
    }
}
