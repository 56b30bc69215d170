/*
 * Handles the result of a request to remove an item from a magazine. On success it logs the reply,
 * posts RemoveItemHiddenRunnable for the item to the main thread and calls
 * updateLocalFlipCount(false) on the current user. On failure it logs the message and shows the
 * removal-failure snackbar string as an icon toast, also on the main thread.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Flap
import flipboard.service.FlipboardManager

internal class RemoveFromMagazineObserver(val item: FeedItem, val activity: FlipboardActivity) : Flap.TypedResultObserver<Map<String, Any>> {
    override fun notifySuccess(result: Map<String, Any>?) {
        val resultMap = result
        ShareHelper.log.info("item succesfully removed from magazine: %s", resultMap)
        FlipboardManager.runOnMainThread(RemoveItemHiddenRunnable(item))
        FlipboardManager.instance.user.updateLocalFlipCount(false)
    }

    override fun notifyFailure(message: String?) {
        ShareHelper.log.info("failure removing item from magazine: %s", message)
        FlipboardManager.runOnMainThread(Runnable {
            activity.getToast().showWithIcon(0, activity.resources.getString(R.string.snackbar_remove_failure))
        })
    }
}
