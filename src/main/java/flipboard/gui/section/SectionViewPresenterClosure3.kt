package flipboard.gui.section

import flipboard.flip.FlipView

class SectionViewPresenterClosure3 internal constructor(private val flipView: FlipView) : SectionScrubber.ScrubberListener {
    override fun onPositionChanged(position: Int) {
        flipView.flipToPage(position, false)
    }
}
