package flipboard.gui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import flipboard.app.FlipboardApplication
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.Load

/**
 * A drawable showing the image at [url] (e.g. a service icon), drawn once it has been loaded.
 * Until then it draws nothing.
 */
class UrlDrawable(private val url: String?) : Drawable() {

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private var bitmap: Bitmap? = null
    private var requested = false

    override fun draw(canvas: Canvas) {
        val loaded = bitmap
        if (loaded == null) {
            load()
        } else {
            canvas.drawBitmap(loaded, null, bounds, paint)
        }
    }

    private fun load() {
        val width = if (bounds.width() > 0) bounds.width() else intrinsicWidth
        val height = if (bounds.height() > 0) bounds.height() else intrinsicHeight
        if (requested || url == null || width <= 0 || height <= 0) {
            return
        }
        requested = true
        Load.createLoader(FlipboardApplication.instance).loadUrl(url).into(width, height)
                .subscribe(object : ObserverAdapter<Bitmap>() {
                    override fun onNext(result: Bitmap) {
                        bitmap = result
                        invalidateSelf()
                    }

                    override fun onError(e: Throwable) {
                        // nothing is drawn for an icon that can't be had; a later draw may try again
                        requested = false
                    }
                })
    }

    override fun getIntrinsicWidth(): Int = bitmap?.width ?: DEFAULT_SIZE

    override fun getIntrinsicHeight(): Int = bitmap?.height ?: DEFAULT_SIZE

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        // service icons are square; this is their size on a medium-density screen
        private const val DEFAULT_SIZE = 48
    }
}
