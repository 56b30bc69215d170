/*
 * Interprets the create-account answer and reports it to the given observer. A null answer, or one
 * with success false, becomes FAILED_WITH_MESSAGE; a transport error becomes the localized
 * unable-to-connect text. On success, the server experiments are saved, a nested userInfo is
 * preferred over the outer object, and the current user is switched if the uid differs. Services
 * and magazines are applied next, and only then do SUCCEEDED and the FLIPBOARD_ACCOUNT_CREATED
 * broadcast go out.
 */
package flipboard.service

import flipboard.abtest.Experiments
import flipboard.app.R
import flipboard.model.UserInfo
import flipboard.toolbox.Observer
import flipboard.toolbox.rx.ObserverAdapter

class CreateAccountResponseObserver(private val observer: Observer<FlipboardManager, FlipboardManager.CreateAccountMessage, Any>) : ObserverAdapter<Any?>() {

    override fun onNext(o: Any?) {
        // Any value that is not a UserInfo throws ClassCastException here.
        var info = o as UserInfo?
        if (info == null) {
            observer.onEvent(FlipboardManager, FlipboardManager.CreateAccountMessage.FAILED_WITH_MESSAGE,
                "Unexpected null response from flap")
        } else if (!info.success) {
            observer.onEvent(FlipboardManager, FlipboardManager.CreateAccountMessage.FAILED_WITH_MESSAGE,
                info.errormessage ?: "")
        } else {
            Experiments.saveServerExperiments(info.experiments)
            info = if (info.userInfo != null) info.userInfo else info

            val newUserUid = info!!.userid.toString()
            if (newUserUid != FlipboardManager.user.uid) {
                // Switching happens before updateServices and setMagazines, so those land on the
                // new user.
                FlipboardManager.switchUser(User(newUserUid))
                FlipboardManager.user.sync()
            }
            FlipboardManager.user.updateServices(info.myServices, info.myReadLaterServices)
            FlipboardManager.user.setMagazines(info.magazines)
            observer.onEvent(FlipboardManager, FlipboardManager.CreateAccountMessage.SUCCEEDED, info)
            FlipboardManager.sectionsProxy
                .notifyObservers(FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_CREATED, FlipboardManager.user)
        }
    }

    override fun onError(e: Throwable) {
        observer.onEvent(FlipboardManager, FlipboardManager.CreateAccountMessage.FAILED_WITH_MESSAGE,
            FlipboardManager.app.resources.getString(R.string.unable_to_connect_to_server))
    }

}
