package flipboard.util

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardFragment
import flipboard.toolbox.rx.BindTransformer
import rx.Observable

fun reportThrowable(throwable: Throwable, severity: FlipboardUtil.ErrorSeverity, message: String?) {
    FlipboardUtil.reportCrash(throwable, message)
}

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
