/*
 * Starts a Picasso load into an ImageView when an Rx subscriber subscribes. The request is sized
 * to the view's current dimensions and gets a placeholder, fade, crop, transform and bitmap config
 * from the loader's settings. Results reach the subscriber through LoadViewCallback. The
 * subscriber is also recorded in outer.subscriberRef and on the view's tag for later cancellation.
 */
package flipboard.util

import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView

import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

import flipboard.app.R

import rx.Observable
import rx.Subscriber

internal class LoadViewOnSubscribe(val outer: PicassoViewLoadFunc, val view: ImageView) :Observable.OnSubscribe<ImageView>
{
    override fun call(subscriber: Subscriber<in ImageView>) {
        val image = outer.loader.image
        outer.subscriberRef.set(subscriber)
        // Kept so the unsubscribe action can clear the view's tag

        val creator: RequestCreator = Picasso.with(outer.loader.context).load(outer.loader.urlForSize(view.width, view.height)).resize(view.width, view.height).priority(outer.loader.getPriority())
        // Placeholder precedence runs explicit drawable, then resource id, then the image's first
        // dominant color, else none.
        if (outer.loader.placeholder != null) {
            creator.placeholder(outer.loader.placeholder)
        } else if (outer.loader.placeholderResId > 0) {
            creator.placeholder(outer.loader.placeholderResId)
        } else if (image != null) {
            val palette = image.dominantColors
            if (palette.size != 0) {
                creator.placeholder(ColorDrawable(palette[0]))
            } else {
                creator.noPlaceholder()
            }
        } else {
            creator.noPlaceholder()
        }
        // With caching disabled the image appears without the fade-in.
        if (!outer.loader.cacheEnabled) {
            creator.noFade()
        }
        // A null scale type is treated as CENTER_CROP. Scale types other than CENTER_CROP and
        // FIT_CENTER get neither option.
        if (outer.loader.scaleType == null || outer.loader.scaleType === ImageView.ScaleType.CENTER_CROP) {
            creator.centerCrop()
        } else if (outer.loader.scaleType === ImageView.ScaleType.FIT_CENTER) {
            creator.centerInside()
        }
        if (outer.loader.resize) {
            creator.transform(ClipRoundTransformation(outer.loader.resizeDimension))
        }
        // ARGB_8888 uses four bytes per pixel against two for RGB_565, so only skipDiskCache loads
        // pay for alpha and full color.
        creator.config(if (outer.loader.skipDiskCache) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
        creator.into(outer.view, LoadViewCallback(this, subscriber))
        // The tag stores the subscriber against the view so other code can find the load bound to
        // this view.
        outer.view.setTag(R.id.picasso_subscriber, subscriber)
    }

}
