@file:JvmName("HomeCarouselPagerAdapterKt")

package flipboard.gui.board

import flipboard.util.Log

/** Default values. **/
internal val initialPage = 0
internal val defaultPageCount = 1

/** Log tagging. **/
internal val log = Log.getLog("home carousel pager")

/** Logs the message built by [message] at debug level, building it only while the log is enabled. **/
internal inline fun Log.d(message: () -> String) {
    if (isEnabled) {
        // Passed through "%s" so any percent signs in the message print as-is.
        debug("%s", message())
    }
}
