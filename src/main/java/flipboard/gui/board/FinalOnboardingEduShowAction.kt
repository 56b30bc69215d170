package flipboard.gui.board

import flipboard.app.R
import flipboard.gui.EduSheetView
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper

/**
 * Shows the final new user onboarding edu; every way out of it completes onboarding.
 */
internal class FinalOnboardingEduShowAction(
    private val activity: HomeCarouselActivity
) : () -> Unit {
    override fun invoke() {
        val function = FinalOnboardingCompleteAction(activity)

        UsageHelper.logEduShown(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
        EduSheetView.show(
            activity,
            R.string.onboarding_existing_title_4,
            R.string.onboarding_existing_body_4,
            false,
            function,
            R.string.maybe_later,
            FinalOnboardingUsageAction(function),
            R.string.show_me,
            FinalOnboardingPageAction(activity, function)
        )
    }
}
