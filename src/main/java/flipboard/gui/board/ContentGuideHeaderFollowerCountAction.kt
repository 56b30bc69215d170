package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.FLTextView
import flipboard.model.Metric
import flipboard.toolbox.setTextOrHide
import rx.functions.Action1

internal class ContentGuideHeaderFollowerCountAction(private val activity: FlipboardActivity, private val view: FLTextView) : Action1<Metric?> {

    override fun call(followerMetric: Metric?) {
        // A missing metric or raw value gives null text, which hides the view.
        val followerCount = followerMetric?.raw?.toInt()
        val followerCountText = followerCount?.let { formatFollowersCount(activity, it) }
        view.setTextOrHide(followerCountText)
    }
}
