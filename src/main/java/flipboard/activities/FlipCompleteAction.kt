/*
 * Counts flips on the detail activity: each event passed to call adds one to its page view count.
 */
package flipboard.activities

import rx.functions.Action1

internal class FlipCompleteAction(private val activity: DetailActivity) : Action1<Any?> {

    override fun call(o: Any?) {
        this.activity.pageViewCount = this.activity.pageViewCount + 1
    }
}
