/*
 * Bottom-sheet transformer whose empty transformView leaves the target view unchanged at any
 * progress or offset.
 */
package flipboard.gui.board

import android.view.View
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout

class NothingTransformer : BaseViewTransformer() {
    override fun transformView(progress: Float, offset: Float, bottomSheet: BottomSheetLayout, target: View) {

    }
}
