/*
 * Maps a newly created board's section to the work that follows: usage events for the topic, then
 * adding the section to favorites, with the same section emitted once that add emits.
 */
package flipboard.gui.board

import flipboard.io.UserDataCache
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FirstLaunchHelper
import rx.Observable
import rx.functions.Func1

internal class AddCreatedBoardToFavoritesMapper(private val activity: HomeCarouselActivity, private val topic: TopicInfo) : Func1<Section, Observable<Section>> {

    override fun call(section: Section): Observable<Section> {
        logTocSectionEvent("topical_board", 1,
                "home_carousel", section.tocSection)

        FirstLaunchHelper.createOnboardingEvent(UsageEvent.EventAction.exit)
                .set(UsageEvent.CommonEventData.section_id, topic.remoteid)
                .set(UsageEvent.CommonEventData.success, 1)
                .submit()

        // Records the section on the activity; the flag holds only for a topic whose customization
        // type is not "none".
        return UserDataCache.addFavorites(section, "board_creation")
                .doOnNext { activity.newlyAddedSection = HomeCarouselActivity.NewlyAddedSection(section.tocSection.remoteid, topic.isTopic && topic.customizationType != "none") }
                .map { section }
    }
}
