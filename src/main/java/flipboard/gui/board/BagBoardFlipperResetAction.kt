/*
 * Returns the flipper to its first child and removes every child after it.
 */
package flipboard.gui.board

import android.widget.ViewFlipper

class BagBoardFlipperResetAction(private val flipper: ViewFlipper): Function0<Unit> {

    override fun invoke() {
        flipper.displayedChild = 0
        while (flipper.childCount > 1) {
            flipper.removeViewAt(flipper.childCount - 1)
        }
    }

}
