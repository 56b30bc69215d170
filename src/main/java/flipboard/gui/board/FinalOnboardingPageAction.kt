/*
 * Callback that runs the given done action before scrolling the pager to the default page, using
 * the standard scroll duration.
 */
package flipboard.gui.board

/**
 * Completes onboarding & scrolls to the [defaultPageCount] page.
 */
internal class FinalOnboardingPageAction(
    private val activity: HomeCarouselActivity,
    private val onDone: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onDone.invoke()
        activity.viewPager2.scrollToPage(
            defaultPageCount,
            scrollDurationMillis
        )
    }
}
