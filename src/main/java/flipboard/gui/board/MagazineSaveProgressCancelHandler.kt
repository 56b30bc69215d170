package flipboard.gui.board

import android.support.v4.app.DialogFragment
import flipboard.gui.dialog.FLDialogAdapter

class MagazineSaveProgressCancelHandler internal constructor() : FLDialogAdapter() {
    override fun onCancel(dialog: DialogFragment) {
        dialog.dismiss()
    }
}
