package flipboard.util

import android.widget.ImageView

import rx.functions.Func1

internal object LoadCompleteLoaderLoadWithPicassoObservableClosure2 : Func1<Any, Any> {
    override fun call(iv: Any?): Any {
        val view = iv as ImageView
        return view.width > 0 && view.height > 0
    }
}
