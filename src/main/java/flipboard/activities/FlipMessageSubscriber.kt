/*
 * Terminal subscriber for detail-screen flip events. Errors are ignored here, and every other
 * callback keeps SubscriberAdapter's behavior.
 */
package flipboard.activities

import flipboard.app.flipping.FlipUtil
import flipboard.toolbox.rx.SubscriberAdapter

internal class FlipMessageSubscriber(private val activity: DetailActivity) : SubscriberAdapter<FlipUtil.FlipEvent>() {

    override fun onError(e: Throwable?) {
        // do nothing
    }
}
