/*
 * Receives the outcome of an account request. On success it hands the returned services and
 * magazines to the current user, reports SUCCEEDED to the wrapped observer, then tells section
 * observers that the account was updated. On failure it reports FAILED or FAILED_WITH_MESSAGE with
 * a message.
 */
package flipboard.service

import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.model.UserInfo
import flipboard.toolbox.Observer
import flipboard.util.Log

class UpdateAccountRequestObserver(private val observer: Observer<FlipboardManager, FlipboardManager.UpdateAccountMessage, String?>) : Flap.AccountRequestObserver() {
    override fun onSuccess(resultObject: UserInfo) {
        val userInfo = resultObject as UserInfo
        FlipboardManager.user.updateServices(userInfo.myServices, userInfo.myReadLaterServices)
        FlipboardManager.user.setMagazines(userInfo.magazines)

        observer.onEvent(FlipboardManager, FlipboardManager.UpdateAccountMessage.SUCCEEDED, null)
        FlipboardManager.sectionsProxy.notifyObservers(FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED, FlipboardManager.user)
    }

    override fun onFailure(statusCode: Int, response: String) {
        var message = response
        var statusCode = statusCode
        Log.warn(Log.main, "failure [%s]: %s", statusCode, response)
        // Being offline overrides the server's status and text, so the user sees the localized
        // no-network string instead of the raw response.
        if (!NetworkManager.instance.isConnected()) {
            statusCode = 0
            message = FlipboardManager.app.resources.getString(R.string.network_not_available)
        }
        // A status of 0, whether sent by the server or forced by being offline, selects
        // FAILED_WITH_MESSAGE; any other status gives FAILED with the response text.
        if (statusCode == 0) {
            observer.onEvent(FlipboardManager, FlipboardManager.UpdateAccountMessage.FAILED_WITH_MESSAGE, message)
        } else {
            observer.onEvent(FlipboardManager, FlipboardManager.UpdateAccountMessage.FAILED, message)
        }
    }
}
