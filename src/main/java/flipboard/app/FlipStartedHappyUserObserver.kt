/*
 * Singleton observer that calls HappyUser.signalUpdate on each flipStarted message and ignores all
 * other messages, senders and values.
 */
package flipboard.app

import flipboard.app.flipping.FlipUtil
import flipboard.toolbox.Observer
import flipboard.util.HappyUser

internal object FlipStartedHappyUserObserver : Observer<Any?, FlipUtil.FlippingMessages?, Any?> {
    override fun onEvent(o: Any?, arg: FlipUtil.FlippingMessages?, valueAfterChange: Any?) {
        if (arg == FlipUtil.FlippingMessages.flipStarted) {
            HappyUser.signalUpdate()
        }
    }
}
