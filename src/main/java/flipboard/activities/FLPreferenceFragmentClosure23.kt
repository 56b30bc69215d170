package flipboard.activities

import android.content.DialogInterface

internal class FLPreferenceFragmentClosure23(val fragment: FLPreferenceFragment) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        fragment.showAdServerDialog()
    }
}
