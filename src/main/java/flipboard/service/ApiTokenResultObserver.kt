/*
 * Handles the API token answer: it stores access_token and refresh_token from the result map and
 * syncs the account tokens before the wrapped observer hears of success. Failures are logged and
 * forwarded. The observer may be null.
 */
package flipboard.service

import flipboard.toolbox.JavaUtil

class ApiTokenResultObserver(private val observer: Flap.TypedResultObserver<Map<String, Any>>?) : Flap.TypedResultObserver<Map<String, Any>> {

    override fun notifySuccess(result: Map<String, Any>) {
        FlipboardManager.setAccessToken(JavaUtil.getString(result, "access_token"))
        FlipboardManager.setRefreshToken(JavaUtil.getString(result, "refresh_token"))
        FlipboardManager.syncAccountTokens()
        observer?.notifySuccess(result)
    }

    override fun notifyFailure(message: String) {
        FlipboardManager.getLog().error("failure when requesting api token %s", message)
        observer?.notifyFailure(message)
    }
}
