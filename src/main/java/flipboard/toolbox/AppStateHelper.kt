/*
 * Counts running activities and reports the move to the background in two ways: to registered
 * observers and on an Rx message bus, which Java callers reach through the static methods.
 */
package flipboard.toolbox

import android.app.Activity
import flipboard.toolbox.rx.RxBus

object AppStateHelper : Observable<AppStateHelper, AppStateHelper.Message, Activity>() {

    enum class Message {
        BACKGROUNDED,
        FOREGROUNDED
    }

    /** For Java callers: the helper itself. */
    @JvmField val instance: AppStateHelper = this

    @JvmField var activityCount = 0

    @JvmField var messageBus = RxBus<Message>()

    /**
     * Decrements the count; only the stop that brings it to exactly zero sends BACKGROUNDED and
     * returns true. For example, going from 1 to 0 returns true, and going from 2 to 1 returns
     * false.
     */
    @Synchronized fun onActivityStopped(activity: Activity): Boolean {
        activityCount--
        if (activityCount == 0) {
            notifyObservers(Message.BACKGROUNDED, activity)
            messageBus.post(Message.BACKGROUNDED)
            return true
        }
        return false
    }

    /**
     * Any nonzero count means foreground.
     */
    @JvmStatic fun isForeground(): Boolean {
        return activityCount != 0
    }

    /** The app's foreground/background messages. */
    val events: rx.Observable<Message>
        get() = messageBus.observe()

    @JvmStatic fun observeMessages(): rx.Observable<Message> {
        return messageBus.observe()
    }
}
