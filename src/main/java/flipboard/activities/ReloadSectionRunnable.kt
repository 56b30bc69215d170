/*
 * Requests more content for the activity's section, passing true as the second argument.
 */
package flipboard.activities

import flipboard.service.Section

internal class ReloadSectionRunnable(private val observer: DetailSectionLoadObserver) : Runnable {

    override fun run() {
        Section.loadMore(observer.activity.section, true)
    }
}
