/*
 * Callback that finishes the hosting activity when invoked.
 */
package flipboard.gui.board

internal class ExistingUserOnboardingCancelAction(
    private val activity: HomeCarouselActivity
) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
