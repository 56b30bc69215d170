/*
 * Maps each valueless layout-change signal to the stored image view.
 */
package flipboard.util

import android.widget.ImageView

import rx.functions.Func1

internal class LayoutChangeToViewMapper(val view: ImageView) : Func1<Void?, ImageView> {
    override fun call(u: Void?): ImageView {
        return view
    }

}
