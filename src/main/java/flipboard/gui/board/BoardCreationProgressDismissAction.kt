package flipboard.gui.board

import flipboard.gui.dialog.FLProgressDialogFragment
import rx.functions.Action0

internal class BoardCreationProgressDismissAction(private val dialog: FLProgressDialogFragment) : Action0 {
    override fun call() {
        // Takes no arguments, so it fits a stream hook that closes the board-creation progress
        // dialog.
        dialog.dismiss()
    }
}
