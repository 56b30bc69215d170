/*
 * Links the client-id call to the token fetch: on success it logs and calls fetchApiToken with the
 * wrapped observer, ignoring the result; a failure goes straight to that observer, if there is
 * one.
 */
package flipboard.service

import flipboard.util.Log

class ApiClientIdFetchedObserver(private val observer: Flap.TypedResultObserver<Map<String, Any>>?) : Flap.TypedResultObserver<Map<String, Any>> {

    override fun notifySuccess(result: Map<String, Any>) {
        Log.writeToFlipApi(Log.Level.DEBUG, "Got api client id")
        FlipboardManager.fetchApiToken(observer)
    }

    override fun notifyFailure(message: String) {
        observer?.notifyFailure(message)
    }
}
