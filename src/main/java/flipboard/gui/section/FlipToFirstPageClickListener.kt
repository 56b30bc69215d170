/*
 * Any click on the view this listener is attached to flips the given flip view back to page 0.
 */
package flipboard.gui.section

import android.view.View

import flipboard.flip.FlipView

internal class FlipToFirstPageClickListener(private val flipView: FlipView) : View.OnClickListener {
    override fun onClick(v: View) {
        flipView.flipToPage(0, true)
    }
}
