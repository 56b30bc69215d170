/*
 * Opens the web link for a toolbar menu item, which is looked up in the map by the hash code of
 * the item's title.
 */
package flipboard.gui.section

import android.app.Activity
import android.support.v4.util.ArrayMap
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import flipboard.util.FlipboardUtil

internal class WebLinkMenuItemClickListener(private val page: SectionPage, private val urlMap: ArrayMap<*, *>) : Toolbar.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // A null title or an unmapped hash returns false, which leaves the click unhandled.
        if (item.getTitle() != null && urlMap.containsKey(item.getTitle().hashCode())) {
            FlipboardUtil.openUrlInDetailForResult(page.getContext() as Activity, urlMap.get(item.getTitle().hashCode()) as String?)
            return true
        }
        return false
    }
}
