package flipboard.gui.board

import flipboard.gui.FLSwipeRefreshLayout
import flipboard.service.Section
import rx.functions.Action1

internal class CarouselSectionFetchIndicatorAction(
    private val layout: FLSwipeRefreshLayout
) : Action1<Any?> {
    override fun call(o: Any?) {
        // The cast throws for anything but a SectionItemEvent.
        val event = o as Section.SectionItemEvent
        when (event.message) {
            // Load-more fetches don't show the spinner, but any fetch end hides it.
            Section.SectionItemMessage.FETCH_STARTED -> if (!event.isMore) {
                layout.setRefreshing(true)
            }
            Section.SectionItemMessage.FETCH_ENDED -> layout.setRefreshing(false)
            else -> {
            }
        }
    }
}
