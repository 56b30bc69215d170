/*
 * Picasso callback that emits the loaded view on success. On error it only completes, so
 * subscribers see no item and no exception.
 */
package flipboard.util

import android.widget.ImageView

import com.squareup.picasso.Callback

import rx.Subscriber

class LoadViewCallback internal constructor(internal val outer: LoadViewOnSubscribe, internal val subscriber: Subscriber<in ImageView>) :Callback
{
    override fun onSuccess() {
        subscriber.onNext(outer.outer.view)
        subscriber.onCompleted()
    }

    override fun onError() {
        subscriber.onCompleted()
    }

}
