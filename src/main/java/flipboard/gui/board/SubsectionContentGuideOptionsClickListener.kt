/*
 * Click handler that closes the current action sheet, then builds and shows a new one with the
 * section's options, tagged as overflow-menu actions navigated from navFrom.
 */
package flipboard.gui.board

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet

class SubsectionContentGuideOptionsClickListener(private val sheet: ActionSheet, private val activity: FlipboardActivity, private val section: Section, private val navFrom: String) : View.OnClickListener {

    override fun onClick(view: View) {
        sheet.dialog.dismiss()
        val builder = ActionSheet.create(activity)
        builder.showSectionOptions(activity, section, UsageEvent.MethodEventData.overflow_menu, navFrom)
        builder.show()
    }
}
