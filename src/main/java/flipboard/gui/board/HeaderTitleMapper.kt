package flipboard.gui.board

import flipboard.model.Metric
import flipboard.model.SidebarGroup
import rx.functions.Func1

/**
 * Picks the followers metric out of a section's sidebar groups, for the subtitle of its content guide header.
 */
internal class HeaderTitleMapper private constructor() : Func1<List<SidebarGroup>, Metric?> {

    override fun call(groups: List<SidebarGroup>): Metric? {
        return groups.asSequence()
                .mapNotNull { it.metrics }
                .flatten()
                .firstOrNull { it.type == Metric.TYPE_FOLLOWERS }
    }

    companion object {
        @JvmField
        val instance = HeaderTitleMapper()
    }
}
