/*
 * Describes the kinds of page the carousel holds: a profile page, a creator page, or a section
 * page. Each records its pageIndex, which stays mutable, and toString gives a short label.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionViewPresenter
import flipboard.service.Section

internal sealed class CarouselPage(var pageIndex: Int) {

    class ProfileCarouselPage(index: Int) : CarouselPage(index) {
        override fun toString() =  "PROFILE"
    }

    class CreatorCarouselPage(index: Int) : CarouselPage(index) {
        override fun toString() =  "CREATOR"
    }

    class SectionCarouselPage(index: Int, val section: Section): CarouselPage(index) {
        /**
         * The presenter and the back-pressed listener start null and are assigned from outside.
         */
        var presenter: SectionViewPresenter? = null
        var backPressedListener: FlipboardActivity.OnBackPressedListener? = null
        override fun toString() =  section.getDisplayTitle() + " : " + section.tocSection.remoteid
    }
}
