/*
 * On click, sets the app version override from the edit field, or back to the default when the
 * field holds the reset keyword.
 */
package flipboard.activities

import android.content.DialogInterface
import flipboard.gui.FLEditText

internal class SetAppVersionOverrideListener(val fragment: FLPreferenceFragment, val text: FLEditText, private val suffix: String) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val value = text.text.toString().trim { it <= ' ' }.replace(" ", "")
        if (FLPreferenceFragment.resetKeyword == value) {
            fragment.setAppVersionOverride(FLPreferenceFragment.defaultOverride)
        } else {
            // All spaces are removed first, so " 5. 0 " with suffix "-b" becomes "5.0-override-b".
            fragment.setAppVersionOverride(value + "-override" + suffix)
        }
    }
}
