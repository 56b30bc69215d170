package flipboard.activities

import flipboard.model.Ad
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.Observer

/**
 * Observes ad messages and inserts an ad page on the main thread when an ad is received.
 */
internal class AdReceivedObserver(val activity: DetailActivity) : Observer<FLAdManager, FLAdManager.Message, Ad> {

    override fun onEvent(sender: FLAdManager, event: FLAdManager.Message, data: Ad?) {
        val message = event as FLAdManager.Message
        val ad = data as Ad?
        when (message) {
            FLAdManager.Message.AD_RECEIVED -> {
                // The !! makes an AD_RECEIVED event with a null ad throw here, before any page is
                // inserted.
                FLAdManager.log.debug("AD_RECEIVED callback with offset %s", ad!!.min_pages_before_shown)
                // The page is inserted from the main thread, where views may be changed; every
                // other message is ignored.
                FlipboardManager.runOnMainThread(InsertAdPageRunnable(this))
            }
            else -> {}
        }
    }

}
