/*
 * Clears the view's picasso_subscriber tag only when it is still the exact object held in the
 * reference, leaving any other tag value in place.
 */
package flipboard.util

import android.widget.ImageView

import flipboard.app.R

import java.util.concurrent.atomic.AtomicReference

import rx.functions.Action0

internal class PicassoSubscriberTagClearAction(val ref : AtomicReference<*>, val view : ImageView) : Action0 {
    override fun call() {
        if (ref.get() === view.getTag(R.id.picasso_subscriber)) {
            view.setTag(R.id.picasso_subscriber, null)
        }
    }
}
