/*
 * Adapts one Picasso bitmap load to an Rx subscriber. A loaded bitmap is emitted and then the
 * stream completes. A failed load ends the stream with an IllegalStateException. Both outcomes
 * drop this target from Load.targets.
 */
package flipboard.util

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import rx.Subscriber

class CompleteLoaderIntoTarget internal constructor(internal val outer: PicassoBitmapOnSubscribe, internal val subscriber: Subscriber<in Bitmap>) : Target {
    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
        subscriber.onNext(bitmap)
        subscriber.onCompleted()
        // Picasso keeps only a weak reference to a Target, so removal from Load.targets is done on
        // both outcomes, once the result has been delivered.
        Load.targets.remove(this)
    }

    override fun onBitmapFailed(errorDrawable: Drawable?) {
        // The message names both the URL and the image so either source can be traced.
        val error = IllegalStateException("Error loading url: " + outer.url + " or " + outer.loader.image)
        error.printStackTrace()
        subscriber.onError(error)
        Load.targets.remove(this)
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
    }
}
