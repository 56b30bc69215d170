/*
 * Rx error handler for magazine creation: logs the chosen visibility, shows an alert with the
 * group-edit error title and the save-failed message under the tag error_creating_magazine, and
 * prints the stack trace, which needs the error to be a Throwable.
 */
package flipboard.create_magazine

import flipboard.app.R
import flipboard.gui.board.logMagazineVisibility
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.service.Section

import rx.functions.Action1

internal class MagazineCreationErrorAction(private val activity: CreateCustomMagazineActivity, private val visibility: Section.MagazineVisibility) : Action1<Any> {
    override fun call(e: Any?) {
        logMagazineVisibility(visibility, activity.navFrom)
        val alertDialogFragment = FLAlertDialogFragment()
        alertDialogFragment.setTitle(R.string.magazine_edit_group_error)
        alertDialogFragment.setMessage(R.string.error_saving_magazine)
        alertDialogFragment.showIfVisible(activity, "error_creating_magazine")
        (e as Throwable).printStackTrace()
    }
}
