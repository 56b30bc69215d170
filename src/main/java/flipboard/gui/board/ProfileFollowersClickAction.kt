/*
 * Invoked as a no-argument function, it opens a bottom sheet that lists the signed-in user's
 * followers. It then submits a tap_followers usage event in the profile category.
 */
package flipboard.gui.board

import android.content.Context
import android.support.design.widget.BottomSheetDialog

import flipboard.gui.userlist.FollowersPresenter
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

internal class ProfileFollowersClickAction(private val context: Context) : () -> Unit {

    override fun invoke() {
        val sheet = BottomSheetDialog(context)
        val user = FlipboardManager.INSTANCE.user
        val uid = user.uid
        // This is null when the user has no account for the "flipboard" service, and it is passed
        // to the presenter as it is.
        val userName = user.getAccountForService("flipboard")?.name
        sheet.setContentView(FollowersPresenter(context, uid, userName).contentView)
        sheet.show()

        UsageEvent.create(UsageEvent.EventAction.tap_followers, UsageEvent.EventCategory.profile).submit()
    }
}
