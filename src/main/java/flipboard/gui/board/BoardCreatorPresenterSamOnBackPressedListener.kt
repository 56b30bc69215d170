/*
 * Wraps a Boolean lambda as a FlipboardActivity back-press listener, returning whatever the lambda
 * returns.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity

internal class BoardCreatorPresenterSamOnBackPressedListener(private val function: Function0<Boolean>) : FlipboardActivity.OnBackPressedListener {
    override fun onBackPressed(): Boolean = function()
}
