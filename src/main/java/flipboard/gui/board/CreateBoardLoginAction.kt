package flipboard.gui.board

import flipboard.activities.AccountLoginActivity
import flipboard.model.TopicInfo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper

internal class CreateBoardLoginAction(private val activity: HomeCarouselActivity, private val topic: TopicInfo) : Function0<Unit> {

    override fun invoke() {
        UsageHelper.logEventDataWithMethod(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
        // Stores board creation to run later; the login starts with request code
        // LOGIN_REQUEST_ADD_BOARD.
        activity.pendingAction = { activity.createBoard(topic) }
        AccountLoginActivity.startLoginActivity(activity, false, false, "boards", LOGIN_REQUEST_ADD_BOARD)
    }
}
