/*
 * Turns off the presenter's swipe-refresh spinner when run.
 */
package flipboard.gui.personal

class RefreshStopRunnable(private val presenter: TocPresenter) : Runnable {

    override fun run() {
        getSwipeRefreshLayout(presenter).isRefreshing = false
    }
}
