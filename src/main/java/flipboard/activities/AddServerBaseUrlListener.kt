/*
 * When the dialog button it is attached to is clicked, trims the typed server base URL, strips
 * every space and adds it to the stored set. It then saves the set and its size. Adding a URL
 * already present leaves both unchanged.
 */
package flipboard.activities

import android.content.DialogInterface
import flipboard.gui.FLEditText

internal class AddServerBaseUrlListener(val fragment: FLPreferenceFragment, val text: FLEditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val set = fragment.settings!!.getStringSet("server_base_urls", java.util.HashSet()) as java.util.HashSet<String>
        set.add(text.text.toString().trim { it <= ' ' }.replace(" ", ""))
        fragment.settings!!.edit()
                .remove("server_base_urls")
                .putStringSet("server_base_urls", set)
                .putInt("server_base_urls_size", set.size)
                .apply()
    }
}
