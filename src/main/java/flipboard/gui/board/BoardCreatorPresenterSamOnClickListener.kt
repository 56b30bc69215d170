/*
 * Wraps a lambda as a View.OnClickListener, passing each clicked view to it.
 */
package flipboard.gui.board

import android.view.View

internal class BoardCreatorPresenterSamOnClickListener(private val function: Function1<View, Unit>) : View.OnClickListener {
    override fun onClick(view: View) = function(view)
}
