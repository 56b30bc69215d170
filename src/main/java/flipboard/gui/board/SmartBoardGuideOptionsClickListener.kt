/*
 * Click handler that dismisses the current sheet and opens a new one. The new sheet combines the
 * board carousel's overflow options with the section options, both tagged as overflow-menu actions
 * from the given source.
 */
package flipboard.gui.board

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet

internal class SmartBoardGuideOptionsClickListener(
        private val sheet: ActionSheet,
        private val activity: FlipboardActivity,
        private val section: Section,
        private val source: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        sheet.dialog.dismiss()

        // The sheet is built with the constructor here rather than with ActionSheet.create.
        ActionSheet(activity)
                .apply {
                    // The carousel options are added before the section options.
                    addBoardCarouselOverflowOptions(activity, section, UsageEvent.MethodEventData.overflow_menu, source)
                    showSectionOptions(activity, section, UsageEvent.MethodEventData.overflow_menu, source)
                }.show()
    }
}
