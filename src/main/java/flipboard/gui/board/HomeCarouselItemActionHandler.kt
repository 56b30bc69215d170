package flipboard.gui.board

import flipboard.app.R
import flipboard.gui.EduSheetView
import flipboard.service.User
import flipboard.toolbox.Format
import flipboard.util.FlipboardUtil
import rx.functions.Action1

internal class HomeCarouselItemActionHandler(private val activity: HomeCarouselActivity, private val user: User) : Action1<User.ItemActionEvent> {
    override fun call(action: User.ItemActionEvent) {
        val message: User.ItemActionMessage? = action.message
        if (message != null)
            when (message) {
                User.ItemActionMessage.DISINTEREST, User.ItemActionMessage.OFF_TOPIC -> FlipboardUtil.showSnackbar(activity.rootView, activity, R.string.undo_disinterest_message, null)
                User.ItemActionMessage.MUTED_ITEM -> {
                    val title: String = Format.format(activity.resources.getString(R.string.you_muted_x_title), action.item.sourceDomain)
                    val message: String = Format.format(activity.resources.getString(R.string.you_muted_x_message), action.item.sourceDomain)
                    val yes: String = activity.resources.getString(R.string.ok)
                    val no: String = activity.resources.getString(R.string.unmute_action)
                    EduSheetView.showDialog(activity, title, message, false, true,
                            {}, yes, {}, no,
                            {
                                user.unmuteSourceDomains(listOf(action.item.sourceDomain))
                                user.itemActionBus.post(User.ItemActionEvent(User.ItemActionMessage.UNMUTED_SOURCE, action.item))
                            })
                }
                User.ItemActionMessage.FLAGGED_ITEM -> FlipboardUtil.showSnackbar(activity.rootView, activity, R.string.reported_article, null)
                else -> {
                }
            }
    }
}
