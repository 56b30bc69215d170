package flipboard.gui.board

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.ContentGuideContributorAdapter
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnComputation
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.ObserverAdapter

class MagazineGuideContributorsObserver(
        private val section: Section,
        private val recyclerView: RecyclerView,
        private val activity: FlipboardActivity
) : ObserverAdapter<ContributorsResponse>() {

    override fun onNext(response: ContributorsResponse) {
        if (response.success) {
            // Process Side Bar
            section.getSidebarGroupsObservable()
                    .observeOnComputation()
                    .map { sidebarGroups ->
                        sidebarGroups
                                .filter {
                                    // Filter for only config groups (non-user related)
                                    it.usageType == "config" &&
                                            // filter for only ones groups that are in the sidebar
                                            it.renderHints.any { it.type == "sidebar" } &&
                                            // and that aren't empty
                                            it.items != null
                                }
                                .firstOrNull()
                    }
                    .observeOnMainThread()
                    .subscribe { group ->

                        section.contributors = response.contributors
                        section.events.post(Section.SectionEvent.ContributorsUpdated(section))

                        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayout.VERTICAL, false)

                        // Only show the invite option if the user owns the magazine,
                        // or if the user is a contributor and the magazine settings allow contributors to invite others
                        var shouldShowInviteSomeone = section.isOwnedBy(FlipboardManager.instance.user)
                        if (!shouldShowInviteSomeone) {
                            section.meta.magazineTarget?.apply {
                                shouldShowInviteSomeone = FlipboardManager.instance.user.isContributorTo(this) && section.meta.magazineContributorsCanInviteOthers
                            }
                        }
                        recyclerView.adapter = ContentGuideContributorAdapter(activity, section, response.contributors, group, shouldShowInviteSomeone)

                        // If we have a sidebar group, any contributors or an invite button to set up,
                        // we flip the visibility to visible
                        if (group != null || response.contributors.isNotEmpty() || shouldShowInviteSomeone) {
                            recyclerView.visibility = View.VISIBLE
                        }
                    }
        }
    }
}
