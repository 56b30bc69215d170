package flipboard.gui.section

import flipboard.activities.FlipboardActivity

internal class SectionPaginatorPaginateStreamClosure1x6(private val activity: FlipboardActivity) : Runnable {
    override fun run() {
        activity.finish()
    }
}
