package flipboard.gui.board

import android.support.v4.widget.SwipeRefreshLayout
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper

internal class CarouselSectionRefreshListener(
    private val page: CarouselPage
) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        // Only section pages can refresh; the cast throws for other CarouselPage kinds. It logs a
        // pull_down reload before refreshing.
        val event =
            UsageHelper.createSectionEvent(
                UsageEvent.EventCategory.section,
                UsageEvent.EventAction.reload,
                (page as CarouselPage.SectionCarouselPage).section
            )
        event.set(UsageEvent.CommonEventData.target_id, "pull_down")
        event.submit()
        Section.refreshSection(page.section, true)
    }
}
