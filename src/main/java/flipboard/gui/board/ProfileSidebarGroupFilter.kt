package flipboard.gui.board

import flipboard.model.SidebarGroup
import rx.functions.Func1

/**
 * This function takes the sidebar groups and keeps the subset of them which we want to display
 * on the profile page as part of the content guide.
 * A single shared instance is used so we don't have to keep creating unnecessary objects every time.
 */
internal object ProfileSidebarGroupFilter
    : Func1<List<SidebarGroup>, List<SidebarGroup>> {

    // A group is kept only if all three conditions hold, and the input order is preserved. A group
    // with a non-null but empty item list still passes.
    override fun call(groups: List<SidebarGroup>) =
            groups.filter {
                // Filter for only userRelated groups (not config)
                (it.usageType == "magazines" || it.usageType == "contributor") &&
                        // filter for only ones groups that are in the sidebar
                        it.renderHints.any { it.type == "sidebar" } &&
                        // and that aren't empty
                        it.items != null
            }
}
