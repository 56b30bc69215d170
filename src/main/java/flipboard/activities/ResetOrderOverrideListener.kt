/*
 * On click, removes the stored order_override setting and then refreshes that preference's
 * summary.
 */
package flipboard.activities

import android.content.DialogInterface

internal class ResetOrderOverrideListener(val fragment: FLPreferenceFragment) : DialogInterface.OnClickListener{

    override fun onClick(dialog: DialogInterface, which: Int) {
        fragment.settings!!.edit().remove("order_override").apply()
        fragment.updateSummary("order_override")
    }
}
