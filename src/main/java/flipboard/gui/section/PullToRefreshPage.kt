/*
 * Shows the pull-to-refresh hint: an arrow view and a text label that switch between a
 * not-over-flip and an over-flip state. The views are looked up by id lazily through bindView, so
 * they exist only once the layout has been inflated. setWillRefresh turns the arrow and swaps the
 * label; callers can replace either string id before a state change.
 */
package flipboard.gui.section

import flipboard.app.R
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import butterknife.bindView
import flipboard.gui.FLTextView

class PullToRefreshPage : RelativeLayout {
    val arrowView: View by bindView<View>(R.id.pull_to_refresh_arrow_arrow_view)
    val textView: FLTextView by bindView<FLTextView>(R.id.pull_to_refresh_arrow_text_view)
    var stateNotOverFlipTextId = R.string.pull_to_refresh
    var stateOverFlipTextId = R.string.pull_to_refresh_over
    private var willRefresh: Boolean = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setWillRefresh(refresh: Boolean) {
        // Repeat calls with the same value do nothing; rotations are relative, so the state must
        // alternate +180 and -180 degrees or the arrow would drift off its start angle.
        if (refresh != this.willRefresh) {
            this.willRefresh = refresh
            if (refresh) {
                this.arrowView.animate().rotationBy(180f).setDuration(300).start()
                this.textView.setText(this.stateOverFlipTextId)
            } else {
                this.arrowView.animate().rotationBy(-180f).setDuration(300).start()
                this.textView.setText(this.stateNotOverFlipTextId)
            }
        }
    }
}
