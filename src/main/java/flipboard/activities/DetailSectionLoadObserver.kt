/*
 * Waits for a detail screen's section to finish loading, then finds the item the screen was opened
 * for and shows it. If the item is not among the loaded items, it registers itself again and
 * schedules another load, up to a fixed count. When the item still cannot be found, it shows a
 * no-content view. Progress updates are forwarded to the main thread.
 */
package flipboard.activities

import flipboard.service.FlipboardManager
import flipboard.service.ItemUtil
import flipboard.service.Section
import flipboard.toolbox.Observer
import flipboard.util.Log

/**
 * Observer used when loading a section in this detail view.
 */
internal class DetailSectionLoadObserver(val activity: DetailActivity) : Observer<Section, Section.Message, Any> {
    /**
     * Counts END_UPDATE events across retries and is not reset here, so one observer allows at
     * most 40 loads.
     */
    internal var retryCount = 0

    override fun onEvent(sender: Section, event: Section.Message, data: Any?) {
        val message = event as Section.Message
        when (message) {
            Section.Message.END_UPDATE -> {
                // Observing stops before any branch runs, so a retry has to add the observer
                // again.
                retryCount++
                activity.section.removeObserver(this)
                activity.fetchNewSection = false
                if (activity.section.hasItems()) {
                    activity.currentItem = activity.section.findItemById(activity.currentItemId)
                    activity.currentItem = ItemUtil.unwrapActivity(activity.currentItem)
                    if (activity.currentItem != null) {
                        activity.currentItem2 = activity.currentItem
                        // A finishing activity returns right after the item is set, skipping both
                        // the show and the retry check.
                        if (activity.isFinishing) {
                            return
                        }

                        FlipboardManager.runOnMainThread(ShowDetailRunnable(this))
                    }
                } else {
                    Log.main.warn("Section has no items in detailview")
                }

                if (activity.currentItem == null) {
                    // Retries only while the section has items, is not exhausted and fewer than 40
                    // loads have ended. For example, the 40th END_UPDATE makes retryCount 40, so
                    // the no-content view is shown instead of a reload 50 ms later.
                    if (activity.section.hasItems() && retryCount < 40 && !activity.section.isExhausted) {
                        activity.fetchNewSection = true
                        activity.section.addObserver(this)
                        FlipboardManager.scheduleRunnable(50L, ReloadSectionRunnable(this))
                    } else {
                        Log.main.warn("DetailView is null after section load, showing no-content view instead")
                        if (!activity.isFinishing) {
                            FlipboardManager.runOnMainThread(ShowNoContentRunnable(this))
                        }
                    }
                }
            }
            Section.Message.IN_PROGRESS -> FlipboardManager.runOnMainThread(InProgressRunnable(this, data))
            else -> {}
        }
    }
}
