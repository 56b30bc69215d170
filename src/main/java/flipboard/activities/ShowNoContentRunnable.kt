/*
 * Switches the activity's loading page to its no-content state and does nothing when no loading
 * page exists.
 */
package flipboard.activities

internal class ShowNoContentRunnable(private val observer: DetailSectionLoadObserver) : Runnable {

    override fun run() {
        if (observer.activity.loadingPage != null) {
            observer.activity.loadingPage!!.setNoContent()
        }
    }
}
