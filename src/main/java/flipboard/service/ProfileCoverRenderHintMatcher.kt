/*
 * Predicate picking the render hints that describe a profile cover. Both style and type must equal
 * the profile cover values from Section's companion, and the input must be RenderHints.
 */
package flipboard.service

import flipboard.model.SidebarGroup

// Function1 for RenderHints -> it.style == Section.Companion.profileCoverStyle() && it.type == Section.Companion.profileCoverType()
object ProfileCoverRenderHintMatcher : Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean {
        val hints = p1 as SidebarGroup.RenderHints
        return hints.style == Section.Companion.profileCoverStyle() &&
               hints.type == Section.Companion.profileCoverType()
    }
}
