package flipboard.gui.board

import flipboard.service.Section
import rx.functions.Action1

internal class CarouselSectionsUpdateAction(private val activity: HomeCarouselActivity, private val sectionRemoteId: String?, private val onComplete: Function0<Unit>?) : Action1<List<Section>> {
    override fun call(sections: List<Section>) {
        // Selection is read before setSections changes the adapter; the last page is the
        // add-section page.
        val wasAddingSection: Boolean = activity.pagerAdapter.selectedPosition == activity.pagerAdapter.count - 1
        val selectedSection: Section? = activity.pagerAdapter.getSectionAt(activity.pagerAdapter.selectedPosition)

        val pagerAdapter = activity.pagerAdapter
        pagerAdapter.setSections(sections)

        // Priority: the requested id, then staying on add-section, then the previously viewed
        // section.
        if (sectionRemoteId != null) {
            //if we were passed a section id, go ahead and select it
            val pos = pagerAdapter.findSectionPosition(sectionRemoteId)
            if (pos != -2) {
                activity.viewPager2.currentItem = pos
            }
        } else if (wasAddingSection) {
            //if we were on "add section" view, stay in that view
            activity.viewPager2.setCurrentPage(pagerAdapter.count - 1, false)
        } else if (selectedSection != null) {
            //if we were in the middle of something, go back to the section we were viewing
            val resultPos = pagerAdapter.findSectionPosition(selectedSection.tocSection.remoteid, false)
            // A position outside the new sections leaves the pager where setSections left it.
            if (resultPos >= 0 && resultPos < sections.size) {
                activity.viewPager2.setCurrentPage(resultPos, false)
            }
        }

        if (onComplete != null) {
            // Runs after reselection, whether or not a page was found.
            onComplete.invoke()
        }
    }
}
