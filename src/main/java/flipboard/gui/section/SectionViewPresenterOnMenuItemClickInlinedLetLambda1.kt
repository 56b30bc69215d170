/*
 * Opens the share sheet for the presenter's section when an emitted pair arrives, with the pair's
 * first value as the shared URL.
 */
package flipboard.gui.section

import android.util.Pair

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.util.SocialHelper

import rx.functions.Action1

internal class SectionViewPresenterOnMenuItemClickInlinedLetLambda1(private val activity: FlipboardActivity, private val presenter: SectionViewPresenter) : Action1<Any> {
    override fun call(o: Any) {
        // Any value other than a Pair with a non-null String first element throws.
        val first = (o as Pair<*, *>).first as String
        val shareItem = FeedItem()
        shareItem.sourceURL = first
        shareItem.type = FeedItem.TYPE_SECTION
        shareItem.title = presenter.section.displayTitle
        SocialHelper.showShareSheet(activity, shareItem, presenter.section, "layout")
    }
}
