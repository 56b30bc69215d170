/*
 * Builds an FLToast with FlipboardManager.app as its context.
 */
package flipboard.service

import flipboard.gui.FLToast

internal object ToastInitializer : Function0<FLToast> {
    override fun invoke(): FLToast {
        return FLToast(FlipboardManager.app)
    }
}
