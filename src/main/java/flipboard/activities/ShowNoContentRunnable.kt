package flipboard.activities

internal class ShowNoContentRunnable(private val observer: DetailActivityClosure14) : Runnable {

    override fun run() {
        if (observer.activity.loadingPage != null) {
            observer.activity.loadingPage!!.setNoContent()
        }
    }
}
