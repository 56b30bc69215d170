/*
 * Relays user messages to FlipboardManager's sections observers. SECTIONS_CHANGED is forwarded
 * with no data. ACCOUNT_ADDED and ACCOUNT_REMOVED become ADD_ACCOUNT and REMOVE_ACCOUNT, with the
 * event data passed through. Other messages and null are ignored.
 */
package flipboard.service

import flipboard.toolbox.Observer
import flipboard.util.Log

internal object UserMessageRelayObserver : Observer<Any?, Any?, Any?> {
    override fun onEvent(o: Any?, arg: Any?, arg1data: Any?) {
        // A non-null arg that isn't a User.Message fails this cast; null passes and falls through
        // to nothing.
        val message = arg as User.Message?
        if (message != null) {
            when (message) {
                User.Message.SECTIONS_CHANGED -> FlipboardManager.sectionsProxy.notifyObservers(FlipboardManager.SectionsAndAccountMessage.SECTIONS_CHANGED, null)
                User.Message.ACCOUNT_ADDED -> {
                    // Account changes are logged with their data before being relayed.
                    Log.debug(FlipboardManager.log, "ACCOUNT_ADDED received in FlipboardManager %s", arg1data)
                    FlipboardManager.sectionsProxy.notifyObservers(FlipboardManager.SectionsAndAccountMessage.ADD_ACCOUNT, arg1data)
                }
                User.Message.ACCOUNT_REMOVED -> {
                    Log.debug(FlipboardManager.log, "ACCOUNT_REMOVED received in FlipboardManager %s", arg1data)
                    FlipboardManager.sectionsProxy.notifyObservers(FlipboardManager.SectionsAndAccountMessage.REMOVE_ACCOUNT, arg1data)
                }
                else -> {
                    // do nothing
                }
            }
        }
    }
}
