/*
 * On click, removes the stored flipmag2_url setting and then refreshes that preference's summary.
 */
package flipboard.activities

import android.content.DialogInterface

internal class ResetFlipmag2UrlListener(val fragment: FLPreferenceFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        fragment.settings!!.edit().remove("flipmag2_url").apply()
        fragment.updateSummary("flipmag2_url")
    }
}
