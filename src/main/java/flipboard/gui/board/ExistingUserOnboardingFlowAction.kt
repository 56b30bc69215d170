package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper

/**
 * Logs the tap on the profile edu, then scrolls to the [defaultPageCount] page and shows the home edu.
 */
internal class ExistingUserOnboardingFlowAction(
    private val activity: HomeCarouselActivity,
    private val data: UsageEvent.MethodEventData,
    private val function: () -> Unit
) : () -> Unit {
    /**
     * First step of the existing user tour. The dialog action is handed to the scroll to follow
     * it, so the home edu waits for the pager to reach defaultPageCount.
     */
    override fun invoke() {
        UsageHelper.logEduTapped(UsageEvent.EventDataType.meet_your_new_profile, data)
        activity.viewPager2.scrollToPage(
            defaultPageCount,
            scrollDurationMillis,
            shortDelayMillis,
            ExistingUserOnboardingDialogAction(activity, data, function)
        )
    }
}
