/*
 * When run, shows a success toast with the given title, then marks the item as shared.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem

internal class ShareSuccessRunnable(val activity: FlipboardActivity, val item: FeedItem, val title: String) : Runnable {
    override fun run() {
        activity.getToast().showWithIcon(R.drawable.status_ic_success, title)
        item.setShared()
    }
}
