package flipboard.gui.section

import rx.functions.Action0

internal class PaginatorViewSizeUpdateAction(private val paginator: SectionPaginator) : Action0 {
    override fun call() {
        // Runs once the view size is known; ads are set up first.
        paginator.initAds()
        // items that came before the page size was known are paginated now
        paginator.updateViewedGroup(paginator.page)
    }
}
