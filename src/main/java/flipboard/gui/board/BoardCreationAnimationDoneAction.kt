/*
 * Callback that, when invoked, asks the activity to show its final new-user onboarding edu.
 */
package flipboard.gui.board

internal class BoardCreationAnimationDoneAction(
    private val activity: HomeCarouselActivity
) : () -> Unit {
    override fun invoke() {
        activity.showFinalNewUserOnboardingEduNow()
    }
}
