package flipboard.gui.board

import flipboard.io.UserDataCache
import rx.functions.Action1

internal class HomeCarouselFavoritesChangeHandler(private val activity: HomeCarouselActivity) : Action1<UserDataCache.UserDataCacheEvent> {

    override fun call(e: UserDataCache.UserDataCacheEvent) {
        if (e is UserDataCache.UserDataCacheEvent.FavoriteEvent) {
            activity.refreshCarousel(null, {
                val sectionParams: HomeCarouselActivity.NewlyAddedSection? = activity.newlyAddedSection
                if (sectionParams != null) {
                    val sectionId = sectionParams.sectionId
                    val becomePrimary = sectionParams.becomePrimary
                    activity.newlyAddedSection = null
                    activity.viewPager2.setCurrentPage(activity.homeCarouselPagerAdapter.count - 1, false)
                    activity.viewPager2.scrollToPage(activity.homeCarouselPagerAdapter.findSectionPosition(sectionId), CAROUSEL_SCROLL_DURATION_MILLISECONDS, 0, NewBoardCreationAnimationAction(activity, becomePrimary))
                }
            })
        }
    }
}
