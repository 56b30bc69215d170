package flipboard.gui.section

import rx.functions.Action0

internal class SectionPaginatorSetViewSizeClosure(private val paginator: SectionPaginator) : Action0 {
    override fun call() {
        paginator.initAds()
    }
}
