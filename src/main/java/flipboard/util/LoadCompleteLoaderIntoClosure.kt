package flipboard.util

import android.graphics.Bitmap
import android.widget.ImageView

import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.TargetAction
import com.squareup.picasso.Utils

import rx.Observable
import rx.Subscriber

internal class LoadCompleteLoaderIntoClosure(val loader: Load.CompleteLoader, val url: String, private val width: Int, private val height: Int) : Observable.OnSubscribe<Bitmap> {
    override fun call(subscriber: Subscriber<in Bitmap>) {
        val creator = Picasso.a(loader.context).a(url).a(loader.priority).a(width, height)
        if (creator.b.e == 0 && creator.b.d == 0) {
            throw IllegalStateException("onlyScaleDown can not be applied without resize")
        }
        creator.b.h = true
        if (loader.scaleType != null) {
            if (loader.scaleType === ImageView.ScaleType.CENTER_CROP) {
                creator.b()
            } else if (loader.scaleType === ImageView.ScaleType.FIT_CENTER) {
                creator.d = true
            }
        }
        if (loader.resize) {
            creator.a(ClipRoundTransformation(loader.resizeDimension))
        }
        creator.a(if (loader.skipDiskCache) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
        val target = CompleteLoaderIntoTarget(this, subscriber)
        Load.targets.add(target)

        // Load into the target, serving straight from the memory cache when possible
        val nanoTime = System.nanoTime()
        Utils.a()
        if (creator.d) {
            throw IllegalStateException("Fit cannot be used with a Target.")
        }
        if (!creator.b.a()) {
            creator.a.a(target)
            if (creator.e) {
                creator.c()
            }
        } else {
            val request = creator.a(nanoTime)
            val key = Utils.a(request)
            if (MemoryPolicy.shouldReadFromMemoryCache(creator.h)) {
                val bitmap = creator.a.b(key)
                if (bitmap != null) {
                    creator.a.a(target)
                    target.a(bitmap, Picasso.LoadedFrom.MEMORY)
                    return
                }
            }
            if (creator.e) {
                creator.c()
            }
            val action = TargetAction(creator.a, target, request, creator.h, creator.i, creator.k, key, creator.l, creator.g)
            creator.a.a(action)
        }
    }

}
