/*
 * Reopens the fragment's ad server dialog whenever the dialog it listens to is dismissed.
 */
package flipboard.activities

import android.content.DialogInterface

internal class ReopenAdServerDialogListener(val fragment: FLPreferenceFragment) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        fragment.showAdServerDialog()
    }
}
