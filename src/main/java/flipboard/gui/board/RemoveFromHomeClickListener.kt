/*
 * Action-sheet item handler that asks the user to confirm before removing the section from their
 * home favorites. Only a positive answer calls removeFavorites with source "toc" and hands the
 * result to handle, along with the remove_from_home data type, method data and source. A negative
 * answer does nothing.
 */
package flipboard.gui.board

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.io.UserDataCache
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionItemViewHolder

internal class RemoveFromHomeClickListener internal constructor(private val activity: FlipboardActivity, private val section: Section, private val data: UsageEvent.MethodEventData, private val source: String) : (ActionItemViewHolder) -> Unit {

    override fun invoke(itemViewHolder: ActionItemViewHolder) {
        val alertDialog = FLAlertDialogFragment()
        alertDialog.setTitle(activity.getString(R.string.remove_from_home_dialog_title))
        alertDialog.setPositiveText(R.string.yes)
        alertDialog.setNegativeText(R.string.no)
        alertDialog.setDialogResponse(object : FLDialogAdapter() {
            override fun onPositive(dialog: DialogFragment) {
                // Runs only after confirmation; the section is passed as a one-element list.
                handle(UserDataCache.removeFavorites(listOf(section), "toc"), activity, section, UsageEvent.EventDataType.remove_from_home, data, source)
            }
        })
        // The dialog is shown through showIfVisible under the tag remove_from_home.
        alertDialog.showIfVisible(activity, "remove_from_home")
    }
}
