/*
 * Turns each position the scrubber reports into a jump of the flip view to that page.
 */
package flipboard.gui.section

import flipboard.flip.FlipView

class ScrubberPageFlipListener internal constructor(private val flipView: FlipView) : SectionScrubber.ScrubberListener {
    override fun onPositionChanged(position: Int) {
        flipView.flipToPage(position, false)
    }
}
