/*
 * Predicate that holds while the device is not locked.
 */
package flipboard.service

import flipboard.toolbox.AndroidUtil

internal object DeviceUnlockedCheck : Function0<Boolean> {
    override fun invoke(): Boolean {
        return !AndroidUtil.isDeviceLocked(FlipboardManager.app)
    }
}
