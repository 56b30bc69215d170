/*
 * On click, removes all spaces and any leading or trailing control characters from the field,
 * stores the result as flipmag_proxy_server, and hands it directly to the summary listener.
 */
package flipboard.activities

import android.content.DialogInterface
import flipboard.gui.FLEditText

internal class SetFlipmagProxyServerListener(val fragment: FLPreferenceFragment, val text: FLEditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val value = text.text.toString().trim { it <= ' ' }.replace(" ", "")
        fragment.settings!!.edit().putString("flipmag_proxy_server", value).apply()
        fragment.summaryListener.onPreferenceChange(fragment.findPreference("flipmag_proxy_server"), value)
    }
}
