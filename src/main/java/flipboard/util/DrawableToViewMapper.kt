/*
 * Maps each drawable to the image view passed at construction, discarding the drawable.
 */
package flipboard.util

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import rx.functions.Func1

internal class DrawableToViewMapper(private val view: ImageView) : Func1<Drawable, View> {
    override fun call(it: Drawable): View {
        return view
    }
}
