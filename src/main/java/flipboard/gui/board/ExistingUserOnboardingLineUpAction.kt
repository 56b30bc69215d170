package flipboard.gui.board

import flipboard.activities.AccountLoginActivity
import flipboard.app.R
import flipboard.gui.EduSheetView
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.OnboardingTracker

internal class ExistingUserOnboardingLineUpAction(
    private val activity: HomeCarouselActivity,
    private val method: UsageEvent.MethodEventData,
    private val onDone: () -> Unit
) : Function0<Unit> {
    override fun invoke() {

        // Shared by both paths: logs the 4.0 intro and moves onboarding to state three.
        val on40OnboardingComplete: () -> Unit = {
            UsageEvent.create(UsageEvent.EventAction.introduced_4_0, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.method, method).submit()
            OnboardingTracker.state = OnboardingTracker.STATE_THREE
        }

        // find_your_passion is logged on show, and again with the method when the main button is
        // tapped.
        UsageHelper.logEventData(UsageEvent.EventDataType.find_your_passion, method)
        // Users without an account choose between login and "not right now". Both finish
        // onboarding, and "not right now" scrolls to the first section. Cancelling does nothing.
        if (FlipboardManager.instance.user.hasNoFlipboardAccount()) {
            EduSheetView.show(activity, R.string.welcome_to_meet_your_line_up_title,
                    R.string.existing_user_line_up_edu_optional_message, false,
                    {},
                    R.string.create_account_or_log_in_title,
                    {
                        UsageHelper.logEventDataWithMethod(UsageEvent.EventDataType.find_your_passion, method)
                        on40OnboardingComplete()
                        AccountLoginActivity.startLoginActivity(activity, false, false, "boards",
                                LOGIN_REQUEST_ADD_BOARD)
                    }, R.string.not_right_now_variation, {
                on40OnboardingComplete()
                activity.viewPager2.scrollToPage(firstSectionPosition, CAROUSEL_SCROLL_DURATION_MILLISECONDS)
            })
        } else {
            // Account holders get only "got it"; the second button is left empty (0, no-op).
            // Cancelling calls onDone without finishing onboarding.
            EduSheetView.show(activity, R.string.welcome_to_meet_your_line_up_title,
                    R.string.existing_user_line_up_edu_message, false,
                    onDone,
                    R.string.got_it_button,
                    {
                        UsageHelper.logEventDataWithMethod(UsageEvent.EventDataType.find_your_passion, method)
                        on40OnboardingComplete()
                    },
                    0, {})
        }
    }
}
