package flipboard.gui.board

import flipboard.model.SidebarGroup
import rx.functions.Func1

/**
 * Keeps the sidebar groups of a profile that have items to list in its content guide.
 */
internal class ProfileMapper private constructor() : Func1<List<SidebarGroup>, List<SidebarGroup>> {

    override fun call(groups: List<SidebarGroup>): List<SidebarGroup> {
        return groups.filter { it.hasItems() }
    }

    companion object {
        @JvmField
        val instance = ProfileMapper()
    }
}
