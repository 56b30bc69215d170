/*
 * Used as an Rx Action1: each call builds a new adapter from the delivered sidebar groups, sets
 * the RecyclerView up as a vertical list and makes it visible.
 */
package flipboard.gui.board

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.ProfileContentGuideAdapter
import flipboard.model.SidebarGroup
import flipboard.service.Section
import rx.functions.Action1

internal class ProfileContentGuideListSetup(private val activity: FlipboardActivity,
                                         private val section: Section,
                                         private val recyclerView: RecyclerView) : Action1<List<SidebarGroup>> {
    override fun call(sidebarGroups: List<SidebarGroup>) {
        val adapter = ProfileContentGuideAdapter(activity, section, sidebarGroups)
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayout.VERTICAL, false)
        recyclerView.adapter = adapter
        // The list is shown even when the group list is empty, because nothing here checks for
        // emptiness.
        recyclerView.visibility = View.VISIBLE
    }
}
