package flipboard.activities

import android.content.DialogInterface

internal class FLPreferenceFragmentClosure14(val fragment: FLPreferenceFragment) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        fragment.showServerUrlDialog()
    }
}
