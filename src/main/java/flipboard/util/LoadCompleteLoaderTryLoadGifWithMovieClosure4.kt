package flipboard.util

import android.widget.ImageView

import rx.functions.Func1

internal class LoadCompleteLoaderTryLoadGifWithMovieClosure4(private val view: ImageView) : Func1<Any, Any?> {
    override fun call(it: Any?): Any {
        return view
    }
}
