/*
 * Callback that sets the shared onboarding tracker to state three, then unlocks carousel
 * scrolling.
 */
package flipboard.gui.board

import flipboard.util.OnboardingTracker

internal class FinalOnboardingCompleteAction(
    private val activity: HomeCarouselActivity
) : () -> Unit {
    override fun invoke() {
        OnboardingTracker.state = OnboardingTracker.STATE_THREE
        activity.unlockScroll()
    }
}
