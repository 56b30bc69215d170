/*
 * Section page that carries an ad; it hides the page header and marks itself as an image page.
 */
package flipboard.gui.section

import android.content.Context
import android.view.View
import flipboard.model.Ad
import flipboard.service.Section

class SectionAdPage(context: Context, group: Group,
                    section: Section, navFrom: String, val ad: Ad) : SectionPage(context, group, section, navFrom) {

    init {
        headerView?.visibility = View.GONE
        imagePage = true
    }
}
