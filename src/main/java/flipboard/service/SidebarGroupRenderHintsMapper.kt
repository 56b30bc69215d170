/*
 * Maps a sidebar group to a lazy sequence over its render hints list; the input must be a
 * SidebarGroup.
 */
package flipboard.service

import flipboard.model.SidebarGroup

// Function1 for SidebarGroup -> it.renderHints.asSequence()
object SidebarGroupRenderHintsMapper : Function1<Any?, Sequence<SidebarGroup.RenderHints>> {
    override fun invoke(p1: Any?): Sequence<SidebarGroup.RenderHints> {
        val group = p1 as SidebarGroup
        return group.renderHints.asSequence()
    }
}
