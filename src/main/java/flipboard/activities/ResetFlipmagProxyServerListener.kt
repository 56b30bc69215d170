/*
 * On click, writes a fixed default URL into flipmag_proxy_server and hands the same value straight
 * to the summary listener, which then shows it without reading the settings back.
 */
package flipboard.activities

import android.content.DialogInterface

internal class ResetFlipmagProxyServerListener(val fragment: FLPreferenceFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        fragment.settings!!.edit().putString("flipmag_proxy_server", "http://cdn.magazine.example/magazine-beta/magazine").apply()
        fragment.summaryListener.onPreferenceChange(fragment.findPreference("flipmag_proxy_server"), "http://cdn.magazine.example/magazine-beta/magazine")
    }
}
