/*
 * Error handler that records an unwanted usage event named shorten_url_timeout when the error is a
 * TimeoutException; it ignores any other throwable and never rethrows.
 */
package flipboard.service

import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import java.util.concurrent.TimeoutException
import rx.functions.Action1

object ShortenUrlTimeoutReportAction : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        if (throwable is TimeoutException) {
            FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted,
                    "shorten_url_timeout")
        }
    }
}
