/*
 * Runnable wrapper that saves a section's pending changes when run.
 */
package flipboard.util

import flipboard.service.Section

internal class LikeRunnable(val section: Section) : Runnable {
    override fun run() {
        section.saveChanges()
    }
}
