/*
 * Starts a Picasso load of the URL for each subscriber, resized to width by height but only ever
 * scaled down. CENTER_CROP and FIT_CENTER map to centerCrop and centerInside, and the image is
 * clipped by ClipRoundTransformation when the loader asks to resize. The request loads into a
 * CompleteLoaderIntoTarget built with the subscriber and kept in Load.targets.
 */
package flipboard.util

import android.graphics.Bitmap
import android.widget.ImageView

import com.squareup.picasso.Picasso

import rx.Observable
import rx.Subscriber

internal class PicassoBitmapOnSubscribe(val loader: Load.CompleteLoader, val url: String, private val width: Int, private val height: Int) : Observable.OnSubscribe<Bitmap> {
    override fun call(subscriber: Subscriber<in Bitmap>) {
        val creator = Picasso.with(loader.context).load(url).priority(loader.getPriority()).resize(width, height).onlyScaleDown()
        if (loader.scaleType != null) {
            if (loader.scaleType === ImageView.ScaleType.CENTER_CROP) {
                creator.centerCrop()
            } else if (loader.scaleType === ImageView.ScaleType.FIT_CENTER) {
                creator.centerInside()
            }
        }
        if (loader.resize) {
            creator.transform(ClipRoundTransformation(loader.resizeDimension))
        }
        // Skipping the disk cache selects ARGB_8888; otherwise the smaller RGB_565 format is used.
        creator.config(if (loader.skipDiskCache) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
        val target = CompleteLoaderIntoTarget(this, subscriber)
        Load.targets.add(target)

        // Load into the target; Picasso serves it straight from the memory cache when it can
        creator.into(target)
    }

}
