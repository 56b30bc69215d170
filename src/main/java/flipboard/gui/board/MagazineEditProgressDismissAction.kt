package flipboard.gui.board

import flipboard.gui.dialog.FLProgressDialogFragment
import rx.functions.Action0

internal class MagazineEditProgressDismissAction internal constructor(private val progress: FLProgressDialogFragment) : Action0 {
    override fun call() {
        progress.dismiss()
    }
}
