package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.FLProgressDialogFragment

internal class MagazineSaveProgressRunnable internal constructor(private val progress: FLProgressDialogFragment, private val activity: FlipboardActivity) : Runnable {
    override fun run() {
        progress.show(activity.supportFragmentManager, "editing_magazine")
    }
}
