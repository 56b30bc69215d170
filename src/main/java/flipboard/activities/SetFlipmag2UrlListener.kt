/*
 * On click, stores the edit field's text unchanged as flipmag2_url, then refreshes that
 * preference's summary.
 */
package flipboard.activities

import android.content.DialogInterface
import flipboard.gui.FLEditText

internal class SetFlipmag2UrlListener(val fragment: FLPreferenceFragment, val text: FLEditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        fragment.settings!!.edit().putString("flipmag2_url", text.text.toString()).apply()
        fragment.updateSummary("flipmag2_url")
    }
}
