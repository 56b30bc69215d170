package flipboard.gui.board

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet

internal class ContentGuideHeaderInfoClickListener(
        private val sheet: ActionSheet,
        private val activity: FlipboardActivity,
        private val section: Section,
        private val source: String)
: View.OnClickListener {
    override fun onClick(v: View) {
        // Closes this sheet before opening a new one with the section's overflow options.
        sheet.dialog.dismiss()
        ActionSheet.create(activity).apply {
            showSectionOptions(activity, section, UsageEvent.MethodEventData.overflow_menu, source)
        }.show()
    }
}
