/*
 * Background task that subscribes an empty Observable via subscribeOnComputation on the task's
 * worker thread. It returns the Subscription, and no items are emitted.
 */
package flipboard.app

import android.os.AsyncTask
import flipboard.toolbox.subscribeOnComputation
import rx.Observable
import rx.Subscription

class ComputationSchedulerWarmUpTask internal constructor() : AsyncTask<Void, Void, Subscription>() {
    override fun doInBackground(vararg params: Void): Subscription {
        return Observable.empty<Any>().subscribeOnComputation().subscribe()
    }
}
