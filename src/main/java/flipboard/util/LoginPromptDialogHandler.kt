/*
 * Handles a login prompt dialog. Both flags are fixed at false, so the positive button always
 * starts the intent from ActivityUtil.createLoginIntent, and the negative button leaves the
 * activity open.
 */
package flipboard.util

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.FLDialogAdapter

internal class LoginPromptDialogHandler(private val activity: FlipboardActivity, private val navFrom: String?) : FLDialogAdapter() {
    private val showLoginPrompt: Boolean = false
    private val finishOnNegative: Boolean = false

    override fun onPositive(dialog: DialogFragment) {
        if (showLoginPrompt) {
            ActivityUtil.openAccountScreen(activity, true, navFrom)
        } else {
            activity.startActivity(ActivityUtil.createLoginIntent(activity, true, false, navFrom))
        }
    }

    override fun onNegative(dialog: DialogFragment) {
        if (finishOnNegative) {
            activity.finish()
        }
    }

}
