/*
 * Callback that logs the home edu as shown and opens an edu sheet with the existing-user
 * onboarding title and body. The given function goes to the sheet. The ok button runs the home
 * action with the same activity, data and function.
 */
package flipboard.gui.board

import flipboard.app.R
import flipboard.gui.EduSheetView
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper

internal class ExistingUserOnboardingDialogAction(
    private val activity: HomeCarouselActivity,
    private val data: UsageEvent.MethodEventData,
    private val function: () -> Unit
) : () -> Unit {
    override fun invoke() {
        UsageHelper.logEduShown(UsageEvent.EventDataType.this_is_your_home, data)
        EduSheetView.show(
            activity,
            R.string.onboarding_existing_title_2,
            R.string.onboarding_existing_body_2,
            false,
            function,
            R.string.ok_handle,
            ExistingUserOnboardingHomeAction(activity, data, function)
        )
    }
}
