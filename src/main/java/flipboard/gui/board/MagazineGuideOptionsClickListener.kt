package flipboard.gui.board

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.Magazine
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet

internal class MagazineGuideOptionsClickListener(
        private val sheet: ActionSheet,
        private val canEdit: Boolean,
        private val magazine: Magazine?,
        private val activity: FlipboardActivity,
        private val section: Section,
        private val source: String
) : View.OnClickListener {

    override fun onClick(v: View) {
        sheet.dialog.dismiss()

        if (canEdit && magazine != null) {
            showUserMagazineOptions(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, source)
        } else {
            ActionSheet.create(activity).apply {
                showSectionOptions(activity, section, UsageEvent.MethodEventData.overflow_menu, source)
            }.show()
        }
    }
}
