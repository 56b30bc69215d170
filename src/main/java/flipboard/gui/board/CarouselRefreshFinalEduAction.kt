package flipboard.gui.board

import rx.functions.Action0

internal class CarouselRefreshFinalEduAction(private val activity: HomeCarouselActivity) : Action0 {
    override fun call() {
        // Runs at most once: only while scrolling is locked and the final edu is unshown, which it
        // then marks.
        if (activity.isScrollLocked() && !activity.isFinalEduShown) {
            activity.markFinalEduShown()
            activity.viewPager2.setCurrentPage(defaultPageCount, false)
            // With sections the final edu is shown; with none the pager scrolls to its last page.
            if (activity.pagerAdapter.sectionRemoteIds.size > 0) {
                activity.showFinalNewUserOnboardingEdu(CAROUSEL_FADE_DURATION_MILLISECONDS)
            } else {
                activity.viewPager2.scrollToPage(activity.pagerAdapter.count - 1, CAROUSEL_SCROLL_DURATION_MILLISECONDS, CAROUSEL_FADE_DURATION_MILLISECONDS)
            }
        }
    }
}
