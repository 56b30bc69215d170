/*
 * Passes every click on this view on to the target view.
 */
package flipboard.gui.section

import android.view.View

internal class TitleClickForwardingListener(private val target: View) : View.OnClickListener {

    override fun onClick(view: View) {
        target.performClick()
    }
}
