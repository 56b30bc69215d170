/*
 * When run, posts an item-hidden event carrying the removal-success message to the current user's
 * event bus.
 */
package flipboard.util

import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.User

internal class RemoveItemHiddenRunnable(val item: FeedItem) : Runnable {
    override fun run() {
        FlipboardManager.instance.user.userBus.post(User.ItemHidden(item, R.string.toast_remove_success))
    }
}
