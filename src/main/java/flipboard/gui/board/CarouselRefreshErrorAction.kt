package flipboard.gui.board

import rx.functions.Action1

internal object CarouselRefreshErrorAction : Action1<Throwable> {
    /**
     * Refresh errors are only printed.
     */
    override fun call(e: Throwable?) {
        (e as Throwable).printStackTrace()
    }
}
