package flipboard.app

import flipboard.app.flipping.FlipUtil
import flipboard.toolbox.Observer
import flipboard.util.HappyUser

internal object FlipboardApplicationOnCreateClosure1x3 : Observer<Any?, FlipUtil.FlippingMessages?, Any?> {
    override fun onEvent(o: Any?, arg: FlipUtil.FlippingMessages?, valueAfterChange: Any?) {
        if (arg == FlipUtil.FlippingMessages.flipStarted) {
            HappyUser.signalUpdate()
        }
    }
}
