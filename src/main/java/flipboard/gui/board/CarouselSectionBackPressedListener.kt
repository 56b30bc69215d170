package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionViewPresenter

internal class CarouselSectionBackPressedListener(
    private val presenter: SectionViewPresenter
) : FlipboardActivity.OnBackPressedListener {
    override fun onBackPressed(): Boolean {
        // Back flips to the first page. On the first page the press is not consumed, so normal
        // back handling runs.
        val canGoBack = presenter.flipView.currentItem != 0
        if (canGoBack) {
            presenter.flipView.flipToPage(0, true)
        }
        return canGoBack
    }
}
