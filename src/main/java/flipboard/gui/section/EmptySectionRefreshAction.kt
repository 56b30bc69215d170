/*
 * Refreshes the paginator's section whenever an emitted item list is empty; a list that has items
 * does nothing.
 */
package flipboard.gui.section

import flipboard.service.Section

import rx.functions.Action1

internal class EmptySectionRefreshAction<T>(private val paginator: SectionPaginator) : Action1<Any?> {

    override fun call(items: Any?) {
        if ((items as List<*>).isEmpty()) {
            Section.refreshSection(paginator.section, true)
        }
    }
}
