/*
 * Click listener that forwards each clicked view to the given callback.
 */
package flipboard.gui.board

import android.view.View

internal class HomeCarouselHeaderViewClickListener(
    private val callback: (View) -> Unit
) : View.OnClickListener {
    override fun onClick(view: View) {
        callback.invoke(view)
    }
}
