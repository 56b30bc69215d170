package flipboard.service

import flipboard.gui.FLToast

internal object FlipboardManagerToastClosure2 : Function0<FLToast> {
    override fun invoke(): FLToast {
        return FLToast(FlipboardManager.app)
    }
}
