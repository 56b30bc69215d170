/*
 * A runnable that finishes the given activity whenever it is run.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity

internal class SectionActivityFinishRunnable(private val activity: FlipboardActivity) : Runnable {
    override fun run() {
        activity.finish()
    }
}
