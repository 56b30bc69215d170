/*
 * When the hint popup is dismissed, this logs the dismissal together with the sign-in method and
 * then marks the hint's type as seen.
 */
package flipboard.gui.board

import android.widget.PopupWindow

import flipboard.service.HintManager
import flipboard.usage.UsageHelper
import flipboard.util.FirstLaunchHelper

internal class ProfileHintDismissListener(private val hint: Hint) : PopupWindow.OnDismissListener {

    override fun onDismiss() {
        UsageHelper.logHintDismissed(hint.usageType, FirstLaunchHelper.getSignInMethod())
        HintManager.getInstance().markHintSeen(hint.hintType)
    }
}
