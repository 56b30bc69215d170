/*
 * On click, stores the edit field's text unchanged as order_override, then refreshes that
 * preference's summary.
 */
package flipboard.activities

import android.content.DialogInterface
import flipboard.gui.FLEditText

internal class SetOrderOverrideListener(val fragment: FLPreferenceFragment, val text: FLEditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        fragment.settings!!.edit().putString("order_override", text.text.toString()).apply()
        fragment.updateSummary("order_override")
    }
}
