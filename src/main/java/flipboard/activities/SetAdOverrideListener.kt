/*
 * On click, stores the edit field's text, as typed and untrimmed, as the ad override, then
 * refreshes that preference's summary.
 */
package flipboard.activities

import android.content.DialogInterface
import flipboard.gui.FLEditText

internal class SetAdOverrideListener(val fragment: FLPreferenceFragment, val text: FLEditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        fragment.settings!!.edit().putString("ad_override", text.text.toString()).apply()
        fragment.updateSummary("ad_override")
    }
}
