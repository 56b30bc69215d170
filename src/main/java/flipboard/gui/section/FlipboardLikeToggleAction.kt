/*
 * Toggles a like on Flipboard for an item when run, and shows an error toast if the request fails.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.gui.FLToast
import flipboard.gui.SocialFormatter
import flipboard.model.FeedItem
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.rx.ObserverAdapter
import rx.functions.Action0
import rx.functions.Action1

internal class FlipboardLikeToggleAction(
        private val item: FeedItem,
        private val likedItem: FeedItem,
        private val section: Section,
        private val source: String,
        private val activity: FlipboardActivity) : Action0 {

    override fun call() {
        // The requested state is the opposite of likedItem's current isLiked, so each run asks for
        // the other state.
        FlapClient.toggleLikeOnFlipboard(item, likedItem, section, source, !likedItem.isLiked, "layout")
                .doOnError(object : Action1<Any?> {
                    override fun call(o: Any?) {
                        // The error text depends on likedItem.isLiked as it reads when the error
                        // arrives, and on the config of the flipboard service.
                        val errorText = SocialFormatter.getLikeErrorText(activity, FlipboardManager.getConfigService("flipboard"), likedItem.isLiked)
                        FLToast.showErrorToast(activity, errorText)
                    }
                })
                .subscribe(ObserverAdapter())
    }
}
