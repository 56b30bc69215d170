/*
 * For each image view passed in, returns an Observable that hands this object, with its loader,
 * subscriber reference and view, to LoadViewOnSubscribe on every subscription.
 */
package flipboard.util

import android.widget.ImageView

import java.util.concurrent.atomic.AtomicReference

import rx.Observable
import rx.Subscriber
import rx.functions.Func1

internal class PicassoViewLoadFunc(val loader: Load.CompleteLoader, val subscriberRef : AtomicReference<Subscriber<in ImageView>?>, val view: ImageView) : Func1<ImageView, Observable<ImageView>> {
    override fun call(iv: ImageView): Observable<ImageView> {
        return Observable.create(LoadViewOnSubscribe(this, iv))
    }
}
