package flipboard.util

import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView

import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

import flipboard.app.R

import rx.Observable
import rx.Subscriber

internal class LoadViewOnSubscribe(val outer: LoadCompleteLoaderLoadWithPicassoObservableClosure3, val view: ImageView) :Observable.OnSubscribe<ImageView>
{
    override fun call(subscriber: Subscriber<in ImageView>) {
        val image = outer.loader.image
        outer.subscriberRef.set(subscriber)
        // Kept so the unsubscribe action can clear the view's tag

        var creator: RequestCreator = Picasso.a(outer.loader.context).a(outer.loader.urlForSize(view.width, view.height)).a(view.width, view.height).a(outer.loader.priority)
        if (outer.loader.placeholder != null) {
            creator.a(outer.loader.placeholder)
        } else if (outer.loader.placeholderResId > 0) {
            val placeholderResId = outer.loader.placeholderResId
            if (!creator.e) {
                throw IllegalStateException("Already explicitly declared as no placeholder.")
            }
            if (placeholderResId == 0) {
                throw IllegalArgumentException("Placeholder image resource invalid.")
            }
            if (creator.j != null) {
                throw IllegalStateException("Placeholder image already set.")
            }
            creator.f = placeholderResId
        } else if (image != null) {
            val palette = image.dominantColors
            if (palette.size != 0) {
                creator.a(ColorDrawable(palette[0]))
            } else {
                creator.a()
            }
        } else {
            creator.a()
        }
        if (!outer.loader.cacheEnabled) {
            creator.c = true
        }
        if (outer.loader.scaleType == null || outer.loader.scaleType === ImageView.ScaleType.CENTER_CROP) {
            creator.b()
        } else if (outer.loader.scaleType === ImageView.ScaleType.FIT_CENTER) {
            if (creator.b.f) {
                throw IllegalStateException("Center inside can not be used after calling centerCrop")
            }
            creator.b.g = true
        }
        if (outer.loader.resize) {
            creator.a(ClipRoundTransformation(outer.loader.resizeDimension))
        }
        creator.a(if (outer.loader.skipDiskCache) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
        creator.a(outer.view, LoadViewCallback(this, subscriber))
        outer.view.setTag(R.id.picasso_subscriber, subscriber)
    }

}
