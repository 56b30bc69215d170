/*
 * On click, removes all spaces from the field and stores the result as override_rss_html. An empty
 * result removes the setting instead, and the summary is refreshed either way.
 */
package flipboard.activities

import android.content.DialogInterface
import flipboard.gui.FLEditText

internal class SetRssHtmlOverrideListener(val fragment: FLPreferenceFragment, val text: FLEditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val value = text.text.toString().trim { it <= ' ' }.replace(" ", "")
        if (value.isEmpty()) {
            fragment.settings!!.edit().remove("override_rss_html").apply()
        } else {
            // The cleaned value is written back, so the field shows exactly what was saved.
            text.setText(value)
            fragment.settings!!.edit().putString("override_rss_html", value).apply()
        }
        fragment.updateSummary("override_rss_html")
    }
}
