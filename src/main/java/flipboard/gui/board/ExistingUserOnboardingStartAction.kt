package flipboard.gui.board

import flipboard.app.R
import flipboard.gui.EduSheetView
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper

/**
 * Shows the first existing user onboarding edu and logs it; cancelling the edu finishes the activity.
 */
internal class ExistingUserOnboardingStartAction(
    private val activity: HomeCarouselActivity
) : () -> Unit {
    override fun invoke() {
        // The same cancel action serves this edu and is passed on to the next step.
        val function: () -> Unit = ExistingUserOnboardingCancelAction(activity)

        // Anonymous users are logged as anonymous_user and everyone else as existing_user; the
        // flow action gets the same value.
        val userType = if (FlipboardManager.instance.getUser().isAnonymous())
            UsageEvent.MethodEventData.anonymous_user
        else
            UsageEvent.MethodEventData.existing_user

        UsageHelper.logEduShown(UsageEvent.EventDataType.meet_your_new_profile, userType)
        EduSheetView.show(
            activity,
            R.string.onboarding_existing_title_1,
            R.string.onboarding_existing_body_1,
            false,
            function,
            R.string.ok_handle,
            ExistingUserOnboardingFlowAction(activity, userType, function)
        )
    }
}
