/*
 * On click, fills the edit field with the configured feed template URL, removes the stored
 * override_rss_html value, and refreshes that preference's summary.
 */
package flipboard.activities

import android.content.DialogInterface
import flipboard.gui.FLEditText

internal class ResetRssHtmlOverrideListener(val fragment: FLPreferenceFragment, val text: FLEditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        text.setText(fragment.flipboardManager.configSetting.FeedTemplateHTMLURLString)
        fragment.settings!!.edit().remove("override_rss_html").apply()
        fragment.updateSummary("override_rss_html")
    }
}
