/*
 * Rx action that clears Load's memory cache when it gets an OutOfMemoryError, then reports that
 * error through reportCrash.
 */
package flipboard.app

import flipboard.util.FlipboardUtil
import flipboard.util.Load
import rx.functions.Action1

internal object OutOfMemoryCacheClearAction : Action1<Any> {
    override fun call(throwable: Any) {
        // Any other throwable makes this cast throw ClassCastException.
        val outOfMemoryError = throwable as OutOfMemoryError
        Load.clearMemoryCache()
        FlipboardUtil.reportCrash(outOfMemoryError, "Trying to avoid crash")
    }
}
