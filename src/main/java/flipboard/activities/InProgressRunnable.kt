/*
 * Shows the loading state on the activity's loading page when the posted data is Boolean true and
 * that page exists.
 */
package flipboard.activities

internal class InProgressRunnable(private val observer: DetailSectionLoadObserver, private val data: Any?) : Runnable {

    override fun run() {
        // Null or any non-Boolean data counts as not in progress.
        val inProgress = java.lang.Boolean.TRUE == data
        if (observer.activity.loadingPage != null && inProgress) {
            observer.activity.loadingPage!!.setLoading()
        }
    }
}
