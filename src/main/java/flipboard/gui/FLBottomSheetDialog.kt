package flipboard.gui

import flipboard.app.R
import android.content.Context
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.view.View

/**
 * A [BottomSheetDialog] that keeps its sheet's hideable state set from [hideable]
 * whenever [setCancelable] is called.
 */
class FLBottomSheetDialog(context: Context) : BottomSheetDialog(context) {

    internal var hideable = true
    internal val bottomSheetBehavior: BottomSheetBehavior<View> by lazy {
        // The sheet is only present after content is set, so this must not be read earlier.
        BottomSheetBehavior.from(window!!.decorView.findViewById<View>(android.support.design.R.id.design_bottom_sheet))
    }

    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)

        // Must run after super, which sets the sheet's hideable state from cancelable. This line
        // then restores the stored value.
        bottomSheetBehavior.isHideable = hideable
    }
}
