package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.SidebarGroup

// Matches the SidebarGroup whose groupId equals the item's group id
internal class SidebarGroupIdMatcher(private val item: FeedItem) : Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean {
        val group = p1 as SidebarGroup
        // Compares with the item captured at construction. Non-SidebarGroup input makes the cast
        // throw.
        return group.groupId == item.groupId
    }
}
