/*
 * Reopens the fragment's server URL dialog whenever the dialog it listens to is dismissed.
 */
package flipboard.activities

import android.content.DialogInterface

internal class ReopenServerUrlDialogListener(val fragment: FLPreferenceFragment) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        fragment.showServerUrlDialog()
    }
}
