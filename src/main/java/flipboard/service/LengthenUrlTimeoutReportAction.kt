/*
 * Error handler that records an unwanted usage event named lengthen_url_timeout when the error is
 * a TimeoutException; it ignores any other throwable and never rethrows.
 */
package flipboard.service

import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import java.util.concurrent.TimeoutException
import rx.functions.Action1

object LengthenUrlTimeoutReportAction : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        if (throwable is TimeoutException) {
            FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted,
                    "lengthen_url_timeout")
        }
    }
}
