package flipboard.util

import android.widget.ImageView

import java.util.concurrent.atomic.AtomicReference

import rx.Observable
import rx.Subscriber
import rx.functions.Func1

internal class LoadCompleteLoaderLoadWithPicassoObservableClosure3(val loader: Load.CompleteLoader, val subscriberRef : AtomicReference<Subscriber<in ImageView>?>, val view: ImageView) :Func1<Any, Any> {
    override fun call(iv: Any?): Any {
        return Observable.a(LoadViewOnSubscribe(this, iv as ImageView))
    }
}
