/*
 * Top-level helpers shared across the app. They forward non-fatal errors to
 * FlipboardUtil.reportCrash, cast a view's context to FlipboardActivity, and tie an Observable's
 * life to an activity, view or fragment by composing a BindTransformer. Many functions are thin
 * aliases of others with the same behaviour.
 */
package flipboard.util

import android.app.Activity
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardFragment
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.rx.BindTransformer
import rx.Observable

fun reportThrowable(throwable: Throwable, severity: FlipboardUtil.ErrorSeverity, message: String?) {
    // Passes on only the throwable and message.
    FlipboardUtil.reportCrash(throwable, message)
}

/**
 * Casts directly, so it throws ClassCastException when the view's context is not itself a
 * FlipboardActivity.
 */
fun View.flipboardActivity() = context as FlipboardActivity

fun <T> Observable<T>.bindToActivity(bindable: FlipboardActivity): Observable<T> {
    return this.compose(BindTransformer.bindUntilActivityDestroy(bindable))
}

fun <T> Observable<T>.bindToView(bindable: View): Observable<T> {
    return this.compose(BindTransformer.bindUntilViewDetached(bindable))
}

fun <T> Observable<T>.bindToFragment(bindable: FlipboardFragment): Observable<T> {
    return this.compose(BindTransformer.bindUntilFragmentDestroy(bindable))
}

fun <T> Observable<T>.bindTo(bindable: View): Observable<T> = bindToView(bindable)

fun <T> Observable<T>.bindTo(bindable: FlipboardActivity): Observable<T> = bindToActivity(bindable)

fun <T> Observable<T>.bindFragment(bindable: FlipboardFragment): Observable<T> = bindToFragment(bindable)

/**
 * Lends the observable to [view]: the subscription lasts while the view is attached.
 */
fun <T> Observable<T>.borrow(view: View): Observable<T> = bindToView(view)

/** Reports this throwable as a non-fatal error. */
fun Throwable.reportError(severity: FlipboardUtil.ErrorSeverity, message: String?) = reportThrowable(this, severity, message)

/** The activity that this view lives in, or null. */
fun View.findActivity(): Activity? = AndroidUtil.getActivity(context)

/**
 * The extension and this function would compile to the same static JVM signature, so this one gets
 * its own name for Java callers.
 */
@JvmName("findActivityOfView")
fun findActivity(view: View): Activity? = view.findActivity()

/** The FlipboardActivity that this view lives in. */
fun View.getActivity(): FlipboardActivity = findActivity() as FlipboardActivity

/**
 * Alias of getActivity; it throws when the view's activity is missing or not a FlipboardActivity.
 */
fun View.getFlipboardActivity(): FlipboardActivity = getActivity()

@JvmName("getFlipboardActivityOfView")
fun getFlipboardActivity(view: View): FlipboardActivity = view.getActivity()
