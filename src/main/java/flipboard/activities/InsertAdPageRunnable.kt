package flipboard.activities

/**
 * Response to ad received event
 */
internal class InsertAdPageRunnable(private val observer: AdReceivedObserver) : Runnable {

    override fun run() {
        // Delegates entirely to the activity; this runnable keeps no state of its own.
        observer.activity.insertAdPage()
    }
}
