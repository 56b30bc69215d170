/*
 * Shows a loaded bitmap in the popup image view and animates the popup in, then reloads the image
 * URL uncached with that bitmap as placeholder; on error it shows a reload message and finishes
 * the activity.
 */
package flipboard.activities

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.Load

class ImagePopupLoadObserver(val activity: ImagePopupActivity, val img: FLMediaView) : ObserverAdapter<Bitmap>() {
    override fun onNext(value: Bitmap) {
        img.setBitmap(value)
        activity.popupContainer?.animateIn()
        // This second load only draws into the view for a GIF; other images keep the bitmap set
        // above.
        Load.createLoader(img.context)
                .setPlaceholder(BitmapDrawable(activity.resources, value))
                .disableCache()
                .loadUrl(activity.imgUrl)
                .apply { if (isGif()) intoMediaView(img) }
    }

    override fun onError(e: Throwable) {
        activity.getToast().showError(activity.getString(R.string.menu_item_reload))
        activity.finish()
    }
}
