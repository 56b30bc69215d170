/*
 * Passes only image views that are already laid out with nonzero width and height.
 */
package flipboard.util

import android.widget.ImageView

import rx.functions.Func1

internal object MeasuredViewFilter : Func1<ImageView, Boolean> {
    override fun call(view: ImageView): Boolean {
        return view.width > 0 && view.height > 0
    }
}
