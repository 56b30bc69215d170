/*
 * Step in the existing-user onboarding chain. Each step scrolls the pager and passes the same
 * activity, data and function to the next step, here the line-up action.
 */
package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper

/**
 * Logs the tap on the home edu and scrolls to the last page.
 */
internal class ExistingUserOnboardingHomeAction(
    private val activity: HomeCarouselActivity,
    private val data: UsageEvent.MethodEventData,
    private val function: () -> Unit
) : () -> Unit {
    override fun invoke() {
        UsageHelper.logEduTapped(UsageEvent.EventDataType.this_is_your_home, data)
        // The adapter count minus one is the last page index, so five pages give page four.
        activity.viewPager2.scrollToPage(
            activity.pagerAdapter.count - 1,
            scrollDurationMillis,
            shortDelayMillis,
            ExistingUserOnboardingLineUpAction(activity, data, function)
        )
    }
}
