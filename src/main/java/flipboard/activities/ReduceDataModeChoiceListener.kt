/*
 * Applies the reduce-data mode picked in a dialog, refreshes that preference's summary, and, when
 * the fragment asks for it, finishes the host activity with RESULT_OK.
 */
package flipboard.activities

import android.app.Activity
import android.content.DialogInterface
import flipboard.io.NetworkManager

internal class ReduceDataModeChoiceListener(private val fragment: FLPreferenceFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Any other index leaves the mode unchanged but still refreshes the summary.
        when (which) {
            0 -> NetworkManager.instance.setReduceDataMode("enabled")
            1 -> NetworkManager.instance.setReduceDataMode("ondemand")
            2 -> NetworkManager.instance.setReduceDataMode("disabled")
        }
        fragment.updateSummary("pref_reduce_data")
        if (fragment.finishWhenDone) {
            fragment.flipboardActivity!!.setResult(Activity.RESULT_OK)
            fragment.flipboardActivity!!.finish()
        }
    }
}
