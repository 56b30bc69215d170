package flipboard.gui.section

import android.view.View

internal class SectionPageApplyHeaderClosure1x1x2(private val target: View) : View.OnClickListener {

    override fun onClick(view: View) {
        target.performClick()
    }
}
