package flipboard.util

import android.widget.ImageView

import rx.functions.Func1

internal class LoadCompleteLoaderLoadWithPicassoObservableClosure(val view: ImageView) : Func1<Any, Any> {
    override fun call(u: Any?): Any {
        return view
    }

}
