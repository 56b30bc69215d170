/*
 * Function that simulates a tap on the given view by calling performClick on it.
 */
package flipboard.gui.board

import android.view.View

internal class ProfileHintAnchorClickAction(private val view: View) : () -> Unit {
    override fun invoke() {
        view.performClick()
    }
}
