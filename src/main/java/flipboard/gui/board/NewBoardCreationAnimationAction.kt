package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent

/**
 * Opens the board sheet for the section of the current page when animating, otherwise shows
 * the final new user onboarding edu right away.
 */
internal class NewBoardCreationAnimationAction(
    private val activity: HomeCarouselActivity,
    private val animate: Boolean
) : () -> Unit {
    override fun invoke() {
        // Section of the page currently shown.
        val section = activity.pagerAdapter.getSectionAt(activity.viewPager2.currentItem)

        if (animate && section != null) {
            section.hasFeedItems = true

            showCustomizationSheetWithCallback(
                activity,
                section,
                UsageEvent.MethodEventData.cover,
                "find_your_passion",
                BoardCreationAnimationDoneAction(activity)
            )
        } else {
            activity.showFinalNewUserOnboardingEduNow()
        }
    }
}
