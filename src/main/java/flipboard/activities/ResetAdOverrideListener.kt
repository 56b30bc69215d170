/*
 * On click, clears the stored ad override and refreshes that preference's summary.
 */
package flipboard.activities

import android.content.DialogInterface

internal class ResetAdOverrideListener(val fragment: FLPreferenceFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        fragment.settings!!.edit().remove("ad_override").apply()
        fragment.updateSummary("ad_override")
    }
}
