/*
 * Click listener that puts the app version override back to the fragment's default value.
 */
package flipboard.activities

import android.content.DialogInterface

internal class ResetAppVersionOverrideListener(val fragment: FLPreferenceFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        fragment.setAppVersionOverride(FLPreferenceFragment.defaultOverride)
    }
}
