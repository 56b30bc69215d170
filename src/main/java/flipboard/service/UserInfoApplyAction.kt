/*
 * Applies a fetched UserInfo to the current user by passing on its services, read-later services
 * and magazines. It then notifies section observers that the account was updated. The input must
 * be a UserInfo.
 */
package flipboard.service

import flipboard.model.UserInfo
import rx.functions.Action1

internal object UserInfoApplyAction : Action1<Any?> {
    override fun call(o: Any?) {
        val userInfo = o as UserInfo
        FlipboardManager.user.updateServices(userInfo.myServices, userInfo.myReadLaterServices)
        FlipboardManager.user.setMagazines(userInfo.magazines)
        FlipboardManager.sectionsProxy.notifyObservers(FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED, FlipboardManager.user)
    }
}
