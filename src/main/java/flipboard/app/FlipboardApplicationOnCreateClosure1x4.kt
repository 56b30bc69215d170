package flipboard.app

import flipboard.util.FlipboardUtil
import flipboard.util.Load
import rx.functions.Action1

internal object FlipboardApplicationOnCreateClosure1x4 : Action1<Any> {
    override fun call(throwable: Any) {
        val outOfMemoryError = throwable as OutOfMemoryError
        Load.clearMemoryCache()
        FlipboardUtil.reportCrash(outOfMemoryError, "Trying to avoid crash")
    }
}
