/*
 * Small stateless helpers for showing or hiding views, reading resources and intent extras,
 * choosing RxJava schedulers, and comparing two URLs. Each one wraps a single platform or library
 * call.
 */
package flipboard.toolbox

import android.content.Context
import android.content.Intent
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Checks whether a collection is neither null nor empty.
 */
fun <T> Collection<T>?.isNotNullOrEmpty() = this != null && !isEmpty()

/**
 * Text that is null or only whitespace hides the view as GONE and leaves its old text in place;
 * any other text is set and the view is shown.
 */
fun TextView.setTextOrHide(text: CharSequence?) {
    if (text.isNullOrBlank()) {
        visibility = View.GONE
    } else {
        setText(text)
        visibility = View.VISIBLE
    }
}

/**
 * A null drawable is still passed to setImageDrawable, so the old image is cleared as well as
 * hidden.
 */
fun ImageView.setDrawableOrHide(drawable: Drawable?) {
    visibility = if (drawable != null) {
        View.VISIBLE
    } else {
        View.GONE
    }
    setImageDrawable(drawable)
}

fun ImageView.applyMatrix(matrix: Matrix) = AndroidUtil.applyImageMatrix(this, matrix)

fun Float.clamp01() = JavaUtil.clampFloat(this, 0F, 1F)

/**
 * Returns [Context.getString] of [resId] or null if [resId] is 0.
 */
fun Context.getStringOrNull(resId: Int) = when (resId) {
    // A zero id means no resource, so null is returned without calling getString.
    0 -> null
    else -> getString(resId)
}

/**
 * The value is read before the key is removed, so it is handed out once; a later read of the same
 * key returns null.
 */
fun Intent.getAndRemoveStringExtra(key: String): String? {
    val value = getStringExtra(key)
    removeExtra(key)
    return value
}

/**
 * The subscribeOn helpers pick the thread where upstream work runs; the observeOn helpers pick the
 * thread where downstream receives items.
 */
fun <T> Observable<T>.subscribeOnMainThread(): Observable<T> = this.subscribeOn(AndroidSchedulers.mainThread())

fun <T> Observable<T>.subscribeOnIo(): Observable<T> = this.subscribeOn(Schedulers.io())

fun <T> Observable<T>.subscribeOnComputation(): Observable<T> = this.subscribeOn(Schedulers.computation())

fun <T> Observable<T>.observeOnMainThread(): Observable<T> = this.observeOn(AndroidSchedulers.mainThread())

fun <T> Observable<T>.observeOnMain(): Observable<T> = observeOnMainThread()

/**
 * Uses the io scheduler, the same as subscribeOnIo.
 */
fun <T> Observable<T>.subscribeOnBackground(): Observable<T> = this.subscribeOn(Schedulers.io())

fun <T> Observable<T>.observeOnIo(): Observable<T> = this.observeOn(Schedulers.io())

fun <T> Observable<T>.observeOnComputation(): Observable<T> = this.observeOn(Schedulers.computation())

fun areUnrelated(url1: String?, url2: String?): Boolean {
    return url1 != null && url2 != null &&
            !url2.contains(url1.trim(), true) &&
            !url1.contains(url2.trim(), true)
}
