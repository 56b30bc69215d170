/*
 * Handles the server's answer to liking or unliking an item. On success it logs the usage event
 * with its nav_from, reports an ad like metric when the item has one, and tells the user about the
 * toggle. It then saves the section on the IO queue; any other answer throws.
 */
package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import java.io.IOException
import rx.functions.Action1

class LikeToggleResultAction(private val like: Boolean, private val section: Section, private val item: FeedItem, private val serviceSource: FeedItem, private val navFrom: String) : Action1<FlapObjectResult<Any>> {

    override fun call(flapObjectResult: FlapObjectResult<Any>) {
        // Both the success flag and code 200 are needed; any other combination goes to the failure
        // branch.
        if (flapObjectResult.success && flapObjectResult.code == 200) {
            UsageHelper.createUsageEvent(UsageEvent.EventCategory.item, if (like) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike,
                    section, item, serviceSource.service).set(UsageEvent.CommonEventData.nav_from,
                    navFrom).submit()
            val adMetricValues = item.adMetricValues
            if (like && adMetricValues != null) {
                FLAdManager.trackMetric(adMetricValues.like)
            }
            FlipboardManager.user.onLikeToggled(like)
            // The section is marked modified first, and the save then runs as an IO runnable
            // rather than on the calling thread.
            section.markModified(true)
            FlipboardManager.postOnIoRunnable(Runnable { section.saveChanges() })
        } else {
            // The failure surfaces as an IOException carrying the server's error message.
            throw IOException(flapObjectResult.errormessage)
        }
    }
}
